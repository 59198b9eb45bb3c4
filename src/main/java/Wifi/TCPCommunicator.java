/*
 * Maintains one shared TCP connection to a hub: init stores host, port and an id, then starts a
 * reader thread that connects, reads raw byte chunks, turns them into hex or text, and hands each
 * finished message with that id to the registered TCPListener objects. Writes run on their own
 * short-lived threads, either raw bytes through sendBytes or JSON lines through the buffered
 * writer. A 10-second Timer started by the reader sends a counting heartbeat and drops the link
 * when no incoming packet has reset the count in time. Most read and write failures end in
 * discon_notify, which clears the state flags, tells listeners, cancels the timer and closes the
 * socket on another thread. connectstate, hubTCPState, heart_counter and the listener list are
 * fields shared by these threads.
 */
package Wifi;

import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.StringUtils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Main TCP Communication with the server.
 */
public class TCPCommunicator {
    /**
     * Id passed as serverID to each listener's onTCPMessageReceived; init sets it.
     */
    public int num;
    private String serverHost;
    private int serverPort;
    /**
     * Created when the class loads and never reassigned, so getInstance hands every caller the
     * same connection and listener list.
     */
    private static TCPCommunicator uniqInstance = new TCPCommunicator();
    private Handler UIHandler;
    private BufferedReader in;
    private BufferedWriter out;
    private Socket s;
    private Context appContext;
    private Thread tcpThread;
    /**
     * Loop condition of the reader thread; init sets it true before starting the thread, and
     * setConnectStateDisconnect clears it, which ends the loop after the current read.
     */
    private boolean connectstate = false;
    private Timer timer;
    /**
     * init sets Connecting, and only an incoming packet carrying one of two status codes sets
     * Connected; isConnect needs Connected, not just an open socket.
     */
    private HubTCPState hubTCPState = HubTCPState.Disconnect;

    private enum HubTCPState {
        Disconnect,
        Connecting,
        Connected
    }

    public double totaltime;
    /**
     * Heartbeats sent since the last incoming packet; the reader zeroes it on each packet and the
     * timer increments it on each send.
     */
    private int heart_counter = 0;
    /**
     * When set, the timer keeps running while the socket is down instead of cancelling itself;
     * each incoming packet clears it.
     */
    private boolean timerPause = false;
    /**
     * Define the possible errors that can occur.
     */
    public enum TCPWriterErrors {
        /**
         * An error describing that the host was Unknown.
         */
        UnknownHostException,
        /**
         * An error describing that an IO problem has occured.
         */
        IOException,
        /**
         * An error describing a general problem.
         */
        otherProblem,
        /**
         * An error describing that the status is ok.
         */
        OK
    }


    public static TCPCommunicator getInstance() {
        return uniqInstance;
    }


