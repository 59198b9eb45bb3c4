/*
 * Taps the fourth show on page 1, then checks the hub's status bytes and the frame drawn around
 * the tapped show.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class LightShowTest extends HubTest {
    @Test
    public void aTappedShowRunsFramed() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 1);
        // Index 3 is the fourth child, and both status bytes below read 4, one more than the
        // index.
        phone.tap("light_show_linearlayout", 3);
        phone.waitFor(1);
        assertEquals(4, hub.protocol.status[11]);
        assertEquals(4, hub.protocol.status[12]);
        ViewGroup shows = (ViewGroup) phone.find("light_show_linearlayout");
        // A LayerDrawable background marks the framed show, while the first show keeps a plain
        // one.
        assertTrue(shows.getChildAt(3).getBackground() instanceof LayerDrawable);
        assertFalse(shows.getChildAt(0).getBackground() instanceof LayerDrawable);
    }
}
