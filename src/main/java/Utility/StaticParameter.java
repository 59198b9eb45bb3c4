package Utility;

/**
 * Constants shared between the link classes.
 */
public class StaticParameter {

    /**
     * Where WifiEvent's TCP connection attempt stands; a second attempt is refused while one is
     * connecting.
     */
    public enum ConnectionProcess {
        /**
         * Disconnected means no attempt is running, so a new one may start.
         */
        ConnectionProcessConnecting, ConnectionProcessDisconnected
    }
}
