package galvaria.orchestraoflights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFailTest extends HubTest {
    /** A hub that cannot fetch the file reports the update failed. */
    @Test
    public void aFailedFetchFailsTheUpdate() throws Exception {
        // 3.3.5 is older than the app's firmware, so the update is offered.
        Phone phone = start("3.3.5", "");
        // The hub is sent to fetch from a port where the file is not served.
        hub.protocol.otaPort = 8081;
        FirmwareUpdateTest.update(phone);
        Setup.await(phone, "The firmware update failed.", 10);
    }
}
