/*
 * Runs the hub setup screen. The user picks Wi-Fi or Ethernet, and the activity reaches the hub
 * over BLE or over the local network. On the local network, UDP probes find the hub's IP, and a
 * TCP session then runs a time sync, a password challenge and a version query. Hub replies arrive
 * as broadcasts handled in mReceiver or as TCP messages handled in TcpMessage, and both update the
 * same PasswordState and HubOTAState fields; a version that arrives before the password is
 * accepted is held until it is. A version that needs an update leads to a chain of dialogs that
 * starts a local HTTP server and sends the hub, over BLE, the phone's IP and a file name. When the
 * checks pass, checkWifissid picks the next screen, and the shared error dialogs are throttled by
 * countErrorDia.
 */
package galvaria.orchestraoflights;

import Interface.CalOtaVersionCallback;
import Interface.CheckVersionCallback;

import Model.TitleBar;

import Persission.PermissionManager;

import Sever.HttpSever;

import Struct.StructHubVersion;
import Struct.StructState;
import Struct.StructUDPInfo;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.OOLUtils;
import Utility.StringUtils;
import Utility.TitleBarNumOfPage;

import Wifi.TCPListener;
import Wifi.WifiEvent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sme.ble.Ble;
import com.sme.ble.util.ProgressDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instance fields here are read and written from the UI thread, the UDP probe and receiver
 * threads, Timer threads and the TCP send threads.
 */
public class ConnectHubNew extends AppCompatActivity {

    private String TAG = "ConnectHubNew";

    private Activity activity;
    /**
     * error_Dia, tcp_error_Dia, wifi_error_Dia, connect_hub_Dia, success_Dia and hub_ethernet_Dia
     * are built once in initView; ota_Dia and ota_ask_Dia are built only when an update is offered
     * or the ask dialog is cancelled.
     */
    private Dialog ota_Dia, error_Dia, tcp_error_Dia, wifi_error_Dia, connect_hub_Dia, success_Dia, ota_ask_Dia, hub_ethernet_Dia;
    /**
     * ota_failed_Dia is rebuilt on each show_ota_failed_Dia call; both fields are checked last by
     * the shared OK listener.
     */
    private Dialog ota_successful_Dia, ota_failed_Dia;
    /**
     * TCPThread holds only the latest send thread (time, password or version query). UDPThread
     * sends discovery probes and UDPReceiver waits for hub replies; each is created only while its
     * field is null.
     */
    private Thread TCPThread, UDPReceiver, UDPThread;
    private Animation alphaAni;
    /**
     * connect is set once a hub IP has been handed to the TCP connect, and it blocks startConnect
     * from running again; startReceiveUDP keeps the receiver loop and the probe sends going and is
     * cleared to stop both.
     */
    private Boolean connect = false, startReceiveUDP = false;
    /**
     * Moves from NOT_ASK to CHECKING while a password is being tried, then to DONE; hub versions
     * that arrive before DONE wait in receiveAWSHubVersion.
     */
    private PasswordState checkPasswordState = PasswordState.NOT_ASK;
    /**
     * Reset together with the password state when TCP drops before this reaches DONE.
     */
    private HubOTAState checkOtaState = HubOTAState.NOT_ASK;
    /**
     * Set by the mode the user confirms; after the BLE version check it selects the Wi-Fi or
     * Ethernet setup command, and in checkWifissid it selects the next screen.
     */
    private ESP32State esp32State = ESP32State.NONE;
    private TitleBar titleBar;
    private TCPListener tcpListener;// 宣告一個TCP的監聽
    /**
     * Bound to local port 8088 in startConnect and shared by the probe and receiver threads; the
     * receiver reads this field on every receive, so setting it to null ends that loop.
     */
    private DatagramSocket theSocket = null;
    private WifiEvent wifiEvent;
    private HttpSever Ota_Server;
    /**
     * Obtained through static getters, so values set here stay visible to later screens that use
     * the same objects.
     */
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    /**
     * Previous and new hub version strings, filled in checkHubVersion2 and formatted into the
     * update prompt.
     */
    private String hub, hub_new;
    /**
     * turn_wifi_ui becomes true once turn_on_wifi_ui has shown the next-step row, so a later pass
     * through checkWifissid opens WifiList instead. show_ota_result_dialog is set when an update
     * result arrives and holds back the Wi-Fi error dialogs until a setup button clears it.
     */
    private boolean turn_wifi_ui = false, show_ota_result_dialog = false;
    /**
     * Hub version from an AWS broadcast that arrived before the password was accepted; empty means
     * none is waiting.
     */
    private String receiveAWSHubVersion = "";
    /**
     * dia_error_ok_btn and dia_error_text are overwritten by each set_error_Dia call, so they
     * refer to the views of the most recently built dialog.
     */
    private ImageView ok_btn, btn_wifi, btn_ethernet, wifi_back_image, dia_error_ok_btn;
    private TextView dia_error_text, btn_hub_next;
    private LinearLayout ll_next, ll_select;
    private View.OnClickListener btn_ethernet_cv, btn_wifi_cv, ok_btn_cv, dia_error_ok_btn_cv, dia_cancel_btn_cv;
    /**
     * Sent to the next screen as the SetUpType extra; checkWifissid sets it to 1 for an Ethernet
     * hub reached over BLE, otherwise it stays 0.
     */
    private int setUpType = 0;
    /**
     * Gate for show_error_Dia. At 1 a call is dropped; at 0 the dialog shows and the value moves
     * to 1. It starts at 1, so no error dialog appears until a setup button or an AWS disconnect
     * sets it to 0.
     */
    private int countErrorDia = 1;

    /**
     * Obtained while the activity is being constructed, before onCreate; initBle then sets it up
     * and attaches the progress callbacks.
     */
    private Ble ble = Ble.getInstance(this);
    /**
     * Kept for two seconds after each new toast, so SETToast can update the text instead of
     * stacking toasts.
     */
    private Toast toast;
    /**
     * Timer of the current BLE version poll; initTimerBle cancels the old one first, so at most
     * one is scheduled.
     */
    private Timer cancelBLETimer;

    /**
     * Actions handled by mReceiver: AWS and setup events from the app, and GATT events from the
     * BLE layer.
     */
    private static IntentFilter initFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        intentFilter.addAction("BROADCAST_AWS_CONNECTED");
        intentFilter.addAction("BROADCAST_AWS_DISCONNECTED");
        intentFilter.addAction("BROADCAST_ON_CLICK_BACK_BTN");
        intentFilter.addAction("BROADCAST_AWS_HUB_VISION");
        intentFilter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        intentFilter.addAction("BROADCAST_AWS_RETRY_CONNECT_FAILED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_RSSI");
        intentFilter.addAction("NEXT_RECONNECT");

