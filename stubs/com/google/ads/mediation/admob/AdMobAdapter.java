package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter, which no registry here serves: the app
 * uses only its class, as the key of an AdRequest's network extras.
 */
public class AdMobAdapter {
}
