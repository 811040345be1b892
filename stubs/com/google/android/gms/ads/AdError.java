// Stand-in for the Google Mobile Ads SDK, which is not served whole here: only what the app calls.
package com.google.android.gms.ads;

public class AdError {
  final String message;

  public AdError(String message) {
    this.message = message;
  }

  @Override public String toString() {
    return message;
  }
}
