/*
 * Keeps the app's link to one hub over a local TCP socket and, alongside it, over the cloud IoT
 * client, choosing which path a command takes and restoring whichever path has dropped. A
 * singleton built by getInstance installs one listener on the shared TCPCommunicator. That
 * listener screens incoming hex messages, fans them out to screen listeners, and then hands them
 * to TcpMessage, which updates StructState and the title bar. Outgoing commands pass either
 * through three queues, each drained by a worker thread held in its own static field with 300 ms
 * pauses, or through publish calls that start one thread per message. Reconnection is driven by
 * the checkConnect and loopAws timers and, for TCP, by a reConnect thread that finds the hub by
 * UDP on port 8087 and then opens the socket. Most state is static and shared across threads, and
 * setActivity (reached through getInstance) supplies the activity and context that the static
 * helpers use.
 */
package Wifi;

import AWS.AWSIot;

import Interface.ActivityOnStopCallback;

import Model.TitleBar;

import Struct.StructHubVersion;
import Struct.StructState;
import Struct.StructUDPInfo;
import Struct.Structdisplay;

import Utility.ConversionUtils;
import Utility.HubAgreement;
import Utility.LOG;
import Utility.OOLUtils;
import Utility.StaticParameter;
import Utility.StringUtils;
import Utility.TitleBarNumOfPage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import galvaria.orchestraoflights.R;

/**
 * Instances come from getInstance, which builds one shared object and on later calls only swaps in
 * the new activity; the public constructor stores the activity but does not create the
 * communicator listener that initInstance builds.
 */
public class WifiEvent {
    private static String TAG = "WifiEvent";
    /**
     * Shared socket wrapper: every TCP write path ends in its writeToSocket, and every TCP status
     * query here reads it.
     */
    public static TCPCommunicator tcpCommunicator = TCPCommunicator.getInstance();

    private Socket socket;
    private TCPListener listener;
    private Boolean receive;
    /**
     * Hex marker searched for inside UDP replies in udpReceiver; a reply that lacks the
     * hub_receive marker but contains this one takes the cloud branch instead of opening TCP.
     */
    private String hub_occupied = "00b10003";
    /**
     * Set by udpReceiver: true after a hub_receive reply whose first MAC matches the stored hub
     * (TCP is then opened), false when such a reply came from a different hub; otherwise it keeps
     * its last value.
     */
    private boolean samePhone = false;
    private Toast toast;
    ArrayList<String> ipList;

    /**
     * Screen-level listeners; the communicator listener built in initInstance forwards each
     * message and status change to all of them, so setTcpListener, which clears the list, leaves a
     * single receiver, while addTCPListener stacks them.
     */
    private static List<TCPListener> allListeners = new ArrayList<>();
    private static Context context;
    public static WifiUtils wifiUtils;
    private Thread UDPThread;
    private Thread UDPReceiver;
    private Thread AWSThread;
    private static Activity activity = new Activity();

    /**
     * Datagram socket on port 8087 shared by viaByUDP, udpBroadcast and udpReceiver; whichever of
     * viaByUDP and udpReceiver finds it null creates and binds it, and stopReConnect sets it back
     * to null so the next round builds a fresh one.
     */
    private DatagramSocket theSocket = null;
    private static Thread awsThread;


    //-----------------WifiQueue----------SentControl(String s)會用到---------------
    private static Queue<byte[]> wifiQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a wifiQueue sender thread runs; initWifiThread and initWifiThread2 test it
     * under the class lock so that a second sender is not started.
     */
    static Thread wifiSendThread;
    /**
     * Pause in milliseconds after each wifiQueue write, so queued hub commands leave at least 300
     * ms apart.
     */
    static int WifiRWTime = 300;

    private static Handler UIHandler = new Handler();
    private static Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private static StructState structState = StructState.getStructState();

    private Thread reConnectThread;

    /**
     * Attempts made by the current reConnect run; startReConnectToTCP resets it to 0, and run
     * allows an attempt only while it is below 1.
     */
    private static int ReConnectCount = 0;

    public static AWSIot awsIot = AWSIot.getInstance();

    private Timer pre_timer;
    private Timer tcpTimer;
    /**
     * Guards checkConnect: while it is Connecting, further calls return without making a second
     * timer; stopcheckConnect sets it back to Disconnected.
     */
    private StaticParameter.ConnectionProcess connectionProcess;

    //-----------------ActionUpQueue---------SentActionUpControl(byte[] b)會用到---------------
    private static Deque<byte[]> ActionUpQueue = new ConcurrentLinkedDeque<>();
    /**
     * Worker for ActionUpQueue, started by initActionUpThread; the worker clears this field itself
     * once the queue is empty.
     */
    static Thread ActionUpSendThread;
    static int ActionUpRWTime = 300;

    //-----------------aws_publish_unitDeque---------SentActionUpawsControl(int c,String b)會用到---------------
    private static Deque<aws_publish_unit> aws_publish_unitDeque = new ConcurrentLinkedDeque<>();
    /**
     * Worker for the cloud publish deque, started by initActionUpawsThread and cleared by the
     * worker when the deque is empty.
     */
    static Thread ActionUpawsSendThread;
    static int ActionUpawsRWTime = 300;

    private static WifiEvent instance = null;
    private SetupTryConnectAWS setupTryConnectAWS;
    public Timer checkConnect;
    private boolean isBackground;
    /**
     * While true, checkTimerClose closes the waiting dialog on the next a601 message,
     * checkTimerGetValue asks for fresh values, and actionUPpublish refuses timer-guarded
     * commands.
     */
    public static boolean isCloseTimer = false;
    /**
     * Non-null while the isAWSConnected1 worker runs, which makes later calls return at once.
     */
    static Thread checkAwsThread;
    private static TitleBar titleBar;
    /**
     * The communicator listener created in initInstance; checkConnect puts it back on the
     * communicator through setListener on every call.
     */
    private static TCPListener tcpListener;
    private Timer awsTimer;


    /**
     * Starts in Disconnected so the first checkConnect schedules its timer, and binds the given
     * activity through setActivity, which also rebuilds wifiUtils.
     */
    public WifiEvent(Activity act) {
        isBackground = false;
        connectionProcess = StaticParameter.ConnectionProcess.ConnectionProcessDisconnected;
        setupTryConnectAWS = SetupTryConnectAWS.NOT_ASK;
        LOG.i(Structdisplay.getTimeStamp() + TAG, "[WifiEvent]" + act.getClass().getSimpleName());
        setActivity(act);
    }

    /**
     * Callbacks for CheckConnectFromAwsDisconnect; within this class only updateHubImage is
     * called.
     */
    public interface AwsDisconnect {
        void updateHubImage();

        void checkSSIDIsOOL();
    }

    private enum SetupTryConnectAWS {
        NOT_ASK,
        CHECKING,
        DONE,
    }

