package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class OldHubSetUpTest extends HubTest {
    /**
     * The hub's clock is set with the zone's offset as it is now, summer time included; a password
     * with a space is refused before sending; the right one makes the hub join.
     */
    @Test
    public void theHubJoinsTheHomeWifiFromItsAccessPoint() throws Exception {
        // Whichever of the two is on summer time now: UTC+2 in Berlin's summer, UTC+11 in Sydney's.
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        // A zone on summer time now makes the offset include it. Berlin is used in its summer,
        // otherwise Sydney.
        if (!zone.inDaylightTime(new Date())) {
            zone = TimeZone.getTimeZone("Australia/Sydney");
        }
        // Set before the app starts, so the app reads this zone.
        TimeZone.setDefault(zone);
        // The whole-hour offset as two hex digits between zero bytes: 2 h gives 000200, 11 h gives
        // 000b00.
        String offset = String.format("00%02x00", zone.getOffset(System.currentTimeMillis()) / 3600000);
        Phone phone = start("3.3.6", "");
        Setup.toConnectHub(phone);
        // The old hub is reached on its own access point.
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
        // A password containing a space is refused before sending.
        assertTrue(phone.screen(), phone.screen().contains("[toast] Wrong password."));
        // No frame containing a101 was sent for the refused password.
        assertFalse(hub.protocol.received.toString().contains("a101"));
        phone.type("dia_password_edit", "secret123");
        phone.tap("dia_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("The hub joined your Wi-Fi.", 5));
        // Gives the join frame time to reach the hub.
        phone.waitFor(1);
        assertEquals("Home", hub.protocol.joinedSsid);
        phone.tap("error_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("[WiFiIndicatePage]", 5));
        String clocks = hub.protocol.received.stream().filter(f -> f.startsWith("0b00aa0000e1")).toList().toString();
        // Every clock frame must carry six hex digits, then the offset, then 00; there must be at
        // least one.
        assertTrue(clocks, clocks.matches("\\[(0b00aa0000e1\\p{XDigit}{6}" + offset + "00(, )?)+]"));
    }
}
