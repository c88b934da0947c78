package com.util;

import android.content.Context;

import com.c.a.g_2;
import com.c.a.h_2;

public class GlideConfiguration implements com.c.a.f.a_2 {
    @Override
    public void a(Context context, h_2 builder) {
        // Passes the PREFER_ARGB_8888 option to the builder.
        builder.a(com.c.a.d.a_2.PREFER_ARGB_8888);
    }

    @Override
    public void a(Context context, g_2 registry) {
    }
}
