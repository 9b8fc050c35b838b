/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string, and converts
 * between bytes and uppercase hex text. getRawKey seeds a SHA1PRNG SecureRandom with the seed
 * bytes and has a KeyGenerator draw a 128-bit key from it. encrypt and decrypt therefore depend on
 * the same seed yielding the same key. Ciphertext travels as hex. If any step throws, both methods
 * return XOR's result instead.
 */
package com.pelrofen.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto {

    public static String encrypt(final String seed, final String clear)  {
        String out;
        try {
            // getBytes uses the platform default charset, both here and in decrypt.
            byte[] rawKey = getRawKey(seed.getBytes());
            byte[] clearBytes = clear.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] result = cipher.doFinal(clearBytes);
            // Each ciphertext byte becomes two hex characters.
            out = toHex(result);

        } catch (Exception e) {

            out=XOR.encrypt(seed,clear);

        }
        return out;
    }


    public static String decrypt(final String seed, final String encrypted){
        String out;
        try {
            byte[] rawKey = getRawKey(seed.getBytes());
            byte[] enc = toByte(encrypted);
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] de = cipher.doFinal(enc);
            out= new String(de);

        } catch (Exception e) {
           // Any failure here, including bad hex or a wrong key, yields the XOR.decrypt result
           // instead of an exception.
           out =XOR.decrypt(seed,encrypted);

        }
        return out;
    }
    private static byte[] getRawKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG","Crypto");
        sr.setSeed(seed);
        // 128 bits gives a 16-byte key.
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
        // Reads pairs of digits and ignores an odd trailing character; e.g. "ABC" gives one byte
        // 0xAB. A non-hex pair throws NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] =Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            // The high nibble is emitted first; masking with 0x0f removes sign extension, so byte
            // -1 becomes "FF".
            result.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
        }
        return result.toString();
    }
    private final static String HEX = "0123456789ABCDEF";
}
