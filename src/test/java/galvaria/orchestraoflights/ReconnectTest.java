/*
 * Drops the fake hub's links after set-up and checks that the app opens a new link by itself, that
 * WifiEvent still reports a TCP link, and that the title shows the old hub's blue icon again.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

import Wifi.WifiEvent;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends HubTest {
    @Test
    public void aDroppedLinkIsFoundAgainByUdp() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.connected(phone);
        WifiEvent wifiEvent = WifiEvent.getInstance(phone.activity());
        assertTrue(wifiEvent.isTCPConnect());

        // Cleared so the search below matches only frames sent after the drop.
        hub.protocol.received.clear();
        hub.dropLinks();
        // A new link starts by asking the hub whether it has a password.
        for (int i = 0; i < 90 && !hub.protocol.received.contains("0300a00001"); i++) {
            phone.waitFor(1);
        }
        assertTrue(hub.protocol.received.toString(), hub.protocol.received.contains("0300a00001"));
        assertTrue(wifiEvent.isTCPConnect());
        // The extra waits give the page time to draw the hub icon; the shadow gives the resource
        // id the drawable was loaded from.
        phone.waitFor(3);
        ImageView hubImage = (ImageView) phone.find("hub_image");
        assertEquals(R.drawable.ool_hub_old_blue_s, shadowOf(hubImage.getDrawable()).getCreatedFromResId());
    }
}
