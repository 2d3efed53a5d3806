package com.norrevan.samo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes to full 32-bit ARGB_8888, which uses more memory per pixel than RGB_565.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
