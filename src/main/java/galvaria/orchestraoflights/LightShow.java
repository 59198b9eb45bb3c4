/*
 * Shows a row of light-show preset buttons and sends the tapped preset to the hub, keeping the
 * highlighted button in step with the hub's reported state. A tap highlights and animates the
 * button, then a short one-shot timer sends the theme. When AWS is connected it publishes a short
 * command; otherwise it sends a hex TCP frame on a new thread. A broadcast receiver and a TCP
 * listener react to connection, password and status events; incoming TCP status frames are parsed
 * off the UI thread into the shared Structdisplay singleton and then applied through a main-thread
 * Handler. The `active` flag gates connection checks so they run only while the activity is
 * started.
 */
package galvaria.orchestraoflights;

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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LightShow extends AppCompatActivity {
    private String TAG = "LightShow";
    private Activity activity;
    private LinearLayout light_show_linearLayout;
    private TitleBar titleBar;
    /**
     * Id of the last tapped button, which equals its child index because initView assigns ids
     * 0..n-1; the timer task reads it when it fires, so a later tap before firing replaces the
     * value sent.
     */
    private int theme = 0;
    private Animation alphaAni;
    private TCPListener tcpListener;
    /**
     * True from onCreate/onStart/onRestart until onStop; CheckConnect and
     * CheckConnectFromAwsDisconnect return early while it is false.
     */
    private boolean active = false;
    /**
     * Created afresh for each tap in initThemeTime and set to null by setTimerCancel, which runs
     * from both the UI thread and the timer's own thread.
     */
    private Timer LightShowTimer;
    /**
     * Holds only the most recently started send thread; each Tcp_challenge or Tcp_setTime call
     * overwrites it.
     */
    private Thread TCPThread;
    private MyHandler handler;
    private static final int MESSAGE_UPDATE_UI = 1;
    /**
     * Process-wide singletons shared with other screens; Structdisplay carries the hub theme,
     * effect and status that sendBle writes and getListPosition reads.
     */
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private WifiEvent wifiEvent;
    private View.OnClickListener dia_error_ok_btn_cv, imageCv;
    private Dialog tcp_error_Dia;
    private ImageView dia_error_ok_btn;
    private TextView dia_error_text;
    /**
     * Registered in onResume and unregistered in onPause, so these broadcasts are handled only
     * while the activity is in the foreground.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("BROADCAST_AWS_PASSWORD_PASS".equals(act)) {
                titleBar.uploadStatus(false, true);
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(act)) {
                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));
            } else if ("BROADCAST_AWS_HUB_VISION".equals(act)) {
                titleBar.checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(act)) {
                // An upload notice refreshes the hub image, re-highlights the preset matching the
                // hub state, dismisses the title bar's pending dialog and refreshes the device-on
                // button.
                titleBar.Change_hub_image();
                getListPosition();
                titleBar.dis_preDia();
                upload_ui();
            } else if ("BROADCAST_AWS_DISCONNECTED".equals(act)) {
                CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_AWS_CONNECTED".equals(act)) {
                checkAWS();
            } else if ("BROADCAST_TCP_CONNECTED".equals(act)) {
                checkTCP();
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(act)) {
                // The AWS state is marked disconnected even when the activity is stopped; only the
                // reconnect check is skipped in that case.
                wifiEvent.setAWSConnectStateDisconnect();
                if (!active)
                    return;
                CheckConnectFromAwsDisconnect();
            }
        }
    };

    /**
     * Builds a new filter with the eight actions that mReceiver distinguishes; an action added
     * here without a branch there would be received and ignored.
     */
    private static IntentFilter initFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        intentFilter.addAction("BROADCAST_AWS_HUB_VISION");
        intentFilter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        intentFilter.addAction("BROADCAST_AWS_DISCONNECTED");
        intentFilter.addAction("BROADCAST_AWS_CONNECTED");
        intentFilter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        intentFilter.addAction("BROADCAST_TCP_CONNECTED");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetches WifiEvent with this activity and title bar before the receiver starts
        // delivering events that use it.
        initWifi();
        registerReceiver(mReceiver, initFilter());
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
        // Returning from the stopped state re-runs the connection check only when TCP is down, but
        // always shows the connecting hub image.
        super.onRestart();
        active = true;
        if (!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_show);
        // Order matters: titleBar must exist before initWifi passes it to WifiEvent, wifiEvent
        // before initCv registers the TCP listener on it, and imageCv before initView attaches it
        // to the buttons.
        titleBar = new TitleBar(this, TitleBarNumOfPage.getPRESETLIGHTSHOW());
        activity = this;
        handler = new MyHandler();
        active = true;
        initWifi();
        initCv();
        initView();
        CheckConnect();
    }

    /**
     * Opens the given activity class, finishes this one and suppresses the transition animation.
     */
    public void setIntent(Class intent) {
        Intent setting = new Intent();
        setting.setClass(activity, intent);
        startActivity(setting);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public void CheckConnectFromAwsDisconnect() {
        if (!active)
            return;
        // The callback either sends the user to WiFiSetUp when checkSSIDIsOOL fires, or just
        // refreshes the hub icon.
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

    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }

    private void initCv() {
        // Per tap: animate and frame the tapped button, remember its id, cancel any pending send,
        // block the UI thread for 10 ms, then schedule a new send. Rapid taps therefore send only
        // the last choice.
        imageCv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAni(v.getId());
                setTextViewUIchange(v.getId());
                theme = v.getId();
                setTimerCancel();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                }
                initThemeTime();
            }
        };
        // Connect triggers the time and password frames; disconnect shows a toast, stops
        // WifiEvent's reconnect and re-evaluates the status bar; exceptions are only logged.
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                titleBar.Change_hub_image();
                try {
                    if (isConnectedNow) {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
                        Tcp_Password();
                    } else {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        wifiEvent.stopReConnect();
                        checkTCP();
                    }
                } catch (Exception e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);
        // Acts only while the error dialog is showing: dismisses it, moves to ConnectHub and
        // resets StructState; any exception is ignored.
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Must come after dia_error_ok_btn_cv is assigned, because set_error_Dia attaches that
        // listener at build time and would otherwise attach null.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
    }

    private void initView() {
        light_show_linearLayout = findViewById(R.id.light_show_linearlayout);
        // Every child is cast to TextView, so a child of another type throws ClassCastException
        // here. Ids are set to the child's index so click handlers can use getId() as the
        // position.
        for (int i = 0; i < light_show_linearLayout.getChildCount(); i++) {
            TextView button=(TextView)light_show_linearLayout.getChildAt(i);
            button.setId(i);
            button.setOnClickListener(imageCv);
        }
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
    }

    /**
     * Posted to the UI thread; starts the alpha animation on the child at index id_ and clears
     * animations on all others.
     */
    private void setAni(final int id_) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < light_show_linearLayout.getChildCount(); i++) {
                    if (i == id_) {
                        light_show_linearLayout.getChildAt(i).startAnimation(alphaAni);
                    } else {
                        light_show_linearLayout.getChildAt(i).setAnimation(null);
                    }
                }
            }
        });
    }

    private void setTextViewUIchange(int id) {
        // Frames only the child whose index equals id; an id outside the range leaves every child
        // unframed.
        for (int i = 0; i < light_show_linearLayout.getChildCount(); i++) {
            if (i == id)
                setTextViewUIchange_playlist(i, true);
            else
                setTextViewUIchange_playlist(i, false);
        }
    }

    private void upload_ui() {
        titleBar.Change_device_on_btn();
    }

    /**
     * Indexes 0 to 3 map to p10_button_1 to p10_button_4 and any higher index reuses p10_button_4;
     * getChildAt must still find a child at that index. Work runs on the UI thread because callers
     * include background paths.
     */
    private void setTextViewUIchange_playlist(final int lightShow, final Boolean b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable theme_1 = null;

                switch (lightShow) {
                    case 0:
                        theme_1 = getResources().getDrawable(R.drawable.p10_button_1);
                        break;
                    case 1:
                        theme_1 = getResources().getDrawable(R.drawable.p10_button_2);
                        break;
                    case 2:
                        theme_1 = getResources().getDrawable(R.drawable.p10_button_3);
                        break;
                    case 3:
                        theme_1 = getResources().getDrawable(R.drawable.p10_button_4);
                        break;
                    default:
                        theme_1 = getResources().getDrawable(R.drawable.p10_button_4);
                        break;
                }
                Drawable frame = getResources().getDrawable(R.drawable.lightshow_frame);
                Drawable[] drawables = {theme_1, frame};
                LayerDrawable ld = new LayerDrawable(drawables);
                // selected entries get the frame layered on top of the theme image
                final Drawable playBg = b ? ld : theme_1;
                light_show_linearLayout.getChildAt(lightShow).setBackground(playBg);
                light_show_linearLayout.getChildAt(lightShow).postInvalidate();
            }
        });
    }

    private void getListPosition() {
        try {
            LOG.d(structdisplay.getTimeStamp() + TAG, "命令To 紅框" + ",Hub status = " + structdisplay.getHub_status() + "\nTheme:" + structdisplay.getHub_theme() + ",Effect:" + structdisplay.getHub_effect());
            // Highlights only when status is 2, effect is 4 and theme is 4 or below 3. Example:
            // theme 4, effect 4, status 2 frames entry 3; theme 3 or effect 1 clears every frame.
            // Exceptions are swallowed.
            if ((structdisplay.getHub_theme() == 4 || structdisplay.getHub_theme() < 3) && structdisplay.getHub_effect() == 4

                    && structdisplay.getHub_status() == 2) {
                if (structdisplay.getHub_theme() == 4)
                    setTextViewUIchange(3);
                else
                    setTextViewUIchange(structdisplay.getHub_theme());
            } else {
                for (int i = 0; i < light_show_linearLayout.getChildCount(); i++) {
                    setTextViewUIchange_playlist(i, false);
                }

            }
        } catch (Exception e) {
        }
    }

    private void sendBle(int position) {
        // Entry 3 is stored as theme 4, the inverse of the mapping in getListPosition; effect is
        // fixed at 4.
        if (position == 3)
            structdisplay.setHub_theme(4);
        else
            structdisplay.setHub_theme(position);
        structdisplay.setHub_effect(4);
        String cmd;
        // The else-if condition is the exact negation, so exactly one path runs: AWS publishes "6"
        // on channel 2, otherwise a TCP frame is built.
        if (wifiEvent.getAWSisConnect()) {
            cmd = "6";
            wifiEvent.publish(2, cmd);
        } else if (!wifiEvent.getAWSisConnect()) {
            if (position == 3)
                cmd = "0B00AA000002" + String.format("%02X", 4) + String.format("%02X", 4);
            else
                cmd = "0B00AA000002" + String.format("%02X", position & 0xff) + String.format("%02X", 4);
            cmd += "0000000000";
            Tcp_challenge(cmd);
            LOG.i(structdisplay.getTimeStamp() + TAG, "Wifi：" + cmd);
        }
        // Reached on the timer thread, so the device-on flag and button refresh happen off the UI
        // thread.
        structdisplay.setDevice_on(true);
        titleBar.Change_device_on_btn();
    }

    /**
     * Each call starts a new thread for SentTCPControl so the send never runs on the caller's
     * thread.
     */
    private void Tcp_challenge(final String cmd) {
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }

    /**
     * Reads two hex characters per byte; a trailing odd character is dropped. Example: "0BFF"
     * gives {0x0B, -1}, since 255 narrows to -1. Non-hex text throws NumberFormatException.
     */
    private byte[] hex2Byte(String strhex) {
        int l = strhex.length() / 2;
        byte[] result = new byte[l];
        for (int i = 0; i < l; i++) {
            result[i] = Integer.valueOf(strhex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // setIntent opens MainMenu and finishes this activity before the default back handling
        // runs.
        setIntent(MainMenu.class);
        super.onBackPressed();
    }

    /**
     * Posted to the UI thread so any thread may call it; exceptions from show are ignored.
     */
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

    /**
     * Builds a borderless, full-screen, transparent, centred dialog that cannot be cancelled, so
     * only the OK button closes it. Each call overwrites dia_error_ok_btn and dia_error_text.
     */
    private Dialog set_error_Dia(int stringGet_StringId) {
        Dialog dia = new Dialog(activity);
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dia.getWindow().setGravity(Gravity.CENTER);
        dia.setCancelable(false);
        dia.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dia.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(stringGet_StringId);
        return dia;
    }

    private void Tcp_Password() {
        // When isSSIDOOL is true, the user is sent to WiFiSetUp. Otherwise the time frame and then
        // the password request are sent, each on its own thread started in that order.
        if(wifiEvent.isSSIDOOL()){
            setIntent(WiFiSetUp.class);
        }else{
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        }

    }

    private void TcpMessage(final String message) {
        try {
            // Characters 4 to 7 must read "a601"; a message shorter than 8 characters throws, and
            // the outer catch logs it. Example: "0b00a601..." matches.
            if (message.substring(4, 8).contains("a601")) {
                titleBar.dis_preDia();
                // Status is parsed from TCP only when AWS is not connected; otherwise the frame
                // just dismisses the pending dialog.
                if (!wifiEvent.getAWSisConnect()) {
                    Thread UploadPreset_buttonThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Splits at the first "a601", so everything after it goes to
                                // UploadHubStatus; the UI refresh is handed to the main-thread
                                // handler.
                                String[] parts = message.split("a601", 2);
                                structdisplay.UploadHubStatus(parts[1]);
                                if (handler != null) {
                                    handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                                }
                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    });
                    UploadPreset_buttonThread.start();
                }
            } else {
                LOG.i(TAG, "例外：" + message);
            }
        } catch (Exception e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }

    /**
     * Sends the local time and UTC offset through SentControl on a new thread.
     */
    private void Tcp_setTime() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone timeZone = TimeZone.getDefault();
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone.getOffset(System.currentTimeMillis()) * 1.0f / 360 / 10000);
                //是多少小時乘以 3600000(1小時=1000x60x60)
                int timeZone_hour = timeZone.getOffset(System.currentTimeMillis()) / 3600000;
                // The offset in ms divided by 360000 gives tenths of an hour, so "% 10 * 6" turns
                // the fractional hour into minutes. For +5:30 (19800000 ms): 55.0 % 10 = 5, times
                // 6 = 30. For -3:30 the result is -30, which is made positive below.
                int timeZone_min = (int) (timeZone.getOffset(System.currentTimeMillis()) * 1.0f / 360 / 1000 % 10 * 6);
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone_hour + ",timeZone_min:" + timeZone_min);
                // SimpleDateFormat uses the default time zone, so these are local wall-clock
                // fields.
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
                SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
                SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
                Date date = new Date(System.currentTimeMillis());
                String NOW_hour = hourFormat.format(date);
                String NOW_min = minuteFormat.format(date);
                String NOW_sec = secondFormat.format(date);
                LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + NOW_hour + ":" + NOW_min + ":" + NOW_sec);
                // Layout is prefix, hour, minute, second, sign (01 when the hour offset is
                // negative), absolute offset hours, absolute offset minutes, "00". Example: UTC+8
                // at 14:05:09 gives "0B00AA0000E1" + "0E0509" + "00" + "0800" + "00".
                String cmdText = "0B00AA0000E1";
                cmdText = cmdText + String.format("%02X", Integer.valueOf(NOW_hour) & 0xff)
                        + String.format("%02X", Integer.valueOf(NOW_min) & 0xff)
                        + String.format("%02X", Integer.valueOf(NOW_sec) & 0xff);
                if (timeZone_hour < 0) {
                    cmdText = cmdText + String.format("%02X", 1);
                } else {
                    cmdText = cmdText + String.format("%02X", 0);
                }
                // Negative parts are negated so the hour and minute bytes carry magnitudes and the
                // sign travels in the previous byte.
                cmdText = cmdText + String.format("%02X", (timeZone_hour) > 0 ? timeZone_hour & 0xff : -timeZone_hour & 0xff)
                        + String.format("%02X", (timeZone_min) > 0 ? timeZone_min & 0xff : -timeZone_min & 0xff) + "00";
                wifiEvent.SentControl(cmdText);
            }
        });
        TCPThread.start();
    }

    /**
     * The first run comes after 300 ms, with repeats every 200 ms. Both branches cancel the timer,
     * so the task runs at most once: it sends only if TCP or AWS is up at that moment.
     */
    private void initThemeTime() {
        LightShowTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                    sendBle(theme);
                    setTimerCancel();
                } else
                    setTimerCancel();
            }
        };
        long delay = 300;
        long intervalPeriod = 200;
        LightShowTimer.schedule(task, delay, intervalPeriod);
    }

    /**
     * Cancels the timer; initThemeTime makes a fresh one. Exceptions here, such as a null timer,
     * are swallowed.
     */
    private void setTimerCancel() {
        try {
            LightShowTimer.cancel();
            LightShowTimer = null;
        } catch (Exception e) {

        }
    }

    /**
     * Created with the no-argument constructor in onCreate, so it is bound to the main looper and
     * handleMessage runs on the UI thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_UI) {
                getListPosition();
                upload_ui();
            }
        }
    }

    private void checkTCP() {
        // Updates the status only when TCP is the active link, i.e. TCP connected and AWS not.
        if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
            titleBar.uploadStatus(true, false);
        }
    }

    private void checkAWS() {
        // An AWS connection also starts a 35000 ms timeout on the title bar.
        if (wifiEvent.getAWSisConnect()) {
            titleBar.uploadStatus(true, false);
            titleBar.timeout(35000);
        }
    }

    private void CheckConnect() {
		// Logs both link states before the active gate, so a stopped activity still logs. It
		// checks AWS and TCP only when WifiEvent reports a Wi-Fi or mobile connection.
		LOG.d(TAG, "CheckConnect aws:" + wifiEvent.getAWSisConnect() + ",TCP:" + wifiEvent.isTCPConnect());
        if (!active)
            return;
        titleBar.Change_hub_image();
        if (wifiEvent.isConnectedWifiOrMobile()) {
            checkAWS();
            checkTCP();
        }
    }

}
