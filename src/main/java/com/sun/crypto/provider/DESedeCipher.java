/*
 * Provides a Triple-DES (DESede) cipher behind the javax.crypto CipherSpi interface. It pairs a
 * block engine from createEngine with a mode object chosen by engineSetMode and an optional
 * padding object. Update calls collect input in a small buffer and pass only whole units to the
 * mode, keeping any tail back. The final call joins the buffered bytes with the last input, adds
 * or strips padding, and resets the state. Callers choose the mode and padding first, then call an
 * engineInit, then any number of updates and one doFinal; wrap and unwrap reuse doFinal, and every
 * step shares the decrypting, bufferedCount and lastBlockRemaining fields.
 */
package com.sun.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every engine method reads and updates the same per-instance fields. Each engineInit and each
 * engineDoFinal clears the buffered input and the CFB/OFB position tracker.
 */
public final class DESedeCipher extends CipherSpi implements q {

    // constants defining supported modes
    protected static final int ECB_MODE = 0;
    /**
     * modeIndex holds one of these values. Only ECB_MODE, CFB_MODE and OFB_MODE are tested
     * elsewhere; CBC_MODE and PCBC_MODE only record which mode object engineSetMode installed.
     */
    protected static final int CBC_MODE = 1;
    protected static final int CFB_MODE = 2;
    protected static final int OFB_MODE = 3;
    protected static final int PCBC_MODE = 4;

    // true when decrypting, false when encrypting
    private boolean decrypting;

    // the cipher mode
    private e mode;

    // index of the current mode
    protected int modeIndex;

    // the padding mechanism used, null for no padding
    private d padding;

    // size in bytes of the units processed (feedback size in CFB/OFB)
    private int blockSize;

    // holds input that has not been processed yet
    private byte[] buffer;

    // number of bytes buffered so far
    private int bufferedCount;

    // remaining bytes to pad in the last block
    private int lastBlockRemaining = 8;

    // Encryption engine
    protected e desEngine;

