// Stand-in for the Google Mobile Ads SDK, which is not served whole here: only what the app calls.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
