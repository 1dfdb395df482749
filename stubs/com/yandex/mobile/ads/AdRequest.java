/*
 * Stand-in for the Yandex mobile ads request (com.yandex.mobile.ads.AdRequest); not the real
 * library. An empty request made by its builder; the stand-in loaders never send it anywhere.
 */
package com.yandex.mobile.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
