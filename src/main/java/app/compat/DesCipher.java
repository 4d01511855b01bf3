/*
 * Decrypts Base64 text with DES using a key derived from a password. create builds the cipher,
 * then derives the key from the password and stores it; decrypt needs that key set first, either
 * by create or by setKey after the constructor.
 */
package app.compat;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	
	/**
	 * Supported encryption methods.
	 */
	public enum EncryptionMethod {
		/**
		 * Not backed by any algorithm: getAlgorithm throws for it, so constructing with it fails.
		 */
		EM_UNKNOWN,
	    EM_DES
	}

	public String algorithm;
	public SecretKey key;
	
	/**
	 * Creates the cipher for the given method; the key is set separately.
	 */
	public DesCipher(EncryptionMethod options, String password) {
		// Resolving the name here makes an unsupported method fail at construction; the password
		// is not used until generateKey.
		algorithm = getAlgorithm(options);
		key = null;
	}
	
	public static DesCipher create(EncryptionMethod options, String password) throws GeneralSecurityException {
		DesCipher target = new DesCipher(options, password);
		target.setKey(target.generateKey(options, password));
		return target;
	}
	
	public final String getAlgorithm(EncryptionMethod options) {
		switch (options) {
			case EM_DES : return "DES";
			default : throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", options.toString()));				
		}
	}
	
	public final SecretKey generateKey(EncryptionMethod options, String sKey) throws GeneralSecurityException {
		try {
			// DESKeySpec takes the first 8 bytes of this array and throws if there are fewer, so a
			// password under 8 UTF-8 bytes fails.
			byte[] bytesKey = sKey.getBytes("UTF8");
			
			SecretKey secretKey = null;
			DESKeySpec simpleKeySpec = null;
			switch (options) {
				case EM_DES: simpleKeySpec = new DESKeySpec(bytesKey);
					secretKey = SecretKeyFactory.getInstance(getAlgorithm(options)).generateSecret(simpleKeySpec);
					break;
				default : throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", options.toString()));				
			}
			
			return secretKey;
		} catch (GeneralSecurityException e) {
			// Rethrown with the same message, keeping the original exception as its cause.
			throw new GeneralSecurityException(e.getLocalizedMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
		}
	}
	
	public void setKey(SecretKey newKey) {
		this.key = newKey;
	}
	
	public String decrypt(String src) throws GeneralSecurityException {
		try {
			// The input is Base64 text, and the decrypted bytes are read back as UTF-8.
			byte[] encodedSrc = Base64.decode(src, Base64.DEFAULT);
			
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
			
			byte[] decodedSrc = cipher.doFinal(encodedSrc);
			return new String(decodedSrc, "UTF8");
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(e.getLocalizedMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
		}
	}

}
