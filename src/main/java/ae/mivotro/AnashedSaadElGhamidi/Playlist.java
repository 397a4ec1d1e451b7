/*
 * Keeps a track list and a cursor that previous and next move with wrap-around and an optional
 * shuffle. Builder collects tracks from parallel resource arrays or fetched RSS feeds and produces
 * a Playlist, or null if it was cancelled or a feed failed. PlaylistFile stores one playlist as
 * JSON in app-private storage and rebuilds it; load must run before toPlaylist.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor. Built by the Builder (from resource arrays or a feed)
 * or read from a PlaylistFile.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { MANUAL }

	public enum AdvanceType { MANUAL }

	/**
	 * One generator shared by all playlists for shuffle moves.
	 */
	private static final Random RANDOM = new Random();

	public String id;
	public String name;
	public String className;
	/** Asset folder: an ASSET url lives at assets/folder/url. */
	public String folder;
	public String title, author, category, description, imageUrl, link;
	/**
	 * Volatile so a change made on one thread is seen on others.
	 */
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public static void prepare() {
	}

	/**
	 * True when some entry of the types array is FEED with a non-empty file, so the manager's
	 * EXPAND has a feed to fetch.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array, so an unmatched extra entry is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (parseType(types[i]) == AudioItem.TrackType.FEED && !files[i].trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		// -1 clears the cursor. Any other out-of-range value is ignored, and the old index stays.
		if (i == -1 || isValidIndex(i)) {
			currentIndex = i;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrent(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.url;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by identity, so an equal but distinct item isn't found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url never matches, not even a track whose url is null.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist p) {
		// A null id never counts as the same, not even compared with itself.
		return p != null && id != null && id.equals(p.id);
	}

	/** Same id and the same track urls in the same order. */
	public boolean matches(Object o) {
		if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
			return false;
		}
		Playlist p = (Playlist) o;
		if (p.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			String url = items.get(i).url;
			// Null-safe: two null urls match, and a null against a non-null url does not.
			if (url == null ? p.items.get(i).url != null : !url.equals(p.items.get(i).url)) {
				return false;
			}
		}
		return true;
	}

	/** Moves the cursor back, wrapping to the last index. */
	public boolean previous() {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		// From -1 or 0 it wraps to the last index. With 4 tracks, index 0 goes to 3.
		currentIndex = currentIndex <= 0 ? n - 1 : currentIndex - 1;
		return true;
	}

	/** Moves the cursor on, wrapping to 0; in SHUFFLE order to a random other index. */
	public boolean next(AdvanceType type) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		if (playOrder == PlayOrder.SHUFFLE && n > 1) {
			// With a current track, it draws from n-1 slots and skips over the current index.
			// Example: n=5 and current 2 give r in 0..3, where 2 and 3 map to 3 and 4, so 2 is
			// never chosen. With no current track, all n indexes can come up.
			int r = RANDOM.nextInt(currentIndex < 0 ? n : n - 1);
			currentIndex = currentIndex >= 0 && r >= currentIndex ? r + 1 : r;
		} else {
			// -1 goes to 0, and the last index wraps to 0: with 5 tracks, 4 becomes 0.
			currentIndex = (currentIndex + 1) % n;
		}
		return true;
	}

	private static AudioItem.TrackType parseType(String type) {
		try {
			// Names are case-sensitive after trimming. An unknown or null type falls back to FILE.
			return AudioItem.TrackType.valueOf(type.trim());
		} catch (IllegalArgumentException | NullPointerException e) {
			return AudioItem.TrackType.FILE;
		}
	}

	/**
	 * Collects tracks and metadata. The screens build from resource arrays; the managers' EXPAND
	 * also fetches FEED entries.
	 */
	public static class Builder {
		/**
		 * Namespace URI that marks the iTunes elements in a feed.
		 */
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		public String name;
		public String className;
		public ExpandMode expandMode;
		public PlayOrder playOrder;
		public RepeatMode repeatMode;
		public String title, author, category, description, imageUrl, link;

		/**
		 * Null when built from a Context; build then uses the name as the id.
		 */
		private final String id;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile so cancel and the status getters can be used from another
		 * thread while addTracks runs.
		 */
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile boolean addingTracks;
		private volatile boolean building;
		private volatile HttpURLConnection connection;

		public Builder(Context context) {
			this.id = null;
		}

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of four parallel string arrays; FEED entries are skipped. */
		public Builder addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types), false);
		}

		/** Adds the tracks of four parallel arrays; a FEED entry is fetched and parsed. */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			return addTracks(files, titles, descriptions, types, true);
		}

		private Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types,
				boolean fetchFeeds) {
			addingTracks = true;
			try {
				// files sets the length, so the other arrays must be at least as long. A cancel
				// stops the loop before the next entry.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = parseType(types[i]);
					if (type != AudioItem.TrackType.FEED) {
						// Only the file is trimmed; titles and descriptions are kept as given.
						tracks.add(new AudioItem(titles[i], descriptions[i], files[i].trim(), type));
					} else if (fetchFeeds) {
						// Feed tracks are appended at the feed's place in the array order.
						fetchFeed(files[i].trim());
					}
				}
			} finally {
				addingTracks = false;
			}
			return this;
		}

		public Playlist build() {
			building = true;
			try {
				// A single failed feed discards the whole build.
				if (cancelled || failed) {
					return null;
				}
				// A copy, so later addTracks calls don't change a playlist that was already built.
				Playlist p = new Playlist(new ArrayList<AudioItem>(tracks));
				p.name = name == null ? "" : name;
				p.id = id != null ? id : p.name;
				// The folder is the name, so ASSET urls resolve under assets/<name>/.
				p.folder = p.name;
				p.className = className;
				p.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
				p.playOrder = playOrder == null ? PlayOrder.SEQUENTIAL : playOrder;
				p.title = title;
				p.author = author;
				p.category = category;
				p.description = description;
				p.imageUrl = imageUrl;
				p.link = link;
				return p;
			} finally {
				building = false;
			}
		}

		/** Thread-safe: stops the expansion and drops its open connection. */
		public void cancel() {
			// The flag is set before the disconnect, so a RuntimeException in fetchFeed caused by
			// that disconnect is swallowed rather than thrown.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isAddingTracks() {
			return addingTracks;
		}

		public boolean isBuilding() {
			return building;
		}

		private void fetchFeed(String url) {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				// The connection is published before the cancel check. A cancel before this point
				// is caught by the check; one after it disconnects c.
				connection = c;
				if (cancelled) {
					return;
				}
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				c.setInstanceFollowRedirects(true);
				// getInputStream throws on a failed request; getResponseCode would retry it.
				InputStream in = c.getInputStream();
				try {
					// getInputStream already throws on 4xx and 5xx, so this check rejects the
					// other non-200 codes.
					if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
						failed = true;
						return;
					}
					parseFeed(in);
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException e) {
				// Marks the build failed, so build returns null.
				failed = true;
			} catch (RuntimeException e) {
				// A disconnect() from cancel() can tear the connection down under the running request.
				if (!cancelled) {
					throw e;
				}
			} finally {
				// Cleared before the disconnect, so a later cancel doesn't act on this connection.
				connection = null;
				if (c != null) {
					c.disconnect();
				}
			}
		}

		/** RSS 2.0: each channel/item with an enclosure url becomes a FILE track. */
		private void parseFeed(InputStream in) throws XmlPullParserException, IOException {
			XmlPullParser p = Xml.newPullParser();
			// Namespace processing lets iTunes elements be told apart by URI; plain RSS elements
			// have an empty namespace.
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(in, null);
			List<AudioItem> found = new ArrayList<AudioItem>();
			String album = null, channelAuthor = null;
			AudioItem item = null;
			String summary = null, rssAuthor = null, itunesAuthor = null;
			// A cancel ends parsing early, but the items found so far are still added; build
			// returns null anyway.
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT && !cancelled; e = p.next()) {
				boolean itunes = ITUNES.equals(p.getNamespace());
				boolean rss = "".equals(p.getNamespace());
				String tag = p.getName();
				if (e == XmlPullParser.START_TAG) {
					if (rss && "item".equals(tag)) {
						item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
						// Per-item authors and summary are reset so they can't carry over from the
						// previous item.
						summary = rssAuthor = itunesAuthor = null;
					} else if (item != null) {
						if (rss && "title".equals(tag)) {
							// nextText moves to the element's END_TAG, so the loop's next()
							// continues after it.
							item.title = p.nextText().trim();
						} else if (rss && "description".equals(tag)) {
							item.description = p.nextText().trim();
						} else if (rss && "pubDate".equals(tag)) {
							item.date = p.nextText().trim();
						} else if (rss && "author".equals(tag)) {
							rssAuthor = p.nextText().trim();
						} else if (rss && "enclosure".equals(tag)) {
							item.url = p.getAttributeValue(null, "url");
						} else if (itunes && "summary".equals(tag)) {
							summary = p.nextText().trim();
						} else if (itunes && "author".equals(tag)) {
							itunesAuthor = p.nextText().trim();
						} else if (itunes && "duration".equals(tag)) {
							item.durationSeconds = parseDuration(p.nextText());
						}
					} else if (p.getDepth() == 3 && rss && "title".equals(tag)) {
						album = p.nextText().trim();
					} else if (p.getDepth() == 3 && itunes && "author".equals(tag)) {
						channelAuthor = p.nextText().trim();
					}
				} else if (e == XmlPullParser.END_TAG && rss && "item".equals(tag) && item != null) {
					// Items without an enclosure url are dropped.
					if (item.url != null && !item.url.isEmpty()) {
						if (item.description == null) {
							item.description = summary;
						}
						// itunes:author is preferred over the RSS author.
						item.artist = itunesAuthor != null ? itunesAuthor : rssAuthor;
						found.add(item);
					}
					item = null;
				}
			}
			// Applied after parsing, so channel fields count even when they appear after the
			// items.
			for (AudioItem track : found) {
				track.album = album;
				if (track.artist == null) {
					track.artist = channelAuthor;
				}
			}
			tracks.addAll(found);
		}

		/** "S", "M:SS" or "H:MM:SS" in seconds; anything else is 0. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					// Each group shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723. An
					// empty or non-numeric group, such as "" or "1:xx", gives 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/** One JSON file in app-private storage that holds a playlist and its save time. */
	public static class PlaylistFile {
		public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so another thread can set CANCELLED while load or save runs.
		 */
		public volatile FileState state = FileState.IDLE;
		/** Save time in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		/**
		 * Filled by load and read by toPlaylist. Without a prior load it is null, and toPlaylist
		 * throws IOException.
		 */
		private JSONObject data;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		public boolean isLoading() {
			return state == FileState.LOADING;
		}

		public boolean isSaving() {
			return state == FileState.SAVING;
		}

		/** A cancel from another thread is never overwritten. */
		private void setState(FileState s) {
			if (state != FileState.CANCELLED) {
				state = s;
			}
		}

		public void load(Context context, String filename) throws IOException {
			setState(FileState.LOADING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					// Reads until end of stream and buffers the whole file in memory.
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// A cancel skips parsing; the state stays CANCELLED and data stays null.
				if (isCancelled()) {
					return;
				}
				JSONObject root = new JSONObject(bytes.toString("UTF-8"));
				timestamp = root.getLong("timestamp");
				data = root.getJSONObject("playlist");
			} catch (IOException e) {
				setState(FileState.FAILED);
				throw e;
			} catch (JSONException e) {
				setState(FileState.FAILED);
				// JSON errors are turned into IOException, so callers handle a single exception
				// type.
				throw new IOException(e.getMessage());
			}
			setState(FileState.DONE);
		}

		public Playlist toPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = data.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(str(t, "title"), str(t, "description"), str(t, "url"),
							parseType(t.optString("type")));
					item.date = str(t, "date");
					item.artist = str(t, "artist");
					item.album = str(t, "album");
					// A missing duration reads as 0.
					item.durationSeconds = t.optInt("durationSeconds");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = str(data, "id");
				// Unlike the str fields, a missing name reads as "" rather than null.
				p.name = data.optString("name");
				p.className = str(data, "className");
				p.folder = str(data, "folder");
				p.title = str(data, "title");
				p.author = str(data, "author");
				p.category = str(data, "category");
				p.description = str(data, "description");
				p.imageUrl = str(data, "imageUrl");
				p.link = str(data, "link");
				// Missing modes default; an unknown name throws and is reported as a bad playlist
				// file.
				p.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
				p.playOrder = PlayOrder.valueOf(data.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
				return p;
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				throw new IOException("Bad playlist file: " + e.getMessage());
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(FileState.SAVING);
			// The timestamp is set before writing, so it changes even when the save fails.
			timestamp = System.currentTimeMillis();
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// A null value leaves the key out of the JSON, and str reads it back as null.
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("date", item.date).put("artist", item.artist)
							.put("album", item.album).put("durationSeconds", item.durationSeconds)
							.put("type", item.type.name()));
				}
				JSONObject p = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("className", playlist.className).put("folder", playlist.folder)
						.put("title", playlist.title).put("author", playlist.author)
						.put("category", playlist.category).put("description", playlist.description)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link)
						.put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
						.put("tracks", tracks);
				String text = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString();
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				setState(FileState.FAILED);
				throw e;
			} catch (JSONException e) {
				setState(FileState.FAILED);
				throw new IOException(e.getMessage());
			}
			setState(FileState.DONE);
		}

		/** A left-out (null) string reads back as null. */
		private static String str(JSONObject o, String key) {
			// isNull is true for a missing key as well as for JSON null.
			return o.isNull(key) ? null : o.optString(key);
		}
	}
}
