package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends HubTest {
    /** Connects to a 3.3.5 hub and takes the update the title bar offers. */
    static void update(Phone phone) throws Exception {
        Setup.toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        // The version notice opens the offer. The two-second wait lets it settle before OK takes
        // the update.
        Setup.await(phone, "Your hub runs firmware 3.3.5.", 25);
        phone.waitFor(2);
        phone.tap("error_ok_image_btn", -1);
    }

    /** A hub older than the firmware the app ships is offered the update and fetches it from the phone. */
    @Test
    public void anOldHubIsUpdated() throws Exception {
        Phone phone = start("3.3.5", "");
        update(phone);
        Setup.await(phone, "The firmware update succeeded.", 10);
        // Some frame sent to the hub must carry a60b.
        assertTrue(hub.protocol.received.toString(), hub.protocol.received.stream().anyMatch(f -> f.contains("a60b")));
    }
}
