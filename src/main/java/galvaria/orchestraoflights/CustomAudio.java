/*
 * Shows a Bluetooth on/off switch and a draggable volume bar for the hub, and sends each change
 * through WifiEvent: as an AWS publish when that link is up, otherwise as a raw TCP hex command.
 * Hub state reaches the screen in three ways: broadcasts handled by mReceiver while the screen is
 * resumed, TCP messages parsed in TcpMessage, and the shared Structdisplay object, whose volume
 * and Bluetooth values VolUIChange and BTSwitchChange turn into knob position and switch images.
 * init computes the bar geometry (vol_bottom, vol_interval, vol_top, volume_x_width) once the
 * window has focus, and every touch and redraw depends on it. Three timers pace output:
 * During_time re-allows one volume send per second, bleTimer delays a switch change by 300 ms, and
 * pre_timer can dismiss the spinner after 10 s. The active flag, true between onStart and onStop,
 * keeps connection checks from running while the screen is hidden.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CustomAudio extends AppCompatActivity {
    private String TAG = "CustomAudio";
    private ImageView off_image, note, volume_bar, on_image,dia_error_ok_btn;
    /**
     * Switch state as last chosen on screen or as reported by the hub through BTSwitchChange; taps
     * send only when they flip it, and the delayed bleTimer task reads it when it fires, so the
     * last tap within 300 ms wins.
     */
    private Boolean ble_enable = false;
    private Animation alphaAni;
    private TextView ok_btn, cancel_btn,dia_error_text;
    private View.OnClickListener ok_btn_cv,dia_error_ok_btn_cv;
    private LinearLayout image_linearlayout, back_song_linearlayout, control_linearlayout;
    private Bitmap icon_bitmap, icon_bitmap_src, brightness_bar_bitmap;
    /**
     * Bar geometry in pixels of the scaled bar bitmap, set by init: vol_bottom is half the knob
     * width, vol_top is the bar width minus the knob width, and vol_interval is one eleventh of
     * the span between them, truncated by integer division; all are zero until init runs.
     */
    private int volume_x_width, vol_bottom = 0, vol_top = 0, vol_interval = 0;
    /**
     * Last volume step sent, always a multiple of 10 from 0 to 100 once the touch handler has set
     * it.
     */
    private float vol_pre = 30;
    /**
     * sent_conm starts true so the first drag move sends at once; During_time sets it true each
     * second and each send clears it, so a drag sends at most one command per tick besides the one
     * on release.
     */
    private Boolean sent_conm = true, enableView = true, initFlag = true;
    private ACProgressFlower acProgressFlower;
    private TCPListener tcpListener;
    private WifiEvent wifiEvent;
    private StructState structState;
    private TextView textInstruction;
    private TitleBar titleBar;
    private Dialog tcp_error_Dia;

    private Activity activity;
    /**
     * True from onStart (or onRestart) until onStop; CheckConnect, CheckConnectFromAwsDisconnect
     * and the hub-reset broadcast skip their work while it is false.
     */
    private boolean active = false;
    private Timer pre_timer,bleTimer,During_time;
    private Thread TCPThread;
    private Structdisplay structdisplay;

    /**
     * Runs before onCreate, so structState and structdisplay are set before any callback reads
     * volume, Bluetooth state or timestamps from them.
     */
    public CustomAudio(){
        structState = StructState.getStructState();
        structdisplay = Structdisplay.getStructdisplay();
    }

    /**
     * The only what value MyHandler acts on; TcpMessage posts it after parsing a hub status so
     * that upload_ui runs on the main thread.
     */
    private final static int MESSAGE_UPDATE_UI = 1;

    //註冊接收廣播
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action maps to one title-bar or connection step; CMD_UPLOAD refreshes every
            // control through upload_ui, while HUB_STATE_RESET marks AWS disconnected even when
            // the screen is hidden and rechecks the link only when active. The receiver is
            // registered only between onResume and onPause, so broadcasts sent while paused never
            // reach it.
            String action = intent.getAction();

            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {
                titleBar.uploadStatus(false, true);
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));
            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {
                titleBar.checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {
                titleBar.dis_preDia();
                titleBar.Change_hub_image();
                upload_ui();
            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_AWS_CONNECTED".equals(action)) {
                checkAWS();
            } else if ("BROADCAST_TCP_CONNECTED".equals(action)) {
                checkTCP();
            }else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                wifiEvent.setAWSConnectStateDisconnect();
                if (!active) {
                    return;
                }
                CheckConnectFromAwsDisconnect();
            }
        }
    };

    /**
     * Lists the same eight actions that mReceiver tests; an action handled there but missing here
     * would never be delivered.
     */
    private static IntentFilter initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        filter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        filter.addAction("BROADCAST_AWS_HUB_VISION");
        filter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        filter.addAction("BROADCAST_AWS_DISCONNECTED");
        filter.addAction("BROADCAST_AWS_CONNECTED");
        filter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        filter.addAction("BROADCAST_TCP_CONNECTED");
        return filter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes wifiEvent before registering, so receiver callbacks use what
        // WifiEvent.getInstance returns at this resume.
        initWifi();
        registerReceiver(mReceiver, initFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume; Android throws when unregistering a receiver that
        // is not registered, so the two calls must stay paired.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second task that sets sent_conm; a java.util.Timer thread keeps running
        // until cancelled.
        During_time.cancel();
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
        // onRestart runs before onStart, so active is set here for CheckConnect, which returns
        // early when it is false. A full check runs only when TCP is down; the hub image is set to
        // connecting in both cases.
        active = true;
        if(!wifiEvent.isTCPConnect()){
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_audio);
        // Order matters: titleBar exists before initWifi hands it to WifiEvent, handler exists
        // before a TCP message can post to it, initWifi precedes initCv, which registers the TCP
        // listener on wifiEvent, and initView precedes initCv, which attaches listeners to those
        // views.
        titleBar = new TitleBar(this, TitleBarNumOfPage.getCUSTOMAUDIO());
        activity = this;
        handler = new MyHandler();
        active = true;
        initWifi();
        initView();
        initCv();
        // Starts the send throttle before any drag can happen.
        initTime();
        CheckConnect();
    }

    /**
     * Overloads Activity.setIntent(Intent) with a Class argument: it opens that screen, finishes
     * this one and turns off the transition animation, so callers leave this screen entirely.
     */
    public void setIntent(Class c) {
        Intent intent = new Intent();
        intent.setClass(activity, c);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public void CheckConnectFromAwsDisconnect() {
        if (!active)
            return;

        // WifiEvent decides what follows an AWS drop; this screen supplies only the two outcomes
        // it may request: leaving for WiFiSetUp or redrawing the hub icon.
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
        // WifiEvent.getInstance receives the activity and titleBar, so titleBar must already exist
        // when this runs; onResume calls it again.
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }

    private void initView() {
        ok_btn = findViewById(R.id.audio_ok_btn);
        cancel_btn = findViewById(R.id.audio_cancel_btn);
        // At this point dia_error_ok_btn_cv is not yet assigned; initCv builds the dialog again
        // after assigning it and replaces this one.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
        off_image = findViewById(R.id.switch_off_image);
        on_image = findViewById(R.id.switch_on_image);
        note = findViewById(R.id.imageView2);
        image_linearlayout = findViewById(R.id.switch_linearlayout);
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
        volume_bar = findViewById(R.id.volume_bar);
        back_song_linearlayout = findViewById(R.id.back_song_linearlayout);
        textInstruction = findViewById(R.id.textView8);
    }


    private void initCv() {
        ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves four views: audio_ok_btn and switch_on_image turn the switch
                // on, audio_cancel_btn and switch_off_image turn it off. Each case animates the
                // tapped view, clears the animation on the others and redraws the switch images; a
                // hub command is scheduled only when ble_enable actually flips, so repeating the
                // current state sends nothing.
                int id = view.getId();
                switch (id) {
                    case R.id.audio_ok_btn:
                        off_image.setAnimation(null);
                        on_image.setAnimation(null);
                        cancel_btn.setAnimation(null);
                        ok_btn.startAnimation(alphaAni);
                        on_image.setBackground(getResources().getDrawable(R.drawable.p15_switch));
                        off_image.setBackgroundColor(getResources().getColor(R.color.transparent));
                        image_linearlayout.setBackground(getResources().getDrawable(R.drawable.p15_switch_on));
                        if (!ble_enable) {
                            ble_enable = true;
                            // Drops any pending 300 ms send so that only the newest state goes
                            // out; on the first change bleTimer is still null, and setTimerCancel
                            // swallows the resulting exception.
                            setTimerCancel();
                            try {
                                // Blocks the UI thread for 10 ms between cancelling the old timer
                                // and scheduling the new one.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                            }
                            initbleTime();
                        }
                        break;
                    case R.id.audio_cancel_btn:
                        off_image.setAnimation(null);
                        on_image.setAnimation(null);
                        cancel_btn.startAnimation(alphaAni);
                        ok_btn.setAnimation(null);
                        off_image.setBackground(getResources().getDrawable(R.drawable.p15_switch));
                        on_image.setBackgroundColor(getResources().getColor(R.color.transparent));
                        image_linearlayout.setBackground(getResources().getDrawable(R.drawable.p15_switch_off));
                        if (ble_enable) {
                            ble_enable = false;
                            setTimerCancel();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                            }
                            initbleTime();
                        }
                        break;
                    case R.id.switch_on_image:
                        off_image.setAnimation(null);
                        cancel_btn.setAnimation(null);
                        ok_btn.setAnimation(null);
                        on_image.startAnimation(alphaAni);
                        on_image.setBackground(getResources().getDrawable(R.drawable.p15_switch));
                        off_image.setBackgroundColor(getResources().getColor(R.color.transparent));
                        image_linearlayout.setBackground(getResources().getDrawable(R.drawable.p15_switch_on));
                        if (!ble_enable) {
                            ble_enable = true;
                            setTimerCancel();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                            }
                            initbleTime();
                        }
                        break;
                    case R.id.switch_off_image:
                        off_image.startAnimation(alphaAni);
                        on_image.setAnimation(null);
                        cancel_btn.setAnimation(null);
                        ok_btn.setAnimation(null);
                        off_image.setBackground(getResources().getDrawable(R.drawable.p15_switch));
                        on_image.setBackgroundColor(getResources().getColor(R.color.transparent));
                        image_linearlayout.setBackground(getResources().getDrawable(R.drawable.p15_switch_off));
                        if (ble_enable) {
                            ble_enable = false;
                            setTimerCancel();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                            }
                            initbleTime();
                        }
                        break;
                }
            }
        };
        // All four views share ok_btn_cv, which tells them apart by view id.
        ok_btn.setOnClickListener(ok_btn_cv);
        cancel_btn.setOnClickListener(ok_btn_cv);
        off_image.setOnClickListener(ok_btn_cv);
        on_image.setOnClickListener(ok_btn_cv);

        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                // On connect, the password exchange starts through Tcp_Password (clock first, then
                // challenge). On loss, automatic reconnection is stopped and checkTCP runs, which
                // updates status only if TCP still reports connected and AWS does not. Exceptions
                // from either branch are logged, not rethrown.
                titleBar.Change_hub_image();
                try {
                    if (isConnectedNow) {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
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
        // Registers this screen's listener with WifiEvent, so TCP traffic and connection changes
        // arrive in tcpListener.
        wifiEvent.setTcpListener(tcpListener);
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while the error dialog is showing: it closes the dialog, moves to
                // ConnectHub and resets structState, and ignores any failure.
                switch (view.getId()) {
                    case R.id.error_ok_image_btn:
                        if (tcp_error_Dia.isShowing()) {
                            try {
                                dis_tcp_error_Dia();
                                setIntent(ConnectHub.class);
                                structState.initState();
                            } catch (Exception e) {
                            }
                        }
                        break;
                }
            }
        };
        // Rebuilt now that dia_error_ok_btn_cv exists, so the OK image of this dialog gets the
        // listener above.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);

        volume_onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touch coordinates are in view space; mapping them through the inverse of the
                // ImageView's image matrix gives pixel coordinates in the displayed bar bitmap,
                // the space the geometry fields are measured in.
                float touch_x = motionEvent.getX();
                float touch_y = motionEvent.getY();
                float[] Matrix_point = new float[]{touch_x, touch_y};
                Matrix inverse = new Matrix();
                ImageView imageView = (ImageView) view;
                imageView.getImageMatrix().invert(inverse);
                inverse.mapPoints(Matrix_point);
                int x = (int) Matrix_point[0];
                Integer pos_y = (int) Matrix_point[1];
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // Clamps x so the knob's centre stays at least half a knob width from either end;
                // with a 40 px knob on a 640 px bar, x stays between 20 and 620.
                if (x < icon_bitmap.getWidth() / 2) {
                    x = icon_bitmap.getWidth() / 2;
                } else if (x > (bitmap.getWidth() - icon_bitmap.getWidth() / 2)) {
                    x = bitmap.getWidth() - icon_bitmap.getWidth() / 2;
                }
                structdisplay.setVolume_x(x);
                // Also stores the position as a percentage of the bar width, truncated: x 200 on a
                // 640 px bar gives 31. VolUIChange uses it to restore the knob after the bar is
                // scaled again.
                structdisplay.setVolume_x_present((int) (((float) x / (float) volume_x_width) * 100));
                LOG.i(TAG, "x:" + structdisplay.getVolume_x() + ",%:" + structdisplay.getVolume_x_present());
                if (sent_conm) {
                    // map the knob position to a volume step of 10
                    float pre_x = (x - vol_bottom) * 1.0f / (vol_interval * 1.0f) * 10;
                    // Worked values with vol_bottom 20 and vol_interval 52: x 20 gives 0; x 40
                    // gives 3.8, raised to 10; x 200 gives 34.6, cut to 30; x 560 gives 103.8,
                    // held at 90; x 600 gives 111.5, set to 100. Every branch yields a multiple of
                    // 10 from 0 to 100.
                    if (pre_x <= 0) {
                        pre_x = 0;
                    } else if (pre_x < 10) {
                        pre_x = 10;
                    } else if (pre_x >= 110) {
                        pre_x = 100;
                    } else if (pre_x >= 100) {
                        pre_x = 90;
                    } else {
                        pre_x = (int) (pre_x / 10) * 10;
                    }
                    LOG.i(TAG, pre_x + "");
                    vol_pre = pre_x;
                    structdisplay.setHub_song_volume((int) vol_pre);
                    // AWS takes priority: when it is up the command goes out as publish(4, "5")
                    // and the TCP branch is skipped; with neither link up nothing is sent, but the
                    // value is still stored in structdisplay.
                    if(wifiEvent.getAWSisConnect()){
                        wifiEvent.publish(4,"5");
                    }else if(wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()){
                        // The TCP command is a fixed hex prefix, then vol_pre and the stored hub
                        // volume as two uppercase hex digits each (30 becomes "1E"), then eight
                        // zero digits.
                        WifiEvent.StraightSentControl(StringUtils.hex2Byte("0B00AA00000104"
                                + String.format("%02X", (int) vol_pre & 0xff)
                                + String.format("%02X", structdisplay.getHub_song_volume() & 0xff)
                                + "00000000"));
                    }
                    // Blocks further sends during the drag until During_time sets the flag again.
                    sent_conm = false;
                }
                // Redraws the knob at the clamped x on every event, whether or not a command was
                // sent, centred vertically on the bar.
                volume_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(brightness_bar_bitmap, x, bitmap.getHeight() / 2)));
                // Release always sends the final step regardless of sent_conm, so the hub ends at
                // the position where the finger left, even when the last move was throttled.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    float pre_x = (x - vol_bottom) * 1.0f / (vol_interval * 1.0f) * 10;
                    if (pre_x <= 0) {
                        pre_x = 0;
                    } else if (pre_x < 10) {
                        pre_x = 10;
                    } else if (pre_x >= 110) {
                        pre_x = 100;
                    } else if (pre_x >= 100) {
                        pre_x = 90;
                    } else {
                        pre_x = (int) (pre_x / 10) * 10;
                    }
                    LOG.i(TAG, "點擊放開" + pre_x);
                    vol_pre = pre_x;
                    structdisplay.setHub_song_volume((int) vol_pre);
                    if(wifiEvent.getAWSisConnect()){
                        wifiEvent.publish(4,"5");
                    }else if(wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()){
                        WifiEvent.StraightSentControl(StringUtils.hex2Byte("0B00AA00000104"
                                + String.format("%02X", (int) vol_pre & 0xff)
                                + String.format("%02X", structdisplay.getHub_song_volume() & 0xff)
                                + "00000000"));
                    }
                    sent_conm = false;
                }
                // Returning true consumes the gesture, so MOVE and UP events keep arriving after
                // DOWN.
                return true;
            }
        };
        volume_bar.setOnTouchListener(volume_onTouch);
    }

    private void Tcp_challenge(final String cmd) {

        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        // Sends on a new thread so the caller, which may be the UI thread, does not wait for the
        // TCP write; each call overwrites TCPThread.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }

    @Override
    public void onBackPressed() {
        // Opens MainMenu and finishes this screen before the default back handling runs.
        setIntent(MainMenu.class);
        super.onBackPressed();
    }

    private View.OnTouchListener volume_onTouch;

    private void TcpMessage(final String _data) {
        // Parses one TCP message: an "a601" marker at characters 4 to 7 triggers a hub status
        // update, then the text from index 4 on is scanned for an "ab" package that may carry a
        // volume. Any exception ends processing and is logged.
        try {
            String trans = _data;
            boolean check = true;
            if (_data.substring(4, 8).contains("a601")) {
                // The title bar spinner closes on any status reply; the status itself is parsed
                // here only when AWS is not connected.
                titleBar.dis_preDia();
                if(!wifiEvent.getAWSisConnect()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // newResult[1] is all the text after the first "a601"; with nothing
                                // after it, the parse fails and the exception is caught below.
                                String[] newResult = _data.split("a601", 2);
                                structdisplay.UploadHubStatus(newResult[1]);
                                LOG.i(structdisplay.getTimeStamp() + TAG, newResult[1]);
                                // handler is created in onCreate on the main thread, so the posted
                                // message runs upload_ui there.
                                if (handler != null) {
                                    handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                                }
                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    }).start();
                }
            }
            while (check) {
                // count is the number of whole character pairs after the first four characters: a
                // 24-character message gives count 10 and a package made of characters 4 to 23.
                int count = ((trans.substring(4)).length()) / 2;
                String TCP_package = trans.substring(4, 4 + count * 2);
                LOG.i(structdisplay.getTimeStamp() + "srtt", "count:" + count + "," + TCP_package);
                // Only packages starting with "ab" in either case are examined; TCP_get is the
                // text after the first lowercase "ab", minus its first four characters.
                if (TCP_package.substring(0, 2).equalsIgnoreCase("ab")) {
                    String TCP_get = TCP_package.split("ab")[1].substring(4, TCP_package.split("ab")[1].length());
                    LOG.i(structdisplay.getTimeStamp() + TAG, "Ab GET:" + TCP_get);
                    // When "0104" appears in TCP_get's first four characters, characters 10 and 11
                    // of the package are read as a decimal number ("50" gives 50), stored as the
                    // hub volume and drawn; non-digits throw, which the outer catch logs, ending
                    // this message.
                    if (TCP_get.substring(0, 4).contains("0104")) {
                        int newData = Integer.valueOf(TCP_package.substring(10, 12), 10);
                        structdisplay.setHub_song_volume(newData);
                        VolUIChange();
                    }
                } else {
                    LOG.i(TAG, "例外：" + _data);
                }
                // Continues only while text remains past the package; since the package covers all
                // even-length text after index 4, at most one character can remain.
                if (trans.length() > 4 + count * 2) {
                    check = true;
                    LOG.i(structdisplay.getTimeStamp(), "封包_未完待續");
                } else {
                    check = false;
                    LOG.i(structdisplay.getTimeStamp(), "封包_最後一包");
                }
                // Drops the processed header and package before the next pass.
                trans = trans.substring(4 + count * 2, trans.length());
            }
        } catch (Exception e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }

    public void show_tcp_error_Dia() {
        // Posted to the UI thread, so any thread may call it; failures while showing are
        // swallowed.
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
     * Builds a full-screen, untitled, transparent dialog from error_dialog with the given message
     * and whatever OK listener dia_error_ok_btn_cv holds at call time.
     */
    private Dialog set_error_Dia(int resource) {
        Dialog dia = new Dialog(activity);
        // Android requires requestFeature before setContentView, so the window is configured
        // before content is added.
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dia.getWindow().setGravity(Gravity.CENTER);
        // Not cancelable: back presses and outside taps leave it open, so the user closes it only
        // through the OK image.
        dia.setCancelable(false);
        dia.setContentView(R.layout.error_dialog);
        // Overwrites the shared dia_error_ok_btn and dia_error_text fields with this dialog's
        // views, so they refer to the most recently built dialog.
        dia_error_ok_btn = dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dia.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(resource);
        return dia;
    }

    private MyHandler handler;

    /**
     * Handler() binds to the looper of the thread that constructs it, here the main thread in
     * onCreate, so handleMessage may touch views.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_UI) {
                upload_ui();
            }
        }
    }

    /**
     * Refreshes the title bar buttons, closes this screen's spinner if one is open, then redraws
     * the knob from the stored volume and the switch from the stored Bluetooth state.
     * acProgressFlower is assigned only in show_preDia; before that the check throws and the catch
     * skips it.
     */
    private void upload_ui() {
        titleBar.Change_device_on_btn();
        titleBar.changeBluetoothOn();
        try {
            if (acProgressFlower.isShowing())
                dis_preDia();
        } catch (Exception e) {
        }
        VolUIChange();
        BTSwitchChange();
    }


    private void init() {
        // Decodes knob and bar from resources on every call, so repeated focus changes scale from
        // the originals and never compound earlier scaling.
        icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ool_bar_switch);
        icon_bitmap_src = BitmapFactory.decodeResource(getResources(), R.drawable.ool_bar_switch);
        brightness_bar_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ool_bar_brightness);
        Matrix matrix = new Matrix();
        // The bar image is scaled to the current size of volume_bar, which is only known after
        // layout; this is why init runs from onWindowFocusChanged.
        matrix.postScale(((1.0f * volume_bar.getWidth()) / (1.0f * brightness_bar_bitmap.getWidth())) * 1.0f, ((1.0f * volume_bar.getHeight()) / (1.0f * brightness_bar_bitmap.getHeight()) * 1.0f));
        Bitmap pre_bar_bitmap = Bitmap.createBitmap(brightness_bar_bitmap, 0, 0, brightness_bar_bitmap.getWidth(), brightness_bar_bitmap.getHeight(), matrix, true);

        // If the scaled bar is taller than the knob, the knob is scaled by bar height over knob
        // width on both axes; a 60 px bar and a 40 px wide knob give a factor of 1.5.
        if (pre_bar_bitmap.getHeight() > icon_bitmap.getHeight()) {
            Matrix matrix_icon = new Matrix();
            matrix_icon.postScale(((1.0f * pre_bar_bitmap.getHeight()) / (1.0f * icon_bitmap.getWidth())) * 1.0f, ((1.0f * pre_bar_bitmap.getHeight()) / (1.0f * icon_bitmap.getWidth())) * 1.0f);
            icon_bitmap = Bitmap.createBitmap(icon_bitmap, 0, 0, icon_bitmap.getWidth(), icon_bitmap.getHeight(), matrix_icon, true);
        }

        Bitmap final_draw_bitmap = Bitmap.createBitmap(pre_bar_bitmap.getWidth(), icon_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(final_draw_bitmap);
        // The scaled bar is redrawn, centred vertically, onto a canvas as tall as the knob, so the
        // knob fits inside brightness_bar_bitmap when drawBarIcon paints it.
        Bitmap brightness_bar_init_bitmap = Bitmap.createBitmap(pre_bar_bitmap.getWidth(), icon_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(brightness_bar_init_bitmap);
        canvas.drawBitmap(pre_bar_bitmap, 0, brightness_bar_init_bitmap.getHeight() / 2 - pre_bar_bitmap.getHeight() / 2, null);
        brightness_bar_bitmap = brightness_bar_init_bitmap;
        // Example with a 640 px bar and a 40 px knob: volume_x_width 640, vol_bottom 20, vol_top
        // 600, and vol_interval (600 - 20) / 11 = 52 after integer division.
        volume_x_width = brightness_bar_bitmap.getWidth();
        vol_bottom = icon_bitmap.getWidth() / 2;
        vol_top = pre_bar_bitmap.getWidth() - icon_bitmap.getWidth();
        vol_interval = (vol_top - vol_bottom) / 11;
        back_song_linearlayout.setBackground(null);

    }

    private void setDefault() {
        VolUIChange();
    }

    /**
     * Returns a new bitmap the size of the bar with the bar drawn first and the knob on top;
     * volume_bar displays this result.
     */
    private Bitmap drawBarIcon(Bitmap bitmap_bar, int x, int y) {
        Bitmap bm = Bitmap.createBitmap(255, 255, Bitmap.Config.ARGB_8888);
        bm = Bitmap.createBitmap(bitmap_bar.getWidth(), bitmap_bar.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(bitmap_bar, 0, 0, null);
        Bitmap bitmap_draw = icon_bitmap;
        // Converts the centre x to the knob's left edge: at or below vol_bottom it sits at 0,
        // below vol_top it is shifted left by half the knob's height, and beyond that its left
        // edge is held at vol_top, which puts the knob's right edge at the bar's end.
        if (x <= vol_bottom) {
            x = 0;
        } else if (x < vol_top) {
            x -= icon_bitmap.getHeight() / 2;
        } else {
            x = vol_top;
        }
        // y is the vertical centre; subtracting half the knob height centres the knob on it.
        canvas.drawBitmap(bitmap_draw, x, y - icon_bitmap.getHeight() / 2, null);
        return bm;
    }

    private void initdrawView(Bitmap bitmap, ImageView imageView) {
        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Rebuilds volume_x from the stored percentage and the current bar width, maps it to a step as
     * the touch handler does, and keeps that exact position when the step equals the stored
     * volume; otherwise it places the knob from the volume alone. A position set by the finger
     * thus survives unless the hub reports a different value.
     */
    private void VolUIChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int pre = structdisplay.getHub_song_volume();
                    // Example: 31 percent of a 640 px bar gives x 198, truncated.
                    structdisplay.setVolume_x((int) ((float) structdisplay.getVolume_x_present() * (float)volume_x_width / 100.0));
                    float pre_x = (structdisplay.getVolume_x() - vol_bottom) * 1.0f / (vol_interval * 1.0f) * 10;
                    if (pre_x <= 0) {
                        pre_x = 0;
                    } else if (pre_x < 10) {
                        pre_x = 10;
                    } else if (pre_x >= 110) {
                        pre_x = 100;
                    } else if (pre_x >= 100) {
                        pre_x = 90;
                    } else {
                        pre_x = (int) (pre_x / 10) * 10;
                    }
                    LOG.i(TAG, "pre_x " + pre_x + ",pre" + pre + ",x" + structdisplay.getVolume_x());
                    if (pre_x == pre) {
                        setVolUINotchange(structdisplay.getVolume_x());
                    } else {
                        setVolUIchange(pre);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void BTSwitchChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Also sets ble_enable from the hub, so a later tap counts as a change only
                    // relative to the reported state.
                    if (structdisplay.isHub_bluetooth_status()) {
                        ble_enable = true;
                        on_image.setBackground(getResources().getDrawable(R.drawable.p15_switch));
                        off_image.setBackgroundColor(getResources().getColor(R.color.transparent));
                        image_linearlayout.setBackground(getResources().getDrawable(R.drawable.p15_switch_on));
                    } else {
                        ble_enable = false;
                        off_image.setBackground(getResources().getDrawable(R.drawable.p15_switch));
                        on_image.setBackgroundColor(getResources().getColor(R.color.transparent));
                        image_linearlayout.setBackground(getResources().getDrawable(R.drawable.p15_switch_off));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void setVolUINotchange(final int x) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                volume_bar.getImageMatrix().invert(matrix);
                // This local icon_bitmap is the bitmap currently shown in volume_bar, not the knob
                // field; only its height is used, to centre the knob vertically.
                Bitmap icon_bitmap = ((BitmapDrawable) volume_bar.getDrawable()).getBitmap();
                try {
                    volume_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(brightness_bar_bitmap, x, icon_bitmap.getHeight() / 2)));
                } catch (Exception e) {
                }
            }
        });
    }

    private void setVolUIchange(final int vol) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                volume_bar.getImageMatrix().invert(matrix);
                Bitmap icon_bitmap = ((BitmapDrawable) volume_bar.getDrawable()).getBitmap();
                // Places the knob from a volume: with vol_interval 52 and vol_bottom 20, volume 30
                // gives (3 + 1) * 52 + 20 = 228; integer division drops the units digit, so 35
                // also gives 228.
                int x = (vol / 10 + 1) * vol_interval;
                x += vol_bottom;
                try {
                    volume_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(brightness_bar_bitmap, x, icon_bitmap.getHeight() / 2)));
                } catch (Exception e) {
                }
            }
        });
    }

    private void Tcp_Password() {
        // Runs right after TCP connects: if WifiEvent's SSID check is true the screen leaves for
        // WiFiSetUp, otherwise it sends the clock and then asks for the password. The two sends
        // run on separate threads, so the shown code does not determine which reaches wifiEvent
        // first.
        if (wifiEvent.isSSIDOOL()) {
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
                TimeZone defaultTZ = TimeZone.getDefault();

                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + (float) defaultTZ.getOffset(System.currentTimeMillis()) * 1.0f / 360f / 10000f);
                // timeZone is the current offset in whole hours, truncated toward zero;
                // timeZone_min takes the offset in tenths of an hour, modulo 10, times 6. For
                // +5:30, 19800000 ms gives 5 and 55 % 10 * 6 = 30; for -3:30 it gives -3 and -30,
                // sent as sign 01, then 03 and 1E.
                int timeZone = (int) (defaultTZ.getOffset(System.currentTimeMillis()) / 3600000);
                int timeZone_min = (int) (((defaultTZ.getOffset(System.currentTimeMillis()) * 1.0f / 360f / 1000f) % 10) * 6);
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone + ",timeZone_min:" + timeZone_min);
                SimpleDateFormat hour = new SimpleDateFormat("HH");
                SimpleDateFormat min = new SimpleDateFormat("mm");
                SimpleDateFormat sec = new SimpleDateFormat("ss");

                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String Hour = hour.format(curDate);
                String Min = min.format(curDate);
                String Sec = sec.format(curDate);
                LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + Hour + ":" + Min + ":" + Sec);
                // Local hour, minute and second follow the fixed prefix as two hex digits each
                // (14:05:09 adds "0E0509"), then a sign byte, 01 for negative offsets and 00
                // otherwise, the absolute hours and minutes, and a final "00".
                String Hex = "0B00AA0000"
                        + "E1"
                        + String.format("%02X", Integer.valueOf(Hour) & 0xff)
                        + String.format("%02X", Integer.valueOf(Min) & 0xff)
                        + String.format("%02X", Integer.valueOf(Sec) & 0xff);
                if (timeZone < 0) {
                    Hex = Hex + String.format("%02X", 1);
                } else {
                    Hex = Hex + String.format("%02X", 0);
                }
                Hex = Hex
                        + String.format("%02X", Math.abs(timeZone) & 0xff)
                        + String.format("%02X", Math.abs(timeZone_min) & 0xff);
                Hex = Hex + "00";
                // Sent with SentControl, while Tcp_challenge uses SentTCPControl.
                wifiEvent.SentControl(Hex);
            }
        });
        TCPThread.start();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus: init rebuilds the geometry, the knob is first
        // drawn at x equal to half the knob height, and setDefault then moves it to the stored
        // volume.
        if (hasFocus) {
            init();
            initdrawView(drawBarIcon(brightness_bar_bitmap, icon_bitmap.getHeight() / 2, brightness_bar_bitmap.getHeight() / 2), volume_bar);
            setDefault();
        }
    }

    /**
     * Cancels pre_timer and replaces it with an unscheduled Timer; any exception, such as
     * pre_timer still being null, is swallowed.
     */
    private void setPre_timerCancel() {
        try {
            pre_timer.cancel();
            pre_timer = new Timer();
        } catch (Exception e) {

        }
    }


    private void setTimerCancel() {
        try {
            bleTimer.cancel();
            bleTimer = new Timer();
        } catch (Exception e) {

        }
    }

    /**
     * Dismisses the spinner 10 s after scheduling; the task then cancels its own timer, so the 10
     * s repeat never fires.
     */
    private void init_pre_timer() {
        pre_timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dis_preDia();
                    }
                });
                setPre_timerCancel();
            }
        };
        pre_timer.schedule(task, 10000, 10 * 1000);
    }

    /**
     * Fires every second after a 1 s delay to re-allow one volume send while dragging. It is
     * cancelled when the screen is destroyed.
     */
    private void initTime() {
        During_time = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sent_conm = true;
            }
        };
        During_time.schedule(task, 1000, 1 * 1000);
    }

    /**
     * Sends the switch's state to the hub 300 ms after the last tap, as the title bar's Bluetooth
     * button does.
     */
    private void initbleTime() {
        bleTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Stores the switch state before sending; over AWS publish(4, "8") is used, over
                // TCP one of two fixed commands that differ only in the last byte, 01 when
                // ble_enable is true and 00 otherwise.
                structdisplay.setBluetoothOn(ble_enable);
                if (wifiEvent.getAWSisConnect()) {
                    wifiEvent.publish(4, "8");
                } else if (wifiEvent.isTCPConnect()) {
                    wifiEvent.SentTCPControl(ble_enable ? "0300a60D01" : "0300a60D00");
                }
            }
        };
        // Runs once, 300 ms later; a newer tap cancels it through setTimerCancel first.
        bleTimer.schedule(task, 300);
    }

    /**
     * Does nothing while inactive; with a Wi-Fi or mobile network up it refreshes AWS and then TCP
     * status, and it updates the hub image whenever the screen is active.
     */
    private void CheckConnect() {
        LOG.d(TAG, "CheckConnect aws:" + wifiEvent.getAWSisConnect() + ",TCP:" + wifiEvent.isTCPConnect());
        if (!this.active)
            return;

        if (wifiEvent.isConnectedWifiOrMobile()) {
            checkAWS();
            checkTCP();
        }
        titleBar.Change_hub_image();
    }

    private void checkTCP(){
        // Calls uploadStatus(true, false) only when TCP is up and AWS is down, so with both links
        // up only checkAWS makes that call.
        if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
            titleBar.uploadStatus(true, false);
        }
    }

    private void checkAWS(){
        // With AWS up it shows the title bar spinner, calls uploadStatus(true, false) and gives
        // the title bar a 35000 ms timeout.
        if (wifiEvent.getAWSisConnect()) {
            titleBar.show_preDia();
            titleBar.uploadStatus(true, false);
            titleBar.timeout(35000);
        }
    }

    /**
     * Builds a new spinner on each call and keeps it in acProgressFlower, which dis_preDia and
     * upload_ui close; a spinner from an earlier call is no longer referenced.
     */
    public void show_preDia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    acProgressFlower = new ACProgressFlower.Builder(CustomAudio.this)
                            .direction(100)
                            .themeColor(Color.WHITE)
                            .fadeColor(Color.DKGRAY).build();
                    acProgressFlower.show();
                } catch (Exception e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                }
            }
        });
    }

    public void dis_preDia() {
        // Runs on the UI thread; if show_preDia has never run, acProgressFlower is null and the
        // catch ignores the exception.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    acProgressFlower.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }
}
