/*
 * Supplies the admin identity's credentials and grid client security settings from the global
 * context, and checks incoming admin logins against them. The admin secret is read from the config
 * zone, with the storage zone as fallback, and getAdminClientConfig, validateAdminId and
 * getBasicAuthenticationString all build on that lookup. Per-user passwords registered through
 * putUserPassword are held encrypted in a shared static map keyed by user name. They are read back
 * only when getAdminClientConfig builds credentials for the current session user.
 */
package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfigurationFactory;
import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredentialGenerator;
import com.ibm.ws.ffdc.FFDCSelfIntrospectable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.Base64;

public class AdminCredential implements FFDCSelfIntrospectable {

    private static final String CLASS_NAME =  AdminCredential.class.getName(); 
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Shared by all callers and threads; the values are Base64 ciphertext made with PASSWORD and
     * SALT, not the plain passwords.
     */
    private static Map<String, String> userPasswords = new ConcurrentHashMap<String, String>();

	private static final char[] PASSWORD;
	private static final byte[] SALT; 
    
    static {
        // The key password and salt are drawn fresh on each class load, so stored ciphertext can
        // be decrypted only by this loaded class and is lost with it.
        final SecureRandom rng = new SecureRandom();
        PASSWORD = PasswordEncryption.generateCipherPassword(rng);
        SALT = PasswordEncryption.generateSalt(rng);
    }

    public static void putUserPassword(String userName, String password) {
    	// Storing the same user name again replaces the earlier password.
    	userPasswords.put(userName, PasswordEncryption.encrypt(password, PASSWORD, SALT));
    }
    
    public static void removeUserPassword(String userName) {
    	userPasswords.remove(userName);
    }
    
    private static String getUserPassword(String userName) {
    	String encryptedPassword = userPasswords.get(userName);
    	String password = null;
    	if ( encryptedPassword != null ) {
    		// decrypt returns null when decryption fails, and callers treat that like a missing
    		// password.
    		password = PasswordEncryption.decrypt(encryptedPassword, PASSWORD, SALT);
    	}
    	return password;
    }
    
    /**
     * Both paths are fixed once at class initialization from the global context;
     * getAdminClientConfig prefers the modified file whenever it exists on disk.
     */
    public static final String defaultCatalogPropsPath = GlobalContext.zget("/config/dependencies/ibm:xsa.common")+"/config/catalogStart.properties";
    public static final String modifiedCatalogPropsPath = GlobalContext.zget("/config/rainmaker/disk/shared") + "/config/catalogStart.properties";
    
    /**
     * Fixed user name that validateAdminId requires and that the admin client credentials and the
     * Basic auth string carry.
     */
    public static String ADMIN_IDENTITY = "XSA_ADMIN_TOKEN_ID";
    
    public static String getAdminIdentityPassword() {
    	String adminPassword = getConfiguredAdminPassword();

    	if (adminPassword == null) {
    		// The fallback spares callers a null check, but validateAdminId rejects every login
    		// while no key is configured, so credentials built on "unknown" never validate.
    		adminPassword = "unknown";
    		
    	}    	
    	
    	return adminPassword;
    }
    
    private static String getConfiguredAdminPassword() {
    	
    	String methodName = "getAdminIdentityPassword";
    	
    	// Config zone first, storage zone second; the result is null when neither holds the key.
    	String adminPassword = (String)GlobalContext.zget("/config/security/collectiveSecretKey");
    	
    	if (adminPassword == null) {
    		if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                		methodName, "Could not get the collective secret key from the config zone, use the storage zone instead");
    		}
    		
