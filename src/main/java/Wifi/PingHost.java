/*
 * Checks internet reachability by opening and closing a TCP connection to a fixed public host on
 * port 443 on a background thread. It then reports the result as a broadcast intent whose action
 * ends in SUCCESS or FAILED. The static helpers read the active network from ConnectivityManager,
 * and Ping holds the measured values.
 */
package Wifi;

import Utility.LOG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Socket;

public class PingHost {

    private String TAG = "Ping";
    private Activity activity;

    public PingHost(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clearing the process binding lets later sockets use the default network instead of one bound
     * earlier. A device without a mobile radio has no mobile network info and keeps its binding.
     */
    public void clearProcessForMobile() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
            cm.bindProcessToNetwork(null);
    }

    public void ping() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The intent starts with the FAILED action, so the broadcast still goes out with
                // it when no network is active.
                Intent intent = new Intent("BROADCAST_ACTION_NETWORK_PING_FAILED");
                Ping pingInfo = new Ping();
                if (isNetworkConnected(activity)) {
                    pingInfo.net = getNetworkType(activity);
                    try {
                        long startTime = System.currentTimeMillis();
                        // Both times are read back to back, so dns is the gap between two clock
                        // reads and usually 0. cnt covers clearing the binding, the name lookup,
                        // the TCP connect and the close.
                        long connectStartTime = System.currentTimeMillis();
                        clearProcessForMobile();
                        Socket socket = new Socket("amazon.com", 443);
                        socket.close();
                        long endTime = System.currentTimeMillis();
                        pingInfo.dns = (int) (connectStartTime - startTime);
                        pingInfo.cnt = (int) (endTime - connectStartTime);
                        pingInfo.host = socket.getInetAddress().getHostName();
                        pingInfo.ip = socket.getInetAddress().getHostAddress();
                        LOG.i("PingDebug", "Ping 64 " + pingInfo.cnt);
                        // A measured time of 0 ms counts as failure, as does any exception from
                        // the connection.
                        if (pingInfo.cnt > 0) {
                            intent.setAction("BROADCAST_ACTION_NETWORK_PING_SUCCESS");
                            LOG.i("PingDebug", "NETWORK_PING_SUCCESS ");
                        } else {
                            intent.setAction("BROADCAST_ACTION_NETWORK_PING_FAILED");
                            LOG.i("PingDebug", "NETWORK_PING_FAILED ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        intent.setAction("BROADCAST_ACTION_NETWORK_PING_FAILED");
                    }
                }
                // The broadcast carries a receiver permission, so only receivers holding it get
                // the result.
                activity.sendBroadcast(intent, "com.gemmy.orchestraoflights");
            }
        });
        t.start();
    }


    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Returns null when there is no active network.
        return ni != null ? ni.getTypeName() : null;
    }

    /**
     * The fields keep their defaults (NO_CONNECTION, empty strings and Integer.MAX_VALUE) until
     * ping overwrites them.
     */
    public static class Ping {
        public String net = "NO_CONNECTION";
        public String host = "";
        public String ip = "";
        public int dns = Integer.MAX_VALUE;
        public int cnt = Integer.MAX_VALUE;

        @Override
        public String toString() {
            return "Ping{" +
                    "net='" + net + '\'' +
                    ", host='" + host + '\'' +
                    ", ip='" + ip + '\'' +
                    ", dns=" + dns +
                    ", cnt=" + cnt +
                    '}';
        }
    }
}
