/*
 * Looks up a bitmap for the nn argument through the wrapped object, returns false when it or the
 * drawable is null, and otherwise passes both to the object qe.a returns for that drawable.
 */
package com.yandex.mobile.ads.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class ll {
    private final com.yandex.mobile.ads.nativeads.i a;
    private final qe b;

    public ll(com.yandex.mobile.ads.nativeads.i a) {
        this.a = a;
        this.b = new qe();
    }

    public final boolean a(Drawable drawable, nn nn) {
        Bitmap bitmap = this.a.a(nn);
        return (drawable == null || bitmap == null) ? false : qe.a(drawable).a(drawable, bitmap);
    }
}