    		adminPassword = (String)GlobalContext.zget("/storage/security/collectiveSecretKey");
    	}

    	return adminPassword;
    }
    
    public static boolean validateAdminId(String userName,String password) {
    	String adminPassword = getConfiguredAdminPassword();
    	if (adminPassword == null) {
    		return false;
    	}
    	
    	// Both the name and the password must match exactly, with case-sensitive comparison.
    	return userName.equals(ADMIN_IDENTITY) && password.equals(adminPassword);
    }
    /**
     * Decodes a Basic auth payload and splits it at the first colon, so a password may itself
     * contain colons: "XSA_ADMIN_TOKEN_ID:a:b" gives identity XSA_ADMIN_TOKEN_ID and password
     * "a:b". A payload without a colon is rejected.
     */
    public static boolean validateAdminIdFromBasicAuthString(String authString) {
    	String identityPWString = null;
    	byte [] decodedData = Base64.decode(authString);
    	try {
    		identityPWString = new String(decodedData, "ISO8859_1");
    	} catch (UnsupportedEncodingException e) {
    		return false;
    	}
    	int i = identityPWString.indexOf(':');
    	if (i != -1) {
    		String identity = identityPWString.substring(0, i);
    		String password = identityPWString.substring(i+1);
    		return validateAdminId(identity, password);
    	}
    	else {
    		return false;
    	}
    }
    
    public static ClientSecurityConfiguration getAdminClientConfig() {
    	return getAdminClientConfig(false);
    }
    
    /**
     * Builds a security-enabled client configuration from the catalog properties file and attaches
     * one credential generator. With useCurrentUserPreferred false, or when /config/type/xs is
     * present, it uses the admin identity. Otherwise it uses the session user and prefers an OAuth
     * token over a stored password.
     */
    public static ClientSecurityConfiguration getAdminClientConfig(boolean useCurrentUserPreferred) {

    	String catalogPropsFileLocation = modifiedCatalogPropsPath;
    	
    	File modifiedProps = new File(modifiedCatalogPropsPath);
    	if (!modifiedProps.exists()) {
    		catalogPropsFileLocation = defaultCatalogPropsPath;
    	}
    	
    	if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "getAdminClientConfig", "catalogPropsFileLocation [{0}]", new Object[] {catalogPropsFileLocation} );
        }
        final ClientSecurityConfiguration adminClientConfig = 
            ClientSecurityConfigurationFactory.getClientSecurityConfiguration(catalogPropsFileLocation);
        
        adminClientConfig.setSecurityEnabled(true);
        
        String userName;
        final String password;
        String token = null;
        
        if ( (!useCurrentUserPreferred) || GlobalContext.zcontains("/config/type/xs") ) { 
	        // Use the admin identity unless the current user is preferred outside an xs process
	        userName = ADMIN_IDENTITY;
	        password = getAdminIdentityPassword();   
        } else {
        	// The session user and the token are read independently, and either may be null.
        	userName = (String) GlobalContext.zget("/user/session#username");
        	token = (String) GlobalContext.zget("/user/oauth_token");
        	if (userName != null) {
        		password = getUserPassword(userName); // get the user password if it exists
        	} else {
        		password = null;
        	}
        	if (userName == null && logger.isLoggable(Level.FINE)) {
        		LogHelper.log(logger, Level.FINE, CLASS_NAME, "getAdminClientConfig", "Could not get the current user.");        		
        	}
        	if (token == null && password == null && logger.isLoggable(Level.FINE)) {
        		LogHelper.log(logger, Level.FINE, CLASS_NAME, "getAdminClientConfig", "Could not get the current user password or token.");        		
        	}
        	if (userName == null) {
        		userName = "     "; // placeholder user name
        	}
        } 

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getAdminClientConfig", "Created adminClientConfig with username "+userName);
		}

        
        final CredentialGenerator credGen;
        // Any token wins even when a stored password exists: user "bob" with token "t1" gets an
        // OAuth credential carrying the space id, not bob's password. The admin branch leaves
        // token null, so it always takes the user/password path.
        if (token == null) {
        	credGen = new UserPasswordCredentialGenerator(userName, 
        			(password==null)?"     ":password); // placeholder password if null     
        } else {
        	String spaceId = (String) GlobalContext.zget("/user/oauth_spaceid");
        	credGen = new OAuthTokenCredentialGenerator(userName, spaceId, token);
        }

        adminClientConfig.setCredentialGenerator(credGen);
        
        return adminClientConfig;
    }
    
    /**
     * Inverse of validateAdminIdFromBasicAuthString: "XSA_ADMIN_TOKEN_ID:" plus the secret, taken
     * as ISO-8859-1 bytes and Base64-encoded, without a "Basic " prefix.
     */
    public static String getBasicAuthenticationString() {
        String identityPasswordString = ADMIN_IDENTITY + ":" + getAdminIdentityPassword();
        try {
                    byte [] isoData = identityPasswordString.getBytes("ISO8859_1");
                    return Base64.encode(isoData);
            } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return Base64.encode(identityPasswordString.getBytes());
            }
    }

	@Override
	public String[] introspectSelf() {
		// Reports only the entry count, so diagnostic dumps carry no user names or ciphertext.
		return new String[] {"userPasswords.size()="+userPasswords.size()};
	}

   
}
