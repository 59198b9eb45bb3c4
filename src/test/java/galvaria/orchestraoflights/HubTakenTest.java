package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import hub.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class HubTakenTest {
    private Hub hub;

    @After
    public void stopHub() throws Exception {
        hub.stop();
    }

    /** A hub that another phone holds (discovery status 03) is not connected to. */
    @Test
    public void aHubTakenByAnotherPhoneIsLeftAlone() throws Exception {
        hub = Setup.hub("3.3.6", "");
        hub.protocol.taken = true;
        Phone phone = new Phone("Home");
        phone.launch(Select.class);
        Setup.toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Could not connect to the hub.", 25));
        assertTrue(hub.protocol.received.toString(), hub.protocol.received.isEmpty());
    }
}
