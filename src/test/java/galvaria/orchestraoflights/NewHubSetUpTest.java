/*
 * Sets up a new 5.0.1 hub over Wi-Fi. After Next, the hub's scan list must show Cafe; the home
 * network is then sent, and the hub must end up joined to Home.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hub.HubProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class NewHubSetUpTest {

    @Test
    public void theHubJoinsTheHomeWifiOverBluetooth() throws Exception {
        HubProtocol hub = new HubProtocol("5.0.1", "");
        Phone phone = Setup.toConnectHubNew(hub);
        phone.tap("img_wifi", -1);
        assertTrue(phone.screen(), phone.waitForText("Next", 10));
        phone.tap("hub_next_btn", -1);
        // Cafe is a network in the hub's scan list, and up to 12 s are allowed for the list to
        // appear.
        assertTrue(phone.screen(), phone.waitForText("Cafe", 12));
        Setup.sendHomeWifi(phone);
        assertTrue(phone.screen(), phone.waitForText("[WiFiIndicatePage]", 5));
        // joinedSsid records the network the hub was told to join.
        assertEquals("Home", hub.joinedSsid);
    }
}