    /**
     * Reader thread body: connects, notifies listeners, starts the heartbeat timer, then loops
     * reading chunks until connectstate is cleared or a read fails.
     */
    public Runnable getthread = new Runnable() {
        @Override
        public void run() {
            String serverStr;
            try {

                // Read timeout in milliseconds for setSoTimeout, also used as the read buffer size
                // below; the connect timeout is 80 seconds.
                final int timeoutMs = 655355;
                final int timeoutConnMs = 80000;

                s = new Socket();
                InetSocketAddress address = new InetSocketAddress(TCPCommunicator.this.getServerHost(),
                        TCPCommunicator.this.getServerPort());
                s.connect(address, timeoutConnMs);
                LOG.i("TcpClient", s.isConnected() + "");
                // Close lingers up to 50 seconds so pending output can still be sent.
                s.setSoLinger(true, 50);
                s.setSoTimeout(timeoutMs);
                in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                DataInputStream dInput = new DataInputStream(s.getInputStream());
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
                // A listener exception skips the remaining listeners but is swallowed, so the
                // reader still proceeds.
                try {
                    for (TCPListener listener : allListeners) {
                        listener.onTCPConnectionStatusChanged(true);
                    }
                } catch (Exception ex) {
                }
                // afMulti and message carry a multi-chunk a100 payload across loop iterations;
                // rs_dectMax counts the bytes still expected.
                Boolean afMulti = false;
                String message = "";
                heart_counter = 0;
                // 開始執行Timer
                initTime();
                int rs_dectMax = 0;

                while (connectstate) {
                    int len = 0;
                    // A fresh buffer per read; only the first len bytes are copied into packet.
                    byte[] buffer = new byte[timeoutMs];
                    try {
                        // read blocks until data arrives, returns -1 at end of stream, or throws
                        // SocketTimeoutException after timeoutMs of silence, which disconnects and
                        // ends the thread.
                        len = dInput.read(buffer);
                    } catch (java.net.SocketTimeoutException e) {
                        discon_notify();
                        e.printStackTrace();
                        LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "read SocketTimeoutException Crash\n" + e.getMessage());
                        return;
                    }
                    // A len of -1 or 0 leaves packet empty.
                    byte[] packet = new byte[0];
                    if (len > 0) {
                        packet = new byte[len];
                    }
                    for (int i = 0; i < len; i++) {
                        packet[i] = buffer[i];
                    }
                    serverStr = byte2Hex(packet);

                    LOG.i("TcpClient", "收 fromHUB " + serverStr);
                    LOG.i("TcpClient", serverStr.length() + "," + serverStr);

                    // An empty chunk, as after end of stream, triggers discon_notify, which clears
                    // connectstate, so continue leaves the loop.
                    if (serverStr.trim().length() < 1) {
                        discon_notify();
                        continue;
                    }
                    // A continuation chunk of a multi-part message, or a packet too short to hold
                    // one, has no command code.
                    String hub_cmd = afMulti || serverStr.length() < 8 ? "" : serverStr.substring(4, 8);
                    LOG.i("TcpClient", "收 fromHUB cmd:" + hub_cmd);

                    // Any incoming packet counts as a heartbeat reply and resumes normal timer
                    // behaviour.
                    heart_counter = 0;
                    timerPause = false;
                    // Hex characters 4 to 10 are packet bytes 2 to 4; either status code marks the
                    // hub as fully connected.
                    if (serverStr.length() >= 10) {
                        if (serverStr.substring(4, 10).equals("a00000") ||
                                serverStr.substring(4, 10).equals("a00101")) {
                            hubTCPState = HubTCPState.Connected;
                        }
                    }
                    // The af02 command drops the link: the socket is closed and listeners are
                    // told.
                    if (hub_cmd.equalsIgnoreCase("af02")) { //hub disconnect
                        discon();
                        discon_notify();
                    } else if (!hub_cmd.equalsIgnoreCase("a100") && !afMulti) {
                        // Hex characters 2 to 8 are bytes 1 to 3; when they match the name reply
                        // code, byte 4 is the name length and the name starts at byte 5.
                        if (packet.length > 4 && serverStr.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_ask_Name_receive())){ //Name
                            LOG.v("TCPCommunicator", "=========GET HUB NAME=========");
                            byte[] hubNamelen = {packet[4]};
                            // The length is clamped to the bytes actually present. Example: a
                            // 12-byte packet with byte 4 = 0x0A gives min(10, 7) = 7 name bytes.
                            int nameLen = Math.min(Integer.decode("0x" + byte2Hex(hubNamelen)), packet.length - 5);
                            byte[] hubName = new byte[nameLen];
                            if (nameLen > 0){
                                for (int i = 0; i < nameLen; i++){
                                    hubName[i] = packet[i + 5];
                                }
                                String name = new String(hubName);
                                // The delivered message is the first five bytes as hex followed by
                                // the name decoded in the platform charset.
                                serverStr = serverStr.substring(0,10) + name;
                            }
                        } else {
                            serverStr = byte2Hex(packet);
                        }
                    } else if (!afMulti && hub_cmd.equalsIgnoreCase("a100")) {
                        // Bytes 0 and 1 hold the total length low byte first, so they are swapped
                        // before hex-decoding. Example: 0x20, 0x01 becomes 0x0120 = 288.
                        byte[] the_two_number = {packet[1], packet[0]};
                        int the_two_number_len = Integer.decode("0x" + byte2Hex(the_two_number));//所有資料的長度
                        // Bytes still to come. Example: a total of 288 with a 100-byte first chunk
                        // leaves 188, so later chunks are appended until the count reaches zero or
                        // below.
                        rs_dectMax = the_two_number_len - packet.length;
                        if (rs_dectMax <= 0) {//one time
                            // Single-chunk case: the text after the 4-byte header is the whole
                            // message.
                            serverStr = new String(packet, 4, packet.length - 4);
                            rs_dectMax = 0;
                        } else {//Multi-time
                            afMulti = true;
                            message = new String(packet, 4, packet.length - 4);
                            serverStr = "";
                        }
                    } else if (afMulti) {
                        // Continuation chunks have no header, so their entire content is appended.
                        message = message + new String(packet);
                        rs_dectMax = rs_dectMax - packet.length;
                        if (rs_dectMax <= 0) {//done
                            afMulti = false;
                            serverStr = message;
                        } else {
                            afMulti = true;
                        }
                    }

                    // Only whole messages are delivered; while a multi-chunk payload is being
                    // assembled, afMulti holds delivery back.
                    if (serverStr != null && !afMulti) {
                        try {
                            for (TCPListener listener : allListeners) {
                                listener.onTCPMessageReceived(num, serverStr);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // Reached when connecting, stream setup or a non-timeout read fails; listeners are
                // notified and the thread ends.
                discon_notify();
                e.printStackTrace();
                LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "getthread SocketTimeoutException Crash\n" + e.getMessage());
            } catch (Exception e) {
                discon_notify();
                e.printStackTrace();
                LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "getthread Exception Crash\n" + e.getMessage());
            }
        }
    };


