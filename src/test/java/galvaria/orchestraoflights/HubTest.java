package galvaria.orchestraoflights;

import static org.junit.Assert.assertTrue;

import hub.Hub;
import hub.HubProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;

import start.Phone;

/**
 * A job run against the hub stand-in on 127.0.0.2, from the launcher on the home Wi-Fi (or
 * another network).
 */
abstract class HubTest {
    /**
     * Set by start(); stopped after each test.
     */
    protected Hub hub;
    /** What ended the app's worker threads: on a phone, each would have closed the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    protected Phone start(String version, String password) throws Exception {
        return start(version, password, "Home");
    }

    protected Phone start(String version, String password, String ssid) throws Exception {
        // Set before the app starts any threads, so an exception that ends one is recorded rather
        // than lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        hub = new Hub("127.0.0.2", new HubProtocol(version, password)).start();
        Phone phone = new Phone(ssid);
        phone.launch(Select.class);
        return phone;
    }

    @After
    public void stopHub() throws Exception {
        // The hub is stopped before the check, so its port is freed even when the check fails.
        hub.stop();
        assertTrue("the app crashed: " + crashes, crashes.isEmpty());
    }
}
