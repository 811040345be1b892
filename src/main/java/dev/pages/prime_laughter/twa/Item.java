package dev.pages.prime_laughter.twa;

import java.util.List;

import org.json.JSONObject;

/**
 * One entry of the content bank (assets/content.json): a joke, a picture, a voiced laugh or a
 * comic story. Each field reads the JSON key of the same name.
 */
class Item {
  String id;
  /** "joke", "image", "audio" or "story". */
  String format;
  String category;
  /** Marked as one of the funniest: the "Can't Stop Laughing" chip and the Bonus Laugh Pack. */
  boolean top;
  String setup;
  String punchline;
  /** Asset path of a picture or a voiced laugh. */
  String src;
  String caption;
  /** Asset path of a share card for "Share picture for Status". */
  String card;
  String voice;
  double durationS;
  long sizeBytes;
  String title;
  int minutes;
  List<String> body;
  List<String> moods;
  List<String> doors;

  // Optional strings stay null when absent, and absent lists read as empty.
  static Item fromJson(JSONObject o) throws org.json.JSONException {
    Item it = new Item();
    it.id = o.getString("id");
    it.format = o.getString("format");
    it.category = o.optString("category", null);
    it.top = o.optBoolean("top");
    it.setup = o.optString("setup", null);
    it.punchline = o.optString("punchline", null);
    it.src = o.optString("src", null);
    it.caption = o.optString("caption", null);
    it.card = o.optString("card", null);
    it.voice = o.optString("voice", null);
    it.durationS = o.optDouble("durationS", 0);
    it.sizeBytes = o.optLong("sizeBytes");
    it.title = o.optString("title", null);
    it.minutes = o.optInt("minutes");
    it.body = MainActivity.toList(o.optJSONArray("body"));
    it.moods = MainActivity.toList(o.optJSONArray("moods"));
    it.doors = MainActivity.toList(o.optJSONArray("doors"));
    return it;
  }

  /** The item's own words for a share: a joke's setup and punchline, a story's title, else the caption. */
  String shareText() {
    if ("joke".equals(format)) return setup + " " + punchline;
    if ("story".equals(format)) return title;
    return caption;
  }
}
