/*
 * Stand-in for the ad library's banner view: no ad service exists here, so it loads no ad and
 * tells its listener that loading failed. Only the members the app calls, under the names it calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the ad for the request; it fails once the screen runs, after the listener is set. */
    public void loadAd(AdRequest request) {
        // Unlike the real AdView, this one requests nothing; the failure always follows through
        // the view's queue.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(2); // a network error: no ad service is reached
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
