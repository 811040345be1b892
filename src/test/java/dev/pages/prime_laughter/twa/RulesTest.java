/*
 * Checks the rules under the user jobs, calling MainActivity's helpers directly or steering one
 * branch at a time. The branches include session building and shuffling, bonus pack top-up, size
 * and duration formats, corrupt favourites, item parsing and each advert path: house adverts,
 * none, network offline and online. It also covers fallbacks for clips and shares that cannot
 * open. Ad tests first launch once to load AdsSwitches.settings, edit that shared object and
 * launch again; AppTest clears it after each test.
 */
package dev.pages.prime_laughter.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTest {

  /**
   * Joins ids with a trailing space each, so order and content can be compared as one string.
   */
  static String ids(List<Item> list) {
    StringBuilder b = new StringBuilder();
    for (Item it : list) b.append(it.id).append(' ');
    return b.toString();
  }

  @Test
  public void sessionTakesTheMoodPoolMixesAndCapsAtTen() throws Exception {
    MainActivity a = launch();
    for (String[] mood : MainActivity.MOODS) {
      List<Item> s = a.buildSession(mood[0]);
      StringBuilder mix = new StringBuilder();
      for (Item it : s) {
        mix.append(it.format.charAt(0));
        // Every item carries the session's mood or "any".
        assertTrue(it.id, it.moods.contains(mood[0]) || it.moods.contains("any"));
        // Voiced laughs in a session run under 150 seconds.
        assertTrue(it.id, !"audio".equals(it.format) || it.durationS < 150);
      }
      // Every mood gives the same mix by first letter of format: ten items, a voiced laugh fourth
      // and a picture ninth, with jokes everywhere else.
      assertEquals(mood[0], "jjjajjjjij", mix.toString());
    }
    // A stressed-only joke stays out of a sad session, and the long story voice out of every one.
    assertFalse(a.buildSession("sad").contains(a.byId("j10")));
    assertFalse(a.buildSession("any").contains(a.byId("a03")));
    // With three jokes left, the picture and the clip still join once the jokes run out.
    a.items.removeIf(it -> "joke".equals(it.format) && it.id.compareTo("j03") > 0);
    // Built on a daemon thread with a 10 second limit, so a build that never ends fails the test
    // instead of hanging it.
    FutureTask<List<Item>> build = new FutureTask<>(() -> a.buildSession("any"));
    Thread worker = new Thread(build);
    worker.setDaemon(true);
    worker.start();
    List<Item> few = build.get(10, TimeUnit.SECONDS);
    // Three jokes, plus the picture and the clip, make 5.
    assertEquals(5, few.size());
    assertTrue(few.contains(a.byId("i01")) && few.contains(a.byId("a01")));
  }

  @Test
  public void seededShuffleIsARepeatablePermutation() {
    MainActivity a = launch();
    List<Item> bankSorted = new ArrayList<>(a.items);
    bankSorted.sort(Comparator.comparing((Item it) -> it.id));
    String bank = ids(a.items);
    // The seeds cover zero, a negative value and 6442450948, which lies outside the int range.
    for (long seed : new long[] { 0, 1, -5, 2147483647L * 3 + 7 }) {
      List<Item> once = MainActivity.seededShuffle(a.items, seed);
      assertEquals(ids(once), ids(MainActivity.seededShuffle(a.items, seed)));
      List<Item> sorted = new ArrayList<>(once);
      sorted.sort(Comparator.comparing((Item it) -> it.id));
      // Sorted by id, the shuffle matches the bank, so nothing is lost or repeated.
      assertEquals(ids(bankSorted), ids(sorted));
    }
    // The input list keeps its order.
    assertEquals(bank, ids(a.items));
    assertNotEquals(ids(MainActivity.seededShuffle(a.items, 1)), ids(MainActivity.seededShuffle(a.items, 2)));
  }

  @Test
  public void bonusPackTopsUpWithJokesWhenFewerThanFiveAreTop() {
    MainActivity a = launch();
    // Only j01 stays top.
    for (Item it : a.items) it.top = it.id.equals("j01");
    List<Item> pack = a.buildBonusPack();
    assertEquals(5, pack.size());
    for (Item it : pack) assertTrue(a.jokes.contains(it));
    // The pack is topped up to 5 with other jokes, and no joke appears twice.
    assertEquals(5, new java.util.HashSet<>(pack).size());
  }

  @Test
  public void sizesAndDurationsFormatAtTheirEdges() {
    assertEquals("", MainActivity.fmtSize(0));
    // Bytes count in thousands and round to the nearest: 1499 gives 1 KB, and 999499 still gives
    // 999 KB.
    assertEquals("1 KB", MainActivity.fmtSize(1499));
    assertEquals("999 KB", MainActivity.fmtSize(999499));
    // String.format is used so the decimal mark follows the default locale, as the app's is
    // expected to.
    assertEquals(String.format("%.1f MB", 1.5), MainActivity.fmtSize(1500000));
    assertEquals("", MainActivity.fmtDur(0));
    assertEquals("45 sec", MainActivity.fmtDur(45));
    assertEquals("2 min 5 sec", MainActivity.fmtDur(125));
    // trim lets a trailing space after "2 min" pass.
    assertEquals("2 min", MainActivity.fmtDur(120).trim());
  }

  @Test
  public void corruptStoredFavouritesReadAsNone() {
    // Unparseable favourites are stored before launch.
    RuntimeEnvironment.getApplication().getSharedPreferences("pl_favs", Context.MODE_PRIVATE).edit()
      .putString(MainActivity.FAV_KEY, "{not a list").commit();
    MainActivity a = launch();
    // They read as an empty list rather than failing the launch.
    assertTrue(a.loadFavs().isEmpty());
    assertEquals(View.GONE, a.favCountBadge.getVisibility());
  }

  @Test
  public void absentOptionalStringsReadAsNullAndListsAsEmpty() throws Exception {
    Item it = Item.fromJson(new JSONObject("{\"id\": \"x\", \"format\": \"audio\", \"src\": \"audio/x.wav\"}"));
    assertEquals("audio/x.wav", it.src);
    assertNull(it.caption);
    assertNull(it.card);
    assertNull(it.voice);
    assertTrue(it.doors.isEmpty() && it.moods.isEmpty() && it.body.isEmpty());
  }

  @Test
  public void closingTheHouseRewardedAdvertEarlyOpensNoPack() {
    MainActivity a = launch();
    tap(a.contentBox, "\uD83C\uDF81 Bonus Laugh Pack");
    assertEquals("Watch the short advert to open your Bonus Laugh Pack.", ShadowToast.getTextOfLatestToast());
    Dialog ad = ShadowDialog.getLatestDialog();
    // Close cancels the dialog; the cancel listener stops the countdown and calls onClosed.
    tap(ad.getWindow().getDecorView(), "Close");
    // Waiting twice the countdown shows that no late reward fires.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(HouseAds.REWARD_SECONDS * 2));
    assertFalse(ad.isShowing());
    // No session is built, and Home stays in view.
    assertNull(a.sessionItems);
    assertTrue(shows(a.contentBox, "How do you feel right now?"));
  }

  @Test
  public void withNoHouseAdvertsTheSlotStaysEmptyAndThePackOpensFree() throws Exception {
    launch();
    // This edits the settings object the first launch loaded; init does not read the file again
    // while settings is set.
    AdsSwitches.settings.put("house", new JSONArray());
    MainActivity a = launch();
    // banner() returns null with no adverts, so nothing is added to the slot.
    assertEquals(0, a.adSlot.getChildCount());
    tap(a.contentBox, "\uD83C\uDF81 Bonus Laugh Pack");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No advert is ready just now"));
    assertTrue(shows(a.contentBox, "Laugh 1 of 5"));
  }

  @Test
  public void offlineNetworkAdsFallBackToHouseAdverts() throws Exception {
    launch();
    AdsSwitches.settings.put("admobLive", true);
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // With no active network, AdRequest.send returns a load error.
    shadowOf(cm).setActiveNetworkInfo(null);
    MainActivity a = launch();
    // The slot keeps the empty network view and adds a house banner after it.
    assertEquals(2, a.adSlot.getChildCount());
    assertEquals(0, ((ViewGroup) a.adSlot.getChildAt(0)).getChildCount());
    assertTrue(shows(a.adSlot.getChildAt(1), "Ad \u00B7"));
    // No network rewarded advert loads, so the bonus pack falls back to the house dialog.
    assertNull(a.rewarded);
    tap(a.contentBox, "\uD83C\uDF81 Bonus Laugh Pack");
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void onlineNetworkAdsServeEverySlot() throws Exception {
    launch();
    AdsSwitches.settings.put("admobLive", true);
    MainActivity a = launch();
    // Online, the network view fills the slot and no house banner is added.
    assertTrue(a.adSlot.getChildAt(0) instanceof AdView);
    assertEquals(1, ((ViewGroup) a.adSlot.getChildAt(0)).getChildCount());
    tap(a.contentBox, "\uD83C\uDF81 Bonus Laugh Pack");
    assertTrue(shows(a.contentBox, "Laugh 1 of 5"));
    tap(a.findViewById(android.R.id.content), "Home");
    tap(a.contentBox, "\uD83C\uDF3F  I feel stressed");
    finishSession(a);
    // No dialog opens in the whole test, so neither the pack nor the session end used a house
    // advert.
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(a.interstitial != null && a.rewarded != null);
  }

  @Test
  public void doorWithNoVoicedLaughsSaysSo() {
    MainActivity a = launch();
    // Only the door's list is emptied; the items stay in the bank.
    a.audios.removeIf(it -> it.doors.contains("American Voices"));
    tap(a.contentBox, "\uD83C\uDFA7  American Voices");
    assertTrue(shows(a.contentBox, "Nothing here yet."));
    assertEquals(0, cards(a.contentBox));
  }

  @Test
  public void clipThatCannotOpenFromAssetsStreamsFromSite() throws Exception {
    MainActivity a = launch();
    Item clip = a.byId("a02");
    // Opening the clip from the assets throws, and the site URL for the same path is registered as
    // playable.
    ShadowMediaPlayer.addException(assetSource(a, clip), new java.io.IOException("cannot open"));
    String url = MainActivity.SITE + "/" + clip.src;
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    tap(a.contentBox, "\uD83C\uDFA7  American Voices");
    tap(a.contentBox, "\u25B6 Play this laugh");
    // Lets the fallback prepare on the main looper before playback is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(a.player.isPlaying());
    assertEquals(DataSource.toDataSource(url), shadowOf(a.player).getDataSource());
    assertEquals(clip.id, a.playingId);
  }

  @Test
  public void sharesWithNoAppToOpenThemFallBack() {
    MainActivity a = launch();
    // With activity checks on, starting an intent that nothing resolves fails.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // The system's chooser is there; no browser, no WhatsApp.
    ComponentName chooser = new ComponentName("android", "ChooserActivity");
    IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
    choose.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(chooser);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(chooser, choose);
    tap(a.contentBox, "f");
    // A web share with no browser shows a toast.
    assertEquals("No app found for that share door.", ShadowToast.getTextOfLatestToast());
    tap(a.contentBox, "Share on WhatsApp");
    // With no WhatsApp installed, the share falls back to the system chooser.
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
  }
}
