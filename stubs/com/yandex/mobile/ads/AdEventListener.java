/*
 * Stand-in for the Yandex mobile ads banner listener (com.yandex.mobile.ads.AdEventListener); not
 * the real library. The stand-in AdView only ever calls onAdFailedToLoad; SimpleAdEventListener
 * does nothing in either callback.
 */
package com.yandex.mobile.ads;

public interface AdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    class SimpleAdEventListener implements AdEventListener {

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
        }
    }
}
