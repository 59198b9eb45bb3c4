package galvaria.orchestraoflights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hub.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class HubPasswordTest {
    private Hub hub;

    @After
    public void stopHub() throws Exception {
        hub.stop();
    }

    /** A wrong password is refused by the hub, a malformed one before sending, the right one logs in. */
    @Test
    public void theTitleBarAsksForTheHubPassword() throws Exception {
        hub = Setup.hub("3.3.6", "secret1");
        Phone phone = new Phone("Orchestra of Lights 01");
        phone.launch(Select.class);
        Setup.toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Password", 25));

        phone.type("dia_password_edit", "wrong12");
        phone.tap("dia_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("[toast] Wrong hub password.", 5));

        phone.type("dia_password_edit", "abc12");
        phone.tap("dia_ok_image_btn", -1);
        phone.waitFor(1);
        assertTrue(phone.screen(), phone.screen().contains("Password"));
        assertFalse(hub.protocol.received.toString(), hub.protocol.received.toString().contains("a001616263"));

        phone.type("dia_password_edit", "secret1");
        phone.tap("dia_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Next", 10));
    }
}
