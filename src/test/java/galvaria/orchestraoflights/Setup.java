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

    /**
     * From Select, on the hub's own access point: ConnectHub, then WifiList, where the hub is sent
     * the home network; back on the home Wi-Fi, WiFiIndicatePage leads on to BindYourLights.
     */
    static void toBindYourLights(Phone phone) throws Exception {
        toConnectHub(phone);
        phone.wifi("Orchestra of Lights 01");
        phone.tap("hub_ok_btn", -1);
        await(phone, "Next", 25);
        phone.tap("hub_ok_btn", -1);
        await(phone, "Cafe", 10);
        phone.tap("error_ok_image_btn", -1);
        phone.tap("wifi_list", 0);
        phone.tap("okButton", -1);
        phone.type("dia_password_edit", "secret123");
        phone.tap("dia_ok_image_btn", -1);
        await(phone, "The hub joined your Wi-Fi.", 5);
        phone.tap("error_ok_image_btn", -1);
        phone.wifi("Home");
        phone.tap("indicate_ok_btn", -1);
        await(phone, "[BindYourLights]", 5);
    }

    /** Waits for the text on the screen, or fails showing the screen. */
    static void await(Phone phone, String text, double seconds) throws Exception {
        if (!phone.waitForText(text, seconds)) {
            throw new AssertionError("no \"" + text + "\" on " + phone.screen());
        }
    }

    /** From Select, sets up the hub and opens Manage items with the hub's lights listed. */
    static void toManageItems(Phone phone) throws Exception {
        connected(phone);
        phone.tap("about_image", -1);
        phone.tap("manage_items_textView", -1);
        await(phone, "Light type 140", 10);
    }

    /** From Select, sets up the hub and opens the main menu's page at this tile. */
    static void toPage(Phone phone, int tile) throws Exception {
        connected(phone);
        phone.tap("main_menu_linearlayout", tile);
        phone.waitFor(2);
    }

    /** From Select, sets up the hub on the phone's Wi-Fi and opens the main menu. */
    static void connected(Phone phone) throws Exception {
        toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        await(phone, "[WiFiIndicatePage]", 25);
        phone.tap("indicate_ok_btn", -1);
        await(phone, "[MainMenu]", 5);
    }
}
