/*
 * Drives the song page on a fake hub: picks songs from two grid rows, plays and skips, turns
 * random on and sets the volume, checking each step in the hub's status slots and the button
 * icons; then it drops the link, changes a status slot on the hub and checks that the page shows
 * the change once the link is back.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class SongSelectionTest extends HubTest {
    /** btn_linearlayout: rows 0-2 of song cells, 3 the player (previous, play, next), 4 the volume, 5 loop and random. */
    private static ViewGroup row(Phone phone, int row) {
        return (ViewGroup) ((ViewGroup) phone.find("btn_linearlayout")).getChildAt(row);
    }

    /**
     * Clicks a view found by its position rather than by id, then waits once so the hub's answer
     * is in before the checks.
     */
    private static void tap(Phone phone, android.view.View v) throws Exception {
        v.performClick();
        phone.waitFor(1);
    }

    @Test
    public void playlistPlayerAndVolume() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 4);

        tap(phone, ((ViewGroup) row(phone, 1).getChildAt(0)).getChildAt(0));
        tap(phone, ((ViewGroup) row(phone, 2).getChildAt(0)).getChildAt(0));
        assertEquals(2, hub.protocol.status[5]);
        assertEquals(4, hub.protocol.status[6]);

        ImageView play = (ImageView) row(phone, 3).getChildAt(1);
        tap(phone, play);
        assertEquals(2, hub.protocol.status[3]);
        assertEquals(R.drawable.ool_button_music_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        tap(phone, row(phone, 3).getChildAt(2));
        assertEquals(4, hub.protocol.status[3]);

        ImageView random = (ImageView) row(phone, 5).getChildAt(1);
        tap(phone, random);
        assertEquals(1, hub.protocol.status[1]);
        assertEquals(R.drawable.ool_button_music_random_play_on, shadowOf(random.getDrawable()).getCreatedFromResId());

        // Touches the bar at 90% of its width; the check asks only for 80 or more, not an exact
        // 90.
        phone.touch("brightness_bar", 0.9f, 0.5f);
        phone.waitFor(1);
        assertTrue(hub.protocol.received.toString(), hub.protocol.status[4] >= 80);

        // Another phone stops the music while the link is down; back on the link the page shows it.
        hub.dropLinks();
        hub.protocol.status[2] = 0;
        hub.protocol.received.clear();
        // Polls at most 60 times for that frame, which the test takes as the link being back; it
        // carries on either way, and the icon check then decides the result.
        for (int i = 0; i < 60 && !hub.protocol.received.contains("0200a601"); i++) {
            phone.waitFor(1);
        }
        phone.waitFor(2);
        assertEquals(R.drawable.ool_button_music_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
