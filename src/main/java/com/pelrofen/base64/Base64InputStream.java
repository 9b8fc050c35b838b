/*
 * Reads raw bytes from the wrapped stream in chunks of up to 2048, runs each chunk through a
 * Base64Coder (a decoder by default, an encoder when encode is true), and serves reads from the
 * coder's output array between bufferPos and bufferLimit. fillBuffer is the only place that pulls
 * from the wrapped stream, and skip and both read methods call it only once the current output is
 * used up. When the wrapped stream ends, the coder gets one last call with the end flag so it can
 * emit what it still holds. After that no more input is read.
 */
package com.pelrofen.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream which transparently decodes (or, if requested, encodes) Base64 data as it is read.
 */
public class Base64InputStream extends FilterInputStream {
    private final Base64Coder coder;
    /**
     * Once set, fillBuffer does nothing more, so reads return -1 as soon as the remaining output
     * is consumed.
     */
    private boolean endOfStream = false;
    /**
     * Holds raw input only; converted bytes live in coder.output, which is a separate array.
     */
    private byte[] buffer;
    private int bufferPos;
    private int bufferLimit;

    private static byte[] emptyBuffer = new byte[0];

    public Base64InputStream(InputStream in, int flags) {
        this(in, flags, false);
    }


    public Base64InputStream(InputStream in, int flags, boolean encode) {
        super(in);
        this.buffer = new byte[2048];
        if (encode)
            this.coder = new Base64Encoder(flags, null);
        else
            this.coder = new Base64Decoder(flags, null);
        // Sized for the largest output one 2048-byte input chunk can produce, so fillBuffer never
        // has to grow it.
        this.coder.output = new byte[this.coder.maxOutputSize(2048)];
        this.bufferPos = 0;
        this.bufferLimit = 0;
    }


    @Override
    public boolean markSupported() {
        return false;
    }


    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }


    @Override
    public void close() throws IOException {
        this.in.close();
        this.buffer = null;
    }


    @Override
    public int available() {
        // Counts only bytes already converted; the wrapped stream is not consulted.
        return this.bufferLimit - this.bufferPos;
    }


    @Override
    public long skip(long n) throws IOException {
        // Skips at most what one fill produced, so it can return less than n before end of stream;
        // e.g. n=10000 with 1500 converted bytes pending returns 1500.
        if(this.bufferPos >= this.bufferLimit)
            this.fillBuffer();
        if(this.bufferPos >= this.bufferLimit)
            return 0;
        long bytes = Math.min(n, this.bufferLimit - this.bufferPos);
        this.bufferPos += bytes;
        return bytes;
    }


    @Override
    public int read() throws IOException {
        if (this.bufferPos >= this.bufferLimit)
            this.fillBuffer();
        // Masking with 0xFF maps a byte to 0..255, so a 0xFF byte is not mistaken for the -1 end
        // marker.
        return (this.bufferPos >= this.bufferLimit)? -1 : (this.coder.output[this.bufferPos++] & 0xFF);
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(this.bufferPos >= this.bufferLimit)
            this.fillBuffer();
        if (this.bufferPos >= this.bufferLimit)
            return -1;
        // One call returns at most the current converted chunk; callers wanting more must call
        // again.
        int bytes = Math.min(len, this.bufferLimit - this.bufferPos);
        System.arraycopy(this.coder.output, this.bufferPos, b, off, bytes);
        this.bufferPos += bytes;
        return bytes;
    }


    private void fillBuffer() throws IOException {
        if(!this.endOfStream) {
            boolean result;
            int read = this.in.read(this.buffer);
            if (read == -1) {
                this.endOfStream = true;
                // An empty final call with the end flag lets the coder flush any partial group it
                // still holds.
                result = this.coder.process(emptyBuffer, 0, 0, true);
            } else {
                result = this.coder.process(this.buffer, 0, read, false);
            }
            if (!result)
                throw new Base64DataException("bad base-64");
            this.bufferLimit = this.coder.outputLength;
            // Each fill overwrites coder.output from index 0, so the read position restarts there.
            this.bufferPos = 0;
        }
    }
}
