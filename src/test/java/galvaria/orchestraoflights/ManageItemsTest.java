package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.Phone;

/** Text is measured as on a phone, so a longer group name lays its row out again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageItemsTest extends HubTest {
    /**
     * A tap binds or unbinds a light; after a scan an empty name is refused with its own message;
     * the group is renamed and the name history shows it; a hub that cannot reach the lights
     * refuses a rename.
     */
    @Test
    public void lightsAndTheGroupName() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toManageItems(phone);

        // Light 3 starts unbound and light 0 bound, so these taps bind one and unbind the other.
        // Each waits four seconds for the hub's answer.
        phone.tap("device_list", 3);
        phone.waitFor(4);
        assertTrue(hub.protocol.received.toString(), hub.protocol.lights.get(3).bound);
        phone.tap("device_list", 0);
        phone.waitFor(4);
        assertFalse(hub.protocol.received.toString(), hub.protocol.lights.get(0).bound);

        // The empty-name check is made after a scan, whose finished dialog must be dismissed
        // first.
        phone.tap("btn_scan", -1);
        Setup.await(phone, "Scanning finished.", 10);
        phone.tap("error_ok_image_btn", -1);
        phone.tap("set_group_name", -1);
        phone.type("dia_new_name_edit", "");
        phone.tap("dia_ok_image_btn", -1);
        // An empty name gets its own message, not the hub's refusal.
        Setup.await(phone, "The name must not be empty", 2);
        phone.tap("error_ok_image_btn", -1);

        phone.tap("set_group_name", -1);
        phone.type("dia_new_name_edit", "Back Garden");
        phone.tap("dia_ok_image_btn", -1);
        Setup.await(phone, "Group name: Back Garden", 10);
        assertEquals("Back Garden", hub.protocol.groupName);
        phone.tap("group_name_history", -1);
        Setup.await(phone, "[GroupNameHistory]", 5);
        // The history lists the new name.
        assertTrue(phone.screen(), phone.screen().contains("Back Garden"));
        phone.back();
        Setup.await(phone, "[ManageProducts]", 5);

        // The hub now refuses renames, so the name set before stays.
        hub.protocol.lightsReachable = false;
        phone.tap("set_group_name", -1);
        phone.type("dia_new_name_edit", "Porch");
        phone.tap("dia_ok_image_btn", -1);
        Setup.await(phone, "The group could not be renamed.", 10);
        assertEquals("Back Garden", hub.protocol.groupName);
    }
}