        return intentFilter;
    }

    /**
     * BLE version polling. It runs 1 s after scheduling and then every 2 s. The first run asks for
     * the version. Runs 2 to 6 only wait. The 7th run, at about 13 s, gives up: it disconnects BLE
     * and shows the error dialog. A b100 reply or an OTA need cancels it earlier, and so does a
     * new poll.
     */
    private void initTimerBle() {
        // Repeated service discoveries therefore restart the poll instead of running two timers
        // side by side.
        cancelTimerBle();
        cancelBLETimer = new Timer();
        TimerTask tt = new TimerTask() {
            private int count;

            @Override
            public void run() {
                // count++ compares the old value: old values 0 to 5 pass, and only the first run,
                // after which count is 1, sends the request; old value 6 takes the give-up branch.
                if (count++ < 6) {
                    if (count == 1)
                        ble.displayGattServices(HubAgreement.getHub_ask_Version());
                } else {
                    // Closes the progress dialog and the BLE link before the error request, which
                    // show_error_Dia may still drop through countErrorDia.
                    titleBar.dis_preDia();
                    ble.disConnect();
                    LOG.i("DBGVVV", "ss 272 ");
                    show_error_Dia();
                    // Cancelling from inside the task is allowed by Timer and stops any further
                    // runs.
                    cancelTimerBle();
                }
            }
        };
        cancelBLETimer.schedule(tt, 1000, 2000);    //1秒後每2秒重新檢查一次
    }

    /**
     * Works with no poll scheduled; nulling the field makes a second call do nothing.
     */
    private void cancelTimerBle() {
        if (cancelBLETimer != null) {
            cancelBLETimer.cancel();
            cancelBLETimer = null;
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread; the 500 ms sleep below
     * pauses that thread. Each action is matched by exact string, and unknown actions fall through
     * unhandled.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {

                LOG.i(TAG, " AWS_PASSWORD_PASS ");
                LOG.i("DBGCCC", " AWS_PASSWORD_PASS ");

                LOG.i(structdisplay.getTimeStamp() + TAG, "BROADCAST_AWS_PASSWORD_PASS");

                // A repeated pass is ignored, so a version waiting in receiveAWSHubVersion is
                // checked once per pass to DONE.
                if (checkPasswordState == PasswordState.DONE)
                    return;

                checkPasswordState = PasswordState.DONE;

                // Handles a version that arrived before the password was accepted; the buffered
                // value is not cleared here.
                if (!receiveAWSHubVersion.isEmpty()) {
                    checkHubVersion(receiveAWSHubVersion);
                }
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
                LOG.i("DBGCCC", " AWS_PASSWORD_ERROR ");
                LOG.i(TAG, " AWS_PASSWORD_ERROR ");

                LOG.i(structdisplay.getTimeStamp() + TAG, "BROADCAST_AWS_PASSWORD_ERROR");

                // Back to CHECKING, so a later pass still moves the state to DONE and flushes any
                // buffered version.
                checkPasswordState = PasswordState.CHECKING;
                titleBar.dis_preDia();
                titleBar.show_password_Dia();
                titleBar.SETToast2(getString(R.string.hub_password_error));
            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {
                LOG.i(TAG, " AWS_HUB_VISION 1 ");
                LOG.i("DBGXXX", "167 countErrorDia " + countErrorDia);
                // A fresh version report re-arms suppression: the next show_error_Dia call is
                // dropped.
                countErrorDia = 1;

                // Checks at once when the password is accepted; otherwise keeps only the latest
                // version for the pass branch to use.
                if (checkPasswordState == PasswordState.DONE) {
                    checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));
                } else {
                    receiveAWSHubVersion = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                }
            } else if ("BROADCAST_AWS_CONNECTED".equals(action)) {

            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                // Only while the screen is alive, no update result is on show with the AWS OTA
                // dialog open, and no TCP link exists, the counter drops to 0 so the next error
                // request shows a dialog.
                if (!activity.isDestroyed() &&
                        !(show_ota_result_dialog && titleBar.is_aws_ota_Dia_show())
                        && !wifiEvent.isTCPConnect()) {
                    LOG.i("DBGVVV", "ss 191  AWS_DISCONNECTED");
                    countErrorDia = 0;
                }
            } else if ("BROADCAST_AWS_RETRY_CONNECT_FAILED".equals(action)) {

                // The progress dialog closes in every case; the counter is re-armed only under the
                // same conditions as a plain disconnect.
                titleBar.dis_preDia();
                if (!activity.isDestroyed() &&
                        !(show_ota_result_dialog && titleBar.is_aws_ota_Dia_show())
                        && !wifiEvent.isTCPConnect()) {
                    LOG.i(structdisplay.getTimeStamp() + TAG, "BROADCAST_AWS_RETRY_CONNECT_FAILED show_error_Dia");
                    LOG.i("DBGVVV", "ss 209 ");
                    countErrorDia = 0;
                }
            } else if ("BROADCAST_ON_CLICK_BACK_BTN".equals(action)) {
                OnClickBackButton();
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                wifiEvent.setAWSConnectStateDisconnect();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Each discovery restarts the version poll from its first run.
                initTimerBle();
                LOG.i(TAG, "[ACTION_GATT_SERVICES_DISCOVERED]");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");

                // data is the raw reply text; the version is the eight characters at positions 8
                // to 15, so a matching reply must hold at least 16 characters.
                if (data.contains(HubAgreement.getHub_Version())) {
                    String version = data.substring(8, 16);
                    checkBLEHubVersion(version);
                } else if (data.contains(HubAgreement.getHub_ota_success())) {
                    // BLE update success: the state becomes DONE, and show_ota_result_dialog holds
                    // back Wi-Fi errors while the links go down. The 500 ms pause comes after the
                    // disconnects and before the result dialog.
                    checkOtaState = HubOTAState.DONE;
                    show_ota_result_dialog = true;

                    disconnectAll();
                    ble.disConnect();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    titleBar.dis_text_preDia();
                    titleBar.show_ota_successful_Dia();
                } else if (data.contains(HubAgreement.getHub_ota_failed())) {
                    LOG.i(TAG, TAG + " hub_ota_failed");

                    LOG.i(structdisplay.getTimeStamp() + TAG, "=========HUB OTA FAILED=========");
                    // BLE update failure leaves the OTA state at CHECKING, not NOT_ASK, and tears
                    // down the links before the failure dialog.
                    show_ota_result_dialog = true;
                    checkOtaState = HubOTAState.CHECKING;

                    disconnectAll();
                    ble.disConnect();
                    titleBar.dis_text_preDia();
                    titleBar.show_ota_failed_Dia();
                } else if (data.contains("b100")) {
                    // The poll timeout is cancelled first, so it cannot show an error after this
                    // reply. The reply needs at least 70 characters: two 12-character MACs at 10
                    // to 21 and 22 to 33, and a detail field at 62 to 69 that is only logged.
                    cancelTimerBle();

                    String mac1 = data.substring(10, 22);
                    String mac2 = data.substring(22, 34);
                    String hubDetail = data.substring(62, 70);

                    // The whole reply is stored along with both MACs, and StructState parses the
                    // hub version fields out of it.
                    structState.setSetupUDPInfo(new StructUDPInfo(mac1, mac2, data));
                    structState.setHubVersionInfo(new StructHubVersion(mac1, structState.parseHubVersionFromUDP(data), structState.parseHubTestVersionFromUDP(data)));
                    // Answers the hub with the time frame built by settingTime.
                    ble.onBroadcastDataAvailable(mac, settingTime());
                    LOG.i(TAG, "ss data 257 " + hubDetail);
                    // saveUDPInfo persists the info stored just above, so it must come after it;
                    // checkWifissid then chooses the next screen.
                    saveUDPInfo();
                    checkOtaState = HubOTAState.DONE;
                    checkWifissid();
                }

            } else if ("com.example.bluetooth.le.ACTION_RSSI".equals(action)) {
                LOG.i(TAG, "[ACTION_RSSI]");
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // GATT connect and reconnect events are passed on to the Ble library.
                ble.onBroadcastGattConnected();
                LOG.i(TAG, "[ACTION_GATT_CONNECTED]");
            } else if ("NEXT_RECONNECT".equals(action)) {
                LOG.i(TAG, "[NEXT_RECONNECT] ");
                ble.onBroadcastNextReconnect();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                LOG.i(TAG, "[ACTION_GATT_DISCONNECTED] ");

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so broadcasts sent while the screen is in the background are not
        // handled.
        registerReceiver(mReceiver, initFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Once the Wi-Fi step is showing, leaving the screen with neither TCP nor BLE connected
        // backs out to the Select screen.
        if (turn_wifi_ui && !wifiEvent.isTCPConnected()) {
            if (!ble.isConnect())
                onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: activity must be set before init passes it to WifiEvent, and initCv must
        // create the listeners before initView attaches them and builds dialogs that use
        // dia_error_ok_btn_cv.
        setContentView(R.layout.activity_connect_hub_new);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSetupConnect());
        activity = this;
        init();
        initCv();
        initView();
        initBle();
    }

    private void initBle() {
        // Progress callbacks from the Ble library: showing progress first closes any error dialog
        // and old progress dialog, and the library's showDialog call goes to show_error_Dia, still
        // subject to countErrorDia.
        ble.initBle();
        ble.setProgressDialog(new ProgressDialog() {
            @Override
            public void showProgressDialog(String msg) {
                dis_error_Dia();
                titleBar.dis_preDia();
                titleBar.show_preDia();
            }

            @Override
            public void dissmissProgressDialog() {
                titleBar.dis_preDia();
            }

            @Override
            public void showDialog() {
                LOG.i("DBGAAA", "Connect 4 times ,show_error_Dia");

                show_error_Dia();
            }
        });
    }

    /**
     * One-shot check 15 s after checkWifi arms it. If by then neither AWS nor TCP is connected,
     * the AWS connecting flag is cleared, the password and progress dialogs close, and an error
     * dialog is requested.
     */
    private void showErrorTimer() {
        LOG.i("DBGVVV", "ss 353 ");
        Timer _timer = new Timer();
        TimerTask _timerTask = new TimerTask() {
            @Override
            public void run() {
                LOG.i("DBGVVV", "ss 357 " + wifiEvent.getAWSisConnect());
                if (!wifiEvent.getAWSisConnect() && !wifiEvent.isTCPConnect()) {
                    if (!wifiEvent.getAWSisConnect()) {
                        structState.setAwsConnectingFlag(false);
                        titleBar.dis_password_Dia();
                        titleBar.dis_preDia();
                        show_error_Dia();
                    }
                    if (!wifiEvent.isTCPConnect()) {
                        titleBar.dis_password_Dia();
                        titleBar.dis_preDia();
                        show_error_Dia();
                    }
                }
            }
        };
        _timer.schedule(_timerTask, 15000);
    }

    private void init() {
        // Clears the handshake states, the buffered version and the setup UDP and hub version info
        // from StructState, so values from an earlier visit are not reused.
        checkPasswordState = PasswordState.NOT_ASK;
        checkOtaState = HubOTAState.NOT_ASK;
        receiveAWSHubVersion = "";
        structState.setSetupUDPInfo(null);
        structState.setHubVersionInfo(null);
        wifiEvent = WifiEvent.getInstance(activity);
    }

    private void initCv() {
        btn_ethernet_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ethernet only asks for confirmation here; the BLE scan starts from the shared OK
                // listener when hub_ethernet_Dia is confirmed.
                v.startAnimation(alphaAni);
                show_hub_ethernet_Dia();
            }
        };

        btn_wifi_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-arms the error dialog, clears the update-result flag and records Wi-Fi mode
                // before the scan, because the later BLE version check reads esp32State.
                countErrorDia = 0;
                v.startAnimation(alphaAni);
                show_ota_result_dialog = false;
                esp32State = ESP32State.WIFI;
                ble.startScan();
            }
        };

        ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBar.show_preDia();
                // With no Wi-Fi and no BLE link the user is only told to turn on Wi-Fi.
                if (wifiEvent.isNoConnect() && !ble.isConnect()) {
                    LOG.i(TAG, "wifi is not connect 454");
                    dialogSetting(R.string.no_wifi_error);
                } else {
                    // Location must be on and the SSID permission granted; otherwise an alert asks
                    // for them.
                    if (titleBar.isGPSEnabled() && PermissionManager.getInst(activity, false).checkSSIDPermission(activity)) {
                        countErrorDia = 0;
                        v.startAnimation(alphaAni);
                        show_ota_result_dialog = false;
                        LOG.i(structdisplay.getTimeStamp() + TAG, "getSetup_tcp_connected:" + structState.getSetup_tcp_connected() + ",checkPasswordState:" + String.valueOf(checkPasswordState) + ",wifiEvent.isConnect():" + wifiEvent.isTCPConnect() + ", wifiEvent.getAWSisConnect():" + wifiEvent.getAWSisConnect());
                        // Three cases: TCP up, password accepted and AWS not connected goes
                        // straight to the SSID check; TCP up with the password not yet accepted
                        // resends the challenge; anything else starts over, opening WifiList when
                        // BLE is already linked or running checkWifi.
                        if (structState.getSetup_tcp_connected() && checkPasswordState == PasswordState.DONE && wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
                            LOG.i("DBGXXX", "checkWifissid");
                            checkWifissid();
                        } else if (structState.getSetup_tcp_connected() && checkPasswordState != PasswordState.DONE) {
                            Tcp_Password();
                        } else {
                            // Start connect to hub.
                            LOG.i(structdisplay.getTimeStamp() + TAG, "Start connect to hub.");

                            if (ble.isConnect()) {
                                LOG.i(TAG, "ble isConnect ");
                                titleBar.dis_preDia();
                                setIntent(WifiList.class);
                            } else {
                                checkWifi();
                            }

                        }
                    } else {
                        LOG.i(TAG, "isGPSEnabled " + titleBar.isGPSEnabled());
                        dialogSetting(R.string.require_autho_location_msg);
                    }
                }
            }
        };

        tcpListener = new TCPListener() {

            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                try {
                    // Mirrors the link state in connect and in StructState before branching;
                    // exceptions here are only logged.
                    connect = isConnectedNow;
                    structState.setSetup_tcp_connected(isConnectedNow);
                    if (isConnectedNow) {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
                        LOG.i(structdisplay.getTimeStamp() + TAG, "checkPasswordState:" + String.valueOf(checkPasswordState) + ",checkOtaState:" + String.valueOf(checkOtaState));

                        // First connection: sync the time, then send the password challenge. A
                        // reconnect after both checks passed goes straight to the SSID check; a
                        // reconnect in CHECKING does nothing here.
                        if (checkPasswordState == PasswordState.NOT_ASK) {
                            Tcp_setTime();
                            Tcp_Password();
                        } else if (checkPasswordState == PasswordState.DONE && checkOtaState == HubOTAState.DONE) {
                            titleBar.dis_preDia();
                            checkWifissid();
                        }
                    } else {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
                        // A drop before the OTA state reaches DONE resets both states, so the next
                        // connection repeats the full handshake; after DONE they are kept.
                        if (checkOtaState != HubOTAState.DONE) {
                            checkPasswordState = PasswordState.NOT_ASK;
                            checkOtaState = HubOTAState.NOT_ASK;
                        }
                    }
                } catch (Exception e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);

        // One listener for every single-button dialog. It handles only the first dialog that is
        // showing in this fixed order, so two dialogs open at once are closed one press at a time.
        dia_error_ok_btn_cv = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (error_Dia.isShowing()) {
                    try {
                        dis_error_Dia();
                        titleBar.dis_preDia();
                        // Closing the connect error also clears the reconnect flag in StructState.
                        structState.setReConnectFlag(false);
                    } catch (Exception e) {
                    }
                } else if (tcp_error_Dia.isShowing()) {
                    try {
                        dis_tcp_error_Dia();
                        titleBar.dis_preDia();
                        // After a TCP error the shared state is reset and the setup UDP info
                        // dropped, so the next attempt has to discover the hub again.
                        structState.initState();
                        structState.setSetupUDPInfo(null);
                    } catch (Exception e) {
                    }
                } else if (wifi_error_Dia.isShowing()) {
                    try {
                        dis_wifi_error_Dia();
                    } catch (Exception e) {
                    }
                    // The Wi-Fi error sends the user to the system Wi-Fi settings in a new task.
                    Intent goToSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    goToSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToSetting);
                } else if (success_Dia.isShowing()) {
                    try {
                        dis_wifi_sccuess_Dia();
                    } catch (Exception e) {
                    }
                    setIntent(MainMenu.class);
                } else if (connect_hub_Dia.isShowing()) {
                    try {
                        dis_connect_hub_error_Dia();
                    } catch (Exception e1) {
                    }
                } else if (hub_ethernet_Dia.isShowing()) {
                    try {
                        // Confirming Ethernet mirrors the Wi-Fi button: re-arm the error dialog,
                        // record Ethernet mode, clear the update-result flag and start the BLE
                        // scan.
                        countErrorDia = 0;
                        esp32State = ESP32State.ETHERNET;
                        show_ota_result_dialog = false;
                        ble.startScan();
                        dis_hub_ethernet_Dia();
                    } catch (Exception e) {
                    }
                } else if (ota_Dia.isShowing()) {
                    try {
                        dis_ota_Dia();
                    } catch (Exception e) {
                    }

                    // Confirming the update prompt does not start it; a second dialog with OK and
                    // Cancel comes next.
                    ota_ask_Dia = set_ask_Dia(R.string.ota_check_msg);
                    ota_ask_Dia.show();
                } else if (ota_ask_Dia.isShowing()) {
                    try {
                        dis_ota_ask_Dia();
                    } catch (Exception e) {
                    }
                    // The second OK starts the OTA server, which also sends the hub the download
                    // frame.
                    openOtaSever();
                } else if (ota_successful_Dia.isShowing()) {
                    try {
                        dis_ota_successful_Dia();
                    } catch (Exception e) {
                    }

                    stopOtaServer();

                    // When isNewHubVer is false the state is reset and the user is sent to Wi-Fi
                    // settings; otherwise the screen stays as it is.
                    if (!structdisplay.isNewHubVer()) {
                        structState.initState();
                        Intent goToSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        goToSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(goToSetting);
                    }

                } else if (ota_failed_Dia.isShowing()) {
                    try {
                        dis_ota_failed_Dia();
                    } catch (Exception e) {
                    }

                    // A failed update stops the server and resets the shared state.
                    stopOtaServer();
                    structState.initState();
                }
            }
        };

        // Cancel on the ask dialog returns to the update prompt: it rebuilds ota_Dia from the
        // stored versions and shows it again.
        dia_cancel_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dis_ota_ask_Dia();
                } catch (Exception e) {
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(activity.getString(R.string.hub_aws_ota_message), hub, hub_new);
                        ota_Dia = set_error_Dia(msg, R.drawable.upload_now);
                        if (ota_Dia != null && !ota_Dia.isShowing()) {
                            // The AWS try state is marked done and the pre timer cancelled before
                            // the prompt appears.
                            wifiEvent.setSetupTryConnectAWSStateDone();
                            wifiEvent.setPre_timerCancel();
                            titleBar.dis_preDia();
                            show_ota_Dia();
                        }
                    }
                });
            }
        };
    }

    /**
     * Non-cancelable alert whose one button only closes it; any progress dialog is closed first.
     */
    private void dialogSetting(int message) {
        titleBar.dis_preDia();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.require_title_msg);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.wifi_set_up_ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void show_error_Dia() {
        LOG.i("DBGEEE","show_error_Dia --> "+countErrorDia);
        // Trace: at 0 the first call shows the dialog and moves the counter to 1; later calls
        // return here until something sets it back to 0.
        if(countErrorDia == 1)
            return;
        countErrorDia++;
        // The counter changes on the caller's thread and only the show is posted, since callers
        // include Timer threads.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    error_Dia.show();
                } catch (Exception e) {
                }

            }
        });

    }

    /**
     * Posted to the UI thread because callers include the TCP send thread in Tcp_challenge.
     */
    public void show_connect_hub_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                connect_hub_Dia.show();
            }
        });

    }

    public void show_wifi_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                titleBar.dis_preDia();
                wifi_error_Dia.show();
            }
        });

    }

    public void show_tcp_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    tcp_error_Dia.show();
                } catch (Exception e) {
                }

            }
        });

    }

    public void show_hub_ethernet_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    hub_ethernet_Dia.show();
                } catch (Exception e) {
                }

            }
        });

    }

    /**
     * Two-button dialog: OK goes to the shared listener and Cancel to dia_cancel_btn_cv.
     * requestFeature must run before setContentView, as Android requires.
     */
    private Dialog set_ask_Dia(int res) {
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.ask_dialog2);

        TextView OKBtn = dialog.findViewById(R.id.ok_image_btn);
        TextView CancelBtn = dialog.findViewById(R.id.cancel_image_btn);

        TextView error_text = dialog.findViewById(R.id.ask_message_text);

        OKBtn.setOnClickListener(dia_error_ok_btn_cv);
        CancelBtn.setOnClickListener(dia_cancel_btn_cv);

        error_text.setText(res);

        return dialog;
    }

    /**
     * Full-screen, transparent, non-cancelable single-button dialog from a string resource; its OK
     * goes to dia_error_ok_btn_cv.
     */
    private Dialog set_error_Dia(int res) {
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dialog.findViewById(R.id.error_message_text);

        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);

        dia_error_text.setText(res);

        return dialog;
    }

    /**
     * Variant that takes a ready-made message and a custom button image.
     */
    private Dialog set_error_Dia(String message, int resId) {
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setImageResource(resId);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);

        dia_error_text.setText(message);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dia_error_ok_btn.getLayoutParams();

        // The upload image is scaled to fit a narrow slot with weight 0.2; any other image keeps
        // its size with weight 1.0. The cast expects the button to sit in a LinearLayout.
        if (resId == R.drawable.upload_now) {
            dia_error_ok_btn.setScaleType(ScaleType.FIT_CENTER);
            layoutParams.weight = 0.2f;
        } else {
            dia_error_ok_btn.setScaleType(ScaleType.CENTER);
            layoutParams.weight = 1.0f;
        }

        return dialog;
    }

    /**
     * The dismiss helpers post to the UI thread and swallow exceptions, including one from a
     * dialog that was never built.
     */
    private void dis_connect_hub_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    connect_hub_Dia.dismiss();

                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    error_Dia.dismiss();

                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_wifi_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    wifi_error_Dia.dismiss();

                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_tcp_error_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    tcp_error_Dia.dismiss();

                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_wifi_sccuess_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    success_Dia.dismiss();

                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_hub_ethernet_Dia() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    hub_ethernet_Dia.dismiss();

                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Classifies one hub TCP message by fixed hex positions: characters 0 to 9 for the password
     * replies, 2 to 7 for version and name, and 4 to 9 for update results. The first match wins. A
     * message shorter than 10 characters throws at the first substring and is only logged by the
     * catch.
     */
    private void TcpMessage(String message) {
        try {

            LOG.i(structdisplay.getTimeStamp() + TAG, ",TcpMessage message : " + message);

            if (message.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_hasnoPassword())) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "hub no password");
                saveUDPInfo();
                // No password: the hub is stored with an empty password, and the flow moves on to
                // the version query.
                checkPasswordState = PasswordState.DONE;
                structState.setPasswordFlag(false);
                structState.setHub_password(new byte[0]);

                structState.setWifi_password_pass(true);
                structState.recover_hub_with_password(
                        structState.getHub_mac1(),
                        structState.getHub_mac2(),
                        "");
                structState.save_hubs_parameter(activity);

                titleBar.dis_preDia();
                askHubVersion();
            } else if (message.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_hasPassword())) { // 有密碼
                LOG.i(structdisplay.getTimeStamp() + TAG, "hub has password");
                // Hubs that fail checkHubCanUsePasswordFeatures are treated like a hub without a
                // password.
                if (structState.checkHubCanUsePasswordFeatures()) {
                    checkPasswordState = PasswordState.CHECKING;
                    structState.setPasswordFlag(true);
                    // Looks up a saved password by the MAC from discovery; a hit is checked at
                    // once, and an empty result asks the user.
                    String password = structState.search_Hub(structState.getSetupUDPInfo().mac1);
                    if (password.length() > 0) {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "mac :" + structState.getSetupUDPInfo().mac1 + ", has password :" + password);
                        structState.save_hubs_parameter(activity);
                        titleBar.Check_password(password);
                    } else {
                        titleBar.dis_preDia();
                        titleBar.show_password_Dia();
                    }
                } else {
                    saveUDPInfo();
                    checkPasswordState = PasswordState.DONE;
                    structState.setPasswordFlag(false);
                    structState.setWifi_password_pass(true);
                    titleBar.dis_preDia();
                    askHubVersion();
                }
            } else if (message.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_Password_challenge_success())) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "Hub_Password_challenge_success:" + titleBar.getPassword_change());
                saveUDPInfo();

                // Accepted: the typed password replaces the saved one only when they differ, and
                // the time is synced again before the version query.
                checkPasswordState = PasswordState.DONE;
                structState.setWifi_password_pass(true);
                String password1 = structState.search_Hub(structState.getHub_mac1());
                String password2 = titleBar.getPassword_change();

                if (!password2.equals(password1)) {
                    structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), password2);
                    structState.save_hubs_parameter(activity);
                }
                titleBar.dis_preDia();
                Tcp_setTime();
                askHubVersion();
            } else if (message.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_Password_challenge_failed())) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "Hub_Password_challenge_failed");
                // Rejected: back to CHECKING, and the password dialog reappears with an error
                // toast.
                checkPasswordState = PasswordState.CHECKING;
                titleBar.dis_preDia();
                titleBar.show_password_Dia();
                titleBar.SETToast2(getString(R.string.hub_password_error));
            } else if (message.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_Version())) {
                // split treats the version code as a regular expression; temp[1] is the text after
                // its first occurrence, up to the next one if there is one.
                String[] temp = message.split(HubAgreement.getHub_Version());
                checkHubVersion(temp[1]);
            } else if (message.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_ota_success())) {

                // TCP update success also clears the AWS OTA flag; otherwise it matches the BLE
                // branch, including the 500 ms pause.
                checkOtaState = HubOTAState.DONE;
                structState.setAws_ota_flag(false);
                show_ota_result_dialog = true;

                disconnectAll();

                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }

                titleBar.dis_text_preDia();
                titleBar.show_ota_successful_Dia();
            } else if (message.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_ota_failed())) {
                LOG.i(TAG, TAG + " hub_ota_failed");

                LOG.i(structdisplay.getTimeStamp() + TAG, "=========HUB OTA FAILED=========");
                show_ota_result_dialog = true;
                checkOtaState = HubOTAState.CHECKING;

                disconnectAll();

                titleBar.dis_text_preDia();
                titleBar.show_ota_failed_Dia();
            } else if (message.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_ask_Name_receive())) {
                // The text after the name code starts with two hex digits giving the name length,
                // then the name: for 04abcd the length is 4 and the name is abcd.
                String[] temp = message.split(HubAgreement.getHub_ask_Name_receive());

                int length = Integer.valueOf(temp[1].substring(0, 2), 16);
                String name = temp[1].substring(2, 2 + length);

                structState.setHub_name(name);
                LOG.i(TAG, "Hub Name：" + structState.getHub_name());
            }

        } catch (Exception e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }

    /**
     * Password handshake progress: NOT_ASK before any challenge, CHECKING while a saved or typed
     * password is tried, DONE once accepted or not needed.
     */
    private enum PasswordState {
        NOT_ASK, CHECKING, DONE
    }

    /**
     * Setup mode chosen on screen; NONE until a mode is picked.
     */
    private enum ESP32State {
        NONE, ETHERNET, WIFI
    }

    /**
     * OTA check progress: DONE after a passing version check or a success report, CHECKING after a
     * failure report.
     */
    private enum HubOTAState {
        NOT_ASK, CHECKING, DONE
    }

    /**
     * Binds the two buttons that share ok_btn_cv and the two mode buttons, then builds the six
     * fixed dialogs.
     */
    private void initView() {
        ok_btn = findViewById(R.id.hub_ok_btn);
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
        ok_btn.setOnClickListener(ok_btn_cv);

        ll_next = findViewById(R.id.ll_next);
        ll_select = findViewById(R.id.ll_select);

        btn_hub_next = findViewById(R.id.hub_next_btn);
        btn_hub_next.setOnClickListener(ok_btn_cv);

        btn_wifi = findViewById(R.id.img_wifi);
        btn_wifi.setOnClickListener(btn_wifi_cv);

        btn_ethernet = findViewById(R.id.img_ethernet);
        btn_ethernet.setOnClickListener(btn_ethernet_cv);

        wifi_back_image = findViewById(R.id.wifi_back_image);

        error_Dia = set_error_Dia(R.string.hub_connect_error);
        tcp_error_Dia = set_error_Dia(R.string.tcp_error);
        wifi_error_Dia = set_error_Dia(R.string.no_wifi_error);
        connect_hub_Dia = set_error_Dia(R.string.problem_sent_failed_dialog_text);
        success_Dia = set_error_Dia(R.string.hub_connect_success);
        hub_ethernet_Dia = set_error_Dia(R.string.hub_ble_eth_msg);
    }

    /**
     * Drops the thread references without stopping the threads, so udp_broadcast and udp_receiver
     * will create new ones; old threads end through their own flag checks or socket errors.
     */
    private void checkInterrupted() {
        if (UDPThread != null) {
            UDPThread = null;
        }
        if (UDPReceiver != null) {
            UDPReceiver = null;
        }
    }

    /**
     * Arms the 15 s error check, then starts discovery when isConnectedManager(1) holds and no TCP
     * link exists. Away from the SSID that isSSIDOOL matches, it also connects to AWS, or opens
     * WiFiIndicatePage if AWS is already up. Without isConnectedManager(1) it tries AWS, moves on,
     * or reports the Wi-Fi problem.
     */
    private void checkWifi() {
        if (wifiEvent.isConnectedWifiOrMobile()) {
            showErrorTimer();

            if (wifiEvent.isConnectedManager(1)) {
                LOG.i("DBGVVV", "869");
                if (!wifiEvent.isTCPConnect()) {
                    checkInterrupted();
                    LOG.i("DBGVVV", "837");
                    startConnect();
                }
                // 不是預設SSID
                if (!wifiEvent.isSSIDOOL()) {
                    if (!wifiEvent.getAWSisConnect() && !wifiEvent.isNoConnect()) {
                        LOG.i("DBGVVV", "858");
                        wifiEvent.connectToAWS();
                    } else if (wifiEvent.getAWSisConnect()) {
                        titleBar.dis_preDia();
                        setIntent(WiFiIndicatePage.class);
                    }
                }
            } else {
                if (!wifiEvent.getAWSisConnect() && !wifiEvent.isSSIDOOL() && !wifiEvent.isNoConnect()) {
                    LOG.i("DBGVVV", "888 ff ");
                    wifiEvent.connectToAWS();
                } else if (wifiEvent.getAWSisConnect()) {
                    titleBar.dis_preDia();
                    setIntent(WiFiIndicatePage.class);
                } else {
                    {
                        // While an update result is on show, only the no-Wi-Fi case is reported,
                        // through the plain settings alert.
                        if (!show_ota_result_dialog) {
                            show_wifi_error_Dia();
                        } else {
                            if (wifiEvent.isNoConnect()) {
                                dialogSetting(R.string.no_wifi_error);
                            }
                        }
                    }
                }
            }
        } else { // 沒連到wifi
            if (!show_ota_result_dialog) {
                LOG.i("DBGXXX", " show_wifi_error_Dia 879");
                show_wifi_error_Dia();
            }
        }
    }

    // 在有硬體狀態下連線hub
    public void startConnect() {
        // Runs only while no hub IP has been handed to the TCP connect.
        if (!connect) {
            try {
                // Earlier reconnect attempts and discovery threads are stopped first; failures
                // here are ignored.
                wifiEvent.stopReConnect();
                stopConnect();
            } catch (Exception e) {
            }

            wifiEvent.setPre_timerCancel();

            // Set before the threads start, since both loops check it.
            startReceiveUDP = true;
            try {
                if (theSocket == null) {
                    wifiEvent.clearProcessForMobile();
                    // Created unbound so address reuse and broadcast can be set before binding to
                    // port 8088; the 16 s timeout bounds each receive.
                    theSocket = new DatagramSocket(null);
                    theSocket.setSoTimeout(16000);
                    theSocket.setReuseAddress(true);
                    theSocket.setBroadcast(true);
                    theSocket.bind(new InetSocketAddress(8088));
                }
            } catch (SocketException e1) {
                // One retry with a new socket; a second failure is only printed.
                LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e1.getMessage());
                theSocket = null;
                try {
                    wifiEvent.clearProcessForMobile();
                    theSocket = new DatagramSocket(null);
                    theSocket.setSoTimeout(16000);
                    theSocket.setReuseAddress(true);
                    theSocket.setBroadcast(true);
                    theSocket.bind(new InetSocketAddress(8088));

                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            // On mobile data no discovery starts. On Wi-Fi, a saved hub IP is used for a direct
            // TCP connect unless the phone is on the SSID that isSSIDOOL matches; otherwise UDP
            // probing and listening begin.
            if (!wifiEvent.isConnectedMobile()) {
                String ip = structState.getHubIp();

                if (!wifiEvent.isSSIDOOL() && ip != null) {
                    setConnect(ip);
                    // Cleared after use, so a later call falls back to UDP discovery.
                    structState.setHubIp(null);

                    connect = true;
                    startReceiveUDP = false;
                } else {
                    udp_broadcast();
                    udp_receiver();
                }
            }
        }
    }

    private void udp_broadcast() {
        // Sent udp
        if (UDPThread == null) {
            // Probe thread: seven rounds with 1 s sleeps between them. Rounds 0, 2, 4 and 6 send
            // one broadcast packet; rounds 1, 3 and 5 send the same probe to each host .0 to .254
            // of the phone's /24, 1 ms apart. Probes go to port 8087 and stop once connect is set
            // or startReceiveUDP is cleared.
            UDPThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // 1.取得wifi IP的部分位數
                    WifiInfo wifiinfo = getWifiConnectionInfo();
                    int wifiAddress = wifiinfo.getIpAddress();
                    String selfIp = Formatter.formatIpAddress(wifiAddress);
                    wifiAddress |= 0xFFFFFFFF;
                    for (int j = 0; j < 7; j++) {
                        try {

                            // 2.取得廣播位址
                            String bcastStr = Formatter.formatIpAddress(wifiAddress);
                            // 3.依序廣播機制
                            InetAddress bcastAddr = InetAddress.getByName(bcastStr);
                            byte[] bcastBuf = StringUtils.hex2Byte(HubAgreement.getHub_send());
                            if ((j % 2) == 0) {
                                DatagramPacket packetout = new DatagramPacket(bcastBuf, bcastBuf.length, bcastAddr, 8087);
                                // 4.廣播送出
                                if (!connect && startReceiveUDP) {
                                    if (theSocket != null) {
                                        theSocket.send(packetout);
                                    }
                                }
                            } else {
                                // 依序廣播機制 (依序送出255次UDP)
                                String preAddr = String.format("%s.%s.%s.", selfIp.split("\\.")[0],
                                        selfIp.split("\\.")[1], selfIp.split("\\.")[2]);

                                for (int i = 0; i < 255; i++) {
                                    bcastAddr = InetAddress.getByName(String.format("%s%d", preAddr, i));
                                    DatagramPacket packetout = new DatagramPacket(bcastBuf, bcastBuf.length, bcastAddr,
                                            8087);

                                    // Checked per host, so a reply or a stop ends the sweep after
                                    // the current send.
                                    if (connect || !startReceiveUDP)
                                        break;

                                    if (theSocket != null)
                                        theSocket.send(packetout);

                                    Thread.sleep(1);
                                }
                            }

                            // 5.休眠一秒後再廣播
                            Thread.sleep(1000);

                        } catch (IOException e) {
                            // Errors are logged per round, and the loop moves on to the next
                            // round.
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_broadcast IOExceptionCrash\n" + e.getMessage());
                        } catch (InterruptedException e) {
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_broadcast InterruptedException Crash\n" + e.getMessage());
                        } catch (Exception e) {
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_broadcast Exception Crash\n" + e.getMessage());
                        }
                    }
                }
            });

            UDPThread.start();
        }
    }

    private void udp_receiver() {
        LOG.i(TAG, TAG + " udp_receiver");

        // Receiver udp
        if (UDPReceiver == null) {
            // Listener thread: reads replies on the shared socket until startReceiveUDP is cleared
            // or a reply ends discovery. Echoes of the phone's own broadcasts are skipped by
            // source address. The finally block decides what follows: datagrams that were skipped
            // or only logged set listen and loop again, while breaks and exceptions fall through
            // to the follow-up steps.
            UDPReceiver = new Thread(new Runnable() {
                // Set by the 00b10003 reply; the follow-up then only clears the reconnect flag and
                // ends the thread.
                boolean otherConnected = false;

                @Override
                public void run() {
                    WifiInfo wifiinfo = getWifiConnectionInfo();
                    int wifiAddress = wifiinfo.getIpAddress();

                    String selfIp = Formatter.formatIpAddress(wifiAddress);

                    byte[] receiveBuf = new byte[1024];
                    DatagramPacket recvPacket = new DatagramPacket(receiveBuf, receiveBuf.length);

                    while (startReceiveUDP) {
                        // flag marks a found hub, problem a Hub_setting or Hub_failed reply or a
                        // timeout, and listen a datagram that needs no action.
                        int flag = 0;
                        // 1: 收到設定中或逾時，結束接收並取消重連
                        int problem = 0;
                        boolean listen = false;
                        try {

                            theSocket.receive(recvPacket);
                            // Copies only the received bytes, since the buffer is 1024 bytes long.
                            byte[] trimmedData = new byte[recvPacket.getLength()];
                            for (int i = 0; i < recvPacket.getLength(); i++) {
                                trimmedData[i] = recvPacket.getData()[i];
                            }
                            String common = StringUtils.byte2Hex(trimmedData);
                            String address = recvPacket.getAddress().toString().substring(1);
                            LOG.i(structdisplay.getTimeStamp() + TAG, "address : " + address + ", port : " + recvPacket.getPort() + ",Common content : " + common);
                            if (recvPacket.getAddress().toString().equals("/" + selfIp)) {
                                // 手機自己送出的廣播，不處理
                            } else {
                                LOG.i("DBGCCC", "s --> " + common);
                                // A hub answer: the MACs sit at hex positions 10 to 21 and 22 to
                                // 33, and the sender's address becomes the TCP target.
                                if (common.indexOf(HubAgreement.getHub_receive()) > -1) {
                                    String mac1 = common.substring(10, 22);
                                    String mac2 = common.substring(22, 34);
                                    String ip = recvPacket.getAddress().toString().substring(1);

                                    structState.setSetupUDPInfo(new StructUDPInfo(mac1, mac2, common));
                                    structState.setHubVersionInfo(new StructHubVersion(mac1, structState.parseHubVersionFromUDP(common), structState.parseHubTestVersionFromUDP(common)));

                                    LOG.i(structdisplay.getTimeStamp() + TAG,
                                            "address : " + ip + ", port : " + recvPacket.getPort()
                                                    + ",MAC1:" + mac1 + ",MAC2:" + mac2
                                                    + ",hub_receiver content : " + common);

                                    // Order matters: connect and startReceiveUDP are changed before
                                    // the socket is closed, so the probe thread stops sending
                                    // instead of writing to a closed socket.
                                    setConnect(ip);
                                    connect = true;
                                    startReceiveUDP = false;
                                    flag = 1;
                                    disconnectAndCloseSocket();
                                    break;
                                } else if (common.contains("00b10003")) {
                                    String mac1 = common.substring(10, 22);
                                    String mac2 = common.substring(22, 34);
                                    String ip = recvPacket.getAddress().toString().substring(1);

                                    structState.setSetupUDPInfo(new StructUDPInfo(mac1, mac2, common));
                                    structState.setHubVersionInfo(new StructHubVersion(mac1, structState.parseHubVersionFromUDP(common), structState.parseHubTestVersionFromUDP(common)));

                                    LOG.i(structdisplay.getTimeStamp() + TAG,
                                            "address : " + ip + ", port : " + recvPacket.getPort()
                                                    + ",MAC1:" + mac1 + ",MAC2:" + mac2
                                                    + ",hub_receiver content : " + common);

                                    otherConnected = true;
                                    startReceiveUDP = false;
                                    disconnectAndCloseSocket();
                                    break;
                                } else if (common.contains(HubAgreement.getHub_setting())) {
                                    problem = 1;
                                    break;
                                } else {
                                    if (common.contains(HubAgreement.getHub_failed()) ||
                                            common.equals(HubAgreement.getHub_send())) {
                                        if (common.contains(HubAgreement.getHub_failed())) {
                                            problem = 1;
                                            break;
                                        }
                                    } else {
                                        LOG.i(structdisplay.getTimeStamp() + TAG, "address : " + recvPacket.getPort() + ", content : " + new String(
                                                trimmedData));
                                    }
                                }


                            }
                            // Every reply above breaks out; any other datagram leaves discovery
                            // running.
                            listen = true;

                        } catch (SocketException e) {
                            // A socket closed by another thread raises SocketException, and a
                            // socket set to null by stopConnect raises NullPointerException; both
                            // reach the fallback follow-up, while only a timeout counts as a
                            // problem.
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + e.getMessage());
                            break;
                        } catch (SocketTimeoutException e) {
                            problem = 1;
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + e.getMessage());
                            break;
                        } catch (IOException e) {
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + e.getMessage());
                            break;
                        } catch (NullPointerException e) {
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + e.getMessage());
                            break;
                        } catch (Exception e1) {
                            LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + e1.getMessage());
                            break;
                        }
                        finally {
                            // No break or return is pending when listen is true, so continue just
                            // starts the next receive.
                            if (listen)
                                continue;

                            LOG.e(structdisplay.getTimeStamp() + TAG, "finally disconnectAndCloseSocket");
                            LOG.i(TAG, " aws　finally" + wifiEvent.getAWSisConnect());
                            // Every exit that reaches here closes the socket, so the next
                            // startConnect builds a new one.
                            disconnectAndCloseSocket();
                            if (problem == 1) {
                                structState.setReConnectFlag(false);
                                LOG.i("DBGVVV", "problem 1121");
                                return;
                            }
                            // Hub found: with AWS up the MACs are compared, otherwise AWS is tried
                            // unless the phone is on the SSID that isSSIDOOL matches.
                            // countErrorDia is set to 1, so the next error request is dropped.
                            if (flag == 1) {
                                disconnectAndCloseSocket();
                                if (wifiEvent.getAWSisConnect()) {
                                    checkAWSAndTcpMacIsSame(); // 重新連線
                                } else if (!wifiEvent.getAWSisConnect() && !wifiEvent.isSSIDOOL()) {
                                    wifiEvent.initSetupTryConnectAWSState();
                                    LOG.i("DBGppp", "1173 ");
                                    wifiEvent.connectToAWS();
                                }
                                countErrorDia = 1;
                            } else if (otherConnected) {
                                structState.setReConnectFlag(false);
                                LOG.i(TAG, "otherConnected 1135");
                                return;
                            } else {

                                LOG.i(TAG, TAG + ",udp_receiver isSSIDOOL : " + wifiEvent.isSSIDOOL()
                                        + ",getAWSisConnect : " + wifiEvent.getAWSisConnect()
                                        + ",isConnect : " + wifiEvent.isTCPConnect());
                                if (wifiEvent.isSSIDOOL()) {
                                    titleBar.dis_preDia();
                                    checkWifissid();
                                } else {
                                    LOG.i(TAG, "Hub_mac : " + structState.getHub_mac1() + ",Aws_mac : " + structState.getAws_mac());

                                    if (wifiEvent.getAWSisConnect()) {
                                        checkAWSAndTcpMacIsSame(); // 重新連線
                                    } else if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
                                        Tcp_Password();
                                    } else if (!wifiEvent.getAWSisConnect() && !wifiEvent.isSSIDOOL()) {
                                        wifiEvent.initSetupTryConnectAWSState();
                                        wifiEvent.connectToAWS();
                                    }
                                }
                            }
                        }

                    }
                }
            });

            UDPReceiver.start();
        }
    }

    // TCP 連線
    private void setConnect(final String ServerIP) {
        // The TCP connection itself is started through WifiEvent's static setWifiConnect.
        WifiEvent.setWifiConnect(ServerIP);

    }

    /**
     * Copies the MACs from the last discovery reply into StructState, stores the hub with an empty
     * password, persists it and saves the group name parsed from the reply. With no reply stored
     * it does nothing.
     */
    private void saveUDPInfo() {
        StructUDPInfo udpInfo = structState.getSetupUDPInfo();
        if (udpInfo != null) {
            structState.setHub_mac1(udpInfo.mac1);
            structState.setHub_mac2(udpInfo.mac2);
            structState.recover_hub_with_password(udpInfo.mac1, udpInfo.mac2, "");
            structState.save_hubs_parameter(activity);
            structState.saveGroupNameFromUDP(activity, udpInfo.udpInfo, udpInfo.mac1, udpInfo.mac2, true);
            LOG.i(structdisplay.getTimeStamp() + TAG, "MAC1:" + structState.getHub_mac1() + ",MAC2:" + structState.getHub_mac2() + ",groupName:" + structState.getHub_group_name());
        }
    }

    /**
     * Only interrupts the threads and drops the socket reference without closing it. The threads
     * stop through the startReceiveUDP and connect checks or the socket timeout.
     */
    public void stopConnect() {
        try {
            if (UDPThread != null)
                UDPThread.interrupt();
            if (UDPReceiver != null)
                UDPReceiver.interrupt();
            theSocket = null;
        } catch (Exception e) {
        }
    }

    /**
     * Sends the version query on its own thread; the reply comes back through TcpMessage.
     */
    private void askHubVersion() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentControl(HubAgreement.getHub_ask_Version());
            }
        });
        TCPThread.start();
    }

    // 檢查版本
    private void checkHubVersion(String version) {
        // TCP/AWS version check: a passing version marks OTA DONE and goes to the SSID check, and
        // a failing one disconnects BLE.
        titleBar.checkHubVersionSub(version, new CheckVersionCallback() {
            @Override
            public void done(boolean tacticValue) {
                if (tacticValue) {
                    checkOtaState = HubOTAState.DONE;
                    checkWifissid();
                } else {
                    ble.disConnect();
                }
            }
        });
    }

    /**
     * BLE version check: on a pass it sends the Wi-Fi or Ethernet setup command chosen by
     * esp32State; when an update is needed nothing is sent here.
     */
    private void checkBLEHubVersion(String version) {
        checkHubVersion2(version, new CheckVersionCallback() {
            @Override
            public void done(boolean tacticValue) {
                if (tacticValue) {
                    // 開始
                    ble.writeCMD(esp32State == ESP32State.WIFI ? HubAgreement.getHub_send() : HubAgreement.getHub_send_ethernet());
                }
            }
        });
    }

    /**
     * Chooses the next screen. On the SSID that isSSIDOOL matches, or over BLE in Wi-Fi mode, the
     * hub MAC is kept for recovery and the Wi-Fi step is shown, or WifiList opens if it already
     * is. BLE in Ethernet mode ends all links and opens WiFiIndicatePage with SetUpType 1; any
     * other link opens it with the current SetUpType.
     */
    private void checkWifissid() {
        if (wifiEvent.isConnectedManager(1) || ble.isConnect()) {
            LOG.i(TAG, "ble.isConnect() " + ble.isConnect());
            if (wifiEvent.isSSIDOOL()) {
                structState.setOol_AP_Flag(true);
                structState.setRecoverMac(structState.getHub_mac1());
                titleBar.dis_preDia();
                if (turn_wifi_ui) {
                    setIntent(WifiList.class);
                } else {
                    turn_on_wifi_ui();
                }
            } else if (ble.isConnect() && esp32State == ESP32State.WIFI) {
                LOG.i(TAG, "藍芽");
                structState.setOol_AP_Flag(true);
                structState.setRecoverMac(structState.getHub_mac1());
                titleBar.dis_preDia();
                LOG.i("DBGCCC", "turn_wifi_ui 1251 " + turn_wifi_ui);
                if (turn_wifi_ui) {
                    LOG.i(TAG, "ble to WifiList");
                    setIntent(WifiList.class);
                } else {
                    LOG.i(TAG, "ble to P4");
                    // Drops the next error request while the user moves on to the Wi-Fi step.
                    countErrorDia = 1;
                    turn_on_ble();
                    turn_on_wifi_ui();
                }
            } else if (ble.isConnect() && esp32State == ESP32State.ETHERNET) {
                disconnectAll();
                titleBar.dis_preDia();
                setUpType = 1;
                setIntent(WiFiIndicatePage.class);
            } else {
                titleBar.dis_preDia();
                setIntent(WiFiIndicatePage.class);
            }
        } else {
            // With no link at all, a Wi-Fi error shows unless AWS is up or an update result is on
            // show.
            if (!wifiEvent.getAWSisConnect()) {
                if (!show_ota_result_dialog) {
                    LOG.i("DBGXXX", " show_wifi_error_Dia 1266");
                    show_wifi_error_Dia();
                }
            }
        }
    }

    private WifiInfo getWifiConnectionInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    private void checkAWSAndTcpMacIsSame() {
        // Acts on WifiEvent's result code: 0 drops TCP and reconnects to AWS, 1 publishes, any
        // other value does nothing.
        int result = wifiEvent.checkAWSAndTcpMacIsSame(structState.getSetupUDPInfo());
        switch (result) {
            case 0:
                wifiEvent.tcpDisconnect();

                wifiEvent.initSetupTryConnectAWSState();
                LOG.i("DBGppp", "checkAWSAndTcpMacIsSame 1348");
                wifiEvent.connectToAWS();
                break;
            case 1:
                wifiEvent.publish(1);
                break;
            default:
                break;
        }
    }

    /**
     * Disconnect, close and null the field; errors are ignored and a null socket is left alone.
     */
    private void disconnectAndCloseSocket() {
        try {
            if (theSocket != null) {
                theSocket.disconnect();
                theSocket.close();
                theSocket = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the time frame sent to the hub: a fixed prefix, then local hour, minute and second, a
     * sign byte, and the absolute offset hours and minutes, each as two hex digits, then 00. At
     * 14:05:09 in UTC+8 it appends 0E0509, 00, 08, 00 and 00.
     */
    private String settingTime() {
        TimeZone fromTimeZone = TimeZone.getDefault();
        // Offset in hours as a float, used only for the log: 19800000 ms gives 5.5.
        float rawHours = fromTimeZone.getOffset(System.currentTimeMillis()) * 1f / 360 / 10000;
        LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + rawHours);
        // Integer division truncates toward zero. For UTC+5:30 the offset is 19800000 ms,
        // which gives 5, and for UTC-3:30 (-12600000 ms) it gives -3.
        int timeZone = fromTimeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
        // Offset in tenths of an hour: 19800000 ms gives 55, and 55 % 10 * 6 gives 30 minutes;
        // UTC+5:45 gives 57.5, so 7.5 * 6 = 45. A negative offset gives a negative remainder,
        // which Math.abs removes below.
        float tenthHours = fromTimeZone.getOffset(System.currentTimeMillis()) * 1f / 360 / 1000;
        int timeZone_min = (int) (tenthHours % 10 * 6);
        LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone + ",timeZone_min:" + timeZone_min);
        // These formats use the default time zone, so the fields are local clock values.
        SimpleDateFormat sdHour = new SimpleDateFormat("HH");
        SimpleDateFormat sdMin = new SimpleDateFormat("mm");
        SimpleDateFormat sdSec = new SimpleDateFormat("ss");
        Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
        String hour = sdHour.format(curDate);
        String min = sdMin.format(curDate);
        String sec = sdSec.format(curDate);
        LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + hour + ":" + min + ":" + sec);
        String time = "0B00AA0000E1";
        time += String.format("%02X", (Integer.valueOf(hour) & 0xFF));
        time += String.format("%02X", (Integer.valueOf(min) & 0xFF));
        time += String.format("%02X", (Integer.valueOf(sec) & 0xFF));

        // 01 代表負時區，00 代表正時區
        if (timeZone < 0) {
            time += String.format("%02X", Integer.valueOf(1));
        } else {
            time += String.format("%02X", Integer.valueOf(0));
        }

        time += String.format("%02X", (Math.abs(timeZone) & 0xFF));

        time += String.format("%02X", (Math.abs(timeZone_min) & 0xFF));

        time += "00";

        return time;
    }

    // 與hub同步時間
    private void Tcp_setTime() {
        // Sends the time frame on a separate thread.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentControl(settingTime());
            }
        });
        TCPThread.start();
    }

    private void Tcp_Password() {// Sent password challenge
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_Password");
        String control = HubAgreement.getHub_askPassword();
        Tcp_challenge(control);
    }

    /**
     * Up to three sends, with 30 ms between failures; if all three fail the progress dialog closes
     * and the connect error dialog shows.
     */
    private void Tcp_challenge(final String control) {
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_password_challenge : " + control);
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                for (int i = 0; i <= 2; i++) {
                    result = wifiEvent.SentTCPControl(control);
                    if (!result) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                        }
                    } else
                        break;
                }
                if (!result) {
                    titleBar.dis_preDia();
                    show_connect_hub_error_Dia();
                }
            }
        });
        TCPThread.start();
    }

    @Override
    public void onBackPressed() {
        // Tears down links and state, then opens Select; setIntent already finishes this activity
        // before super runs.
        OnClickBackButton();

        setIntent(Select.class);

        super.onBackPressed();
    }

    public void turn_on_ble() {
        // Hides the mode buttons and shows the next-step row.
        ll_select.setVisibility(View.INVISIBLE);
        ll_next.setVisibility(View.VISIBLE);
    }

    public void turn_on_wifi_ui() {

        // Posted to the UI thread, so turn_wifi_ui becomes true only once this task runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    wifi_back_image.setImageResource(R.drawable.p4_back);

                    turn_wifi_ui = true;

                    turn_on_ble();

                } catch (Exception e) {
                }
            }
        });
    }

    private void OnClickBackButton() {
        // The TCP listener is removed first so no status callback runs during teardown. Full state
        // is reset only when a TCP link exists; the UDP loops stop through their flags, the socket
        // is closed, and only the latest TCP send thread is interrupted.
        LOG.i(structdisplay.getTimeStamp() + TAG, "OnClickBackButton");
        wifiEvent.removeListener(tcpListener);
        try {
            startReceiveUDP = false;
            connect = false;
            receiveAWSHubVersion = "";
            checkPasswordState = PasswordState.NOT_ASK;
            checkOtaState = HubOTAState.NOT_ASK;
            structState.setSetupUDPInfo(null);
            if (wifiEvent.isTCPConnect())
                structState.initState();
            disconnectAndCloseSocket();
            wifiEvent.setTCPConnectStateDisconnect();
            wifiEvent.tcpDisconnect();
            stopConnect();
            if (TCPThread != null) {
                TCPThread.interrupt();
            }

            ble.disConnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 頁面跳轉
    private void setIntent(Class<?> Class) {
        // Opens the target with HubType 2 and the current SetUpType, finishes this activity and
        // turns off the transition animation.
        Intent intent = new Intent();
        intent.setClass(activity, Class);
        intent.putExtra("HubType", 2);
        intent.putExtra("SetUpType", setUpType);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public void SETToast(final String message) {
        // Within two seconds of a new toast, later calls only change its text; after that the
        // field is cleared and the next call makes a new toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (toast == null) {
                        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toast = null;
                            }
                        }, 2000);
                    } else {
                        toast.setText(message);

                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the listener and resets the handshake state like OnClickBackButton, but does not
        // itself close the TCP, UDP or BLE links.
        wifiEvent.removeListener(tcpListener);
        dis_wifi_error_Dia();
        dis_tcp_error_Dia();
        titleBar.dis_preDia();
        dis_error_Dia();
        wifiEvent.setPre_timerCancel();
        receiveAWSHubVersion = "";
        checkPasswordState = PasswordState.NOT_ASK;
        checkOtaState = HubOTAState.NOT_ASK;
        structState.setSetupUDPInfo(null);
        super.onDestroy();
    }

    private void checkHubVersion2(String version, final CheckVersionCallback dia) {

        // Records the BLE-reported version for hub mac1 and saves it, then asks OOLUtils whether
        // an update is needed.
        structState.search_Hub_add_version(structState.getHub_mac1(), version);
        structState.save_hubs_parameter(activity);
        LOG.i(TAG, " ota v:" + activity.getString(R.string.hub_ota_version) + " ,Hub v:" + version);

        OOLUtils.calHubVersion(version, new CalOtaVersionCallback() {

            @Override
            public void result(boolean needOta, String preVersion, String hub_ver, int hub_2_4_G_ver) {
                structdisplay.setHub_ver(hub_ver);
                LOG.i(TAG, "hub_2_4_G_ver " + hub_2_4_G_ver);
                structdisplay.setHub_2_4_G_ver(hub_2_4_G_ver);

                LOG.i("DBGXXX", "needOta " + needOta);
                // Update needed: the BLE poll stops and the versions are kept for the prompts.
                // Over BLE the prompt is built on the UI thread, the getHub_openAP command is
                // sent, and the callback gets false. Without BLE only a log line is written and
                // the callback is not called.
                if (needOta) {

                    cancelTimerBle();
                    hub = preVersion;
                    hub_new = hub_ver;
                    // 判斷是否BLE
                    if (ble.isConnect()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = String.format(activity.getString(R.string.hub_aws_ota_message), hub, hub_new);
                                ota_Dia = set_error_Dia(msg, R.drawable.upload_now);
                                if (ota_Dia != null && !ota_Dia.isShowing()) {
                                    wifiEvent.setSetupTryConnectAWSStateDone();
                                    wifiEvent.setPre_timerCancel();
                                    titleBar.dis_preDia();
                                    ble.writeCMD(HubAgreement.getHub_openAP());
                                    show_ota_Dia();
                                }
                            }
                        });

                        if (dia != null)
                            dia.done(false);
                    } else {
                        LOG.i(TAG, " 925 " + wifiEvent.isTCPConnect());
                    }
                } else {
                    // No update: the reconnect and AWS OTA flags are cleared and the callback gets
                    // true.
                    structState.setReConnectFlag(false);
                    structState.setAws_ota_flag(false);

                    if (dia != null)
                        dia.done(true);

                }
            }
        });
    }

    public void show_ota_Dia() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ota_Dia.show();
                } catch (Exception e) {
                }

            }
        });

    }

    private void dis_ota_successful_Dia() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ota_successful_Dia.dismiss();
                } catch (Exception e) {
                }


            }
        });
    }

    public void show_ota_failed_Dia() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Rebuilt on each call, so the shared OK listener sees the newest instance.
                    ota_failed_Dia = set_error_Dia(R.string.ota_failed_message);
                    ota_failed_Dia.show();
                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_ota_failed_Dia() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ota_failed_Dia.dismiss();
                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_ota_Dia() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ota_Dia.dismiss();
                } catch (Exception e) {
                }

            }
        });
    }

    private void dis_ota_ask_Dia() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ota_ask_Dia.dismiss();
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Fallback: a fresh HttpSever replaces the one from titleBar and is started once; a second
     * failure is only logged.
     */
    private void openOtaSeverException() {
        stopOtaServer();
        Ota_Server = new HttpSever();
        Ota_Server.setContent(activity);
        try {
            Ota_Server.start();
            uploadHubVersion();
        } catch (Exception e) {
            LOG.i(TAG, "1290 " + e.getMessage());
        }
    }

    private void openOtaSever() {
        // Shows a waiting message, reuses titleBar's server after stopping it, starts it and sends
        // the download frame; any exception switches to openOtaSeverException.
        titleBar.show_text_preDia(activity.getString(R.string.ota_waiting_message));

        Ota_Server = titleBar.getOta_Server();
        Ota_Server.stop();
        if (Ota_Server != null)
            Ota_Server.setContent(activity);
        try {
            Ota_Server.start();
            uploadHubVersion();
        } catch (Exception e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Ota_Server Crash\n" + e.getMessage());
            openOtaSeverException();
        }
    }

    public void stopOtaServer() {
        try {
            if (Ota_Server != null) {

                // Open connections are closed before the stop; errors are only logged.
                Ota_Server.closeAllConnections();
                Ota_Server.stop();
            }
        } catch (Exception e) {
            e.getStackTrace();
            LOG.i(TAG, "1306 " + e.getMessage());
        }
    }

    private void uploadHubVersion() {

        // Only over BLE: sends a frame carrying the phone's Wi-Fi IP and the file name ota.bin.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        String myip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());// 取得手機ip
        LOG.i(structdisplay.getTimeStamp() + TAG, "APP IP:" + myip);
        if (ble.isConnect()) {
            String control_a6 = "";
            List<byte[]> list = new ArrayList<>();

            byte[] cmd = StringUtils.hex2Byte("5250");// 固定

            byte[] ipBytes = myip.getBytes();
            byte[] file = "ota.bin".getBytes();

            byte[] strUrl = StringUtils.hex2Byte(String.format("%02X", (ipBytes.length & 0xFF))); // APP IP 長度
            byte[] strFilename = StringUtils.hex2Byte(String.format("%02X", (file.length & 0xFF))); // Bin file 長度

            // 2Byte[] 5250 (2) + file.length (1) +  ipBytes.length(1)
            int payloadLength = ipBytes.length + file.length + 1 + 1 + 2;

            byte[] control;
            byte[] hubName;
            // isNewHubVer picks the control code and whether a trailing 00 byte ends the frame.
            if (structdisplay.isNewHubVer()) {
                control_a6 += "00a60b";
                control = StringUtils.hex2Byte(control_a6);
                hubName = StringUtils.hex2Byte("00");
                payloadLength += 1;
            } else {
                control_a6 += "00a604";
                control = StringUtils.hex2Byte(control_a6);
                hubName = StringUtils.hex2Byte("");
            }

            byte[] size_byte = StringUtils.hex2Byte(String.format("%02X", (payloadLength & 0xFF)));

            // Frame order: size, control, IP length, file-name length, command, IP text, file
            // name, then the optional trailing byte.
            list.add(size_byte);
            list.add(control);
            list.add(strUrl);// String.format("%02X", (ipBytes.length&0xFF))
            list.add(strFilename);// String.format("%02X", (file.length&0xFF))
            list.add(cmd);
            list.add(ipBytes); // App Ip
            list.add(file);

            if (structdisplay.isNewHubVer())
                list.add(hubName);

            LOG.i("DBGCCC", "1495 " + StringUtils.byte2Hex(WifiEvent.streamCopy(list)));
            ble.writeCMD(StringUtils.byte2Hex(WifiEvent.streamCopy(list)));

        }
    }

    private void disconnectAll() {
        // Stops reconnects and UDP discovery, closes TCP and AWS, then calls discon_notify; used
        // before update results are shown and for Ethernet setup over BLE.
        wifiEvent.stopReConnect();
        stopConnect();
        wifiEvent.tcpDisconnect();
        wifiEvent.aws_disconnect();
        wifiEvent.discon_notify();
    }

}
