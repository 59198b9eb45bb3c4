/*
 * Shows an on/off timer for a hub and lets the user edit the start and end times in 12-hour form,
 * then sends them over whichever link WifiEvent reports as up. Edits from the time dialogs and
 * switch images go into the text views, the bp and ap flags and structdisplay. setToDevice then
 * schedules getTime, which turns the texts into 24-hour values and either stores and publishes
 * them over AWS or writes a hex frame over TCP. Replies come back through the TCPListener into
 * TcpMessage, or as broadcasts; both update structdisplay, and upload_ui redraws the screen from
 * it. onCreate must run initWifi, initCv and initView in that order.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimerActivity extends AppCompatActivity {
    private String TAG = "Timer";
    private Activity activity;
    private TitleBar titleBar;
    private WifiEvent wifiEvent;
    private TCPListener tcpListener;
    private Thread TCPThread;
    /**
     * Both timer dialogs are rebuilt on every tap of a time text. The two error dialogs are built
     * once in initCv and share one OK listener, which tells them apart by which one is showing.
     */
    private Dialog timer_start_dialog, timer_end_dialog, tcp_error_Dia, set_time_Dia;
    private RelativeLayout relativeLayout;
    private LinearLayout back_linearlayout;
    private TextView stop_timer_btn, start_timer_btn;
    private ImageView switch_sign_img;
    /**
     * Created on the UI thread in onCreate, so messages posted to it by TcpMessage's worker thread
     * are handled on the UI thread, where views may be touched.
     */
    private MyHandler handler;
    private static final int MESSAGE_UPDATE_UI = 1;
    /**
     * The pending delayed send. Each setToDevice replaces it, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private Timer sendTimer;
    private Animation alphaAni;
    /**
     * Filled by initView in the order start hour, start minute, end hour, end minute; getTime,
     * upload_ui and the dialog OK handler read them by these indexes.
     */
    private ArrayList<TextView> time_textViews;
    /**
     * Four switch images in view-id order 0, 1, 4, 5. Indexes 0 and 1 go with bp and 2 and 3 with
     * ap; within each pair one image is highlighted and the other is cleared.
     */
    private ArrayList<ImageView> switches;
    /**
     * bp governs the start hour and ap the end hour: when true, getTime and the dialog OK handler
     * add 12 to a typed hour other than 12. upload_ui sets both again from the stored hours.
     */
    private Boolean bp = true, ap = true;
    private View.OnTouchListener imgListener;
    private View.OnClickListener image_switch_cv;
    private View.OnClickListener onClickListener;
    private View.OnClickListener start_timer_btn_cv;
    private View.OnClickListener stop_timer_btn_cv;
    private View.OnClickListener dia_timer_btn_cv;
    private View.OnClickListener dia_error_ok_btn_cv;
    /**
     * True between onStart and onStop (and set early in onCreate); the connection checks return
     * early while it is false.
     */
    private boolean active = false;
    /**
     * The timer values this screen edits and redraws live in structdisplay; structState is only
     * reset, when the user leaves through the TCP error dialog.
     */
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private NumberPicker.OnValueChangeListener onValueChangeListener;
    private NumberPicker start_hours, start_min, stop_hours, stop_min;
    private ArrayList<NumberPicker> timer_picker;
    /**
     * Hour and minute fields of the most recently built timer dialog; set_timer_Dia replaces the
     * list on every call, so the OK handler always reads the newest dialog.
     */
    private ArrayList<EditText> dia_editTexts;
    private ACProgressFlower acProgressFlower;
    private ImageView dia_timer_ok_image_btn, dia_timer_cancel_image_btn, dia_error_ok_btn;
    private TextView dia_error_text;


    /**
     * Registered only between onResume and onPause, so broadcasts sent while this screen is paused
     * are not handled here.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                wifiEvent.setAWSConnectStateDisconnect();
                if (active) CheckConnectFromAwsDisconnect();
            }

        }
    };

    /**
     * Lists every action mReceiver checks for; an action tested there but not added here is never
     * delivered.
     */
    private static IntentFilter initFilter() {
        final IntentFilter intentFilter = new IntentFilter();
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


    /**
     * initWifi runs again on each resume, so wifiEvent is fetched for this activity and title bar
     * before the receiver starts.
     */
    protected void onResume() {
        super.onResume();
        initWifi();
        registerReceiver(mReceiver, initFilter());
    }

    /**
     * Pairs with the register call in onResume; unregistering a receiver that is not registered
     * throws, so the two calls must stay balanced.
     */
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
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
        // Returning from the stopped state, a dropped TCP link is rechecked before the hub icon is
        // set to connecting.
        super.onRestart();
        active = true;
        if (!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order matters: titleBar must exist before initWifi passes it to WifiEvent; initCv registers
     * the TCP listener on wifiEvent and builds the listeners that initView then attaches;
     * CheckConnect runs last, once the views exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getTIMER());
        activity = this;
        handler = new MyHandler();
        active = true;
        initWifi();
        initCv();
        initView();
        CheckConnect();

    }

    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }

    /**
     * Overloads Activity.setIntent(Intent) rather than replacing it. Starts the given screen,
     * finishes this one and turns off the transition animation, so this screen is not left on the
     * back stack.
     */
    public void setIntent(Class c) {
        Intent intent = new Intent();
        intent.setClass(activity, c);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Does nothing unless active. Hands WifiEvent two callbacks: one leaves for WiFiSetUp when
     * checkSSIDIsOOL fires, the other refreshes the hub icon.
     */
    public void CheckConnectFromAwsDisconnect() {
        if(!active)return;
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
     * Finds the time texts and switch images by walking the layout tree by child index, not by id,
     * then gives them small integer ids that the listeners switch on.
     */
    private void initView() {
        relativeLayout = findViewById(R.id.timer_relativelayout);
        stop_timer_btn = findViewById(R.id.stop_timer_btn);
        start_timer_btn = findViewById(R.id.start_timer_btn);
        switch_sign_img = findViewById(R.id.switch_sign_img);
        back_linearlayout = findViewById(R.id.back_linearlayout);
        stop_timer_btn.setOnClickListener(image_switch_cv);
        start_timer_btn.setOnClickListener(image_switch_cv);
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
        LinearLayout linearLayout = (LinearLayout) relativeLayout.getChildAt(1);
        timer_picker = new ArrayList<>();
        time_textViews = new ArrayList<>();
        switches = new ArrayList<>();
        // The row's child at index 1 is skipped. For the other children the ids are i*2+j, so the
        // block at index 0 gets ids 0 and 1 and the block at index 2 gets ids 4 and 5.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (i != 1) {
                LinearLayout linearLayout_in = (LinearLayout) linearLayout.getChildAt(i);
                LinearLayout linearLayout_child_A = (LinearLayout) linearLayout_in.getChildAt(1);
                LinearLayout linearLayout_child_B = (LinearLayout) linearLayout_in.getChildAt(2);
                linearLayout_child_B = (LinearLayout) linearLayout_child_B.getChildAt(1);

                for (int j = 0; j < 2; j++) {
                    // Children 1 and 3 of the inner row are the hour and minute texts; they open
                    // the time dialogs when clicked.
                    TextView textView = (TextView) linearLayout_child_A.getChildAt(j * 2 + 1);
                    int id = i * 2 + j;
                    textView.setId(id);
                    textView.setOnClickListener(onClickListener);
                    time_textViews.add(textView);
                    // Children 3 and 4 of the nested row take the same ids as the texts and use
                    // the touch listener, so pressing either image flips its flag at once.
                    View view = linearLayout_child_B.getChildAt(j + 3);
                    view.setId(id);
                    view.setOnTouchListener(imgListener);
                    switches.add((ImageView) view);
                }
                // Children 2 and 5 of that row reuse ids i*2 and i*2+1 with the click listener, so
                // tapping them acts like pressing the image with the same id.
                View view = linearLayout_child_B.getChildAt(2);
                view.setId(i * 2);
                view.setOnClickListener(image_switch_cv);
                view = linearLayout_child_B.getChildAt(5);
                view.setId(i * 2 + 1);
                view.setOnClickListener(image_switch_cv);
            }
        }
        // Fills the texts and switches from whatever structdisplay holds at this point.
        upload_ui();
    }

    /**
     * Builds the listeners and both error dialogs. set_error_Dia only touches its own dialog's
     * views, so it can run here before initView.
     */
    private void initCv() {
        onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            }
        };
        // Ids 0 and 1 open the start dialog and ids 4 and 5 the end dialog, each prefilled from
        // the current texts. A text that does not parse as an integer throws, and no dialog opens.
        onClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    case 0:
                    case 1:
                        try {
                            timer_start_dialog = set_timer_Dia(Integer.valueOf(time_textViews.get(0).getText().toString()),
                                    Integer.valueOf(time_textViews.get(1).getText().toString()), getString(R.string.timer_dialog_text) + " - START");
                            show_timer_start_Dia();
                        } catch (Exception e) {

                        }
                        break;
                    case 4:
                    case 5:
                        try {
                            timer_end_dialog = set_timer_Dia(Integer.valueOf(time_textViews.get(2).getText().toString()),
                                    Integer.valueOf(time_textViews.get(3).getText().toString()), getString(R.string.timer_dialog_text) + " - STOP");
                            show_timer_end_Dia();
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The numbered cases repeat imgListener's: each flips a flag, moves the highlight within
        // its pair and schedules a send through setToDevice.
        image_switch_cv = new View.OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    // Case 0 clears bp and highlights switches 0; case 1 sets bp and highlights
                    // switches 1. Cases 4 and 5 do the same for ap with switches 2 and 3.
                    case 0:
                        bp = false;
                        switches.get(0).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                        switches.get(1).setBackground(null);
                        switches.get(1).setBackgroundColor(getResources().getColor(R.color.transparent));
                        setToDevice();
                        break;
                    case 1:
                        bp = true;
                        switches.get(1).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                        switches.get(0).setBackground(null);
                        switches.get(0).setBackgroundColor(getResources().getColor(R.color.transparent));
                        setToDevice();
                        break;
                    case 4:
                        ap = false;
                        switches.get(2).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                        switches.get(3).setBackground(null);
                        switches.get(3).setBackgroundColor(getResources().getColor(R.color.transparent));
                        setToDevice();
                        break;
                    case 5:
                        ap = true;
                        switches.get(3).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                        switches.get(2).setBackground(null);
                        switches.get(2).setBackgroundColor(getResources().getColor(R.color.transparent));
                        setToDevice();
                        break;
                    // Start only animates and calls setToDevice, whose delayed getTime(true) sends
                    // the times with the status on.
                    case R.id.start_timer_btn:
                        start_timer_btn.startAnimation(alphaAni);
                        stop_timer_btn.setAnimation(null);
                        setToDevice();
                        break;
                    // Stop sends at once on the UI thread with getTime(false), skipping
                    // setToDevice's delay, and sets the off image itself.
                    case R.id.stop_timer_btn:
                        show_preDia();
                        stop_timer_btn.startAnimation(alphaAni);
                        start_timer_btn.setAnimation(null);
                        LOG.i(structdisplay.getTimeStamp() + TAG, "stop");
                        switch_sign_img.setImageDrawable(getResources().getDrawable(R.drawable.ool_pw_button_off));
                        getTime(false);
                        break;
                    default:
                        break;
                }
            }
        };
        // Acts only on ACTION_DOWN and returns true for every event, so the images never also
        // receive a click.
        imgListener = new View.OnTouchListener() {
            private float x, y;
            private int mx, my;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getX();
                        y = event.getY();
                        switch (v.getId()) {
                            case 0:
                                bp = false;
                                switches.get(0).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                                switches.get(1).setBackground(null);
                                switches.get(1).setBackgroundColor(getResources().getColor(R.color.transparent));
                                setToDevice();
                                break;
                            case 1:
                                bp = true;
                                switches.get(1).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                                switches.get(0).setBackground(null);
                                switches.get(0).setBackgroundColor(getResources().getColor(R.color.transparent));
                                setToDevice();
                                break;
                            case 4:
                                ap = false;
                                switches.get(2).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                                switches.get(3).setBackground(null);
                                switches.get(3).setBackgroundColor(getResources().getColor(R.color.transparent));
                                setToDevice();
                                break;
                            case 5:
                                ap = true;
                                switches.get(3).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                                switches.get(2).setBackground(null);
                                switches.get(2).setBackgroundColor(getResources().getColor(R.color.transparent));
                                setToDevice();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
        start_timer_btn_cv = new View.OnClickListener() {

            public void onClick(View v) {
            }
        };
        stop_timer_btn_cv = new View.OnClickListener() {

            public void onClick(View v) {
            }
        };
        // Received text goes to TcpMessage. On reconnect the password steps run; on disconnect
        // reconnecting is stopped and the title bar status is refreshed only if TCP is still
        // reported up.
        tcpListener = new TCPListener() {

            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }

            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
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
        wifiEvent.setTcpListener(tcpListener);


        // Shared by both error dialogs, told apart by which is showing, with the TCP error dialog
        // tested first. Closing the TCP error sends the user to ConnectHub and resets structState;
        // the other dialog is just dismissed.
        dia_error_ok_btn_cv = new View.OnClickListener() {

            public void onClick(View v) {
                if (tcp_error_Dia.isShowing()) {
                    try {
                        dis_tcp_error_Dia();
                        setIntent(ConnectHub.class);
                        structState.initState();
                    } catch (Exception e) {
                    }
                } else if (set_time_Dia.isShowing()) {
                    try {
                        dis_set_time_Dia();
                    } catch (Exception e) {
                    }
                }
            }
        };
        // Built after dia_error_ok_btn_cv is assigned, because set_error_Dia attaches that
        // listener when it builds each dialog. The second call leaves dia_error_ok_btn and
        // dia_error_text pointing at set_time_Dia's views.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
        set_time_Dia = set_error_Dia(R.string.timer_alert_msg);


        // OK validates the input, writes the texts and structdisplay and schedules a send; cancel
        // only dismisses. A timer dialog that was never built is null, and that exception is
        // caught so the other dialog is still checked.
        dia_timer_btn_cv = new View.OnClickListener() {

            public void onClick(View v) {
                int hour, min;
                switch (v.getId()) {
                    case R.id.dia_timer_ok_image_btn:
                        try {
                            hour = Integer.valueOf(dia_editTexts.get(0).getText().toString());
                            min = Integer.valueOf(dia_editTexts.get(1).getText().toString());
                            // Hours must be 1 to 12 and minutes 0 to 59. On failure the bad field
                            // takes focus, a toast shows, and the break leaves the dialog open for
                            // another try.
                            if (hour <= 0 || hour > 12) {
                                dia_editTexts.get(0).requestFocus();
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                titleBar.SETToast(getString(R.string.timer_hour_error));
                                break;
                            } else if (min < 0 || min > 59) {
                                dia_editTexts.get(1).requestFocus();
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                titleBar.SETToast(getString(R.string.timer_minute_error));

                                break;
                            }
                        } catch (Exception e) {
                            // Empty or non-numeric input ends up here and also keeps the dialog
                            // open.
                            titleBar.SETToast(getString(R.string.timer_input_error));
                            break;
                        }


                        // The dialog that is showing decides which fields the input goes to. The
                        // hour is shown as typed and stored in structdisplay as the 24-hour value
                        // that getTime also works out from the text views and AM/PM flags, and
                        // setToDevice then sends it.
                        try {
                            // Worked example for the stored hour: typed 7 with bp true gives 7 %
                            // 12 + 12 = 19; typed 12 gives 12 with bp true and 0 with bp false.
                            if (timer_start_dialog.isShowing()) {
                                time_textViews.get(0).setText(hour + "");
                                time_textViews.get(1).setText(String.format("%02d", min));
                                structdisplay.setHub_timer_start_hour(bp ? hour % 12 + 12 : hour % 12);
                                structdisplay.setHub_timer_start_min(min);
                                setToDevice();
                                dis_timer_start_Dia();
                                // This break skips the end-dialog check once the start dialog has
                                // taken the input.
                                break;
                            }
                        } catch (Exception e) {
                        }
                        try {
                            if (timer_end_dialog.isShowing()) {
                                time_textViews.get(2).setText(hour + "");
                                time_textViews.get(3).setText(String.format("%02d", min));
                                structdisplay.setHub_timer_end_hour(ap ? hour % 12 + 12 : hour % 12);
                                structdisplay.setHub_timer_end_min(min);
                                setToDevice();
                                dis_timer_end_Dia();
                            }
                        } catch (Exception e) {
                        }

                        break;
                    case R.id.dia_timer_cancel_image_btn:
                        // Dismisses whichever timer dialog is showing; nothing is written or sent.
                        try {
                            if (timer_start_dialog.isShowing()) {
                                dis_timer_start_Dia();
                            }
                        } catch (Exception e) {
                        }
                        try {
                            if (timer_end_dialog.isShowing()) {
                                dis_timer_end_Dia();
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        };

    }


    public void onWindowFocusChanged(boolean hasFocus) {
        // The resize runs once, on the first focus change, when the row and its children have
        // measured sizes; after initUI is set, calls go straight to the superclass.
        if (initUI) {
            super.onWindowFocusChanged(hasFocus);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout linearLayout = (LinearLayout) relativeLayout.getChildAt(1);
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    LinearLayout linearLayout_in = (LinearLayout) linearLayout.getChildAt(i);
                    // Each time block becomes a square whose side is the smaller of its current
                    // width and height; the middle child takes the first block's height as its
                    // width and keeps its own height.
                    int width = linearLayout_in.getWidth() > linearLayout_in.getHeight() ? linearLayout_in.getHeight() : linearLayout_in.getWidth();
                    LinearLayout.LayoutParams layoutParams;
                    if (i != 1) {
                        layoutParams = new LinearLayout.LayoutParams(width, width);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(linearLayout.getChildAt(0).getHeight(), linearLayout_in.getHeight());
                    }
                    // Half the gap between row width and child width goes on each side, e.g. a row
                    // 1080 wide and a child 900 wide give margins of 90.
                    float diff = (float) Math.abs(linearLayout.getWidth() - linearLayout_in.getWidth()) / 2;
                    int margin = (int) getResources().getDimension(R.dimen.btn_linearlayout_top);
                    layoutParams.setMargins((int) diff, margin, (int) diff, margin);
                    layoutParams.weight = 1;
                    linearLayout_in.setLayoutParams(layoutParams);
                }
                back_linearlayout.setBackground(null);
                initUI = true;
            }
        });
        super.onWindowFocusChanged(hasFocus);
    }

    public void onBackPressed() {
        // setIntent already opens MainMenu and finishes this screen before the superclass handles
        // Back.
        setIntent(MainMenu.class);
        super.onBackPressed();
    }

    /**
     * Set once the one-time resize in onWindowFocusChanged has run.
     */
    boolean initUI = false;

    /**
     * Sends one command on a new thread so the network write stays off the UI thread; TCPThread
     * keeps only the latest thread started.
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


    private void setSwitchImage(ImageView switch_on, ImageView switch_off, int x1, int x2) {
        if (x1 > x2) {
            switch (switch_on.getId()) {
                case 0:
                    bp = false;
                    break;
                case 1:
                    ap = false;
                    break;
                default:
                    break;
            }
            LOG.i(structdisplay.getTimeStamp() + TAG, "bp " + bp + ",ap " + ap);
            switch_on.setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
            switch_off.setBackground(null);
            switch_off.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            switch (switch_off.getId()) {
                case 4:
                    bp = true;
                    break;
                case 5:
                    ap = true;
                    break;
                default:
                    break;
            }
            LOG.i(structdisplay.getTimeStamp() + TAG, "bp " + bp + ",ap " + ap);
            switch_off.setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
            switch_on.setBackground(null);
            switch_on.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

    }


    // Recolours the picker's selection divider through its private field
    private void changeDividerColor(NumberPicker picker, int color) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                } catch (Resources.NotFoundException e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                } catch (IllegalAccessException e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                }
                break;
            }
        }
    }


    /**
     * Builds the timer from the four texts and the bp and ap flags, then sends it over AWS if that
     * link is up, otherwise over TCP, otherwise not at all. bb is the status sent with it: true
     * from the delayed send, false from the stop button. Runs on the Timer's thread when called
     * from initsendTimer.
     */
    private void getTime(boolean bb) {
        TimeZone aDefault = TimeZone.getDefault();
        // The offset in milliseconds divided by 360 and 10000 is the offset in hours, e.g.
        // 19800000 ms gives 5.5.
        LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + aDefault.getOffset(System.currentTimeMillis()) * 1.0f / 360f / 10000f);
        // Whole hours of the offset, truncated toward zero, e.g. -12600000 ms gives -3.
        int timeZone = aDefault.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
        // The offset in tenths of an hour, modulo 10, times 6 gives the leftover minutes: 19800000
        // ms gives 55, then 5, then 30; 20700000 gives 57.5, 7.5, 45; -12600000 gives -35, -5,
        // -30, and the sign is dropped when written.
        int timeZone_min = (int) ((aDefault.getOffset(System.currentTimeMillis()) * 1.0f / 360f / 1000f) % 10 * 6);
        LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone + ",timeZone_min" + ":" + timeZone_min);


        // The formats use the default time zone, so hh, mm and ss are local time.
        SimpleDateFormat sdfhh = new SimpleDateFormat("HH");
        SimpleDateFormat sdfmm = new SimpleDateFormat("mm");
        SimpleDateFormat sdfss = new SimpleDateFormat("ss");
        Date curDatehh = new Date(System.currentTimeMillis());//获取当前时间
        String hh = sdfhh.format(curDatehh);
        String mm = sdfmm.format(curDatehh);
        String ss = sdfss.format(curDatehh);
        LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + hh + ":" + mm + ":" + ss);
        // The fixed prefix is followed by hour, minute and second as two hex digits each, e.g.
        // 14:05:09 appends 0E0509.
        String str = "0B00AA0000E1"
                + String.format("%02X", Integer.valueOf(hh) & 0x000000ff)
                + String.format("%02X", Integer.valueOf(mm) & 0x000000ff)
                + String.format("%02X", Integer.valueOf(ss) & 0x000000ff);

        // One byte gives the sign of the offset, 01 when negative and 00 otherwise; then come the
        // absolute hours, the absolute minutes and a 00. For example UTC+5:30 appends 0005 1E00
        // without the space.
        if (timeZone < 0) {
            str += String.format("%02X", 1);
        } else {
            str += String.format("%02X", 0);
        }


        str += String.format("%02X", Math.abs(timeZone) & 0x000000ff)
                + String.format("%02X", Math.abs(timeZone_min) & 0x000000ff) +
                "00";

        // Even indexes are hours and become 24-hour values; odd indexes are minutes and pass
        // through. With bp true, 7 becomes 19 and 12 stays 12; with bp false, 12 becomes 0 and 1
        // to 11 stay. The end hour follows ap the same way.
        ArrayList<String> times = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int time = 0;
            if (i % 2 == 0) {
                time = Integer.valueOf(time_textViews.get(i).getText().toString());
                if (i == 0 && bp) {
                    if (time == 12 && bp) {
                        time = 12;
                    } else
                        time = time + 12;
                } else if (i == 2 && ap) {
                    if (time == 12 && ap) {
                        time = 12;
                    } else
                        time = time + 12;
                } else if ((i == 0 && !bp ? time + 12 == 24 : i == 2 && !ap ? time + 12 == 24 : false)) {
                    time = 0;
                }
            } else {
                time = Integer.valueOf(time_textViews.get(i).getText().toString());
            }
            times.add(time + "");
            LOG.i(structdisplay.getTimeStamp() + TAG, time + "");
        }
        // Over AWS the values and status go into structdisplay, with minutes above 59 stored as 0,
        // and publish is called. Over TCP the status digits and four values are appended to the
        // clock frame and the whole hex string is written as bytes.
        if (wifiEvent.getAWSisConnect()) {
            structdisplay.setHub_timer_status(bb);
            structdisplay.setHub_timer_start_hour(Integer.valueOf(times.get(0)));
            structdisplay.setHub_timer_start_min(Integer.valueOf(times.get(1)) > 59 ? 0 : Integer.valueOf(times.get(1)));
            structdisplay.setHub_timer_end_hour(Integer.valueOf(times.get(2)));
            structdisplay.setHub_timer_end_min(Integer.valueOf(times.get(3)) > 59 ? 0 : Integer.valueOf(times.get(3)));
            wifiEvent.publish(5, "9");
        } else if (wifiEvent.isTCPConnect()) {
            structdisplay.setHub_timer_status(bb);
            // e.g. status on, 19:05 to 07:30 appends 13, 05, 07 and 1E after the status digits,
            // then 0000.
            String value = "0B00AA0000E" + (bb ? "001" : "000")
                    + String.format("%02X", Integer.valueOf(times.get(0)) & 0x000000ff)
                    + String.format("%02X", Integer.valueOf(times.get(1)) & 0x000000ff)
                    + String.format("%02X", Integer.valueOf(times.get(2)) & 0x000000ff)
                    + String.format("%02X", Integer.valueOf(times.get(3)) & 0x000000ff)
                    + "0000";
            WifiEvent.StraightSentControl(StringUtils.hex2Byte(str + value));
        }

    }


    /**
     * Runs upload_ui when TcpMessage's worker posts MESSAGE_UPDATE_UI; any other code is ignored.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_UI) {
                upload_ui();
            }
        }
    }

    /**
     * Redraws from structdisplay on the UI thread. The power image follows the timer status; each
     * flag and its highlight follow whether the stored hour is 12 or more; hours show in 12-hour
     * form. For example 19 shows 7 with bp true, 0 shows 12 with bp false, and 12 shows 12 with bp
     * true.
     */
    private void upload_ui() {
        runOnUiThread(new Runnable() {

            public void run() {
                titleBar.Change_device_on_btn();
                try {
                    if (structdisplay.isHub_timer_status()) {
                        switch_sign_img.setImageDrawable(getResources().getDrawable(R.drawable.ool_pw_button_on));

                        if (structdisplay.getHub_timer_start_hour() >= 12) {
                            bp = true;
                            switches.get(1).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(0).setBackground(null);
                            switches.get(0).setBackgroundColor(getResources().getColor(R.color.transparent));
                        } else {
                            bp = false;
                            switches.get(0).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(1).setBackground(null);
                            switches.get(1).setBackgroundColor(getResources().getColor(R.color.transparent));
                        }
                        if (structdisplay.getHub_timer_end_hour() >= 12) {
                            ap = true;
                            switches.get(3).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(2).setBackground(null);
                            switches.get(2).setBackgroundColor(getResources().getColor(R.color.transparent));
                        } else {
                            ap = false;
                            switches.get(2).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(3).setBackground(null);
                            switches.get(3).setBackgroundColor(getResources().getColor(R.color.transparent));
                        }


                        // Hours that are multiples of 12 show as 12; the others show as hour % 12.
                        if (structdisplay.getHub_timer_start_hour() % 12 == 0) {
                            time_textViews.get(0).setText("12");
                        } else
                            time_textViews.get(0).setText(structdisplay.getHub_timer_start_hour() % 12 == 0 ? structdisplay.getHub_timer_start_hour() + "" : (structdisplay.getHub_timer_start_hour() % 12) + "");

                        if (structdisplay.getHub_timer_end_hour() % 12 == 0) {
                            time_textViews.get(2).setText("12");
                        } else
                            time_textViews.get(2).setText(structdisplay.getHub_timer_end_hour() % 12 == 0 ? structdisplay.getHub_timer_end_hour() + "" : (structdisplay.getHub_timer_end_hour() % 12) + "");


                        // Minutes are padded to two digits, e.g. 5 shows as 05.
                        time_textViews.get(1).setText("" + String.format("%02d", structdisplay.getHub_timer_start_min()));
                        time_textViews.get(3).setText("" + String.format("%02d", structdisplay.getHub_timer_end_min()));


                    } else {
                        // Same redraw as the on branch except for the power image.
                        switch_sign_img.setImageDrawable(getResources().getDrawable(R.drawable.ool_pw_button_off));
                        time_textViews.get(1).setText("" + String.format("%02d", structdisplay.getHub_timer_start_min()));
                        time_textViews.get(3).setText("" + String.format("%02d", structdisplay.getHub_timer_end_min()));


                        if (structdisplay.getHub_timer_start_hour() >= 12) {
                            bp = true;
                            switches.get(1).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(0).setBackground(null);
                            switches.get(0).setBackgroundColor(getResources().getColor(R.color.transparent));
                        } else {
                            bp = false;
                            switches.get(0).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(1).setBackground(null);
                            switches.get(1).setBackgroundColor(getResources().getColor(R.color.transparent));
                        }
                        if (structdisplay.getHub_timer_end_hour() >= 12) {
                            ap = true;
                            switches.get(3).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(2).setBackground(null);
                            switches.get(2).setBackgroundColor(getResources().getColor(R.color.transparent));
                        } else {
                            ap = false;
                            switches.get(2).setBackground(getResources().getDrawable(R.drawable.ool_bar_switch));
                            switches.get(3).setBackground(null);
                            switches.get(3).setBackgroundColor(getResources().getColor(R.color.transparent));
                        }

                        if (structdisplay.getHub_timer_start_hour() % 12 == 0) {
                            time_textViews.get(0).setText("12");
                        } else
                            time_textViews.get(0).setText(structdisplay.getHub_timer_start_hour() % 12 == 0 ? structdisplay.getHub_timer_start_hour() + "" : (structdisplay.getHub_timer_start_hour() % 12) + "");

                        if (structdisplay.getHub_timer_end_hour() % 12 == 0) {
                            time_textViews.get(2).setText("12");
                        } else
                            time_textViews.get(2).setText(structdisplay.getHub_timer_end_hour() % 12 == 0 ? structdisplay.getHub_timer_end_hour() + "" : (structdisplay.getHub_timer_end_hour() % 12) + "");
                    }
                } catch (Exception e) {
                }


            }
        });
    }


    /**
     * Like the other dismiss and show helpers, posts to the UI thread and swallows any exception,
     * such as one from a dialog that was never built.
     */
    private void dis_tcp_error_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    tcp_error_Dia.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    private void dis_timer_start_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    timer_start_dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    private void dis_timer_end_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    timer_end_dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    private void dis_set_time_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    set_time_Dia.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds a full-screen, untitled, transparent dialog from error_dialog showing the given
     * message resource. It is not cancelable, so Back and outside touches do nothing and only the
     * OK listener closes it.
     */
    private Dialog set_error_Dia(int i) {
        Dialog dialog = new Dialog(activity);
        // requestFeature must be called before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);


        // These fields are overwritten on each call and end up holding the views of the last
        // dialog built.
        dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(i);
        return dialog;
    }

    /**
     * Builds a timer dialog titled times with hour and minute prefilled, reading views by child
     * index: child 0 holds the title, 1 and 2 the hour and minute fields, and in child 3 the
     * children 1 and 4 get dia_timer_btn_cv. Unlike the error dialogs it stays cancelable.
     */
    private Dialog set_timer_Dia(int hour, int min, String times) {
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.set_timer_dialog);
        LinearLayout linearLayout = dialog.findViewById(R.id.dia_LinearLayout);
        dia_editTexts = new ArrayList<>();
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            LinearLayout img_lin_layout;
            switch (i) {
                case 0:
                    img_lin_layout = (LinearLayout) linearLayout.getChildAt(i);
                    TextView textView = (TextView) img_lin_layout.getChildAt(0);
                    textView.setText(times);
                    break;
                case 1:
                    img_lin_layout = (LinearLayout) linearLayout.getChildAt(i);
                    EditText editText = (EditText) img_lin_layout.getChildAt(1);
                    editText.setId(i);
                    // The cursor goes to the end of the prefilled text; the minute is written
                    // unpadded, e.g. 5, not 05.
                    editText.setText(hour + "");
                    editText.setSelection(editText.getText().toString().length());
                    dia_editTexts.add(editText);
                    break;
                case 2:
                    img_lin_layout = (LinearLayout) linearLayout.getChildAt(i);
                    EditText editText_min = (EditText) img_lin_layout.getChildAt(1);
                    editText_min.setId(i);
                    editText_min.setText(min + "");
                    editText_min.setSelection(editText_min.getText().toString().length());
                    dia_editTexts.add(editText_min);
                    break;
                case 3:
                    img_lin_layout = (LinearLayout) linearLayout.getChildAt(i);
                    img_lin_layout.getChildAt(1).setOnClickListener(dia_timer_btn_cv);
                    img_lin_layout.getChildAt(4).setOnClickListener(dia_timer_btn_cv);
                    break;
            }
        }

        // Asks for the keyboard on the hour field once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(dia_editTexts.get(0), InputMethodManager.SHOW_IMPLICIT);
            }
        });
        return dialog;
    }

    public void show_tcp_error_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    tcp_error_Dia.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Called right after the click handler builds timer_start_dialog; posting to the UI thread
     * keeps show on that thread.
     */
    public void show_timer_start_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    timer_start_dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    public void show_timer_end_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    timer_end_dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    public void show_set_time_Dia() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    set_time_Dia.show();
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Parses one TCP reply as text: characters 4 to 8 are the command and everything from
     * character 4 on is the payload. A message too short for these substrings throws and is only
     * logged.
     */
    private void TcpMessage(String message) {
        try {
            String ab_message;
            String cmd = message.substring(4, 8);
            String payload = message.substring(4, message.length());
            // A reply with this marker closes the title bar's progress dialog. It is parsed on a
            // worker thread and the redraw is posted through handler, but only while AWS is down;
            // with AWS up it is dropped. Either way the method returns here.
            if (cmd.contains("a601")) {
                titleBar.dis_preDia();
                if (!wifiEvent.getAWSisConnect()) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Everything after the first "a601" is handed to UploadHubStatus. If
                                // the marker ends the message, the parse fails and is only logged.
                                String[] parts = message.split("a601", 2);
                                structdisplay.UploadHubStatus(parts[1]);
                                if (handler != null)
                                    handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();

                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    }).start();
                }
                return;
            } else ab_message = payload.substring(0, 2);

            // Any other reply must start its payload with ab, in any letter case, or it is logged
            // and ignored.
            if (!ab_message.equalsIgnoreCase("ab")) {
                LOG.i(TAG, "例外：" + message);
                return;
            }

            // abffffe000 turns the stored timer off. abffffe001 is followed by four two-digit hex
            // values, e.g. 1305071E gives start 19:05 and end 07:30. The off marker is tested
            // first.
            if (payload.contains("abffffe000")) {
                structdisplay.setHub_timer_status(false);
                upload_ui();
            } else if (payload.contains("abffffe001")) {
                try {
                    String messages = payload.split("abffffe001")[1];
                    structdisplay.setHub_timer_status(true);
                    structdisplay.setHub_timer_start_hour(Integer.valueOf(messages.substring(0, 2), 16));
                    structdisplay.setHub_timer_start_min(Integer.valueOf(messages.substring(2, 4), 16));
                    structdisplay.setHub_timer_end_hour(Integer.valueOf(messages.substring(4, 6), 16));
                    structdisplay.setHub_timer_end_min(Integer.valueOf(messages.substring(6, 8), 16));
                    upload_ui();
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }


    }

    /**
     * Runs after a TCP reconnect. Leaves for WiFiSetUp when isSSIDOOL is true; otherwise sends the
     * clock frame and then the password request, each on its own thread, so this code does not fix
     * the order of the two writes.
     */
    private void Tcp_Password() {
        if (wifiEvent.isSSIDOOL())
            setIntent(WiFiSetUp.class);
        else {
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        }
    }

    /**
     * Sends only the clock frame that getTime also builds, without timer values, on a new thread.
     */
    private void Tcp_setTime() {
        TCPThread = new Thread(new Runnable() {

            public void run() {
                TimeZone aDefault = TimeZone.getDefault();
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + aDefault.getOffset(System.currentTimeMillis()) * 1.0f / 360f / 10000f);
                int timeZone = aDefault.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
                int timeZone_min = (int) ((aDefault.getOffset(System.currentTimeMillis()) * 1.0f / 360f / 1000f) % 10 * 6);
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone + ",timeZone_min" + ":" + timeZone_min + ",");


                SimpleDateFormat sdfhh = new SimpleDateFormat("HH");
                SimpleDateFormat sdfmm = new SimpleDateFormat("mm");
                SimpleDateFormat sdfss = new SimpleDateFormat("ss");
                Date curDatehh = new Date(System.currentTimeMillis());//获取当前时间
                String hh = sdfhh.format(curDatehh);
                String mm = sdfmm.format(curDatehh);
                String ss = sdfss.format(curDatehh);
                LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + hh + ":" + mm + ":" + ss);
                String str = "0B00AA0000E1"
                        + String.format("%02X", Integer.valueOf(hh) & 0x000000ff)
                        + String.format("%02X", Integer.valueOf(mm) & 0x000000ff)
                        + String.format("%02X", Integer.valueOf(ss) & 0x000000ff);

                if (timeZone < 0) {
                    str += String.format("%02X", 1);
                } else {
                    str += String.format("%02X", 0);
                }

                str += String.format("%02X", Math.abs(timeZone) & 0x000000ff)
                        + String.format("%02X", Math.abs(timeZone_min) & 0x000000ff) +
                        "00";
                WifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
            }
        });
        TCPThread.start();
    }

    /**
     * The task is scheduled to repeat every 200 ms, but the first run always cancels its own
     * timer on either branch, leaving a newer schedule running. So at most one send happens, 300
     * ms after scheduling, and none at all if neither link is connected.
     */
    private void initsendTimer() {
        // The local copy lets the task cancel its own Timer even after a later call has replaced
        // sendTimer.
        final Timer timer = sendTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                    getTime(true);
                    timer.cancel();
                } else {
                    timer.cancel();
                }
            }
        };
        sendTimer.schedule(timerTask, 300, 200);
    }


    /**
     * Cancels the timer; initsendTimer makes a new one. Any exception, such as a null timer, is
     * swallowed.
     */
    private void setsendTimerCancel() {
        try {
            sendTimer.cancel();
            sendTimer = null;
        } catch (Exception e) {
        }
    }
    /**
     * Updates the title bar status only while TCP is up; otherwise does nothing.
     */
    private void checkTCP() {
        if (wifiEvent.isTCPConnect())
            titleBar.uploadStatus(true,false);

    }

    /**
     * Updates the title bar status and starts its timeout with 35000 only while AWS is up.
     */
    private void checkAWS() {
        if (wifiEvent.getAWSisConnect()) {
            titleBar.uploadStatus(true,false);
            titleBar.timeout(35000);
        }
    }

    /**
     * Logs both link states, then, only while active, refreshes the hub icon and, when wifiEvent
     * reports a network, checks AWS before TCP.
     */
    private void CheckConnect() {
        LOG.d(TAG, "CheckConnect aws:" + wifiEvent.getAWSisConnect() + ",TCP:" + wifiEvent.isTCPConnect());
        if(!active)return;
        titleBar.Change_hub_image();
        if (wifiEvent.isConnectedWifiOrMobile()) {
            checkAWS();
            checkTCP();
        }
    }

    /**
     * Shows the spinner unless one is already showing, and closes it after 2500 ms from a one-shot
     * Timer; if building it throws, it is closed at once.
     */
    public void show_preDia() {
        if (acProgressFlower != null && acProgressFlower.isShowing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    acProgressFlower = new ACProgressFlower.Builder(TimerActivity.this)
                            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                            .themeColor(Color.WHITE)
                            .fadeColor(Color.DKGRAY).build();
                    acProgressFlower.show();
                    final Timer mTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            dis_preDia();
                        }
                    };
                    mTimer.schedule(task, 2500);
                } catch (Exception e) {
                    dis_preDia();
                }
            }
        });
    }

    /**
     * Posts the dismiss to the UI thread; the exception from a spinner that was never built is
     * swallowed.
     */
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
     * Schedules a send of the current texts with the status on. Each call cancels the pending send
     * and starts a new 300 ms delay, so a burst of taps sends once, after the last. The power
     * image is set to on before anything is sent.
     */
    private void setToDevice(){
        show_preDia();
        LOG.i(structdisplay.getTimeStamp() + TAG, "start");
        switch_sign_img.setImageDrawable(getResources().getDrawable(R.drawable.ool_pw_button_on));
        // A cancelled java.util.Timer can never schedule again, so initsendTimer makes a fresh
        // Timer after setsendTimerCancel stops the pending send.
        setsendTimerCancel();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
        }
        initsendTimer();
    }

}
