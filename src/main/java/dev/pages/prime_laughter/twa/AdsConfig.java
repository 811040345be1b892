package dev.pages.prime_laughter.twa;

/** Network ad switches and unit ids, as AdsSwitches.init read them from assets/ads.json. */
final class AdsConfig {
  private AdsConfig() {}

  /** True when the settings switch network (AdMob) ads on; otherwise house ads serve every slot. */
  static boolean admobLive() {
    return AdsSwitches.settings.optBoolean("admobLive");
  }

  static String bannerId() {
    return AdsSwitches.settings.optString("bannerId");
  }

  static String interstitialId() {
    return AdsSwitches.settings.optString("interstitialId");
  }

  static String rewardedId() {
    return AdsSwitches.settings.optString("rewardedId");
  }
}
