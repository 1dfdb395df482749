/*
 * Stand-in for an internal type of the Yandex mobile ads library (com.yandex.mobile.ads.nativeads.i);
 * not the real library. Only the one member impl.ll calls: a look-up of the bitmap for an image key.
 */
package com.yandex.mobile.ads.nativeads;

import android.graphics.Bitmap;

import com.yandex.mobile.ads.impl.nn;

public interface i {

    Bitmap a(nn nn);
}
