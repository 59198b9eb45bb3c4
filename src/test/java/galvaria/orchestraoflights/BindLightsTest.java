package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hub.HubProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class BindLightsTest extends HubTest {
    /**
     * The unbound lights start picked, one whose IMEI holds the list's command code too; a tap
     * unpicks one, Bind all binds the rest and turns them on.
     */
    @Test
    public void bindAllBindsThePickedLights() throws Exception {
        Phone phone = start("3.3.6", "");
        hub.protocol.lights.add(new HubProtocol.Light(140, "a5000005", false));
        Setup.toBindYourLights(phone);
        Setup.await(phone, "Light type 140", 25);
        // Dismisses the dialog that names the unknown light type.
        phone.tap("error_ok_image_btn", -1);
        // Row 2 is the light checked unbound below; rows 3 and 4 stay picked.
        phone.tap("device_list", 2);
        phone.tap("btn_bind_all", -1);
        Setup.await(phone, "[MainMenu]", 15);
        assertFalse(hub.protocol.received.toString(), hub.protocol.lights.get(2).bound);
        assertTrue(hub.protocol.received.toString(), hub.protocol.lights.get(3).bound);
        assertTrue(hub.protocol.received.toString(), hub.protocol.lights.get(4).bound);
        // status[31] at 1 means Bind all also turned the lights on.
        assertEquals(1, hub.protocol.status[31]);
    }
}
