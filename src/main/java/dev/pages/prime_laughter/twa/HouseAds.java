package dev.pages.prime_laughter.twa;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The house's own adverts, listed under "house" in assets/ads.json. They serve every slot while
 * network ads are off, and stand in when a network advert fails or is not ready.
 */
final class HouseAds {

  interface RewardCallback {
    void onReward();
    void onClosed();
  }

  /** Seconds a rewarded house advert runs before it pays out. */
  static final int REWARD_SECONDS = 5;

  static final List<JSONObject> ads = new ArrayList<>();
  /** Each slot takes the next advert in turn. */
  static int next;
  static JSONObject readyInterstitial;
  static JSONObject readyRewarded;

  private HouseAds() {}

  static void init(Context context) {
    ads.clear();
    next = 0;
    JSONArray a = AdsSwitches.settings.optJSONArray("house");
    for (int i = 0; a != null && i < a.length(); i++) ads.add(a.optJSONObject(i));
  }

  static JSONObject take() {
    if (ads.isEmpty()) return null;
    return ads.get(next++ % ads.size());
  }

  /** A plain view of one advert that opens its link when tapped. */
  static TextView adView(Context context, JSONObject ad) {
    TextView t = new TextView(context);
    t.setText("Ad \u00B7 " + ad.optString("title") + "\n" + ad.optString("text"));
    t.setTextColor(MainActivity.INK);
    t.setBackgroundColor(MainActivity.GOLD);
    int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
    t.setPadding(pad, pad, pad, pad);
    t.setOnClickListener(v -> {
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.optString("link"))));
      } catch (ActivityNotFoundException ignored) {}
    });
    return t;
  }

  /** Null when there is no house advert. */
  static View banner(Context context) {
    JSONObject ad = take();
    return ad == null ? null : adView(context, ad);
  }

  static void preloadInterstitial() {
    readyInterstitial = take();
  }

  static void preloadRewarded() {
    readyRewarded = take();
  }

  /** A full-screen dialog with the advert, an optional line under it and a Close button. */
  static Dialog fullScreen(Activity activity, JSONObject ad, View under) {
    Dialog d = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(MainActivity.PLUM);
    box.addView(adView(activity, ad));
    if (under != null) box.addView(under);
    Button close = new Button(activity);
    close.setText("Close");
    close.setOnClickListener(v -> d.cancel());
    box.addView(close);
    d.setContentView(box);
    return d;
  }

  static void showInterstitial(Activity activity) {
    if (readyInterstitial == null) return;
    fullScreen(activity, readyInterstitial, null).show();
    preloadInterstitial();
  }

  /**
   * False when no advert is ready. Otherwise the advert counts down REWARD_SECONDS: only a finished
   * countdown calls onReward, and closing it before then calls onClosed alone.
   */
  static boolean showRewarded(Activity activity, RewardCallback callback) {
    if (readyRewarded == null) return false;
    TextView count = new TextView(activity);
    count.setTextColor(MainActivity.PAPER);
    count.setGravity(Gravity.CENTER);
    Dialog d = fullScreen(activity, readyRewarded, count);
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable tick = new Runnable() {
      int left = REWARD_SECONDS;

      @Override public void run() {
        if (left > 0) {
          count.setText("Your reward in " + left-- + " s");
          handler.postDelayed(this, 1000);
        } else {
          d.dismiss();
          callback.onReward();
        }
      }
    };
    d.setOnCancelListener(x -> {
      handler.removeCallbacks(tick);
      callback.onClosed();
    });
    tick.run();
    d.show();
    preloadRewarded();
    return true;
  }
}
