package galvaria.orchestraoflights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

import Struct.Structdisplay;

@RunWith(RobolectricTestRunner.class)
public class ColorWheelTest extends HubTest {
    /** The wheel's position comes from the hub, and the wheel shows; a touch on it sends its colour. */
    @Test
    public void aTouchOnTheWheelSendsItsColour() throws Exception {
        Phone phone = start("3.3.6", "");
        // Both are set before the page opens, so the page's first status read brings them in.
        hub.protocol.status[27] = 30;
        hub.protocol.status[30] = 100;
        Setup.toPage(phone, 2);
        // 30 is the x position from status[27].
        assertEquals(30, Structdisplay.getStructdisplay().getColor_wheel_x());
        assertTrue(phone.screen(), phone.find("color_wheel").isShown());

        phone.touch("color_wheel", 0.5f, 0.5f);
        // Gives the colour frame a second to reach the hub.
        phone.waitFor(1);
        // The placeholder wheel is all #E04080, sent at the hub's full brightness.
        assertArrayEquals(hub.protocol.received.toString(), new int[]{0xFF, 0x49, 0x92}, Arrays.copyOfRange(hub.protocol.status, 13, 16));
    }
}
