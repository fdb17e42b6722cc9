/*
 * Stand-in for Google Mobile Ads' AdListener (not served from Maven Central; an ad service is not
 * rebuilt). Only the callback that dramu overrides; the stand-in never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
