/*
 * Checks the theme list against slots 11 and 12 of the fake hub's status: the row for the hub's
 * value is marked on opening, a tapped row changes slot 11, and after the effect button a tapped
 * row changes slot 12.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class PresetColorsTest extends HubTest {
    private static boolean marked(Phone phone, int row) {
        ListView list = (ListView) phone.find("theme_list");
        // ListView only holds views for its visible rows, so the row is shifted by the first
        // visible position; a row scrolled out of view gives null here.
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.item_image_text).isSelected();
    }

    /** The hub's theme is marked; a tapped theme, then a tapped effect, reach the hub. */
    @Test
    public void themesAndEffects() throws Exception {
        Phone phone = start("3.3.6", "");
        hub.protocol.status[11] = 7;
        Setup.toPage(phone, 0);
        assertTrue(phone.screen(), marked(phone, 2));

        phone.tap("theme_list", 3);
        phone.waitFor(1);
        assertEquals(8, hub.protocol.status[11]);
        phone.tap("effectButton", -1);
        Setup.await(phone, "Twinkle", 3);
        phone.tap("theme_list", 2);
        phone.waitFor(1);
        assertEquals(2, hub.protocol.status[12]);
        assertTrue(marked(phone, 2));
    }
}
