/*
 * Shows the hub's connection state and signal strength, keeping them current over either a cloud
 * (AWS) link or a direct TCP link. onCreate builds the title bar, the shared WifiEvent and a TCP
 * listener. onResume registers a broadcast receiver and runs CheckWifiConnect, which chooses
 * between a disconnected view with a three-minute error timer and a five-second RSSI polling loop
 * capped by a three-minute limit timer. Replies arrive as broadcasts or as TCP messages parsed in
 * TcpMessage, and both paths end in upload_rssi or upload_ui redrawing the views. Hub status and
 * RSSI live in the Structdisplay and StructState singletons, which other screens share. onPause
 * and onBackPressed cancel all three timers.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.OOLUtils;
import Utility.StringUtils;
import Utility.TitleBarNumOfPage;

import Wifi.TCPListener;
import Wifi.WifiEvent;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class HubConnection extends AppCompatActivity {
    private String TAG = "HubConnection";
    private TextView wifi_signal_textview, wifi_signal_weak_textview;
    private ImageView rssi_imageView, hub_led_imageView;
    /**
     * Process-wide singletons: Structdisplay holds page navigation, device and hub status;
     * StructState holds the last RSSI and the reconnect flag, so values written here are visible
     * to other screens.
     */
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private StructState structState = StructState.getStructState();
    private TCPListener tcpListener;
    private Thread TCPThread;
    private static final int MESSAGE_UPDATE_UI = 1;
    private MyHandler handler;
    private WifiEvent wifiEvent;
    /**
     * pre_timer shows the error dialog if no answer comes; get_rssi_timer polls for RSSI;
     * limit_timer stops that polling. Each is recreated before being scheduled because a cancelled
     * Timer cannot be reused.
     */
    private Timer pre_timer, get_rssi_timer, limit_timer;
    private Activity activity;
    private ACProgressFlower acProgressFlower;
    private Dialog error_Dia;
    private TextView dia_error_text;
    private ImageView dia_error_ok_btn;
    private TitleBar titleBar;

    /**
     * Builds a new filter on each call so every onResume registration gets the full set of actions
     * that mReceiver dispatches on.
     */
    private static IntentFilter initFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_HUB_CONNECTION_RETURN");
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        intentFilter.addAction("BROADCAST_AWS_HUB_VISION");
        intentFilter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        intentFilter.addAction("BROADCAST_AWS_RSSI");
        intentFilter.addAction("BROADCAST_AWS_DISCONNECTED");
        intentFilter.addAction("BROADCAST_AWS_CONNECTED");
        intentFilter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        intentFilter.addAction("BROADCAST_TCP_CONNECTED");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before CheckWifiConnect starts any connection attempt, so connect and RSSI
        // broadcasts raised by that attempt reach this screen; it is unregistered in onPause,
        // keeping registration paired with visibility.
        registerReceiver(mReceiver, initFilter());
        try {
            // Fetches the WifiEvent instance again before checking, so the check always runs
            // against the current instance; failures are swallowed and the screen keeps its last
            // drawn state.
            initWifi();
            CheckWifiConnect();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling all three timers here stops RSSI polling and the delayed error dialog while
        // the screen is not visible; onResume rearms them through CheckWifiConnect.
        unregisterReceiver(mReceiver);
        try {
            setPre_timerCancel();
        } catch (Exception e) {
        }
        try {
            setRssi_timerCancel();
            setLimit_timerCancel();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiEvent.removeListener(tcpListener);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // action is compared with the receiver on the left here, so a null action would throw;
            // the later branches put the constant first.
            if (action.equals("BROADCAST_HUB_CONNECTION_RETURN")) {
                onBackPressed();
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));
            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {
                String version = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                titleBar.checkHubVersion(version);
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {
                upload_ui();
            } else if ("BROADCAST_AWS_RSSI".equals(action)) {
                // An RSSI broadcast means the hub answered, so the pending "no response" error
                // dialog timer is dropped.
                upload_rssi();
                try {
                    setPre_timerCancel();
                } catch (Exception e) {
                }
            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_AWS_CONNECTED".equals(action)) {
                CheckWifiConnect();
            } else if ("BROADCAST_TCP_CONNECTED".equals(action)) {
                CheckWifiConnect();
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                // Marks the cloud link down before rerunning the disconnect check, so that check
                // sees AWS as disconnected.
                wifiEvent.setAWSConnectStateDisconnect();
                CheckConnectFromAwsDisconnect();
            }
        }
    };

    public void CheckConnectFromAwsDisconnect() {
        // The callbacks let WifiEvent decide the outcome: when the phone is on the hub's own
        // network it jumps to WiFiSetUp, otherwise only the title bar's hub image is refreshed.
        wifiEvent.CheckConnectFromAwsDisconnect(new WifiEvent.AwsDisconnect() {
            @Override
            public void checkSSIDIsOOL() {
                setIntent(WiFiSetUp.class);
            }

            @Override
            public void updateHubImage() {
                titleBar.Change_hub_image();
            }
        });
    }

    /**
     * Opens cls and finishes this screen with no transition animation, so the new screen replaces
     * this one instead of stacking on top of it.
     */
    public void setIntent(Class cls) {//換頁Function
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_connection);
        // The title bar and activity must exist before initWifi, because WifiEvent.getInstance
        // receives both, and before initView, which loads drawables through activity.
        titleBar = new TitleBar(HubConnection.this, TitleBarNumOfPage.getHubConnection());
        activity = this;
        handler = new MyHandler();
        initWifi();
        initView();
        initCv();
        // The error dialog is built once here and only shown or dismissed later by the timers and
        // its OK button.
        error_Dia = set_error_Dia(R.string.wifi_connection_disconnected_content);
    }

    private void initView() {
        wifi_signal_textview = findViewById(R.id.wifi_signal_textview);
        wifi_signal_weak_textview = findViewById(R.id.wifi_signal_weak_textview);
        rssi_imageView = findViewById(R.id.rssi_imageView);
        hub_led_imageView = findViewById(R.id.hub_led_imageView);
        // Starts with the "connecting" hub picture; upload_rssi swaps in the connected picture
        // once a signal value arrives.
        hub_led_imageView.setImageDrawable(activity.getResources().getDrawable(OOLUtils.isESP32OOL("") ? R.drawable.ool_hub_new_connecting : R.drawable.ool_hub_old_connecting));
    }


    private void initCv() {
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                // Logs every TCP frame before parsing; TcpMessage does the dispatch and catches
                // its own errors.
                LOG.d(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }


            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                try {
                    if (isConnectedNow) {
                        LOG.d(structdisplay.getTimeStamp() + TAG, "已連線");
                    } else {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
                        // On a dropped TCP link the running reconnect is stopped first, so
                        // CheckWifiConnect can decide afresh whether to start a new one.
                        wifiEvent.stopReConnect();
                        CheckWifiConnect();
                    }
                } catch (Exception err) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + err.getMessage());
                }
            }
        };

        // Static registration; it is removed in onBackPressed, or when the screen is destroyed.
        WifiEvent.addTCPListener(tcpListener);
    }

    private void TcpMessage(final String message) {
        try {
            // Frames are hex text. Characters 4 to 7 hold the command; a status frame carries
            // "a601" there, and everything after the first "a601" is the status payload. A frame
            // shorter than 8 characters throws, and the outer catch logs it.
            if (message.substring(4, 8).contains("a601")) {
                // Status pushed over TCP is ignored while the cloud link is up, so the cloud's
                // status is not overwritten.
                if (!wifiEvent.getAWSisConnect()) {
                    // Parsing runs off the caller's thread, and the redraw is handed to handler,
                    // which was created in onCreate and so runs upload_ui on the main thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String[] parts;
                                parts = message.split("a601", 2);
                                structdisplay.UploadHubStatus(parts[1]);
                                if (handler != null) {
                                    Message myMessage = handler.obtainMessage(MESSAGE_UPDATE_UI);
                                    myMessage.sendToTarget();
                                }
                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    });
                    thread.start();
                }
            } else if (message.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_Version())) {
                upload_rssi_stauts();
                titleBar.uploadStatus(false, true);
            } else if (message.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_rssi())) {
                titleBar.dis_preDia();
                // The RSSI byte is the two hex characters right after the RSSI code. For example
                // "C8" parses to 200, which upload_rssi draws as a full signal.
                String[] parts = message.split(HubAgreement.getHub_rssi());
                structState.setHub_rssi(Integer.parseInt(parts[1].substring(0, 2), 16));
                upload_rssi();
            } else {
                LOG.i(TAG, "例外：" + message);
            }
        } catch (Exception err) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + err.getMessage());
        }
    }

    private void Tcp_setTime() {
        TCPThread = new Thread(new Runnable() {
            public void run() {
                TimeZone timeZone = TimeZone.getDefault();
                // offset in ms / 360 / 10000 is the offset in hours, for example 28800000 /
                // 3600000 = 8.0.
                LOG.d(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone.getOffset(System.currentTimeMillis()) * 1.0F / 360.0F / 10000.0F);
                int zoneHour = timeZone.getOffset(System.currentTimeMillis()) / 3600000;
                // fractional part of the offset in tenths of an hour, converted to minutes
                int zoneMin = (int) (timeZone.getOffset(System.currentTimeMillis()) * 1.0F / 360.0F / 1000.0F % 10.0F * 6.0F);
                LOG.d(structdisplay.getTimeStamp() + TAG, "timeZone:" + zoneHour + ",timeZone_min:" + zoneMin);
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
                SimpleDateFormat minFormat = new SimpleDateFormat("mm");
                SimpleDateFormat secFormat = new SimpleDateFormat("ss");
                Date date = new Date(System.currentTimeMillis());
                String hour = hourFormat.format(date);
                String min = minFormat.format(date);
                String sec = secFormat.format(date);
                LOG.d(structdisplay.getTimeStamp() + TAG, "NOW：" + hour + ":" + min + ":" + sec);
                // The command is a fixed prefix followed by hour, minute and second as two hex
                // digits each. At 14:05:09 this gives "0E", "05", "09".
                String cmd = "0B00AA0000E1"
                        + String.format("%02X", Integer.valueOf(hour) & 0xff)
                        + String.format("%02X", Integer.valueOf(min) & 0xff)
                        + String.format("%02X", Integer.valueOf(sec) & 0xff);
                // A sign byte follows: 01 for zones west of UTC, 00 otherwise. The hour and minute
                // offsets are then sent as absolute values and the command ends with "00".
                if (zoneHour < 0) {
                    cmd = cmd + String.format("%02X", 1);
                } else {
                    cmd = cmd + String.format("%02X", 0);
                }
                cmd = cmd + String.format("%02X", Math.abs(zoneHour) & 0xff)
                        + String.format("%02X", Math.abs(zoneMin) & 0xff);
                cmd = cmd + "00";
                WifiEvent.SentControl(cmd);
            }
        });
        TCPThread.start();
    }

    @Override
    public void onBackPressed() {
        try {
            setRssi_timerCancel();
            setLimit_timerCancel();
        } catch (Exception e) {
        }
        try {
            setPre_timerCancel();
        } catch (Exception e) {
        }
        // The previous page and activity are read from the shared Structdisplay and written back
        // as the current page, so other screens see where navigation returned.
        double prePage = structdisplay.getPrePage();
        Activity nowActivity = structdisplay.getPreActivity();
        try {
            // When returning to the shake screen, its listener is registered again before this
            // screen finishes.
            if (prePage == TitleBarNumOfPage.getSHAKE() && nowActivity instanceof ShakeFunction) {
                ((ShakeFunction) nowActivity).registerListener();
            }
        } catch (Exception e) {
        }
        wifiEvent.removeListener(tcpListener);
        structdisplay.setNowPage(prePage, nowActivity);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    private void CheckWifiConnect() {
        // These flags do not report success. AwsConnected is set when a cloud connect was just
        // started; TcpConnected is set when a TCP reconnect was started, when no network exists,
        // or in the fallback case.
        boolean AwsConnected = false;
        boolean TcpConnected = false;
        LOG.d(TAG, "aws:" + wifiEvent.getAWSisConnect());
        // If the cloud link is already up, RSSI is requested at once, and AwsConnected stays
        // false, which always sends this call to the polling branch below.
        if (!wifiEvent.getAWSisConnect()) {
            wifiEvent.connectToAWS();
            AwsConnected = true;
        } else {
            upload_rssi_stauts();
        }
        if (wifiEvent.isConnectedWifiOrMobile()) {
            // On the hub's own network no TCP decision is made, so TcpConnected stays false and
            // polling is used.
            if (!wifiEvent.isSSIDOOL()) {
                // A reconnect starts only when TCP is down, no reconnect is already flagged and
                // the cloud still reports not connected. If TCP is up without the cloud, the hub
                // version is requested instead.
                if (!wifiEvent.isTCPConnect() && !structState.getReConnectFlag() && !wifiEvent.getAWSisConnect()) {
                    wifiEvent.startReConnectToTCP();
                    TcpConnected = true;
                } else if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
                    titleBar.askHubVersion();
                } else {
                    TcpConnected = true;
                }
            }
        } else {
            TcpConnected = true;
        }
        // Both flags set means nothing usable yet: show the disconnected view, arm the
        // three-minute error dialog and mark the device off. Otherwise poll for RSSI every five
        // seconds for at most three minutes.
        if (TcpConnected && AwsConnected) {
            try {
                setRssi_timerCancel();
                setLimit_timerCancel();
            } catch (Exception e) {
            }
            disconnected_ui();
            init_pre_timer();
            structdisplay.setDevice_on(false);
        } else {
            titleBar.uploadStatus(true, true);
            try {
                setPre_timerCancel();
            } catch (Exception e) {
            }
            init_Rssi_timer();
            init_limit_timer();
        }
    }

    private void upload_rssi_stauts() {
        // The request takes the cloud path when it is up, and direct TCP only when TCP is
        // connected; with neither link nothing is sent.
        if (wifiEvent.getAWSisConnect()) {
            wifiEvent.publish(4);
        } else {
            if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
                WifiEvent.StraightSentControl(StringUtils.hex2Byte("0200A60A"));
            }
        }
    }

    private void upload_ui() {
        titleBar.Change_device_on_btn();
        try {
            // acProgressFlower stays null until show_preDia runs, and the catch absorbs that case.
            if (acProgressFlower.isShowing()) {
                dis_preDia();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the UI thread because CheckWifiConnect can run from TCP listener callbacks off the
     * main thread.
     */
    private void disconnected_ui() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                wifi_signal_weak_textview.setVisibility(View.VISIBLE);
                wifi_signal_weak_textview.setText(R.string.wifi_connection_disconnected_text);
                wifi_signal_textview.setVisibility(View.INVISIBLE);
                hub_led_imageView.setImageDrawable(activity.getResources().getDrawable(OOLUtils.isESP32OOL("") ? R.drawable.ool_hub_new_connecting : R.drawable.ool_hub_old_connecting));
                rssi_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_singal_negative));
                rssi_imageView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void upload_rssi() {
        try {
            // A reading arrived, so the pending no-response dialog is cancelled before drawing.
            setPre_timerCancel();
        } catch (Exception e) {
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                wifi_signal_textview.setVisibility(View.VISIBLE);
                wifi_signal_weak_textview.setText(R.string.wifi_connection_signal_weak_content);
                hub_led_imageView.setImageDrawable(activity.getResources().getDrawable(OOLUtils.isESP32OOL("") ? R.drawable.ool_hub_new : R.drawable.ool_hub_old_blue));
                int rssi = structState.getHub_rssi();
                // 255 marks a wired (Ethernet) link: the Ethernet title is used and the bars are
                // hidden. 255 still falls in the first band below, but that icon stays invisible.
                wifi_signal_textview.setText(rssi == 255 ? R.string.eth_connection_signal_title : R.string.wifi_connection_signal_title);
                rssi_imageView.setVisibility(rssi == 255 ? View.INVISIBLE : View.VISIBLE);
                // Bands: above 195 full, 185 to 195 medium, 0 to 184 low with the weak-signal
                // warning shown. Negative values leave the icon and warning unchanged.
                if (rssi > 195) {
                    wifi_signal_weak_textview.setVisibility(View.INVISIBLE);
                    rssi_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_singal_full));
                } else if (rssi > 184) {
                    wifi_signal_weak_textview.setVisibility(View.INVISIBLE);
                    rssi_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_singal_medium));
                } else if (rssi >= 0) {
                    wifi_signal_weak_textview.setVisibility(View.VISIBLE);
                    rssi_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_singal_low));
                }
            }
        });
    }


    private void init_pre_timer() { //初始Retry計時器
        setPre_timerCancel();
        pre_timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    show_error_Dia();
                } catch (Exception e) {
                }
                setPre_timerCancel();
            }
        };
        // The first run comes after three minutes, and the task cancels its own timer, so the
        // dialog appears at most once per arming.
        pre_timer.schedule(task, 1000 * 60 * 3, 1000 * 60 * 3);
    }

    /**
     * A cancelled Timer rejects new schedules, so init_pre_timer makes a fresh one. The catch
     * covers a timer that was never created.
     */
    private void setPre_timerCancel() {
        try {
            pre_timer.cancel();
            pre_timer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Caps RSSI polling: after three minutes both the polling timer and this timer are cancelled
     * until CheckWifiConnect arms them again.
     */
    private void init_limit_timer() {
        setLimit_timerCancel();
        limit_timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                setRssi_timerCancel();
                setLimit_timerCancel();
                LOG.v(TAG, "isENOUGH");
            }
        };
        limit_timer.schedule(task, 1000 * 60 * 3, 1000 * 60 * 3);
    }

    private void setLimit_timerCancel() {
        try {
            limit_timer.cancel();
            limit_timer = null;
        } catch (Exception e) {
        }
    }

    private void init_Rssi_timer() {
        setRssi_timerCancel();
        get_rssi_timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                upload_rssi_stauts();
            }
        };
        // Polls almost immediately (1 ms), then every 5000 ms. A cancelled get_rssi_timer is not
        // reused, because init_Rssi_timer replaces it.
        get_rssi_timer.schedule(task, 1, 5000);
    }

    private void setRssi_timerCancel() {
        // get_rssi_timer is not set to null here, so a later cancel on the same object is
        // harmless; the catch covers a timer never created.
        try {
            get_rssi_timer.cancel();
            get_rssi_timer.purge();
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the UI thread because pre_timer's task calls this from the timer thread.
     */
    public void show_error_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    error_Dia.show();
                } catch (Exception e) {
                }
            }
        });
    }

    private void dis_error_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    error_Dia.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    private Dialog set_error_Dia(final int resources) {
        // requestFeature must come before setContentView, or Android throws. The dialog is not
        // cancelable, so only its OK button closes it.
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);

        // The dialog's views are stored in fields, so the OK listener and text are bound once per
        // dialog.
        dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dialog.findViewById(R.id.error_message_text);

        dia_error_ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dis_error_Dia();
            }
        });

        dia_error_text.setText(resources);
        return dialog;
    }

    public void show_preDia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A new spinner is built on each call and replaces the reference, so
                    // dis_preDia only dismisses the latest one.
                    acProgressFlower = new ACProgressFlower.Builder(HubConnection.this)
                            .direction(100)
                            .themeColor(Color.WHITE)
                            .fadeColor(Color.DKGRAY).build();
                    acProgressFlower.show();
                } catch (Exception e) {
                }
            }
        });
    }

    public void dis_preDia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    acProgressFlower.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The command is sent on a new thread, so the network write stays off the calling thread;
     * TCPThread keeps only the latest such thread.
     */
    private void Tcp_challenge(final String cmd) {
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        TCPThread = new Thread(new Runnable() {
            public void run() {
                WifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }

    /**
     * Created in onCreate on the main thread, so handleMessage and upload_ui run there even when
     * the message comes from the status parsing thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_UPDATE_UI:
                    upload_ui();
                    break;
                default:
                    break;
            }
        }
    }

}
