/*
 * Assigns DecodeFormat.PREFER_ARGB_8888 to the g field of the builder passed to its only method.
 */
package com.galrara.ritmo957cubaton;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
