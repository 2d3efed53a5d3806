/*
 * Glide module that asks Glide to prefer decoding images as 32-bit ARGB_8888 bitmaps and registers
 * no extra components.
 */
package com.norrevan.samo;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty: no custom loaders or decoders are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
