/*
 * Keeps fixed hexadecimal command and reply strings for the hub, each in a private static field
 * returned unchanged by a static getter; nothing here builds, pads or parses messages. Values vary
 * in length (ten, eight or six digits) and in letter case, so any comparison against received text
 * must match both exactly unless it normalises case first.
 */
package Utility;

public class HubAgreement {
    private static String Hub_Password_challenge_failed = "0300a00100";
    private static String Hub_Password_challenge_success = "0300a00101";
    private static String hub_receive = "00b10002";
    private static String hub_setting = "00b10001";
    private static String hub_failed = "00b10000";
    private static String hub_send = "0300b00001";
    private static String hub_send_ethernet = "0300b00002";
    /**
     * This value, hub_super_reset, hub_group_reset and hub_group_list use uppercase hex letters
     * while the rest use lowercase, so a case-sensitive equals between two spellings of the same
     * digits fails.
     */
    private static String hub_openAP = "0200B200";
    private static String hub_reset = "0200af02";
    private static String hub_super_reset = "0200A60C";
    /**
     * hub_hasPassword and hub_askPassword hold the same string, so a received value equal to one
     * also equals the other and cannot tell the two apart.
     */
    private static String hub_hasPassword = "0300a00001";
    private static String hub_hasnoPassword = "0300a00000";
    /**
     * Several six-digit values sit inside longer ones: this one within both challenge results,
     * hub_Version within hub_ask_Version, hub_ask_Name_receive within hub_ask_Name and
     * hub_set_Name within both set-name results, so a contains test matches more than one entry.
     */
    private static String hub_Password_challenge = "00a001";
    private static String hub_askPassword = "0300a00001";
    private static String hub_ota_success = "a60401";
    private static String hub_ota_failed = "a60400";
    private static String hub_Version = "00a602";
    private static String hub_ask_Name = "0200a608";
    private static String hub_ask_Name_receive = "00a608";
    private static String hub_set_Name = "00a607";
    private static String hub_set_Name_success = "0300a60701";
    private static String hub_set_Name_failed = "0300a60700";
    private static String hub_group_reset = "0200A5FF";
    private static String hub_group_list = "0300A50001";
    private static String hub_ask_Version = "0200a602";
    /**
     * These two differ only in the last digit, as do the ota pair and the set-name pair, so checks
     * must compare the full string.
     */
    private static String hub_set_WiFi_success = "a10101";
    private static String hub_set_WiFi_failed = "a10100";
    private static String hub_rssi = "00a60a";


    /**
     * There are no setters, so the values change only by editing this class, even though the
     * fields are not final.
     */
    public static String getHub_askPassword() {
        return hub_askPassword;
    }

    public static String getHub_failed() {
        return hub_failed;
    }

    public static String getHub_hasnoPassword() {
        return hub_hasnoPassword;
    }

    public static String getHub_reset() {
        return hub_reset;
    }

    public static String getHub_ask_Version() {
        return hub_ask_Version;
    }

    public static String getHub_hasPassword() {
        return hub_hasPassword;
    }

    public static String getHub_Password_challenge() {
        return hub_Password_challenge;
    }

    public static String getHub_receive() {
        return hub_receive;
    }

    public static String getHub_send() {
        return hub_send;
    }

    public static String getHub_send_ethernet() {
        return hub_send_ethernet;
    }

    public static String getHub_openAP() {
        return hub_openAP;
    }

    public static String getHub_ota_success() {
        return hub_ota_success;
    }

    public static String getHub_Password_challenge_failed() {
        return Hub_Password_challenge_failed;
    }

    public static String getHub_ota_failed() {
        return hub_ota_failed;
    }

    public static String getHub_Password_challenge_success() {
        return Hub_Password_challenge_success;
    }

    public static String getHub_setting() {
        return hub_setting;
    }

    public static String getHub_Version() {
        return hub_Version;
    }

    public static String getHub_set_Name() {
        return hub_set_Name;
    }

    public static String getHub_ask_Name() {
        return hub_ask_Name;
    }

    public static String getHub_ask_Name_receive() {
        return hub_ask_Name_receive;
    }

    public static String getHub_set_Name_failed() {
        return hub_set_Name_failed;
    }

    public static String getHub_set_Name_success() {
        return hub_set_Name_success;
    }

    public static String getHub_set_WiFi_success() {
        return hub_set_WiFi_success;
    }

    public static String getHub_set_WiFi_failed() {
        return hub_set_WiFi_failed;
    }

    public static String getHub_rssi() {
        return hub_rssi;
    }

    public static String getHub_group_reset() {
        return hub_group_reset;
    }

    public static String getHub_group_list(){ return hub_group_list; }

    public static String getHub_super_reset(){ return hub_super_reset; }
}
