/*
 * Stand-in for the Yandex mobile ads native ad loader (com.yandex.mobile.ads.nativeads.NativeAdLoader);
 * not the real library. There is no ad network behind it: loadAd reports a failure
 * (AdRequestError) to the listener at once and never delivers an ad.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

public class NativeAdLoader {

    private final NativeAdLoaderConfiguration configuration;
    private OnImageAdLoadListener listener;

    public NativeAdLoader(Context context, NativeAdLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setNativeAdLoadListener(OnImageAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * The listener runs inside loadAd, before it returns; the real loader reports the result
     * later.
     */
    public void loadAd(AdRequest adRequest) {
        if (listener != null) {
            listener.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_AD_NETWORK, "Нет рекламной сети"));
        }
    }

    public interface OnImageAdLoadListener {

        void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd);

        void onContentAdLoaded(NativeContentAd nativeContentAd);

        void onImageAdLoaded(NativeImageAd nativeImageAd);

        void onAdFailedToLoad(AdRequestError error);
    }
}
