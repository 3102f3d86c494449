// Stand-in for the Google Mobile Ads SDK's interstitial: every load succeeds at once, and showing
// one draws nothing and only logs that an interstitial was shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    public static final String TAG = "InterstitialAd";

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void show(Activity activity) {
        Log.i(TAG, "Interstitial shown");
    }
}
