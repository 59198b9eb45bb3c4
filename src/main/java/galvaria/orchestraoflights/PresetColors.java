/*
 * Drives a screen where the user picks a holiday or color lighting theme and an effect for a hub,
 * then sends that choice over AWS or a direct TCP link. Theme and effect names come from string
 * resources. Each list position maps to a hub code through the int tables, and the chosen codes
 * are written into the shared Structdisplay state. A timer then sends them 300 ms later, so rapid
 * taps end in one send. Hub status arriving by TCP or broadcast is mapped back to list positions
 * and redrawn, while lifecycle callbacks keep the active flag, register the broadcast receiver and
 * trigger connection checks through WifiEvent.
 */
package galvaria.orchestraoflights;

import Adapter.TextAdapter;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/*
 * mode:
 *  0 ->holidays
 *  1 ->colors
 */

public class PresetColors extends AppCompatActivity {
    /**
     * The three tab buttons; a click on any of them calls setAni and then setList with its view
     * id.
     */
    private TextView holidayButton, colorsButton, effectButton;
    private Animation alphaAni;
    /**
     * Hub theme codes for the combined color list: colorsCMD[i] is sent when colorList position i
     * is chosen, and searchArray maps a reported code back to i. The codes are not sorted, so
     * positions and codes have to change together with the string arrays.
     */
    private int[] colorsCMD = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 33, 34, 35, 41, 37, 38, 39, 40, 36, 43,42,3};
    /**
     * Hub theme codes for holidayList, matched by position; holiday themes always use effect5CMD
     * for codes and effectsarray2 for names.
     */
    private int[] holidayCMD = {26, 27, 28, 29, 30, 31, 32};
    /**
     * Effect codes per group, indexed by position in the matching effect name list; this group
     * starts at 1 while the other two start at 0, so a position is not itself the code.
     */
    private int[] effect3CMD = {1, 2, 3};
    private int[] effect4CMD = {0, 1, 2, 3};
    private int[] effect5CMD = {0, 1, 2, 3, 4};
    private String[] holidayList, colorList, effectList;
    private String TAG = "Preset Colors";
    private ListView theme_List;

    /**
     * Last selected positions per tab. effect_position is one field shared by both tabs, so it is
     * reloaded from Structdisplay whenever the tab changes.
     */
    private int holidays_theme_position = 0, color_theme_position = 0, effect_position = 0;
    private int mode = 0;
    /**
     * Display names of the current effects. ColorEffectMode also lets setTheme_Effect keep the
     * same named effect when a new color theme uses a different effect list.
     */
    private String ColorEffectMode, HolidayEffectMode;

    /**
     * True between onStart and onStop; CheckConnect and the AWS disconnect handling return early
     * when it is false, so they cannot navigate away while the screen is hidden.
     */
    private boolean active = false;
    private Dialog tcp_error_Dia;

    private TextAdapter themAdapter, effectAdapter;
    private TCPListener tcpListener;
    private ImageView dia_error_ok_btn;
    private View.OnClickListener dia_error_ok_btn_cv;
    private TitleBar titleBar;
    private Thread TCPThread;
    /**
     * The pending delayed send; replaced on each selection and cancelled in onDestroy.
     */
    private Timer themeTimer ;
    private StructState structState = StructState.getStructState();
    /**
     * Shared state holding the hub theme and effect codes plus the per-tab preferences read back
     * when a tab is reopened.
     */
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private TextView dia_error_text;
    /**
     * Theme name groups loaded by initArray; their lengths decide which effect table and effect
     * name list a color position uses.
     */
    private String[] theme4effect, theme3effect, theme5effect;
    private WifiEvent wifiEvent;
    private static final int MESSAGE_UPDATE_UI = 1;
    /**
     * Created in onCreate on the main thread, so messages posted from the TCP parsing thread are
     * handled on the main looper.
     */
    private MyHandler handler;

    // 更新ui
    private class MyHandler extends Handler {

        /**
         * MESSAGE_UPDATE_UI rebuilds the lists from the freshly parsed hub status; what value 2 is
         * accepted and does nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_UI:
                    Upload_ui();
                    break;

                case 2:
                    break;
            }
        }
    }

    /**
     * Lists the eight broadcast actions that mReceiver dispatches on; a new action has to be added
     * both here and in onReceive.
     */
    private static IntentFilter initFilter() {
        IntentFilter mReceiverIntentFilter = new IntentFilter();

        mReceiverIntentFilter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        mReceiverIntentFilter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        mReceiverIntentFilter.addAction("BROADCAST_AWS_HUB_VISION");
        mReceiverIntentFilter.addAction("BROADCAST_AWS_DISCONNECTED");
        mReceiverIntentFilter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        mReceiverIntentFilter.addAction("BROADCAST_AWS_CONNECTED");
        mReceiverIntentFilter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        mReceiverIntentFilter.addAction("BROADCAST_TCP_CONNECTED");
        return mReceiverIntentFilter;
    }
    /**
     * initWifi re-fetches the WifiEvent instance for this activity and title bar before the
     * receiver goes live. The registration is undone in onPause, so broadcasts are handled only
     * while resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initWifi();
        registerReceiver(mReceiver, initFilter());
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);

    }
    /**
     * Cancels any pending delayed send so its timer does not fire after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setTimerCancel();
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
    /**
     * On returning from another screen, the connection is re-checked only if TCP is down, and the
     * title bar shows the connecting hub image in either case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        active = true;

        if (!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }

    /**
     * Order matters here. activity and titleBar must be set before initWifi hands both to
     * WifiEvent, and initArray must build the lists before initView creates an adapter from them.
     * initView must also find theme_List and the tab buttons before initCv attaches listeners to
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_colors);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getPRESETCOLOR());
        activity = this;
        handler = new MyHandler();
        active = true;
        initWifi();
        CheckConnect();

        initArray();
        initView();
        initCv();
    }

    private Activity activity;

    /**
     * Replaces this screen with the given activity class: starts it, finishes this one and turns
     * off the transition animation.
     */
    public void setIntent(Class a) {
        Intent mIntent = new Intent();
        mIntent.setClass(activity, a);
        startActivity(mIntent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * WifiEvent decides the outcome through the callback: checkSSIDIsOOL leads to the Wi-Fi setup
     * screen, and updateHubImage only refreshes the title bar icon.
     */
    public void CheckConnectFromAwsDisconnect(){

        if(!active){
            return;
        }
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
    public void initWifi(){
        wifiEvent = WifiEvent.getInstance(activity,titleBar);
    }
    /**
     * Swaps theme_List between holiday themes, color themes and the effect list for the current
     * tab. It also sets effect_list_open_boolean so item clicks know which kind of choice they
     * are.
     */
    private void setList(final int resId) {
        switch (resId) {
            case R.id.holidayButton:
                effect_list_open_boolean = false;
                LOG.i(Structdisplay.getTimeStamp() + TAG, "HolidayButton Clickmode：" + mode);

                // Coming from the other tab, the holiday position is restored from Structdisplay;
                // clicking the tab that is already active keeps the in-memory position.
                if (mode != 0) {
                    holidays_theme_position = structdisplay.getPreColor_holidays_theme();
                }
                mode = 0;
                LOG.i(Structdisplay.getTimeStamp() + TAG, "HolidayButton Clicktheme_position:" + holidays_theme_position);
                effect_position = structdisplay.getPreColor_holidays_effect();
                // Recomputes the hub codes from the restored positions; nothing is sent, because
                // setTheme_Effect does not restart the timer.
                setTheme_Effect(mode, holidays_theme_position, effect_position);

                ArrayList<String> strList = new ArrayList<>(Arrays.asList(holidayList));
                themAdapter = new TextAdapter(this, strList);
                themAdapter.setCurrentItem(holidays_theme_position);
                theme_List.setAdapter(themAdapter);
                theme_List.setSelection(holidays_theme_position);
                break;
            case R.id.colorsButton:
                effect_list_open_boolean = false;
                if (mode != 1) {
                    color_theme_position = structdisplay.getPreColor_color_theme();
                }
                mode = 1;
                effect_position = structdisplay.getPreColor_color_effect();
                setTheme_Effect(mode, color_theme_position, effect_position);
                ArrayList<String> colorList0 = new ArrayList<>(Arrays.asList(colorList));
                themAdapter = new TextAdapter(this, colorList0);
                themAdapter.setCurrentItem(color_theme_position);
                theme_List.setAdapter(themAdapter);
                theme_List.setSelection(color_theme_position);
                LOG.d(Structdisplay.getTimeStamp() + TAG, "ColorsButton Click\n" +
                        "Theme：" + color_theme_position + "(" + colorList[color_theme_position] + ")\n" +
                        "Effect:" + structdisplay.getPreColor_color_effect() + "(" + ColorEffectMode + ")");
                break;
            // The mode is left unchanged, so the effect list shown belongs to whichever tab was
            // selected last.
            case R.id.effectButton:

                effect_list_open_boolean = true;
                ArrayList<String> effectList0;
                if (mode == 0) {
                    effectList = getResources().getStringArray(R.array.effectsarray2);
                    effect_position = structdisplay.getPreColor_holidays_effect();
                    LOG.d(Structdisplay.getTimeStamp() + TAG, "EffectButton Click\n" +
                            "Theme：" + holidays_theme_position + "(" + holidayList[structdisplay.getPreColor_holidays_theme()] + ")\n" +
                            "Effect:" + structdisplay.getPreColor_holidays_effect() + "(" + HolidayEffectMode + ")");

                } else if (mode == 1) {
                    // Uses the same group rule as getEffectCMD, so each label shown lines up with
                    // the code that will be sent for that position.
                    if (color_theme_position == theme4effect.length + theme3effect.length + theme5effect.length - 1) {
                        effectList = getResources().getStringArray(R.array.effectsarray1);
                    } else if (color_theme_position < theme4effect.length + theme3effect.length) {
                        effectList = getResources().getStringArray(R.array.effectsarray3);
                    } else {
                        effectList = getResources().getStringArray(R.array.effectsarray2);
                    }
                    effect_position = structdisplay.getPreColor_color_effect();
                    LOG.d(Structdisplay.getTimeStamp() + TAG, "EffectButton Click\n" +
                            "Theme：" + color_theme_position + "(" + colorList[structdisplay.getPreColor_color_theme()] + ")\n" +
                            "Effect:" + structdisplay.getPreColor_color_effect() + "(" + ColorEffectMode + ")");

                }
                effectList0 = new ArrayList<>(Arrays.asList(effectList));
                effectAdapter = new TextAdapter(this, effectList0);
                effectAdapter.setCurrentItem(effect_position);
                theme_List.setAdapter(effectAdapter);
                theme_List.setSelection(effect_position);
                break;
        }
    }


    /**
     * Maps a list position to a hub theme code; for example, mode 1 with position 0 returns
     * colorsCMD[0], which is 5. An index past the table throws ArrayIndexOutOfBoundsException, so
     * callers check the range first.
     */
    private int getThemeCMD(int mode,int position){
        return (mode==0)? holidayCMD[position]:colorsCMD[position];
    }

    /**
     * Groups are decided by the three theme array lengths. With lengths 4, 3 and 5, the last index
     * is 11: position 11 uses effect3CMD, positions 0 to 6 use effect4CMD and positions 7 to 10
     * use effect5CMD. So mode 1, position 11, effect 0 returns 1.
     */
    private int getEffectCMD(int mode,int theme_position,int effect_position){
        if(mode==0){
            return effect5CMD[effect_position];
        }else{
            if(theme_position==theme4effect.length+theme3effect.length+theme5effect.length-1){
                return effect3CMD[effect_position];
            }else if(theme_position<theme4effect.length+theme3effect.length){
                return effect4CMD[effect_position];
            }else{
                return effect5CMD[effect_position];
            }
        }
    }
    /**
     * Redraws from the latest hub status. initArray re-reads the lists and, through
     * getListPosition, moves mode and positions to match the hub; then the matching tab is
     * highlighted and the theme list rebuilt. Any exception leaves the previous list on screen.
     */
    private void Upload_ui() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleBar.Change_device_on_btn();
                try {
                    initArray();
                    setAni(mode == 0 ? R.id.holidayButton : R.id.colorsButton);
                    themAdapter = new TextAdapter(activity,
                            new ArrayList<>(Arrays.asList(mode == 0 ? holidayList : colorList)));
                    themAdapter.setCurrentItem(mode == 0 ? holidays_theme_position : color_theme_position);

                    theme_List.setAdapter(themAdapter);
                    theme_List.setSelection(mode == 0 ? holidays_theme_position : color_theme_position);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Reverse lookup from Structdisplay's hub theme and effect codes to list positions. Color
     * codes are tried before holiday codes, and the positions found are also written back as the
     * per-tab preferences.
     */
    private void getListPosition() {
        try {
            LOG.d(Structdisplay.getTimeStamp() + TAG, "命令To List Position\nTheme:" + structdisplay.getHub_theme() + ",Effect:" + structdisplay.getHub_effect());
            boolean hasFind = false;
            if (searchArray(colorsCMD, structdisplay.getHub_theme()) > -1) {
                hasFind = true;
                color_theme_position = searchArray(colorsCMD, structdisplay.getHub_theme());
                mode = 1;
                if (color_theme_position == theme4effect.length + theme3effect.length + theme5effect.length - 1) {
                    // An effect code missing from the group's table gives -1; getEffectMode then
                    // throws into the catch below, which resets every position field to 0.
                    effect_position = searchArray(effect3CMD, structdisplay.getHub_effect());
                } else if (color_theme_position < theme4effect.length + theme3effect.length) {
                    effect_position = searchArray(effect4CMD, structdisplay.getHub_effect());
                } else {
                    effect_position = searchArray(effect5CMD, structdisplay.getHub_effect());
                }
                structdisplay.setPreColor_color_theme(color_theme_position);
                structdisplay.setPreColor_color_effect(effect_position);
                ColorEffectMode = getEffectMode(mode, color_theme_position, effect_position);
            } else if (searchArray(holidayCMD, structdisplay.getHub_theme()) > -1) {
                hasFind = true;
                holidays_theme_position = searchArray(holidayCMD, structdisplay.getHub_theme());

                LOG.i(Structdisplay.getTimeStamp() + TAG, "getListPosition:getHub_theme：" + structdisplay.getHub_theme()+",holidays_theme_position:"+holidays_theme_position+",color_theme_position:"+color_theme_position);
                mode = 0;
                effect_position = searchArray(effect5CMD, structdisplay.getHub_effect());
                structdisplay.setPreColor_holidays_theme(holidays_theme_position);
                structdisplay.setPreColor_holidays_effect(effect_position);
                HolidayEffectMode = getEffectMode(mode, holidays_theme_position, effect_position);
            }
            // A theme code found in neither table falls back to the stored holiday preferences.
            if (!hasFind) {
                mode = 0;
                holidays_theme_position = structdisplay.getPreColor_holidays_theme();
                effect_position = structdisplay.getPreColor_holidays_effect();
            }
            // After a status lookup the screen always shows a theme list, never the effect list.
            effect_list_open_boolean = false;
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + TAG, "getListPosition Crash\n" + e.getMessage());
            mode = 0;
            holidays_theme_position = 0;
            color_theme_position = 0;
            effect_position = 0;
            effect_list_open_boolean = false;
        }


    }

    /**
     * Linear search that returns the index of the first equal entry, or -1 if there is none; for
     * example, holidayCMD with 28 gives 2.
     */
    private int searchArray(int[] array, int num) {
        int position = -1;
        for (int i : array) {
            position++;
            if (i == num) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Reads the theme name arrays from resources on every call, joins the color groups into
     * colorList, then realigns positions with the hub. It must therefore run before any adapter is
     * built.
     */
    private void initArray() {
        theme4effect = getResources().getStringArray(R.array.theme_array1);
        theme3effect = getResources().getStringArray(R.array.theme_array2);
        theme5effect = getResources().getStringArray(R.array.theme_colors);
        // The combined order is theme3effect, then theme5effect, then theme4effect. A position's
        // index into colorsCMD and its group, taken from the length sums in getEffectCMD, both
        // count over this combined array.
        colorList = new String[theme4effect.length + theme3effect.length + theme5effect.length];
        System.arraycopy(theme3effect, 0, colorList, 0, theme3effect.length);
        System.arraycopy(theme5effect, 0, colorList, theme3effect.length, theme5effect.length);
        System.arraycopy(theme4effect, 0, colorList, theme3effect.length + theme5effect.length, theme4effect.length);
        holidayList = getResources().getStringArray(R.array.theme_holiday);
        getListPosition();
    }

    private ArrayList<TextView> textViews;

    /**
     * Builds the first list for whatever mode getListPosition chose, and registers the tab buttons
     * in textViews in the order holiday, colors, effect; setAni and initCv walk this list.
     */
    private void initView() {
        //列表初始化
        textViews = new ArrayList<TextView>();
        theme_List = findViewById(R.id.theme_list);
        themAdapter = new TextAdapter(this, new ArrayList<>(Arrays.asList(mode == 0 ? holidayList : colorList)));
        themAdapter.setCurrentItem(mode == 0 ? holidays_theme_position : color_theme_position);
        theme_List.setAdapter(themAdapter);
        theme_List.setSelection(mode == 0 ? holidays_theme_position : color_theme_position);
        //按钮初始化
        holidayButton = findViewById(R.id.holidayButton);
        effectButton = findViewById(R.id.effectButton);
        colorsButton = findViewById(R.id.colorsButton);
        textViews.add(holidayButton);
        textViews.add(colorsButton);
        textViews.add(effectButton);
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
        setAni(mode == 0 ? R.id.holidayButton : R.id.colorsButton);
    }

    /*按钮动画*/
    private void setAni(final int id) {
        // Posted to the UI thread so Upload_ui and the click handlers can both call it. The tab
        // whose id matches gets the frame drawable and every other tab gets the plain list item
        // color; setBackground replaces the color set just before it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable bgThumb = getResources().getDrawable(R.drawable.btn_frame_preset_color);
                for (int i = 0; i < textViews.size(); i += 1) {
                    if (textViews.get(i).getId() == id) {
                        textViews.get(i).setBackgroundColor(getResources().getColor(R.color.list_item_color));
                        textViews.get(i).setBackground(bgThumb);
                    } else {
                        textViews.get(i).setAnimation(null);
                        textViews.get(i).setBackgroundColor(getResources().getColor(R.color.list_item_color));
                    }
                    textViews.get(i).postInvalidate();
                }
            }

        });
    }


    /**
     * True while theme_List shows effects; the item click listener uses it to treat a click as an
     * effect choice rather than a theme choice.
     */
    private boolean effect_list_open_boolean = false;

    /*监听器*/
    private void initCv() {

        // Each click stores the choice in Structdisplay, recomputes the hub codes and restarts the
        // 300 ms send timer, so several quick taps end in a single send of the last choice.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the effect list currently shown, which setList built with
                // the same group rule that setEffect uses.
                if (effect_list_open_boolean) {
                    if (mode == 0) {
                        structdisplay.setPreColor_holidays_effect(position);
                    } else {
                        structdisplay.setPreColor_color_effect(position);
                    }
                    effectAdapter.setCurrentItem(position);
                    effect_position = position;
                    effectAdapter.notifyDataSetChanged();
                    setEffect(mode, mode==0?holidays_theme_position:color_theme_position, effect_position);
                } else {
                    // The current effect_position is passed on; setTheme_Effect may move it to the
                    // same effect name in the new theme's list, or to 0.
                    if (mode == 0) {
                        holidays_theme_position = position;
                        structdisplay.setPreColor_holidays_theme(position);
                    } else {
                        color_theme_position = position;
                        structdisplay.setPreColor_color_theme(position);
                    }
                    themAdapter.setCurrentItem(position);
                    themAdapter.notifyDataSetChanged();
                    setTheme_Effect(mode, mode == 0 ? holidays_theme_position : color_theme_position, effect_position);

                    // Cancelling first keeps at most one pending timer; the short pause falls
                    // between the cancel and the new schedule.
                    setTimerCancel();
                    try{
                        Thread.sleep(10);
                    }catch (InterruptedException e){
                        LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
                    }
                    initThemeTime();
                }
            }
        };
        theme_List.setOnItemClickListener(listener);

        // Tab clicks first restyle the buttons and then swap the list; the view id picks the
        // branch in both.
        View.OnClickListener c = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAni(v.getId());
                setList(v.getId());
            }
        };
        for (int i = 0; i < textViews.size(); i++) {
            textViews.get(i).setOnClickListener(c);
        }
        // Tcp连接
        tcpListener = new TCPListener() {
            // Raw TCP replies are handed to TcpMessage, which picks out hub status reports.
            @Override
            public void onTCPMessageReceived(int serverID, String mMessage) {
                LOG.d(Structdisplay.getTimeStamp() + TAG, "TCP Get：" + mMessage);
                TcpMessage(mMessage);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                titleBar.Change_hub_image();
                try {
                    // On connect, the stored password challenge and the clock sync are sent; on
                    // loss, WifiEvent's reconnect is stopped.
                    if (isConnectedNow) {
                        LOG.d(Structdisplay.getTimeStamp() + TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));

                        Tcp_Password();
                    } else {
                        LOG.i(Structdisplay.getTimeStamp() + TAG, "斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        wifiEvent.stopReConnect();
                        checkTCP();

                    }
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        // Registers this screen's listener with the shared WifiEvent so TCP traffic and link
        // changes are routed here.
        wifiEvent.setTcpListener(tcpListener);

        // The OK button closes the error dialog, moves to the hub connection screen and resets
        // StructState; the isShowing check ignores clicks once the dialog is closed.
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
        // Must come after dia_error_ok_btn_cv is assigned, since set_error_Dia attaches the
        // field's current value to the OK button.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
    }

    /**
     * Returns the effect's display name using the same group rules as getEffectCMD. It throws if
     * effect_position is outside the chosen array.
     */
    private String getEffectMode(int mode, int position, int effect_position) {
        String effectstr = "";
        if (mode == 0) {
            effectstr = getResources().getStringArray(R.array.effectsarray2)[effect_position];
        } else {
            if (position == theme4effect.length + theme3effect.length + theme5effect.length - 1) {
                effectstr = getResources().getStringArray(R.array.effectsarray1)[effect_position];
            } else if (position < theme4effect.length + theme3effect.length) {
                effectstr = getResources().getStringArray(R.array.effectsarray3)[effect_position];
            } else {
                effectstr = getResources().getStringArray(R.array.effectsarray2)[effect_position];
            }
        }
        return effectstr;
    }

    /**
     * Returns early on an out-of-range theme without saving or sending. The value is stored as the
     * holiday or the color effect preference, by tab, and the hub effect is computed from the field
     * this.effect_position, which the item click handler sets just before calling.
     */
    private void setEffect(int mode, int theme_position, int effect_position) {
        if (mode == 0) {
            if (theme_position < 0 || theme_position >= holidayCMD.length) return;
            // Holiday effect names always come from effectsarray2; this lookup throws if
            // effect_position is outside it, before anything is stored.
            HolidayEffectMode = getResources().getStringArray(R.array.effectsarray2)[effect_position];
            LOG.d(Structdisplay.getTimeStamp() + Structdisplay.getTimeStamp() + TAG, "setEffect\n" +
                    "mode:" + mode + ",theme：" + theme_position + ",effect:" + this.effect_position + ",effectMode:" + HolidayEffectMode + ",effect_position:" + effect_position);

        } else {
            if (theme_position < 0 || theme_position >= colorsCMD.length) return;
            LOG.d(Structdisplay.getTimeStamp() + TAG, "setEffect\n" +
                    "mode:" + mode + ",theme：" + theme_position + ",effect:" + this.effect_position + ",effectMode:" + ColorEffectMode);
            List<String> strList = new ArrayList<>();
            // Chooses the color effect names with the same group rule as getEffectCMD, so the
            // stored label matches the code sent.
            if (theme_position == theme4effect.length + theme3effect.length + theme5effect.length - 1) {

                strList = Arrays.asList(getResources().getStringArray(R.array.effectsarray1));

            } else if (theme_position < theme4effect.length + theme3effect.length) {
                strList = Arrays.asList(getResources().getStringArray(R.array.effectsarray3));
            } else {
                strList = Arrays.asList(getResources().getStringArray(R.array.effectsarray2));
            }
            ColorEffectMode = strList.get(effect_position);
        }
        if (mode == 0) structdisplay.setPreColor_holidays_effect(effect_position);
        else structdisplay.setPreColor_color_effect(effect_position);
        // Theme and effect codes are written together; the send itself happens only when the timer
        // restarted below fires.
        structdisplay.setHub_theme(getThemeCMD(mode, theme_position));
        structdisplay.setHub_effect(getEffectCMD(mode, theme_position, this.effect_position));


        setTimerCancel();
        try{
            Thread.sleep(10);
        }catch (InterruptedException e){
            LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
        }
        initThemeTime();
    }

    /**
     * Recomputes the hub theme and effect codes for a theme choice and stores the effect
     * preference without scheduling a send. Exceptions are logged and not rethrown.
     */
    private void setTheme_Effect(int mode, int theme_position, int effect_position) {
        try {
            if (mode == 0) {
                if (theme_position < 0 || theme_position >= holidayCMD.length) return;
                // Fetched only as a range check: an effect index outside effectsarray2 throws
                // here, before this.effect_position or the preference changes.
                String s = getResources().getStringArray(R.array.effectsarray2)[effect_position];
                this.effect_position = effect_position;
                structdisplay.setPreColor_holidays_effect(effect_position);
            } else {
                if (theme_position < 0 || theme_position >= colorsCMD.length) return;

                List<String> strList = new ArrayList<>();
                if (theme_position == theme4effect.length + theme3effect.length + theme5effect.length - 1) {
                    strList = Arrays.asList(getResources().getStringArray(R.array.effectsarray1));
                } else if (theme_position < theme4effect.length + theme3effect.length) {
                    strList = Arrays.asList(getResources().getStringArray(R.array.effectsarray3));
                } else {
                    strList = Arrays.asList(getResources().getStringArray(R.array.effectsarray2));
                }
                // Keeps the user's effect by name across groups. If position 2 in the new list
                // does not name ColorEffectMode but the list has that name at index 1,
                // effect_position becomes 1. If the name is absent, it becomes 0 and
                // ColorEffectMode takes the list's first name. A negative index throws from get
                // and lands in the catch.
                if (effect_position >= strList.size() || !strList.get(effect_position).equals(ColorEffectMode)) {
                    if (strList.contains(ColorEffectMode)) {
                        effect_position = strList.indexOf(ColorEffectMode);
                        ColorEffectMode = strList.get(effect_position);
                    } else {
                        if (!strList.contains(ColorEffectMode)) {

                            effect_position = 0;
                            ColorEffectMode = strList.get(effect_position);
                        }
                    }
                }
                structdisplay.setPreColor_color_effect(effect_position);
                LOG.d(Structdisplay.getTimeStamp() + TAG, "setTheme_Effect\n" +
                        "mode:" + mode + ",theme：" + theme_position + ",effect:" + effect_position + ",effectMode:" + ColorEffectMode);
            }
            // The field is set before getEffectCMD reads it, so the hub effect code follows any
            // correction made above.
            this.effect_position = effect_position;
            structdisplay.setHub_theme(getThemeCMD(mode, theme_position));
            structdisplay.setHub_effect(getEffectCMD(mode, theme_position, this.effect_position));
        }catch (Exception e){
            e.getStackTrace();
            LOG.e(Structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
        }
    }

    /*send order*/
    private void sendBle() {
            // When AWS is up, publish is called with fixed arguments; the TCP frame below is built
            // only when TCP is up and AWS is not.
            if(wifiEvent.getAWSisConnect()){//send by aws
                wifiEvent.publish(2, "6");
            }else if (wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect()) {//send hex by tcp
                // Frame layout: fixed prefix, then the theme and effect code bytes, then five zero
                // bytes. For example, theme 26 and effect 3 give "0B00AA0000021A030000000000",
                // which is 13 bytes after hex2Byte; & 0xFF keeps only the low byte of each code.
                String orderstr = "0B00AA000002";
                orderstr += String.format("%02X", structdisplay.getHub_theme() & 0xFF);
                orderstr += String.format("%02X", structdisplay.getHub_effect() & 0xFF);
                orderstr += "0000000000";
                WifiEvent.StraightSentControl(hex2Byte(orderstr));
                LOG.d(Structdisplay.getTimeStamp() + TAG, orderstr);

            }
        // Runs after either branch, and also when neither link is up.
        structdisplay.setDevice_on(true);
        titleBar.Change_device_on_btn();
    }

    /**
     * Sends the given challenge string on a new thread; TCPThread keeps only the most recently
     * started thread.
     */
    private void Tcp_challenge(final String cmd) {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }

    /**
     * Turns each pair of hex digits into one byte; a trailing odd digit is dropped because the
     * length is halved by integer division. For example, "0B00AA" gives 0x0B, 0x00 and 0xAA (-86
     * as a signed byte). A non-hex pair throws NumberFormatException.
     */
    private byte[] hex2Byte(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Goes to the main menu rather than the previous screen; setIntent has already finished this
     * activity.
     */
    @Override
    public void onBackPressed() {
        setIntent(MainMenu.class);
        super.onBackPressed();
    }
    private void closeActivity(){
        finish();
    }
    // 1.======================ACTION================================

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {//broadcast of aws
        // Runs only between onResume and onPause, while the receiver is registered.
        // BROADCAST_AWS_CMD_UPLOAD triggers the same redraw as a TCP status reply.
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {//密碼正確
                titleBar.uploadStatus(false,true);
            }else if("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {//密碼錯誤
                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));//錯誤
            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {
                titleBar.checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));
            }
            else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {//斷線
                CheckConnectFromAwsDisconnect();
            }
            else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {                    //直接取得hub資料
                titleBar.dis_preDia();
                titleBar.Change_hub_image();
                Upload_ui();
            }
            else if ("BROADCAST_AWS_CONNECTED".equals(action)) {
                checkAWS();
            }
            else if ("BROADCAST_TCP_CONNECTED".equals(action)) {
                checkTCP();
            }
            else if("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                // The AWS state is marked disconnected even while hidden; the reconnect check runs
                // only while visible.
                wifiEvent.setAWSConnectStateDisconnect();
                if(!active){
                    return;
                }
                CheckConnectFromAwsDisconnect();

            }
        }
    };

    // 2.======================Tcp================================
    private void TcpMessage(final String mMessage) {
        try {
            // Characters 4 to 7 must read a601 for the message to count as a hub status report; a
            // message shorter than 8 characters throws here and is logged.
            if (mMessage.substring(4, 8).contains("a601")) {
                titleBar.dis_preDia();
                if(!wifiEvent.getAWSisConnect()){//ONLY NO CONNECTING AWS UPDATE
                    // Parsing runs off the UI thread; the redraw is handed back through handler,
                    // which runs Upload_ui on the main looper.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Splits at the first a601 and passes everything after it to
                                // UploadHubStatus; for example, "xxxxa601ABCD" gives "ABCD".
                                String[] device_array = mMessage.split("a601", 2);
                                structdisplay.UploadHubStatus(device_array[1]);
                                if (handler != null) {
                                    handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                                }
                            } catch (Exception e) {
                                LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    }).start();
                }
            } else {
                LOG.i(TAG, "例外：" + mMessage);
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }

    // 5.=============tcp_error_Dia=========
    public void show_tcp_error_Dia() {
        // Show and dismiss are posted to the UI thread so connection callbacks can call them from
        // any thread; any exception they throw is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp_error_Dia.show();
                } catch (Exception e) {
                    ;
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
                    ;
                }
            }
        });
    }

    /**
     * Builds a full-screen, untitled dialog with a transparent background; since it cannot be
     * cancelled, only its OK button closes it.
     */
    private Dialog set_error_Dia(int text_id) {
        Dialog tcp_error_Dia = new Dialog(activity);
        // requestFeature has to be called before setContentView, or Android throws.
        tcp_error_Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        tcp_error_Dia.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        tcp_error_Dia.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        tcp_error_Dia.getWindow().setGravity(Gravity.CENTER);
        tcp_error_Dia.setCancelable(false);
        tcp_error_Dia.setContentView(R.layout.error_dialog);

        dia_error_ok_btn = tcp_error_Dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = tcp_error_Dia.findViewById(R.id.error_message_text);
        // Attaches the listener field's value at this moment; later changes to the field do not
        // reach the button.
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(text_id);
        return tcp_error_Dia;
    }

    /**
     * Sends the saved hub password as a hex challenge when a password is stored, then the clock.
     * Each goes on its own thread, and this code does not wait for the first before starting the
     * second.
     */
    private void Tcp_Password() {
        if (structState.isPasswordFlag()) {//get storage password from ap
            Tcp_challenge(StringUtils.byte2Hex(structState.getHub_password()));
        }
        Tcp_setTime();
    }

    private void Tcp_setTime() {

        // Builds and sends the clock frame on a background thread.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone tz = TimeZone.getDefault();
                LOG.d(Structdisplay.getTimeStamp() + TAG, "timeZone:" + tz.getOffset(System.currentTimeMillis()) * 1.0F / 360 / 10000);
                // The whole hours are truncated toward zero. The minutes come from the
                // tenths-of-an-hour digit times 6: for +5:45 the offset is 20,700,000 ms,
                // which gives 57.5 tenths; 57.5 % 10 = 7.5, and 7.5 × 6 = 45.
                int timeZone = tz.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
                int timeZone_min = (int) (tz.getOffset(System.currentTimeMillis()) * 1.0F / 360 / 1000 % 10 * 6);
                LOG.d(Structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone + ",timeZone_min:" + timeZone_min);
                // These formatters use the device's default time zone, so the hour, minute and
                // second are local wall time, matching the offset sent after them.
                SimpleDateFormat df = new SimpleDateFormat("HH");
                SimpleDateFormat df_min = new SimpleDateFormat("mm");
                SimpleDateFormat df_sec = new SimpleDateFormat("ss");

                Date date = new Date(System.currentTimeMillis());

                String time = df.format(date);
                String time_min = df_min.format(date);
                String time_sec = df_sec.format(date);

                LOG.d(Structdisplay.getTimeStamp() + TAG, "NOW：" + time + ":" + time_min + ":" + time_sec);
                // Frame layout: fixed prefix, then hour, minute and second, then a sign byte (01
                // for negative offsets, 00 otherwise), the absolute offset hours and minutes, and
                // a closing 00. At 14:05:09 with UTC−3:30, the hours are -3 and the minutes -30,
                // giving "0B00AA0000E1" + "0E0509" + "01" + "03" + "1E" + "00".
                String orderstr = "0B00AA0000E1";
                orderstr += String.format("%02X", (int) (Integer.valueOf(time) & 0xFF));
                orderstr += String.format("%02X", (int) (Integer.valueOf(time_min) & 0xFF));
                orderstr += String.format("%02X", (int) (Integer.valueOf(time_sec) & 0xFF));
                orderstr = timeZone < 0 ? (orderstr + String.format("%02X", (int) (1))) : (orderstr + String.format("%02X", (int) (0)));
                orderstr += String.format("%02X", (int) (Math.abs(timeZone) & 0xFF));
                orderstr += String.format("%02X", (int) (Math.abs(timeZone_min) & 0xFF));
                orderstr += "00";
                WifiEvent.SentControl(orderstr);


            }
        });
        TCPThread.start();
    }

    /**
     * The first run is after 300 ms. The task then cancels its own timer, so at most one send
     * happens per schedule, and none if there is no link; a newer schedule is left running.
     */
    private void initThemeTime() {
        // The task cancels this local copy, so a later setTimerCancel that clears the field does
        // not change which timer this task stops.
        final Timer timer = themeTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // The link state is read when the task fires, 300 ms after the selection, not when
                // it was scheduled.
                if (wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                    sendBle();
                    timer.cancel();
                } else {
                    timer.cancel();
                }
            }

        };
        themeTimer.schedule(task, 300, 200);
    }

    /**
     * The cancelled Timer cannot be reused, so initThemeTime creates a new one. If themeTimer is
     * null, the exception is caught.
     */
    private void setTimerCancel() {
        try {
            themeTimer.cancel();
            themeTimer = null;
        } catch (Exception e) {

        }
    }

    /**
     * Asks for the hub version only on a direct TCP link without AWS, then refreshes the title
     * bar's status.
     */
    private void uploadStatus(){

        if(wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()){
            titleBar.askHubVersion();
        }
        titleBar.uploadStatus(true,false);
    }
    private void checkAWS(){


    }
    private void checkTCP(){

    }
    /**
     * Logs the link state even while hidden; the title bar update and the status refresh run only
     * while visible and when the device has Wi-Fi or mobile data.
     */
    private void CheckConnect(){
        LOG.d(TAG,"CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect());
        if(!active){
            return;
        }
        titleBar.Change_hub_image();
        if(wifiEvent.isConnectedWifiOrMobile()){
            checkAWS();
            checkTCP();
            uploadStatus();
        }
    }
}
