/*
 * Main menu screen that sends taps on its list of entries to feature screens and keeps the hub
 * connection status in the title bar up to date. Status arrives two ways: app-local broadcasts
 * about the AWS link, handled by mReceiver while the screen is resumed, and TCP callbacks from the
 * shared WifiEvent. When TCP comes up, the screen either moves to Wi-Fi setup or sends the hub a
 * clock/zone frame and a password request. Hub status replies are parsed on a worker thread, and
 * the UI refresh is posted back through MyHandler. The active flag gates the connection checks,
 * and each screen change here goes through setIntent, which also finishes this activity.
 */
package galvaria.orchestraoflights;

import BroadcastReceiver.NetworkConnectChangedReceiver;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

public class MainMenu extends AppCompatActivity {
    //region Var
    //region MESSAGE_TYPE
    private static final int MESSAGE_UPDATE_UI = 1;
    //endregion

    //region Timer
    private Timer pre_timer;

    private String TAG = "MainMenu";
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    /**
     * True from onCreate/onStart/onRestart until onStop; CheckConnect and
     * CheckConnectFromAwsDisconnect do nothing while it is false.
     */
    private boolean active = false;
    //endregion

    //region layout
    private LinearLayout main_menu_linearlayout;

    private TitleBar titleBar;

    //endregion

    //region Class
    private Activity activity;
    /**
     * Shared instance from WifiEvent.getInstance; it holds the TCP and AWS state that the checks
     * below read.
     */
    private WifiEvent wifiEvent;
    private Thread TCPThread;
    private MyHandler handler;

    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    //endregion

    //region Ani
    private Animation alphaAni;
    private ImageView[] imageViews;
    //endregion

    //region EVENT
    private View.OnClickListener imageCv;
    private TCPListener tcpListener;
    private View.OnClickListener dia_error_ok_btn_cv;
    //endregion

    //region DIALOG
    private Dialog tcp_error_Dia;
    //endregion

    //region IMAGEVIEW
    private ImageView dia_error_ok_btn;
    //endregion

    //region TEXTVIEW
    private TextView dia_error_text;
    //endregion

    //endregion

