/*
 * Drives the song selection screen that controls playback on a hub over either an AWS link or a
 * direct TCP link; wherever both are tested, AWS is checked first. Taps on six song buttons toggle
 * songs in a playlist kept in the Structdisplay singleton. The play, previous and next buttons,
 * the loop and random buttons and a drawn volume slider turn that state into hex command strings
 * or publish calls. Most commands are not sent at once: short Timer tasks send the playlist and
 * then a play or stop command, so several quick taps end in one send. Incoming TCP replies and
 * broadcast intents update the same fields, and upload_ui redraws the screen from them.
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
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The play state lives in this activity's fields (curSong, playStop, loop, singleLoop) and is
 * mirrored into Structdisplay, which upload_ui reads back after the hub reports its status. An
 * active flag set by the lifecycle callbacks keeps connection checks and screen changes from
 * running while the activity is stopped.
 */
public class SongSelection extends AppCompatActivity {
    /**
     * Set to this in onCreate; every runOnUiThread helper and setIntent go through it, so it must
     * be set before any of them run.
     */
    protected Activity activity;

    /**
     * init rebuilds brightness_bar_bitmap as the bar scaled to the view and padded to the knob's
     * height, and icon_bitmap is the knob, scaled up when the bar is taller. Both must exist
     * before drawBarIcon or the slider touch handler runs.
     */
    private Bitmap brightness_bar_bitmap, icon_bitmap, icon_bitmap_src;
    private View.OnTouchListener brightness_onTouch;
    private View.OnClickListener song_onclick, control_onclick, loop_onclick;
    private LinearLayout btn_linearlayout, back_song_linearlayout;
    private ImageView brightness_bar;
    private Animation alphaAni;
    private String TAG = "SongSelection";
    /**
     * Index 0 to 5 of the highlighted song; 255 is used when no listed song applies, as upload_ui
     * does for a hub song of 6 or more.
     */
    private int  curSong = 0;
    private Dialog tcp_error_Dia;
    /**
     * True while the hub is treated as playing. The play button icon and the branches of
     * controlSong, upload_playList and initListTime all depend on it.
     */
    private boolean playStop = false;
    /**
     * True for list order and false for random choice; preSong, nextSong and controlSong read it
     * to pick the next song.
     */
    private boolean loop = true;
    private Thread TCPThread;
    private TCPListener tcpListener;
    /**
     * Rows that hold the song buttons, filled by initView in the same order as textViews, so index
     * i in both lists is song i; setTextViewUIchange draws the frame on the row, not the text.
     */
    private ArrayList<LinearLayout> linearLayout_T;
    private ArrayList<TextView> textViews;
    private ArrayList<ImageView> controlViews;
    private ArrayList<ImageView> loopViews;
    private ArrayList<ImageView> volViews;
    /**
     * Message code posted to MyHandler so that upload_ui(true) runs on the main thread.
     */
    private static final int MESSAGE_UPDATE_UI = 1;
    private MyHandler handler;
    private ACProgressFlower acProgressFlower;
    private View.OnClickListener dia_cancel_btn_cv, dia_error_ok_btn_cv;
    /**
     * The slider sends a volume command only while this is true and clears it after each send, so
     * a drag sends at most about one command per timer tick; the release event sends regardless.
     */
    private Boolean sent_conm = true;
    /**
     * Locks the song and control buttons after a tap while a link is up; initlockTimer sets it
     * back to true 450 ms after the last tap.
     */
    private Boolean enableView = true;
    private ImageView dia_error_ok_btn, wifi_back_image;
    private TextView dia_error_text;
    /**
     * Receives the connection and hub broadcasts listed in initFilter, only between onResume and
     * onPause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        //接收各類 Action 的訊息
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A password pass triggers a status refresh through the title bar.
            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {
                titleBar.uploadStatus(false,true);
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
                // A wrong password reopens the password dialog and shows an error toast.
                titleBar.show_password_Dia();
                titleBar.SETToast2(getString(R.string.hub_password_error));
            }else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {
                // The extra is read under the same key string as the action.
                String version = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                titleBar.checkHubVersion(version);
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {
                // A status upload from the cloud link redraws the whole screen from Structdisplay
                // and closes the progress dialog.
                titleBar.Change_hub_image();
                upload_ui(true);
                titleBar.dis_preDia();
            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_AWS_CONNECTED".equals(action)) {
                checkAWS();
            }else if ("BROADCAST_TCP_CONNECTED".equals(action)) {
                // A new TCP link closes the progress dialog; checkTCP then asks for status only if
                // AWS is not connected.
                titleBar.dis_preDia();
                checkTCP();
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
                // The AWS state is cleared even while the activity is stopped, but the reconnect
                // check runs only when it is started, so a stopped screen does not jump to another
                // page.
                wifiEvent.setAWSConnectStateDisconnect();
                if(!active){
                    return;
                }
                CheckConnectFromAwsDisconnect();
            }
        }
    };
    /**
     * Must list every action handled in onReceive; an action left out here is never delivered to
     * mReceiver.
     */
    private final static IntentFilter initFilter() {
        final IntentFilter filter = new IntentFilter();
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
        // The WifiEvent instance is fetched again on each resume, with this activity and its title
        // bar.
        initWifi();
        // Registered here and unregistered in onPause so the pair stays balanced; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mReceiver, initFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }
    protected TitleBar titleBar;
    protected WifiEvent wifiEvent;
    protected StructState structState = StructState.getStructState();
    protected Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private Timer volumeTimer;
    private Timer listTimer;
    private Timer lockTimer;
    private Timer During_time;
    /**
     * Milliseconds passed to titleBar.timeout after an AWS status request or an AWS play publish.
     */
    private final static int TIME_OUT = 35000;
    /**
     * True when the hub reports single-song repeat; upload_playList then calls loopSong when the
     * playlist changes.
     */
    private boolean singleLoop=false;
    private Boolean initFlag=true;
    /**
     * Last quantized volume, 0 to 100 in steps of 10, written to Structdisplay before each send.
     */
    private float vol_pre = 30;
    /**
     * Width in pixels of the padded bar bitmap; the knob position is stored as a percent of it and
     * converted back in VolUIchange.
     */
    private int volume_x_width;
    /**
     * Set true in onCreate, onStart and onRestart and false in onStop. CheckConnect,
     * CheckConnectFromAwsDisconnect and the hub reset broadcast return early while it is false.
     */
    private boolean active=false;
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
        // A full check runs only when the TCP link is missing; the hub image is set to connecting
        // in either case.
        if (!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating throttle timer from initTime; a java.util.Timer thread keeps running
        // until it is cancelled.
        During_time.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_selection);
        // The title bar is built first because initWifi passes it to WifiEvent.getInstance.
        titleBar = new TitleBar(this,TitleBarNumOfPage.getSONGSELECTION());
        activity=this;
        handler = new MyHandler();
        active=true;
        LOG.i(structdisplay.getTimeStamp()+structdisplay.getTimeStamp()+TAG, "OnCreate");
        // Order matters here. initWifi supplies wifiEvent for initCV, initCV builds the listeners
        // that initView attaches, and the error dialog built in initView takes dia_error_ok_btn_cv
        // from initCV. Swapping any pair leaves a listener unset or throws on a null wifiEvent.
        initWifi();
        initCV();
        initView();
        // Starts the volume throttle timer that onDestroy cancels.
        initTime();
        // Requests hub status if a link is up, then draws the screen from whatever Structdisplay
        // already holds.
        CheckConnect();
        upload_ui(false);
    }

