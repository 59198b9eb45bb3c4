/*
 * Sets, changes and removes the hub password through the dialog on the manage page. Each time it
 * checks the password the hub holds, and at the end it checks the password saved for the hub.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;

import Struct.StructState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class HubPasswordSettingTest extends HubTest {
    /**
     * A null current leaves the current-password field untouched, as when no password is set yet.
     * The 2 s wait lets the frame reach the hub before the caller checks it.
     */
    private static void passwords(Phone phone, String current, String password, String confirm) throws Exception {
        phone.tap("btn_set_password", -1);
        if (current != null) {
            phone.type("dia_current_password_edit", current);
        }
        phone.type("dia_password_edit", password);
        phone.type("dia_confirm_password_edit", confirm);
        phone.tap("dia_password_ok_image_btn", -1);
        phone.waitFor(2);
    }

    /**
     * Set, change and remove, the removal kept for the app's next start; a confirmation that
     * differs and a wrong current password are refused.
     */
    @Test
    public void setChangeAndRemoveTheHubPassword() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toManageItems(phone);

        // The confirmation differs, so the message is shown and the hub's password stays empty.
        passwords(phone, null, "pass12", "pass13");
        Setup.await(phone, "both entries must match", 3);
        phone.tap("error_ok_image_btn", -1);
        phone.back();
        assertEquals("", hub.protocol.password);

        passwords(phone, null, "pass12", "pass12");
        assertEquals("pass12", hub.protocol.password);
        // With a password set, the button's label becomes Change Password.
        Setup.await(phone, "Change Password", 3);

        // A wrong current password gives the same message as a mismatch, and the hub keeps pass12.
        passwords(phone, "wrong1", "pass34", "pass34");
        Setup.await(phone, "both entries must match", 3);
        phone.tap("error_ok_image_btn", -1);
        phone.back();
        assertEquals("pass12", hub.protocol.password);

        passwords(phone, "pass12", "pass34", "pass34");
        assertEquals("pass34", hub.protocol.password);

        // Empty new and confirm entries remove the password.
        passwords(phone, "pass34", "", "");
        assertEquals("", hub.protocol.password);
        // The saved hubs are reloaded through the activity, and the first hub's saved password is
        // looked up. An empty result shows that the removal was stored.
        StructState saved = StructState.getStructState();
        saved.load_hubs_parameter(phone.activity());
        assertEquals("", saved.search_Hub(saved.getHub_mac1()));
    }
}
