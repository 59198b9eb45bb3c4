package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import hub.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFailTest {
    private Hub hub;

    @After
    public void stopHub() throws Exception {
        hub.stop();
    }

    /** A hub that cannot fetch the file reports the update failed. */
    @Test
    public void aFailedFetchFailsTheUpdate() throws Exception {
        hub = Setup.hub("3.3.5", "");
        hub.protocol.otaPort = 8081;
        Phone phone = new Phone("Home");
        phone.launch(Select.class);
        Setup.toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        Setup.await(phone, "Your hub runs firmware 3.3.5.", 25);
        phone.waitFor(2);
        phone.tap("error_ok_image_btn", -1);
        Setup.await(phone, "The firmware update failed.", 10);
        assertTrue(hub.protocol.received.toString(), hub.protocol.received.stream().anyMatch(f -> f.contains("a60b")));
    }
}
