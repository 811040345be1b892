// Stand-in for the Google Mobile Ads SDK, which is not served whole here: only what the app calls.
// Loads answer at once; a shown advert ends at once, as a person's close would.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
  private FullScreenContentCallback callback;

  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
    LoadAdError error = request.send(context);
    if (error != null) loadCallback.onAdFailedToLoad(error);
    else loadCallback.onAdLoaded(new InterstitialAd());
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity) {
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}
