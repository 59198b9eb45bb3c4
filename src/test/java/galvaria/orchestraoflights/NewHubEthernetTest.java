/*
 * Sets up a new 5.0.1 hub and picks Ethernet. It then checks that the app opens the indicator page
 * with setup type 1 and that the hub received the expected frame.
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
public class NewHubEthernetTest {

    @Test
    public void anEthernetHubGoesStraightToTheIndicatorPage() throws Exception {
        HubProtocol hub = new HubProtocol("5.0.1", "");
        Phone phone = Setup.toConnectHubNew(hub);
        phone.tap("img_ethernet", -1);
        phone.tap("error_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("[WiFiIndicatePage]", 10));
        // getIntExtra returns 0 when the extra is missing, so 1 shows the app set it.
        assertEquals(1, phone.activity().getIntent().getIntExtra("SetUpType", 0));
        // The hub must have received this exact hex frame.
        assertTrue(hub.received.toString(), hub.received.contains("0300b00002"));
    }
}
