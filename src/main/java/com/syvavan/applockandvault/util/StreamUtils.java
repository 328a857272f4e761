package com.syvavan.applockandvault.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the XOR-encoded vault files.
 */
public class StreamUtils {

    /**
     * A buffered stream over a vault file that decodes its XOR as it reads, like
     * AppUtils.XorInputStream. The buffer gives BitmapFactory the mark/reset it needs.
     */
    public static class BufferedInputStreamWrapper extends AppUtils.XorInputStream {
        public BufferedInputStreamWrapper(InputStream in) {
            super(new BufferedInputStream(in));
        }
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[100 * 1024];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }
}
