/*
 * Keeps a track list with a current index and walks it in a play order: identity order in
 * SEQUENTIAL, or the permutation in shuffledItems in SHUFFLE, which order() regenerates whenever
 * its length no longer matches the items. next and previous move currentIndex along that order
 * according to the repeat mode and what triggered the move. Builder and Expander both turn
 * parallel string arrays into items through makeItems and then fill the play order; Expander can
 * be cancelled from another thread between items. PlaylistFile writes all fields but playerState
 * as JSON and reads them back, rejecting a play order with out-of-range or repeated indices.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, shuffle and repeat modes. Built from resource
 * arrays (Builder, Expander) or read from a JSON file (PlaylistFile).
 */
public class Playlist {
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /**
   * ONE_TRACK repeats only when a track completes by itself; a MANUAL next still moves on to the
   * following track.
   */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  // COMPLETION: the current track ended by itself
  public enum Trigger { MANUAL, COMPLETION }

  public enum Type { AUTOMATIC, MANUAL }

  // Shared by all playlists for shuffling; created by prepare()
  private static Random random;

  /**
   * matches() compares this value; a null id matches no playlist, not even the same one.
   */
  public String id;
  public String name;
  public String version;
  public String category;
  public String language;
  public String ownerClassName;
  // Asset sub-folder of the tracks ("" = assets root)
  public String folder = "";
  public Builder.Source source;
  public Type type;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ArrayList<AudioItem> items = new ArrayList<>();
  // Play order in SHUFFLE: a permutation of item indices
  public ArrayList<Integer> shuffledItems;
  /**
   * Neither written by PlaylistFile nor copied by the PlaylistFile constructor, so a loaded
   * playlist starts Stopped.
   */
  public AudioService.State playerState = AudioService.State.Stopped;

  /**
   * -1 means no current track; next() then starts at the first entry of the play order.
   */
  private int currentIndex = -1;

  private Playlist() {
  }

  /**
   * The playlist that a loaded file holds.
   */
  public Playlist(PlaylistFile file, Context context) {
    // The file must hold a playlist, either loaded or given to its constructor; otherwise p is
    // null and this throws NullPointerException.
    Playlist p = file.playlist;
    id = p.id;
    name = p.name;
    version = p.version;
    category = p.category;
    language = p.language;
    ownerClassName = p.ownerClassName;
    folder = p.folder;
    source = p.source;
    type = p.type;
    shuffleMode = p.shuffleMode;
    repeatMode = p.repeatMode;
    // The lists are shared with the file's playlist, not copied, so later changes through either
    // object are seen by both.
    items = p.items;
    shuffledItems = p.shuffledItems;
    currentIndex = p.currentIndex;
  }

  /**
   * Creates the shared random generator used by shuffle(), if not yet created.
   */
  public static synchronized void prepare() {
    // Synchronized so that concurrent first calls create only one generator.
    if (random == null) {
      random = new Random();
    }
  }