    public void initWifi(){
        wifiEvent = WifiEvent.getInstance(activity,titleBar);
    }
    /**
     * Opens the given screen and finishes this one with no transition animation, so going back
     * does not return to this instance.
     */
    public void setIntent(Class aClass){
        Intent intent = new Intent();
        intent.setClass(activity, aClass);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The callbacks decide the outcome: checkSSIDIsOOL moves to WiFiSetUp, and updateHubImage only
     * refreshes the hub icon.
     */
    public void CheckConnectFromAwsDisconnect(){
        if(!active){
            return;
        }
        wifiEvent.CheckConnectFromAwsDisconnect(new WifiEvent.AwsDisconnect() {
            @Override
            public void checkSSIDIsOOL() {
                setIntent( WiFiSetUp.class);
            }

            @Override
            public void updateHubImage() {
                titleBar.Change_hub_image();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are known only after layout, so the bar is scaled here rather than in
        // onCreate; this runs again each time the window regains focus.
        if(hasFocus) {
            init();
            // Draws the knob at the left end. x is half the knob height, which for a square knob
            // equals vol_bottom, so drawBarIcon places it at 0; y is the middle of the bar.
            initdrawView(drawBarIcon(brightness_bar_bitmap,icon_bitmap.getHeight()/2,brightness_bar_bitmap.getHeight()/2),brightness_bar);
            // setDefault then moves the knob to the stored or reported volume, using the slider
            // range that init just computed.
            setDefault();
        }
    }
    /**
     * The bar and knob are decoded again from resources on each call, so repeated focus changes
     * start from the original images instead of scaling an already scaled bitmap.
     */
    private void init(){
        icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ool_bar_switch);
        icon_bitmap_src = BitmapFactory.decodeResource(getResources(), R.drawable.ool_bar_switch);
        brightness_bar_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ool_bar_brightness);
        final Matrix matrix = new Matrix();
        // The scale factors map the bar image onto the ImageView size. Example: a 300 by 20 px
        // image in a 600 by 40 px view gives factors of 2 and 2.
        matrix.postScale(brightness_bar.getWidth()*1.0f/brightness_bar_bitmap.getWidth()*1.0f,brightness_bar.getHeight()*1.0f/brightness_bar_bitmap.getHeight()*1.0f);
        Bitmap resizeBmp = Bitmap.createBitmap(brightness_bar_bitmap, 0, 0, brightness_bar_bitmap.getWidth(),brightness_bar_bitmap.getHeight(), matrix, true);
        // When the scaled bar is taller than the knob, the knob is scaled on both axes by bar
        // height over knob width, so a square knob ends exactly as tall as the bar.
        if(resizeBmp.getHeight()>icon_bitmap.getHeight()) {
            final Matrix matrix2 = new Matrix();
            matrix2.postScale(resizeBmp.getHeight()*1.0f/ icon_bitmap.getWidth()*1.0f,resizeBmp.getHeight()*1.0f/ icon_bitmap.getWidth()*1.0f);
            icon_bitmap = Bitmap.createBitmap(icon_bitmap, 0, 0, icon_bitmap.getWidth(), icon_bitmap.getHeight(), matrix2, true);
        }
        Bitmap conversionBmp = Bitmap.createBitmap(resizeBmp.getWidth(), icon_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(conversionBmp);
        // Vertical offset that centres the bar in a canvas as tall as the knob. Example: a 60 px
        // knob and a 40 px bar give 30 - 20 = 10 px from the top.
        int unselect =  icon_bitmap.getHeight()/2 - resizeBmp.getHeight() / 2;
        Bitmap newBmp = Bitmap.createBitmap(resizeBmp.getWidth(), icon_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        canvas.drawBitmap(resizeBmp, 0, unselect, null);
        // From here on, brightness_bar_bitmap is the centred, padded bar that drawBarIcon paints
        // the knob onto.
        brightness_bar_bitmap = newBmp;

        // Slider range: vol_bottom is half a knob width from the left edge, vol_top is the bar
        // width less one knob width, and the span between them is cut into 11 steps. Example: a
        // 600 px bar and a 40 px knob give 20, 560 and an interval of 540 / 11 = 49 with integer
        // division.
        volume_x_width = brightness_bar_bitmap.getWidth();
        vol_bottom = icon_bitmap.getWidth()/2;
        vol_top = resizeBmp.getWidth()- icon_bitmap.getWidth();
        vol_interval = (vol_top - vol_bottom)/11;
        back_song_linearlayout.setBackground(null);
    }

    /**
     * Returns a new bitmap holding src with the knob drawn at x. src itself is left untouched, so
     * each redraw starts from the plain bar.
     */
    private Bitmap drawBarIcon(Bitmap src, int x, int y){
        float pre_x = 0;
        Bitmap conversionBmp = Bitmap.createBitmap(255, 255, Bitmap.Config.ARGB_8888);
        Bitmap newBmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBmp);
        cv.drawBitmap(src,0,0,null);
        Bitmap temp_icon_bitmap = icon_bitmap;
        // Left of vol_bottom, the knob sits at 0. Between the ends, it is centred on x, using half
        // its height as its half width. From vol_top on, it is pinned at vol_top. Example: x = 300
        // with a 40 px knob draws it from 280.
        if(x>vol_bottom){
            // The knob stops at the right end of the bar
            pre_x = x<vol_top ? x - icon_bitmap.getHeight()/2 : vol_top;
        }
        // y is the bar's centre line, so the knob's top edge is y less half its height.
        cv.drawBitmap(temp_icon_bitmap,pre_x,y-icon_bitmap.getHeight()/2,null);
        return newBmp;
    }

    private void initdrawView(Bitmap src,ImageView imageView){
        Drawable drawable = new BitmapDrawable(getResources(), src);
        imageView.setImageDrawable(drawable);
    }

    /**
     * curListIndex is the position of curSong in the playlist and is sent as the first byte of the
     * list command. list_song_play tells initListTime what follows the list. -1 means no song
     * follows, 0 to 5 names a song, and 255 is set when the list empties or when a song is added
     * while the hub status is 2. initListTime resets it to -1.
     */
    private int vol_bottom=0,vol_top=0,vol_interval=0,curListIndex=0,listSize=0,list_song_play=0;
    private String list_string = "";
    /**
     * Set when a song is chosen while the hub is stopped; the next play press in controlSong then
     * plays curSong instead of the list head.
     */
    private boolean stop_change_song=false;
    private void initCV() {

        // Every TCP message goes to TcpMessage. A status change refreshes the hub icon first, and
        // any exception thrown while handling it is logged.
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp()+TAG, "TCP Get："+message);
                TcpMessage(message);
            }
            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                titleBar.Change_hub_image();
                try {
                    // On connect, Tcp_Password sends the clock and then the password request. On
                    // loss, automatic reconnecting is stopped and checkTCP runs.
                    if(isConnectedNow) {
                        LOG.i(structdisplay.getTimeStamp()+TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
                        Tcp_Password();
                    }else{
                        LOG.i(structdisplay.getTimeStamp()+TAG, "斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        wifiEvent.stopReConnect();
                        checkTCP();
                    }
                }catch (Exception e){
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);
        song_onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while enableView is false. The view id is the song number,
                // because initView set ids 0 to 5 in the same order as textViews.
                if (enableView) {
                    upload_playList(v.getId());
                    // The lock timer is restarted, so enableView comes back 450 ms after the last
                    // tap.
                    setlockTimerCancel();
                    try{
                        Thread.sleep(10);
                        initlockTimer();
                    }catch (InterruptedException e) {
                        LOG.e(structdisplay.getTimeStamp()+TAG, "Crash\n"+e.getMessage());
                    }
                    // The lock is set only while a link is up; offline taps change only the local
                    // list, so the buttons stay enabled.
                    if(wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                        enableView = false;
                    }
                }
            }
        };
        control_onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches the tapped view against the three control buttons: 0 is previous, 1 is
                // play or pause, and 2 is next. Every button that did not take the tap, including
                // the tapped one while locked, has its animation cleared.
                for (int i=0; i < 3; i++) {
                    if (v.getId() == controlViews.get(i).getId() && enableView) {
                        // Play or pause gets no fade animation; controlSong swaps its icon
                        // instead.
                        if(i!=1) {
                            controlViews.get(i).startAnimation(alphaAni);
                        }
                        switch (i){
                            case 0:
                                preSong(curSong);
                                break;
                            case 1:
                                controlSong(curSong);
                                break;
                            case 2:
                                nextSong(curSong);
                                break;
                        }
                        setlockTimerCancel();
                        try{
                            Thread.sleep(10);
                            initlockTimer();
                        }catch (InterruptedException e) {
                            LOG.e(structdisplay.getTimeStamp()+TAG, "Crash\n"+e.getMessage());
                        }
                        if(wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                            enableView = false;
                        }
                    } else {
                        controlViews.get(i).setAnimation(null);
                    }
                }
            }
        };
        loop_onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop buttons have ids 0 and 1 from initView: 0 selects list order, and any
                // other id selects random.
                if (v.getId()==0) {
                    loopSong();
                }else{
                    randomSong();
                }
            }
        };
        brightness_onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The touch point is mapped through the inverted image matrix into bitmap pixels,
                // so i is a column of the drawn bar bitmap whatever scaling the ImageView applies.
                float x = event.getX();
                float y = event.getY();
                float[] arrayOfFloat = new float[2];
                arrayOfFloat[0] = x;
                arrayOfFloat[1] = y;
                Matrix localMatrix = new Matrix();
                ImageView temp_ImageView = (ImageView)v;
                temp_ImageView.getImageMatrix().invert(localMatrix);
                localMatrix.mapPoints(arrayOfFloat);
                int i = (int) arrayOfFloat[0];
                int j = (int) arrayOfFloat[1];
                Bitmap localBitmap2 = ((BitmapDrawable) temp_ImageView.getDrawable()).getBitmap();

                int k;
                // Clamps the value so the knob centre stays half a knob width inside both ends.
                // Example: with a 40 px knob on a 600 px bitmap, a touch at 5 gives 20 and a touch
                // at 595 gives 580.
                if(i<icon_bitmap.getWidth()/2){
                    k = icon_bitmap.getWidth()/2;
                }else if(i>localBitmap2.getWidth()-icon_bitmap.getWidth()/2){
                    k = localBitmap2.getWidth()-icon_bitmap.getWidth()/2;
                }else{
                    k = i;
                }

                structdisplay.setVolume_x(k);
                // Position is stored as a percent of the bar width, so it can be turned back into
                // pixels after a layout change (see VolUIchange). Example: k = 300 on a 600 px bar
                // stores 50.
                structdisplay.setVolume_x_present((int)((k*1.0f / volume_x_width)*100));

                LOG.i(TAG, "x:"+structdisplay.getVolume_x()+",%:"+structdisplay.getVolume_x_present());
                // Quantizes the position into tens. A value of 0 or less gives 0, anything under
                // 10 gives 10, 100 to 109 gives 90, and 110 or more gives 100; otherwise the value
                // is rounded down to tens. Example: k = 300, vol_bottom 20 and interval 49 give
                // 280 / 49 * 10 = 57.1, so 50.
                if (sent_conm) {
                    float y_volume = (1.0f * (k - vol_bottom) / (vol_interval * 1.0f)) * 10;
                    if(y_volume <= 0){
                        y_volume = 0;
                    }
                    else if(y_volume < 10){
                        y_volume = 10;
                    }
                    else if(y_volume>=110){
                        y_volume = 100;
                    }
                    else if(y_volume>=100){
                        y_volume = 90;
                    }
                    else{
                        y_volume=((int)(y_volume/10))*10;
                    }
                    LOG.i(TAG, "" + y_volume);
                    vol_pre = y_volume;
                    structdisplay.setHub_song_volume((int) vol_pre);
                    // AWS gets a publish call. TCP gets a command with the volume byte and the
                    // position percent, each as two hex digits. Example: volume 50 and 47 percent
                    // make the bytes 32 and 2F.
                    if(wifiEvent.getAWSisConnect()) {
                        wifiEvent.publish(1,"5");

                    }else if(wifiEvent.isTCPConnect()) {
                        String SongStr = "0B00AA000001" + "04" + String.format("%02X", ((int) vol_pre & 0xff))+String.format("%02X", (structdisplay.getVolume_x_present() & 0xff))+ "00000000";
                        wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));

                    }
                    sent_conm = false;
                }
                // The knob is redrawn on every touch event, sent or not, so it follows the finger
                // between throttled sends.
                brightness_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(brightness_bar_bitmap,k,localBitmap2.getHeight()/2)));
                Boolean touch_vol = false;
                // Action 1 is MotionEvent.ACTION_UP, so the release always sends the final volume,
                // even inside the throttle window.
                if (event.getAction() == 1){
                    float y_volume = (1.0f * (k - vol_bottom) / (vol_interval * 1.0f)) * 10;
                    if(y_volume <= 0){
                        y_volume = 0;
                    }
                    else if(y_volume < 10){
                        y_volume = 10;
                    }
                    else if(y_volume>=110){
                        y_volume = 100;
                    }
                    else if(y_volume>=100){
                        y_volume = 90;
                    }
                    else{
                        y_volume=((int)(y_volume/10))*10;
                    }
                    LOG.i(TAG, "點擊放開" + y_volume);
                    vol_pre = y_volume;
                    structdisplay.setHub_song_volume((int) vol_pre);
                    if(wifiEvent.getAWSisConnect()) {
                        wifiEvent.publish(1,"5");

                    }else if(wifiEvent.isTCPConnect()) {
                        String SongStr = "0B00AA000001" + "04" + String.format("%02X", ((int) vol_pre & 0xff))+String.format("%02X", (((int) structdisplay.getHub_song_volume()) & 0xff))+ "00000000";
                        wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));

                    }
                    sent_conm = false;
                    touch_vol = true;
                }else{
                    touch_vol = false;
                }

                // Returning true consumes the gesture, so the later move and up events keep coming
                // to this listener.
                return true;
            }
        };
        dia_error_ok_btn_cv = new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only while the dialog is showing: it closes the dialog, moves to ConnectHub
                // and resets StructState, and any exception is ignored.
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

    private void initView(){
        btn_linearlayout = findViewById(R.id.btn_linearlayout);
        brightness_bar = findViewById(R.id.brightness_bar);
        back_song_linearlayout = findViewById(R.id.back_song_linearlayout);
        brightness_bar.setOnTouchListener(brightness_onTouch);
        alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
        tcp_error_Dia=set_error_Dia(R.string.wifi_disconnect);
        textViews = new ArrayList<>();
        controlViews = new ArrayList<>();
        loopViews = new ArrayList<>();
        volViews = new ArrayList<>();
        linearLayout_T = new ArrayList<>();
        // Children 0 to 2 of btn_linearlayout are columns of two song rows, child 3 holds the
        // three control buttons, and child 5 holds the two loop buttons. Song ids are set to i * 2
        // + j, so column 0 holds songs 0 and 1, column 1 songs 2 and 3, and column 2 songs 4 and
        // 5.
        for(int i=0;i<3;i++){
            LinearLayout linearLayout = (LinearLayout) btn_linearlayout.getChildAt(i);
            LinearLayout control_Layout = (LinearLayout) btn_linearlayout.getChildAt(3);
            LinearLayout loop_Layout = (LinearLayout) btn_linearlayout.getChildAt(5);
            ImageView size = (ImageView) control_Layout.getChildAt(i);
            size.setId(i);
            controlViews.add(size);
            controlViews.get(i).setOnClickListener(control_onclick);
            for (int j=0; j < 2; j++) {
                LinearLayout row = (LinearLayout) linearLayout.getChildAt(j);
                TextView tempTextView = (TextView) row.getChildAt(0);
                linearLayout_T.add(row);
                tempTextView.setId(i * 2 + j);
                textViews.add(tempTextView);
                textViews.get(i * 2 + j).setOnClickListener(song_onclick);
                // The loop buttons are collected only on the first column pass, which gives them
                // ids 0 and 1.
                if (loopViews.size() < 2) {
                    ImageView s = (ImageView) loop_Layout.getChildAt(j);
                    s.setId(j);
                    loopViews.add(s);
                    loopViews.get(j).setOnClickListener(loop_onclick);
                }
            }
        }

    }

    /**
     * Highlights song c and sends play for it; a c of 255 does nothing. The TCP command writes 0
     * and then c, so a single-digit c keeps it at 13 bytes. Example: c = 3 gives 0B00AA000001 01
     * 03 0000000000.
     */
    private void playSing(int c){
        curSong = c;
        if(c != 255 ) {
            setSongUIchange(c);
            structdisplay.setHub_song_status(1);
            if (wifiEvent.getAWSisConnect()) {
                wifiEvent.publish(1,"2,3,4");
            } else if (wifiEvent.isTCPConnect()) {
                String SongStr = "0B00AA000001" + "01" + "0" + c+"0000000000";
                // Tcp_challenge sends on a new thread, so this returns before the command goes
                // out.
                Tcp_challenge(SongStr);
            }
        }
    }

    private void stopSing(int c){
        curSong = c;
        if(c!=255) {
            setSongUIchange(c);
            String SongStr = "0B00AA000001" + "0C" + "0" + c+"0000000000";
            Tcp_challenge(SongStr);
            structdisplay.setHub_song_status(0);
        }else{
            for (int j = 0; j < 6; j++) {
                setTextViewUIchange(j, false);
            }
            String SongStr = "0B00AA000001" + "0CFF" +"0000000000";
            Tcp_challenge(SongStr);
            structdisplay.setHub_song_status(0);
        }
    }

    /**
     * Moves to the previous song. With songs listed, it steps back from c's position; loop mode
     * wraps from the first entry to the last, and random mode picks a random other position. A c
     * of 255, -1 or not in the list counts as position 0. Example: for list [3, 1, 5], c = 3 gives
     * 5 and c = 1 gives 3. The play command goes out 100 ms later from initprenexTime.
     */
    private void preSong(int c){
        try {
            if (!structdisplay.getSongList().isEmpty()) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "播放清單有歌，上一首");
                int pre_index = structdisplay.getSongList().indexOf(c);
                if (c == 255 || c == -1 || pre_index == -1) {
                    pre_index = 0;
                }
                if (loop) {
                    if(pre_index==0){
                        curSong = structdisplay.getSongList().getLast();
                    }else{
                        curSong = structdisplay.getSongList().get(pre_index - 1);
                    }

                } else {
                    int temp = pre_index;
                    // The random pick is drawn again until its index differs from the current one;
                    // with a single entry no other index exists, so the retry loop is skipped.
                    int randomIndex = (int) (Math.random() * ((structdisplay.getSongList().size()) - 0) + 0);
                    if (structdisplay.getSongList().size() != 1) {
                        while (temp == randomIndex) {
                            randomIndex = (int) (Math.random() * ((structdisplay.getSongList().size()) - 0) + 0);
                        }
                    }
                    curSong = structdisplay.getSongList().get(randomIndex);
                }
                setSongUIchange(curSong);
                // Cancels and then reschedules the timer, so quick repeated taps send only the
                // last song chosen.
                setprenexTimerCancel();
                Thread.sleep(10);
                initprenexTime();
            } else {
                LOG.i(structdisplay.getTimeStamp() + TAG, "播放清單無歌，上一首");
                // With an empty playlist, all six songs are added in order. Called from a click on
                // the UI thread, each upload_playList runnable runs at once, so the list is full
                // before curSong is chosen: song 0 in loop mode, otherwise a random one from 0 to
                // 5.
                for (int j = 0; j < 6; j++) {
                    upload_playList(j);
                }
                if (loop) {
                    curSong = 0;
                } else {
                    curSong = (int) (Math.random() * 6);
                }
                setSongUIchange(curSong);
                playStop = true;
                structdisplay.setHub_song_status(1);
                setprenexTimerCancel();
                Thread.sleep(10);
                initprenexTime();
            }
        }catch (Exception e){

        }
    }
    /**
     * Handles the play or pause button. The branch is chosen from playStop, whether the playlist
     * is empty, curSong, the hub song status and the hub status. The icon is cleared on entry, and
     * every branch sets it again.
     */
    private void controlSong(int c){
       controlViews.get(1).setImageDrawable(null);
        // Empty list while stopped: fills the list with all six songs; loop mode selects song 0,
        // and random mode plays a random song at once.
        if (structdisplay.getSongList().isEmpty() && !playStop) {
            LOG.i(structdisplay.getTimeStamp() + TAG, "播放清單無歌，Hub停止->播放");

            for (int j = 0; j < 6; j++) {
                upload_playList(j);
            }
            if (loop) {
                    curSong = 0;
                    setSongUIchange(curSong);
                    structdisplay.setHub_song_status(1);
                } else {
                curSong = (int) (Math.random() * 6);
                playSing(curSong);
            }
            controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_stop));
            playStop = true;
            structdisplay.setHub_song_status(1);
            structdisplay.setDevice_on(true);
            titleBar.Change_device_on_btn();
        } else if (!structdisplay.getSongList().isEmpty() && !playStop && curSong < 0) {
            LOG.i("BENAAA","play 630");
            LOG.i(structdisplay.getTimeStamp() + TAG, "播放清單有歌，Hub停止->播放");

            if (loop) {
                playSing(structdisplay.getSongList().get(0));
            } else {
                playSing(structdisplay.getSongList().get((int) (Math.random() * structdisplay.getSongList().size())));
            }
            controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_stop));
            playStop = true;

            structdisplay.setHub_song_status(1);
            structdisplay.setDevice_on(true);
            titleBar.Change_device_on_btn();

        } else if (playStop) {
            // Playing: switches to paused with status 2 and sends the pause command or publish.
            LOG.i("BENAAA","play 649");
            LOG.i(structdisplay.getTimeStamp() + TAG, "播放中，Hub播放->停止");
            controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_play));
            playStop = false;
            structdisplay.setHub_song_status(2);
            if(wifiEvent.getAWSisConnect()) {
                LOG.i("BENAAA","play 655");
                wifiEvent.publish(1,"4");
            }else if(wifiEvent.isTCPConnect()){
                wifiEvent.StraightSentControl(StringUtils.hex2Byte("0B00AA000001" + "02000000000000"));
            }

        } else if (!playStop && structdisplay.getHub_song_status() == 0) {
            // Stopped with status 0: replays the song chosen while stopped if stop_change_song is
            // set, otherwise starts the list head, or a random entry in random mode.
            LOG.i("BENAAA","play 667");
            LOG.i(structdisplay.getTimeStamp() + TAG, "停止中，Hub停止->播放");
            LOG.i(structdisplay.getTimeStamp() + TAG, "stop_change_song "+stop_change_song);
            if(stop_change_song) {
                stop_change_song = false;
                playSing(curSong);
            }else {
                if (loop) {
                    playSing(structdisplay.getSongList().get(0));
                } else {
                    playSing(structdisplay.getSongList().get((int) (Math.random() * structdisplay.getSongList().size())));
                }
            }
            controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_stop));
            playStop = true;
            structdisplay.setHub_song_status(1);

            structdisplay.setDevice_on(true);
            titleBar.Change_device_on_btn();
        } else if (!playStop) {
            // Not playing, with any other status: a hub status of 1 means resume (and status 3
            // over AWS). Otherwise it plays curSong if listed, falling back to the head or a
            // random entry; the catch repeats that fallback if the first attempt throws.
            LOG.i("BENAAA","play 691");
            LOG.i(structdisplay.getTimeStamp() + TAG, "暫停中，Hub停止->播放");
            if (structdisplay.getHub_status() == 1){
                controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_stop));
                playStop = true;
                if (wifiEvent.getAWSisConnect()) {
                    structdisplay.setHub_song_status(3);
                    wifiEvent.publish(1,"4");
                } else if (wifiEvent.isTCPConnect()) {
                    wifiEvent.StraightSentControl(StringUtils.hex2Byte("0B00AA000001" + "03000000000000"));
                }
                structdisplay.setDevice_on(true);
                titleBar.Change_device_on_btn();

            }else{
                LOG.i("BENAAA","play 706");
                try {
                    if (structdisplay.getSongList().contains(curSong)) {
                        playSing(curSong);
                    } else {
                        if (loop) {
                            playSing(structdisplay.getSongList().get(0));
                        } else {
                            if (structdisplay.getSongList().size() > 1) {

                                playSing(structdisplay.getSongList().get((int) (Math.random() * structdisplay.getSongList().size())));
                            } else {
                                playSing(structdisplay.getSongList().get(0));
                            }
                        }
                    }
                }catch (Exception e){
                    LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n"+e.getMessage());
                    if (loop) {
                        playSing(structdisplay.getSongList().get(0));
                    } else {
                        if (structdisplay.getSongList().size() > 1) {
                            playSing(structdisplay.getSongList().get((int) (Math.random() * structdisplay.getSongList().size())));
                        } else {
                            playSing(structdisplay.getSongList().get(0));
                        }
                    }
                }
                controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_stop));
                playStop = true;
                structdisplay.setHub_song_status(1);
                structdisplay.setHub_status(1);
            }
            structdisplay.setDevice_on(true);
            titleBar.Change_device_on_btn();
            // Highlights the current song again after the play call, so its list position is
            // recorded in curListIndex.
            if (!structdisplay.getSongList().isEmpty()) {
                setSongUIchange(curSong);
            }
        }

    }

    /**
     * Works like preSong but moves forward, and in loop mode the last entry wraps to the first.
     * Example: for list [3, 1, 5], c = 1 gives 5 and c = 5 gives 3; a c that is not listed counts
     * as position 0 and gives 1.
     */
    private void nextSong(int c){
        try {
            if (!structdisplay.getSongList().isEmpty()) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "播放清單有歌，下一首");
                int next_index = structdisplay.getSongList().indexOf(c);
                if ((c == 255) || (c == -1) || (next_index == -1)) {
                    next_index = 0;
                }
                if (loop) {
                    if (next_index == (structdisplay.getSongList().size() - 1)) {
                        curSong = structdisplay.getSongList().getFirst();
                    } else {
                        curSong = structdisplay.getSongList().get(next_index + 1);
                    }

                } else {
                    int temp = next_index;
                    int randomIndex = (int) (Math.random() * ((structdisplay.getSongList().size()) - 0) + 0);
                    if (structdisplay.getSongList().size() != 1) {
                        while (temp == randomIndex) {
                            randomIndex = (int) (Math.random() * ((structdisplay.getSongList().size()) - 0) + 0);
                        }
                    }
                    curSong = structdisplay.getSongList().get(randomIndex);
                }
                setSongUIchange(curSong);
                setprenexTimerCancel();
                Thread.sleep(10);
                initprenexTime();
            } else {
                LOG.i(structdisplay.getTimeStamp() + TAG, "播放清單無歌，下一首");
                for (int j = 0; j < 6; j++) {
                    upload_playList(j);
                }
                if (loop) {
                    curSong = 0;
                } else {
                    curSong = (int) (Math.random() * 6);
                }
                setSongUIchange(curSong);
                playStop = true;
                structdisplay.setHub_song_status(1);
                setprenexTimerCancel();
                Thread.sleep(10);
                initprenexTime();
            }
        }catch (Exception e){

        }
    }

    /**
     * Runs after init, so the knob is placed using the slider range just computed.
     */
    private void setDefault(){

        VolUIchange();
    }

    /**
     * Draws the knob for a volume in tens at x = (vol / 10 + 1) * vol_interval + vol_bottom.
     * Example: vol 50, interval 49 and bottom 20 give 6 * 49 + 20 = 314. Drawing errors are
     * ignored.
     */
    private void setVolUIchange(final int vol){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int pre_x = 0;
                final Matrix matrix = new Matrix();
                brightness_bar.getImageMatrix().invert(matrix);
                Bitmap localBitmap2 = ((BitmapDrawable) brightness_bar.getDrawable()).getBitmap();
                pre_x = (vol/10+1)*(vol_interval)+vol_bottom;
                try {
                    brightness_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(brightness_bar_bitmap, pre_x, localBitmap2.getHeight() / 2)));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Draws the knob at a stored pixel x with no volume conversion.
     */
    private void setVolUINotchange(final int x){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int pre_x = 0;
                final Matrix matrix = new Matrix();
                brightness_bar.getImageMatrix().invert(matrix);
                Bitmap localBitmap2 = ((BitmapDrawable) brightness_bar.getDrawable()).getBitmap();
                pre_x = x;
                try {
                    brightness_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(brightness_bar_bitmap, pre_x, localBitmap2.getHeight() / 2)));
                }catch (Exception e){
                }
            }
        });
    }

    /**
     * Turns the stored percent back into pixels and into the volume that position stands for. If
     * that volume matches the hub volume, the knob goes to the exact stored position; otherwise it
     * goes to the position computed from the hub volume. Example: 50 percent of 600 px is 300,
     * which quantizes to 50. A hub volume of 50 keeps x = 300, and a hub volume of 70 moves the
     * knob to 8 * 49 + 20 = 412.
     */
    private void VolUIchange(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int pre_x = 0;
                int pre_vol = structdisplay.getHub_song_volume();
                float pre = 0, x = 0;
                x = structdisplay.getVolume_x_present();
                structdisplay.setVolume_x((int)(x*volume_x_width/100.0));
                pre = (1.0f*(structdisplay.getVolume_x()-vol_bottom)/(vol_interval*1.0f))*10;
                if(pre <= 0){
                    pre = 0;
                }
                else if(pre < 10){
                    pre = 10;
                }
                else if(pre>=110){
                    pre = 100;
                }
                else if(pre>=100){
                    pre = 90;
                }
                else{
                    pre=((int)(pre/10.0))*10;
                }
                LOG.i(TAG,"pre_x "+pre+",pre"+pre_vol+",x"+structdisplay.getVolume_x());
                if(pre==pre_vol){
                    setVolUINotchange(structdisplay.getVolume_x());
                }else {
                    setVolUIchange(pre_vol);
                }
            }
        });
    }

    private void volDown(){
        Main.MasterWrite(StringUtils.hex2Byte("F20108"));
    }
    private void volUp(){
        Main.MasterWrite(StringUtils.hex2Byte("F20107"));
    }

    /**
     * Sends cmd through SentTCPControl on a new thread for each call; TCPThread refers only to the
     * latest thread, and the caller does not wait for the send.
     */
    private void Tcp_challenge(final String cmd){
        LOG.i(structdisplay.getTimeStamp()+TAG, "Tcp_challenge : " + cmd);
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }
    /**
     * Toggles song s in the playlist on the UI thread and records in list_song_play what
     * initListTime should send after the list. A song is added only when absent, so the list never
     * holds one twice. Removing the current song moves the choice to the entry that takes its
     * position, or to the first entry, or to a random one in random mode.
     */
    private void upload_playList(final int s){
        LOG.i("BENAAA","upload_playList "+s);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first song added to an empty list becomes current; the list timer plays it
                // only while playStop is true.
                if (structdisplay.getSongList().isEmpty()) {
                    structdisplay.getSongList().add(s);
                    curSong = s;
                    if (!playStop) {
                        stop_change_song = false;
                        list_song_play = -1;
                    } else {
                        list_song_play = s;
                        setSongUIchange(curSong);
                    }
                } else {
                    if (structdisplay.getSongList().indexOf(s) > -1) {
                        // The position of curSong is read before removal, so the song that moves
                        // into that slot can be chosen. Example: in list [2, 4, 1] with current
                        // song 4 at position 1, removing 4 leaves [2, 1] and picks 1.
                        curListIndex = structdisplay.getSongList().indexOf(curSong);
                        structdisplay.getSongList().remove(structdisplay.getSongList().indexOf(s));
                        setTextViewUIchange(s, false);
                        if (structdisplay.getSongList().isEmpty()) {
                            if (singleLoop) {
                                loopSong();
                            }
                            setControlUIchange(false);
                            list_song_play = 255;
                        } else {
                            LOG.i(TAG, "暫停中,清單減少現在的歌曲:" + curSong+",curListIndex"+curListIndex);
                            // Only removing the current song changes the selection; removing any
                            // other song sends the list alone, with list_song_play set to -1.
                            if(curSong<6 && curSong == s) {
                                if(playStop){
                                    if (loop) {
                                        if(curListIndex<structdisplay.getSongList().size()) {
                                            list_song_play = structdisplay.getSongList().get(curListIndex);
                                        }else{
                                            list_song_play = structdisplay.getSongList().get(0);
                                        }
                                    } else {
                                        // Random index from 0 to size - 1.
                                        list_song_play = structdisplay.getSongList().get((int) (Math.random() * (((structdisplay.getSongList().size() - 1) - (0)) + 1) + 0));
                                    }
                                    stop_change_song = false;
                                    curSong = list_song_play;
                                    setSongUIchange(curSong);
                                    LOG.i(TAG, "播放中,清單減少歌曲:" + list_song_play);
                                }else {
                                    if (loop) {
                                        if(curListIndex<structdisplay.getSongList().size()) {
                                            list_song_play = structdisplay.getSongList().get(curListIndex);
                                        }else{
                                            list_song_play = structdisplay.getSongList().get(0);
                                        }
                                    } else {
                                        list_song_play = structdisplay.getSongList().get((int) (Math.random() * (((structdisplay.getSongList().size() - 1) - (0)) + 1) + 0));
                                    }
                                    curSong = list_song_play;
                                    // While stopped, the replacement is only highlighted.
                                    // stop_change_song makes the next play press start it.
                                    stop_change_song = true;
                                    setSongUIchange(curSong);
                                }
                            }else{
                                stop_change_song = false;
                                list_song_play = -1;
                            }
                        }
                    } else {
                        structdisplay.getSongList().add(s);
                        // With one entry, s becomes current and is marked for the list timer
                        // unless curSong is already s.
                        if (structdisplay.getSongList().size() == 1) {
                            if (structdisplay.getSongList().indexOf(curSong) < 0) {
                                curSong = s;
                                list_song_play = curSong;
                            }
                        }else if(!playStop && structdisplay.getHub_song_status()==2){
                            stop_change_song = false;
                            list_song_play = 255;
                        }else if (!playStop) {
                            stop_change_song = false;
                            if (s != curSong) {
                                stop_change_song = true;
                                list_song_play = curSong;
                                if (structdisplay.getSongList().indexOf(curSong) < 0) {
                                    list_song_play = structdisplay.getSongList().get(0);
                                }
                            } else {
                                list_song_play = -1;
                            }
                            if (singleLoop) {
                                loopSong();
                            }
                        }else {
                            if (singleLoop) {
                                loopSong();
                            }
                            list_song_play = s;
                            LOG.i(TAG, "播放中,清單增加歌曲:" + list_song_play);
                        }
                    }
                }
                if(!structdisplay.getSongList().isEmpty()) {
                    LOG.i(structdisplay.getTimeStamp() + TAG + " LinkList", "=======");
                    for (int i = 0; i < textViews.size(); i++) {
                        if (structdisplay.getSongList().indexOf(i) > -1) {
                            setTextViewUIchange_playlist(i, structdisplay.getSongList().indexOf(i), true);
                        }else{
                            setTextViewUIchange_playlist(i, i, false);
                        }
                        try{
                            LOG.i(structdisplay.getTimeStamp() + TAG + " LinkList", "" + structdisplay.getSongList().get(i));
                        }catch (Exception e){}
                    }
                    LOG.i(structdisplay.getTimeStamp() + TAG + " LinkList", "=======");
                    // Playlist command: header, current index, songs, padded with FF to 13 bytes
                    String header_str = "0B00AA000005";
                    // Example: list [2, 0] with curListIndex 1 gives 0B00AA000005 01 02 00
                    // followed by four FF bytes, 26 hex digits in all; six songs fill the 26
                    // digits with no padding.
                    String temp_str = String.format("%02X", (curListIndex & 0xff));
                    header_str = header_str + temp_str;
                    for (int i = 0; i < structdisplay.getSongList().size(); i++) {
                        temp_str = String.format("%02X", (structdisplay.getSongList().get(i) & 0xff));
                        header_str = header_str + temp_str;
                    }
                    while (header_str.length() < 26) {
                        header_str = header_str + "FF";
                    }
                    list_string = header_str;
                    setSongUIchange(curSong);
                }else{
                    for (int i = 0; i < textViews.size(); i++) {
                        setTextViewUIchange_playlist(i, i, false);
                    }
                    // Empty list: index 00 followed by six FF bytes.
                    list_string = "0B00AA00000500FFFFFFFFFFFF";
                }
                // Restarts the 100 ms list timer, so only the last of several quick toggles is
                // sent.
                setTimerCancel();
                initListTime();
            }
        });
    }

    /**
     * Parses one reply string. Characters 4 to 8 hold the command: a601 carries a hub status
     * payload, and a body starting with ab carries a code that sets the loop mode, the current
     * song, play, pause or the volume. Any parse error is caught and logged with the whole
     * message.
     */
    private void TcpMessage(String message){
        try {
            String StrSend = message;
            String cmd = message.substring(4, 8);
            titleBar.dis_preDia();
            Boolean status = true;
            while (status) {
                String getMessage = "";
                // count is half the characters after the first four, so getMessage is the rest of
                // the string rounded down to an even length. Example: 24 characters give count 10
                // and characters 4 to 24.
                int count = StrSend.substring(4).length() / 2;
                getMessage = StrSend.substring(4, 4 + count * 2);
                LOG.i(structdisplay.getTimeStamp() + "srtt", "count:" + count + "," + getMessage);
                if (cmd.contains("a601")){
                    titleBar.dis_preDia();
                    // TCP status is applied only while AWS is not connected. The payload after the
                    // first a601 is parsed on a new thread, and the redraw is posted to MyHandler,
                    // which runs upload_ui on the main thread.
                    if(!wifiEvent.getAWSisConnect()) {
                        new Thread() {
                            public void run() {
                                try {
                                    String payload = message.split("a601", 2)[1];
                                    LOG.i(structdisplay.getTimeStamp() + TAG, payload);
                                    structdisplay.UploadHubStatus(payload);
                                    if(handler!=null) {
                                        handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                                    }
                                } catch (Exception e) {
                                    LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                                }
                            }
                        }.start();
                    }
                }else if(getMessage.substring(0, 2).equalsIgnoreCase("ab")) {
                    // Splitting on ab leaves an empty first part when the body starts with ab, so
                    // tempMessage[1] is the text up to the next ab; its first four characters are
                    // then dropped. Example: ab, then four characters, then 0100000000000000
                    // yields 0100000000000000.
                    String[] tempMessage = getMessage.split("ab");
                    String realMessage = tempMessage[1].substring(4, tempMessage[1].length());
                    LOG.i(structdisplay.getTimeStamp() + TAG, "Ab GET:" + realMessage);
                    switch (realMessage) {
                        // By the cases below, 0100 then 00, 01 or 02 sets loop, random or single
                        // loop; 0101 then 0X selects song X and shows playing; 0102 shows paused;
                        // and 0103 shows playing.
                        case "0100000000000000":
                            setLoopUIchange(true);
                            break;
                        case "0100010000000000":
                            setLoopUIchange(false);
                            break;
                        case "0100020000000000":
                            setSingleLoopUIchange(true);
                            titleBar.uploadStatus(false,true);
                            break;
                        case "0101000000000000":
                            titleBar.uploadStatus(false,true);
                            setSongUIchange(0);
                            curSong = 0;
                            setControlUIchange(true);
                            playStop = true;
                            break;
                        case "0101010000000000":
                            titleBar.uploadStatus(false,true);
                            setSongUIchange(1);
                            curSong = 1;
                            setControlUIchange(true);
                            playStop = true;
                            break;
                        case "0101020000000000":
                            titleBar.uploadStatus(false,true);
                            setSongUIchange(2);
                            curSong = 2;
                            setControlUIchange(true);
                            playStop = true;
                            break;
                        case "0101030000000000":
                            titleBar.uploadStatus(false,true);
                            setSongUIchange(3);
                            curSong = 3;
                            setControlUIchange(true);
                            playStop = true;
                            break;
                        case "0101040000000000":
                            titleBar.uploadStatus(false,true);
                            setSongUIchange(4);
                            curSong = 4;
                            setControlUIchange(true);
                            playStop = true;
                            break;
                        case "0101050000000000":
                            titleBar.uploadStatus(false,true);
                            setSongUIchange(5);
                            curSong = 5;
                            setControlUIchange(true);
                            playStop = true;
                            break;
                        case "0102000000000000":
                            playStop = false;
                            setControlUIchange(false);
                            break;
                        case "0103000000000000":
                            playStop = true;
                            setControlUIchange(true);
                            titleBar.uploadStatus(false,true);
                            break;
                        case "0101100000000000":
                            titleBar.uploadStatus(false,true);
                            break;
                        default:
                            // Volume reply: the two characters after 0104 are read as a decimal
                            // number. Example: ab, four characters, 0104 and then 50 give a volume
                            // of 50.
                            if (realMessage.substring(0, 4).contains("0104")) {
                                String SS = Integer.valueOf(getMessage.substring(10, 12), 10).toString();
                                structdisplay.setHub_song_volume(Integer.valueOf(SS));
                                VolUIchange();
                            }else if (realMessage.substring(0, 6).contains("010002")) {
                                setSingleLoopUIchange(true);
                                titleBar.uploadStatus(false,true);
                            } else if (realMessage.substring(0, 4).contains("0500")) {
                                titleBar.uploadStatus(false, true);
                            }
                            break;
                    }
                }

                // Characters remain unread only when the length after the first four was odd; the
                // remainder becomes the next StrSend.
                if (StrSend.length() > (4 + count * 2)) {
                    status = true;
                    LOG.i(structdisplay.getTimeStamp(), "封包_未完待續");
                } else {
                    status = false;
                    LOG.i(structdisplay.getTimeStamp(), "封包_最後一包");
                }
                StrSend = StrSend.substring((4 + count * 2), StrSend.length());
            }
        }catch (Exception e){
            LOG.i(TAG, "例外"+message);
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n"+e.getMessage());
        }
    }

    /**
     * Frames only row i, records i as curSong and as the hub song, and updates curListIndex if i
     * is listed. Called on the UI thread, the runnable runs at once; called from a timer thread,
     * it runs later, so the fields it sets are not yet updated when the caller continues.
     */
    private void setSongUIchange(final int i){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOG.i(structdisplay.getTimeStamp() + "setSongUIchange", "Song " + i + " , " + textViews.size());
                for (int j = 0; j < textViews.size(); j++) {
                    setTextViewUIchange(j, false);
                }
                setTextViewUIchange(i, true);
                curSong = i;
                structdisplay.setHub_song(i);
                setCurListIndex(i);
            }
        });
    }
    /**
     * Removes the frame from every song row without changing curSong or the playlist.
     */
    private void clearSongUI(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LOG.i(structdisplay.getTimeStamp() + "clearSongUI", "  " + textViews.size());
                for (int j = 0; j < textViews.size(); j++) {
                    setTextViewUIchange(j, false);
                }
            }
        });
    }

    /**
     * Sets song i's background. With b true, a LayerDrawable stacks the badge for list position
     * num over the button image; num outside 0 to 5 falls back to the first badge. With b false,
     * only the button image is shown. Example: song 4 at position 1 shows button image 5 with
     * badge 2.
     */
    private void setTextViewUIchange_playlist(final int i, final int num, final Boolean b){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable num_Drawable;
                switch(num){
                    case 0:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x1);
                        break;
                    case 1:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x2);
                        break;
                    case 2:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x3);
                        break;
                    case 3:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x4);
                        break;
                    case 4:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x5);
                        break;
                    case 5:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x6);
                        break;
                    default:
                        num_Drawable = getResources().getDrawable(R.drawable.p13_button_x1);
                        break;
                }

                Drawable drawable = null;
                switch(i){
                    case 0:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_1);
                        break;
                    case 1:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_2);
                        break;
                    case 2:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_3);
                        break;
                    case 3:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_4);
                        break;
                    case 4:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_5);
                        break;
                    case 5:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_6);
                        break;
                    default:
                        drawable = getResources().getDrawable(R.drawable.ool_button_12b_1);
                        break;
                }
                Drawable[] array = new Drawable[2];
                array[0] = drawable;
                array[1] = num_Drawable;
                LayerDrawable layerDrawable = new LayerDrawable(array);
                textViews.get(i).setBackground(b?layerDrawable:drawable);
                textViews.get(i).postInvalidate();
            }
        });
    }

    /**
     * Leaves curListIndex unchanged when s is not in the playlist.
     */
    private void setCurListIndex(final int s){
        if(structdisplay.getSongList().indexOf(s)>-1) {
            curListIndex = structdisplay.getSongList().indexOf(s);
        }
    }
    /**
     * The icons change only when switching from random. Mode value 0 is stored and sent on every
     * call, even when loop was already on.
     */
    private void loopSong(){
        if(!loop){
            loopViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_loop_play_on));
            loopViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_random_play_off));
            loop =true;
            singleLoop = false;
        }
        structdisplay.setHub_song_loop(0);
        if(wifiEvent.getAWSisConnect()) {
            wifiEvent.publish(1, "1");
        }else if(wifiEvent.isTCPConnect()) {
            Tcp_challenge("0B00AA00000100000000000000");
        }
    }
    /**
     * The icons change only when switching from loop. Mode value 1 is stored and sent on every
     * call.
     */
    private void randomSong(){
        if(loop){
            loopViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_loop_play_off));
            loopViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_random_play_on));
            loop =false;
            singleLoop = false;
        }
        structdisplay.setHub_song_loop(1);
        if(wifiEvent.getAWSisConnect()) {
            wifiEvent.publish(1, "1");
        }else if(wifiEvent.isTCPConnect()) {
            Tcp_challenge("0B00AA00000100010000000000");
        }
    }

    /**
     * Applies a mode reported by the hub: it sets loop, clears singleLoop and swaps both icons,
     * with no command sent.
     */
    private void setLoopUIchange(final Boolean b){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loop =b;
                singleLoop=false;
                if(b) {
                    loopViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_loop_play_on));
                    loopViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_random_play_off));
                }else{
                    loopViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_loop_play_off));
                    loopViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_random_play_on));
                }
            }
        });
    }

    /**
     * Only true changes the icons, to the loop look; false just clears the flag.
     */
    private void setSingleLoopUIchange(final Boolean b){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                singleLoop=b;
                if(b) {
                    loopViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_random_play_off));
                    loopViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_loop_play_on));
                }
            }
        });
    }

    /**
     * playStop is written before the icon change is queued, so code after this call already sees
     * the new state.
     */
    private void setControlUIchange(final Boolean b){
        playStop = b;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!b) {
                    controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_play));
                }else{
                    controlViews.get(1).setImageDrawable(getResources().getDrawable(R.drawable.ool_button_music_stop));
                }

            }
        });
    }

    /**
     * Frames or clears row i; synchronized covers only queueing the runnable, not the drawing.
     */
    private synchronized void setTextViewUIchange(final int i,final Boolean b){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = getResources().getDrawable(R.drawable.btn_frame);
                LinearLayout layout = linearLayout_T.get(i);
                layout.setBackground(b?drawable:null) ;
                layout.postInvalidate();
            }
        });
    }

    /**
     * Redraws every control from Structdisplay. Loop value 0 selects loop order and 2 selects
     * single loop. Song status 0 or 2 shows the play icon, and 1 or 3 the stop icon. A current
     * song missing from a non-empty list is replaced by the first entry, and then the badges and
     * the knob are redrawn. With b true, the progress dialog is also closed. Any exception ends
     * the redraw silently.
     */
    private void upload_ui(boolean b){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleBar.Change_device_on_btn();
                if(b) {
                    try {
                        titleBar.dis_preDia();
                        setPre_timerCancel();
                    } catch (Exception e) {
                    }
                }
                try{
                    setLoopUIchange(structdisplay.getHub_song_loop()==0);
                    setSingleLoopUIchange(structdisplay.getHub_song_loop()==2);
                    // Hub songs 6 and above have no button on this screen and become 255.
                    if(structdisplay.getHub_song()<6) {
                        curSong = structdisplay.getHub_song();
                    }else{
                        curSong = 255;
                    }

                    if (structdisplay.getHub_song_status() == 0) {
                        setControlUIchange(false);
                        playStop = false;
                    } else if (structdisplay.getHub_song_status() == 1 || structdisplay.getHub_song_status() == 3) {
                        setControlUIchange(true);
                        playStop = true;
                    } else if (structdisplay.getHub_song_status() == 2) {
                        setControlUIchange(false);
                        playStop = false;
                    }

                    if (structdisplay.getSongList().size() != 0) {
                        if (structdisplay.getSongList().contains(curSong)) {
                            setSongUIchange(curSong);
                        } else {
                            curSong = structdisplay.getSongList().get(0);
                            setSongUIchange(curSong);
                        }
                    } else {
                        clearSongUI();
                        LOG.i(structdisplay.getTimeStamp() + TAG, "curSong:" + curSong+"not in list");
                    }
                    listSize=structdisplay.getSongList().size();
                    for(int i = 0;i<textViews.size();i++) {
                        setTextViewUIchange_playlist(i, i, false);
                    }
                    if (!structdisplay.getSongList().isEmpty()) {
                        for(int i = 0;i<textViews.size();i++) {
                            if(structdisplay.getSongList().contains(i)){
                                setTextViewUIchange_playlist(i, structdisplay.getSongList().indexOf(i), true);
                            }
                        }
                    }
                    VolUIchange();
                }catch (Exception e){
                }
            }
        });
    }

    /**
     * Builds a full-screen, untitled, transparent and non-cancellable dialog with one OK button;
     * requestFeature is called before setContentView, as Android requires. dia_error_ok_btn_cv
     * must already exist when this runs.
     */
    private Dialog set_error_Dia(int id){
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(id);
        return dialog;
    }

    /**
     * Queues the disconnect dialog on the UI thread, so it can be called from any thread; a failed
     * show is ignored.
     */
    public void show_tcp_error_Dia(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp_error_Dia.show();
                }catch (Exception e){

                }
            }
        });
    }

    private void dis_tcp_error_Dia(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp_error_Dia.dismiss();
                }catch (Exception e){

                }
            }
        });
    }

    private void getSongs(){
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask(){

            @Override
            public void run() {
                wifiEvent.StraightSentControl(StringUtils.hex2Byte("0200A601"));
            }
        };
        timer.schedule(timerTask, 500);
    }

     /**
      * setIntent already opens MainMenu and finishes this activity before the default back
      * handling runs.
      */
     @Override
    public void onBackPressed() {
         setIntent(MainMenu.class);
         super.onBackPressed();
    }

    /**
     * Built in onCreate with the no-argument constructor, so it delivers on the main thread's
     * looper; the a601 parsing thread posts MESSAGE_UPDATE_UI here to redraw.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_UPDATE_UI:
                    upload_ui(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the volume throttle flag again every 500 ms, until the screen is destroyed.
     */
    private void initTime(){
        // During_time keeps the timer so onDestroy can cancel it; the first reset comes after 1 s.
        Timer timer = During_time = new Timer();
        TimerTask timerTask = new TimerTask(){

            @Override
            public void run() {
                sent_conm = true;
            }
        };
        timer.schedule(timerTask, 1000 , 500);
    }

    /**
     * Runs once, 100 ms after scheduling, and cancels itself at the end of that run, so the cancel
     * and reschedule in upload_playList keep only the last request. With no link up, nothing is
     * sent. Otherwise it sends list_string, optionally followed by a play or stop (0C) command
     * chosen from playStop, list_song_play and the song status, and updates curSong, the hub song
     * and the hub status to match.
     */
    private void initListTime(){
        listTimer = new Timer();
        TimerTask timerTask = new TimerTask(){
            public void run() {
                if (wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                    String str = list_string;
                    // Playing with a pending song: selects it and sends the list plus play for it;
                    // over AWS, the status timeout is started as well.
                    if(playStop && list_song_play>-1) {
                        if (list_song_play != 255) {
                            curSong = list_song_play;
                            setSongUIchange(curSong);
                            String SongStr = str + "0B00AA000001" + "01" + "0" + list_song_play + "0000000000";
                            structdisplay.setHub_song_status(1);
                            structdisplay.setHub_song(curSong);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                                titleBar.timeout(TIME_OUT);
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));
                            }
                        }else{
                            setSongUIchange(curSong);
                            String SongStr = str + "0B00AA000001" + "01" + "0" + list_song_play + "0000000000";
                            structdisplay.setHub_song_status(1);
                            structdisplay.setHub_song(curSong);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));

                            }
                        }
                        LOG.i(structdisplay.getTimeStamp() + TAG, "curSong "+curSong);
                        list_song_play = -1;
                    }else if(!playStop && structdisplay.getHub_song_status()==2 && list_song_play==255) {
                        if(structdisplay.getSongList().indexOf(curSong)>-1) {
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                            }
                            LOG.i(TAG, "暫停中，點選非目前歌曲<AWS");
                        }else{
                            String SongStr = str+ "0B00AA000001" + "0C" + "" + "000000000000";
                            structdisplay.setHub_song(0);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));
                            }
                        }
                    }else if(!playStop && list_song_play>-1) {
                        curSong = list_song_play;
                        if (list_song_play != 255) {
                            setSongUIchange(list_song_play);
                            structdisplay.setHub_song(list_song_play);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                            }
                        }else{
                            for (int j = 0; j < 6; j++) {
                                setTextViewUIchange(j, false);
                            }
                            String SongStr = str+ "0B00AA000001" + "0C" + "" + "000000000000";
                            structdisplay.setHub_song(0);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));
                            }
                        }
                        list_song_play = -1;
                    }else if(list_song_play==255) {
                        curSong = list_song_play;
                        if (list_song_play != 255) {
                            setSongUIchange(list_song_play);
                            String SongStr = str+ "0B00AA000001" + "0C" + "0" + list_song_play + "0000000000";
                            structdisplay.setHub_song(list_song_play);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));
                            }
                        }else{
                            for (int j = 0; j < 6; j++) {
                                setTextViewUIchange(j, false);
                            }
                            LOG.i("BENAAA","initListTime 1728 ");
                            String SongStr = str+ "0B00AA000001" + "0C" + "" + "000000000000";
                            structdisplay.setHub_song(0);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));
                            }
                        }
                    }else{
                        // No pending song reached here. A lone entry while stopped becomes
                        // selected for the next play press, and an emptied list while the status
                        // is 2 gets a stop. The list is sent again after these checks.
                        if(list_song_play!=255 && list_song_play>-1 && playStop) {
                            LOG.i("BENAAA","initListTime 1741 ");
                            curSong = list_song_play;
                            setSongUIchange(list_song_play);
                            structdisplay.setHub_song(list_song_play);
                            structdisplay.setHub_song_status(1);
                            str = str+ "0B00AA000001" + "01" + "0" + list_song_play + "0000000000";
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                            }
                        }else if(list_song_play!=255 && list_song_play>-1 && !playStop) {
                            LOG.i("BENAAA","initListTime 1753 ");
                            curSong = list_song_play;
                            setSongUIchange(list_song_play);
                            stop_change_song=true;
                            structdisplay.setHub_song(list_song_play);
                            structdisplay.setHub_song_status(0);
                            str = str+ "0B00AA000001" + "0C" + "0" + list_song_play + "0000000000";
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                            }
                        }else if(structdisplay.getSongList().size()==1 && !playStop && structdisplay.getHub_song_status()==0) {
                            LOG.i("BENAAA","initListTime 1766 ");
                            curSong = structdisplay.getSongList().getFirst();
                            stop_change_song=true;
                            setSongUIchange(curSong);
                            structdisplay.setHub_song(curSong);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3,4");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                            }
                        }else if(structdisplay.getSongList().size()==0 && !playStop && structdisplay.getHub_song_status()==2) {
                            LOG.i("BENAAA","initListTime 1780 ");
                            stop_change_song=false;
                            setSongUIchange(curSong);
                            str = str+ "0B00AA000001" + "0C" + "" + "000000000000";
                            structdisplay.setHub_song(0);
                            structdisplay.setHub_song_status(0);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(1, "2,3");
                            } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                            }
                        }else{
                            LOG.i(TAG,"1787");
                        }

                        list_song_play = -1;
                        if(wifiEvent.getAWSisConnect()){
                            wifiEvent.publish(1,"2,3");
                        }else if(wifiEvent.isTCPConnect()) {
                            wifiEvent.StraightSentControl(StringUtils.hex2Byte(str));
                        }
                        LOG.i(structdisplay.getTimeStamp() + TAG, "例外,PlayStop:"+playStop);
                    }
                }
                setTimerCancel();
            }
        };
        // The period is only a formality, because the task cancels the timer at the end of its
        // first run.
        listTimer.schedule(timerTask, 100, 100);
    }

    private void setTimerCancel(){
        try {
            listTimer.cancel();
            listTimer = null;
        }catch (Exception e){}
    }

    private Timer prenexTimer;
    /**
     * Runs once, 100 ms after a previous or next tap. If a link is up and the list is not empty,
     * it marks the hub as playing, redraws the badges and sends the playlist command, built the
     * same way as in upload_playList, followed by play for curSong. Example: curSong 2 appends
     * 0B00AA000001 01 02 0000000000.
     */
    private void initprenexTime(){
        prenexTimer = new Timer();
        TimerTask timerTask = new TimerTask(){
            public void run() {
                if (wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                    if(!playStop) {
                        setControlUIchange(true);
                    }
                    LOG.i("BENAAA","1827 ");
                    setControlUIchange(true);
                    playStop = true;
                    if (!structdisplay.getSongList().isEmpty()) {
                        LOG.i(structdisplay.getTimeStamp() + TAG + " LinkList", "=======");
                        for (int i = 0; i < textViews.size(); i++) {
                            if (structdisplay.getSongList().indexOf(i) > -1) {
                                setTextViewUIchange_playlist(i, structdisplay.getSongList().indexOf(i), true);
                                LOG.i(structdisplay.getTimeStamp() + TAG + " LinkList", "" + i);
                            }else{
                                setTextViewUIchange_playlist(i, i, false);
                            }
                        }
                        LOG.i(structdisplay.getTimeStamp() + TAG + " LinkList", "=======");
                        String header_str = "0B00AA000005";
                        String temp_str = String.format("%02X", (curListIndex & 0xff));
                        header_str = header_str + temp_str;
                        for (int i = 0; i < structdisplay.getSongList().size(); i++) {
                            temp_str = String.format("%02X", (structdisplay.getSongList().get(i) & 0xff));
                            header_str = header_str + temp_str;
                        }
                        while (header_str.length() < 26) {
                            header_str = header_str + "FF";
                        }
                        String str = header_str;

                        String SongStr = str + "0B00AA000001" + "01" + "0" + curSong + "0000000000";
                        structdisplay.setHub_song(curSong);
                        structdisplay.setHub_song_status(1);
                        setSongUIchange(curSong);
                        if (wifiEvent.getAWSisConnect()) {
                            wifiEvent.publish(1, "2,3,4");
                            titleBar.timeout(TIME_OUT);
                        } else if (wifiEvent.isTCPConnect()) {
                                wifiEvent.StraightSentControl(StringUtils.hex2Byte(SongStr));
                        }
                        structdisplay.setDevice_on(true);
                        titleBar.Change_device_on_btn();
                    }
                }
            }
        };
        prenexTimer.schedule(timerTask, (100));
    }
    private void setprenexTimerCancel(){
        try {
            prenexTimer.cancel();
            prenexTimer = null;
        }catch (Exception e){}
    }

    private void setVolumeTimerCancel(){
        try {
            volumeTimer.cancel();
            volumeTimer = new Timer();
        }catch (Exception e){}
    }
    private Timer pre_timer;
    private void setPre_timerCancel(){
        try {
            pre_timer.cancel();
            pre_timer = new Timer();
        }catch (Exception e){}
    }

    /**
     * First run 450 ms after a tap, then every 200 ms until setlockTimerCancel. Buttons are
     * unlocked only while a link is up, so locked buttons stay locked while offline.
     */
    private void initlockTimer(){
        lockTimer = new Timer();
        TimerTask timerTask = new TimerTask(){
            public void run() {
                if (wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()) {
                    enableView = true;
                    setVolumeTimerCancel();
                }else{
                    setVolumeTimerCancel();
                }
            }
        };
        lockTimer.schedule(timerTask, 450 ,200);
    }

    private void setlockTimerCancel(){
        try {
            lockTimer.cancel();
            lockTimer = null;
        }catch (Exception e){}
    }

    /**
     * Called when TCP connects. If isSSIDOOL is true, the user is sent to WiFiSetUp; otherwise the
     * clock command and then the password request go out, each on its own thread.
     */
    private void Tcp_Password(){
        if (wifiEvent.isSSIDOOL()){
            setIntent( WiFiSetUp.class);
        }else {
            Tcp_setTime();
            String Control = HubAgreement.getHub_askPassword();
            Tcp_challenge(Control);
        }
    }

    /**
     * Sends the phone's local time and time-zone offset to the hub on a new thread through
     * SentControl.
     */
    private void Tcp_setTime(){
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String Control = "";
                TimeZone tz = TimeZone.getDefault();
                LOG.i(structdisplay.getTimeStamp()+TAG, "timeZone:" + (float)tz.getOffset(System.currentTimeMillis()) / 360 / 10000);
                // Whole hours of the current offset, truncated toward zero, so -3:30 gives -3.
                int timeZone =  tz.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
                // Minutes come from the tenths-of-an-hour digit times 6. Example: +5:30 is
                // 19,800,000 ms, or 55 tenths, and 55 % 10 = 5 times 6 gives 30. +5:45 gives 57.5
                // tenths, and 7.5 times 6 gives 45.
                int timeZone_min = (int)(((float)tz.getOffset(System.currentTimeMillis()) / 360 / 1000 % 10) * 6);
                LOG.i(structdisplay.getTimeStamp()+TAG, "timeZone:" + timeZone+",timeZone_min:"+timeZone_min);
                SimpleDateFormat sdfhours = new SimpleDateFormat("HH");
                SimpleDateFormat sdfminute = new SimpleDateFormat("mm");
                SimpleDateFormat sdfsecond = new SimpleDateFormat("ss");
                Date date = new Date(System.currentTimeMillis());
                String hours = sdfhours.format(date);
                String minute = sdfminute.format(date);
                String second = sdfsecond.format(date);
                LOG.i(structdisplay.getTimeStamp()+TAG, "NOW：" + hours +":"+minute+":"+second);
                // The command holds a header, then hour, minute and second as one hex byte each, a
                // sign byte (01 for a negative hour offset, 00 otherwise), the absolute offset
                // hours and minutes, and a final 00 byte. Example: 14:05:09 at -3:30 gives 0E 05
                // 09 01 03 1E 00.
                String header_str = "0B00AA0000E1";
                String hours_str = String.format("%02X", (Integer.valueOf(hours) & 0xff));
                header_str = header_str + hours_str;
                String minute_str = String.format("%02X", (Integer.valueOf(minute) & 0xff));
                header_str = header_str + minute_str;
                String second_str = String.format("%02X", (Integer.valueOf(second) & 0xff));
                header_str = header_str + second_str;
                if(timeZone<0){
                    header_str = header_str + "" + String.format("%02X", (1 & 0xff));
                }else{
                    header_str = header_str + "" + String.format("%02X", (0 & 0xff));
                }
                timeZone_min = Math.abs(timeZone_min);
                timeZone = Math.abs(timeZone);
                header_str = header_str + "" +String.format("%02X", (timeZone & 0xff));
                header_str = header_str + "" +String.format("%02X", (timeZone_min & 0xff));
                header_str = header_str + "00";
                Control = header_str;
                wifiEvent.SentControl(Control);
            }
        });
        TCPThread.start();
    }

    /**
     * Does nothing while the activity is stopped. With a network, checkAWS and checkTCP request
     * status. With AWS up, the progress dialog and the timeout are also started; with only TCP,
     * the hub version is asked first.
     */
    private void CheckConnect(){
        LOG.d(TAG, "CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect());
        if(!active){
            return;
        }
        titleBar.Change_hub_image();
        if (wifiEvent.isConnectedWifiOrMobile()) {
            checkAWS();
            checkTCP();
            if(wifiEvent.getAWSisConnect()){
                titleBar.show_preDia();
                titleBar.uploadStatus(true,false);
                titleBar.timeout(TIME_OUT);
            }else if(wifiEvent.isTCPConnect()) {
                titleBar.askHubVersion();
                titleBar.uploadStatus(true,false);
            }
        }
    }

    private void checkAWS(){
        if (wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,true);
        }
    }

    private void checkTCP(){
        // TCP status is requested only when AWS is not connected, so only one link is asked.
        if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,true);
        }
    }
}
