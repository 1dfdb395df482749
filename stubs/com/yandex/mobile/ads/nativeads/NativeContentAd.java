/*
 * Stand-in for the Yandex mobile ads NativeContentAd (com.yandex.mobile.ads.nativeads.NativeContentAd);
 * not the real library. An empty type for a content native ad: the stand-in loader never makes
 * one, it exists only so the listener callbacks can name it.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeContentAd extends NativeGenericAd {
}
