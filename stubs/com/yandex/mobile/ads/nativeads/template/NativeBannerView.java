/*
 * Stand-in for the Yandex mobile ads native banner template view
 * (com.yandex.mobile.ads.nativeads.template.NativeBannerView); not the real library. No ad network
 * exists, so it never has anything to show: it starts GONE, measures to zero size and draws
 * nothing; setAd only keeps the ad.
 */
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.nativeads.NativeGenericAd;

public class NativeBannerView extends View {

    private NativeGenericAd ad;

    public NativeBannerView(Context context) {
        this(context, null);
    }

    public NativeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setAd(NativeGenericAd ad) {
        this.ad = ad;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
