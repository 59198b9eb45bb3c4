/*
 * Opens the hub connection page from page 3 and checks its signal icon as the hub's reported RSSI
 * and Ethernet flag change. It then checks that back returns to the shake page with a sensor
 * listener registered again.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class HubConnectionTest extends HubTest {
    /**
     * Waits 6 s, longer than one 5 s poll, so the icon reflects the latest value. It then returns
     * the resource id the icon's drawable was created from.
     */
    private static int signal(Phone phone) throws Exception {
        phone.waitFor(6);
        return shadowOf(((ImageView) phone.find("rssi_imageView")).getDrawable()).getCreatedFromResId();
    }

    /** The signal the hub reports, polled every 5 s: full, medium, weak, Ethernet; back returns to the shake page, listening again. */
    @Test
    public void signalLevels() throws Exception {
        Phone phone = start("3.3.6", "");
        Setup.toPage(phone, 3);
        phone.tap("hub_image", -1);
        Setup.await(phone, "[HubConnection]", 3);

        // No RSSI has been set on the hub yet at this point.
        assertEquals(R.drawable.wifi_singal_full, signal(phone));
        hub.protocol.rssi = -65;
        assertEquals(R.drawable.wifi_singal_medium, signal(phone));
        hub.protocol.rssi = -80;
        assertEquals(R.drawable.wifi_singal_low, signal(phone));
        assertTrue(phone.screen(), phone.screen().contains("The signal is weak."));
        hub.protocol.ethernet = true;
        // The returned icon is ignored here, because with Ethernet the icon is hidden.
        signal(phone);
        assertTrue(phone.screen(), phone.screen().contains("Ethernet connected"));
        assertEquals(View.INVISIBLE, phone.find("rssi_imageView").getVisibility());

        phone.back();
        Setup.await(phone, "[ShakeFunction]", 3);
        SensorManager sensors = (SensorManager) phone.activity().getSystemService(Context.SENSOR_SERVICE);
        // A registered listener shows that shake detection is running again.
        assertTrue(shadowOf(sensors).getListeners().size() > 0);
    }
}
