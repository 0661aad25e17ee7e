package lib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A playlist's media sorted by date and removed by id, as the player's lists use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBaseTest {

    /** Media m0, m1, ...; every other one has no date. */
    static PlaylistBase playlist(int count) {
        PlaylistBase playlist = new PlaylistBase();
        for (int i = 0; i < count; i++) {
            MediaBase media = new MediaBase();
            media.id("m" + i);
            if (i % 2 == 0) media.date = new Date(i * 1000L);
            playlist.AddMedia(media);
        }
        return playlist;
    }

    @Test
    public void newestFirstPutsTheUndatedMediaLast() {
        PlaylistBase playlist = playlist(32);
        playlist.SortMediasByDate(true);
        assertEquals("m30", playlist.Medias.get(0).id());
        assertNull(playlist.Medias.get(16).date());
    }

    @Test
    public void removingByIdKeepsTheCurrentMedia() {
        PlaylistBase playlist = playlist(4);
        playlist.SetMediaIndex(3);
        // the current media, the last one, goes: the one before it becomes current
        playlist.RemoveMedia("m3");
        assertEquals("m2", playlist.GetCurrentMedia().id());
        // a media before the current one goes
        playlist.RemoveMedia("m0");
        assertEquals("m2", playlist.GetCurrentMedia().id());
    }
}
