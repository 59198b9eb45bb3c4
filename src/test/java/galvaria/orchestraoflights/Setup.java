package galvaria.orchestraoflights;

import hub.Hub;
import hub.HubProtocol;

import start.Phone;

/**
 * The hub stand-in on 127.0.0.2 and the user's way from Select to ConnectHub, for the tests.
 */
class Setup {

    static Hub hub(String version, String password) throws Exception {
        return new Hub("127.0.0.2", new HubProtocol(version, password)).start();
    }

    /** Select -> Set up (the first-run notice) -> tips -> old hub -> WiFiSetUp -> ConnectHub. */
    static void toConnectHub(Phone phone) {
        toHubChoice(phone);
        phone.tap("img_oldhub", -1);
        phone.tap("btn_next", -1);
        phone.tap("btn_next", -1);
    }

    /** Select -> Set up (the first-run notice) -> tips -> new hub -> ConnectHubNew. */
    static void toConnectHubNew(Phone phone) {
        toHubChoice(phone);
        phone.tap("img_newhub", -1);
        phone.tap("btn_next", -1);
    }

    private static void toHubChoice(Phone phone) {
        phone.tap("set_up_textView", -1);
        phone.tap("button1", -1);
        phone.tap("btn_next", -1);
    }

    /** From Select, sets up the hub on the phone's Wi-Fi and opens the main menu. */
    static void connected(Phone phone) throws Exception {
        toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        if (!phone.waitForText("[WiFiIndicatePage]", 25)) {
            throw new AssertionError(phone.screen());
        }
        phone.tap("indicate_ok_btn", -1);
        phone.waitForText("[MainMenu]", 5);
    }
}