    /**
     * Listeners in registration order; discon may replace this list with an empty one.
     */
    private List<TCPListener> allListeners = new ArrayList<TCPListener>();


    /**
     * Starts the connection thread for the given host and port.
     */
    public TCPWriterErrors init(String host, int port, int num) {
        // Host, port, id and connectstate must be set before the thread starts, because the thread
        // reads them at once.
        this.setServerHost(host);
        this.setServerPort(port);
        this.setNum(num);
        this.connectstate = true;
        hubTCPState = HubTCPState.Connecting;

        // An earlier reader thread is interrupted and dropped before a new one starts.
        if (tcpThread != null) {
            checkTcpThread();
        }

        tcpThread = new Thread(getthread);
        tcpThread.start();

        // Always returns OK; connection failures show only through listener callbacks.
        return TCPWriterErrors.OK;
    }

    /**
     * Returns otherProblem without sending when disconnected; otherwise sends on a new thread and
     * returns OK at once, so a send failure shows only as a disconnect notification.
     */
    public TCPWriterErrors writeToSocket(final byte[] obj, Handler handle, Context context) {
        //要送消息了
        LOG.i("test", "testtest writeToSocket :" + StringUtils.byte2Hex(obj));

        if (!connectstate) {
            return TCPWriterErrors.otherProblem;
        }

        // Handler and context are kept for the JSON writer's error toast.
        UIHandler = handle;
        appContext = context;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                byte[] sendBt = obj;
                try {
                    sendBytes(sendBt);
                } catch (Exception ex) {
                    LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "writeToSocket Crash\n" + ex.getMessage());
                    discon_notify();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        return TCPWriterErrors.OK;
    }

    public Boolean isConnect() {
        try {
            // True only when the socket is open and the hub has sent a connected status; before
            // the first init s is null and the exception path yields false.
            return isSocketConnect() && hubTCPState == HubTCPState.Connected;
        } catch (Exception ex) {
            return false;
        }
    }

