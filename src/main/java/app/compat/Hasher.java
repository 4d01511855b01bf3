/*
 * Hashes a string by encoding it as UTF-8, digesting it with the named MessageDigest algorithm and
 * returning the digest Base64-encoded.
 */
package app.compat;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes Base64-encoded message digests of strings.
 */
public class Hasher {

	public final String algorithm;
	public final String charset;
	
	public Hasher(String algorithm) {
		this.algorithm = algorithm;
		this.charset = "UTF8";
	}
	
	/**
	 * Creates a hasher using SHA-256.
	 */
	public static Hasher createSha256() {
		return new Hasher("SHA-256");
	}
	
	public String hash(String key) throws NoSuchAlgorithmException {
		try {
			byte[] bytesKey = key.getBytes(charset);
			// The algorithm name is not checked in the constructor, so an unknown name surfaces
			// here as NoSuchAlgorithmException.
			MessageDigest sha256 = MessageDigest.getInstance(algorithm);
			byte[] hashBytes = sha256.digest(bytesKey);
			// With Base64.DEFAULT the text ends in a line break.
			String base64Hash = Base64.encodeToString(hashBytes, Base64.DEFAULT);
			return base64Hash;
		} catch (UnsupportedEncodingException e) {
			// Encoding should never be unsupported
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", charset));
		}
	}

}
