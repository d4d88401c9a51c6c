/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, wraps the ciphertext in
 * Base64, and computes hex MD5 digests. Each built-in key string has 16 ASCII characters, which
 * shuffleKey reorders and turns into the 16 bytes of an AES-128 key. Encryption and decryption
 * each use their own fixed key. A null result from the AES step surfaces as a
 * NullPointerException, which the string methods catch so that they return an empty string.
 */
package net.vallara.ads.common.concurrent;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String decryptFromBase64(String encryptedBase64) {
        String msg = "";
        try {
            // Flag 0 is Base64.DEFAULT. A null result from decryption makes new String throw
            // NullPointerException, which is caught below so the method returns an empty string.
            byte[] encryptedBytes = Base64.decode(encryptedBase64, 0);
            byte[] decryptedBytes = decryptWithDefaultKey(encryptedBytes);

            msg = new String(decryptedBytes);
        } catch (NullPointerException e) {
        }

        return msg;
    }

    /**
     * Returns null on any checked crypto or encoding failure; a null message or a key shorter than
     * 16 characters throws instead of returning.
     */
    private static byte[] encryptAes(String message, String key) {
        try {
            byte[] keyBytes = shuffleKey(key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] bytesToEncrypt = message.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(bytesToEncrypt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Expects Base64 text as bytes, decodes it and decrypts it with the default key; null input
     * gives null, and a decryption failure also gives null.
     */
    public static byte[] decryptBytes(byte[] encryptedBase64Bytes) {
        if (encryptedBase64Bytes == null) {
            return null;
        }

        byte[] encryptedBytes = Base64.decode(encryptedBase64Bytes, 0);
        return decryptWithDefaultKey(encryptedBytes);
    }

    /**
     * ECB uses no IV, so the key alone fixes the output. A wrong key or corrupted data typically
     * surfaces as BadPaddingException, which is printed and turned into null.
     */
    private static byte[] decryptAes(byte[] encryptedBytes, String key) {

        try {
            byte[] keyBytes = shuffleKey(key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return cipher.doFinal(encryptedBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encryptToBase64(String msg) {
        String encrypted = "";
        try {
            final String key = "{/TL+/d>V[cx?I_J";

            byte[] encryptedBytes = encryptAes(msg, key);
            // A null msg, or a null from encryptAes, raises NullPointerException inside encryptAes
            // or here; the catch then leaves the empty result.
            encrypted = new String(Base64.encode(encryptedBytes, 0));

        } catch (NullPointerException e) {

        }

        return encrypted;
    }

    private static byte[] decryptWithDefaultKey(byte[] encryptedBytes) {
        return decryptAes(encryptedBytes, "Iu[Ki}96TZp]pri/");
    }

    /**
     * Hashes the bytes of value in the platform default charset and renders them as 32 lowercase
     * hex characters; null or empty input yields an empty string.
     */
    public static String md5(String value) {
        String result = "";
        if (TextUtils.isEmpty(value)) {
            return result;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5 = digest.digest(value.getBytes());

            for (byte byteItem : md5) {
                // Masking with 0xFF keeps negative bytes positive, and the padding keeps two
                // digits per byte: byte 0x0A gives "a", padded to "0a", and byte -1 gives "ff".
                String hexString = Integer.toHexString(0xFF & byteItem);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                result += hexString;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Reorders the four 4-character blocks of the key before use
    private static byte[] shuffleKey(String key) {
        StringBuilder shuffledKeyBuilder = new StringBuilder();
        // Example: "ABCDEFGHIJKLMNOP" becomes "EFGHABCDMNOPIJKL". A key shorter than 16 characters
        // throws here.
        shuffledKeyBuilder.append(key.subSequence(4, 8)).append(key.subSequence(0, 4)).append(key.subSequence(12, 16)).append(key.subSequence(8, 12));

        byte[] keyBytes = null;
        try {
            keyBytes = shuffledKeyBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return keyBytes;
    }

}
