/*
 * Stand-in for Google Mobile Ads' LoadAdError (see MobileAds).
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noAdNetwork() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad network here");
    }
}
