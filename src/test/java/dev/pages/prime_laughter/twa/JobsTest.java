/*
 * Drives MainActivity through the taps a person makes, one test per job: the home screen, mood and
 * bonus sessions, house adverts, the feed, vault filters, voiced laughs, favourites, shares and
 * the nav bar. Views are found by their text through the AppTest helpers, and Robolectric shadows
 * report what the app started: dialogs, media playback and activity intents. Each test launches a
 * fresh activity, but the counts it checks rest on the content bank and ad settings shipped in the
 * assets.
 */
package dev.pages.prime_laughter.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test for each job the app does, driven through the views a person taps. */
public class JobsTest extends AppTest {

  @Test
  public void launchShowsHome() {
    MainActivity a = launch();
    View c = a.contentBox;
    // The shipped content bank holds 18 items; the other fixed counts here, such as 6 Naija Life
    // cards, 5 top items and 2 pictures, come from the same bank.
    assertEquals(18, a.items.size());
    // The daily dose line comes from the morning list before noon and the evening list from noon
    // on. It is indexed by day number modulo the list size, so it wraps around.
    List<String> dose = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? a.doseMorning : a.doseEvening;
    assertTrue(shows(c, dose.get(MainActivity.dayNumber() % dose.size())));
    // button() throws when no label matches, so these loops fail the test if any mood or door
    // button is missing. Elements 1 and 2 of each MOODS row, joined by two spaces, make the label.
    for (String[] mood : MainActivity.MOODS) button(c, mood[1] + "  " + mood[2]);
    assertTrue(shows(c, "JOKE OF THE DAY"));
    assertTrue(shows(c, a.jokeOfTheDay().setup));
    for (String door : MainActivity.DOORS) button(c, "\uD83C\uDFA7  " + door);
    for (String b : new String[] { "Open the Laugh Feed", "Browse the Joke Vault", "Can't Stop Laughing",
        "\uD83C\uDF81 Bonus Laugh Pack", "Share Prime Laughter with a friend" }) button(c, b);
    assertEquals(5, a.navButtons.size());
    // With no favourites stored, the badge is hidden rather than showing 0.
    assertEquals(View.GONE, a.favCountBadge.getVisibility());
  }

  @Test
  public void moodDoorRunsASessionToItsEndScreen() {
    MainActivity a = launch();
    View c = a.contentBox;
    tap(c, "\uD83D\uDC99  I feel sad");
    assertTrue(shows(c, "Laughter Session: I feel sad"));
    assertTrue(shows(c, "Laugh 1 of 10"));
    Item first = a.sessionItems.get(0);
    // The punchline stays hidden until the reveal button is tapped.
    assertFalse(shows(c, first.punchline));
    tap(c, "Tap for the punchline");
    assertTrue(shows(c, first.punchline));
    tap(c, "Next laugh");
    assertTrue(shows(c, "Laugh 2 of 10"));
    // Back steps to the previous laugh in the session, not back to Home.
    tap(c, "\u2190 Back");
    assertTrue(shows(c, "Laugh 1 of 10"));
    finishSession(a);
    assertTrue(shows(c, "Do you feel better?"));
    for (String b : new String[] { "Share Prime Laughter on WhatsApp", "Yes, I am smiling: one more round",
        "\uD83C\uDF81 Bonus Laugh Pack", "Take me to the Laugh Feed", "Back home" }) button(c, b);
  }

  @Test
  public void freeSessionEndShowsOneHouseAdvert() {
    MainActivity a = launch();
    tap(a.contentBox, "\uD83C\uDF88  I am bored");
    finishSession(a);
    // The shipped settings leave network ads off, so the session end shows a house interstitial as
    // a dialog.
    Dialog ad = ShadowDialog.getLatestDialog();
    assertTrue(ad.isShowing());
    View screen = ad.getWindow().getDecorView();
    assertTrue(shows(screen, "Ad \u00B7"));
    // Close cancels the dialog.
    tap(screen, "Close");
    assertFalse(ad.isShowing());
  }

