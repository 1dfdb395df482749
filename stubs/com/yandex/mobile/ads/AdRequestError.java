/*
 * Stand-in for the Yandex mobile ads load error (com.yandex.mobile.ads.AdRequestError); not the
 * real library. The stand-in loaders hand one to their listener for every load, since there is no
 * ad network.
 */
package com.yandex.mobile.ads;

public final class AdRequestError {

    public static final int NO_AD_NETWORK = 1;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
