/*
 * Starts a hub with password secret1, with the phone on the hub's access point, and checks three
 * entries in the title-bar password dialog.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class HubPasswordTest extends HubTest {
    /** A wrong password is refused by the hub, a malformed one before sending, the right one logs in. */
    @Test
    public void theTitleBarAsksForTheHubPassword() throws Exception {
        Phone phone = start("3.3.6", "secret1", Setup.HUB_AP);
        Setup.toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        // The password dialog's title appearing shows that the hub asked for a login.
        assertTrue(phone.screen(), phone.waitForText("Password", 25));

        phone.type("dia_password_edit", "wrong12");
        phone.tap("dia_ok_image_btn", -1);
        // wrong12 is sent, and the hub's refusal shows as a toast.
        assertTrue(phone.screen(), phone.waitForText("[toast] Wrong password.", 5));

        // abc12 is refused by the app itself, so the dialog stays open.
        phone.type("dia_password_edit", "abc12");
        phone.tap("dia_ok_image_btn", -1);
        phone.waitFor(1);
        assertTrue(phone.screen(), phone.screen().contains("Password"));
        // No received frame contains this hex string, so the entry never reached the hub.
        assertFalse(hub.protocol.received.toString(), hub.protocol.received.toString().contains("a001616263"));

        phone.type("dia_password_edit", "secret1");
        phone.tap("dia_ok_image_btn", -1);
        // Next appears only after the login succeeds.
        assertTrue(phone.screen(), phone.waitForText("Next", 10));
    }
}
