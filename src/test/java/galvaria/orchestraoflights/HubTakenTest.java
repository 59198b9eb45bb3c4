/*
 * Marks the hub as taken by another phone. It then checks that the app reports it could not
 * connect and sends the hub nothing.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class HubTakenTest extends HubTest {
    /** A hub that another phone holds (discovery status 03) is not connected to. */
    @Test
    public void aHubTakenByAnotherPhoneIsLeftAlone() throws Exception {
        Phone phone = start("3.3.6", "");
        hub.protocol.taken = true;
        Setup.toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Could not connect to the hub.", 25));
        // An empty list means that not a single frame reached the hub.
        assertTrue(hub.protocol.received.toString(), hub.protocol.received.isEmpty());
    }
}
