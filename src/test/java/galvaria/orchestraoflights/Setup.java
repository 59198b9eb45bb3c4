package galvaria.orchestraoflights;

import hub.HubProtocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import start.Phone;
import start.Radio;

/**
 * The user's ways from Select to the screens the tests start from.
 */
class Setup {
    /** The hub's own access point, by the name WifiEvent.isSSIDOOL looks for. */
    static final String HUB_AP = "Orchestra of Lights 01";

    /** Select -> Set up (the first-run notice) -> tips -> old hub -> WiFiSetUp -> ConnectHub. */
    static void toConnectHub(Phone phone) {
        toHubChoice(phone);
        phone.tap("img_oldhub", -1);
        phone.tap("btn_next", -1);
        phone.tap("btn_next", -1);
    }

    /** A new hub in Bluetooth LE range of the phone; from Select -> Set up -> tips -> new hub -> ConnectHubNew. */
    static Phone toConnectHubNew(HubProtocol hub) throws Exception {
        Phone phone = new Phone("Home");
        // The hub is put in range before the app starts, so the first scan can find it.
        new Radio(hub);
        phone.launch(Select.class);
        toHubChoice(phone);
        phone.tap("img_newhub", -1);
        phone.tap("btn_next", -1);
        return phone;
    }

    private static void toHubChoice(Phone phone) {
        phone.tap("set_up_textView", -1);
        // button1 dismisses the first-run notice.
        phone.tap("button1", -1);
        phone.tap("btn_next", -1);
    }

    /**
     * From Select, on the hub's own access point: ConnectHub, then WifiList, where the hub is sent
     * the home network; back on the home Wi-Fi, WiFiIndicatePage leads on to BindYourLights.
     */
    static void toBindYourLights(Phone phone) throws Exception {
        toConnectHub(phone);
        // The phone joins the hub's access point before ConnectHub goes on, because that step
        // expects this network.
        phone.wifi(HUB_AP);
        phone.tap("hub_ok_btn", -1);
        // Up to 25 s for the hub to be reached.
        await(phone, "Next", 25);
        phone.tap("hub_ok_btn", -1);
        // Waits until the hub's network list has arrived.
        await(phone, "Cafe", 10);
        sendHomeWifi(phone);
        await(phone, "The hub joined your Wi-Fi.", 5);
        phone.tap("error_ok_image_btn", -1);
        // The phone is moved back to the home network before confirming, as WiFiIndicatePage
        // expects.
        phone.wifi("Home");
        phone.tap("indicate_ok_btn", -1);
        await(phone, "[BindYourLights]", 5);
    }

    /** On WifiList with the hub's networks: picks the first, Home, and sends it with its password. */
    static void sendHomeWifi(Phone phone) {
        // Dismisses the notice WifiList shows once the list has arrived.
        phone.tap("error_ok_image_btn", -1);
        // Row 0 is Home in the hub's list.
        phone.tap("wifi_list", 0);
        phone.tap("okButton", -1);
        phone.type("dia_password_edit", "secret123");
        phone.tap("dia_ok_image_btn", -1);
    }

    /** Waits for the text on the screen, or fails showing the screen. */
    static void await(Phone phone, String text, double seconds) throws Exception {
        // The screen is included so a failed wait shows where the app stopped.
        if (!phone.waitForText(text, seconds)) {
            throw new AssertionError("no \"" + text + "\" on " + phone.screen());
        }
    }

    /** From Select, sets up the hub and opens Manage items with the hub's lights listed. */
    static void toManageItems(Phone phone) throws Exception {
        connected(phone);
        // The back arrow leads from the main menu to Select.
        phone.tap("about_image", -1);
        phone.tap("manage_items_textView", -1);
        await(phone, "Light type 140", 10);
    }

    /** From Select, sets up the hub and opens the main menu's page at this tile. */
    static void toPage(Phone phone, int tile) throws Exception {
        connected(phone);
        phone.tap("main_menu_linearlayout", tile);
        // Two seconds let the page fill in from the hub before tests read it.
        phone.waitFor(2);
    }

    /**
     * From Select, sets up the hub on the phone's Wi-Fi and opens the main menu. While the app
     * searches, another device's datagram reaches its discovery port.
     */
    static void connected(Phone phone) throws Exception {
        toConnectHub(phone);
        phone.tap("hub_ok_btn", -1);
        // The datagram comes from another loopback address, so it is not the hub's answer. The
        // search must still reach WiFiIndicatePage.
        try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
            other.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, new InetSocketAddress("127.0.0.1", 8088)));
        }
        await(phone, "[WiFiIndicatePage]", 25);
        phone.tap("indicate_ok_btn", -1);
        await(phone, "[MainMenu]", 5);
    }
}
