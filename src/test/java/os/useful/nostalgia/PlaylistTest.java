/*
 * Checks Playlist's play order directly on a four-track list whose uris are "0" to "3". It covers
 * previous wrapping under repeat-all, a shuffle that visits every track once without moving any
 * track, and sequential order coming back after shuffle is turned off.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play-order rules that no test through the service reaches. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void shuffleChangesOnlyThePlayOrderAndPreviousWrapsUnderRepeatAll() {
        Playlist p = new Playlist.PlaylistBuilder("a", "A").addTracks(new String[] {"0", "1", "2", "3"}, null, null, null).build();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting from the first track with repeat-all, previous succeeds and wraps to the last
        // index, 3.
        assertTrue(p.previous() && p.isCurrentIndex(3));

        // Positions stay; next visits every track once from the current one.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // With repeat off, next returns false after the last track in play order, which ends the
        // loop. Four distinct indices therefore mean no track was skipped or repeated.
        do
            seen.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, seen.size());
        // Each position still holds its own uri, so shuffle changed only the play order.
        for (int i = 0; i < 4; i++)
            assertEquals("" + i, p.getUri(i));
        int last = p.getCurrentIndex();
        // Previous and then next must land back on the last shuffled track.
        assertTrue(p.previous() && p.next(Playlist.AdvanceReason.MANUAL) && p.isCurrentIndex(last));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        // In sequential mode, next from index 1 goes to index 2 again.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.isCurrentIndex(2));
    }
}
