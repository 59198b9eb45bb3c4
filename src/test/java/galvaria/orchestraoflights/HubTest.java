package galvaria.orchestraoflights;

import hub.Hub;
import hub.HubProtocol;

import org.junit.After;

import start.Phone;

/**
 * A job run against the hub stand-in on 127.0.0.2, from the launcher on the home Wi-Fi (or
 * another network).
 */
abstract class HubTest {
    protected Hub hub;

    protected Phone start(String version, String password) throws Exception {
        return start(version, password, "Home");
    }

    protected Phone start(String version, String password, String ssid) throws Exception {
        hub = new Hub("127.0.0.2", new HubProtocol(version, password)).start();
        Phone phone = new Phone(ssid);
        phone.launch(Select.class);
        return phone;
    }

    @After
    public void stopHub() throws Exception {
        hub.stop();
    }
}
