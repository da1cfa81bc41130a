/*
 * Reports each ad lifecycle callback from the Google Mobile Ads SDK to the app's analytics as an
 * item-usage event keyed by the ad unit id, with an action label that names the callback. Each
 * override lets the base listener run first and then reports.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;

public class AdListen extends AdListener {
    private String ad_unit, TAG;

    public AdListen(String ad_unit) {
        this.ad_unit = ad_unit;
        TAG = AdListen.class.getSimpleName()+".java: "+ad_unit;
    }

    /**
     * Falls back to the interstitial ad unit id read from the app's string resources.
     */
    public AdListen() {
        this.ad_unit = App.getInstance().getString(R.string.adunit_ad_interstitial);
        TAG = AdListen.class.getSimpleName()+".java: "+ad_unit;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Events.itemUsage(ad_unit, "Action", "AdClosed");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        // The SDK's error message is appended to the label, so each distinct failure text arrives
        // as its own event action.
        Events.itemUsage(ad_unit, "Action", "AdFailedToLoad "+loadAdError.getMessage());
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Events.itemUsage(ad_unit, "Action", "AdOpened");
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Events.itemUsage(ad_unit, "Action", "AdLoaded");
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        Events.itemUsage(ad_unit, "Action", "AdClicked");
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        Events.itemUsage(ad_unit, "Action", "AdImpression");
    }
}
