/*
 * Stand-in for the Yandex mobile ads NativeImageAd (com.yandex.mobile.ads.nativeads.NativeImageAd);
 * not the real library. An empty type for an image native ad: the stand-in loader never makes
 * one, it exists only so the listener callbacks can name it.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeImageAd extends NativeGenericAd {
}
