/*
 * Stand-in for the Yandex mobile ads native loader settings
 * (com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration); not the real library. It only
 * keeps what its builder is given; the stand-in loader never reads it.
 */
package com.yandex.mobile.ads.nativeads;

public final class NativeAdLoaderConfiguration {

    private final String blockId;
    private final boolean shouldLoadImagesAutomatically;
    private final String[] imageSizes;

    private NativeAdLoaderConfiguration(String blockId, boolean shouldLoadImagesAutomatically, String[] imageSizes) {
        this.blockId = blockId;
        this.shouldLoadImagesAutomatically = shouldLoadImagesAutomatically;
        this.imageSizes = imageSizes;
    }

    public static final class Builder {

        private final String blockId;
        private final boolean shouldLoadImagesAutomatically;
        private String[] imageSizes = new String[0];

        public Builder(String blockId, boolean shouldLoadImagesAutomatically) {
            this.blockId = blockId;
            this.shouldLoadImagesAutomatically = shouldLoadImagesAutomatically;
        }

        public Builder setImageSizes(String... imageSizes) {
            this.imageSizes = imageSizes;
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration(blockId, shouldLoadImagesAutomatically, imageSizes);
        }
    }
}
