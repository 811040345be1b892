/*
 * Runs the whole app as one activity that builds every screen in code from a content bank read out
 * of the app's assets at start-up. onCreate must load the bank, build the fixed frame (header,
 * scroll area, banner slot, nav bar) and show home before setting up adverts, because screens fill
 * contentBox and the banner goes into adSlot. Each screen method marks the nav, builds a fresh
 * column, mostly of cards from cardFor, and swaps it in through setContent. Mood buttons start a
 * session whose items, position and reveal flag live in fields that renderSessionItem re-reads on
 * every step, ending in renderSessionEnd, which may show an advert. Favourites persist as a JSON
 * array in shared preferences, and one MediaPlayer with its button is shared across screens.
 */
package dev.pages.prime_laughter.twa;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prime Laughter: Android shell.
 * The content bank ships inside the APK (assets/content.json).
 */
public class MainActivity extends Activity {

  /**
   * Base address used in three ways: item links built by itemUrl, the streaming fallback in
   * toggleAudio, and the app link appended to share messages.
   */
  static final String SITE = "https://joke-house.example";
  /**
   * Pseudo-category shown first in the vault; picking it filters by each item's top flag, not by
   * its category text.
   */
  static final String TOP_CAT = "Can't Stop Laughing";

  // Palette
  static final int CREAM = Color.rgb(0xFF, 0xF6, 0xE9);
  static final int PAPER = Color.rgb(0xFF, 0xFF, 0xFF);
  static final int INK = Color.rgb(0x33, 0x20, 0x0F);
  static final int INK_SOFT = Color.rgb(0x5A, 0x42, 0x32);
  static final int ORANGE = Color.rgb(0xB2, 0x3C, 0x00);
  static final int ORANGE_DEEP = Color.rgb(0x8F, 0x2F, 0x00);
  static final int GOLD = Color.rgb(0xFF, 0xC5, 0x3D);
  static final int PLUM = Color.rgb(0x3E, 0x1F, 0x5C);
  static final int BLUE = Color.rgb(0x1D, 0x4E, 0x89);
  static final int TEAL = Color.rgb(0x0B, 0x6B, 0x5B);
  static final int PURPLE = Color.rgb(0x5B, 0x2A, 0x86);
  static final int LINE = Color.rgb(0xF0, 0xDF, 0xC4);
  static final int WA_GREEN = Color.rgb(0x0E, 0x7A, 0x3D);

  /**
   * Names matched against each audio item's doors list, and against the subtitle chain in
   * showDoor, so a name changed here must change there too.
   */
  static final String[] DOORS = { "Pidgin Laughs", "Story Time", "Nigerian Voices", "American Voices" };

  /**
   * Each row is read by position: [0] is the key passed to startSession and tested against item
   * moods, [1] and [2] head the home button, [2] is also the session title from moodTitle, and [3]
   * is the button's second line.
   */
  static final String[][] MOODS = {
    { "sad", "\uD83D\uDC99", "I feel sad", "Gentle, warm laughter to lift a heavy heart." },
    { "stressed", "\uD83C\uDF3F", "I feel stressed", "Loosen the shoulders. Laughter is coming." },
    { "bored", "\uD83C\uDF88", "I am bored", "Sharp, playful jokes to wake the day up." },
    { "any", "\uD83D\uDE02", "Just make me laugh", "No reason needed. Straight to the good stuff." },
  };
  /**
   * Indexed in step with MOODS, so both arrays must keep the same length and order.
   */
  static final int[] MOOD_COLORS = { BLUE, TEAL, PURPLE, ORANGE };

  /**
   * Every item in bank order; the three lists below hold only the jokes, audios and stories, so
   * any other format (such as image) appears only here.
   */
  final List<Item> items = new ArrayList<>();
  final List<Item> jokes = new ArrayList<>();
  final List<Item> audios = new ArrayList<>();
  final List<Item> stories = new ArrayList<>();
  /**
   * Daily messages for the home screen; left empty when the bank has no doses object, which hides
   * the dose box.
   */
  List<String> doseMorning = new ArrayList<>();
  List<String> doseEvening = new ArrayList<>();

  /**
   * Built once by buildChrome and reused by every screen; setContent replaces only contentBox's
   * children.
   */
  ScrollView scroller;
  LinearLayout contentBox;
  TextView favCountBadge;
  /**
   * Filled in the same order as the routes array in markNav, which colours buttons by index.
   */
  final List<Button> navButtons = new ArrayList<>();

  /**
   * Read by toggleFav so the favourites screen re-renders when an item is unloved while it is
   * open.
   */
  String currentRoute = "home";

  // Session state
  List<Item> sessionItems;
  /**
   * Position in sessionItems; Back and Next move it by one, and the last index sends Next to
   * renderSessionEnd.
   */
  int sessionIdx;
  /**
   * True once the current joke's punchline is shown; every move to another item resets it to
   * false.
   */
  boolean sessionRevealed;
  String sessionMood;
  /**
   * Wall-clock start in milliseconds, used only by sessionClock.
   */
  long sessionStarted;
  /**
   * Bonus sessions skip the end-of-session advert and the replay and bonus buttons.
   */
  boolean sessionIsBonus;

  // Ads
  AdView bannerView;
  /**
   * Empty frame between the scroll area and the nav bar that holds either the network banner or a
   * house banner.
   */
  FrameLayout adSlot;
  /**
   * Null until a load succeeds and again after each show; renderSessionEnd uses the house advert
   * while it is null.
   */
  InterstitialAd interstitial;
  RewardedAd rewarded;
  /**
   * Guards renderSessionEnd so one session end triggers at most one advert; startSession resets
   * it.
   */
  boolean interstitialShownForThisEnd = false;

  // Audio
  MediaPlayer player;
  /**
   * Id of the item whose audio is playing, so a rebuilt card shows Pause for it and toggleAudio
   * can tell a second tap on the same item.
   */
  String playingId = null;
  /**
   * Button of the playing card, relabelled to Play when stopAudio ends playback from any screen.
   */
  Button playingBtn = null;

  /**
   * The order matters: showHome needs the loaded jokes and the contentBox from buildChrome, and
   * attachBanner needs adSlot.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Throws IllegalStateException on any failure, so the activity cannot start without a readable
    // bank.
    loadData();
    buildChrome();
    showHome();

    // The network SDK is initialised only when live adverts are on; otherwise the loaders below go
    // straight to house adverts.
    AdsSwitches.init(this);
    if (AdsConfig.admobLive()) {
      MobileAds.initialize(this, initializationStatus -> {});
    }
    HouseAds.init(this);
    attachBanner();
    loadInterstitial();
    loadRewarded();
  }

  // ---------------------------------------------------------------- data

  void loadData() {
    // Reads the whole asset into memory, parses it as UTF-8 JSON, and sorts each item into the
    // format lists as it goes.
    try {
      InputStream is = getAssets().open("content.json");
      // The buffer is sized from available(); the loop stops early if the stream ends first,
      // leaving the rest of the buffer unread.
      int size = is.available();
      byte[] buffer = new byte[size];
      int read = 0;
      while (read < size) {
        int r = is.read(buffer, read, size - read);
        if (r < 0) break;
        read += r;
      }
      is.close();
      // The top-level object must hold an items array; getJSONArray throws if it does not, and
      // that ends up in the catch below.
      JSONObject root = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
      JSONArray arr = root.getJSONArray("items");
      for (int i = 0; i < arr.length(); i++) {
        Item it = Item.fromJson(arr.getJSONObject(i));
        items.add(it);
        // Formats are matched exactly; an unknown format is kept in items but joins none of the
        // three lists.
        if ("joke".equals(it.format)) jokes.add(it);
        else if ("audio".equals(it.format)) audios.add(it);
        else if ("story".equals(it.format)) stories.add(it);
      }
      // Doses are optional: a missing object, or a missing morning or evening array, yields empty
      // lists.
      JSONObject doses = root.optJSONObject("doses");
      if (doses != null) {
        doseMorning = toList(doses.optJSONArray("morning"));
        doseEvening = toList(doses.optJSONArray("evening"));
      }
    } catch (Exception e) {
      // The bank ships with the app; the app cannot run without it.
      throw new IllegalStateException("content bank failed to load", e);
    }
  }

  /**
   * Turns a JSON array into strings with optString, so a null entry becomes an empty string; a
   * null array gives an empty list.
   */
  static List<String> toList(JSONArray a) {
    List<String> out = new ArrayList<>();
    if (a == null) return out;
    for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
    return out;
  }

