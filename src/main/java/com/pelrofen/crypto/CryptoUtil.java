/*
 * Picks between AESCrypto and XOR for string encryption, based on a flag that AESCheck sets by
 * round-tripping a fixed sample. Until AESCheck runs, the flag is false and XOR is used.
 */
package com.pelrofen.crypto;

public class CryptoUtil {
    static boolean aesEnabled=false;
    public static void AESCheck(){
        try {
            String word = "www.demo-vendor.example";
            String key = "demo-vendor";
            String clear = AESCrypto.decrypt(key,AESCrypto.encrypt(key, word));
            // The flag becomes true only if the round trip returns the original text; a mismatch
            // leaves it unchanged.
            if (word.equals(clear)) aesEnabled=true;

        }catch (Exception e){
            e.printStackTrace();
            aesEnabled=false;
        }
    }

    public static String encrypt(String key,String word){
        return aesEnabled?AESCrypto.encrypt(key,word):XOR.encrypt(key,word);
    }

    public static String decrypt(String key,String word){
        return aesEnabled?AESCrypto.decrypt(key,word):XOR.decrypt(key,word);
    }
}
