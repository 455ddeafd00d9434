package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Reaches Glide's package-private decode format and reset, for tests. */
public final class GlideAccess {
    private GlideAccess() {
    }

    public static DecodeFormat decodeFormat(Glide glide) {
        return glide.getDecodeFormat();
    }

    public static void tearDown() {
        Glide.tearDown();
    }
}
