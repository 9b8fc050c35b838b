/*
 * Provides static DES encryption of strings to bytes and decryption of bytes back to strings, with
 * every call sharing one cipher, one secret key and one result buffer held in static fields. init
 * must run first: it registers the SunJCE provider, builds the working key through a
 * SecretKeyFactory and obtains the cipher. createEncryptor and createDecryptor then re-initialize
 * that same cipher in their own mode on each call.
 */
package com.android.bcr.local;

import com.pelrofen.util.AppUtil;
import com.sun.crypto.provider.SunJCE;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DecodeToWord {

    private static KeyGenerator keygen;
    private static SecretKey deskey;
    private static Cipher cipher;
    private static byte[] cipherByte;
    private static String temp;
    private static byte[] tempByte;
    private static SecretKey keySpec;

    /**
     * Failures are only logged or printed, not thrown, so after a failed init the static fields
     * can stay null and the later cipher calls would then throw NullPointerException.
     */
    public static void init()
    {
        Security.addProvider(new SunJCE());
        try
        {
            // Produces a random 56-bit DES key in deskey; the encrypt and decrypt methods use
            // keySpec instead.
            keygen = KeyGenerator.getInstance("DES");
            keygen.init(56);
            deskey = keygen.generateKey();

            byte[] tempKey = "".getBytes();
            // keySpec, derived from these bytes through the factory, is the key that both
            // createEncryptor and createDecryptor pass to the cipher.
            DESKeySpec keyspec = new DESKeySpec(tempKey);
            SecretKeyFactory keyfac = SecretKeyFactory.getInstance("DES");
            keySpec = keyfac.generateSecret(keyspec);
            // Asking for plain "DES" leaves the mode and padding to the provider's defaults.
            cipher = Cipher.getInstance("DES");
        }catch  (NoSuchAlgorithmException e)
        {
            AppUtil.LOGI("INIT:",e.getMessage());
        }catch (NoSuchPaddingException e)
        {
            AppUtil.LOGI("INIT:",e.getMessage());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * The string is encoded with the platform default charset. When an exception is caught, the
     * method returns whatever cipherByte already held, because this method does not clear it
     * first.
     */
    public static byte[] createEncryptor(String desString)
    {
        try
        {
            // The cipher is re-initialized on every call because the shared instance may have been
            // left in decrypt mode by createDecryptor.
            cipher.init(Cipher.ENCRYPT_MODE,keySpec);
            cipherByte = cipher.doFinal(desString.getBytes());
        }  catch (InvalidKeyException e)
        {
            AppUtil.LOGI("createEncryptor:",e.getMessage());
        }catch (BadPaddingException e)
        {
            AppUtil.LOGI("createEncryptor:",e.getMessage());
        } catch (IllegalBlockSizeException e)
        {
            AppUtil.LOGI("createEncryptor:",e.getMessage());
        }
        return cipherByte;
    }

    public static String createDecryptor(byte[] desByte)
    {
        // Cleared first, so a failed decryption returns null and not an earlier result.
        cipherByte = null;
        try
        {
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            cipherByte = cipher.doFinal(desByte);
        } catch (InvalidKeyException e)
        {
            AppUtil.LOGI("createDecryptor:",e.getMessage());
        }catch (IllegalBlockSizeException e)
        {
            AppUtil.LOGI("createDecryptor:",e.getMessage());
        }catch (BadPaddingException e)
        {
            AppUtil.LOGI("createDecryptor:",e.getMessage());
        }
        // Decodes with the platform default charset, which matches the getBytes call in
        // createEncryptor.
        return cipherByte == null ? null : new String(cipherByte);
    }
}
