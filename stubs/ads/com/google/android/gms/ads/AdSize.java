/*
 * Stand-in for Google Mobile Ads' AdSize (not served from Maven Central; an ad service is not
 * rebuilt). Only the banner size that dramu asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
