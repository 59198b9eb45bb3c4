/*
 * Starts the Select activity and checks the labels of its four menu entries.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    @Test
    public void startsWithItsFourEntries() {
        // setup() drives the activity through create, start and resume, so its views exist and
        // hold their texts.
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        // getText gives a CharSequence, so it is turned into a String before the comparison.
        assertEquals("Set Up", ((TextView) select.findViewById(R.id.set_up_textView)).getText().toString());
        assertEquals("Main Menu", ((TextView) select.findViewById(R.id.main_menu_textView)).getText().toString());
        assertEquals("Manage Items", ((TextView) select.findViewById(R.id.manage_items_textView)).getText().toString());
        assertEquals("Settings", ((TextView) select.findViewById(R.id.setting_textView)).getText().toString());
    }
}
