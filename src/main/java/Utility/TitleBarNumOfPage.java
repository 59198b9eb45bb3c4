package Utility;

/**
 * Page ids of the screens, handed to TitleBar and kept in Structdisplay.nowPage. TitleBar and
 * WifiEvent compare them by range: the set-up pages lie between SELECT (2) and SetupConnected
 * (5.1), SetupTips..SETTING go back to Select, and the seven main-menu pages lie in
 * (MAINMENU, CUSTOMAUDIO], in MainMenu's tile order.
 */
public class TitleBarNumOfPage {

    /**
     * Pages are compared by range, not only by equality. A new page needs a value inside its
     * group's range, or it is sent back elsewhere.
     */
    public static double getLEGAL() {
        return 1.0;
    }

    public static double getSELECT() {
        return 2.0;
    }

    /**
     * Start of the SetupTips..SETTING span, whose pages go back to Select.
     */
    public static double getSetupTips() {
        return 3.0;
    }

    public static double getSetupRed() {
        return 3.1;
    }

    public static double getSetupOolWifi() {
        return 3.2;
    }

    public static double getSetupConnect() {
        return 4.0;
    }

    public static double getSetupNext() {
        return 4.1;
    }

    public static double getSetupWifilist() {
        return 5.0;
    }

    /**
     * Upper end of the set-up range. BindYourLights (5.2) and SETTING (5.3) lie just above it.
     */
    public static double getSetupConnected() {
        return 5.1;
    }

    public static double getBindYourLights() {
        return 5.2;
    }

    public static double getSETTING() {
        return 5.3;
    }

    public static double getMAINMENU() {
        return 6.0;
    }

    public static double getPRESETCOLOR() {
        return 6.1;
    }

    public static double getPRESETLIGHTSHOW() {
        return 6.2;
    }

    public static double getCUSTOMCOLOR() {
        return 6.3;
    }

    public static double getSHAKE() {
        return 6.4;
    }

    public static double getSONGSELECTION() {
        return 6.5;
    }

    public static double getTIMER() {
        return 6.6;
    }

    /**
     * Upper end, included, of the main-menu range. A page added after it falls outside unless the
     * bound moves.
     */
    public static double getCUSTOMAUDIO() {
        return 6.7;
    }

    public static double getMANAGEITEM() {
        return 7.0;
    }

    public static double getResetLights() {
        return 7.1;
    }

    public static double getGroupNameHistory() {
        return 7.2;
    }

    public static double getBindYourLightsReset() {
        return 7.3;
    }

    public static double getReportAProblem() {
        return 8.0;
    }

    public static double getHubConnection() {
        return 8.1;
    }

    public static double getHubTutorial() {
        return 8.2;
    }

    public static double getHubGuide() {
        return 8.3;
    }

    public static double getHubFaq() {
        return 8.4;
    }
}
