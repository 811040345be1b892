package dev.pages.prime_laughter.twa;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's ad settings, shipped as assets/ads.json: whether network (AdMob) ads are live, their
 * unit ids, and the house adverts. AdsConfig and HouseAds read what init loaded.
 */
final class AdsSwitches {
  /** The settings read by the first init; empty when the file cannot be read, so no ads run. */
  static JSONObject settings;

  private AdsSwitches() {}

  static void init(Context context) {
    if (settings != null) return;
    try (InputStream is = context.getAssets().open("ads.json")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
      settings = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      settings = new JSONObject();
    }
  }
}
