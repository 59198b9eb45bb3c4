package start;

import galvaria.orchestraoflights.Select;

import hub.Hub;
import hub.HubProtocol;

import support.SupportServer;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the hub stand-in on 127.0.0.2 (and over Bluetooth LE), the support server stand-in
 * on localhost:8099, and the launcher, Select, on a phone whose Wi-Fi is the SSID given
 * (-Dssid), then the steps of the file given (-Dsteps), one a line: tap ID [N], type ID TEXT,
 * touch ID X Y, back, shake, open SCREEN, wait SECONDS, wifi SSID, shot FILE.png. After each step
 * it prints what the screen shows. The hub's firmware version and password come from
 * -Dhub.version and -Dhub.password. start.sh runs it; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // Without the properties the hub runs 3.3.6 and has no password.
        HubProtocol protocol = new HubProtocol(System.getProperty("hub.version", "3.3.6"), System.getProperty("hub.password", ""));
        new Hub("127.0.0.2", protocol).start();
        new SupportServer().start(SupportServer.PORT);
        Phone phone = new Phone(System.getProperty("ssid", "Home"));
        // The Bluetooth path shares this protocol with the Wi-Fi hub, so both see the same state.
        new Radio(protocol);
        phone.launch(Select.class);
        System.out.println(phone.screen());
        // -Dsteps is required; without it the FileReader throws a NullPointerException.
        try (BufferedReader steps = new BufferedReader(new FileReader(System.getProperty("steps")))) {
            for (String line; (line = steps.readLine()) != null; ) {
                // A wifi line splits in two, so an SSID with spaces stays whole. Every other line
                // splits in at most three, so type's TEXT and touch's "X Y" stay together in w[2].
                String[] w = line.trim().split("\\s+", line.trim().startsWith("wifi") ? 2 : 3);
                // A blank line splits to a single empty word and is skipped, like a # comment.
                if (w[0].isEmpty() || w[0].startsWith("#")) {
                    continue;
                }
                phone.seen();
                System.out.println("\n> " + line.trim());
                // A failing step is printed and the run goes on with the next line.
                try {
                    step(phone, w);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                System.out.println(phone.screen());
            }
        }
    }

    private static void step(Phone phone, String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
                // -1 when the line gives no index.
                phone.tap(w[1], w.length > 2 ? Integer.parseInt(w[2]) : -1);
                break;
            case "type":
                phone.type(w[1], w.length > 2 ? w[2] : "");
                break;
            case "open":
                // The name is relative to the app's package and must name an Activity, or
                // asSubclass throws.
                phone.open(Class.forName("galvaria.orchestraoflights." + w[1]).asSubclass(android.app.Activity.class));
                break;
            case "touch":
                // Both coordinates are required; if one is missing, the exception is printed as
                // the step's error.
                String[] xy = w[2].split("\\s+");
                phone.touch(w[1], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "shake":
                phone.shake();
                break;
            case "back":
                phone.back();
                break;
            case "wait":
                phone.waitFor(Double.parseDouble(w[1]));
                break;
            case "wifi":
                // A bare "wifi" line passes null.
                phone.wifi(w.length > 1 ? w[1] : null);
                break;
            case "shot":
                phone.shot(w[1]);
                break;
            default:
                System.out.println("! unknown step " + w[0]);
        }
    }
}