    public Boolean isSocketConnect() {
        try {
            return connectstate && s.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null or empty array sends nothing.
     */
    public void sendBytes(byte[] myByteArray) throws Exception {
        if (myByteArray == null) {
            return;
        }
        if (myByteArray.length > 0) {
            sendBytes(myByteArray, 0, myByteArray.length);
        }
    }

    public void sendBytes(byte[] myByteArray, int start, int len) throws Exception {
        if (len < 0)
            throw new IllegalArgumentException("Negative length not allowed");
        // start must lie between 0 and length - 1, and a negative len is rejected before anything
        // is written.
        if (start < 0 || start >= myByteArray.length)
            throw new IndexOutOfBoundsException("Out of bounds: " + start);
        DataOutputStream s2 = new DataOutputStream(s.getOutputStream());
        if (len > 0) {
            // A write timeout is only logged and keeps the link; other failures disconnect.
            // SocketTimeoutException and SocketException must be caught before their supertype
            // IOException.
            try {
                s2.write(myByteArray, start, len);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "sendBytes SocketTimeoutException Crash\n" + e.getMessage());
            } catch (SocketException ex) {
                discon_notify();
                ex.printStackTrace();
                LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "sendBytes SocketException Crash\n" + ex.getMessage());
            } catch (IOException e) {
                discon_notify();
                e.printStackTrace();
                LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "sendBytes IOException Crash\n" + e.getMessage());
            } catch (Exception ex) {
                discon_notify();
                LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "sendBytes Exception Crash\n" + ex.getMessage());
            }
        }
        // Flush runs even when len is 0, and an exception from it propagates to the caller.
        s2.flush();
    }

    /**
     * Writes the JSON text plus the platform line separator through the writer the reader thread
     * opened, without checking connectstate; any failure, including out still being null, is shown
     * as a toast posted to the caller's handler, since toasts need the UI thread.
     */
    public TCPWriterErrors writeToSocket(final JSONObject obj, Handler handle, Context context) {
        UIHandler = handle;
        appContext = context;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String message = obj.toString() + System.getProperty("line.separator");
                    out.write(message);
                    out.flush();
                    LOG.i("TcpClient", "送給 HUB: " + message);
                    LOG.i("TcpClient", "sent: " + message);
                } catch (Exception ex) {
                    UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, "a problem has occured, the app might not be able to reach the server", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        return TCPWriterErrors.OK;
    }

    public void clearAllListener() {
        allListeners.clear();
    }

    public void addListener(TCPListener listener) {
        allListeners.add(listener);
    }

    public void removeListener(TCPListener listener) {
        try {
            allListeners.remove(listener);
        } catch (Exception ex) {
            LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "removeListener" + ex.getMessage());
        }
    }

    public void removeAllListeners() {
        allListeners.clear();
    }


    /**
     * A failure in any close skips the remaining ones and is only logged.
     */
    public void closeStreams() {
        try {
            s.close();
            in.close();
            out.close();
        } catch (Exception ex) {
            LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "Crash\n" + ex.getMessage());
        }
    }


    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getTotaltime() {
        return totaltime;
    }

    /**
     * Adds to the running total rather than replacing it; clear resets it to zero.
     */
    public void setTotaltime(double totaltime) {
        this.totaltime += totaltime;
    }

    public void clear() {
        this.totaltime = 0;
    }

    /**
     * Called by the heartbeat timer once too many heartbeats went unanswered.
     */
    private void disconnectFormTimeOut() {
        LOG.i("TCP", " 斷線,FormTimeOut");
        discon();
        discon_notify();
    }


    public String byte2Hex(byte[] b) {
        return StringUtils.byte2Hex(b);
    }

    public byte[] hex2Byte(String strIn) {
        return StringUtils.hex2Byte(strIn);
    }


    /**
     * Interrupts the old reader unless it is already flagged, then forgets it.
     */
    public void checkTcpThread() {
        if (tcpThread != null && !tcpThread.isInterrupted()) {
            tcpThread.interrupt();
        }
        tcpThread = null;
    }

    /**     * 中斷Socket連接     */
    public void discon() {
        LOG.i("TCP", " 斷線,discon()");
        // Teardown runs on its own thread so the calling reader, writer or timer thread does not
        // wait on it; shutting down input makes a blocked read return end of stream.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (s != null) {
                        s.shutdownInput();
                        s.shutdownOutput();
                        InputStream is = s.getInputStream();
                        OutputStream os = s.getOutputStream();
                        try {
                            is.close();
                            os.close();
                        } catch (Exception e) {
                        }
                    }
                    if (tcpThread == null || !tcpThread.isInterrupted()) {

                    } else {
                        tcpThread.interrupt();
                    }
                    tcpThread = null;
                    allListeners = new ArrayList<TCPListener>();
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp() + "TCPCommunicator", "discon Crash\n" + e.getMessage());
                }
                // The socket is closed whatever happened above. A shut-down socket refuses its
                // streams, so the rest is skipped, and the listeners stay for the reconnect.
                try {
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Clearing both flags makes isSocketConnect and isConnect return false and ends the reader
     * loop.
     */
    public void setConnectStateDisconnect() {
        this.connectstate = false;
        hubTCPState = HubTCPState.Disconnect;
    }

    /**
     * Flags are cleared first so the reader and timer stop treating the link as live, then
     * listeners are told, the timer is cancelled and the socket closed. Nothing stops repeat calls
     * from the reader, writers and timer, so listeners may see false more than once.
     */
    public void discon_notify() {
        LOG.i("TCP", " 斷線,discon_notify");
        try {
            setConnectStateDisconnect();
            for (TCPListener listener : allListeners) {
                listener.onTCPConnectionStatusChanged(false);
            }
            setTimerCancel();
            discon();
        } catch (Exception e) {

        }
    }

    /**
     * Heartbeat scheduler, started by the reader right after connecting.
     */
    private void initTime() {
        // 建立Timer對象
        timer = new Timer();
        TimerTask task = new TimerTask() {
            // Trace from zero with no replies: ticks 1 to 5 send counters 0 to 4, and tick 6 finds
            // 5 > 4 and disconnects, so about 60 seconds without any incoming packet drops the
            // link.
            public void run() {
                // 心跳：連續超過4次未收到封包即視為斷線
                if (heart_counter > 4) {
                    heart_counter = 0;
                    setTimerCancel();
                    disconnectFormTimeOut();
                } else {
                    if (isSocketConnect()) {
                        //間隔10s送出心跳封包
                        LOG.i("heart_counter", heart_counter + "");
                        // The counter goes out as two bytes, low byte first: 3 gives "0003", so
                        // the fixed prefix is followed by 0300.
                        String data = String.format("%04X", heart_counter & 0xffff);
                        String data2 = "0400AF00" + data.substring(2, data.length()) + data.substring(0, 2);
                        WifiEvent.StraightSentControl(hex2Byte(data2));
                        heart_counter++;
                    } else {

                        // With the socket down, a paused timer keeps ticking with the counter
                        // zeroed; otherwise the timer stops itself.
                        if (timerPause) {
                            heart_counter = 0;
                        } else {
                            heart_counter = 0;
                            setTimerCancel();
                        }
                    }
                }
            }
        };
        // 延遲10秒後，每10秒執行一次
        timer.schedule(task, 10L * 1000, 10L * 1000);
    }

    public void timerPause() {
        timerPause = true;
    }

    /**
     * Builds a hex command from the local time and UTC offset: hour, minute and second as one byte
     * each, a sign byte of 01 for negative offsets or 00 otherwise, the absolute offset hours and
     * minutes, then a zero byte. Example: 14:05:09 at UTC+5:30 appends 0E0509, 00, 05, 1E, 00.
     */
    private String Tcp_setTime() {
        TimeZone tz = TimeZone.getDefault();
        LOG.i("Tcp", "timeZone:" + (float) (tz.getOffset(System.currentTimeMillis())) * 1 / 360 / 10000);
        int timeZone_h = tz.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
        // The offset in milliseconds divided by 360000 is the offset in tenths of an hour, and its
        // last digit times 6 gives minutes. Example: UTC+5:30 is 19800000 ms, giving 55, then 5,
        // then 30; UTC-3:30 gives -35, -5, -30, made positive below.
        int timeZone_min = (int) ((float) (tz.getOffset(System.currentTimeMillis())) * 1 / 360 / 1000 % 10 * 6);
        LOG.i("Tcp", "timeZone:" + timeZone_h + ",timeZone_min:" + timeZone_min);
        SimpleDateFormat sDateFormatHour = new SimpleDateFormat("HH");
        SimpleDateFormat sDateFormatMin = new SimpleDateFormat("mm");
        SimpleDateFormat sDateFormatSec = new SimpleDateFormat("ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String hour = sDateFormatHour.format(curDate);
        String min = sDateFormatMin.format(curDate);
        String sec = sDateFormatSec.format(curDate);
        LOG.i("Tcp", "NOW：" + hour + ":" + min + ":" + sec);
        String data = "0B00AA0000E1" + String.format("%02X", Integer.valueOf(hour) & Integer.valueOf(0xff)) +
                String.format("%02X", Integer.valueOf(min) & Integer.valueOf(0xff)) +
                String.format("%02X", Integer.valueOf(sec) & Integer.valueOf(0xff));
        if (timeZone_h < 0) {
            data = data + String.format("%02X", Integer.valueOf(1));
        } else {
            data = data + String.format("%02X", Integer.valueOf(0));
        }
        data = data + String.format("%02X", (Integer.valueOf(Math.abs(timeZone_h)) & Integer.valueOf(0xff))) +
                String.format("%02X", (Integer.valueOf(Math.abs(timeZone_min)) & Integer.valueOf(0xff))) + "00";
        return data;
    }

    public void setTimerCancel() {
        try {
            // When timer is already null the call throws and is ignored, so repeat cancels do
            // nothing.
            timer.cancel();
            timer = null;
        } catch (Exception e) {

        }
    }
}
