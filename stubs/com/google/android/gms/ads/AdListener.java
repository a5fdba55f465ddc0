package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener, which no registry here serves. No ad loads,
 * so nothing calls it.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
