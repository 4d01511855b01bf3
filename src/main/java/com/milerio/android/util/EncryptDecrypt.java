/*
 * Decrypts Base64 text with a DES key derived from a password. Callers get instances only through
 * create: the constructor resolves the algorithm name, and create then builds the key and stores
 * it. The algorithm string in m_Algorithm is used both for the key factory and for the cipher
 * lookup in decrypt. Any method other than EM_DES, including EM_UNKNOWN, throws
 * InvalidParameterException when the constructor resolves the algorithm.
 */
package com.milerio.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Password based decryption of Base64 encoded data.
 */
public class EncryptDecrypt {

    public enum E_EncryptionMethods {
        EM_UNKNOWN,
        EM_DES
    }

    /**
     * Resolves only the algorithm name; the key stays null until create calls setKey.
     */
    private EncryptDecrypt(E_EncryptionMethods p_eMethod, String p_szDecryptPassword) {
        m_Algorithm = getAlgorithm(p_eMethod);
        m_SecretKey = null;
    }

    public static EncryptDecrypt create(E_EncryptionMethods p_eMethod, String p_szPassword) throws GeneralSecurityException {
        EncryptDecrypt ret_a = new EncryptDecrypt(p_eMethod, p_szPassword);
        // generateKey is an instance method, so it runs after construction. A password shorter
        // than 8 UTF-8 bytes makes DESKeySpec throw InvalidKeyException, which is rethrown as
        // GeneralSecurityException.
        ret_a.setKey(ret_a.generateKey(p_eMethod, p_szPassword));
        return ret_a;
    }

    private SecretKey generateKey(E_EncryptionMethods p_eMethod, String p_szPassword) throws GeneralSecurityException {
        try {
            byte[] byteArrayEncr_a = p_szPassword.getBytes("UTF8");

            switch (p_eMethod) {
                case EM_DES: {
                    // DES key built from the first 8 bytes of the password
                    DESKeySpec keyspec = new DESKeySpec(byteArrayEncr_a);

                    // Uses the same "DES" name that decrypt passes to Cipher.getInstance, so the
                    // key and the cipher agree.
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(getAlgorithm(p_eMethod));
                    return keyFactory.generateSecret(keyspec);
                }

                default:
                    throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported",
                            p_eMethod.toString()));
            }
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException(e.getLocalizedMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
        }
    }

    public String decrypt(String p_cipher) throws GeneralSecurityException {
        try {
            byte[] byteArrayCipher_a = Base64.decode(p_cipher, Base64.DEFAULT);
            // The cipher uses the provider's default mode and padding for "DES". A wrong key or
            // bad input fails in doFinal.
            Cipher cipher_a = Cipher.getInstance(m_Algorithm);

            cipher_a.init(Cipher.DECRYPT_MODE, m_SecretKey);
            // The plaintext bytes are read as UTF-8, the same encoding used for the password.
            return new String(cipher_a.doFinal(byteArrayCipher_a), "UTF8");
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException(e.getLocalizedMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
        }
    }

    private String getAlgorithm(E_EncryptionMethods p_eMethod) {
        switch (p_eMethod) {
            case EM_DES:
                return "DES";

            default:
                throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported",
                        p_eMethod.toString()));
        }
    }

    protected void setKey(SecretKey secretKey) {
        this.m_SecretKey = secretKey;
    }

    String m_Algorithm;
    SecretKey m_SecretKey;

} // class EncryptDecrypt
