/*
 * Gives the hub an empty light list and follows the reset offer through to the reset page. It then
 * checks that the reset frame reaches the hub and that the user returns to BindYourLights.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class BindLightsResetTest extends HubTest {
    /** A hub that sees no lights offers the reset; after it the user is back at BindYourLights. */
    @Test
    public void anEmptyListOffersTheReset() throws Exception {
        Phone phone = start("3.3.6", "");
        // The list is cleared before navigating, so the first light query already finds nothing.
        hub.protocol.lights.clear();
        Setup.toBindYourLights(phone);
        Setup.await(phone, "No lights were found. Reset the lights now?", 30);
        phone.tap("ok_image_btn", -1);
        Setup.await(phone, "[BindYourLightsReset]", 5);
        phone.tap("reset_btn", -1);
        // The reset gets up to 40 s to report back.
        Setup.await(phone, "The lights were reset.", 40);
        // The hub must have received this exact hex frame.
        assertTrue(hub.protocol.received.contains("0200a60c"));
        phone.tap("error_ok_image_btn", -1);
        Setup.await(phone, "[BindYourLights]", 5);
    }
}
