/*
 * Drives the audio page, page 6, and reads the hub's status bytes to check the Bluetooth audio
 * switch and the volume bar.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class CustomAudioTest extends HubTest {
    /** The switch turns the hub's Bluetooth audio on and off; the bar sets its volume. */
    @Test
    public void bluetoothAudioAndVolume() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 6);
        phone.tap("switch_on_image", -1);
        // Each wait gives the app time to send its frame before the status byte is read.
        phone.waitFor(1);
        assertEquals(1, hub.protocol.status[32]);
        phone.tap("switch_off_image", -1);
        phone.waitFor(1);
        assertEquals(0, hub.protocol.status[32]);

        phone.touch("volume_bar", 0.9f, 0.5f);
        phone.waitFor(1);
        // The touch lands 90% of the way along the bar, and any volume of 80 or more passes.
        assertTrue(hub.protocol.received.toString(), hub.protocol.status[4] >= 80);
    }
}
