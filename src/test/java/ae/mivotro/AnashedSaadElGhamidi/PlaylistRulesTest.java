/*
 * Checks Playlist's cursor and shuffle rules and AudioItem's parceling and identity, on playlists
 * built from the app's resource arrays by the private build helper. The first test walks the
 * cursor from its unset value of -1 backwards and forwards across both ends of a three-track list,
 * then switches to shuffle, then tries an empty list. The second test checks which shipped lists
 * are expandable and round-trips a live-stream item through a Parcel.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCursorWrapsBothWaysAndShufflePicksAnotherTrack() {
        Playlist playlist = build("Podcast28686", R.array.Podcast28686_track_files, R.array.Podcast28686_track_titles,
                R.array.Podcast28686_track_descriptions, R.array.Podcast28686_track_types);
        assertEquals(-1, playlist.getCurrentIndex());
        // From the unset index -1, previous wraps to the last track, index 2, so this list holds
        // three tracks. A manual next from 2 then wraps to 0, and previous from 0 goes back to 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // playOrder is assigned directly, so shuffle applies from the next call without a rebuild.
        // Twenty manual steps give a repeat of the current index many chances to show, and each
        // new index must stay in range.
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceType.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }

        // A builder given no tracks yields an empty list. On it, both moves report false and the
        // cursor stays at -1.
        Playlist empty = new Playlist.Builder(context).build();
        assertFalse(empty.next(Playlist.AdvanceType.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void theShippedListsAndTheirTracks() {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast28689_track_types, R.array.Podcast28689_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Podcast28685_track_types, R.array.Podcast28685_track_files));
        // Podcast28689 counts as expandable, yet building it through the helper adds no tracks.
        assertEquals("a screen's build leaves the feed to the manager", 0, build("Podcast28689",
                R.array.Podcast28689_track_files, R.array.Podcast28689_track_titles,
                R.array.Podcast28689_track_descriptions, R.array.Podcast28689_track_types).size());

        Playlist radio = build("Podcast28685", R.array.Podcast28685_track_files, R.array.Podcast28685_track_titles,
                R.array.Podcast28685_track_descriptions, R.array.Podcast28685_track_types);
        AudioItem live = radio.getItem(2);
        assertTrue(live.type.isLiveStream());
        assertTrue(live.isRemote());
        assertFalse(live.isLocal());

        // Every field the parcel carries is filled, the duration with 61. The concatenated
        // comparison below then fails if writeToParcel or the CREATOR drops a field or reads one
        // in the wrong order.
        live.date = "Mon, 01 Jan 2024";
        live.artist = "Artist";
        live.album = "Album";
        live.durationSeconds = 61;
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start
        // reading past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(live.title + live.description + live.url + live.date + live.artist + live.album + 61 + live.type,
                copy.title + copy.description + copy.url + copy.date + copy.artist + copy.album + copy.durationSeconds
                        + copy.type);
        assertTrue(copy.isSameItem(live));
        // Two empty items are never the same item, while a parcel copy of a real item is.
        assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
    }

    /**
     * Builds a playlist from four parallel resource arrays (files, titles, descriptions, types),
     * named with the podcast prefix followed by the fixed suffix.
     */
    private Playlist build(String podcast, int files, int titles, int descriptions, int types) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = podcast + "/podcast_playlist_1";
        return builder.addTracks(context, files, titles, descriptions, types).build();
    }
}
