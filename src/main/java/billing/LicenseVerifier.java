package billing;

import android.text.TextUtils;
import android.util.Base64;

import app.log.Logger2;
import com.milerio.android.vending.billing.IabEnvironment;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class LicenseVerifier {
	
    // Constants
    
	public static Logger2 logger = IabEnvironment.log;

    // ======================================================================

    public static PublicKey generatePublicKey(String encodedPublicKey) {
    	
    	logger.debug("-- generatePublicKey: encodedPublicKey=%s", encodedPublicKey);

    	PublicKey key = null;
    	
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. It is not caught
            // here and reaches the caller.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            // Every Java platform must provide RSA, so its absence is treated as unrecoverable and
            // rethrown unchecked.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Expects a DER-encoded X.509 SubjectPublicKeyInfo. A malformed key becomes
            // IllegalArgumentException, not a false result.
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            logger.error("-- Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
        
        // Never null here, because every failure path throws.
        return key;
    }
    
    /**
     * Verifies that the signature from the server matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey the public key associated with the developer account
     * @param signedData signed data from server (value)
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
    	
    	logger.debug("-- verify: publicKey=%s", publicKey);
    	logger.debug("--         signedData=%s", signedData);
    	logger.debug("--         signature=%s", signature);
    	
        Signature sig;
        boolean result = false;
        
        byte[] signatureBytes;
        
        try {
        	// Unlike a bad key, a signature that is not valid Base64 is reported as false rather
        	// than thrown.
        	signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            logger.warning("-- Base64 decoding failed.");
            return false;
        }
        
    	try {
            // The algorithm must match the one used to produce the signature, or every purchase
            // fails verification.
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, which is UTF-8 on Android. The
            // signature covers these exact bytes, so any change to signedData's text breaks
            // verification.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                logger.warning("-- Signature verification failed...");
            } else {
            	result = true;
            }
        } catch (NoSuchAlgorithmException e) {
            // Every checked failure of the verification maps to false.
            logger.error("-- NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
        	logger.warning("-- Invalid key specification.");
        } catch (SignatureException e) {
        	logger.warning("-- Signature exception.");
        }
    	
        return result;
    }

    // ======================================================================
    
    /**
     * Verifies the signature for a purchase, ensuring it was signed by the corresponding public key.
     * Returns true if the data is correctly signed.
     *
     * @param base64PublicKey a Base 64 encoded version of the public key for the app
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data
     * @return true if the data and signature match
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    	
    	logger.debug("-- verifyPurchase: base64PublicKey=%s", base64PublicKey);
    	logger.debug("--                 signedData=%s", signedData);
    	logger.debug("--                 signature=%s", signature);

    	// Null or empty input returns false before any key parsing, so generatePublicKey never
    	// sees an empty key.
    	if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
        	logger.warning("-- Purchase verification failed: missing data.");
        	return false;
        }
        
        // May throw IllegalArgumentException for a malformed key. That exception is not turned
        // into false.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
        
    }

}
