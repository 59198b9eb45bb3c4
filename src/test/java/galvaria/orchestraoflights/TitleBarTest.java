/*
 * Toggles the hub's power twice from the title bar of the page at tile 1, checking slot 31 of the
 * fake hub's status and the icon each time, then goes back to the main menu and turns the hub's
 * Bluetooth on there through slot 32.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class TitleBarTest extends HubTest {
    private static int icon(Phone phone, String id) {
        // The shadow gives the resource id that the icon's drawable was loaded from.
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    /** Power and hub Bluetooth toggle on the hub and in the icons; the back arrow returns to the main menu. */
    @Test
    public void powerBluetoothAndBack() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 1);

        phone.tap("power_image", -1);
        phone.waitFor(1);
        assertEquals(0, hub.protocol.status[31]);
        assertEquals(R.drawable.ool_off, icon(phone, "power_image"));
        phone.tap("power_image", -1);
        phone.waitFor(1);
        assertEquals(1, hub.protocol.status[31]);
        assertEquals(R.drawable.ool_on, icon(phone, "power_image"));

        phone.tap("about_image", -1);
        Setup.await(phone, "[MainMenu]", 3);
        phone.tap("bluetooth_image", -1);
        phone.waitFor(1);
        assertEquals(1, hub.protocol.status[32]);
        assertEquals(R.drawable.p15_bticon_on, icon(phone, "bluetooth_image"));
    }
}
