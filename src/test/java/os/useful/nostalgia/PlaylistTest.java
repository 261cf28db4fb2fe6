package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist four(String id) {
        return new Playlist.PlaylistBuilder(id, id).addTracks(new String[] {"0", "1", "2", "3"}, null, null, null).build();
    }

    @Test
    public void repeatShuffleAndIdentityRules() {
        Playlist p = four("a");
        assertEquals(0, p.getCurrentIndex());
        // OFF stops at the end; ONE_TRACK repeats a track that ended but a manual next moves on.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.next(Playlist.AdvanceReason.COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED) && p.isCurrentIndex(2));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.isCurrentIndex(3));
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED) && p.isCurrentIndex(0));
        assertTrue(p.previous() && p.isCurrentIndex(3));

        // Shuffle changes the play order only: positions stay, next visits every track once.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        do
            seen.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, seen.size());
        for (int i = 0; i < 4; i++)
            assertEquals("" + i, p.getUri(i));
        int last = p.getCurrentIndex();
        assertTrue(p.previous() && p.next(Playlist.AdvanceReason.MANUAL) && p.isCurrentIndex(last));
        assertFalse(p.hasSameOrder(four("a")));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.isCurrentIndex(2));

        // Identity is the id; matches also wants the same tracks.
        assertTrue(p.isSamePlaylist(four("a")) && p.matches(four("a")));
        assertFalse(p.isSamePlaylist(null) || p.isSamePlaylist(four("b")) || p.matches(screen()));
        assertEquals(-1, four("a").indexOf("9"));
        assertEquals(2, p.indexOf(p.getItem(2)));
        assertEquals(null, p.getItem(4));

        // Items travel as parcels; the screen's bundled tracks are not expandable.
        Parcel parcel = Parcel.obtain();
        AudioItem item = screen().getItem(1);
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(AudioItem.same(item, AudioItem.CREATOR.createFromParcel(parcel)));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
            R.array.Audio580109_track_types, R.array.Audio580109_track_files));
    }

    static Playlist screen() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("a", "A");
        return b.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio580109_track_files,
            R.array.Audio580109_track_titles, R.array.Audio580109_track_descriptions, R.array.Audio580109_track_types).build();
    }
}
