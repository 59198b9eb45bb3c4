package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest extends HubTest {
    /** A shake sends a random theme and effect and plays the shake sound. */
    @Test
    public void aShakeChangesTheTheme() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before the app starts, so the player made for the shake sound is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 3);
        phone.waitFor(1);
        // Cleared so only frames caused by the shake count.
        hub.protocol.received.clear();
        phone.shake();
        phone.waitFor(1);
        // Theme and effect are random, so only the start of the frame is fixed.
        assertTrue(hub.protocol.received.toString(), hub.protocol.received.stream().anyMatch(f -> f.startsWith("0b00aa000002")));
        // Exactly one player was created: that of the shake sound.
        assertEquals(1, players.size());
        // The phone gives every sound 0.4 s: it has played through.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
    }
}
