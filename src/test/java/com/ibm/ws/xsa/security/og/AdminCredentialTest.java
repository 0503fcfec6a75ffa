/*
 * Tests AdminCredential and PasswordEncryption through GlobalContext keys and a temporary
 * directory with default and shared config folders, set up once for all tests. The tests check the
 * admin identity against the collective key, build client security configurations for the admin or
 * the current user, and round-trip salted passwords. The tests run on shared static context, so
 * keys one test sets can be seen by later ones unless deleted.
 */
package com.ibm.ws.xsa.security.og;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredentialGenerator;

import zero.core.context.GlobalContext;

public class AdminCredentialTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void paths() throws Exception {
        for (String disk : new String[] {"default", "shared"}) {
            new File(dir, disk + "/config").mkdirs();
        }
        // Only the default disk gets catalogStart.properties at first; a later test writes the
        // shared copy.
        Files.write(new File(dir, "default/config/catalogStart.properties").toPath(), "from=default\n".getBytes());
        // Points the common dependency at the default folder and the shared disk at the shared
        // folder, the two places the properties are read from.
        GlobalContext.zput("/config/dependencies/ibm:xsa.common", dir + "/default");
        GlobalContext.zput("/config/rainmaker/disk/shared", dir + "/shared");
    }

    private static UserPasswordCredentialGenerator userPassword(ClientSecurityConfiguration config) {
        assertTrue(config.isSecurityEnabled());
        return (UserPasswordCredentialGenerator) config.getCredentialGenerator();
    }

    @Test
    void theAdminIdentityNeedsTheCollectiveKey() {
        final String id = AdminCredential.ADMIN_IDENTITY;
        // With no collective key stored, the admin identity is refused, and so is
        // AdminCredential's own basic-auth string.
        assertFalse(AdminCredential.validateAdminId(id, "unknown"));
        assertFalse(AdminCredential.validateAdminIdFromBasicAuthString(AdminCredential.getBasicAuthenticationString()));
        // The key under /storage is accepted while it is the only key. Once /config has a key,
        // that key wins and the stored one is refused.
        GlobalContext.zput("/storage/security/collectiveSecretKey", "stored");
        assertTrue(AdminCredential.validateAdminId(id, "stored"));
        GlobalContext.zput("/config/security/collectiveSecretKey", "s:cret");
        assertFalse(AdminCredential.validateAdminId(id, "stored"));
        // Any other user id is refused, even with the right key.
        assertFalse(AdminCredential.validateAdminId("someone", "s:cret"));
        assertTrue(AdminCredential.validateAdminIdFromBasicAuthString(AdminCredential.getBasicAuthenticationString()));
        // A password containing a colon still works: "id:s:cret" must yield the password "s:cret".
        assertTrue(AdminCredential.validateAdminIdFromBasicAuthString(
                Base64.getEncoder().encodeToString((id + ":s:cret").getBytes())));
        // Text with no colon is refused, and so is text that is not Base64, such as %%%, which
        // returns false instead of throwing.
        assertFalse(AdminCredential.validateAdminIdFromBasicAuthString(Base64.getEncoder().encodeToString(id.getBytes())));
        assertFalse(AdminCredential.validateAdminIdFromBasicAuthString("%%%"));
        assertEquals(id, userPassword(AdminCredential.getAdminClientConfig()).getUserName());
        assertEquals("s:cret", userPassword(AdminCredential.getAdminClientConfig()).getPassword());
    }

    @Test
    void theCurrentUserIsPreferredOutsideAnXsProcess() throws Exception {
        // With no session user, both name and password come back as five spaces.
        assertEquals("     ", userPassword(AdminCredential.getAdminClientConfig(true)).getUserName());
        assertEquals("     ", userPassword(AdminCredential.getAdminClientConfig(true)).getPassword());

        GlobalContext.zput("/user/session", Collections.singletonMap("username", "bob"));
        AdminCredential.putUserPassword("bob", "pw");
        // introspectSelf reports how many user passwords are stored.
        assertEquals("userPasswords.size()=1", String.join(",", new AdminCredential().introspectSelf()));
        assertEquals("pw", userPassword(AdminCredential.getAdminClientConfig(true)).getPassword());
        AdminCredential.removeUserPassword("bob");
        // After removal, the password falls back to blanks again.
        assertEquals("     ", userPassword(AdminCredential.getAdminClientConfig(true)).getPassword());
        assertEquals("userPasswords.size()=0", new AdminCredential().introspectSelf()[0]);

        GlobalContext.zput("/user/oauth_token", "tok");
        GlobalContext.zput("/user/oauth_spaceid", "space");
        // Once an OAuth token and space id are in the context, the generator yields an
        // OAuthTokenCredential that joins them with the session user.
        final OAuthTokenCredential token = (OAuthTokenCredential) AdminCredential.getAdminClientConfig(true)
                .getCredentialGenerator().getCredential();
        assertEquals("bob space tok", token.getUserName() + " " + token.getSpaceId() + " " + token.getToken());

        // In an xs process, the admin identity is used even when the current user is asked for.
        GlobalContext.zput("/config/type/xs", true);
        assertEquals(AdminCredential.ADMIN_IDENTITY, userPassword(AdminCredential.getAdminClientConfig(true)).getUserName());
        GlobalContext.zdelete("/config/type/xs");

        // Properties come from the default disk until the shared file exists; after that, the
        // shared one wins.
        assertEquals("default", AdminCredential.getAdminClientConfig().getProperties().getProperty("from"));
        Files.write(new File(dir, "shared/config/catalogStart.properties").toPath(), "from=shared\n".getBytes());
        assertEquals("shared", AdminCredential.getAdminClientConfig().getProperties().getProperty("from"));
    }

    @Test
    void passwordsDecryptOnlyWithTheirSalt() {
        final char[] key = PasswordEncryption.generateCipherPassword(null);
        // The two 32-byte salts differ only in their first byte.
        final byte[] salt = new byte[32];
        final byte[] other = new byte[32];
        other[0] = 1;
        // The non-ASCII character checks that text encoding survives the round trip.
        final String encrypted = PasswordEncryption.encrypt("pässword", key, salt);
        assertFalse(encrypted.contains("pässword"));
        assertEquals("pässword", PasswordEncryption.decrypt(encrypted, key, salt));
        // Decrypting with the wrong salt returns null instead of throwing.
        assertNull(PasswordEncryption.decrypt(encrypted, key, other));
    }
}
