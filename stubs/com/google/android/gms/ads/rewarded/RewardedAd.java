// Stand-in for the Google Mobile Ads SDK, which is not served whole here: only what the app calls.
// Loads answer at once; a shown advert earns its reward, then ends as a person's close would.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
  private FullScreenContentCallback callback;

  public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
    LoadAdError error = request.send(context);
    if (error != null) loadCallback.onAdFailedToLoad(error);
    else loadCallback.onAdLoaded(new RewardedAd());
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    listener.onUserEarnedReward(new RewardItem() {});
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}
