/*
 * Stand-in for the ad library's listener (see AdView): onAdFailedToLoad on a failed load,
 * onAdLoaded on a loaded ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
