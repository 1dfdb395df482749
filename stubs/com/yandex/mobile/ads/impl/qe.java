/*
 * Stand-in for an internal type of the Yandex mobile ads library (com.yandex.mobile.ads.impl.qe);
 * not the real library. Only the members impl.ll calls: a(Drawable) gives a comparer, and
 * a(Drawable, Bitmap) tells whether the drawable is a BitmapDrawable showing the same bitmap.
 */
package com.yandex.mobile.ads.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class qe {

    public qe() {
    }

    public static qe a(Drawable drawable) {
        return new qe();
    }

    public boolean a(Drawable drawable, Bitmap bitmap) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        return shown != null && shown.sameAs(bitmap);
    }
}
