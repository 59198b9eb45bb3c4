/*
 * Resets the lights from Manage Items twice: first with the fake hub told its lights are out of
 * reach, which must end in the failure message, then with them reachable, after which the first
 * light is no longer bound.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class ResetLightsTest extends HubTest {
    /** A hub that cannot reach the lights fails the reset; once it can, the lights forget it. */
    @Test
    public void resetTheLightsFromManageItems() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toManageItems(phone);
        phone.tap("btn_reset_lights", -1);
        phone.tap("ok_image_btn", -1);
        Setup.await(phone, "[ResetLights]", 5);

        // Set before the tap, so the hub already refuses when the reset request arrives.
        hub.protocol.lightsReachable = false;
        phone.tap("reset_btn", -1);
        Setup.await(phone, "Resetting the lights failed.", 40);
        phone.tap("error_ok_image_btn", -1);

        hub.protocol.lightsReachable = true;
        phone.waitFor(2);
        phone.tap("reset_btn", -1);
        Setup.await(phone, "The lights were reset.", 40);
        phone.tap("error_ok_image_btn", -1);
        Setup.await(phone, "[ManageProducts]", 5);
        assertFalse(hub.protocol.lights.get(0).bound);
    }
}
