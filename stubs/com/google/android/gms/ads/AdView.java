// Stand-in for the Google Mobile Ads SDK, which is not served whole here: only what the app calls.
// A filled banner shows a plain labelled placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Loads synchronously, drawing a grey labelled placeholder on success without calling the
 * listener, whereas the real SDK loads asynchronously and reports onAdLoaded.
 */
public class AdView extends FrameLayout {
  private String adUnitId;
  private AdSize adSize = AdSize.BANNER;
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    LoadAdError error = request.send(getContext());
    if (error != null) {
      if (listener != null) listener.onAdFailedToLoad(error);
      return;
    }
    TextView label = new TextView(getContext());
    label.setText("Test ad \u00B7 " + adUnitId);
    label.setGravity(Gravity.CENTER);
    label.setTextColor(Color.BLACK);
    label.setBackgroundColor(Color.LTGRAY);
    float density = getResources().getDisplayMetrics().density;
    addView(label, new LayoutParams((int) (adSize.widthDp * density), (int) (adSize.heightDp * density)));
  }

  public void destroy() {
    removeAllViews();
    listener = null;
  }
}
