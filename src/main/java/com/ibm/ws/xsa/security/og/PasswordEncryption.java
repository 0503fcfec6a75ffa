package com.ibm.ws.xsa.security.og;

import com.ibm.ws.util.Base64;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import zero.core.logging.LogHelper;

/**
 * Helper class for password encryption.
 */
public class PasswordEncryption {
	/**
	 * encrypt and decrypt must share this algorithm, the salt and the iteration count, or decrypt
	 * returns null.
	 */
	private static final String ALGORITHM = "PBEWithSHA1AndDESede";
    private static final String CLASS_NAME =  PasswordEncryption.class.getCanonicalName(); //$NON-NLS-1$
    static final Logger logger = Logger.getLogger(PasswordEncryption.CLASS_NAME);    
    
	/**
	 * Decrypts a Base64-encoded encrypted password.
	 * @param encPasswart - Base64-encoded encrypted password
	 * @param cipherPwd - password the cipher key is derived from
	 * @param salt - salt for the cipher
	 * @return the plain password, or null if it could not be decrypted
	 */
	public static String decrypt(String encPasswart, char[] cipherPwd, byte[] salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
			SecretKey key = factory.generateSecret(new PBEKeySpec(cipherPwd));
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// Iteration count must stay equal to the one in encrypt.
			PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, 20);
			cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
			byte[] passwartBytes = Base64.decode(encPasswart);
			// UTF-8 matches the encoding used by encrypt.
			return new String(cipher.doFinal(passwartBytes), "UTF-8");
		} catch (Exception e) {
			LogHelper.log(PasswordEncryption.logger, Level.WARNING, CLASS_NAME, "decrypt", "Unable to decrypt password.", e);
			return null;
		}
	}
	
	/**
	 * Encrypts a password and Base64-encodes the result.
	 * @param passwort - plain password
	 * @param cipherPasswort - password the cipher key is derived from
	 * @param salt - salt for the cipher
	 * @return the encrypted password, or null if it could not be encrypted
	 */
	public static String encrypt(String passwort, char[] cipherPasswort, byte[] salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
			SecretKey key = factory.generateSecret(new PBEKeySpec(cipherPasswort));
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, 20);
			cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
			byte[] passwartBytes = passwort.getBytes("UTF-8");
			return Base64.encode(cipher.doFinal(passwartBytes));
		} catch (Exception e) {
			LogHelper.log(PasswordEncryption.logger, Level.WARNING, CLASS_NAME, "encrypt", "Unable to encrypt password.", e);
			return null;
		}
	}

	/**
	 * Generates a random cipher password.
	 * @param rng - random source, a new SecureRandom if null
	 * @return the cipher password
	 */
	public static char[] generateCipherPassword(Random rng) {
		// A null rng gets a fresh SecureRandom.
		Random random = rng;
		if (random == null) {
			random = new SecureRandom();
		}

		// 130 random bits in base 32 give at most 26 characters, since each digit holds 5 bits;
		// leading zero bits make it shorter.
		return new BigInteger(130, random).toString(32).toCharArray();
	}
	
	/**
	 * Returns 32 random bytes; a null rng gets a fresh SecureRandom.
	 */
	public static byte[] generateSalt(Random rng){
		byte[] salt = new byte[32];
		Random random = rng;
		if (random == null) {
			random = new SecureRandom();
		}
        random.nextBytes(salt);
        return salt;
	}
}
