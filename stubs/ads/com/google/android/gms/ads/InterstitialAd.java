/*
 * Stand-in for the ad service's InterstitialAd (play-services-ads), which no registry reachable
 * here serves. It is not the ad service: it holds only the members RecipePage calls. Loading an
 * ad makes it loaded at once, and show() logs that the interstitial was shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public static final String TAG = "InterstitialAd";

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The library loads over the network in the background; here the request is ignored.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(TAG, "Interstitial shown for " + adUnitId);
    }
}