  /**
   * Linear scan over all items; returns null when no item has that id, which showItem treats as a
   * route to home.
   */
  Item byId(String id) {
    for (Item it : items) if (it.id.equals(id)) return it;
    return null;
  }

  // Today's local date as an epoch day number, used for the joke of the day
  // and the mixed feed.
  static int dayNumber() {
    java.util.Calendar c = java.util.Calendar.getInstance();
    // Rebuilds today's local calendar date so the result changes at local midnight; for example
    // 1970-01-02 gives 1.
    java.time.LocalDate d = java.time.LocalDate.of(
      c.get(java.util.Calendar.YEAR),
      c.get(java.util.Calendar.MONTH) + 1,
      c.get(java.util.Calendar.DAY_OF_MONTH));
    return (int) d.toEpochDay();
  }

  // Deterministic Park-Miller LCG + Fisher-Yates shuffle: a given seed always
  // produces the same permutation.
  static List<Item> seededShuffle(List<Item> src, long seed) {
    List<Item> a = new ArrayList<>(src);
    long m = 2147483647L;
    // Brings the seed into the range 1 to m - 1: a seed of 0 becomes 2147483646 and -1 becomes
    // 2147483645, since the generator would stick at 0.
    long s = seed % m;
    if (s <= 0) s += m - 1;
    for (int i = a.size() - 1; i > 0; i--) {
      // Each step multiplies by 16807 modulo 2^31 - 1; with s starting at 1 the first value is
      // 16807.
      s = (s * 16807L) % m;
      // Maps s to an index from 0 to i inclusive; for s = 16807 and i = 4, (16806 / 2147483646) *
      // 5 is about 0.00004, so j = 0 and items 4 and 0 swap.
      int j = (int) Math.floor((s - 1) / (double) (m - 1) * (i + 1));
      Item tmp = a.get(i);
      a.set(i, a.get(j));
      a.set(j, tmp);
    }
    return a;
  }

  // ---------------------------------------------------------------- favourites

  static final String FAV_KEY = "pl_favs_v1";

  /**
   * All favourites live in one private preferences file under FAV_KEY.
   */
  SharedPreferences prefs() {
    return getSharedPreferences("pl_favs", MODE_PRIVATE);
  }

  /**
   * Reads from preferences on every call; a missing key parses as an empty array, and unparsable
   * text leaves the set empty instead of failing.
   */
  Set<String> loadFavs() {
    Set<String> s = new HashSet<>();
    String raw = prefs().getString(FAV_KEY, "[]");
    try {
      JSONArray a = new JSONArray(raw);
      for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
    } catch (Exception ignored) {}
    return s;
  }

  /**
   * Writes asynchronously with apply and then refreshes the header badge, so every change through
   * here keeps the count current.
   */
  void saveFavs(Set<String> s) {
    JSONArray a = new JSONArray();
    for (String id : s) a.put(id);
    prefs().edit().putString(FAV_KEY, a.toString()).apply();
    updateFavBadge();
  }

  /**
   * Re-reads and re-parses the stored array each time, so a card always reflects what was last
   * saved.
   */
  boolean isFav(String id) {
    return loadFavs().contains(id);
  }

  /**
   * Flips the id in the stored set, saves it, restyles the pressed button, and rebuilds the
   * favourites screen when it is showing so the unloved card disappears.
   */
  void toggleFav(Item it, Button b) {
    Set<String> s = loadFavs();
    if (s.contains(it.id)) s.remove(it.id); else s.add(it.id);
    saveFavs(s);
    styleFavButton(b, s.contains(it.id));
    if ("favourites".equals(currentRoute)) showFavourites();
  }

  /**
   * Needs favCountBadge, which buildChrome creates before its own call to this method.
   */
  void updateFavBadge() {
    int n = loadFavs().size();
    favCountBadge.setText(String.valueOf(n));
    // A count of zero hides the badge entirely instead of showing 0.
    favCountBadge.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
  }

  // ------------------------------------------------------------------ chrome

  int dp(int v) {
    // Converts density-independent pixels to pixels, rounding to nearest; at density 2.75, 16
    // becomes 44.5 and truncates to 44.
    return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * A radius of 99 dp exceeds half the height of the small widgets here, which makes their ends
   * fully round.
   */
  GradientDrawable roundBg(int color, int radiusDp) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(color);
    g.setCornerRadius(dp(radiusDp));
    return g;
  }

  TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  /**
   * Full-width, bold, rounded button with vertical margins; most screen actions use it.
   */
  Button bigButton(String label, int fill, int textColor) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextSize(16);
    b.setTextColor(textColor);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setAllCaps(false);
    b.setBackground(roundBg(fill, 14));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.setMargins(0, dp(6), 0, dp(6));
    b.setLayoutParams(lp);
    b.setPadding(dp(14), dp(13), dp(14), dp(13));
    return b;
  }

  /**
   * Builds the fixed frame once: header with title and favourites badge, divider, scrolling
   * content, banner slot, then a nav bar of equal-width buttons.
   */
  void buildChrome() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(CREAM);

    // Header
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(10), dp(16), dp(10));

    TextView title = text("\uD83D\uDE02 Prime Laughter", 20, INK, true);
    // Width 0 with weight 1 lets the title take all the space left over by the label and badge.
    title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    header.addView(title);

    TextView favLabel = text("Loved ", 14, INK_SOFT, false);
    header.addView(favLabel);

    favCountBadge = text("0", 13, PAPER, true);
    favCountBadge.setBackground(roundBg(ORANGE, 99));
    favCountBadge.setPadding(dp(8), dp(2), dp(8), dp(2));
    header.addView(favCountBadge);
    root.addView(header);

    View line = new View(this);
    line.setBackgroundColor(LINE);
    line.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
    root.addView(line);

    // Scrollable content
    scroller = new ScrollView(this);
    // Height 0 with weight 1 makes the scroll area fill what the header, banner and nav bar leave,
    // keeping the nav bar pinned to the bottom.
    scroller.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    contentBox = new LinearLayout(this);
    contentBox.setOrientation(LinearLayout.VERTICAL);
    contentBox.setPadding(dp(16), dp(14), dp(16), dp(20));
    scroller.addView(contentBox);
    root.addView(scroller);

    // Banner slot
    adSlot = new FrameLayout(this);
    adSlot.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    root.addView(adSlot);

    // Nav bar
    LinearLayout nav = new LinearLayout(this);
    nav.setOrientation(LinearLayout.HORIZONTAL);
    nav.setBackgroundColor(PAPER);
    nav.setPadding(dp(4), dp(6), dp(4), dp(8));
    // Route keys must match the routes array in markNav index for index, because that method
    // colours navButtons by position.
    String[][] navItems = { { "home", "Home" }, { "feed", "Feed" }, { "vault", "Vault" },
      { "listen", "Listen" }, { "favourites", "Loved" } };
    for (String[] n : navItems) {
      Button b = new Button(this);
      b.setText(n[1]);
      b.setTextSize(14);
      b.setAllCaps(false);
      b.setTypeface(Typeface.DEFAULT_BOLD);
      b.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      final String route = n[0];
      // Copying the route into a final local lets each lambda capture its own key.
      b.setOnClickListener(v -> go(route));
      navButtons.add(b);
      nav.addView(b);
    }
    root.addView(nav);

    setContentView(root);
    // Shows the stored favourite count at once, before any favourite is toggled.
    updateFavBadge();
  }

  /**
   * Any unknown route, including "home", falls through to showHome.
   */
  void go(String route) {
    // Stops audio before the old screen's views are discarded, so no sound keeps playing behind a
    // card that is gone.
    stopAudio();
    if ("feed".equals(route)) showFeed();
    else if ("vault".equals(route)) showVault(null);
    else if ("listen".equals(route)) showListen();
    else if ("favourites".equals(route)) showFavourites();
    else showHome();
  }

  /**
   * Records the route, then colours the matching button orange and the others soft ink.
   */
  void markNav(String route) {
    currentRoute = route;
    // Index-aligned with navButtons; a route not in this list leaves every button unhighlighted.
    String[] routes = { "home", "feed", "vault", "listen", "favourites" };
    for (int i = 0; i < navButtons.size(); i++) {
      boolean on = routes[i].equals(route);
      navButtons.get(i).setTextColor(on ? ORANGE : INK_SOFT);
    }
  }

  /**
   * Replaces the whole screen content and returns to the top, so each screen starts scrolled up.
   */
  void setContent(View... views) {
    contentBox.removeAllViews();
    for (View v : views) contentBox.addView(v);
    scroller.scrollTo(0, 0);
  }

  LinearLayout page() {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return col;
  }

  TextView sectionTitle(String s) {
    TextView t = text(s, 24, INK, true);
    t.setPadding(0, dp(4), 0, dp(4));
    return t;
  }

  TextView sectionSub(String s) {
    TextView t = text(s, 15, INK_SOFT, false);
    t.setPadding(0, 0, 0, dp(10));
    t.setLineSpacing(0, 1.15f);
    return t;
  }

  // ---------------------------------------------------------------- ads

  void attachBanner() {
    // Does nothing if buildChrome has not created the slot yet.
    if (adSlot == null) return;
    // Without live adverts the slot gets a house banner, centred, if one is available.
    if (!AdsConfig.admobLive()) {
      View house = HouseAds.banner(this);
      if (house != null) {
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        house.setLayoutParams(hp);
        adSlot.addView(house);
      }
      // No house banner: the slot simply stays empty.
      return;
    }
    // The live banner is added before it loads, so the slot reserves space for it while the
    // request is pending.
    bannerView = new AdView(this);
    bannerView.setAdUnitId(AdsConfig.bannerId());
    bannerView.setAdSize(AdSize.BANNER);
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    bp.gravity = Gravity.CENTER_HORIZONTAL;
    bannerView.setLayoutParams(bp);
    adSlot.addView(bannerView);
    // A failed load puts a house banner into the same slot as the network banner, if one is
    // available.
    bannerView.setAdListener(new AdListener() {
      @Override public void onAdFailedToLoad(@NonNull LoadAdError adError) {
        View house = HouseAds.banner(MainActivity.this);
        if (house != null) {
          FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
          hp.gravity = Gravity.CENTER_HORIZONTAL;
          house.setLayoutParams(hp);
          adSlot.addView(house);
        }
      }
    });
    // Loading starts here; the listener above reacts only to failure.
    bannerView.loadAd(new AdRequest.Builder().build());
  }

  /**
   * Keeps one interstitial ready: each dismissal or show failure clears the field and loads the
   * next, while a load failure just leaves it null.
   */
  void loadInterstitial() {
    if (!AdsConfig.admobLive()) { HouseAds.preloadInterstitial(); return; }
    InterstitialAd.load(this, AdsConfig.interstitialId(), new AdRequest.Builder().build(),
      new InterstitialAdLoadCallback() {
        @Override public void onAdLoaded(@NonNull InterstitialAd ad) {
          interstitial = ad;
          ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Clearing before reloading stops renderSessionEnd from showing an advert object that
            // has already been used.
            @Override public void onAdDismissedFullScreenContent() { interstitial = null; loadInterstitial(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
              interstitial = null; loadInterstitial();
            }
          });
        }
        // No retry on load failure; the next session end then falls back to a house advert.
        @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) { interstitial = null; }
      });
  }

  /**
   * Mirrors loadInterstitial for the rewarded advert: reload after each dismissal or show failure,
   * stay null after a load failure.
   */
  void loadRewarded() {
    if (!AdsConfig.admobLive()) { HouseAds.preloadRewarded(); return; }
    RewardedAd.load(this, AdsConfig.rewardedId(), new AdRequest.Builder().build(),
      new RewardedAdLoadCallback() {
        @Override public void onAdLoaded(@NonNull RewardedAd ad) {
          rewarded = ad;
          ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() { rewarded = null; loadRewarded(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
              rewarded = null; loadRewarded();
            }
          });
        }
        @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) { rewarded = null; }
      });
  }

  // A short advert may play first when one is ready; with no advert ready
  // the pack opens at once, free.
  void openBonusDoor() {
    // Without live adverts the house rewarded advert is tried, and the pack opens free when none
    // can be shown.
    if (!AdsConfig.admobLive()) {
      boolean shownHouse = HouseAds.showRewarded(this, new HouseAds.RewardCallback() {
        @Override public void onReward() { startBonusSession(); }
        @Override public void onClosed() {}
      });
      if (shownHouse) {
        Toast.makeText(this, "Watch the short advert to open your Bonus Laugh Pack.", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, "No advert is ready just now, so the Bonus Laugh Pack opens free. Enjoy!", Toast.LENGTH_LONG).show();
        startBonusSession();
      }
      return;
    }
    // Order of choice: a loaded network rewarded advert, then a house rewarded advert, then a free
    // opening.
    if (rewarded != null) {
      // The session starts only from the earned-reward callback; closing the advert without
      // earning does not start it.
      rewarded.show(this, new OnUserEarnedRewardListener() {
        @Override public void onUserEarnedReward(@NonNull RewardItem reward) { startBonusSession(); }
      });
      // The toast appears right after show is called, over or under the advert depending on
      // timing.
      Toast.makeText(this, "Watch the short advert to open your Bonus Laugh Pack.", Toast.LENGTH_LONG).show();
    } else if (HouseAds.showRewarded(this, new HouseAds.RewardCallback() {
        @Override public void onReward() { startBonusSession(); }
        @Override public void onClosed() {}
      })) {
      Toast.makeText(this, "Watch the short advert to open your Bonus Laugh Pack.", Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, "No advert is ready just now, so the Bonus Laugh Pack opens free. Enjoy!", Toast.LENGTH_LONG).show();
      startBonusSession();
    }
  }

  // ------------------------------------------------------------- item widgets

  void styleFavButton(Button b, boolean on) {
    b.setText(on ? "\u2665 Loved" : "\u2661 Love it");
    b.setTextColor(on ? ORANGE_DEEP : INK_SOFT);
  }

  /**
   * Pill-shaped toggle whose label and colour come from the stored state when the card is built;
   * styleFavButton changes them on each tap.
   */
  Button favButton(Item it) {
    Button b = new Button(this);
    b.setAllCaps(false);
    b.setTextSize(14);
    b.setBackground(roundBg(Color.rgb(0xFF, 0xE9, 0xC9), 99));
    b.setPadding(dp(12), dp(6), dp(12), dp(6));
    styleFavButton(b, isFav(it.id));
    // Passes the button itself so toggleFav can restyle exactly the one that was tapped.
    b.setOnClickListener(v -> toggleFav(it, b));
    return b;
  }

  /**
   * Deep link of the form SITE + "/#/item/" + id, used in all text shares.
   */
  String itemUrl(Item it) {
    return SITE + "/#/item/" + it.id;
  }

  /**
   * Sends plain text, aimed at one app when pkg is given; if starting it throws, the same intent
   * is offered through a chooser.
   */
  void shareText(Item it, String pkg) {
    String msg = it.shareText() + "  (from Prime Laughter: " + itemUrl(it) + ")";
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_TEXT, msg);
    // With pkg null the system picks a handler for the plain send intent.
    if (pkg != null) send.setPackage(pkg);
    try {
      startActivity(send);
    } catch (Exception e) {
      startActivity(Intent.createChooser(send, "Share the laugh"));
    }
  }

  /**
   * Opens a web share address; with no app to view it, a short toast is shown instead.
   */
  void openShareUrl(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception e) {
      Toast.makeText(this, "No app found for that share door.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Copies the item's picture out of assets into the cache once, shares it as an image stream
   * through FileProvider, and falls back to a text share on any failure.
   */
  void sharePicture(Item it) {
    // Prefers the dedicated card picture; with neither card nor src there is nothing to attach, so
    // text is shared.
    String path = it.card != null ? it.card : it.src;
    if (path == null) { shareText(it, null); return; }
    try {
      File dir = new File(getCacheDir(), "shared");
      if (!dir.exists()) dir.mkdirs();
      // The cached copy is named after the asset's file name alone, so later shares of the same
      // picture reuse it without copying.
      String fileName = new File(path).getName();
      File out = new File(dir, fileName);
      if (!out.exists()) {
        // A copy that fails midway is deleted, so that a later share copies it afresh.
        try (InputStream is = getAssets().open(path); FileOutputStream fos = new FileOutputStream(out)) {
          byte[] buf = new byte[8192];
          int n;
          while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
        } catch (Exception e) {
          out.delete();
          throw e;
        }
      }
      // The authority string must match the provider declared for this app, or getUriForFile
      // throws and the text share runs.
      Uri uri = FileProvider.getUriForFile(this, "dev.pages.prime_laughter.twa.fileprovider", out);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("image/jpeg");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.putExtra(Intent.EXTRA_TEXT, it.shareText() + "  (from Prime Laughter: " + SITE + ")");
      // Grants the receiving app read access to this one URI.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, "Share picture for Status"));
    } catch (Exception e) {
      shareText(it, null);
    }
  }

  /**
   * Decimal units: 1,500,000 bytes gives "1.5 MB", 250,000 gives "250 KB", and 400 rounds to 0 but
   * is lifted to "1 KB"; zero or negative gives an empty string.
   */
  static String fmtSize(long bytes) {
    if (bytes <= 0) return "";
    if (bytes >= 1000000) return String.format("%.1f MB", bytes / 1000000.0);
    return Math.max(1, Math.round(bytes / 1000.0)) + " KB";
  }

  /**
   * Splits seconds into whole minutes and rounded seconds: 125 gives "2 min 5 sec" and exactly 120
   * gives "2 min " with the seconds part left out.
   */
  static String fmtDur(double s) {
    if (s <= 0) return "";
    int m = (int) (s / 60);
    int sec = (int) Math.round(s % 60);
    return m > 0 ? m + " min " + (sec > 0 ? sec + " sec" : "") : sec + " sec";
  }

  /**
   * Decodes an asset picture at reduced size; returns null on any failure, and cardFor then shows
   * only the caption.
   */
  Bitmap loadAssetBitmap(String path) {
    try {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      // The first pass reads only the dimensions, without allocating pixels.
      opt.inJustDecodeBounds = true;
      InputStream is = getAssets().open(path);
      BitmapFactory.decodeStream(is, null, opt);
      is.close();
      // Halves until the width fits 1080: a 4000-pixel-wide picture tests 4000 and 2000, stops at
      // sample 4, and decodes about 1000 pixels wide.
      int sample = 1;
      while (opt.outWidth / sample > 1080) sample *= 2;
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      // The second pass needs a fresh stream because the first was consumed and closed.
      o2.inSampleSize = sample;
      InputStream is2 = getAssets().open(path);
      Bitmap b = BitmapFactory.decodeStream(is2, null, o2);
      is2.close();
      return b;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Builds one item card: a category tag, a body chosen by format, a messaging share button, a row
   * with the love toggle and web share buttons, and a picture-share button when a picture exists.
   * full only affects stories.
   */
  LinearLayout cardFor(Item it, boolean full) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(roundBg(PAPER, 18));
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    cl.setMargins(0, 0, 0, dp(14));
    card.setLayoutParams(cl);
    card.setElevation(dp(3));

    // Top items add a star marker after the category name.
    TextView tag = text(it.category + (it.top ? "   \u2605 Can't Stop Laughing" : ""), 13, ORANGE_DEEP, true);
    tag.setPadding(0, 0, 0, dp(6));
    card.addView(tag);

    // Formats other than joke, image, audio and story get only the tag and the share controls.
    if ("joke".equals(it.format)) {
      TextView setup = text(it.setup, 17, INK, false);
      setup.setLineSpacing(0, 1.2f);
      card.addView(setup);
      TextView punch = text(it.punchline, 17, INK, true);
      punch.setPadding(0, dp(6), 0, 0);
      punch.setLineSpacing(0, 1.2f);
      card.addView(punch);
    } else if ("image".equals(it.format)) {
      Bitmap bmp = loadAssetBitmap(it.src);
      if (bmp != null) {
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true);
        iv.setContentDescription("A funny Prime Laughter picture: " + it.caption);
        card.addView(iv);
      }
      TextView cp = text(it.caption, 15, INK_SOFT, false);
      cp.setPadding(0, dp(8), 0, 0);
      card.addView(cp);
    } else if ("audio".equals(it.format)) {
      card.addView(text(it.caption != null ? it.caption : "Listen and laugh", 17, INK, false));
      // Joins voice, duration and size with dots; each part is left out when missing or zero, so
      // the line can be empty.
      TextView meta = text((it.voice != null ? it.voice : "")
        + (it.durationS > 0 ? " \u00B7 " + fmtDur(it.durationS) : "")
        + (it.sizeBytes > 0 ? " \u00B7 only " + fmtSize(it.sizeBytes) : ""), 13, INK_SOFT, false);
      meta.setPadding(0, dp(4), 0, dp(6));
      card.addView(meta);
      Button play = new Button(this);
      play.setAllCaps(false);
      play.setTextSize(15);
      play.setTypeface(Typeface.DEFAULT_BOLD);
      play.setTextColor(PAPER);
      play.setBackground(roundBg(PLUM, 12));
      // A card rebuilt while its own audio plays shows Pause straight away.
      play.setText(it.id.equals(playingId) ? "\u275A\u275A Pause" : "\u25B6 Play this laugh");
      play.setOnClickListener(v -> toggleAudio(it, play));
      card.addView(play);
    } else if ("story".equals(it.format)) {
      card.addView(text(it.title, 19, INK, true));
      TextView mins = text("A " + it.minutes + " minute comic story", 13, INK_SOFT, false);
      mins.setPadding(0, dp(2), 0, dp(6));
      card.addView(mins);
      // The full view lists every paragraph; the short view shows the first paragraph, if any,
      // plus a button that opens the story on its own screen.
      if (full) {
        for (String para : it.body) {
          TextView p = text(para, 16, INK, false);
          p.setLineSpacing(0, 1.25f);
          p.setPadding(0, 0, 0, dp(8));
          card.addView(p);
        }
      } else {
        if (!it.body.isEmpty()) {
          TextView p = text(it.body.get(0), 16, INK, false);
          p.setLineSpacing(0, 1.25f);
          card.addView(p);
        }
        Button more = new Button(this);
        more.setAllCaps(false);
        more.setText("Read the full story");
        more.setTextColor(ORANGE_DEEP);
        more.setBackgroundColor(Color.TRANSPARENT);
        more.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        more.setOnClickListener(v -> showItem(it.id));
        card.addView(more);
      }
    }

    // Share row
    Button ws = bigButton("Share on WhatsApp", WA_GREEN, PAPER);
    // Targets the messaging app by package; shareText falls back to a chooser if that app cannot
    // be started.
    ws.setOnClickListener(v -> shareText(it, "com.whatsapp"));
    card.addView(ws);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(favButton(it));

    row.addView(text("  More sharing: ", 13, INK_SOFT, false));

    // Encodes the item link and the full share message, then joins them with a pipe to split again
    // into parts[0] and parts[1].
    String enc;
    try {
      enc = java.net.URLEncoder.encode(itemUrl(it), "UTF-8") + "|"
        + java.net.URLEncoder.encode(it.shareText() + "  (from Prime Laughter: " + itemUrl(it) + ")", "UTF-8");
    } catch (Exception e) { enc = null; }
    // URLEncoder turns any pipe inside the text into %7C, so the joining pipe is the only one and
    // the split yields exactly two parts; if encoding failed, both parts are empty.
    final String[] parts = enc != null ? enc.split("\\|") : new String[] { "", "" };

    // The three small buttons open public web share pages with the encoded link and text
    // substituted in.
    Button fb = smallShareBtn("f");
    fb.setOnClickListener(v -> openShareUrl("https://www.facebook.com/sharer/sharer.php?u=" + parts[0] + "&quote=" + parts[1]));
    row.addView(fb);
    Button xb = smallShareBtn("X");
    xb.setOnClickListener(v -> openShareUrl("https://twitter.com/intent/tweet?text=" + parts[1]));
    row.addView(xb);
    Button tg = smallShareBtn("\u27A4");
    tg.setOnClickListener(v -> openShareUrl("https://t.me/share/url?url=" + parts[0] + "&text=" + parts[1]));
    row.addView(tg);
    card.addView(row);

    // Picture sharing is offered only when sharePicture has a card or image source to copy.
    if (it.card != null || "image".equals(it.format)) {
      Button status = new Button(this);
      status.setAllCaps(false);
      status.setText("\u2B07 Share picture for Status");
      status.setTextColor(PLUM);
      status.setBackgroundColor(Color.TRANSPARENT);
      status.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      status.setOnClickListener(v -> sharePicture(it));
      card.addView(status);
    }
    return card;
  }

  /**
   * Fixed 44 by 40 dp pill used for the compact web share buttons.
   */
  Button smallShareBtn(String label) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextSize(14);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setTextColor(INK);
    b.setBackground(roundBg(LINE, 99));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(40));
    lp.setMargins(dp(3), 0, dp(3), 0);
    b.setLayoutParams(lp);
    return b;
  }

  /**
   * Plays an item from the app's assets, or streams it from SITE when the asset cannot be opened;
   * a second tap on the item that is playing pauses it.
   */
  void toggleAudio(Item it, Button playingBtnLocal) {
    // Only a playing item pauses; tapping a paused item fails isPlaying, so it falls through and
    // restarts from the start.
    if (it.id.equals(playingId) && player != null && player.isPlaying()) {
      player.pause();
      playingBtnLocal.setText("\u25B6 Play this laugh");
      return;
    }
    // Releases any other item's player and resets its button before the new one starts.
    stopAudio();
    try {
      player = new MediaPlayer();
      // openFd gives the asset's offset and length inside the package, which setDataSource needs
      // to read just that asset.
      AssetFileDescriptor afd = getAssets().openFd(it.src);
      player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      player.prepare();
      player.start();
      playingId = it.id;
      playingBtn = playingBtnLocal;
      playingBtnLocal.setText("\u275A\u275A Pause");
      // On natural completion the card goes back to Play and the shared fields clear, so a later
      // tap starts fresh.
      player.setOnCompletionListener(mp -> {
        playingBtnLocal.setText("\u25B6 Play this laugh");
        playingId = null;
        playingBtn = null;
      });
    } catch (Exception e) {
      // Fallback path: release the failed player and stream the same relative path from the site
      // instead.
      try {
        player.release();
        player = new MediaPlayer();
        // prepareAsync returns at once, so the playing state is set only when the prepared
        // listener fires.
        player.setDataSource(SITE + "/" + it.src);
        player.prepareAsync();
        player.setOnPreparedListener(mp -> {
          mp.start();
          playingId = it.id;
          playingBtn = playingBtnLocal;
          playingBtnLocal.setText("\u275A\u275A Pause");
        });
        player.setOnCompletionListener(mp -> {
          playingBtnLocal.setText("\u25B6 Play this laugh");
          playingId = null;
          playingBtn = null;
        });
      } catch (Exception e2) {
        Toast.makeText(this, "This laugh could not play just now.", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Stops and releases the shared player, resets the last playing button's label, and clears both
   * playing fields; safe to call when nothing plays.
   */
  void stopAudio() {
    if (player != null) {
      // stop can throw in some player states, such as a player not yet prepared, which is
      // swallowed so release still runs.
      try { player.stop(); } catch (Exception ignored) {}
      player.release();
      player = null;
    }
    if (playingBtn != null) playingBtn.setText("\u25B6 Play this laugh");
    playingId = null;
    playingBtn = null;
  }

  @Override
  protected void onDestroy() {
    stopAudio();
    // Only the live banner holds an AdView; house banners need no teardown here.
    if (bannerView != null) bannerView.destroy();
    super.onDestroy();
  }

  // ---------------------------------------------------------------- screens

  Item jokeOfTheDay() {
    // Steps through the jokes one per day in bank order; day 20001 with 50 jokes gives index 1.
    // Needs at least one joke.
    return jokes.get(dayNumber() % jokes.size());
  }

  /**
   * Builds the home screen: greeting, the dose of the day, mood buttons, joke of the day,
   * listening doors and links to other screens.
   */
  void showHome() {
    markNav("home");
    LinearLayout p = page();

    TextView hero = text("\uD83D\uDE02", 44, INK, false);
    hero.setGravity(Gravity.CENTER);
    p.addView(hero);

    TextView h = text("How do you feel right now?", 26, INK, true);
    h.setGravity(Gravity.CENTER);
    p.addView(h);

    TextView sub = text("However you arrived, you are welcome here. Pick your feeling, take a short laughter session, and leave lighter than you came.", 15, INK_SOFT, false);
    sub.setGravity(Gravity.CENTER);
    sub.setPadding(dp(8), dp(6), dp(8), dp(12));
    sub.setLineSpacing(0, 1.2f);
    p.addView(sub);

    // Local hours 0 to 11 pick the morning list, 12 to 23 the evening list.
    int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
    boolean morning = hour < 12;
    List<String> dose = morning ? doseMorning : doseEvening;
    if (!dose.isEmpty()) {
      LinearLayout dbox = new LinearLayout(this);
      dbox.setOrientation(LinearLayout.VERTICAL);
      dbox.setBackground(roundBg(GOLD, 18));
      dbox.setPadding(dp(16), dp(12), dp(16), dp(12));
      LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      dl.setMargins(0, 0, 0, dp(14));
      dbox.setLayoutParams(dl);
      dbox.addView(text(morning ? "Your morning dose" : "Your evening dose", 13, INK, true));
      // Rotates one dose per day: day 19000 with 7 doses gives 19000 % 7 = 2, the third entry.
      TextView dt = text(dose.get(dayNumber() % dose.size()), 16, INK, false);
      dt.setPadding(0, dp(4), 0, 0);
      dt.setLineSpacing(0, 1.2f);
      dbox.addView(dt);
      p.addView(dbox);
    }

    // Mood doors
    for (int i = 0; i < MOODS.length; i++) {
      // Copying the key into a final local lets each button's lambda capture its own mood.
      final String key = MOODS[i][0];
      Button b = new Button(this);
      b.setAllCaps(false);
      b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      b.setText(MOODS[i][1] + "  " + MOODS[i][2] + "\n" + MOODS[i][3]);
      b.setTextSize(16);
      b.setTextColor(PAPER);
      b.setBackground(roundBg(MOOD_COLORS[i], 18));
      b.setPadding(dp(18), dp(16), dp(18), dp(16));
      LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      ml.setMargins(0, 0, 0, dp(10));
      b.setLayoutParams(ml);
      // Mood sessions never pass the bonus flag; only startBonusSession does.
      b.setOnClickListener(v -> startSession(key, false));
      p.addView(b);
    }

    // Joke of the day
    TextView jth = text("JOKE OF THE DAY", 13, ORANGE_DEEP, true);
    jth.setPadding(0, dp(10), 0, dp(6));
    p.addView(jth);
    // Uses the short card, so the punchline is shown straight away outside sessions.
    p.addView(cardFor(jokeOfTheDay(), false));

    // Listen and laugh
    p.addView(sectionTitle("Listen and laugh"));
    p.addView(sectionSub("Voiced jokes and comic stories, each one smaller than 1 MB, gentle on your data."));
    LinearLayout doorList = new LinearLayout(this);
    doorList.setOrientation(LinearLayout.VERTICAL);
    for (String door : DOORS) {
      Button dbtn = bigButton("\uD83C\uDFA7  " + door, PLUM, PAPER);
      dbtn.setOnClickListener(v -> showDoor(door));
      doorList.addView(dbtn);
    }
    p.addView(doorList);

    Button feedBtn = bigButton("Open the Laugh Feed", ORANGE, PAPER);
    feedBtn.setOnClickListener(v -> showFeed());
    p.addView(feedBtn);

    Button vaultBtn = bigButton("Browse the Joke Vault", PAPER, INK);
    vaultBtn.setOnClickListener(v -> showVault(null));
    p.addView(vaultBtn);

    Button topBtn = bigButton("Can't Stop Laughing: the funniest", GOLD, INK);
    topBtn.setOnClickListener(v -> showVault(TOP_CAT));
    p.addView(topBtn);

    Button bonus = bigButton("\uD83C\uDF81 Bonus Laugh Pack (optional advert)", TEAL, PAPER);
    bonus.setOnClickListener(v -> openBonusDoor());
    p.addView(bonus);
    TextView bonusNote = text("The Bonus Laugh Pack is an extra treat. A short advert may play first; every other laugh in this house is free with no advert in the way.", 13, INK_SOFT, false);
    bonusNote.setPadding(dp(4), 0, dp(4), dp(10));
    p.addView(bonusNote);

    Button shareApp = bigButton("Share Prime Laughter with a friend", WA_GREEN, PAPER);
    shareApp.setOnClickListener(v -> {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, "I have been laughing on Prime Laughter. Come and laugh too: " + SITE);
      startActivity(Intent.createChooser(send, "Share Prime Laughter"));
    });
    p.addView(shareApp);

    setContent(p);
  }

  /**
   * Shows every item in one order fixed for the day, so repeated visits on the same day see the
   * same feed.
   */
  void showFeed() {
    markNav("feed");
    LinearLayout p = page();
    p.addView(sectionTitle("The Laugh Feed"));
    p.addView(sectionSub(jokes.size() + " jokes, " + stories.size()
      + " comic stories, " + audios.size()
      + " voiced laughs and joyful pictures, mixed fresh for today. Love the ones that crack you up, and share the joy onward."));
    // Seed for day 20000 is 140003; the next day's seed differs by 7, giving a new order.
    List<Item> ordered = seededShuffle(items, dayNumber() * 7L + 3);
    for (Item it : ordered) p.addView(cardFor(it, false));
    setContent(p);
  }

  /**
   * Builds category buttons and the cards for the chosen filter; null shows every item.
   */
  void showVault(String pick) {
    markNav("vault");
    LinearLayout p = page();
    p.addView(sectionTitle("The Joke Vault"));
    p.addView(sectionSub(jokes.size() + " original jokes, " + stories.size() + " comic stories, " + audios.size() + " voiced laughs and the pictures, arranged by the corners of everyday life."));

    // Categories appear in first-seen order through the items, each once, with the top
    // pseudo-category put first.
    List<String> cats = new ArrayList<>();
    for (Item it : items) if (!cats.contains(it.category)) cats.add(it.category);
    cats.add(0, TOP_CAT);

    LinearLayout chips = new LinearLayout(this);
    chips.setOrientation(LinearLayout.VERTICAL);
    // The chosen button is orange with light text; the rest are white with dark text.
    Button all = bigButton("All categories", pick == null ? ORANGE : PAPER,
      pick == null ? PAPER : INK);
    all.setOnClickListener(v -> showVault(null));
    chips.addView(all);
    for (String c : cats) {
      Button chip = bigButton(c, c.equals(pick) ? ORANGE : PAPER,
        c.equals(pick) ? PAPER : INK);
      chip.setOnClickListener(v -> showVault(c));
      chips.addView(chip);
    }
    p.addView(chips);

    List<Item> list;
    // The top filter tests the top flag, so top items from any category appear together.
    if (TOP_CAT.equals(pick)) {
      list = new ArrayList<>();
      for (Item it : items) if (it.top) list.add(it);
    } else if (pick != null) {
      list = new ArrayList<>();
      for (Item it : items) if (pick.equals(it.category)) list.add(it);
    } else {
      // Uses the shared list directly; it is only iterated here, never changed.
      list = items;
    }
    for (Item it : list) p.addView(cardFor(it, false));
    setContent(p);
  }

  /**
   * Lists each door with a count of audio items tagged for it; an item with several doors counts
   * under each.
   */
  void showListen() {
    markNav("listen");
    LinearLayout p = page();
    p.addView(sectionTitle("Listen and Laugh"));
    p.addView(sectionSub("Every voiced laugh here is smaller than 1 MB, so your data stays safe while your mood rises."));
    for (String door : DOORS) {
      int count = 0;
      // Counts are recomputed from the audio list every time this screen is built.
      for (Item a : audios) if (a.doors.contains(door)) count++;
      Button b = bigButton("\uD83C\uDFA7  " + door + "  \u00B7  " + count + " voiced laughs", PLUM, PAPER);
      b.setOnClickListener(v -> showDoor(door));
      p.addView(b);
    }
    setContent(p);
  }

  /**
   * Shows the audio cards tagged for one door, or a placeholder when none are, plus a button back
   * to the door list.
   */
  void showDoor(String door) {
    // Keeps the Listen nav button highlighted while inside a door.
    markNav("listen");
    LinearLayout p = page();
    p.addView(sectionTitle(door));
    p.addView(sectionSub(
      "Pidgin Laughs".equals(door) ? "Pidgin jokes with oyibo voices and our own Nigerian voices. Na laugh go finish you."
      : "Story Time".equals(door) ? "Full comic stories, voiced. Three to five minutes each, smaller than 1 MB each."
      : "Nigerian Voices".equals(door) ? "Jokes and stories carried by warm Nigerian voices from our own house."
      : "American Voices".equals(door) ? "American voices, including oyibo tackling pidgin with full confidence."
      : ""));
    // Tracks whether any card was added so the empty message shows only for a door without audio.
    boolean any = false;
    for (Item a : audios) {
      if (a.doors.contains(door)) { p.addView(cardFor(a, false)); any = true; }
    }
    if (!any) p.addView(text("Nothing here yet. Fresh laughs are on the way.", 15, INK_SOFT, false));
    Button back = bigButton("Back to Listen and Laugh", PAPER, INK);
    back.setOnClickListener(v -> showListen());
    p.addView(back);
    setContent(p);
  }

  /**
   * Shows loved items in bank order, not in the order they were loved.
   */
  void showFavourites() {
    markNav("favourites");
    LinearLayout p = page();
    p.addView(sectionTitle("Your Favourites"));
    p.addView(sectionSub("The laughs you loved, kept safely on this phone for the days you need them again."));
    // Loaded once for the whole screen; ids with no matching item are skipped silently.
    Set<String> favs = loadFavs();
    boolean any = false;
    for (Item it : items) {
      if (favs.contains(it.id)) { p.addView(cardFor(it, false)); any = true; }
    }
    if (!any) p.addView(text("No favourites yet. Tap Love it on any joke, story or picture and it will wait for you here.", 15, INK_SOFT, false));
    setContent(p);
  }

  /**
   * Shows a single item with its full story text and links to the feed and home.
   */
  void showItem(String id) {
    Item it = byId(id);
    // An unknown id leads home instead of showing an empty screen.
    if (it == null) { showHome(); return; }
    // Highlights Feed because item pages are reached from feed-style cards.
    markNav("feed");
    stopAudio();
    LinearLayout p = page();
    p.addView(cardFor(it, true));
    Button feed = bigButton("More laughs in the Feed", ORANGE, PAPER);
    feed.setOnClickListener(v -> showFeed());
    p.addView(feed);
    Button home = bigButton("Back home", PAPER, INK);
    home.setOnClickListener(v -> showHome());
    p.addView(home);
    setContent(p);
  }

  // Session assembly: mood pool (the mood itself or "any"), jokes with
  // images and short audios mixed in, capped at 10.
  List<Item> buildSession(String mood) {
    // An item is eligible when its moods contain the chosen mood or the "any" tag; for the "any"
    // mood both tests are the same.
    List<Item> pool = new ArrayList<>();
    for (Item it : items) {
      if (!it.moods.contains(mood) && !it.moods.contains("any")) continue;
      pool.add(it);
    }
    // Read once so all three shuffles share the same day.
    int day = dayNumber();
    List<Item> jk = new ArrayList<>(), im = new ArrayList<>(), au = new ArrayList<>();
    for (Item it : pool) {
      // Stories never enter a session, and audio qualifies only with a known duration under 150
      // seconds.
      if ("joke".equals(it.format)) jk.add(it);
      else if ("image".equals(it.format)) im.add(it);
      else if ("audio".equals(it.format) && it.durationS > 0 && it.durationS < 150) au.add(it);
    }
    // For "sad", of length 3, the joke seed is 93 plus the day number.
    List<Item> jk2 = seededShuffle(jk, mood.length() * 31L + day); // seed varies with the mood's length
    List<Item> im2 = seededShuffle(im, 11L + day);
    List<Item> au2 = seededShuffle(au, day + 23L);

    // want caps the session; ji, ii and ai are the next unused positions in each shuffled list.
    int want = 10, ji = 0, ii = 0, ai = 0;
    List<Item> out = new ArrayList<>();
    // With enough of each kind, one pass adds a joke, maybe an image, maybe an audio, then another
    // joke. The modulo tests put the audio in when the list holds 3 and the image when it holds 8.
    // Ten slots therefore come out as J J J A J J J J I J: the audio lands fourth and the image
    // ninth. Once the jokes run out, images and audio fill the remaining slots.
    while (out.size() < want && (ji < jk2.size() || ii < im2.size() || ai < au2.size())) {
      // Each pass first adds a joke when one is left.
      if (ji < jk2.size()) { out.add(jk2.get(ji++)); }
      // After the jokes run out the slot test no longer applies, so every later pass adds an image
      // if any remain.
      if (out.size() < want && ii < im2.size() && (out.size() % 3 == 2 || ji >= jk2.size())) { out.add(im2.get(ii++)); }
      // Same rule for audio as for images, using its own slot test.
      if (out.size() < want && ai < au2.size() && (out.size() % 4 == 3 || ji >= jk2.size())) { out.add(au2.get(ai++)); }
      // The second joke of the pass is still capped by want.
      if (ji < jk2.size() && out.size() < want) { out.add(jk2.get(ji++)); }
    }
    // Returns a view of at most ten items; an empty pool gives an empty list.
    return out.subList(0, Math.min(want, out.size()));
  }

  /**
   * Resets every session field before the first render, so a replay or bonus run never keeps the
   * previous position, reveal state or advert guard.
   */
  void startSession(String mood, boolean bonus) {
    stopAudio();
    sessionMood = mood;
    sessionIsBonus = bonus;
    // A bonus run ignores the mood for item choice; the mood field then only feeds the title
    // lookup, which bonus runs skip.
    sessionItems = bonus ? buildBonusPack() : buildSession(mood);
    sessionIdx = 0;
    sessionRevealed = false;
    sessionStarted = System.currentTimeMillis();
    // Lets the next session end show an advert again.
    interstitialShownForThisEnd = false;
    renderSessionItem();
  }

  /**
   * Reached from the reward callback or the free fallback in openBonusDoor.
   */
  void startBonusSession() {
    startSession("any", true);
  }

  // Bonus pack: top jokes, topped up with other jokes (up to 12 in the pool)
  // when fewer than five are curated; five are picked, reshuffled each minute.
  List<Item> buildBonusPack() {
    // Starts from jokes flagged top, in bank order.
    List<Item> pool = new ArrayList<>();
    for (Item it : items) if (it.top && "joke".equals(it.format)) pool.add(it);
    // Fewer than five top jokes: other jokes are added, skipping ones already there, until the
    // pool holds 12; with 3 top jokes, 9 more are added.
    if (pool.size() < 5) {
      // The size check runs after each add, so the pool never grows past 12 here.
      for (Item it : jokes) { if (!pool.contains(it)) pool.add(it); if (pool.size() >= 12) break; }
    }
    // The seed is whole minutes since the epoch, so the five chosen change from one minute to the
    // next but not within one.
    List<Item> shuffled = seededShuffle(pool, System.currentTimeMillis() / 60000L);
    // Up to five jokes; a smaller pool gives a shorter pack.
    return shuffled.subList(0, Math.min(5, shuffled.size()));
  }

  /**
   * Finds the mood's label from MOODS; an unknown key gets a generic title.
   */
  String moodTitle(String mood) {
    for (String[] m : MOODS) if (m[0].equals(mood)) return m[2];
    return "Laughter Session";
  }

  /**
   * Rounds elapsed time to whole minutes: 20 seconds gives 0 and the just-started line, 90 seconds
   * gives 2 minutes, and 60 seconds gives the singular "1 minute".
   */
  String sessionClock() {
    // max(0, ...) keeps a clock moved backwards from giving a negative count.
    long elapsed = Math.max(0, Math.round((System.currentTimeMillis() - sessionStarted) / 60000.0));
    return elapsed <= 0 ? "Just started: breathe in, smile out."
      : "Laughing for about " + elapsed + (elapsed == 1 ? " minute" : " minutes") + ". Beautiful.";
  }

  /**
   * Rebuilds the whole session screen from the session fields on every step: title, progress, the
   * item, and Back and Next buttons.
   */
  void renderSessionItem() {
    markNav("home");
    // Needs sessionItems to hold an item at sessionIdx.
    Item it = sessionItems.get(sessionIdx);
    int total = sessionItems.size();
    LinearLayout p = page();

    p.addView(sectionTitle(sessionIsBonus ? "Bonus Laugh Pack" : "Laughter Session: " + moodTitle(sessionMood)));

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    TextView prog = text("Laugh " + (sessionIdx + 1) + " of " + total, 14, INK_SOFT, true);
    prog.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    bar.addView(prog);
    bar.addView(text(sessionClock(), 13, INK_SOFT, false));
    p.addView(bar);

    ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    pb.setMax(100);
    // Fills to the end of the current item: item 3 of 10 gives 30, and item 1 of 7 gives 100 / 7 =
    // 14.3, rounded to 14.
    pb.setProgress(Math.round(((sessionIdx + 1) * 100.0f) / total));
    LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH_PARENT, dp(10));
    pl.setMargins(0, dp(8), 0, dp(14));
    pb.setLayoutParams(pl);
    p.addView(pb);

    // An unrevealed joke shows only the setup and a reveal button; once revealed, or for other
    // formats, the normal card is shown with the punchline.
    if ("joke".equals(it.format) && !sessionRevealed) {
      LinearLayout box = new LinearLayout(this);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setBackground(roundBg(PAPER, 18));
      box.setPadding(dp(16), dp(14), dp(16), dp(14));
      box.setElevation(dp(3));
      TextView cat = text(it.category, 13, ORANGE_DEEP, true);
      cat.setPadding(0, 0, 0, dp(6));
      box.addView(cat);
      TextView setup = text(it.setup, 18, INK, false);
      setup.setLineSpacing(0, 1.2f);
      box.addView(setup);
      Button go = bigButton("Tap for the punchline", ORANGE, PAPER);
      // Revealing re-renders the same index, so the full card replaces the setup box.
      go.setOnClickListener(v -> { sessionRevealed = true; renderSessionItem(); });
      box.addView(go);
      p.addView(box);
    } else {
      p.addView(cardFor(it, false));
    }

    LinearLayout nav = new LinearLayout(this);
    nav.setOrientation(LinearLayout.HORIZONTAL);
    // The first item has no Back button, so the index never drops below zero.
    if (sessionIdx > 0) {
      Button back = bigButton("\u2190 Back", PAPER, INK);
      back.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      // Going back hides the earlier joke's punchline again, because sessionRevealed resets.
      back.setOnClickListener(v -> { stopAudio(); sessionIdx--; sessionRevealed = false; renderSessionItem(); });
      nav.addView(back);
    }
    // The last item's button finishes the session instead of advancing.
    Button next = bigButton(sessionIdx == total - 1 ? "Finish with a smile \u2192" : "Next laugh \u2192", ORANGE, PAPER);
    next.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // Audio stops on every step because the card holding its button is replaced.
    next.setOnClickListener(v -> {
      stopAudio();
      if (sessionIdx >= total - 1) renderSessionEnd();
      else { sessionIdx++; sessionRevealed = false; renderSessionItem(); }
    });
    nav.addView(next);
    p.addView(nav);

    setContent(p);
  }

  /**
   * Shows the closing screen with share, replay and navigation buttons, then may show one advert
   * after a free session, and releases the session's items.
   */
  void renderSessionEnd() {
    LinearLayout p = page();
    TextView hero = text("\uD83D\uDE04", 44, INK, false);
    hero.setGravity(Gravity.CENTER);
    p.addView(hero);
    TextView h = text("Do you feel better?", 26, INK, true);
    h.setGravity(Gravity.CENTER);
    p.addView(h);
    TextView body = text("That was your laughter session. However small the smile is, it counts. Carry it gently into the rest of your day, and pass the joy to one person who needs it.", 16, INK_SOFT, false);
    body.setGravity(Gravity.CENTER);
    body.setPadding(dp(8), dp(8), dp(8), dp(14));
    body.setLineSpacing(0, 1.25f);
    p.addView(body);

    Button ws = bigButton("Share Prime Laughter on WhatsApp", WA_GREEN, PAPER);
    ws.setOnClickListener(v -> {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.setPackage("com.whatsapp");
      send.putExtra(Intent.EXTRA_TEXT, "I just finished a laughter session on Prime Laughter and I am smiling. Come and laugh too: " + SITE);
      // Aims at the messaging app by package and falls back to a chooser when starting it throws.
      try { startActivity(send); } catch (Exception e) { startActivity(Intent.createChooser(send, "Share Prime Laughter")); }
    });
    p.addView(ws);

    // Replay and bonus buttons are only offered after a free session.
    if (!sessionIsBonus) {
      Button again = bigButton("Yes, I am smiling: one more round", ORANGE, PAPER);
      // Copies the mood so the replay button's lambda starts the same mood as this session.
      String mood = sessionMood;
      again.setOnClickListener(v -> startSession(mood, false));
      p.addView(again);
      Button bonus = bigButton("\uD83C\uDF81 Bonus Laugh Pack (optional advert)", TEAL, PAPER);
      bonus.setOnClickListener(v -> openBonusDoor());
      p.addView(bonus);
    }

    Button feed = bigButton("Take me to the Laugh Feed", PAPER, INK);
    feed.setOnClickListener(v -> showFeed());
    p.addView(feed);
    Button home = bigButton("Back home", PAPER, INK);
    home.setOnClickListener(v -> showHome());
    p.addView(home);

    setContent(p);

    // End of a free session shows a short optional ad. The Bonus Pack never does.
    if (!sessionIsBonus && !interstitialShownForThisEnd) {
      // Set before showing so a second call for the same session end cannot show another advert.
      interstitialShownForThisEnd = true;
      // A live but unloaded interstitial falls back to the house advert, as does running without
      // live adverts.
      if (AdsConfig.admobLive() && interstitial != null) {
        interstitial.show(this);
      } else {
        // House advert otherwise.
        HouseAds.showInterstitial(this);
      }
    }
    // Dropping the list frees the session's items; startSession builds a new one before any later
    // render.
    sessionItems = null;
  }
}
