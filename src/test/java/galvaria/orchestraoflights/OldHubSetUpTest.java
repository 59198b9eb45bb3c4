package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class OldHubSetUpTest extends HubTest {
    /** A password with a space is refused before sending; the right one makes the hub join. */
    @Test
    public void theHubJoinsTheHomeWifiFromItsAccessPoint() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toConnectHub(phone);
        phone.wifi(Setup.HUB_AP);
        phone.tap("hub_ok_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Next", 25));
        phone.tap("hub_ok_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Cafe", 10));
        phone.tap("error_ok_image_btn", -1);
        phone.tap("wifi_list", 0);
        phone.tap("okButton", -1);
        phone.type("dia_password_edit", "secret 12");
        phone.tap("dia_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.screen().contains("[toast] Wrong password."));
        assertFalse(hub.protocol.received.toString().contains("a101"));
        phone.type("dia_password_edit", "secret123");
        phone.tap("dia_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("The hub joined your Wi-Fi.", 5));
        phone.waitFor(1);
        assertEquals("Home", hub.protocol.joinedSsid);
        phone.tap("error_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("[WiFiIndicatePage]", 5));
    }
}
