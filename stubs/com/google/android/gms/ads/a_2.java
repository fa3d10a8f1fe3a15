/*
 * Stand-in for the ad library's listener (see AdView): a(int) on a failed load, a() on a loaded ad.
 */
package com.google.android.gms.ads;

public abstract class a_2 {

    public void a(int errorCode) {
    }

    public void a() {
    }
}