    //region BroadcastReceiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action strings here must match those added in initFilter, or the branch is never
            // reached.
            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {
                titleBar.uploadStatus(false, true);
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));
            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {
                titleBar.checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {
                titleBar.dis_preDia();
                upload_ui();
                titleBar.Change_hub_image();
            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_AWS_DEVICELIST".equals(action)) {
                titleBar.dis_preDia();
            } else if ("BROADCAST_AWS_CONNECTED".equals(action)) {
                checkAWS();
            } else if ("BROADCAST_TCP_CONNECTED".equals(action)) {
                checkTCP();
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                // The AWS state is reset even when the screen is stopped, so a later CheckConnect
                // sees it; only the follow-up check is skipped.
                wifiEvent.setAWSConnectStateDisconnect();
                if (!active) {
                    return;
                }
                CheckConnectFromAwsDisconnect();
            }
        }
    };
    //endregion

    //region override CallBack
    private static IntentFilter initFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        intentFilter.addAction("BROADCAST_AWS_HUB_VISION");
        intentFilter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        intentFilter.addAction("BROADCAST_AWS_DISCONNECTED");
        intentFilter.addAction("BROADCAST_AWS_DEVICELIST");
        intentFilter.addAction("BROADCAST_AWS_CONNECTED");
        intentFilter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        intentFilter.addAction("BROADCAST_TCP_CONNECTED");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWifi();
        // Registered on resume and unregistered in onPause, so broadcasts arriving while paused
        // are not seen; RECEIVER_NOT_EXPORTED limits them to senders inside this app.
        ContextCompat.registerReceiver(this, mReceiver, initFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        // The title bar is built first because initWifi hands it to WifiEvent.getInstance.
        titleBar = new TitleBar(this, TitleBarNumOfPage.getMAINMENU());
        // Must be set before initWifi, which passes activity to getInstance.
        activity = this;
        handler = new MyHandler();
        active = true;
        // The order matters: initCv calls wifiEvent.setTcpListener and builds the listeners, and
        // initView then attaches imageCv and dia_error_ok_btn_cv; if the order were swapped, the
        // views would get null listeners.
        initWifi();
        initCv();
        initView();
        CheckConnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        active = true;

        // The status check is repeated only when TCP is down; the title bar is then shown as
        // connecting either way.
        if(!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }

        titleBar.changeHubImageToConnecting();
    }

    @Override
    public void onBackPressed() {
        // Starts Select and finishes this screen before the default back handling runs.
        setIntent(Select.class);
        super.onBackPressed();
    }
    //endregion

    //region InitMethod
    public void initWifi() {
        // Called again on every resume, so the field always points to the current instance.
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }

    private void initCv() {

        imageCv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initView sets each child's id to its index, so v.getId() is the position in the
                // list: a tap on the fourth entry gives 3 and opens ShakeFunction.
                setAni(v.getId());
                // Ids not matched below keep this default, so a tap on an eighth or later entry
                // restarts this same screen.
                Class iClass = activity.getClass();
                switch (v.getId()) {
                    case 0:
                        iClass = PresetColors.class;
                        break;
                    case 1:
                        iClass = LightShow.class;
                        break;
                    case 2:
                        iClass = ColorWheel.class;
                        break;
                    case 3:
                        iClass = ShakeFunction.class;
                        break;
                    case 4:
                        iClass = SongSelection.class;
                        break;
                    case 5:
                        iClass = TimerActivity.class;
                        break;
                    case 6:
                        iClass = CustomAudio.class;
                        break;
                }
                setIntent(iClass);
            }
        };
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                {
                    LOG.i(structdisplay.getTimeStamp()  + TAG, "TCP Get：" + message);
                }
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                //Switch PIC
                titleBar.Change_hub_image();
                try {
                    // On reconnect, Tcp_Password either leaves for Wi-Fi setup or sends the clock
                    // frame and password request.
                    if (isConnectedNow) {
                        {
                            LOG.i(structdisplay.getTimeStamp()  + TAG, "已連線");
                        }
                        titleBar.SETToast(getString(R.string.tcp_re));
                        Tcp_Password();
                    } else {
                        {
                            LOG.i(structdisplay.getTimeStamp()  + TAG, "斷線");
                        }
                        titleBar.SETToast(getString(R.string.tcp_error));
                        // Reconnect attempts are stopped before checkTCP re-reads the state; any
                        // exception in either branch is only logged.
                        wifiEvent.stopReConnect();
                        checkTCP();
                    }
                } catch (Exception e) {
                    {
                        LOG.e(structdisplay.getTimeStamp()  + TAG, "StatusChanged Crash\n" + e.getMessage());
                    }
                }

            }
        };
        wifiEvent.setTcpListener(tcpListener);
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so this button is the only way to close it; it
                // leads to ConnectHub and resets the shared state, and any failure is ignored.
                if (tcp_error_Dia.isShowing()) {
                    try {
                        dis_tcp_error_Dia();
                        setIntent(ConnectHub.class);
                        structState.initState();
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    private void initView() {
        main_menu_linearlayout = findViewById(R.id.main_menu_linearlayout);
        // This runs after initCv, so dia_error_ok_btn_cv is already set when set_error_Dia
        // attaches it.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
        for (int i = 0; i < main_menu_linearlayout.getChildCount(); i++) {
            // Every child of the layout must be a TextView, or this cast throws; its index becomes
            // its view id for imageCv.
            TextView text = (TextView) main_menu_linearlayout.getChildAt(i);
            text.setId(i);
            text.setOnClickListener(imageCv);
        }
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
    }
    //endregion

    //region Setter
    public void setIntent(Class java) {
        Intent intent = new Intent();
        intent.setClass(activity, java);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    private void setAni(int id) {
        // Only the tapped child plays the alpha animation; any animation left on the other
        // children is cleared.
        for (int i = 0; i < main_menu_linearlayout.getChildCount(); i++) {
            if (i == id) {
                main_menu_linearlayout.getChildAt(i).startAnimation(alphaAni);
            } else {
                main_menu_linearlayout.getChildAt(i).setAnimation(null);
            }
        }
    }
    //endregion

    //region Tcp Controller
    private void Tcp_challenge(final String cmd) {
        {
            LOG.i(structdisplay.getTimeStamp()  + TAG, "Tcp_challenge : " + cmd);
        }
        // The send runs off the main thread; TCPThread keeps only the most recently started
        // thread, since Tcp_setTime also assigns it.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();

    }
    //endregion

    //region Disaplay
    public void show_tcp_error_Dia() {
        // Posted through runOnUiThread so the dialog can be shown from a TCP or worker thread;
        // failures are ignored.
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

    private Dialog set_error_Dia(int err) {
        Dialog same_error_dia = new Dialog(activity);
        // The no-title feature is requested before setContentView, as Android requires feature
        // requests to come first.
        same_error_dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        same_error_dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        same_error_dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        same_error_dia.getWindow().setGravity(Gravity.CENTER);
        same_error_dia.setCancelable(false);
        same_error_dia.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = same_error_dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = same_error_dia.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        // err is a string resource id, so setText looks up the localized text.
        dia_error_text.setText(err);
        return same_error_dia;
    }
    //endregion

    //region TCP
    private void TcpMessage(final String message) {
        try {
            // Characters 4 to 7 must be exactly "a601"; a message shorter than 8 characters throws
            // here and is only logged by the outer catch.
            if (message.substring(4, 8).contains("a601")) {
                titleBar.dis_preDia();
                // The status is parsed only while AWS is not connected; otherwise the reply is
                // dropped after the progress dialog closes.
                if(!wifiEvent.getAWSisConnect()){
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Takes all the text after the first "a601"; a status with nothing
                                // after the marker fails to parse and is only logged.
                                final String msg = message.split("a601", 2)[1];
                                structdisplay.UploadHubStatus(msg);
                                if (handler != null) {
                                    // The handler was created on the main thread in onCreate, so
                                    // upload_ui runs there and not on this worker thread.
                                    handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                                }
                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    });
                    thread.start();
                }
            } else {
                {
                    LOG.i(TAG, "例外：" + message);
                }
            }
        } catch (Exception e) {
            {
                LOG.e(structdisplay.getTimeStamp()  + TAG, "Message Crash\n" + e.getMessage());
            }
        }
    }

    private void upload_ui() {
        titleBar.changeBluetoothOn();
        titleBar.Change_device_on_btn();
    }

    private void Tcp_Password() {
        // When the connected SSID passes isSSIDOOL the screen goes to Wi-Fi setup and sends
        // nothing; otherwise both frames go out on separate threads, so this code does not fix the
        // order in which they are sent.
        if(wifiEvent.isSSIDOOL()) {
            setIntent(WiFiSetUp.class);
        } else {
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        }
    }

    private void Tcp_setTime() {

        TCPThread = new Thread(new Runnable() {

            @Override
            public void run() {
                TimeZone timeZone = TimeZone.getDefault();
                {
                    LOG.i(structdisplay.getTimeStamp()  + TAG, "timeZone:" + timeZone.getOffset(System.currentTimeMillis()) * 1.0f / 360.0f / 10000.0f);
                }
                // Integer division truncates toward zero: an offset of -3:30 (-12,600,000 ms)
                // gives -3 here.
                int timeZone_hour = (int) (timeZone.getOffset(System.currentTimeMillis()) / 3600000);
                // offset in tenths of an hour, fractional part converted to minutes
                int timeZone_min = (int) (timeZone.getOffset(System.currentTimeMillis()) * 1.0f / 360.0f / 1000.0f % 10.0f * 6.0f);
                {
                    LOG.i(structdisplay.getTimeStamp()  + TAG, "timeZone:" + timeZone_hour + ",timeZone_min:" + timeZone_min);
                }

                SimpleDateFormat hour = new SimpleDateFormat("HH");
                SimpleDateFormat min = new SimpleDateFormat("mm");
                SimpleDateFormat sec = new SimpleDateFormat("ss");
                Date curDate = new Date(System.currentTimeMillis()); // 獲取當前時間
                String nowHour = hour.format(curDate);
                String nowMin = min.format(curDate);
                String nowSec = sec.format(curDate);
                LOG.i(structdisplay.getTimeStamp()  + TAG, "NOW：" + nowHour + ":" + nowMin + ":" + nowSec);
                String prefix = "0B00AA0000E1";
                // Each field is two hex digits, so 14:05:09 adds "0E0509" to the prefix.
                String timeFrame = prefix + String.format("%02X", Integer.valueOf(nowHour) & 0xFF)
                        + String.format("%02X", Integer.valueOf(nowMin) & 0xFF)
                        + String.format("%02X", Integer.valueOf(nowSec) & 0xFF);
                String zoneFrame;
                // A sign byte of 01 marks a negative offset and 00 a positive one, followed by the
                // absolute hour and minute: +8:00 adds "000800", and -3:30 adds "01031E".
                if (timeZone_hour < 0) {
                    zoneFrame = timeFrame + String.format("%02X", 1) + String.format("%02X", Math.abs(timeZone_hour) & 0xFF) + String.format("%02X", Math.abs(timeZone_min) & 0xFF);
                } else {
                    zoneFrame = timeFrame + String.format("%02X", 0) + String.format("%02X", Math.abs(timeZone_hour) & 0xFF) + String.format("%02X", Math.abs(timeZone_min) & 0xFF);
                }
                // A trailing "00" byte ends the frame; it goes out through SentControl, not
                // SentTCPControl as in Tcp_challenge.
                final String frame = zoneFrame + "00";
                wifiEvent.SentControl(frame);
            }
        });
        TCPThread.start();
    }

    private void checkTCP(){
        // The status is updated only on the local path: network up, TCP up and AWS down; checkAWS
        // covers the case where AWS is connected.
        if(wifiEvent.isConnectedWifiOrMobile() && wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true, false);
        }
    }

    private void checkAWS(){
        if(wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true, false);
        }
    }

    private void CheckConnect(){
        {
            LOG.d(TAG, "CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect());
        }

        // The log above is written even when the screen is stopped; the checks and the image
        // update are not.
        if(!active){
            return;
        }

        checkAWS();
        checkTCP();
        titleBar.Change_hub_image();
    }

    public void CheckConnectFromAwsDisconnect() {
        if(!active){
            return;
        }

        // WifiEvent decides what follows; the callbacks let it send the user to Wi-Fi setup or
        // only refresh the hub image.
        wifiEvent.CheckConnectFromAwsDisconnect(new WifiEvent.AwsDisconnect() {
            @Override
            public void checkSSIDIsOOL(){
                setIntent(WiFiSetUp.class);
            }

            @Override
            public void updateHubImage(){
                titleBar.Change_hub_image();
            }

        });
    }

    //endregion

    //region Handler
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_UI) {
                upload_ui();
            }
        }

    }
    //endregion
}
