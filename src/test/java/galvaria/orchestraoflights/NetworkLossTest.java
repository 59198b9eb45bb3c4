/*
 * Runs without any hub. Dropping every network while the tutorial is open must bring the app back
 * to the launcher.
 */
package galvaria.orchestraoflights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class NetworkLossTest {

    @Test
    public void losingEveryNetworkReturnsToTheLauncher() throws Exception {
        Phone phone = new Phone("Home");
        phone.launch(Select.class);
        phone.tap("setting_textView", -1);
        phone.tap("tutorial_textView", -1);
        Setup.await(phone, "[Tutorial]", 2);
        // A null SSID leaves the phone on no network at all.
        phone.wifi(null);
        Setup.await(phone, "[Select]", 2);
    }
}
