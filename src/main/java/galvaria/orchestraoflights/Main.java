package galvaria.orchestraoflights;

import Wifi.WifiEvent;

/**
 * Raw writes to the hub.
 */
public class Main {

    /**
     * Sends the bytes as they are to the hub over the link the app holds.
     */
    public static void MasterWrite(byte[] data) {
        // No framing or check is added, so the caller builds the whole frame.
        WifiEvent.StraightSentControl(data);
    }
}