  public static boolean isExpandable(Context context) {
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Sets the current index; ignored unless it is valid.
   */
  public void setCurrentIndex(int index) {
    // Ignores -1 and indices past the end (3 on a 3-item list), so this cannot clear the current
    // track.
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  public AudioItem getItem(int index) {
    // Returns null for an invalid index, so getCurrentItem() is null while there is no current
    // track.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public String getUri(int index) {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  public int size() {
    return items.size();
  }

  /**
   * Moves to the track that follows in the play order and returns its index, or returns -1 and
   * keeps the index when playback is to stop.
   */
  public int next(Trigger trigger) {
    // Example, SEQUENTIAL with 3 items and current index 2: order is [0,1,2] and position 2 is
    // last, so repeat OFF returns -1 while ALL_TRACKS wraps to 0.
    List<Integer> order = order();
    if (order.isEmpty()) {
      return -1;
    }
    // -1 here means no current track, because a matching order holds every item index.
    int position = order.indexOf(currentIndex);
    // With no current track the first entry in the order is chosen whatever the repeat mode.
    if (position == -1) {
      position = 0;
    }
    else if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.COMPLETION) {
      // The same track again
    }
    else if (position + 1 < order.size()) {
      position++;
    }
    else if (repeatMode == RepeatMode.ALL_TRACKS) {
      position = 0;
    }
    else {
      // currentIndex is left on the last track so a caller can still show or replay it.
      return -1;
    }
    // The result is an item index, not a position in the order; in SHUFFLE with order [2,0,1],
    // moving from position 0 to 1 gives index 0.
    currentIndex = order.get(position);
    return currentIndex;
  }

  /**
   * Moves back one track in the play order; at the first, wraps to the last with ALL_TRACKS and
   * stays otherwise. Returns the new current index.
   */
  public int previous() {
    List<Integer> order = order();
    if (order.isEmpty()) {
      // Nothing to move to; on an empty list this is normally -1.
      return currentIndex;
    }
    // Example, order [2,0,1] with current index 2 is position 0; ALL_TRACKS wraps to position 2,
    // giving index 1, and other modes stay on index 2.
    int position = order.indexOf(currentIndex);
    if (position > 0) {
      position--;
    }
    else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
      position = order.size() - 1;
    }
    else {
      // Also reached with no current track (position -1), which selects the first track in the
      // order.
      position = 0;
    }
    currentIndex = order.get(position);
    return currentIndex;
  }

  /**
   * Makes a new random play order over all items.
   */
  public void shuffle() {
    // Calling prepare here lets shuffle work even if no caller prepared the generator first.
    prepare();
    ArrayList<Integer> order = identity(size());
    // Replaces the order with a new list rather than shuffling the old one, so a list already
    // handed out keeps its old order.
    Collections.shuffle(order, random);
    shuffledItems = order;
  }

  /**
   * Same playlist: equal non-null ids.
   */
  public boolean matches(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  // The play order; in SHUFFLE, shuffles first when the order does not fit the items
  private List<Integer> order() {
    // SEQUENTIAL ignores shuffledItems and builds a fresh identity list on each call.
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return identity(size());
    }
    // Covers items added or removed after shuffling and an order shorter than the items read from
    // a file; both cause a new shuffle, which loses the old order.
    if (shuffledItems == null || shuffledItems.size() != size()) {
      shuffle();
    }
    // This is the live shuffledItems list, not a copy, so callers must not change it.
    return shuffledItems;
  }

