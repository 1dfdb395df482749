/*
 * Stand-in for the Yandex mobile ads banner size (com.yandex.mobile.ads.AdSize); not the real
 * library. It only names the two banner sizes the app asks for; the stand-in AdView never uses them.
 */
package com.yandex.mobile.ads;

public final class AdSize {

    public static final AdSize BANNER_320x50 = new AdSize(320, 50);
    public static final AdSize BANNER_320x100 = new AdSize(320, 100);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
