/*
 * Converts written bytes through a Base64Coder (an encoder by default) and writes each converted
 * chunk straight to the wrapped stream. Single-byte writes are collected in a 1024-byte buffer
 * that is created on first use. Array writes first flush that buffer so that byte order is kept,
 * then convert the array directly. close flushes the buffer, makes one last coder call with the
 * end flag, then closes or only flushes the wrapped stream. IOExceptions are rethrown unchecked
 * through sneakyThrow because these overrides declare no checked exceptions.
 */
package com.pelrofen.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream which transparently encodes (or, if requested, decodes) as Base64 all the data written into it.
 */
public class Base64OutputStream extends FilterOutputStream {

    private static byte[] emptyBuffer = new byte[0];
    /**
     * Kept so that close can test bit 0x10.
     */
    private final int options;
    private final Base64Coder coder;
    /**
     * Stays null if only array writes happen.
     */
    private byte[] buffer = null;
    private int bufferLength = 0;

    public Base64OutputStream(OutputStream out, int options, boolean encode) {
        super(out);
        this.options = options;
        if (encode)
            this.coder = new Base64Encoder(options, null);
        else
            this.coder = new Base64Decoder(options, null);
    }

    public Base64OutputStream(OutputStream out, int options) {
        this(out, options, true);
    }


    @Override
    public void write(int b) {
        if (this.buffer == null)
            this.buffer = new byte[1024];
        // The buffer is converted only when it is full and another byte arrives, so the 1025th
        // byte triggers conversion of the first 1024.
        if (this.bufferLength >= this.buffer.length) {
            try {
                this.encodeChunk(this.buffer, 0, this.bufferLength, false);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            this.bufferLength = 0;
        }
        this.buffer[this.bufferLength++] = (byte)b;
    }

    private void flushBuffer() throws IOException {
        if (this.bufferLength > 0) {
            this.encodeChunk(this.buffer, 0, this.bufferLength, false);
            this.bufferLength = 0;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if(len > 0) {
            try {
                // Pending single bytes go out before the array so the output keeps write order.
                this.flushBuffer();
                this.encodeChunk(b, off, len, false);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }


    @Override
    public void close() {
        // The first error is kept so the wrapped stream is still closed or flushed when the final
        // conversion fails; a later error is dropped if one is already held.
        IOException error = null;
        try {
            this.flushBuffer();
            // An empty call with the end flag lets the coder emit whatever it still holds.
            this.encodeChunk(emptyBuffer, 0, 0, true);
        } catch (IOException e) {
            error = e;
        }
        try {
            // 0x10: keep the underlying stream open, only flush it
            if ((this.options & 0x10) == 0)
                this.out.close();
            else
                this.out.flush();
        } catch (IOException e) {
            if (error == null)
                error = e;
        }
        if (error != null)
            throw sneakyThrow(error);
    }


    private void encodeChunk(byte[] b, int off, int len, boolean end) throws IOException {
        Base64Coder encoder = this.coder;
        byte[] data = this.coder.output;
        int size = this.coder.maxOutputSize(len);
        // Reuses the coder's output array when it can hold maxOutputSize(len); otherwise it
        // allocates one of exactly that size.
        encoder.output = (data == null || data.length < size)? new byte[size]: data;
        if(!this.coder.process(b, off, len, end))
            throw new Base64DataException("bad base-64");
        // Only the first outputLength bytes of the output array are valid for this chunk.
        this.out.write(this.coder.output, 0, this.coder.outputLength);
    }

    /** Rethrows a checked exception from methods that do not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the compiler lets a checked exception escape; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