    /**
     * Replaces the singleton and the static communicator listener. The listener reads the packet
     * type from the message, so a message shorter than 8 characters throws in substring.
     */
    public static void initInstance(final Activity act) {
        instance = new WifiEvent(act);
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                // Characters 4 to 8 hold the packet type: for 0200A601 this gives A601, which the
                // case-insensitive test below matches.
                final String TcpCmd = message.substring(4, 8);
                // With the cloud link up, a601 replies stop here, so neither screen listeners nor
                // TcpMessage react to them; every other message reaches all screen listeners first
                // and then TcpMessage.
                if (instance.getAWSisConnect() && TcpCmd.equalsIgnoreCase("a601")) {
                    return;
                }

                for (TCPListener listener : allListeners) {
                    listener.onTCPMessageReceived(serverID, message);
                }
                instance.TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {

                for (TCPListener listener : allListeners) {
                    listener.onTCPConnectionStatusChanged(isConnectedNow);
                }
            }
        };
    }

    /**
     * Creates the singleton on first use and otherwise only rebinds the activity. Either way
     * checkConnect runs, which reinstalls the communicator listener each time but schedules its
     * timer only when none is running.
     */
    public static WifiEvent getInstance(Activity act) {
        synchronized (WifiEvent.class) {
            if (instance == null) {
                synchronized (WifiEvent.class) {
                    initInstance(act);
                }
            } else {
                setActivity(act);
            }
            instance.checkConnect();
            return instance;
        }
    }

    /**
     * Same as the one-argument form, but it also stores the title bar that the checkConnect timer
     * and TcpMessage call into; being static, the last one stored serves every caller.
     */
    public static WifiEvent getInstance(Activity act, TitleBar titleBar) {

        synchronized (WifiEvent.class) {
            if (instance == null) {
                synchronized (WifiEvent.class) {
                    initInstance(act);
                }
            } else {
                setActivity(act);
            }
            WifiEvent.titleBar = titleBar;
            instance.checkConnect();
            return instance;
        }
    }

    /**
     * Static state shared by every instance: the activity and application context are replaced,
     * and a new WifiUtils is built for the activity on each call.
     */
    private static void setActivity(Activity act) {
        activity = act;
        context = act.getApplicationContext();
        initwifi();
    }

    private static void initwifi() {
        wifiUtils = new WifiUtils(activity);
        LOG.i(Structdisplay.getTimeStamp() + "WiFiEvent", "initwifi");
    }

    /**
     * Reinstalls tcpListener before anything else, even when a timer is already running, so any
     * other listener put on the communicator is dropped here.
     */
    public void checkConnect() {
        LOG.i("test", "testtest checkConnect");

        setListener(tcpListener);
        // A second call while Connecting returns here, so only one checkConnect timer exists until
        // stopcheckConnect resets the state.
        if (connectionProcess == StaticParameter.ConnectionProcess.ConnectionProcessConnecting) {
            return;
        } else {
            connectionProcess = StaticParameter.ConnectionProcess.ConnectionProcessConnecting;
        }
        checkConnect = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                double nowPage = structdisplay.getNowPage();
                LOG.i("test", "testtest checkConnect page:" + nowPage);
                // Skips pages below SELECT and pages strictly between SELECT and SetupConnected,
                // so it acts only on SELECT itself and on SetupConnected and above.
                if (nowPage < TitleBarNumOfPage.getSELECT() || (nowPage > TitleBarNumOfPage.getSELECT() && nowPage < TitleBarNumOfPage.getSetupConnected()))
                    return;

                LOG.i("test", "testtest checkConnect Connect:" + isTCPConnect() + "," + getAWSisConnect());
                if (!isTCPConnect()) {
                    // The reconnect flag is cleared first because startReConnectToTCP returns
                    // early while it is set.
                    structState.setReConnectFlag(false);
                    startReConnectToTCP();
                }
                if (!getAWSisConnect()) {
                    connectToAWS();
                }
                titleBar.Change_hub_image();
            }
        };
        // First run after 5 s, then every 15 s; each run may restart TCP recovery and the cloud
        // connect, then refreshes the hub image on the stored title bar.
        checkConnect.schedule(task, 5000, 15000);
    }


    /**
     * Resetting the state lets the next checkConnect build a new timer; it expects a timer from an
     * earlier checkConnect in the field.
     */
    public void stopcheckConnect() {

        connectionProcess = StaticParameter.ConnectionProcess.ConnectionProcessDisconnected;

        checkConnect.cancel();
        checkConnect.purge();
    }

    public boolean isSamePhone() {
        return samePhone;
    }


    /**
     * Clears every listener on the communicator before adding, so afterwards it holds exactly this
     * one.
     */
    public static void setListener(TCPListener listener) {
        tcpCommunicator.clearAllListener();
        addListener(listener);
    }

    /**
     * Drops every screen listener and keeps only the given one; addTCPListener adds without
     * dropping.
     */
    public void setTcpListener(TCPListener listener) {
        allListeners.clear();
        addTCPListener(listener);
    }

    public static void addListener(TCPListener listener) {
        tcpCommunicator.addListener(listener);
    }

    public static void addTCPListener(TCPListener listener) {
        allListeners.add(listener);
    }

    public void removeListener(TCPListener listener) {
        allListeners.remove(listener);
    }

    /**
     * Opens TCP to the hub at IP on port 8087 through the communicator. A null IP or any result
     * other than OK gives false with no state change. On success it files the current hub version
     * under hub_mac1 and saves the hub list, so getHubVersionInfo must already hold a value;
     * udpReceiver sets it just before its call.
     */
    public static boolean setWifiConnect(String IP) {

        if (IP == null || !tcpCommunicator.init(IP, 8087, 0).equals(TCPCommunicator.TCPWriterErrors.OK)) {
            LOG.i(Structdisplay.getTimeStamp() + TAG, "[已失敗]");
            return false;
        }
        structState.search_Hub_add_version(structState.getHub_mac1(), structState.getHubVersionInfo().hex_hubVersion);
        structState.save_hubs_parameter(activity);
        LOG.i(Structdisplay.getTimeStamp() + TAG, "ConnectToServer:" + IP);
        LOG.i(Structdisplay.getTimeStamp() + TAG, "[已連線]");
        return true;
    }

    /**
     * Writes the bytes at once on the caller's thread, skipping wifiQueue and its 300 ms pacing.
     * The bytes are turned back into hex only for the timer check; it sends and returns true
     * whenever checkTimerIsOn reports no timer.
     */
    public static boolean StraightSentControl(byte[] send) {
        LOG.i(Structdisplay.getTimeStamp() + "StraightSentControl", "sent");
        if (isNeedCheckTimer(StringUtils.byte2Hex(send))) {
            if (checkTimerIsOn()) {
                return false;
            }
        }

        send(send);
        return true;
    }

    /**
     * Keeps the cloud deque at two entries at most through this method: when more than one entry
     * is waiting, the newest replaces the last one while the head still goes out. With A and B
     * waiting, adding C leaves A, C.
     */
    public static boolean SentActionUpawsControl(int c, String b) {
        aws_publish_unit aws_publish_unitone = new aws_publish_unit(c, b);
        if (aws_publish_unitDeque.size() > 1) {
            aws_publish_unitDeque.removeLast();
            aws_publish_unitDeque.addLast(aws_publish_unitone);
        } else {
            aws_publish_unitDeque.addLast(aws_publish_unitone);
        }
        initActionUpawsThread();
        return true;
    }

    /**
     * Same collapsing for TCP bytes with a cap of three: with A, B and C waiting, adding D leaves
     * A, B, D.
     */
    public static boolean SentActionUpControl(byte[] b) {
        if (ActionUpQueue.size() > 2) {
            ActionUpQueue.removeLast();
            ActionUpQueue.addLast(b);

        } else {
            ActionUpQueue.addLast(b);
        }
        initActionUpThread();
        return true;
    }

    /**
     * Converts the hex text to bytes and queues it for the paced sender; a timer-guarded command
     * is refused only if checkTimerIsOn reports a timer. Returns true once the bytes are queued,
     * not once they are written. The bytes are queued at once, but initWifiThread may then wait
     * for the class lock while WifiSendLoop runs.
     */
    public static boolean SentControl(String s) {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "SentControl : " + s);
        if (isNeedCheckTimer(s)) {
            if (checkTimerIsOn()) {
                return false;
            }
        }
        wifiQueue.add(StringUtils.hex2Byte(s));
        initWifiThread();
        return true;
    }

    /**
     * Like SentControl, except that initWifiThread2 does the queuing, either inside a new sender
     * thread or directly when a sender is busy.
     */
    public static boolean SentTCPControl(String s) {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "SentControlBytes : " + s);
        LOG.i("BENNN", "SentControlBytes : " + s);
        if (isNeedCheckTimer(s)) {
            if (checkTimerIsOn()) {
                return false;
            }
        }
        final byte[] bytes = StringUtils.hex2Byte(s);
        return initWifiThread2(bytes);
    }

    /**
     * Returns true on both paths; it reports only that the bytes were handed over.
     */
    public static synchronized boolean initWifiThread2(final byte[] bytes) {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "initWifiThread");
        if (wifiSendThread == null) {
            wifiSendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The bytes are queued inside the new thread, so the first send happens once
                    // this thread gets WifiSendLoop's class lock.
                    wifiQueue.add(bytes);
                    WifiSendLoop();
                    wifiSendThread.interrupt();
                    wifiSendThread = null;
                    // A command queued while this thread was ending found it still set.
                    if (!wifiQueue.isEmpty())
                        initWifiThread();
                }
            });
            wifiSendThread.start();
            return true;
        } else {
            // A busy sender takes the command after those queued before it.
            wifiQueue.add(bytes);
            return true;
        }
    }

    /**
     * Starts a sender only when none is running; a running sender picks up newly queued items
     * because its loop tests isEmpty again after each send.
     */
    public static synchronized void initWifiThread() {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "initWifiThread");
        if (wifiSendThread == null) {
            wifiSendThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    WifiSendLoop();
                    wifiSendThread.interrupt();
                    wifiSendThread = null;
                    // A command queued while this thread was ending found it still set.
                    if (!wifiQueue.isEmpty())
                        initWifiThread();
                }
            });
            wifiSendThread.start();
        }
    }

    /**
     * Static synchronized, so it holds the class lock while it sends and sleeps; calls to
     * initWifiThread, initWifiThread2 or other static synchronized methods made meanwhile wait
     * until the queue is empty.
     */
    private static synchronized boolean WifiSendLoop() {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "WifiSendLoop");
        try {
            while (!wifiQueue.isEmpty()) {
                byte[] sendData = wifiQueue.poll();
                send(sendData);
                // 300 ms after each write: with four queued commands the loop takes about 1.2 s.
                Thread.sleep(WifiRWTime);
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "WifiSendLoop Crash\n" + e.getMessage());
            // On any failure, including an interrupt during the sleep, the pending commands are
            // dropped by swapping in an empty queue.
            wifiQueue = new ConcurrentLinkedQueue<>();
            return false;
        }
        return false;
    }

    /**
     * Starts the ActionUpQueue worker unless one is running; the worker clears the field itself
     * when done.
     */
    public static synchronized void initActionUpThread() {
        if (ActionUpSendThread == null) {
            ActionUpSendThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    ActionUpSendLoop();
                    ActionUpSendThread.interrupt();
                    ActionUpSendThread = null;
                }
            });
            ActionUpSendThread.start();
        }
    }

    /**
     * Sleeps before each send, so the head of the queue goes out 300 ms after the worker starts;
     * during that time further SentActionUpControl calls can still replace the tail. Sending goes
     * through StraightSentControl, so these bytes bypass wifiQueue.
     */
    private static boolean ActionUpSendLoop() {
        try {
            while (!ActionUpQueue.isEmpty()) {
                Thread.sleep(ActionUpRWTime);
                StraightSentControl(ActionUpQueue.pollFirst());
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "ActionUpSendLoop Crash\n" + e.getMessage());
            ActionUpQueue.clear();
            ActionUpQueue = new ConcurrentLinkedDeque<>();
            return false;
        }
        return false;
    }

    public static synchronized void initActionUpawsThread() {
        if (ActionUpawsSendThread == null) {

            ActionUpawsSendThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    ActionUpawsSendLoop();
                    ActionUpawsSendThread.interrupt();
                    ActionUpawsSendThread = null;
                }
            });

            ActionUpawsSendThread.start();
        }
    }

    /**
     * Same sleep-then-send pattern for the cloud deque. Each unit goes to actionUPpublish, which
     * starts its own publish thread, so this loop paces the starts, not the deliveries.
     */
    private static boolean ActionUpawsSendLoop() {
        try {
            while (!aws_publish_unitDeque.isEmpty()) {
                Thread.sleep(ActionUpawsRWTime);
                aws_publish_unit aws_publish = aws_publish_unitDeque.poll();
                actionUPpublish(aws_publish.cmd, aws_publish.change);
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "ActionUpawsSendLoop Crash\n" + e.getMessage());
            aws_publish_unitDeque.clear();
            aws_publish_unitDeque = new ConcurrentLinkedDeque<>();
            return false;
        }
        return false;
    }

    /**
     * The TCP write paths here all end at this call; the UI handler and activity are passed to the
     * communicator along with the bytes.
     */
    private static void send(byte[] send_message) {
        tcpCommunicator.writeToSocket(send_message, UIHandler, activity);
    }

    /**
     * Joins the arrays in list order: {01,02} and {03} give {01,02,03}. An empty list gives an
     * empty array, and a write failure gives null.
     */
    public static byte[] streamCopy(List<byte[]> srcArrays) {
        byte[] destArray = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (byte[] array : srcArrays) {
                bos.write(array);
            }
            bos.flush();
            destArray = bos.toByteArray();
        } catch (IOException e) {
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "streamCopy Crash\n" + e.getMessage());

        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "streamCopy Crash\n" + e.getMessage());
        } finally {
            try {
                bos.close();
            } catch (IOException ioe) {
            }
        }
        return destArray;

    }


    /**
     * Tears down both links in order. First the flags are set, so that running loops and the UDP
     * broadcaster and receiver see the disconnect; then the reconnect and cloud threads are
     * interrupted; last, the socket is closed and the IoT client is reset.
     */
    public void activityStateOnStop2(final ActivityOnStopCallback callback) {
        LOG.i(TAG, "testtest activityStateOnStop2 ");
        try {
            this.receive = false;
            setTCPConnectStateDisconnect();
            stopReConnect();
            checkInterruptedTCP();
            checkInterruptedAWS();

            tcpDisconnect();
            setAWSConnectStateDisconnect();
            awsIot.disconnectInit();
            callback.done();
        } catch (NullPointerException e) {
            LOG.i(TAG, "error activityStateOnStop2 " + e);
            e.printStackTrace();
            callback.done();
        }
    }

    public void initSetupTryConnectAWSState() {
        setupTryConnectAWS = SetupTryConnectAWS.NOT_ASK;
    }

    public void setSetupTryConnectAWSStateDone() {
        setupTryConnectAWS = SetupTryConnectAWS.DONE;
    }

    /**
     * Cancels the pending timer and installs a fresh one for later scheduling; on any exception,
     * such as a missing timer, the field is left as it was.
     */
    public void setPre_timerCancel() {
        try {
            pre_timer.cancel();
            pre_timer = new Timer();

        } catch (Exception e) {
        }
    }

    /**
     * The flag is cleared before the dialog is closed, so a second a601 message does not close it
     * again.
     */
    public void checkTimerClose() {
        if (isCloseTimer) {
            isCloseTimer = false;
            titleBar.dis_preDia();
        }
    }

    /**
     * Asks for current values only while isCloseTimer is set. It prefers the cloud request
     * publish(0) and falls back to the raw TCP command when only the socket is up; with neither
     * link up, nothing is sent.
     */
    public void checkTimerGetValue() {
        if (isCloseTimer) {
            if (getAWSisConnect()) {
                publish(0);
            } else if (isTCPConnect()) {
                StraightSentControl(StringUtils.hex2Byte("0200A601"));
            }
        }
    }

    /**
     * Decides from the code c and the value text b whether a cloud command is timer-guarded. c
     * equal to 1 is guarded unless b contains 5, and any c is guarded when b contains 6, 7, 8 or
     * 11; these are substring tests, so (1, "3") and (2, "16") are guarded but (2, "5") is not.
     */
    private static boolean isNeedCheckTimer(int c, String b) {
        if (c == 1 && !b.contains("5"))
            return true;
        else if (b.contains("6") || b.contains("7") || b.contains("8") || b.contains("11"))
            return true;
        return false;
    }

    /**
     * Decides the same for a TCP hex command. Types a609 and a60d are guarded. For types starting
     * with aa, characters 10 to 12 give an entity: 02, 03 and 05 are guarded, and 01 is guarded
     * unless characters 12 to 14 are 04. The text needs 8 characters, 12 for aa types and 14 when
     * the entity is 01, or substring throws.
     */
    private static boolean isNeedCheckTimer(String TCPCmdData) {
        String packetType = TCPCmdData.substring(4, 8);
        if (packetType.equalsIgnoreCase("a609") || packetType.equalsIgnoreCase("a60D"))
            return true;
        else if (TCPCmdData.substring(4, 6).equalsIgnoreCase("aa")) {
            String entity = TCPCmdData.substring(10,12);
            // For 0B00AA0000E1 and what follows it, as built by Tcp_setTime, the entity is E1, so
            // the command is not guarded.
            if (entity.equalsIgnoreCase("01") && !TCPCmdData.substring(12,14).equalsIgnoreCase("04") || entity.equalsIgnoreCase("02") || entity.equalsIgnoreCase("03") || entity.equalsIgnoreCase("05"))
                return true;
        }
        return false;
    }

    public void tcpDisconnect() {
        LOG.i(TAG, " tcpDisconnect()");
        tcpCommunicator.discon();
    }

    public void discon_notify() {
        LOG.i(TAG, " discon_notify()");
        tcpCommunicator.discon_notify();
    }

    /**
     * Clearing the hub IP and the reconnect flag first ends the reConnect loop and the broadcast
     * rounds at their next check, and the next reConnect must find the hub again by UDP. Each
     * thread field is cleared only if its thread was not already marked interrupted, and
     * exceptions here are swallowed.
     */
    public void stopReConnect() {
        structState.setHubIp(null);
        structState.setReConnectFlag(false);
        try {
            if (!reConnectThread.isInterrupted()) {
                reConnectThread.interrupt();
                reConnectThread = null;
            }
            if (!UDPThread.isInterrupted()) {
                UDPThread.interrupt();
                UDPThread = null;
            }
            if (!UDPReceiver.isInterrupted()) {
                UDPReceiver.interrupt();
                UDPReceiver = null;
            }
            // Dropping the shared socket makes the next viaByUDP or udpReceiver build and bind a
            // new one.
            theSocket = null;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the reconnect flag along with the communicator state, so a reconnect in progress
     * stops at its next check.
     */
    public void setTCPConnectStateDisconnect() {
        structState.setReConnectFlag(false);
        tcpCommunicator.setConnectStateDisconnect();
    }

    /**
     * With any network up, retries the cloud, and also retries TCP unless isSSIDOOL matches.
     * connectToAWS only starts background work, so the check at the end sees the state before that
     * work completes.
     */
    public void CheckConnectFromAwsDisconnect(AwsDisconnect cb) {
        LOG.i("test", "testtest CheckConnectFromAwsDisconnect");
        if (isConnectedWifiOrMobile()) {

            if (!getAWSisConnect()) {
                connectToAWS();
            }

            if (!isSSIDOOL() && !isTCPConnect()) {
                startReConnectToTCP();
            }

        }

        if (!getAWSisConnect())
            cb.updateHubImage();
    }

    public void aws_disConnectToBackground() {
        awsIot.disConnectToBackground();
    }

    public void setAWSConnectStateDisconnect() {
        structState.setAwsConnectingFlag(false);
        awsIot.setConnectStateDisconnect();
    }

    public void aws_disconnect() {
        awsIot.DisConnect();
    }

    /**
     * Opens and closes a socket to port 443 of a fixed public host and, when the connect took at
     * least 1 ms, connects the IoT client. It runs only when Wi-Fi or mobile data is up. The
     * thread is kept in AWSThread, which isAWSConnected1 and isAWSConnected test so that a second
     * attempt is not started.
     */
    private void PingInternetCloud() {
        AWSThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isConnectedWifiOrMobile()) {
                    PingHost.Ping ping = new PingHost.Ping();
                    ping.net = PingHost.getNetworkType(activity);

                    Socket socket = null;
                    try {
                        long start = System.currentTimeMillis();
                        long dns = System.currentTimeMillis();

                        // Unbinds the process from any network chosen by setProcessForWiFi, so
                        // this socket takes the system default route.
                        clearProcessForMobile();
                        socket = new Socket("amazon.com", 443);
                        socket.close();

                        long cnt = System.currentTimeMillis();
                        // dns and start are read back to back, so dns is near 0; cnt is the
                        // connect time, such as 85 ms, and InitAWS runs only when it is above 0.
                        ping.dns = (int) (dns - start);
                        ping.cnt = (int) (cnt - dns);
                        ping.host = socket.getInetAddress().getHostName();
                        ping.ip = socket.getInetAddress().getHostAddress();
                        if (ping.cnt > 0) {
                            InitAWS();
                        } else {
                            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "沒網路");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "PingInternetCloud Crash\n" + e.getMessage());
                        LOG.i(TAG, " 失敗");
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
        AWSThread.start();
    }

    /**
     * Runs one attempt at a time through awsConnectingFlag: a call while the flag is set returns.
     * Otherwise it arms the 10 s retry in loopAws, drops any old AWSThread reference so that
     * isAWSConnected1 sees null, and starts the reachability check. In this class the flag is
     * cleared by the loopAws retry, by setAWSConnectStateDisconnect, by isAWSConnected's failure
     * paths and by the a00201 handler.
     */
    public void connectToAWS() {
        LOG.i(TAG, "connectToAWS " + "search_last_login_hub:" + (structState.search_last_login_hub().equals("")) + ",getAws_ota_flag:" + (structState.getAws_ota_flag()) +",getAwsConnectingFlag:"+structState.getAwsConnectingFlag());
        if (structState.getAwsConnectingFlag()) {
            return;
        } else {
            structState.setAwsConnectingFlag(true);
        }
        loopAws();
        checkInterruptedAWS();
        isAWSConnected1();
    }

    /**
     * One check at a time through checkAwsThread. The worker connects the IoT client directly only
     * when a hub has been logged into before, no OTA is running, the host answers within 2 s and
     * no AWSThread exists. Exceptions are printed, and the worker still clears checkAwsThread
     * afterwards.
     */
    private void isAWSConnected1(){

        if(checkAwsThread!=null){
            LOG.i("test", "testtest isAWSConnected1 0000");
            return;
        }

        checkAwsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.i("test", "testtest isAWSConnected1 0001");
                    if (!structState.search_last_login_hub().equals("") && !structState.getAws_ota_flag()) {
                        LOG.i("test", "testtest isAWSConnected1 0002");
                        if(ping()){
                            LOG.i("test", "testtest isAWSConnected1 0003");
                            if (AWSThread == null){
                                LOG.i("test", "testtest isAWSConnected1 0004");
                                InitAWS();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the field lets the next connectToAWS start another check.
                checkAwsThread.interrupt();
                checkAwsThread = null;
            }
        });
        checkAwsThread.start();
    }

    /**
     * InetAddress.isReachable with a 2000 ms limit; a name that cannot be resolved throws
     * UnknownHostException to the caller.
     */
    public static boolean ping() throws Exception {
        return InetAddress.getByName("amazon.com").isReachable(2000);
    }

    /**
     * Interrupts the cloud ping thread and forgets it, which also opens the AWSThread == null
     * tests in isAWSConnected1 and isAWSConnected.
     */
    public void checkInterruptedAWS() {
        if (AWSThread != null) {
            AWSThread.interrupt();
            AWSThread = null;
        }
    }

    private void cancelLoopAws() {
        if (awsTimer != null) {
            awsTimer.cancel();
            awsTimer = null;
        }
    }

    //loop aws 每10秒檢什aws與mobile的連通狀況
    private void loopAws() {
        // Only one retry timer exists at a time: the old one is cancelled before the new one is
        // armed.
        cancelLoopAws();
        awsTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Clears the flag first, since connectToAWS would otherwise return at once;
                // nothing happens while the app is in background.
                if (!getAWSisConnect() && !isBackground) {
                    structState.setAwsConnectingFlag(false);
                    LOG.i("BENNN", "loopAws --> connecting");
                    connectToAWS();
                }

            }
        };
        // Fires once, 10 s later; the repetition comes from connectToAWS arming a new timer on
        // each attempt.
        awsTimer.schedule(task, 10000);

    }

    public void stopAWSConnect() {
        cancelLoopAws();
    }

    /**
     * Alternative cloud check that runs the system ping program and parses its text, sharing the
     * awsConnectingFlag gate and the loopAws retry with connectToAWS. With no active network, or
     * with no ttl in the reply, the flag is cleared; when the host answers, a hub login exists and
     * no OTA is running, PingInternetCloud starts.
     */
    public void isAWSConnected() {
        if (structState.getAwsConnectingFlag()) {
            return;
        } else {
            structState.setAwsConnectingFlag(true);
        }

        loopAws();
        checkInterruptedAWS();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivityManager;
                NetworkInfo info;
                connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();

                if (info == null || !info.isConnected()) {
                    LOG.d(TAG, "網路 不通");
                    structState.setAwsConnectingFlag(false);

                } else {
                    if (info.isConnected())
                        LOG.d(TAG, "info connected");
                    else
                        LOG.d(TAG, "info disconnected");

                    if (info.isAvailable()) {
                        Process process;
                        int resu = 0;
                        try {
                            LOG.d(TAG, "info is available");

                            // -c 2 asks for two echo requests; error output is merged into the
                            // same stream, so the text read below includes it.
                            process = new ProcessBuilder().command("/system/bin/ping", "-c 2", "amazon.com")
                                    .redirectErrorStream(true).start();
                        } catch (Exception e) {
                            LOG.d(TAG, "Exception--> " + e.getMessage());
                            return;
                        }
                        try {
                            InputStream processInput = process.getInputStream();
                            OutputStream out = process.getOutputStream();

                            InputStreamReader inputReader = new InputStreamReader(processInput, "utf-8");
                            LOG.d(TAG, "read instream");
                            int c;
                            String a = "";

                            while ((c = processInput.read()) != -1)
                                a += (char) c;
                            out.close();
                            processInput.close();
                            inputReader.close();

                            if (a.indexOf("ttl") >= 0) {
                                // Splitting on time= or ms leaves the round-trip values at odd
                                // indexes: for reply lines ending in time=23.4 ms and time=25.1
                                // ms, pieces 1 and 3 are "23.4 " and "25.1 ", and parseFloat
                                // ignores the spaces.
                                String[] timeStr = a.split("time=|ms");

                                // Keeps the larger of the first two times, truncated, so the
                                // example gives resu = 25; the value is only logged.
                                for (int i = 1; i < 5; i += 2) {
                                    LOG.d(TAG, "Ping:" + timeStr[i] + "ms\n");
                                    if (resu < (int) Float.parseFloat(timeStr[i]))
                                        resu = (int) Float.parseFloat(timeStr[i]);
                                }
                                LOG.d(TAG, "MAX Ping:" + Integer.toString(resu) + " ms\n");


                                // The socket-based check starts only after a reply with ttl, and
                                // only when a hub has been logged into and no OTA is running; the
                                // AWSThread reference is dropped first, so the null test passes.
                                if (!structState.search_last_login_hub().equals("") && !structState.getAws_ota_flag()) {
                                    checkInterruptedAWS();
                                    if (AWSThread == null)
                                        PingInternetCloud();
                                }
                            } else {
                                structState.setAwsConnectingFlag(false);
                                LOG.d(TAG, "Ping 沒回應");

                            }
                        } catch (Exception e) {
                            LOG.i("BENNNXXX","error "+e.getMessage());
                        } finally {
                            process.destroy();
                        }
                    } else {
                        LOG.d(TAG, "網路不可用");
                    }
                }
            }
        }).

                start();
    }

    public void InitAWS() {
        initAWS();
    }

    /**
     * The first call hands the activity to the IoT client; once the client holds one, later calls
     * ask it to connect. Exceptions are swallowed, so the next try comes from the loopAws or
     * checkConnect timers.
     */
    private void initAWS() {
        try {
            if (awsIot.getActivity() != null) {
                awsIot.Connect();
            } else {
                awsIot.SetAwsIot(activity);
            }
        } catch (Exception e) {

        }
    }

    /**
     * True when the IoT client reports connected and either mobile data (type 0) or Wi-Fi (type 1)
     * is connected; with neither network up it is false whatever the client says.
     */
    public Boolean getAWSisConnect() {
        return (awsIot.getIsConnect() && isConnectedManager(0)) || (awsIot.getIsConnect() && isConnectedManager(1));
    }

    public int checkAWSAndTcpMacIsSame(StructUDPInfo t) {
        return awsIot.checkAWSAndTcpMacIsSame(t);
    }

    /**
     * This and the following publish overloads run their IoT call on a new thread and store it in
     * the shared awsThread field, replacing the previous reference. Nothing is sent until the hub
     * password has been accepted, with the single exception of publish(1).
     */
    public void publish(final int deviceNum, final Boolean deviceListCmd, final String deviceBindList) {
        if (structState.getWifi_password_pass()) {
            awsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    awsIot.PublishBindList(deviceNum, deviceListCmd, deviceBindList);
                }
            });
            awsThread.start();
        }
    }

    public void publish(final Boolean trigger, final String originalValue) {
        if (structState.getWifi_password_pass()) {
            awsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    awsIot.Publish_password(trigger, originalValue);
                }
            });
            awsThread.start();
        }
    }

    public void publish(final String edit_group_name_1, final String edit_group_name) {
        if (structState.getWifi_password_pass()) {
            awsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    awsIot.Publish_name(edit_group_name_1, edit_group_name);
                }
            });
            awsThread.start();
        }
    }

    public void publish(final int modes) {
        // Request mode 1 is sent even before the password is accepted; every other mode waits for
        // it.
        if (structState.getWifi_password_pass() || modes == 1) {
            awsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    awsIot.Publish_req(modes);
                }
            });
            awsThread.start();
        }
    }

    /**
     * Timer-guarded commands are skipped only when checkTimerIsOn reports an active timer; unlike
     * actionUPpublish, isCloseTimer does not block here.
     */
    public void publish(final int c, final String b) {
        LOG.i("BENAAA", "publish ");
        if (isNeedCheckTimer(c, b)) {
            if (checkTimerIsOn()) {
                return;
            }
        }

        if (structState.getWifi_password_pass()) {
            awsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    awsIot.Publish_cmd(c, b);
                }
            });
            awsThread.start();
        }
    }

    /**
     * Static variant fed from the cloud deque; a guarded command is also dropped while
     * isCloseTimer is set, so (1, "3") is not published then.
     */
    public static void actionUPpublish(final int c, final String b) {
        if (isNeedCheckTimer(c, b)) {
            if (isCloseTimer || checkTimerIsOn()) {
                return;
            }
        }

        if (structState.getWifi_password_pass()) {
            awsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    awsIot.Publish_cmd(c, b);
                }
            });
            awsThread.start();
        }
    }

    /**
     * Returns false as shown, so each guard that calls it lets the command through.
     */
    public static boolean checkTimerIsOn() {
        return false;
    }


    private class ScanIpTask extends AsyncTask<Void, String, Void> {

        static final int timeout = 50;
        static final int lower = 1;
        static final int upper = 100;
        static final String subnet = "192.168.4.";

        @Override
        protected void onPreExecute() {
            LOG.d(TAG, "onPreExecute");
            ipList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            LOG.d(TAG, "doInBackground");
            // check for each ip on the subnet
            for (int i = lower; i <= upper; ++i) {
                String host = subnet + i;
                LOG.d("WIFI IPs", host);
                try {
                    InetAddress inetAddress = InetAddress.getByName(host);
                    if (inetAddress.isReachable(this.timeout)) {
                        // report ip as being reachable
                        publishProgress(inetAddress.toString());
                    }
                } catch (UnknownHostException ex) {
                    LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "ScanIpTask Crash\n" + ex.getMessage());
                } catch (IOException ex) {
                    LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "ScanIpTask Crash\n" + ex.getMessage());
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "ScanIpTask Crash\n" + e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            LOG.d(TAG, "onProgressUpdate");
            String nullIP = "/" + 0 + "." + 0 + "." + 0 + "." + 0;
            LOG.d("WIFI IP", nullIP);
            LOG.d("WIFI", values[0]);
            if (!values[0].equals(nullIP)) {
                ipList.add(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void voids) {
        }
    }

    public String getMac() {
        return tryGetWifiMac();
    }

    /**
     * Returns the Wi-Fi MAC as reported, trimmed. It falls back to the ANDROID_ID setting when
     * there is no connection info or MAC, or when the reported value equals the fixed
     * 02:00:00:00:00:00.
     */
    private static String tryGetWifiMac() {
        Context ctx = activity.getApplicationContext();
        WifiInfo wifiinfo = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (wifiinfo != null && wifiinfo.getMacAddress() != null) {
            if ("02:00:00:00:00:00".equals(wifiinfo.getMacAddress().trim())) {
                return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return wifiinfo.getMacAddress().trim();
        }
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the hardware address of the interface holding the first non-loopback IPv4 address and
     * prints it as uppercase hex with no separators. On any failure, including when no such
     * address exists, it uses Build.SERIAL, or ANDROID_ID below API 9.
     */
    private String getLocalMac() {
        String strMacAddr = null;
        try {
            byte[] b = NetworkInterface.getByInetAddress(getLocalInetAddress()).getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xFF turns a negative byte such as -16 into 240 (f0); a single
                // digit gets a leading zero, so 0x0A becomes 0a, and then 0A after toUpperCase.
                String str = Integer.toHexString(b[i] & 0xFF);

                if (str.length() == 1) {
                    str = "0" + str;
                }
                buffer.append(str);
            }
            strMacAddr = buffer.toString().toUpperCase();
        } catch (Exception e) {
            LOG.d(TAG, "取得 MAC 失敗 == " + e.toString());
            strMacAddr = Build.VERSION.SDK_INT >= 9 ? Build.SERIAL : Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        }
        return strMacAddr;
    }

    /**
     * Walks the interfaces in order and returns the first address that is not loopback and has no
     * colon in its text, which is the first IPv4 address; it returns null when there is none or
     * when enumeration fails.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "getLocalInetAddress Crash\n" + e.getMessage());
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "getLocalInetAddress Crash\n" + e.getMessage());
        }
        return ip;
    }

    /**
     * Runs on the UI thread. A toast held by Structdisplay gets its text replaced in place;
     * otherwise a new long toast is shown, and this field is cleared 50 ms later, which touches
     * only this field, not Structdisplay. Errors are swallowed.
     */
    public void SETToast(final String show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    toast = Structdisplay.getToast();
                    if (toast == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), show, Toast.LENGTH_LONG);
                        toast.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toast = null;
                            }
                        }, 50);
                    } else {
                        toast.setText(show);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Counts the hub as new when its version text starts with a character at or above '5' in char
     * order, as in 5.0 or 7, or when the 2.4 G version value is at least 1; version 4.9 with a 2.4
     * G value of 0 gives false.
     */
    public boolean checkHub2_4GVerIsNew() {
        String hubVer = structdisplay.getHub_ver();
        boolean isNew = false;

        LOG.i(TAG, TAG + " checkHub2_4GVerIsNew :" + structdisplay.getHub_2_4_G_ver());
        LOG.i("BENNN", " checkHub2_4GVerIsNew :" + structdisplay.getHub_2_4_G_ver());
        if (hubVer != null && hubVer.length() > 0 && hubVer.charAt(0) >= '5') {
            isNew = true;
        } else if (structdisplay.getHub_2_4_G_ver() >= 1) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * One TCP recovery run per startReConnectToTCP; constructing it starts its own thread and
     * stores that thread in reConnectThread.
     */
    class reConnect implements Runnable {
        public reConnect() {
            reConnectThread = new Thread(this);
            reConnectThread.start();
        }

        /**
         * Arms discovery. receive = true lets the broadcaster send and the receiver read, the
         * shared socket is created with a 16 s receive timeout if absent, and each worker is
         * started if it is not running. The thread then sleeps 16.635 s, a little longer than that
         * timeout, so the attempt counts only after discovery has had time to finish.
         */
        private void viaByUDP() {

             if( !isTCPConnect()) {
                receive = true;
            }

            try {
                if (theSocket == null) {
                    theSocket = new DatagramSocket(null);
                    theSocket.setSoTimeout(1000 * 16);
                    theSocket.setReuseAddress(true);
                    theSocket.setBroadcast(true);
                    // Reuse is set before bind, which is why the socket is created unbound with
                    // null; binding port 8087 lets replies sent to that port reach the receiver.
                    theSocket.bind(new InetSocketAddress(8087));
                }

            } catch (SocketException ex) {
                LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "reConnect theSocket init Crash\n" + ex.getMessage());
            } catch (Exception e) {
                LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "reConnect Exception init Crash\n" + e.getMessage());
            }

            if (UDPThread == null)
                new udpBroadcast();

            if (UDPReceiver == null)
                new udpReceiver();

            //等待UDP廣播與接收完成
            try {
                Thread.sleep(1000 * 16 + 635);
            } catch (InterruptedException e) {
                LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "reConnect InterruptedException\n" + e.getMessage());
            } catch (Exception e) {
                LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "reConnect Exception\n" + e.getMessage());
            }

        }

        /**
         * Dials the stored IP, then clears it and the reconnect flag whether or not the connect
         * worked, which ends the run loop at its next check.
         */
        private void viaByAWS(String IP) {
            setWifiConnect(IP);
            structState.setHubIp(null);
            structState.setReConnectFlag(false);
        }

        @Override
        public void run() {
            LOG.i("test", "testtest reConnect run");
            try {
                // The SSID is read once per run; an empty one sends the first pass to the else
                // branch.
                String SSID = OOLUtils.getSSID(activity);
                while (structState.getReConnectFlag()) {
                    LOG.i("test", "testtest reConnect run 1");
                    // When isSSIDOOL matches, this path gives up, stops receiving and tears down
                    // the discovery threads.
                    if (isSSIDOOL()) {
                        receive = false;
                        stopReConnect();
                        return;
                    }

                    // Allows one attempt per run, since ReConnectCount starts at 0. On the next
                    // pass the else branch calls startReConnectToTCP, which returns early while
                    // the reconnect flag is still set, and the thread ends.
                    if (!isTCPConnect() && ReConnectCount < 1 && !SSID.equals("")) {
                        String IP = structState.getHubIp();
                        // No known IP means UDP discovery; a known IP with the cloud down is
                        // discarded, so the next run starts from discovery; with the cloud up, the
                        // known IP is dialed directly.
                        if (isSSIDOOL() || IP == null) {
                            viaByUDP();
                        } else if (!getAWSisConnect()) {
                            structState.setHubIp(null);
                        } else {
                            viaByAWS(IP);
                        }
                        ReConnectCount++;
                    } else {
                        if (!isTCPConnect()) {
                            receive = false;
                            startReConnectToTCP();
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                LOG.i("test", "testtest run e");
                receive = false;
                startReConnectToTCP();
                LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "reConnect Thread Exception\n" + e.getMessage());
            }
        }
    }

    /**
     * Replaces any running broadcaster and sends discovery packets to port 8087 from a new thread.
     */
    class udpBroadcast implements Runnable {
        public udpBroadcast() {
            if (UDPThread != null && !UDPThread.isInterrupted()) {
                UDPThread.interrupt();
                UDPThread = null;
            }

            UDPThread = new Thread(this);
            UDPThread.start();
        }

        public void run() {
            int ipAddress = getIp();
            String myIP = Formatter.formatIpAddress(ipAddress);
            int ip = ipAddress | 0xFFFFFFFF;

            // Up to seven rounds, 1 s apart: even rounds (0, 2, 4, 6) send one broadcast, and odd
            // rounds (1, 3, 5) send to each address that shares the phone's first three octets. A
            // TCP connection or a cleared reconnect flag ends the rounds early.
            for (int j = 0; j < 7; j++) {
                LOG.i(TAG, " TCP connecting " + j);
                if (isTCPConnect() || !structState.getReConnectFlag()) {
                    break;
                }
                DatagramPacket pack = null;
                try {
                    //廣播
                    InetAddress iaddress = InetAddress.getByName(Formatter.formatIpAddress(ip));
                    byte[] b = StringUtils.hex2Byte(HubAgreement.getHub_send());

                    if (j % 2 != 0) {
                        String[] Bytemyip = myIP.split("\\.");
                        String myStrIP = String.format("%s.%s.%s.", Bytemyip[0], Bytemyip[1], Bytemyip[2]);
                        for (int i = 0; i < 255; i++) {
                            iaddress = InetAddress.getByName(String.format("%s%d", myStrIP, i));
                            pack = new DatagramPacket(b, b.length, iaddress,
                                    8087);
                            if (!isTCPConnect() && receive) {
                                if (theSocket != null)
                                    theSocket.send(pack);
                                Thread.sleep(1);
                            } else
                                break;
                        }
                    } else {
                        pack = new DatagramPacket(b, b.length, iaddress,
                                8087);
                        if (!isTCPConnect() && receive && theSocket != null) {
                            theSocket.send(pack);
                        }
                    }
                    Thread.sleep(1000);
                } catch (IOException ex) {
                    LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "udp_broadcast Crash IOException\n" + ex.getMessage());
                } catch (InterruptedException ex) {
                    LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "udp_broadcast Crash InterruptedException\n" + ex.getMessage());
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp() + "WiFiEvent", "udp_broadcast Crash Exception\n" + e.getMessage());
                }
            }

            // After the rounds, discovery is torn down whatever the outcome, which also clears the
            // hub IP and the reconnect flag.
            stopReConnect();
        }


    }

    /**
     * Waits on the shared socket for one reply it can act on, acts on it through the switch below,
     * and then ends.
     */
    class udpReceiver implements Runnable {
        public udpReceiver() {
            if (UDPReceiver != null && !UDPReceiver.isInterrupted()) {
                UDPReceiver.interrupt();
                UDPReceiver = null;
            }
            UDPReceiver = new Thread(this);
            UDPReceiver.start();
        }


        public void run() {
            LOG.i("test", "testtest udpReceiver run");
            // Used to skip this phone's own broadcasts, which arrive on the same port.
            String myIp = Formatter.formatIpAddress(getIp());
            byte[] message = new byte[1024];
            DatagramPacket p = new DatagramPacket(message, message.length);

            // only our own or unrecognised packets keep listening; anything else is handled once
            while (true) {
                int ReConnect_System_Reaction = -1;
                if (receive) {
                    LOG.i("test", "testtest udpReceiver run 1");
                    final byte[] buffer;
                    try {
                        if (theSocket == null) {
                            theSocket = new DatagramSocket(null);
                            theSocket.setSoTimeout(655355);
                            theSocket.setReuseAddress(true);
                            theSocket.setBroadcast(true);
                            theSocket.bind(new InetSocketAddress(8087));
                        }

                        theSocket.receive(p);
                        // Copies only the received length, so the hex string carries no trailing
                        // zeros from the 1024-byte buffer.
                        byte[] buffer1 = new byte[p.getLength()];
                        for (int i = 0; i < p.getLength(); i++) {
                            buffer1[i] = p.getData()[i];
                        }
                        buffer = buffer1;

                        final String ReceivePacket = StringUtils.byte2Hex(buffer);
                        LOG.i("test", "testtest udpReceiver run 1: " + ReceivePacket);

                        if (p.getAddress().toString().equals("/" + myIp))
                            continue;

                        // A short status packet, such as 0300b10001, carries no MACs.
                        final String AG_HUB_MAC1 = ReceivePacket.length() < 34 ? "" : ReceivePacket.substring(10, 22);
                        final String AG_HUB_MAC2 = ReceivePacket.length() < 34 ? "" : ReceivePacket.substring(22, 34);

                        // Each MAC is 12 hex characters, bytes 5 to 10 and 11 to 16 of the packet.
                        // The hub_receive marker is tested before hub_occupied, so a packet
                        // containing both takes this branch.
                        if (ReceivePacket.indexOf(HubAgreement.getHub_receive()) > -1) {
                            //-----------TCP---------------------------
                            final String SetUpIP = (((InetAddress) p.getAddress()).toString()).substring(1);

                            // With no current hub, the last logged-in hub is the one to match.
                            if (structState.getHub_mac1() == null)
                                structState.setHub_mac1(structState.search_last_login_hub());

                            // Only the expected hub is accepted: its MACs, UDP info, group name
                            // and version are stored before setWifiConnect, which reads that
                            // version.
                            if (AG_HUB_MAC1.equals(structState.getHub_mac1())) {
                                structState.setHub_mac1(AG_HUB_MAC1);
                                structState.setHub_mac2(AG_HUB_MAC2);

                                structState.save_hubs_parameter(activity);
                                //-----------TCP---------------------------
                                ReConnect_System_Reaction = 0;
                                structState.setSetupUDPInfo(new StructUDPInfo(AG_HUB_MAC1, AG_HUB_MAC2, ReceivePacket));
                                structState.saveGroupNameFromUDP(activity, ReceivePacket, AG_HUB_MAC1, AG_HUB_MAC2, true);
                                structState.setHubVersionInfo(new StructHubVersion(AG_HUB_MAC1, structState.parseHubVersionFromUDP(ReceivePacket), structState.parseHubTestVersionFromUDP(ReceivePacket)));
                                // The sender's address becomes the TCP target; reaction 0 is
                                // already chosen, so the switch below runs its branch even if this
                                // connect fails.
                                setWifiConnect(SetUpIP);
                                samePhone = true;
                            } else {
                                samePhone = false;
                                LOG.d(structdisplay.getTimeStamp() + TAG, "與先前連線不同裝置 TCP");
                            }
                            // Any hub_receive reply ends listening, matched or not.
                            receive = false;
                        } else if (ReceivePacket.contains(hub_occupied)) {
                            //-----------AWS---------------------------
                            final String SetUpIP = (((InetAddress) p.getAddress()).toString()).substring(1);
                            // A matching reply of this kind records the MACs, group name and
                            // version and chooses reaction 1; no socket is opened here.
                            if (AG_HUB_MAC1.equals(structState.getHub_mac1())) {
                                structState.setHub_mac1(AG_HUB_MAC1);
                                structState.setHub_mac2(AG_HUB_MAC2);
                                ReConnect_System_Reaction = 1;

                                structState.saveGroupNameFromUDP(activity, ReceivePacket, "", "", false);
                                structState.setHubVersionInfo(new StructHubVersion(AG_HUB_MAC1, structState.parseHubVersionFromUDP(ReceivePacket), structState.parseHubTestVersionFromUDP(ReceivePacket)));
                            } else {
                                LOG.d(structdisplay.getTimeStamp() + TAG, "與先前連線不同裝置 AWS");
                            }

                            //-----------AWS---------------------------
                            LOG.i(structdisplay.getTimeStamp() + TAG, "MAC1:" + structState.getHub_mac1() + ",MAC2:" + structState.getHub_mac2() + ",groupName:" + structState.getHub_group_name());
                            LOG.i(structdisplay.getTimeStamp() + TAG, "hubVersion : " + structState.getHubVersionInfo().hubVersion + ", hubTestVersion : " + structState.getHubVersionInfo().hubTestVersion);
                            LOG.i(structdisplay.getTimeStamp() + TAG, "address : " + SetUpIP + ", port : " + p.getPort() + ",hub_receiver no TCP : " + ReceivePacket);
                            receive = false;
                        } else if (!ReceivePacket.equals("0300b10001") && !ReceivePacket.equals("0300b10000")) {
                            LOG.i(structdisplay.getTimeStamp() + TAG, "address : " + p.getPort() + ", content : " + new String(buffer));
                            continue;
                        }
                    } catch (SocketException ex) {
                        LOG.e(structdisplay.getTimeStamp() + "WiFiEvent", "udp_receiver SocketException\n" + ex.getMessage());
                    } catch (SocketTimeoutException ex) {
                        // A receive timeout ends the reconnect run by clearing its flag, then
                        // falls through to the switch with -1.
                        structState.setReConnectFlag(false);
                        LOG.e(structdisplay.getTimeStamp() + "WiFiEvent", "udp_receiver SocketTimeoutException\n" + ex.getMessage());
                    } catch (IOException ex) {
                        LOG.e(structdisplay.getTimeStamp() + "WiFiEvent", "udp_receiver IOException\n" + ex.getMessage());
                    } catch (NullPointerException ex) {
                        LOG.e(structdisplay.getTimeStamp() + "WiFiEvent", "udp_receiver NullPointerException\n" + ex.getMessage());
                    } catch (Exception e) {
                        structState.setReConnectFlag(false);
                        LOG.e(structdisplay.getTimeStamp() + "WiFiEvent", "udp_receiver Exception\n" + e.getMessage());
                    }
                }
                LOG.i("test", "testtest udpReceiver run 2");
                try {
                    // Reached once per run: after a handled packet, after a timeout or error, or
                    // at once when receive was already false.
                    switch (ReConnect_System_Reaction) {
                        case 0:
                            stopReConnect();
                            checkInterruptedTCP();
                            structState.setReConnectFlag(false);
                            // Broadcast after discovery is stopped, whether or not setWifiConnect
                            // succeeded.
                            final Intent connectTCPSuccess = new Intent();
                            connectTCPSuccess.setAction("BROADCAST_TCP_CONNECTED");
                            activity.sendBroadcast(connectTCPSuccess);
                            break;
                        case 1:
                            // Reaction 1 tries the cloud when it is down, isSSIDOOL does not match
                            // and no OTA is running; otherwise it calls startReConnectToTCP.
                            if (!getAWSisConnect() && !isSSIDOOL() && !structState.getAws_ota_flag()) {
                                connectToAWS();
                            } else {
                                startReConnectToTCP();
                            }
                            break;
                        default:
                            LOG.i(structdisplay.getTimeStamp() + TAG, "no responses!");
                            break;
                    }
                } catch (Exception e) {
                    LOG.e(structdisplay.getTimeStamp() + "WiFiEvent", "checkHubState Exception\n" + e.getMessage());
                }
                return;
            }
        }
    }


    /**
     * Interrupts and forgets all three discovery threads; unlike stopReConnect, it leaves the hub
     * IP, the reconnect flag and the socket alone.
     */
    public void checkInterruptedTCP() {
        if (reConnectThread != null) {
            reConnectThread.interrupt();
            reConnectThread = null;
        }
        if (UDPThread != null) {
            UDPThread.interrupt();
            UDPThread = null;
        }

        if (UDPReceiver != null) {
            UDPReceiver.interrupt();
            UDPReceiver = null;
        }
    }

    private void cancelLoopTcp() {
        if (tcpTimer != null) {
            tcpTimer.cancel();
            tcpTimer = null;
        }
    }

    /**
     * Socket-level state used by every reconnect decision here; isTCPConnected asks the
     * communicator's own connect state instead.
     */
    public Boolean isTCPConnect() {
        return tcpCommunicator.isSocketConnect();
    }

    public Boolean isTCPConnected() {
        return tcpCommunicator.isConnect();
    }

    public void TcpTimerPause() {
        tcpCommunicator.timerPause();
    }

    /**
     * Watchdog armed by startReConnectToTCP. 5 s after start and every 10 s after that, if TCP is
     * still down it tears discovery down and clears the reconnect flag, so the next
     * startReConnectToTCP, such as one from the 15 s checkConnect timer, is not held back by that
     * flag. While TCP is up its runs do nothing.
     */
    private void loopTcp() {
        LOG.i("test", "testtest loopTcp");
        cancelLoopTcp();
        tcpTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!isTCPConnect()) {
                    stopReConnect();
                    checkInterruptedTCP();
                    structState.setReConnectFlag(false);
                }

            }
        };
        tcpTimer.schedule(task, 5000, 10000);

    }

    /**
     * Returns without action when no network is up, no hub was ever logged into, the app is in
     * background, or a reconnect is already flagged.
     */
    public void startReConnectToTCP() {


        LOG.i("test", "testtest startReConnect");
        // isNoConnect also asks the system to bind the process to Wi-Fi.
        if (isNoConnect() || structState.search_last_login_hub().equals("") || isBackground){
            return;
        }else {
            LOG.i("test", "testtest startReConnect 1");
        }
        if (structState.getReConnectFlag()) {
            return;
        }else {
            LOG.i("test", "testtest startReConnect 2");
        }
        // Resetting the count lets the new reConnect make its single attempt.
        ReConnectCount = 0;
        structState.setReConnectFlag(true);

        loopTcp();

        // With mobile data connected, no reConnect thread is started although the flag and
        // watchdog are set; the watchdog clears the flag again 5 s later if TCP is still down.
        if (!isConnectedMobile() && reConnectThread == null)
            new reConnect();
    }
