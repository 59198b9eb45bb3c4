/*
 * Types on times into the timer dialog to trigger each of its checks, then enters a valid 7:30,
 * and starts and stops the timer, checking slots 16 to 18 of the fake hub's status and the switch
 * icon.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class TimerTest extends HubTest {
    private static final String HOUR = "dia_LinearLayout/1/1", MINUTE = "dia_LinearLayout/2/1";
    /**
     * Types both fields and taps OK without waiting; a refused entry leaves the dialog open for
     * the next call.
     */
    private static void ok(Phone phone, String hour, String minute) {
        phone.type(HOUR, hour);
        phone.type(MINUTE, minute);
        phone.tap("dia_timer_ok_image_btn", -1);
    }

    /** The on time typed in the dialog (its checks first), then start and stop, reach the hub. */
    @Test
    public void setStartAndStopTheTimer() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 5);
        phone.tap("timer_relativelayout/1/0/1/1", -1);
        ok(phone, "13", "30");
        assertEquals("The hour must be from 1 to 12.", ShadowToast.getTextOfLatestToast());
        ok(phone, "7", "60");
        assertEquals("The minute must be from 0 to 59.", ShadowToast.getTextOfLatestToast());
        // The hour is valid, so only the minute can fail, here because it is not a number.
        ok(phone, "7", "x");
        assertEquals("Please enter numbers only.", ShadowToast.getTextOfLatestToast());
        ok(phone, "7", "30");
        phone.waitFor(1);

        phone.tap("start_timer_btn", -1);
        phone.waitFor(2);
        assertEquals(1, hub.protocol.status[16]);
        // The typed 7 reaches the hub as 19, that is 7 + 12, while the minute 30 passes unchanged.
        assertEquals(19, hub.protocol.status[17]);
        assertEquals(30, hub.protocol.status[18]);
        ImageView sign = (ImageView) phone.find("switch_sign_img");
        assertEquals(R.drawable.ool_pw_button_on, shadowOf(sign.getDrawable()).getCreatedFromResId());

        phone.tap("stop_timer_btn", -1);
        phone.waitFor(2);
        assertEquals(0, hub.protocol.status[16]);
        assertEquals(R.drawable.ool_pw_button_off, shadowOf(sign.getDrawable()).getCreatedFromResId());
    }
}
