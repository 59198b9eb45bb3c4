package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hub.HubProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import start.Radio;

@RunWith(RobolectricTestRunner.class)
public class NewHubSetUpTest {

    @Test
    public void theHubJoinsTheHomeWifiOverBluetooth() throws Exception {
        HubProtocol hub = new HubProtocol("5.0.1", "");
        Phone phone = new Phone("Home");
        new Radio(hub);
        phone.launch(Select.class);
        Setup.toConnectHubNew(phone);
        phone.tap("img_wifi", -1);
        assertTrue(phone.screen(), phone.waitForText("Next", 10));
        phone.tap("hub_next_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("Cafe", 12));
        phone.tap("error_ok_image_btn", -1);
        phone.tap("wifi_list", 0);
        phone.tap("okButton", -1);
        phone.type("dia_password_edit", "secret123");
        phone.tap("dia_ok_image_btn", -1);
        assertTrue(phone.screen(), phone.waitForText("[WiFiIndicatePage]", 5));
        assertEquals("Home", hub.joinedSsid);
    }
}
