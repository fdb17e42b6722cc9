/*
 * Stand-in for Google Mobile Ads' InterstitialAd (not served from Maven Central; an ad service is
 * not rebuilt). No ad is ever loaded, so isLoaded() answers false and the app takes its no-ad
 * branch; show() and the listener are never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