  @Test
  public void bonusPackOpensAfterTheRewardedCountdown() {
    MainActivity a = launch();
    View c = a.contentBox;
    tap(c, "\uD83C\uDF81 Bonus Laugh Pack");
    Dialog ad = ShadowDialog.getLatestDialog();
    assertTrue(ad.isShowing());
    // The pack does not open until the countdown has finished.
    assertFalse(shows(c, "Laugh 1 of 5"));
    // The tick runs once at show, with 5 seconds left, and then every 1000 ms. It writes 5, 4, 3,
    // 2 and 1, and at the fifth second left is 0, so it dismisses the dialog and calls onReward.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(HouseAds.REWARD_SECONDS));
    assertFalse(ad.isShowing());
    assertTrue(shows(c, "Bonus Laugh Pack"));
    assertTrue(shows(c, "Laugh 1 of 5"));
    // The pack holds only top jokes.
    for (Item it : a.sessionItems) assertTrue(it.top && "joke".equals(it.format));
    // A bonus session ends with no advert and no second bonus offer.
    finishSession(a);
    // The latest dialog is still the rewarded one, so finishing the bonus session opened no new
    // advert.
    assertEquals(ad, ShadowDialog.getLatestDialog());
    assertFalse(shows(c, "one more round"));
  }

  @Test
  public void feedShowsEveryItem() {
    MainActivity a = launch();
    // The nav bar sits outside contentBox, so the search starts from the window's content root.
    tap(a.findViewById(android.R.id.content), "Feed");
    assertTrue(shows(a.contentBox, "The Laugh Feed"));
    assertEquals(a.items.size(), cards(a.contentBox));
    int pictures = 0;
    // Only views that hold a drawable are counted, so empty image views are left out.
    for (View v : views(a.contentBox)) if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) pictures++;
    assertEquals(2, pictures);
  }

  @Test
  public void vaultChipsFilterTheCards() {
    MainActivity a = launch();
    View c = a.contentBox;
    tap(a.findViewById(android.R.id.content), "Vault");
    // The chip row is the third child of the vault's first child; reordering the vault layout
    // breaks this lookup.
    LinearLayout chips = (LinearLayout) ((LinearLayout) a.contentBox.getChildAt(0)).getChildAt(2);
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < chips.getChildCount(); i++) labels.add(((TextView) chips.getChildAt(i)).getText().toString());
    assertEquals(List.of("All categories", MainActivity.TOP_CAT, "Office Wahala", "Family Matters",
      "Tech Troubles", "Naija Life"), labels);
    tap(c, "Naija Life");
    assertEquals(6, cards(c));
    // Each filtered card shows its category once; the minus 1 leaves out the chip's own label.
    assertEquals(6, texts(c, "Naija Life").size() - 1);
    tap(c, MainActivity.TOP_CAT);
    assertEquals(5, cards(c));
    tap(c, "All categories");
    assertEquals(a.items.size(), cards(c));
  }

  @Test
  public void listenDoorsCountAndListTheirLaughs() {
    MainActivity a = launch();
    View c = a.contentBox;
    tap(a.findViewById(android.R.id.content), "Listen");
    // Each door button carries its count of voiced laughs.
    button(c, "\uD83C\uDFA7  Pidgin Laughs  \u00B7  1 voiced laughs");
    button(c, "\uD83C\uDFA7  Story Time  \u00B7  1 voiced laughs");
    tap(c, "\uD83C\uDFA7  Nigerian Voices");
    assertTrue(shows(c, a.byId("a01").caption));
    assertEquals(1, cards(c));
    tap(c, "Back to Listen and Laugh");
    assertTrue(shows(c, "Listen and Laugh"));
  }

  @Test
  public void voicedLaughPlaysPausesAndStopsOnAScreenChange() throws Exception {
    MainActivity a = launch();
    View c = a.contentBox;
    // Duration 1000 ms and no preparation delay for a01's asset source; the shadow player cannot
    // prepare a source with nothing registered. Pidgin Laughs lists one laugh, the one that plays
    // here.
    ShadowMediaPlayer.addMediaInfo(assetSource(a, a.byId("a01")), new ShadowMediaPlayer.MediaInfo(1000, 0));
    tap(c, "\uD83C\uDFA7  Pidgin Laughs");
    tap(c, "\u25B6 Play this laugh");
    assertTrue(a.player.isPlaying());
    tap(c, "\u275A\u275A Pause");
    assertFalse(a.player.isPlaying());
    tap(c, "\u25B6 Play this laugh");
    assertTrue(a.player.isPlaying());
    tap(a.findViewById(android.R.id.content), "Home");
    // Changing screen releases the player and clears the playing id.
    assertNull(a.player);
    assertNull(a.playingId);
  }

  @Test
  public void lovedItemsShowOnTheBadgeAndLovedScreenAcrossLaunches() {
    MainActivity a = launch();
    Item joke = a.jokeOfTheDay();
    // The first Love button found depth first belongs to the joke of the day card.
    tap(a.contentBox, "\u2661 Love it");
    assertEquals("1", a.favCountBadge.getText().toString());
    assertEquals(View.VISIBLE, a.favCountBadge.getVisibility());

    // A second launch in the same test reads the stored favourites, which proves they persist.
    MainActivity again = launch();
    assertEquals("1", again.favCountBadge.getText().toString());
    tap(again.findViewById(android.R.id.content), "Loved");
    assertTrue(shows(again.contentBox, joke.setup));
    // Tapping Loved again removes the favourite.
    tap(again.contentBox, "\u2665 Loved");
    assertTrue(shows(again.contentBox, "No favourites yet."));
    assertEquals(View.GONE, again.favCountBadge.getVisibility());
  }

  @Test
  public void fullStoryShowsEveryParagraph() {
    MainActivity a = launch();
    tap(a.findViewById(android.R.id.content), "Vault");
    tap(a.contentBox, "Read the full story");
    for (String para : a.byId("s01").body) assertTrue(shows(a.contentBox, para));
  }

  @Test
  public void itemSharesReachWhatsAppTheSocialLinksAndStatus() throws Exception {
    MainActivity a = launch();
    View c = a.contentBox;
    Item joke = a.jokeOfTheDay();
    String url = MainActivity.SITE + "/#/item/" + joke.id;
    tap(c, "Share on WhatsApp");
    Intent wa = shadowOf(a).getNextStartedActivity();
    assertEquals("com.whatsapp", wa.getPackage());
    // The share text starts with shareText, which for a joke is the setup and punchline joined by
    // a space.
    assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).startsWith(joke.setup + " " + joke.punchline));
    assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    // button() takes the first button whose label starts with the text, so these one-character
    // labels work only while no earlier button starts the same way.
    tap(c, "f");
    assertTrue(shadowOf(a).getNextStartedActivity().getDataString()
      .startsWith("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(url, "UTF-8") + "&quote="));
    tap(c, "X");
    assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
    tap(c, "\u27A4");
    assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("https://t.me/share/url?url="));

    tap(a.findViewById(android.R.id.content), "Vault");
    tap(c, "Naija Life");
    tap(c, "\u2B07 Share picture for Status");
    // The started intent wraps the real send in EXTRA_INTENT; the picture goes out through the
    // app's FileProvider.
    Intent picture = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = picture.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("dev.pages.prime_laughter.twa.fileprovider", stream.getAuthority());
    assertEquals("image/jpeg", picture.getType());
    // The picture is copied into the cache's shared folder, under its asset file name, before it
    // is shared.
    assertTrue(new File(a.getCacheDir(), "shared/" + new File(a.byId("i02").src).getName()).exists());
  }

  @Test
  public void appIsSharedFromHomeAndTheEndScreen() {
    MainActivity a = launch();
    tap(a.contentBox, "Share Prime Laughter with a friend");
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The app share goes through the system chooser and ends with the site address.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(MainActivity.SITE));

    tap(a.contentBox, "\uD83D\uDE02  Just make me laugh");
    finishSession(a);
    tap(a.contentBox, "Share Prime Laughter on WhatsApp");
    Intent wa = shadowOf(a).getNextStartedActivity();
    assertEquals("com.whatsapp", wa.getPackage());
    assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).endsWith(MainActivity.SITE));
  }

  @Test
  public void bannerSlotShowsAHouseBannerThatOpensItsLink() {
    MainActivity a = launch();
    // With network ads off, the slot holds only the house banner.
    assertEquals(1, a.adSlot.getChildCount());
    TextView banner = (TextView) a.adSlot.getChildAt(0);
    // HouseAds.init resets next to 0, so the first banner takes advert 0.
    assertTrue(banner.getText().toString().startsWith("Ad \u00B7 " + HouseAds.ads.get(0).optString("title")));
    banner.performClick();
    Intent open = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(HouseAds.ads.get(0).optString("link"), open.getDataString());
  }

  @Test
  public void navBarMarksTheCurrentScreen() {
    MainActivity a = launch();
    String[] labels = { "Home", "Feed", "Vault", "Listen", "Loved" };
    String[] titles = { "How do you feel right now?", "The Laugh Feed", "The Joke Vault", "Listen and Laugh",
      "Your Favourites" };
    // Going from Loved back to Home means every click leaves the screen before it, Home included.
    for (int i = labels.length - 1; i >= 0; i--) {
      a.navButtons.get(i).performClick();
      assertTrue(shows(a.contentBox, titles[i]));
      for (int j = 0; j < labels.length; j++) {
        // Only the current screen's button is orange; every other one is INK_SOFT.
        assertEquals(i == j ? MainActivity.ORANGE : MainActivity.INK_SOFT, a.navButtons.get(j).getCurrentTextColor());
      }
    }
  }
}