  private static ArrayList<Integer> identity(int size) {
    ArrayList<Integer> order = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      order.add(i);
    }
    return order;
  }

  // Sets the play order after the items have been set
  private void initOrder() {
    // Filling shuffledItems in SEQUENTIAL too means a newly built playlist always has an order of
    // the right length to save.
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      shuffle();
    }
    else {
      shuffledItems = identity(size());
    }
  }

  /**
   * Makes items from parallel arrays; a missing title or description is "", a missing or unknown
   * type is FILE. Returns null when the expander (if any) is cancelled.
   */
  private static ArrayList<AudioItem> makeItems(String[] files, String[] titles,
      String[] descriptions, String[] types, Expander expander) {
    ArrayList<AudioItem> list = new ArrayList<>();
    // The files array sets the count; shorter title, description or type arrays are padded by
    // at(), so 3 files with 2 titles give the third item the title "".
    int count = (files != null) ? files.length : 0;
    for (int i = 0; i < count; i++) {
      // Checked before each item so a cancel takes effect within one item; null tells
      // Expander.build the work was cancelled.
      if (expander != null && expander.isCancelled()) {
        return null;
      }
      AudioItem.Type type = AudioItem.Type.FILE;
      // Matching is by exact, case-sensitive constant name, so "file" or "" leaves the default
      // FILE.
      for (AudioItem.Type t : AudioItem.Type.values()) {
        if (t.name().equals(at(types, i))) {
          type = t;
        }
      }
      list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
    }
    return list;
  }

  private static String at(String[] array, int i) {
    // A missing array, a short array and a null entry all read as "".
    return (array != null && i < array.length && array[i] != null) ? array[i] : "";
  }

  /**
   * Builds a playlist from the resource arrays.
   */
  public static class Builder {
    public enum Source { RESOURCES, FILE }

    public String id;
    public String ownerClassName;
    public Source source;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private ArrayList<AudioItem> items = new ArrayList<>();

    public Builder(Context context) {
      // Nothing to read from the context: the tracks come from setTracks
    }

    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Replaces any earlier tracks instead of adding to them.
      items = makeItems(files, titles, descriptions, types, null);
    }

    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.ownerClassName = ownerClassName;
      playlist.source = source;
      playlist.type = type;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // Copied so a later setTracks on this builder does not change playlists already built; the
      // AudioItem objects themselves are shared.
      playlist.items = new ArrayList<>(items);
      // Must follow setting items and shuffleMode, since the order is built from both.
      playlist.initOrder();
      return playlist;
    }
  }

  /**
   * Builds the full playlist of a given id and name from the track arrays, on the playlist
   * manager's worker thread; may be cancelled from another thread.
   */
  public static class Expander {
    public enum State { PENDING, RUNNING, DONE, CANCELLED }

    public String version;
    public Builder.Source source;
    public String category;
    public String language;
    /**
     * Volatile because cancel() sets it from another thread while build() runs.
     */
    public volatile State state = State.PENDING;

    private final String id;
    private final String name;
    private volatile boolean cancelled;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;

    public Expander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public Expander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // Stored by reference and read only when build() runs, so changing the arrays before then
      // changes the tracks.
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = types;
      return this;
    }

    /**
     * Returns the playlist, or null if cancelled.
     */
    public Playlist build() {
      // A cancel before build starts returns null without leaving PENDING for RUNNING.
      if (cancelled) {
        return null;
      }
      state = State.RUNNING;
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.version = version;
      playlist.source = source;
      playlist.category = category;
      playlist.language = language;
      // version, source, category and language must be set before build; later changes do not
      // reach this playlist.
      playlist.items = makeItems(files, titles, descriptions, types, this);
      // Also checks the flag after the last item, since a cancel that comes then is not seen
      // inside makeItems.
      if (playlist.items == null || cancelled) {
        state = State.CANCELLED;
        return null;
      }
      playlist.initOrder();
      state = State.DONE;
      return playlist;
    }

    public void cancel() {
      // Only sets flags; the running build notices them at its next check.
      cancelled = true;
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return cancelled;
    }
  }

  /**
   * A playlist saved as JSON in a private app file.
   */
  public static class PlaylistFile {
    public enum State { READING, WRITING, DONE, FAILED, CANCELLED }

    /**
     * Cancelling means setting this to CANCELLED from another thread; volatile so load and read
     * see it between chunks and items.
     */
    public volatile State state;
    public long savedAt;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /**
     * Reads the playlist from the private file; stops, leaving the state CANCELLED, if cancelled
     * meanwhile.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or holds no playlist
     */
    public void load(Context context, String filename) throws IOException {
      if (isCancelled()) {
        return;
      }
      state = State.READING;
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput reads from the app's private files directory and throws
        // FileNotFoundException when the file does not exist.
        try (InputStream in = context.openFileInput(filename)) {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) != -1) {
            // Returning here skips parsing and leaves playlist and savedAt as they were.
            if (isCancelled()) {
              return;
            }
            bytes.write(buffer, 0, n);
          }
        }
        // The whole file is buffered before parsing, because JSONObject needs the complete text.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist p = read(json);
        // A cancel during parsing discards the result and keeps the earlier playlist, with the
        // state left CANCELLED.
        if (p != null && !isCancelled()) {
          playlist = p;
          // A missing savedAt key throws JSONException and is reported as not a playlist file.
          savedAt = json.getLong("savedAt");
          state = State.DONE;
        }
      }
      catch (IOException e) {
        failed();
        // Rethrown unchanged so that callers can still tell FileNotFoundException apart.
        throw e;
      }
      catch (JSONException | IllegalArgumentException e) {
        // IllegalArgumentException comes from an enum name that matches no constant, for example
        // an unknown repeatMode.
        failed();
        throw new IOException("Not a playlist file: " + filename, e);
      }
    }

    private void failed() {
      // A cancel keeps the CANCELLED state even when the read also failed.
      if (!isCancelled()) {
        state = State.FAILED;
      }
    }

    // Returns null if cancelled while reading the items
    private Playlist read(JSONObject json) throws JSONException {
      Playlist p = new Playlist();
      p.id = string(json, "id");
      p.name = string(json, "name");
      p.version = string(json, "version");
      p.category = string(json, "category");
      p.language = string(json, "language");
      p.ownerClassName = string(json, "ownerClassName");
      p.folder = string(json, "folder");
      p.source = value(Builder.Source.class, json, "source");
      p.type = value(Type.class, json, "type");
      p.shuffleMode = value(ShuffleMode.class, json, "shuffleMode");
      p.repeatMode = value(RepeatMode.class, json, "repeatMode");
      // Missing items or shuffledItems arrays throw JSONException, which load reports as not a
      // playlist file.
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        if (isCancelled()) {
          return null;
        }
        JSONObject o = items.getJSONObject(i);
        // A missing type gives an item with a null type rather than FILE.
        AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
            string(o, "description"), value(AudioItem.Type.class, o, "type"));
        item.album = string(o, "album");
        item.artist = string(o, "artist");
        item.year = string(o, "year");
        p.items.add(item);
      }
      JSONArray order = json.getJSONArray("shuffledItems");
      boolean[] seen = new boolean[p.size()];
      p.shuffledItems = new ArrayList<>(order.length());
      for (int i = 0; i < order.length(); i++) {
        int index = order.getInt(i);
        // With 3 items, [2,0,2] fails on the repeated 2 and [0,3] on the out-of-range 3; a shorter
        // valid order such as [1,0] is accepted and reshuffled later by order() in SHUFFLE.
        if (!p.isValidIndex(index) || seen[index]) {
          throw new JSONException("Bad shuffled order");
        }
        seen[index] = true;
        p.shuffledItems.add(index);
      }
      // An out-of-range saved index is ignored, leaving -1, so the loaded playlist has no current
      // track.
      p.setCurrentIndex(json.getInt("currentIndex"));
      return p;
    }

    /**
     * Writes the playlist as JSON and sets savedAt to the time of writing.
     */
    public void write(DataOutputStream out) throws IOException {
      // Set before building the JSON so the stored savedAt and this field hold the same time.
      savedAt = System.currentTimeMillis();
      Playlist p = playlist;
      try {
        JSONArray items = new JSONArray();
        // Requires a playlist, either given to the constructor or loaded; otherwise this throws
        // NullPointerException.
        for (AudioItem item : p.items) {
          items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("album", item.album)
              .put("artist", item.artist).put("year", item.year).put("type", name(item.type)));
        }
        JSONObject json = new JSONObject().put("savedAt", savedAt).put("id", p.id)
            .put("name", p.name).put("version", p.version).put("category", p.category)
            .put("language", p.language).put("ownerClassName", p.ownerClassName)
            .put("folder", p.folder).put("source", name(p.source)).put("type", name(p.type))
            .put("shuffleMode", name(p.shuffleMode)).put("repeatMode", name(p.repeatMode))
            .put("currentIndex", p.currentIndex).put("items", items)
            .put("shuffledItems", new JSONArray(p.shuffledItems));
        // Only writes the bytes; flushing and closing the stream is left to the caller.
        out.write(json.toString().getBytes("UTF-8"));
      }
      catch (JSONException e) {
        // Wrapped so callers deal with a single IOException type for both writing and JSON
        // building.
        throw new IOException(e);
      }
    }

    // A null value leaves the key out; a missing key reads as null
    private static String name(Enum<?> value) {
      return (value != null) ? value.name() : null;
    }

    private static String string(JSONObject json, String key) throws JSONException {
      return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String key)
        throws JSONException {
      String name = string(json, key);
      // Enum.valueOf throws IllegalArgumentException for an unknown name, which load turns into
      // IOException.
      return (name != null) ? Enum.valueOf(type, name) : null;
    }
  }
}
