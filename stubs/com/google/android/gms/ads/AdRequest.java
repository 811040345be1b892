// Stand-in for the Google Mobile Ads SDK, which is not served whole here: only what the app calls.
// A request is filled while the device reports a connected network, and fails offline.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AdRequest {
  private AdRequest() {}

  public static final class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }

  /** Null when the network fills this request, else the error it gives. */
  public LoadAdError send(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected() ? null : new LoadAdError("Network error: the device is offline");
  }
}
