package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import hub.HubProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class NewHubSilentTest {

    /** A hub that never answers the version request is given up after the polling rounds. */
    @Test
    public void aHubThatNeverAnswersIsGivenUp() throws Exception {
        HubProtocol hub = new HubProtocol("5.0.1", "");
        // The hub records frames but never answers them.
        hub.mute = true;
        Phone phone = Setup.toConnectHubNew(hub);
        phone.tap("img_wifi", -1);
        // Twenty seconds covers every polling round.
        assertTrue(phone.screen(), phone.waitForText("Could not connect to the hub.", 20));
        // The version request was sent, so the give-up follows silence, not a failure to send.
        assertTrue(hub.received.toString(), hub.received.contains("0200a602"));
    }
}
