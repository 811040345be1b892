package dev.pages.prime_laughter.twa;

import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** Launches the app as Android would and finds what a person sees on its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  @After
  public void forgetAdSettings() {
    // The settings are read once a process; tests that change them must not leak into others.
    AdsSwitches.settings = null;
  }

  static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Every view under root, depth first. */
  static List<View> views(View root) {
    List<View> out = new ArrayList<>();
    out.add(root);
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i)));
    }
    return out;
  }

  static List<TextView> texts(View root, String part) {
    List<TextView> out = new ArrayList<>();
    for (View v : views(root)) {
      if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) out.add((TextView) v);
    }
    return out;
  }

  static boolean shows(View root, String part) {
    return !texts(root, part).isEmpty();
  }

  /** The first button whose label starts with start. */
  static Button button(View root, String start) {
    for (TextView t : texts(root, start)) {
      if (t instanceof Button && t.getText().toString().startsWith(start)) return (Button) t;
    }
    throw new AssertionError("no button " + start);
  }

  static void tap(View root, String start) {
    button(root, start).performClick();
  }

  /** Each card has one WhatsApp share button. */
  static int cards(View root) {
    return texts(root, "Share on WhatsApp").size();
  }

  /** The player's data source for a clip opened from the assets, named by its place in the apk. */
  static DataSource assetSource(MainActivity a, Item clip) throws IOException {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = a.getAssets().openFd(clip.src)) {
      return DataSource.toDataSource("asset@" + afd.getStartOffset());
    }
  }

  /** Steps through the session on screen to its end screen. */
  static void finishSession(MainActivity a) {
    while (shows(a.contentBox, "Next laugh")) tap(a.contentBox, "Next laugh");
    tap(a.contentBox, "Finish with a smile");
  }
}
