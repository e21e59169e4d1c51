/*
 * Checks the rules of Playlist and AudioItem on a four-track list built from one screen's resource
 * arrays. The tests cover identity against logical match, play order after shuffling, and how next
 * and previous move under each repeat and shuffle mode. They also cover how type strings are read,
 * which arrays count as expandable, and an AudioItem's Parcel round trip.
 */
package com.lantaro.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules of Playlist and AudioItem that the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh list on each call from the same four arrays, so two calls with one id give
     * distinct objects holding the same tracks in the same order.
     */
    private Playlist list(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withTracks(app,
                R.array.Audio616143_track_files, R.array.Audio616143_track_titles,
                R.array.Audio616143_track_descriptions, R.array.Audio616143_track_types);
        // The id is set on the expander before build, so the built list carries it; lists that
        // differ only in id do not match.
        expander.id = id;
        return expander.build();
    }

    @Test
    public void identityLogicalEqualityAndPlayOrder() {
        Playlist a = list("com.lantaro.ib.Audio616143");
        Playlist b = list("com.lantaro.ib.Audio616143");
        // isSame is identity: a list is the same as itself but not as an equal copy. matches holds
        // for that copy, fails on null and fails for a list with another id.
        assertTrue(a.isSame(a) && !a.isSame(b));
        assertTrue(a.matches(b) && !a.matches(null) && !a.matches(list("com.lantaro.ib.Audio616145")));
        assertTrue(a.hasSameOrder(b));
        // indexOf and indexOfUri find one list's item in the other list, so they compare by
        // content rather than by reference.
        assertEquals(2, b.indexOf(a.getItem(2)));
        assertEquals(3, b.indexOfUri(a.getItemUri(3)));
        assertTrue(AudioItem.areSame(null, null) && !AudioItem.areSame(null, a.getItem(0)));
        assertFalse(a.getItem(0).isSameAs(AudioItem.empty()));

        // One shuffle of four tracks can come out in the original order, so the loop reshuffles,
        // at most 100 times, until the order differs.
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 100 && b.hasSameOrder(a); i++) {
            b.shuffle();
        }
        assertFalse(b.hasSameOrder(a));
        // Shuffling changes only the play order, not the rows: row 1 is still the same track as in
        // the unshuffled list.
        assertTrue(b.getItem(1).isSameAs(a.getItem(1)));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("x");
        // A fresh list starts at row 0 and previous stays there. With repeat off, a manual next
        // from the last row stays on it, while an automatic next runs off the end and leaves -1,
        // meaning nothing is current.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        p.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: an automatic next from row 3 goes to 0, and previous from 0
        // goes back to 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());

        // ONE_TRACK holds the row only on an automatic advance; a manual next still moves on, here
        // wrapping from 3 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(3, p.getCurrentIndex());
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryRowOnceFromTheCurrentOne() {
        Playlist p = list("x");
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With row 2 current when shuffled, the shuffled order starts at row 2. Following
        // automatic advances until -1 must visit four distinct rows, so each row comes once.
        p.shuffle();
        List<Integer> visited = new ArrayList<>();
        while (p.getCurrentIndex() != -1) {
            visited.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceType.AUTOMATIC);
        }
        assertEquals(2, (int) visited.get(0));
        assertEquals(4, new HashSet<>(visited).size());

        // Back to sequential: rows again, the shuffled order is kept aside.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void trackTypesAreParsedTrimmedAndCaseInsensitive() {
        // Type strings are trimmed and compared without case. An empty type goes by the file: a
        // URL gives REMOTE_FILE and a plain name gives ASSET. An unknown word such as tape also
        // gives ASSET.
        String[] files = {"a.wav", "http://h/f.mp3", "http://h/s", "https://h/x.mp3", "b.wav", "c.wav"};
        String[] types = {" Asset ", "FILE", " stream", "", "", "tape"};
        // The titles reuse the file names, and the empty descriptions array leaves each item with
        // an empty description.
        Playlist p = new Playlist.PlaylistExpander("id", "f").expand(files, files, new String[0], types).build();
        AudioItem.Type[] expected = {AudioItem.Type.ASSET, AudioItem.Type.REMOTE_FILE, AudioItem.Type.LIVE_STREAM,
                AudioItem.Type.REMOTE_FILE, AudioItem.Type.ASSET, AudioItem.Type.ASSET};
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expected[i], p.getItem(i).type);
            assertEquals("", p.getItem(i).description);
        }
        // A live stream has a link but is not cacheable, a remote file is cacheable, and an asset
        // has no link.
        assertTrue(p.getItem(2).type.isLiveStream() && p.getItem(2).hasLink() && !p.getItem(2).isCacheable());
        assertTrue(p.getItem(1).isCacheable() && !p.getItem(0).hasLink() && p.getItem(0).isAsset());

        // Expected true for one screen's arrays and false for another screen's arrays and for a
        // types id of 0.
        assertTrue(Playlist.isExpandable(app, R.array.Audio616148_track_types, R.array.Audio616148_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio616143_track_types, R.array.Audio616143_track_files));
        assertFalse(Playlist.isExpandable(app, 0, R.array.Audio616148_track_files));

        AudioItem stream = p.getItem(2);
        stream.artist = "Artist";
        stream.album = "Album";
        stream.year = "1999";
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start. The copy
        // must keep its type and the artist, album and year set here.
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(stream) && copy.type.isLiveStream());
        assertEquals("Artist Album 1999", copy.artist + " " + copy.album + " " + copy.year);
    }
}
