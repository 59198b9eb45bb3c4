package Wifi;

/**
 * The Interface TCPListener.
 */
public interface TCPListener {

    /**
     * Called when a new TCP message is received.
     */
    public void onTCPMessageReceived(int serverID, String message);



    /**
     * Called when the TCP connection status changes.
     */
    public void onTCPConnectionStatusChanged(boolean isConnectedNow);
}