    /**
     * A ClassNotFoundException becomes a NoClassDefFoundError with the same message, so callers
     * need not handle a checked exception.
     */
    static Class loadClass(String name0) {
        try {
            return Class.forName(name0);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled by the AlgorithmParameters overload of engineInit on its first lookup and reused
     * after that.
     */
    static Class ivSpecClass; // loaded lazily

    private static boolean tamperChecked = false;

    /**
     * Creates an instance of DESedeCipher.
     * Default mode is ECB with PKCS5 padding.
     */
    public DESedeCipher() {
        SunJCE.c();
        // Construction stops with SecurityException whenever SunJCE.c(getClass()) returns false,
        // before the engine, buffer or mode exist.
        if (!SunJCE.c(getClass())) {
            throw new SecurityException
                ("The SunJCE provider may have been tampered.");
        }
        try {
            // createEngine must run before the mode object is built, because the mode receives
            // desEngine through a(). The 16-byte buffer holds up to two 8-byte units: the block
            // held back during padded decryption plus a partial unit.
            createEngine();
            blockSize = 8;
            buffer = new byte[16];
            modeIndex = ECB_MODE;
            aa tmpMode = new aa();
            tmpMode.a(desEngine);
            mode = tmpMode;
            padding = new ab();
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }
    }

    /**
     * Creates an instance of DESedeCipher with the given mode and padding.
     */
    public DESedeCipher(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException {

        SunJCE.c();
        // The same check as the no-argument constructor, done before the names are parsed.
        if (!SunJCE.c(getClass())) {
            throw new SecurityException
                ("The SunJCE provider may have been tampered.");
        }
        createEngine();
        blockSize = 8;
        buffer = new byte[16];
        // ECB is handled here so that modeIndex and mode are valid before anything else. Any other
        // name goes to engineSetMode, and its NoSuchAlgorithmException leaves this constructor
        // unchanged.
        if (mode.equalsIgnoreCase("ECB")) {
            modeIndex = ECB_MODE;
            aa tmpMode = new aa();
            tmpMode.a(desEngine);
            this.mode = tmpMode;
        } else {
            engineSetMode(mode);
        }
        // The padding field is still null in this constructor, and engineSetPadding leaves the
        // field untouched for PKCS5Padding, so the padding object must be created here. Other
        // names go to engineSetPadding.
        if (padding.equalsIgnoreCase("PKCS5Padding")) {
            this.padding = new ab();
        } else {
            engineSetPadding(padding);
        }
    }

    // initializes the Cipher engine
    protected void createEngine() {
        // Both constructors call this before any mode object is built. A subclass may override it
        // to supply another engine.
        desEngine = new ad();
    }

    /**
     * Returns the number of bytes handed to the mode, which is len. Null input or a zero length
     * returns 0 without calling the mode at all. The decrypting flag picks mode.a for decryption
     * and mode.b for encryption.
     */
    private int cryptBlocks(byte[] input, int inputOffset, byte[] output,
                            int outputOffset, int len)
        throws IllegalBlockSizeException {

        if (input == null || len == 0) {
            len = 0;
        } else {
            if (modeIndex == CFB_MODE || modeIndex == OFB_MODE) {
                // in Feed Back modes, no padding applied, hence are stream cipher
                if (decrypting) {
                    mode.a(input, inputOffset, len,
                                                      output, outputOffset);
                } else {
                    mode.b(input, inputOffset, len,
                                                      output, outputOffset);
                }
            } else {
                // In ECB, CBC and PCBC the length must be a whole multiple of blockSize. The error
                // text mentions padding only when a padding object is set.
                if (len % blockSize != 0) {
                    if (padding != null) {
                        throw new IllegalBlockSizeException
                            ("Input length (with padding) not multiple of " +
                             blockSize + " bytes");
                    } else {
                        throw new IllegalBlockSizeException
                            ("Input length not multiple of " + blockSize +
                             " bytes");
                    }
                }
                if (decrypting) {
                    mode.a(input, inputOffset, len,
                                                      output, outputOffset);
                } else {
                    mode.b(input, inputOffset, len,
                                                      output, outputOffset);
                }
            }
        }
        return len;
    }


    // partial implementation of javax.crypto.CipherSpi#engineDoFinal().
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                             byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException,
        BadPaddingException {

        // i is the write offset into finalBuffer. It is 0 for a private array and outputOffset
        // when writing straight into the caller's output.
        int i = 0;
        byte[] finalBuffer = null;
        byte[] intermediateBuffer = null;
        int totalLen = bufferedCount + inputLen;
        int paddingLength = 0;
        int outputLen, bytesDecrypted=0;

        // In this branch the CFB/OFB feedback size is below 8 bytes. Example: CFB8 gives blockSize
        // 1. With lastBlockRemaining 8 and totalLen 13, 13 >= 8, so lastBlockRemaining becomes 8 -
        // (5 % 8) = 3 and paddingLength is 3. That matches the 16 bytes engineGetOutputSize
        // reports for the same input.
        if (blockSize != 8) { // CFB or OFB mode
            // calculate padding length
            if (totalLen < lastBlockRemaining) {
                lastBlockRemaining = lastBlockRemaining - totalLen;
            } else {
                lastBlockRemaining =
                    8 - ((totalLen - lastBlockRemaining) % 8);
            }
            paddingLength = lastBlockRemaining;
        } else {
            // With 8-byte units, padding.a is given the total byte count to get the padding
            // length. NoPadding leaves the length at 0.
            if (padding != null) {
                paddingLength = padding.a(totalLen);
            }
        }

        // Only the CFB/OFB branches move lastBlockRemaining off 8. So this check rejects padded
        // decryption only when the stream does not end on an 8-byte boundary; with blockSize 8 the
        // value stays 8 and the check passes.
        if (lastBlockRemaining > 0 && lastBlockRemaining != 8) {
            if (padding != null && decrypting) {
                throw new IllegalBlockSizeException(
                   "Input length must be multiple of 8 when decrypting with " +
                   "padded cipher");
            }
        }
        // Padded encryption adds paddingLength. Decryption and unpadded encryption report
        // totalLen, the most that can come out.
        if ((!decrypting) && (padding != null)) {
            outputLen = totalLen +
                paddingLength ;
        } else {
            outputLen = totalLen;
        }
        // A null output always throws. For padded decryption the size test is skipped here and
        // done after unpadding, since only then is the real length known.
        if (output == null ||
            ((output.length - outputOffset) < outputLen)
            && !(decrypting && padding != null)) {
            throw new ShortBufferException
                ("Output buffer too short: " + (output.length - outputOffset)
                 + " bytes given, " + outputLen + " bytes needed");
        }

        // Buffered bytes come first, then the new input, in one array of outputLen. padding.b
        // receives the array, the data length and the padding length, and the whole array goes
        // through cryptBlocks in one call.
        if ((padding != null) && !decrypting) {
            intermediateBuffer = new byte[outputLen];
            if (bufferedCount != 0) {
                System.arraycopy(buffer, 0, intermediateBuffer, 0, bufferedCount);
            }
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, intermediateBuffer, bufferedCount, inputLen);
            }
            padding.b(intermediateBuffer, totalLen, paddingLength);
            bytesDecrypted = cryptBlocks(intermediateBuffer, 0,
                                         output, outputOffset, outputLen);
        } else {
            // Padded decryption works in a private array of totalLen, so the padding can be
            // removed before anything reaches the caller. Unpadded work writes straight into
            // output at outputOffset.
            if (padding != null) {
                intermediateBuffer = finalBuffer = new byte[totalLen];
            } else {
                intermediateBuffer = finalBuffer = output;
                i = outputOffset;
            }
            // With nothing buffered, the input is used in place. Otherwise it is merged into a new
            // array after the buffered bytes, so stream order is kept.
            if (bufferedCount == 0) {
                bytesDecrypted = cryptBlocks(input, inputOffset,
                                             finalBuffer, i, inputLen);
            } else {
                intermediateBuffer = new byte[totalLen];

                System.arraycopy(buffer, 0, intermediateBuffer, 0, bufferedCount);
                if (inputLen != 0) {
                    System.arraycopy(input, inputOffset, intermediateBuffer, bufferedCount, inputLen);
                }
                bytesDecrypted = cryptBlocks(intermediateBuffer, 0,
                                             finalBuffer, i, totalLen);
            }
        }
        if (decrypting && padding != null) {
            // The result of padding.c becomes the count of bytes to copy to the caller. A negative
            // result is reported as bad padding.
            bytesDecrypted = padding.c(finalBuffer, 0, bytesDecrypted);
            if (bytesDecrypted < 0) {
                throw new BadPaddingException
                    ("Given final block not properly padded");
            }
            if ((output.length - outputOffset) < bytesDecrypted) {
                throw new ShortBufferException
                    ("Output buffer too short: "
                     + (output.length - outputOffset)
                     + " bytes given, " + bytesDecrypted +
                     " bytes needed");
            }
            // The unpadded bytes are copied from the private array into output only after both
            // checks above pass.
            for (i = 0; i < bytesDecrypted; i++) {
                output[outputOffset + i] = finalBuffer[i];
            }
        }
        // These resets let the next update start a new message under the same key. Non-ECB modes
        // are also cast to f and have d() called before the count is returned.
        bufferedCount = 0;
        lastBlockRemaining = 8;

        if (modeIndex != ECB_MODE) {
            ((f) mode).d();
        }

        return bytesDecrypted;
    }


    // implementation of javax.crypto.CipherSpi#engineDoFinal().
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException  {

        int outputLen;
        byte[] output;
        try {
            // For padded decryption engineGetOutputSize includes the padding bytes that are later
            // stripped, so the result is often shorter and is copied into a trimmed array. An
            // exact-size result is returned as is.
            output = new byte[engineGetOutputSize(inputLen)];
            outputLen =
                engineDoFinal(input, inputOffset, inputLen, output, 0);
            if (outputLen >= output.length) {
               return output;
            }
            byte[] finalOut = new byte[outputLen];
            if (outputLen == 0) return finalOut;
            System.arraycopy(output, 0, finalOut, 0, outputLen);
            return finalOut;
        } catch (ShortBufferException e) {
            // can't happen
            return null;
        }
    }

    // implementation of javax.crypto.CipherSpi#engineGetBlockSize().
    protected int engineGetBlockSize() {
        // This is always 8, even when CFB or OFB uses a smaller feedback size in the blockSize
        // field.
        return 8;
    }

    // implementation of javax.crypto.CipherSpi#engineGetIV().
    protected byte[] engineGetIV() {
        // ECB has no IV. Other modes are cast to f, and the array from c() is returned.
        return modeIndex == ECB_MODE ? null : ((f) mode).c();
    }

    // implementation of javax.crypto.CipherSpi#engineGetKeySize().
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] encodedKey = key.getEncoded();
        // Only a 24-byte encoding is accepted. It counts as 168 bits: three DES keys with 56
        // effective bits each. Any other length throws InvalidKeyException.
        if (encodedKey.length == 24) return 168;
        throw new InvalidKeyException();
    }

    // implementation of javax.crypto.CipherSpi#engineGetOutputSize().
    protected int engineGetOutputSize(int inputLen) {
        // Only padded encryption adds bytes; decryption and NoPadding return bufferedCount +
        // inputLen. In CFB/OFB the total is rounded up to the end of the current 8-byte group.
        // With lastBlockRemaining 8, a total of 13 gives 13 + 8 - 5 = 16, a total of 5 gives 8,
        // and a total of 16 gives a full extra group, 24.
        int totalLen = bufferedCount + inputLen;
        int padLen = 0;

        if (padding != null && !decrypting) {
            if (blockSize != 8) { // CFB or OFB mode
                if (totalLen < lastBlockRemaining) {
                    totalLen = lastBlockRemaining;
                } else {
                    totalLen = totalLen + 8 - ((totalLen - lastBlockRemaining) % 8);
                }
            } else {
                padLen = padding.a(totalLen);
            }
        }
        return (totalLen + padLen);
    }

    // implementation of javax.crypto.CipherSpi#engineGetParameters().
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        // ECB returns null. Other modes wrap the current IV in DESede parameters from the SunJCE
        // provider; lookup or init failures become RuntimeException.
        if (modeIndex == ECB_MODE) { // ECB mode
            return null;
        }
        IvParameterSpec ivSpec;
        ivSpec = new IvParameterSpec(engineGetIV());
        try {
            params = AlgorithmParameters.getInstance("DESede", "SunJCE");
        } catch (NoSuchAlgorithmException nsae) {
            // should never happen
            throw new RuntimeException("SunJCE called, but not configured");
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException("SunJCE called, but not configured");
        }
        try {
            params.init(ivSpec);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException("IvParameterSpec not supported");
        }
        return params;
    }

    // implementation of javax.crypto.CipherSpi#engineInit().
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {

        // This overload cannot take an IV, so decryption or unwrapping in any non-ECB mode is
        // refused. Every other opmode counts as encryption.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeIndex != ECB_MODE) {
                throw new InvalidKeyException("Parameters missing");
            }
            decrypting = true;  //decrypt
        } else {
            decrypting = false;  //encrypt
        }
        if (key == null) {
            throw new InvalidKeyException("No key given");
        }
        // Leftover input and the CFB/OFB position from a previous operation are dropped here.
        bufferedCount = 0;
        lastBlockRemaining = 8;

        // Non-ECB encryption with a SecureRandom gets a fresh 8-byte IV, which engineGetIV and
        // engineGetParameters can later return. ECB, or a null random, passes only the key.
        if (modeIndex != ECB_MODE && random != null) {
            // non-ECB modes get a random IV
            byte[] IV = new byte[8];
            random.nextBytes(IV);
            IvParameterSpec ivParamSpec = new IvParameterSpec(IV);
            try {
                mode.a(key, ivParamSpec);
            } catch (InvalidAlgorithmParameterException e0) {
            }
        } else {
            mode.a(key);
        }
    }

    // implementation of javax.crypto.CipherSpi#engineInit().
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // Non-ECB decryption needs an IV, so null params are refused. ECB never looks at
            // params.
            if (modeIndex != ECB_MODE) {
                if (params == null) {
                    throw new InvalidAlgorithmParameterException
                        ("Parameters missing");
                }
            }
            decrypting = true;  //decrypt
        } else {
            decrypting = false;  //encrypt
        }
        if (key == null) {
            throw new InvalidKeyException("No key given");
        }

        bufferedCount = 0;
        lastBlockRemaining = 8;

        // ECB ignores any params and passes only the key.
        if (modeIndex == ECB_MODE) {
            mode.a(key);
            return;
        }

        // IV order of choice: a given IvParameterSpec first. Without one, a null random passes
        // only the key, and otherwise a random 8-byte IV is made. A non-IV spec is refused.
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Wrong parameter" +
                                                             " type: "
                                                     + "IV expected");
            }
            mode.a(key, (IvParameterSpec) params);
        } else if (random == null) {
            mode.a(key);
        } else {
            // no IV given, a random one is generated
            byte[] IV = new byte[8];
            random.nextBytes(IV);
            IvParameterSpec ivParamSpec = new IvParameterSpec(IV);
            mode.a(key, ivParamSpec);
        }
    }

    // implementation of javax.crypto.CipherSpi#engineInit().
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        IvParameterSpec ivSpec = null;
        // The parameters are turned into an IvParameterSpec and passed to the spec overload. Null
        // params pass a null spec, so that overload applies its own rules.
        if (params != null) {
            try {
                Class c;
                if (ivSpecClass != null) {
                    c = ivSpecClass;
                } else {
                    // lazy load
                    c = loadClass("javax.crypto.spec.IvParameterSpec");
                    ivSpecClass = c;
                }
                ivSpec = (IvParameterSpec) params.getParameterSpec(c);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException
                    ("Wrong parameter type: IV expected");
            }
        }
        engineInit(opmode, key, ivSpec, random);
    }

    // implementation of javax.crypto.CipherSpi#engineSetMode().
    protected void engineSetMode(String modeName)
            throws NoSuchAlgorithmException {

        if (modeName == null) {
            throw new NoSuchAlgorithmException("null mode");
        }
        // Matching uses the upper-cased copy, but the digits are parsed from the original name.
        // ECB returns without changing modeIndex or mode.
        String modeStr = modeName.toUpperCase();

        if (modeStr.equals("ECB")) {
            // nothing to change for ECB
            return;
        } else if (modeStr.equals("CBC")) {
            modeIndex = CBC_MODE;
            // Each non-ECB branch builds a new mode object, hands it desEngine through a(), and
            // only then replaces this.mode.
            g tmpMode = new g();
            tmpMode.a(desEngine);
            this.mode = tmpMode;
        } else if (modeStr.startsWith("CFB")) {
            modeIndex = CFB_MODE;
            int j = -1;
            h tmpMode;
            // Plain "CFB" leaves blockSize as it is. A suffix gives the feedback size in bits:
            // CFB8 gives 8 >> 3 = 1 byte and CFB64 gives 8. Non-digits are "not implemented"; a
            // size that is not a multiple of 8 or is above 64 bits is invalid.
            if (modeName.length() > 3) {
                // the digits after the mode name give the feedback size in bits
                Integer n = null;
                try {
                    n = Integer.valueOf(modeName.substring(3));
                } catch (NumberFormatException ne) {
                    throw new NoSuchAlgorithmException("Algorithm mode: " +
                                                       modeName +
                                                       " not implemented");
                }
                if (n == null || (j = n.intValue()) % 8 != 0 || (blockSize = j >> 3) > 8) {
                    throw new NoSuchAlgorithmException("Invalid algorithm mode: "
                                                       + modeName);
                }
                tmpMode = new h(blockSize);
            } else {
                tmpMode = new h();
            }
            tmpMode.a(desEngine);
            this.mode = tmpMode;
        } else if (modeStr.startsWith("OFB")) {
            modeIndex = OFB_MODE;
            int j = -1;
            i tmpMode;
            // Same suffix rules as CFB; for example OFB32 gives a 4-byte blockSize.
            if (modeName.length() > 3) {
                // the digits after the mode name give the feedback size in bits
                Integer n = null;
                try {
                    n = Integer.valueOf(modeName.substring(3));
                } catch (NumberFormatException ne) {
                    throw new NoSuchAlgorithmException("Algorithm mode: " +
                                                       modeName +
                                                       " not implemented");
                }
                if (n == null || (j = n.intValue()) % 8 != 0 || (blockSize = j >> 3) > 8) {
                    throw new NoSuchAlgorithmException("Invalid algorithm mode: "
                                                       + modeName);
                }
                tmpMode = new i(blockSize);
            } else {
                tmpMode = new i();
            }
            tmpMode.a(desEngine);
            this.mode = tmpMode;
        } else if (modeStr.equals("PCBC")) {
            // PCBC takes no suffix; only the exact name matches.
            modeIndex = PCBC_MODE;
            j tmpMode = new j();
            tmpMode.a(desEngine);
            this.mode = tmpMode;
        } else {
            throw new NoSuchAlgorithmException("Cipher mode: " + modeName + " not found");
        }
    }

    // implementation of javax.crypto.CipherSpi#engineSetPadding().
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException {
        if (paddingName == null) {
            throw new NoSuchPaddingException("null padding");
        }
        // PKCS5Padding leaves the current padding object in place. NoPadding sets null, which the
        // rest of the class reads as no padding. Names are matched case-insensitively.
        if (paddingName.equalsIgnoreCase("PKCS5Padding")) {
            return;
        } else if (paddingName.equalsIgnoreCase("NoPadding")) {
            padding = null;
        } else {
            throw new NoSuchPaddingException
                ("Paddding: " + paddingName + " not implemented");
        }
    }

    // implementation of javax.crypto.CipherSpi#engineUnwrap().
    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException  {

        Key key = null;
        byte[] encodedKey;

        try {
            // The wrapped bytes are decrypted with the array form of engineDoFinal, so the last
            // engineInit sets the direction. Padding and length errors surface as
            // InvalidKeyException without a message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException ePadding) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException eBlockSize) {
            throw new InvalidKeyException();
        }

        // The key type decides which k method rebuilds the key from the decrypted bytes. An
        // unknown type returns null.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = k.b(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key =  k.a(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key =  k.c(encodedKey, wrappedKeyAlgorithm);
            break;
        default:
            break;
        }

        return key;
    }

    // implementation of javax.crypto.CipherSpi#engineUpdate().
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                            byte[] output, int outputOffset)
        throws ShortBufferException {

        // Only whole units of blockSize go to the mode. Padded decryption holds back 8 bytes,
        // because the final block may carry padding that doFinal must strip. Example: decrypting
        // with padding, 5 bytes buffered and 20 bytes given gives minLen 17 and totalLen 16. That
        // is 5 buffered bytes plus 11 input bytes processed, and the other 9 input bytes are
        // buffered.
        int bytesDecrypted = 0;
        int offset = inputOffset;
        int restLen = inputLen;
        int minLen = bufferedCount + inputLen;
        int dummyLen;
        if (padding != null && decrypting) {
            // hold back the last block, it may carry the padding
            minLen = minLen - 8;
        }
        if (minLen < 0) {
            minLen = 0;
        }
        // totalLen is minLen rounded down to a multiple of blockSize.
        int totalLen = minLen - minLen % blockSize;

        // A null output throws even when totalLen is 0 and nothing would be written.
        if (output == null ||
            ((output.length - outputOffset) < totalLen)) {
            throw new ShortBufferException
                ("Output buffer must be (at least) " + totalLen +
                 " bytes long");
        }
        if (totalLen > 0) {
            byte[] bb = new byte[totalLen];
            // dummyLen is how many input bytes follow the buffered ones in bb. If the hold-back
            // makes totalLen smaller than bufferedCount, only totalLen buffered bytes are used and
            // no input.
            dummyLen = totalLen - bufferedCount;
            int bufUsed = bufferedCount;
            if (dummyLen < 0) {
                bufUsed = totalLen;
                dummyLen = 0;
            }
            if (bufferedCount != 0) {
                System.arraycopy(buffer, 0, bb, 0, bufUsed);
            }
            if (dummyLen > 0) {
                System.arraycopy(input, offset, bb, bufUsed, dummyLen);
            }
            try {
               if (decrypting) {
                   mode.a(bb, 0, totalLen,
                        output, outputOffset);
               } else {
                   mode.b(bb, 0, totalLen,
                        output, outputOffset);
               }
            } catch (IllegalBlockSizeException eBlockSize) {
                // this exception will never be thrown since total len is
                // multiplication of block size
            }

            // This tracks the position inside the current 8-byte group for CFB/OFB. Starting at 8,
            // processing 3 bytes leaves 5; processing 10 more gives 8 - ((10 - 5) % 8) = 3.
            if (blockSize != 8) { // CFB or OFB mode
               if (totalLen < lastBlockRemaining) {
                  lastBlockRemaining = lastBlockRemaining - totalLen;
               } else {
                  lastBlockRemaining =
                    8 - ((totalLen - lastBlockRemaining) % 8);
               }
            }
            restLen -= dummyLen;
            offset += dummyLen;
            outputOffset += totalLen;
            // Buffered bytes that were not used move to the front, so the unread input can be
            // appended after them.
            bufferedCount -= bufUsed;
            if (bufferedCount > 0) {
                // has to keep extra data, which is less than 1 block.
                System.arraycopy(buffer, bufUsed, buffer, 0, bufferedCount);
            }
            bytesDecrypted = totalLen;
        }

        if (restLen > 0) {
            // With blockSize at most 8 the leftover stays below 16 bytes, the size of buffer.
            System.arraycopy(input, offset, buffer, bufferedCount, restLen);
        }
        bufferedCount += restLen;

        if (bytesDecrypted < 0 ) {
            bytesDecrypted = 0;
        }

        return bytesDecrypted;
    }

    // implementation of javax.crypto.CipherSpi#engineUpdate().
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen){
        int outputLen;
        byte[] output;
        try {
            // The array is sized with engineGetOutputSize and trimmed to the bytes actually
            // written. A ShortBufferException makes this return null.
            output = new byte[engineGetOutputSize(inputLen)];
            outputLen =
                engineUpdate(input, inputOffset, inputLen, output, 0);
            if (outputLen >= output.length) {
                return output;
            }
            byte[] finalOut = new byte[outputLen];
            System.arraycopy(output, 0, finalOut, 0, outputLen);
            return finalOut;
        } catch (ShortBufferException e) {
            // can't happen
        }
        return null;
    }

    // implementation of javax.crypto.CipherSpi#engineWrap().
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException  {

        byte[] encodedKey = null;
        byte[] result = null;

        try {

            // The key's encoded form is encrypted with the array form of engineDoFinal. A null or
            // empty encoding throws InvalidKeyException, and a BadPaddingException leaves the
            // result null.
            encodedKey = key.getEncoded();

            if (encodedKey == null || encodedKey.length == 0) {
                throw new InvalidKeyException
                    ("Cannot get an encoding of " +
                     "the key to be wrapped");
            }

            result = engineDoFinal(encodedKey, 0, encodedKey.length);

        } catch (BadPaddingException ePadding) {
            // Should never happen
        }
        return result;
    }
}
