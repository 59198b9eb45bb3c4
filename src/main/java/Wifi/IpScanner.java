/*
 * Finds devices on the phone's local IPv4 /24 subnet in two ways, each on its own background
 * thread. startScan probes every host address from .1 to .254, then reads the kernel ARP table and
 * hands a hardware-address-to-IP map to the scan listener on the main thread. startBroadcast sends
 * a UDP packet to the subnet's .255 address on port 8087 and waits for replies. A reply equal to
 * hub_receive records that sender's IP through WifiEvent. Both methods derive the subnet from
 * getHostIP and return without doing anything when it finds no address.
 */
package Wifi;

import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.StringUtils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpScanner {
    /**
     * Bound to the main looper so execCatForArp can deliver its result on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    Map<String, String> checkMapARP = new HashMap<String, String>();
    private OnScanListener listener;
    private OnBroadcastListener broadcastListener;
    private DatagramSocket theSocket = null;
    /**
     * Reply payload, compared as a hex string, that marks the device startBroadcast is looking
     * for.
     */
    private String hub_receive = "0300b10002";
    private String TAG = "IpScanner";
    /**
     * Set to true once a reply has matched hub_receive.
     */
    private Boolean connect = false;
    /**
     * Keeps the receive loop in startBroadcast running; that loop also ends on a socket timeout or
     * a closed socket.
     */
    private Boolean receive = true;

    public void startScan() {
        final List<String> ipList = new ArrayList<String>();
        final Map<String, String> checkMapARP = new HashMap<String, String>();
        String hostIP = getHostIP();
        if (hostIP == null)
            return;
        String networkPrefix = hostIP.substring(0, hostIP.lastIndexOf(".") + 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Probes run one after another with a 25 ms timeout each, so on a silent subnet
                // the timeouts alone add up to about 254 × 25 ms ≈ 6.4 s before the ARP read
                // starts.
                for (int i = 1; i <= 254; i++) {
                    String ip = networkPrefix + i;
                    try {
                        InetAddress inetAddress = InetAddress.getByName(ip);
                        boolean isReachable = inetAddress.isReachable(25);
                        if (isReachable && !inetAddress.toString().equals(hostIP)) {
                            ipList.add(inetAddress.toString().split("/")[1]);
                        }
                    } catch (UnknownHostException e) {
                        LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                    } catch (IOException e) {
                        LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                    } catch (Exception e) {
                        LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                    }
                }
                // Runs only after every probe has finished, since it is called at the end of the
                // same thread.
                execCatForArp();
            }
        }).start();
    }

    public void startBroadcast() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hostIP = getHostIP();
                if (hostIP == null)
                    return;
                String networkPrefix = hostIP.substring(0, hostIP.lastIndexOf(".") + 1);
                boolean hubFound = false;
                int reSendCount = 0;
                for (int j = 0; j < 1; j++) {
                    try {
                        byte[] sendData;
                        InetAddress inetAddress = InetAddress.getByName(networkPrefix + "255");
                        // Binding local port 8087 means replies to the broadcast arrive on this
                        // socket. If the port is already taken, the constructor throws and the
                        // outer catch logs it.
                        theSocket = new DatagramSocket(8087);
                        // Each receive waits at most 3.5 s; a timeout ends the reply loop through
                        // the SocketTimeoutException catch.
                        theSocket.setSoTimeout(3500);
                        // The outgoing payload is a hex string from HubAgreement converted to raw
                        // bytes.
                        sendData = StringUtils.hex2Byte(HubAgreement.getHub_send());
                        DatagramPacket send = new DatagramPacket(sendData, sendData.length,
                                inetAddress, 8087);
                        theSocket.send(send);
                        byte[] receiveData = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                        while (IpScanner.this.receive) {
                            try {
                                theSocket.receive(packet);
                                // Copies only the received length, so the hex string leaves out
                                // the unused tail of the 1024-byte buffer.
                                byte[] receiveHex = new byte[packet.getLength()];
                                for (int i = 0; i < packet.getLength(); i++)
                                    receiveHex[i] = packet.getData()[i];
                                String receiveS = StringUtils.byte2Hex(receiveHex);

                                String address = packet.getAddress().toString().substring(1);
                                LOG.i(TAG, "address : " + address + ", port : " + packet.getPort() + ", content : " + receiveS);

                                // Ignores packets whose source is this device, since the socket
                                // listens on the same port it broadcasts to.
                                if (!packet.getAddress().toString().equals("/" + hostIP)) {
                                    // Two fixed reply values end the wait without recording
                                    // anything; only a reply equal to hub_receive stores the
                                    // sender.
                                    if (receiveS.equals("0300b10001")) {
                                        if (reSendCount <= 5 && j == 2) {
                                            reSendCount++;
                                            j = 0;
                                        }
                                        break;
                                    } else if (receiveS.equals("0300b10000")) {
                                        break;
                                    } else if (receiveS.equals(hub_receive)) {
                                        String ip = packet.getAddress().toString().substring(1);
                                        LOG.i(TAG, "address : " + ip + ", port : " + packet.getPort() + ", content : " + receiveS);
                                        // Records the sender's IP through WifiEvent, then marks
                                        // the connection, closes the socket and leaves the loop.
                                        setConnect(ip);
                                        connect = true;
                                        theSocket.close();
                                        hubFound = true;
                                        break;
                                    } else {
                                        // Any other reply is only logged, and the loop waits for
                                        // the next one.
                                        LOG.i(TAG, "address : " + packet.getPort() + ", content : " + new String(receiveHex));

                                    }
                                }
                            } catch (SocketException | SocketTimeoutException e) {
                                // A timeout or a closed socket ends the wait for replies
                                break;
                            } catch (IOException e) {
                                LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                            } catch (Exception e) {
                                LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                            }
                        }
                    } catch (IOException e) {
                        LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                    } catch (Exception e) {
                        LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                    } finally {
                        // Runs after the send or any receive, including a failed one, so the bound
                        // port is released before the loop moves on.
                        if (theSocket != null) {
                            theSocket.close();
                        }
                    }
                    if (hubFound) {
                        theSocket.disconnect();
                        theSocket.close();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the ARP table on a separate thread and posts the resulting map to the main thread. Any
     * exception is only logged, and in that case the listener is not called.
     */
    private void execCatForArp() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<>();
                    Process process = Runtime.getRuntime().exec("cat proc/net/arp");
                    InputStream inputStream = process.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Drops the header line, which contains IP, and entries whose hardware
                        // address is all zeros.
                        if (!line.contains("00:00:00:00:00:00") && !line.contains("IP")) {
                            // Splitting on runs of whitespace gives the columns. Column 3
                            // (hardware address) becomes the key and column 0 (IP) the value, so a
                            // hardware address seen twice keeps its last IP.
                            String[] temp = line.split("\\s+");
                            map.put(temp[3], temp[0]);
                        }
                    }
                    // The listener is invoked on the main thread, so it has to be set through
                    // setOnScanListener before startScan.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.scan(map);
                        }
                    });
                } catch (IOException e) {
                    LOG.e(Structdisplay.getTimeStamp() + TAG, "IOException Crash\n" + e.getMessage());
                } catch (Exception err) {
                    LOG.e(Structdisplay.getTimeStamp() + TAG, "Exception Crash\n" + err.getMessage());
                }
            }
        });
        t.start();
    }

    /**
     * Returns the first non-loopback IPv4 address of an interface, or null when there are no
     * interfaces or none qualifies. The break only leaves the inner loop, so a later interface
     * with a qualifying address replaces an earlier result.
     */
    private String getHostIP() {
        String hostIp = null;
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            if (nis == null) {
                return null;
            }
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    // IPv6 addresses are skipped because callers build IPv4 addresses from the
                    // dotted prefix.
                    if (ia instanceof Inet6Address) {
                        continue;
                    }
                    String ip = ia.getHostAddress();
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            LOG.e(Structdisplay.getTimeStamp() + TAG, "SocketException Crash\n" + e.getMessage());
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + TAG, "Exception Crash\n" + e.getMessage());
        }
        return hostIp;
    }

    private void setConnect(String ip) {
        WifiEvent.setWifiConnect(ip);
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public void setOnBroadcastListener(OnBroadcastListener broadcastListener) {
        this.broadcastListener = broadcastListener;
    }

    public interface OnBroadcastListener {
        void scan();
    }

    /**
     * Receives the map built by execCatForArp, keyed by hardware address with IP values.
     */
    public interface OnScanListener {
        void scan(Map<String, String> map);
    }
}