//////////////HUB TCP//////////////////////////////////////////////////////////////////////////////

    private void TcpMessage(final String s) {

        // Incoming hub messages are ignored while the page is above SELECT and at most
        // SetupConnected; the branches below are tested in order, and the first match wins.
        double nowPage = structdisplay.getNowPage();
        LOG.i("test", "testtest TcpMessage " + nowPage + " : " + s);
        if (nowPage > TitleBarNumOfPage.getSELECT() && nowPage <= TitleBarNumOfPage.getSetupConnected()) {
            return;
        }

        try {
            String substring_packet = s.substring(4, 8);
            String substring_message = s.substring(4, s.length());
            // A reset message drops the socket with a notify and stops discovery.
            if (s.substring(0, 8).equalsIgnoreCase(HubAgreement.getHub_reset())) {
                discon_notify();
                stopReConnect();
            } else if (substring_packet.equalsIgnoreCase("a601")) {
                // An a601 reply closes the waiting dialog only when the cloud is down; with the
                // cloud up such packets are already dropped by the communicator listener.
                if (!getAWSisConnect()) {
                    checkTimerClose();
                }

            } else if (s.equalsIgnoreCase("0200aa01")) {
                if (isCloseTimer) {
                    checkTimerGetValue();
                }
            } else if (s.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_Version())) {
                String[] Version = s.split(HubAgreement.getHub_Version());
                titleBar.checkHubVersion(Version[1]);
                titleBar.dis_preDia();
            } else if (s.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_hasnoPassword())) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "hub no password");
                // A hub without a password: the saved password for this hub is blanked if one
                // exists, the pass flag lets publish calls through, and the hub version is then
                // requested.
                structState.setPasswordFlag(false);
                structState.setHub_password(new byte[]{});
                structState.setWifi_password_pass(true);
                String Save_password = structState.search_Hub(structState.getHub_mac1());
                if (Save_password != null && Save_password.length() != 0)
                    structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), "");
                structState.save_hubs_parameter(activity);
                titleBar.askHubVersion();
                titleBar.dis_preDia();
            } else if (s.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_hasPassword())) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "hub has password");
                // Hubs that cannot use password features are treated as having no password.
                // Otherwise a saved password is sent for checking, or the password dialog opens
                // when none is saved.
                if (structState.checkHubCanUsePasswordFeatures()) {
                    structState.setPasswordFlag(true);
                    String Save_password = structState.search_Hub(structState.getHub_mac1());
                    if (Save_password.length() > 0) {
                        structState.save_hubs_parameter(activity);
                        titleBar.Check_password(Save_password);
                    } else {
                        titleBar.dis_preDia();
                        titleBar.show_password_Dia();
                    }
                } else {
                    structState.setPasswordFlag(false);
                    structState.setWifi_password_pass(true);
                    titleBar.askHubVersion();
                    titleBar.dis_preDia();
                }
            } else if (s.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_Password_challenge_success())) {
                structState.setWifi_password_pass(true);
                String Save_password = structState.search_Hub(structState.getHub_mac1());
                // A password typed in the title bar that differs from the saved one replaces it
                // once the hub accepts it.
                if (!titleBar.getPassword_change().equals(Save_password)) {
                    structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), titleBar.getPassword_change());
                    structState.save_hubs_parameter(activity);
                }

                // After acceptance the hub receives the phone's time, and then the version request
                // is sent.
                Tcp_setTime();
                titleBar.dis_preDia();
                titleBar.askHubVersion();
            } else if (s.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_Password_challenge_failed())) {
                titleBar.dis_preDia();
                titleBar.show_password_Dia();
                titleBar.SETToast(activity.getString(R.string.hub_password_error));
            } else if (s.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_ota_success())) {
                titleBar.dis_text_preDia();
                titleBar.show_ota_successful_Dia();
            } else if (s.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_ota_failed())) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "=========HUB OTA FAILED=========");
                titleBar.dis_text_preDia();
                titleBar.show_ota_failed_Dia();
            } else if (s.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_ask_Name_receive())) {
                String[] Name = s.split(HubAgreement.getHub_ask_Name_receive());
                // The first two hex digits after the marker give a count N, and the next N hex
                // characters are stored as the name, still as hex text: 0A followed by ten hex
                // digits stores those ten digits.
                int HubNameLength = Integer.valueOf(Name[1].substring(0, 2), 16);
                structState.setHub_name(Name[1].substring(2, HubNameLength + 2));
                LOG.i(TAG, "Hub Name：" + structState.getHub_name());
            } else if (s.substring(4, 10).equalsIgnoreCase("a00201")) {
                //Hub的TCP密碼
                try {
                    String Save_TCPpassword = structState.search_Hub(structState.getHub_mac1());
                    // The hub's password arrives as hex after a00201; it is decoded to ASCII and
                    // trimmed before comparing.
                    String HubPassword = ConversionUtils.hexToAscii(substring_message.split("a00201")[1]).trim();
                    // An empty password clears the local password state and saves the hub with an
                    // empty password.
                    if (HubPassword.isEmpty()) {
                        structState.setPasswordFlag(false);
                        structState.setHub_password(new byte[]{});
                        structState.setWifi_password_pass(true);
                        structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), "");
                        structState.save_hubs_parameter(activity);
                    } else if (!Save_TCPpassword.equals(HubPassword)) {
                        structState.setTcpPassword(HubPassword);
                        activityStateOnStop2(new ActivityOnStopCallback() {
                            @Override
                            public void done() {
                                structState.setAwsConnectingFlag(false);
                                structState.setReConnectFlag(false);
                                titleBar.Change_hub_image();
                            }
                        });
                    }
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp(), "Message Crash\n" + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }

    /**
     * Builds the set-time command from the local clock and time-zone offset on a worker thread and
     * queues it through SentControl, whose timer guard does not apply to it.
     */
    private void Tcp_setTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                int timeZone_minute;
                TimeZone tz = TimeZone.getDefault();
                LOG.i(Structdisplay.getTimeStamp() + TAG, "timeZone:" + ((tz.getOffset(System.currentTimeMillis()) * 1.0f) / 360) / 10000.0f);
                // Whole hours, truncated toward zero: +05:30 gives 5 and -03:30 gives -3.
                int timeZone = tz.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
                // Minutes part: the offset in tenths of an hour, its last digit, times 6. For
                // +05:30, 19800000 ms gives 55.0, then 5.0, then 30; +05:45 gives 57.5, 7.5 and
                // 45; -03:30 gives -35.0, -5.0 and -30, which is sent as 30.
                timeZone_minute = (int) (tz.getOffset(System.currentTimeMillis()) * 1.0f / 360 / 1000 % 10 * 6);
                LOG.i(Structdisplay.getTimeStamp() + TAG, "timeZone:" + (timeZone) + ",timeZone_min:" + timeZone_minute);
                //定义格式，不显示毫秒
                SimpleDateFormat df_hour = new SimpleDateFormat("HH");
                SimpleDateFormat df_min = new SimpleDateFormat("mm");
                SimpleDateFormat df_sec = new SimpleDateFormat("ss");
                Date d = new Date(System.currentTimeMillis());

                String HH = df_hour.format(d);
                String mm = df_min.format(d);
                String ss = df_sec.format(d);
                LOG.i(Structdisplay.getTimeStamp() + TAG, "NOW：" + HH + ":" + mm + ":" + ss);
                // After this fixed prefix come the hour, minute and second, a sign byte (01 when
                // the whole-hour offset is negative), the hour offset and the minute offset as
                // two-digit hex, then 00. At 14:05:09 with +08:00 the command ends in 0E 05 09 00
                // 08 00 00.
                String cmd = "0B00AA0000E1";
                cmd += String.format("%02X", Integer.valueOf(HH) & 0xff);
                cmd += String.format("%02X", Integer.valueOf(mm) & 0xff);
                cmd += String.format("%02X", Integer.valueOf(ss) & 0xff);
                if (timeZone < 0)
                    cmd += String.format("%02X", 0x01);
                else
                    cmd += String.format("%02X", 0x00);
                cmd += String.format("%02X", Math.abs(timeZone) & 0xff);
                cmd += String.format("%02X", Math.abs(timeZone_minute) & 0xff);
                cmd += "00";
                SentControl(cmd);
            }
        }).start();
    }

    public Boolean isSSIDOOL() {
        return isSSIDool();
    }

    /**
     * Legacy per-type query: 0 is mobile data and 1 is Wi-Fi (ConnectivityManager.TYPE_MOBILE and
     * TYPE_WIFI); the result is true only in state CONNECTED.
     */
    public Boolean isConnectedManager(int transportType) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getNetworkInfo(transportType);
        return networkInfo != null && networkInfo
                .getState().equals(NetworkInfo.State.CONNECTED);
    }

    public Boolean isConnectedMobile() {
        return isConnectedManager(0);
    }

    /**
     * Binding to null returns the process to the system default network; API 23 and up use
     * bindProcessToNetwork, and older versions the static call.
     */
    public void clearProcessForMobile() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            manager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * On API 21 and up it first unbinds, then asks for a Wi-Fi network and binds the whole process
     * to it once one is available, so later sockets from this process go over Wi-Fi. Exceptions
     * are swallowed.
     */
    public void setProcessForWiFi() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                clearProcessForMobile();
                final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            manager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        // Unregistering after the first callback means each call binds at most
                        // once; the binding lasts until clearProcessForMobile or the next call.
                        manager.unregisterNetworkCallback(this);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public Boolean isConnectedWifiOrMobile() {
        return isConnectedManager(1) || isConnectedManager(0);
    }

    /**
     * Reports no connection unless PingHost sees a network and Wi-Fi or mobile data is CONNECTED;
     * an exception also counts as no connection. Each call first rebinds the process to Wi-Fi.
     */
    public Boolean isNoConnect() {
        setProcessForWiFi();

        try {
            if (PingHost.isNetworkConnected(activity)) {
                LOG.i("BENNN", "connect ");
                if (isConnectedManager(1)) {
                    LOG.i("BENNN", "wifi connect " + isConnectedManager(1));
                    return false;
                } else if (isConnectedManager(0)) {
                    LOG.i("BENNN", "MOBILE connect " + isConnectedManager(0));
                    return false;
                } else {
                    LOG.i("BENNN", "disconnect ");
                    return true;
                }
            } else {
                LOG.i("BENNN", "isNetworkConnected " + PingHost.isNetworkConnected(activity));
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Also rebinds the process to Wi-Fi before reading the SSID, then tests for a fixed substring,
     * case-sensitive.
     */
    private Boolean isSSIDool() {
        setProcessForWiFi();
        return OOLUtils.getSSID(activity).contains("Orchestra of Lights");
    }

    /**
     * WifiManager's int address, in the byte order that Formatter.formatIpAddress expects.
     */
    public int getIp() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getIpAddress();
    }

    /**
     * Pending cloud command in the deque: a command code and a value text, passed unchanged to
     * actionUPpublish.
     */
    public static class aws_publish_unit {
        int cmd;
        String change;

        public aws_publish_unit(int c, String b) {
            cmd = 0;
            change = "";
            cmd = c;
            change = b;
        }
    }

    public boolean isBackground() {
        return isBackground;
    }

    /**
     * Read by the loopAws retry and by startReConnectToTCP, which both stand down while it is
     * true.
     */
    public void setBackground(boolean background) {
        isBackground = background;
    }
}
