/*
 * Uses an absolute path as given; otherwise resolves it against /config/root, or against the JVM's
 * working directory when that key is unset. For example, with root /app, a/b.groovy gives
 * /app/a/b.groovy.
 */
package zero.core.utils;

import java.io.File;

import zero.core.context.GlobalContext;

/**
 * Files named relative to the application root (/config/root).
 */
public class VDirectory {

    public static File getVFile(String path) {
        final File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        return new File((String) GlobalContext.zget("/config/root", System.getProperty("user.dir")), path);
    }
}
