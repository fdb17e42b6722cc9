/*
 * Stand-in for Google Mobile Ads' AdRequest (not served from Maven Central; an ad service is not
 * rebuilt). A request carries nothing: no ad is ever fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
