package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class ManageItemsTest extends HubTest {
    /** A tap binds or unbinds a light; the group is renamed and the name history shows it; a hub that cannot reach the lights refuses a rename. */
    @Test
    public void lightsAndTheGroupName() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toManageItems(phone);

        phone.tap("device_list", 3);
        phone.waitFor(4);
        assertTrue(hub.protocol.received.toString(), hub.protocol.lights.get(3).bound);
        phone.tap("device_list", 0);
        phone.waitFor(4);
        assertFalse(hub.protocol.received.toString(), hub.protocol.lights.get(0).bound);

        phone.tap("set_group_name", -1);
        phone.type("dia_new_name_edit", "Garden");
        phone.tap("dia_ok_image_btn", -1);
        Setup.await(phone, "Group name: Garden", 10);
        assertEquals("Garden", hub.protocol.groupName);
        phone.tap("group_name_history", -1);
        Setup.await(phone, "[GroupNameHistory]", 5);
        assertTrue(phone.screen(), phone.screen().contains("Garden"));
        phone.back();
        Setup.await(phone, "[ManageProducts]", 5);

        hub.protocol.lightsReachable = false;
        phone.tap("set_group_name", -1);
        phone.type("dia_new_name_edit", "Porch");
        phone.tap("dia_ok_image_btn", -1);
        Setup.await(phone, "The group could not be renamed.", 10);
        assertEquals("Garden", hub.protocol.groupName);
    }
}
