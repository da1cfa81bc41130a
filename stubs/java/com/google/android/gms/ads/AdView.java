/*
 * Stand-in for Google Mobile Ads' banner (see MobileAds): a plain placeholder box that takes its
 * ad unit id and size from the layout. Each load reports onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final String adUnitId, adSize;
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdsAttrs);
        adUnitId = a.getString(R.styleable.AdsAttrs_adUnitId);
        adSize = a.getString(R.styleable.AdsAttrs_adSize);
        a.recycle();
        setBackgroundColor(0xFFE0E0E0);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(LoadAdError.noAdNetwork()));
        }
    }
}
