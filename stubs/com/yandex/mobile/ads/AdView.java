/*
 * Stand-in for the Yandex mobile ads banner view (com.yandex.mobile.ads.AdView); not the real
 * library. There is no ad network behind it: loadAd reports a failure (AdRequestError) to the
 * listener at once, and the view never holds an ad, so it stays GONE and measures to zero size.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private String blockId;
    private AdSize adSize;
    private AdEventListener adEventListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * The listener runs inside loadAd, before it returns; the real library reports the result
     * later, after the network request.
     */
    public void loadAd(AdRequest adRequest) {
        if (adEventListener != null) {
            adEventListener.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_AD_NETWORK, "Нет рекламной сети"));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
