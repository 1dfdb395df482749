/*
 * Stand-in for the Yandex mobile ads NativeGenericAd (com.yandex.mobile.ads.nativeads.NativeGenericAd);
 * not the real library. An empty type for the common type of the native ads: the stand-in loader never makes
 * one, it exists only so the listener callbacks can name it.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
}
