// SSH keys handed to scripts by zero.groovy.bindings.SSHUtilsBindings (JSch writes the key files).
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyPairGenerator
import java.security.MessageDigest

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair

/** Writes a new RSA key pair to path (private, owner-only, encrypted with passphrase when given) and path.pub; returns its fingerprint. */
def keygen(path, passphrase, Object... comment) {
    def pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 3072)
    // owner-only before the key is in it, as ssh requires
    def key = new File(path.toString())
    key.text = ''
    Files.setPosixFilePermissions(key.toPath(), PosixFilePermissions.fromString('rw-------'))
    pair.writePrivateKey(path.toString(), passphrase ? passphrase.toString().bytes : null)
    pair.writePublicKey(path.toString() + '.pub', comment ? comment[0].toString() : '')
    pair.dispose()
    fingerprint(new File(path.toString() + '.pub').toURI().toURL())
}

/** The SHA256 fingerprint of the OpenSSH public key at the URL, as ssh-keygen -l shows it. */
def fingerprint(publicKeyUrl, Object... more) {
    def fields = new URL(publicKeyUrl.toString()).text.trim().split(/\s+/)
    if (fields.length < 2 || !(fields[0] ==~ /(ssh|ecdsa|sk)-\S+/)) {
        throw new IllegalArgumentException("Not an OpenSSH public key: " + publicKeyUrl)
    }
    def digest = MessageDigest.getInstance('SHA-256').digest(fields[1].decodeBase64())
    'SHA256:' + Base64.encoder.withoutPadding().encodeToString(digest)
}

/** A new RSA key pair from the JDK. */
def keygen_java() {
    def generator = KeyPairGenerator.getInstance('RSA')
    generator.initialize(3072)
    generator.generateKeyPair()
}
