// File helpers handed to scripts by zero.groovy.bindings.FileUtilsBindings.
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Empties dir, leaving the names in keep; returns the paths removed. */
def clean(File dir, Object... keep) {
    def removed = []
    dir.listFiles()?.each { f ->
        if (!(f.name in keep*.toString())) {
            removed << f.path
            f.directory ? f.deleteDir() : f.delete()
        }
    }
    removed
}

def copyDir(File from, File to) {
    from.eachFileRecurse { f ->
        def target = new File(to, relativePath(from, f))
        f.directory ? target.mkdirs() : copyFile(f, target)
    }
}

/** Copies from to to, replacing it unless overwrite (the first extra) is false. */
def copyFile(File from, File to, Object... overwrite) {
    to.parentFile?.mkdirs()
    if (overwrite && overwrite[0] == false && to.exists()) return
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

/** Copies from to to and returns the digest (algorithm: the first extra, SHA-256 by default) of the bytes copied. */
def copyAndDigestFile(File from, File to, Object... algorithm) {
    to.parentFile?.mkdirs()
    def digest = MessageDigest.getInstance(algorithm ? algorithm[0].toString() : 'SHA-256')
    new DigestInputStream(from.newInputStream(), digest).withStream { input -> to.withOutputStream { it << input } }
    digest.digest()
}

/** Whether dir is gone. */
def deleteDir(File dir) {
    dir.deleteDir()
    !dir.exists()
}

/** Whether file is gone. */
def deleteFile(File file) {
    file.delete()
    !file.exists()
}

/** Extracts the zip (a file or path) into dir; returns the files written. */
def unzipFile(zip, dir, Object... more) {
    def target = dir as File
    def written = []
    new ZipInputStream(new File(zip.toString()).newInputStream()).withStream { input ->
        ZipEntry entry
        while ((entry = input.nextEntry) != null) {
            def out = new File(target, entry.name)
            if (!out.canonicalPath.startsWith(target.canonicalPath + File.separator)) {
                throw new IOException("Entry outside the target folder: " + entry.name)
            }
            if (entry.directory) {
                out.mkdirs()
            } else {
                out.parentFile.mkdirs()
                out.withOutputStream { it << input }
                written << out
            }
        }
    }
    written
}

/** Writes the content of the gzip file gz to target; returns target. */
def expandGzip(gz, target) {
    def out = target as File
    out.parentFile?.mkdirs()
    new GZIPInputStream(new File(gz.toString()).newInputStream()).withStream { input -> out.withOutputStream { it << input } }
    out
}

/** Expands archive into dir by its extension: .zip and .jar are unzipped, .gz gives dir/name-without-.gz. */
def expandFile(File archive, File dir, Object... more) {
    def name = archive.name.toLowerCase()
    if (name.endsWith('.zip') || name.endsWith('.jar')) return unzipFile(archive, dir)
    if (name.endsWith('.gz')) return expandGzip(archive, new File(dir, archive.name[0..-4]))
    throw new IllegalArgumentException("Unknown archive type: " + archive)
}

/** Fetches url into dir, then expands it there. */
def expandUrl(URL url, File dir, Object... more) {
    dir.mkdirs()
    def file = new File(dir, new File(url.path).name)
    url.withInputStream { input -> file.withOutputStream { it << input } }
    try {
        expandFile(file, dir)
    } finally {
        file.delete()
    }
}

/** Writes the files under dir to the zip file, named relative to dir. */
def compressDir(File dir, File zip, Object... more) {
    new ZipOutputStream(zip.newOutputStream()).withStream { out ->
        dir.eachFileRecurse { f ->
            if (f.file) {
                out.putNextEntry(new ZipEntry(relativePath(dir, f)))
                f.withInputStream { out << it }
                out.closeEntry()
            }
        }
    }
}

/** The digest of the file (algorithm: the first extra, SHA-256 by default). */
def digestFile(File file, Object... algorithm) {
    def digest = MessageDigest.getInstance(algorithm ? algorithm[0].toString() : 'SHA-256')
    file.eachByte(8192) { bytes, n -> digest.update(bytes, 0, n) }
    digest.digest()
}

/** file's path relative to base, with '/' between names. */
def relativePath(File base, File file) {
    base.toPath().relativize(file.toPath()).toString().replace(File.separator, '/')
}
