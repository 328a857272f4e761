package com.syvavan.applockandvault.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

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
}
