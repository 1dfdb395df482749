/*
 * Stand-in for the Yandex mobile ads NativeAppInstallAd (com.yandex.mobile.ads.nativeads.NativeAppInstallAd);
 * not the real library. An empty type for an app-install native ad: the stand-in loader never makes
 * one, it exists only so the listener callbacks can name it.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeAppInstallAd extends NativeGenericAd {
}
