/*
 * An Android screen that lets the user pick a light colour by touching a colour wheel image, a
 * white bar and a brightness bar, and sends the choice to a hub through WifiEvent, over AWS when
 * that link is up or else over TCP. Each touch handler maps the finger into bitmap pixels, reads a
 * pixel colour, combines hue and saturation with the brightness value pre through HSV, stores the
 * control positions as percentages in the shared Structdisplay singleton, and calls sendBle.
 * Touches are ignored while lock is true; lock is cleared when hub status is redrawn by upload_ui,
 * or by a one-shot timer 6 seconds after creation. Bitmaps are built only after the window gains
 * focus, because init scales them to the measured view sizes. Broadcasts and TCP callbacks update
 * the title bar and redraw the controls from stored status.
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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ColorWheel extends AppCompatActivity {
    //log
    private String TAG = ColorWheel.class.getSimpleName();
    //component
    private TCPListener tcpListener;
    //file
    private ImageView color_wheel;
    /**
     * color_wheel_bitmap is the wheel scaled to the view height by init. The _src copy stays at
     * decoded size and is used for pixel reads and for drawing the wheel marker.
     */
    private Bitmap color_wheel_bitmap,color_wheel_bitmap_src;
    /**
     * icon_bitmap is the thumb scaled for the bars. icon_bitmap_src keeps its decoded size and is
     * the marker drawn on the wheel.
     */
    private Bitmap icon_bitmap,icon_bitmap_src;
    private ImageView white_bar;
    /**
     * After init this holds the white bar padded to the thumb height, with the bar centred
     * vertically. The brightness bitmap below is padded the same way.
     */
    private Bitmap white_bar_bitmap;
    private ImageView brightness_bar;
    private Bitmap brightness_bar_bitmap;
    /**
     * Its background is set to every colour passed to sendBle, throttled or not.
     */
    private Button test_color;
    //Temporary variable
    private Thread TCPThread;
    /**
     * RGB is the current wheel colour with brightness applied. Color_temperature is the last white
     * bar colour; its initial value tints the ring in init.
     */
    private int RGB = Color.rgb(255, 255, 255),Color_temperature = Color.rgb(0, 165, 233);
    /**
     * Hue and saturation from the last wheel touch. Brightness touches rebuild RGB from these, so
     * a brightness change keeps the wheel's hue.
     */
    private float HUE = 0,Saturation = 0;
    /**
     * True while the white bar is the active source. A brightness touch then resets the wheel to
     * its centre and to white.
     */
    private boolean white_bool = true;
    /**
     * bright_width is taken from the white bar's width but serves as the brightness bar width in
     * percentage math and in drawBarIcon's end clamp.
     */
    private int wheel_width,wheel_high,white_width,bright_width;
    /**
     * Throttle flag for non-final sends: the 500 ms timer sets it, and sendBle clears it after
     * each send.
     */
    private boolean sent_conm = true;
    /**
     * pre is the HSV value, 0 to 1, used for wheel colours. bright_bottom and bright_top are the
     * thumb-centre limits in bar pixels, and bright_interval is the number of pixels per percent
     * between them.
     */
    private float pre = 1.0f,bright_bottom,bright_top,bright_interval;

    /**
     * Radius in source-bitmap pixels beyond which wheel touches are pulled back onto the circle.
     */
    private double circle_range;
    private Timer ColorTimer,pre_timer,During_time;
    /**
     * lock true makes all three touch listeners return false. hasF becomes true once focus is
     * gained and init has built the bitmaps.
     */
    private Boolean lock = true,hasF = false;
    /**
     * Wheel centre in source-bitmap coordinates, set in init.
     */
    private int circle_heart_x = 0;
    private int circle_heart_y = 0;
    private WifiEvent wifiEvent;
    private StructState structState;
    private Structdisplay structdisplay;
    private TitleBar titleBar;
    /**
     * True between onStart and onStop. Connection checks and the reset handling return early when
     * it is false.
     */
    private boolean active = false;

    private Dialog tcp_error_Dia;private ImageView dia_error_ok_btn;private TextView dia_error_text;
    private View.OnClickListener dia_error_ok_btn_cv;

    private Activity activity;
    private RelativeLayout paiting_curvel;
    private MyHandler handler;
    /**
     * Message code that MyHandler turns into an upload_ui call on the main thread.
     */
    private static final int MESSAGE_UPDATE_UI = 1;

    /**
     * Lists every action mReceiver handles. A new filter is built on each registration in
     * onResume.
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
        // Fetches the WifiEvent instance for this activity and title bar again before listening,
        // because another screen may have requested it in between.
        initWifi();
        registerReceiver(mReceiver, initFilter());
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is only live while the screen is
        // in the foreground.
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
        super.onRestart();
        active = true;
        // A reconnection check runs only when TCP is down, but the hub icon is switched to its
        // connecting image either way.
        if(!wifiEvent.isTCPConnect()){
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 500 ms throttle timer and any pending unlock timer. During_time is created in
        // onCreate, so it is non-null here.
        During_time.cancel();
        setPre_timerCancel();
    }
    /**
     * Routes hub and cloud broadcasts to title bar updates, connection checks and a redraw of the
     * controls.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {
                titleBar.uploadStatus(false,true);
            }else if("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));
            }else if("BROADCAST_AWS_HUB_VISION".equals(action)) {
                String version = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                titleBar.checkHubVersion(version);
            }else if("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {
                LOG.i(TAG,TAG+" BROADCAST_AWS_CMD_UPLOAD");
                // Hub status came through AWS, so the progress dialog closes. The unlock timer is
                // cancelled because upload_ui clears lock itself.
                titleBar.dis_preDia();setPre_timerCancel();
                try {
                    upload_ui();
                }catch (Exception e){
                    LOG.i(TAG,TAG+" BROADCAST_AWS_CMD_UPLOAD error");
                }
                titleBar.Change_hub_image();
            }else if("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                CheckConnectFromAwsDisconnect();
            }else if("BROADCAST_AWS_CONNECTED".equals(action)){
                LOG.i(TAG,TAG+" CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect()+",active:"+active);
                LOG.i(TAG,TAG+" ReConnectFlag:"+structState.getReConnectFlag()+",AwsConnectingFlag:"+structState.getAwsConnectingFlag());
                checkAWS();
            }else if("BROADCAST_TCP_CONNECTED".equals(action)){
                checkTCP();
            }else if("BROADCAST_AWS_HUB_STATE_RESET".equals(action)){
                // The AWS state is marked disconnected even when the screen is hidden. The
                // reconnection check runs only when it is visible.
                wifiEvent.setAWSConnectStateDisconnect();
                if(!active){return;}
                CheckConnectFromAwsDisconnect();
            }
        }
    };
    /**
     * Order matters here. titleBar must exist before initWifi, which passes it to WifiEvent.
     * initWifi must run before initCV, which registers the TCP listener on wifiEvent. initView
     * must run before initCV, which attaches listeners to the views. init_pre_timer runs last and
     * starts the 6-second unlock fallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_wheel);
        titleBar = new TitleBar(this,TitleBarNumOfPage.getCUSTOMCOLOR());
        activity = this;
        handler = new MyHandler();
        //save data
        structState = StructState.getStructState();
        structdisplay = Structdisplay.getStructdisplay();
        active = true;
        initWifi();

        //findView
        initView();
        //init something
        initCV();
        initTime();
        CheckConnect();
        init_pre_timer();
    }
    public void initWifi(){
        wifiEvent = WifiEvent.getInstance(activity,titleBar);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            color_wheel.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d("onWindowFocusChanged","color_wheel width:"
                                +color_wheel.getWidth()+" height:"+color_wheel.getHeight());
                    }
                });
            hasF = true;init();
            initdrawView(drawBarIcon(white_bar_bitmap, icon_bitmap.getHeight() / 2,white_bar_bitmap.getHeight() / 2),white_bar);
            initdrawView(drawBarIcon(brightness_bar_bitmap,icon_bitmap.getHeight() / 2,brightness_bar_bitmap.getHeight() / 2),brightness_bar);
            // With no TCP link, the brightness thumb goes to the far end. setbrightUIchange clamps
            // 1000 to bright_top.
            if(!wifiEvent.isTCPConnect()){setbrightUIchange(1000);}
            // Restores stored positions over the defaults drawn just above.
            upload_ui();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back always returns to MainMenu and finishes this screen; the key is still passed on
            // to super.
            setIntent(MainMenu.class);
        }
        return super.onKeyDown(keyCode,  event);
    }
    /**
     * Decodes all bitmaps again and scales them to the current view. The wheel factor is view
     * height over bitmap height: a 900 px view with a 600 px image gives 1.5. Bars are scaled so
     * their width equals the scaled wheel width, and the thumb is resized as needed. Finally the
     * thumb limits, wheel centre and radius are computed, and the ring is tinted.
     */
    private void init(){
        color_wheel_bitmap = BitmapFactory.decodeResource(getResources() , R.drawable.ool_color_wheel6);
        color_wheel_bitmap_src = BitmapFactory.decodeResource(getResources() , R.drawable.ool_color_wheel6);
        icon_bitmap = BitmapFactory.decodeResource(getResources() , R.drawable.ool_bar_switch);
        icon_bitmap_src = BitmapFactory.decodeResource(getResources() , R.drawable.ool_bar_switch);
            white_bar_bitmap = BitmapFactory.decodeResource(getResources() , R.drawable.ool_bar_white);
            brightness_bar_bitmap = BitmapFactory.decodeResource(getResources() , R.drawable.ool_bar_brightness);

        Matrix matrix = new Matrix();
        matrix.postScale(color_wheel.getHeight() * 1.0f / color_wheel_bitmap.getHeight() * 1.0f
                        , color_wheel.getHeight() * 1.0f / color_wheel_bitmap.getHeight() * 1.0f);
        color_wheel_bitmap = Bitmap.createBitmap(color_wheel_bitmap, 0
                , 0, color_wheel_bitmap.getWidth(), color_wheel_bitmap.getHeight(), matrix, true);

        Matrix bar_matrix = new Matrix();
        bar_matrix.postScale(color_wheel_bitmap.getWidth() * 1.0f / white_bar_bitmap.getWidth() * 1.0f
                        , color_wheel_bitmap.getWidth() * 1.0f / white_bar_bitmap.getWidth() * 1.0f);
        white_bar_bitmap = Bitmap.createBitmap(white_bar_bitmap, 0
                , 0, white_bar_bitmap.getWidth(), white_bar_bitmap.getHeight(), bar_matrix, true);
        brightness_bar_bitmap = Bitmap.createBitmap(brightness_bar_bitmap, 0
                , 0, brightness_bar_bitmap.getWidth(), brightness_bar_bitmap.getHeight(), bar_matrix, true);

        //Draw switch vertical direction
                if(white_bar_bitmap.getHeight() > icon_bitmap.getHeight()){
                    Matrix icon_matrix = new Matrix();
                    icon_matrix.postScale(white_bar_bitmap.getHeight() * 1.0f / icon_bitmap.getWidth() * 1.0f
                            , white_bar_bitmap.getHeight() * 1.0f / icon_bitmap.getWidth() * 1.0f);
                    icon_bitmap = Bitmap.createBitmap(icon_bitmap, 0
                        , 0, icon_bitmap.getWidth(), icon_bitmap.getHeight(), icon_matrix, true);
                }

        //scale switch with the same factor as the color wheel
        icon_bitmap = Bitmap.createBitmap(icon_bitmap, 0
                , 0, icon_bitmap.getWidth(), icon_bitmap.getHeight(), matrix, true);

            // Each bar is drawn into a canvas as tall as the thumb, offset by the height
            // difference over two. A 40 px bar under an 80 px thumb sits at y 20, so the thumb can
            // be drawn centred on the bar.
            Bitmap create_bitmap_white = Bitmap.createBitmap(white_bar_bitmap.getWidth(), icon_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas_color_white = new Canvas(create_bitmap_white);
                canvas_color_white.drawBitmap(white_bar_bitmap, 0, 0 + (icon_bitmap.getHeight() / 2 - white_bar_bitmap.getHeight() / 2), null);
                white_bar_bitmap = create_bitmap_white;
            Bitmap create_bitmap_brightly = Bitmap.createBitmap(brightness_bar_bitmap.getWidth(), icon_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas_color_brightly = new Canvas(create_bitmap_brightly);
                canvas_color_brightly.drawBitmap(brightness_bar_bitmap, 0, 0 + (icon_bitmap.getHeight() / 2 - brightness_bar_bitmap.getHeight() / 2), null);
                brightness_bar_bitmap = create_bitmap_brightly;

        //setting brightly
        bright_bottom = icon_bitmap.getWidth()/2f;
        bright_top = brightness_bar_bitmap.getWidth()-icon_bitmap.getWidth()/2f;
        bright_interval = (bright_top - bright_bottom)/100;
        LOG.i(Structdisplay.getTimeStamp()+TAG,"init:"+bright_bottom+","+bright_top+","+bright_interval);
        //save data
        wheel_width = color_wheel_bitmap_src.getWidth();
        wheel_high = color_wheel_bitmap_src.getHeight();
        white_width = white_bar_bitmap.getWidth();
        bright_width = white_bar_bitmap.getWidth();

        //ColorRing setting parameter
        int mColor_wheel_x = wheel_width/2;
        int mColor_wheel_y = wheel_high/2;
        // The active radius is the centre x times 1.635 over 1.865. A 600 px source gives a centre
        // at 300 and a radius of about 263.0.
        double new_range = (mColor_wheel_x*1.635)/1.865;
        circle_heart_x = mColor_wheel_x;
        circle_heart_y = mColor_wheel_y;
        circle_range = new_range;
        LOG.i(Structdisplay.getTimeStamp()+TAG,",circle_heart_x:"+mColor_wheel_x+",circle_heart_y"+mColor_wheel_y+",Range"+new_range);
        ChangeColorRing(Color_temperature);
    }
    /*****************init*****************/
    private void initView(){
        color_wheel =findViewById(R.id.color_wheel);
        white_bar = findViewById(R.id.white_bar);
        brightness_bar = findViewById(R.id.brightness_bar);
            test_color =findViewById(R.id.test_color);
        //layout
        paiting_curvel = findViewById(R.id.paiting_curvel);
    }
    /**
     * Does nothing while hidden. WifiEvent decides which callback to call: one opens the Wi-Fi
     * setup screen, the other refreshes the hub icon.
     */
    public void CheckConnectFromAwsDisconnect(){
        if(!active){return;}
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
     * Starts the given activity, finishes this one and turns off the transition animation, so
     * every navigation here replaces the screen.
     */
    public void setIntent(Class c){
        Intent intent = new Intent();
        intent.setClass(activity, c);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
    private void setbrightUIchange(final int bright){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Matrix inverse = new Matrix();
                brightness_bar.getImageMatrix().invert(inverse);
                Bitmap bitmap = ((BitmapDrawable) brightness_bar.getDrawable()).getBitmap();
                // The argument is a value from 0 to 100. A position past the bar's end is clamped
                // to bright_top. For example, 1000 from onWindowFocusChanged moves the thumb to the
                // far end.
                int bright_x = (int)(bright*bright_interval+bright_bottom);
                if(bright == 0){bright_x = (int)bright_bottom;}
                if(bright_x > bright_top){bright_x = (int)bright_top;}
                // The stored percentage is relative to bright_width. A thumb at 960 on a 1000 px
                // width stores 96.
                structdisplay.setColor_brightness_bar_x((int) ((bright_x / (float)bright_width) * 100.0));
                Bitmap icon_center_bar_bitmap = drawBarIcon(brightness_bar_bitmap, bright_x, brightness_bar_bitmap.getHeight() / 2);
                initdrawView(icon_center_bar_bitmap, brightness_bar);
            }
        });
    }
    /**
     * Redraws all three controls from Structdisplay on the UI thread, but only after init has run.
     * When all four stored positions are zero, that counts as no saved state: the bitmaps are
     * rebuilt and the thumbs reset. Otherwise the brightness thumb is restored, then either the
     * white thumb or the wheel marker. In every case the overlay is hidden and touches are
     * unlocked, and exceptions are ignored.
     */
    private void upload_ui(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleBar.Change_device_on_btn();
                try {
                    if (hasF) {
                        if (structdisplay.getColor_wheel_x() == 0 && structdisplay.getColor_wheel_y() == 0
                                && structdisplay.getColor_white_bar_x() == 0 && structdisplay.getColor_brightness_bar_x() == 0) {
                            init();
                            initdrawView(drawBarIcon(white_bar_bitmap, (icon_bitmap.getHeight() / 2), white_bar_bitmap.getHeight() / 2), white_bar);
                            initdrawView(drawBarIcon(brightness_bar_bitmap, (icon_bitmap.getHeight() / 2), brightness_bar_bitmap.getHeight() / 2), brightness_bar);
                            setbrightUIchange(0);
                        } else {
                            Bitmap bitmap_bright = ((BitmapDrawable) brightness_bar.getDrawable()).getBitmap();
                            // A percentage back to bar pixels: 50 of a 1000 px width gives x 500,
                            // which yields pre = (500 - 40) / 9.2 / 100 = 0.5 with the limits from
                            // init.
                            int bright_x = (int) ((float) (structdisplay.getColor_brightness_bar_x() * bright_width) / 100.0);
                            Bitmap icon_center_bar_bitmap_bright = drawBarIcon(brightness_bar_bitmap, bright_x, bitmap_bright.getHeight() / 2);
                            brightness_bar.setImageDrawable(new BitmapDrawable(getResources(), icon_center_bar_bitmap_bright));

                            pre = (float) ((bright_x - bright_bottom) / bright_interval / 100);
                            // A stored position left of bright_bottom would give a negative value,
                            // so it is floored at 0.
                            if(pre<=0){pre=0;}
                            // A nonzero white position wins over the wheel. The wheel branch needs
                            // both of its coordinates to be nonzero.
                            if (structdisplay.getColor_white_bar_x() != 0) {
                                Bitmap bitmap_white = ((BitmapDrawable) white_bar.getDrawable()).getBitmap();
                                int white_x = (int) ((float) (structdisplay.getColor_white_bar_x() * white_width) / 100.0);
                                Bitmap icon_origin_bar_bitmap_white = drawBarIcon(white_bar_bitmap, white_x, bitmap_white.getHeight() / 2);
                                white_bar.setImageDrawable(new BitmapDrawable(getResources(), icon_origin_bar_bitmap_white));
                                initdrawView(color_wheel_bitmap, color_wheel);
                                white_bool = true;
                            } else if (structdisplay.getColor_wheel_x() != 0 && structdisplay.getColor_wheel_y() != 0) {
                                // A percentage back to source pixels: 50 of a 600 px wheel gives
                                // 300.
                                int color_x = (int) ((float) (structdisplay.getColor_wheel_x() * wheel_width) / 100.0);
                                int color_y = (int) ((float) (structdisplay.getColor_wheel_y() * wheel_high) / 100.0);
                                try {
                                    color_wheel.setImageDrawable(new BitmapDrawable(getResources(), drawIcon(color_wheel_bitmap_src, color_x, color_y)));
                                } catch (Exception e) {
                                }
                                initdrawView(white_bar_bitmap, white_bar);
                                white_bool = false;
                            }
                        }
                        // The ring takes the last sent colour, which sendBle stored as R, G and B.
                        ChangeColorRing(Color.rgb(structdisplay.getR(), structdisplay.getG(), structdisplay.getB()));
                    }
                } catch (Exception e) {}
                paiting_curvel.setVisibility(View.INVISIBLE);
                lock = false;
            }
        });
    }
    /**
     * Returns a new ARGB bitmap holding the given wheel with the unscaled marker centred on x and
     * y. x and y are in the wheel bitmap's pixels.
     */
    private Bitmap drawIcon(Bitmap color_wheel_bt, int x,int y){
        try {
            LOG.i(TAG, "drawIcon:x,y:" + x + "," + y);
            Bitmap create_bt = Bitmap.createBitmap(color_wheel_bt.getWidth(), color_wheel_bt.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(create_bt);
            canvas.drawBitmap(color_wheel_bt, 0, 0, null);
            canvas.drawBitmap(icon_bitmap_src, x - (icon_bitmap_src.getWidth() / 2), y - (icon_bitmap_src.getHeight() / 2), null);
            return create_bt;
        }catch (Exception e){
            LOG.i(TAG,"drawIcon,"+e.getMessage());
            while (!(hasF)){}
            Bitmap create_bt = Bitmap.createBitmap(color_wheel_bt.getWidth(), color_wheel_bt.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(create_bt);
            canvas.drawBitmap(color_wheel_bt, 0, 0, null);
            canvas.drawBitmap(icon_bitmap_src, x - (icon_bitmap_src.getWidth() / 2), y - (icon_bitmap_src.getHeight() / 2), null);
            return create_bt;
        }
    }
    /**
     * Copies the bar and draws the thumb in one of three ways: at the left edge when x is 0 or
     * less; right-aligned to bright_width when x is within half a thumb of it; otherwise centred
     * on x. With bright_width 1000 and an 80 px thumb, x 990 draws it at 920. Returns null if
     * drawing throws.
     */
    private Bitmap drawBarIcon(Bitmap color_bt, int x,int y){
        try {
            Bitmap create_bt = Bitmap.createBitmap(color_bt.getWidth(), color_bt.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(create_bt);
            canvas.drawBitmap(color_bt, 0, 0, null);
            if (x <= 0) {
                canvas.drawBitmap(icon_bitmap, 0, y - (icon_bitmap.getHeight() / 2), null);//起始點
            } else if(x >=(bright_width-(icon_bitmap.getWidth()/2))) {
                canvas.drawBitmap(icon_bitmap, bright_width - (icon_bitmap.getWidth()), y - (icon_bitmap.getHeight() / 2), null);//尾端
            }else {
                canvas.drawBitmap(icon_bitmap, x - (icon_bitmap.getWidth() / 2), y - (icon_bitmap.getHeight() / 2), null);//中途
            }
            return create_bt;
        }catch (Exception e){
            LOG.i(TAG,"drawBarIcon,"+e.getMessage());
            return null;
        }
    }
    private void ChangeColorRing(final int color_temperature){
        LOG.w(TAG,"ChangeColorRing:"+String.valueOf(color_temperature));
        // The wheel's background must be a GradientDrawable. Its fill colour shows the current
        // choice around the wheel.
        GradientDrawable color_wheel_color = (GradientDrawable) color_wheel.getBackground() ;
        color_wheel_color.setColor(color_temperature);
    }
    private void initdrawView(Bitmap color_wheel_bitmap_t,ImageView wheel){
        wheel.setImageDrawable(new BitmapDrawable(getResources(), color_wheel_bitmap_t));
    }
    /**********************************************/
    private static BigDecimal truncateDecimal(double x, int numberofDecimals)
    {
        if ( x > 0) {
            return new BigDecimal(String.valueOf(x)).
                    setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }
    private void initCV(){
        // Picks a wheel colour. The touch is mapped to source pixels, pulled inside the circle,
        // and the pixel is read and stored as a percentage. The colour is then rebuilt with
        // brightness pre and sent. The return value is false while locked, so the event is not
        // consumed.
        ImageView.OnTouchListener color_wheel_v_touch = new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (!lock) {
                    float[] offXY = new float[2];
                    offXY[0] = event.getX();
                    offXY[1] = event.getY();
                    Matrix matrix = new Matrix();
                    ImageView imageView = (ImageView) v;
                    // Inverting the ImageView's image matrix maps view coordinates to pixels of
                    // the drawable's bitmap.
                    imageView.getImageMatrix().invert(matrix);
                    matrix.mapPoints(offXY);
                    int x = (int) offXY[0];
                    int y = (int) offXY[1];
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // Clamps into the bitmap so the pixel reads below stay in bounds.
                    if (x < 0) {x = 0;} else if (x > bitmap.getWidth() - 1) {x = bitmap.getWidth() - 1;}
                    if (y < 0) {y = 0;} else if (y > bitmap.getHeight() - 1) {y = bitmap.getHeight() - 1;}
                    //Detection range
                    double distance = Math.sqrt(Math.pow((circle_heart_x- x), 2) + Math.pow((circle_heart_y- y), 2));
                    LOG.i(Structdisplay.getTimeStamp() + TAG, "圓心w:" + circle_heart_x + ",h:" + circle_heart_y + '\n' + "範圍:" + circle_range + '\n' + "(x = " + x + ",y = " + y + ")" + '\n' + "與圓心距離:" + distance);
                    if (distance >= circle_range) {
                        double angle = Math.toDegrees(Math.atan2(y - circle_heart_y, x - circle_heart_x)) + 180;
                        // Snap a touch outside circle_range back onto the circle, at the same
                        // angle as the touch. Adding 180 degrees and negating cos and sin cancel
                        // out, so the result is centre + range * (cos, sin) of the original
                        // direction.
                        x = Integer.valueOf(truncateDecimal(-Math.cos(Math.toRadians(angle)) * circle_range + circle_heart_x, 0).intValue());
                        y = Integer.valueOf(truncateDecimal(-Math.sin(Math.toRadians(angle)) * circle_range + circle_heart_y, 0).intValue());
                    }
                    int pixel;
                    try {
                        // Reads from the unscaled wheel. A pure black RGB, whatever its alpha, or
                        // an exception makes it read the scaled copy at the same point instead.
                        pixel = color_wheel_bitmap_src.getPixel(x, y);
                        if (Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel) && Color.green(pixel) == 0) {
                            pixel = color_wheel_bitmap.getPixel(x, y);
                            LOG.i(TAG, "color_wheel_bitmap(" + x + "," + y + ")=R:" + Color.red(pixel) + "G:" + Color.green(pixel) + "B:" + Color.blue(pixel));
                        }
                    } catch (Exception e) {
                        pixel = color_wheel_bitmap.getPixel(x, y);
                    }
                    // A pixel equal to 0 is fully transparent black, outside the painted wheel.
                    // The event is consumed with no change.
                    if (pixel == 0) {
                        return true;
                    }
                    // Stored as percent of the source size: x 300 of 600 gives 50.
                    structdisplay.setColor_wheel_x((int) ((float) x /wheel_width * 100.0));
                    structdisplay.setColor_wheel_y((int) ((float) y /wheel_high * 100.0));
                    //Canvas
                    final int iconX = x;
                    final int iconY = y;
                    // A wheel choice clears the white bar position, so upload_ui will restore the
                    // wheel and not the white thumb.
                    structdisplay.setColor_white_bar_x(0);
                    // On press the plain wheel is shown. Moves and release draw the marker at the
                    // chosen point.
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {//按下以外皆會觸發
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    color_wheel.setImageDrawable(new BitmapDrawable(getResources(), drawIcon(color_wheel_bitmap_src, iconX, iconY)));
                                    color_wheel.setVisibility(View.VISIBLE);
                                    LOG.i(TAG, "color_wheel drawIcon: " + event.getAction());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {//先觸發
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initdrawView(color_wheel_bitmap_src, color_wheel);
                                color_wheel.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    initdrawView(white_bar_bitmap, white_bar);
                    white_bool = false;
                    //end canvas
                    RGB = pixel;
                    final float hsv[] = new float[3];
                    Color.RGBToHSV(Color.red(RGB), Color.green(RGB), Color.blue(RGB), hsv);
                    //hsv count Hue Saturation V
                    LOG.v(TAG, "Hue" + String.valueOf(hsv[0]));
                    HUE = hsv[0];
                    Saturation = hsv[1];
                    hsv[2] = pre;
                    RGB = Color.HSVToColor(hsv);
                    Boolean isUp = false;
                    // Every event tries a throttled send. Press and release also force an
                    // immediate send, so the final colour always goes out.
                    sendBle(RGB, isUp);
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                        isUp = true;
                        sendBle(RGB, isUp);
                    } else {
                        isUp = false;
                    }
                    LOG.i(TAG, "" + event.getAction());
                    ChangeColorRing(RGB);
                    return true;
                } else {
                    return false;
                }
            }
        };color_wheel.setOnTouchListener(color_wheel_v_touch);
        // Picks a white shade from the middle row of the white bar. It makes the white bar active,
        // clears the wheel's hue, saturation and stored position, and sends the pixel colour.
        ImageView.OnTouchListener white_bar_touch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    if (!lock) {
                        float[] offXY = new float[2];
                        offXY[0] = event.getX();
                        offXY[1] = event.getY();
                        Matrix matrix = new Matrix();
                        ImageView imageView = (ImageView) v;
                        imageView.getImageMatrix().invert(matrix);
                        matrix.mapPoints(offXY);
                        int x = (int) offXY[0], y = (int) offXY[1];
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        // Keeps the thumb fully on the bar: x stays between half a thumb from each
                        // end.
                        if (x < icon_bitmap.getWidth() / 2) {
                            x = icon_bitmap.getWidth() / 2;
                        } else if (x > bitmap.getWidth() - (icon_bitmap.getWidth() / 2)) {
                            x = bitmap.getWidth() - (icon_bitmap.getWidth() / 2);
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y > bitmap.getHeight() - 1) {
                            y = bitmap.getHeight() - 1;
                        }
                        // The colour is always read from the middle row, whatever row was touched.
                        y = bitmap.getHeight() / 2;
                        int pixel = white_bar_bitmap.getPixel(x, y);
                        Color_temperature = ColorUtils.compositeColors(pixel, 0xffffffff);//RGB
                        final int iconX = x;
                        final int iconY = y;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                white_bar.setImageDrawable(new BitmapDrawable(getResources(), drawBarIcon(white_bar_bitmap, iconX, iconY)));
                                initdrawView(color_wheel_bitmap_src, color_wheel);
                            }
                        });
                        white_bool = true;
                        RGB = 0;
                        // With hue and saturation at 0, a later brightness touch produces a grey
                        // at value pre.
                        HUE = 0;
                        Saturation = 0;
                        // The raw bar pixel, alpha included, is what gets sent and shown on the
                        // ring.
                        Color_temperature = pixel;
                        // Wheel coordinates of 0 are what upload_ui reads as no wheel selection.
                        structdisplay.setColor_white_bar_x((int) (x / (float) white_width * 100.0));
                        structdisplay.setColor_wheel_x(0);
                        structdisplay.setColor_wheel_y(0);
                        Boolean isUp = false;
                        sendBle(Color_temperature, isUp);
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                            isUp = true;
                            sendBle(Color_temperature, isUp);
                        } else {
                            isUp = false;
                        }
                        ChangeColorRing(Color_temperature);
                        return true;
                    } else {
                        return false;
                    }
            }
        };white_bar.setOnTouchListener(white_bar_touch);
        //----------------------------------------------------------------------//
        ImageView.OnTouchListener brightness_bar_touch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!lock){
                float[] offXY = new float[2];
                offXY[0] = event.getX();
                offXY[1] = event.getY();
                Matrix matrix = new Matrix();
                ImageView imageView = (ImageView) v;
                imageView.getImageMatrix().invert(matrix);
                matrix.mapPoints(offXY);
                int x = (int) offXY[0],y = (int) offXY[1];
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // The same end clamp as the white bar, so x stays within the thumb-centre range
                // bright_bottom to bright_top.
                if (x < icon_bitmap.getWidth() /2) {x = icon_bitmap.getWidth() /2;}
                else if (x > bitmap.getWidth() - (icon_bitmap.getWidth() / 2)) {x = bitmap.getWidth() - (icon_bitmap.getWidth() / 2);}
                y = bitmap.getHeight() / 2;
                int pixel = brightness_bar_bitmap.getPixel(x, y);
                float hsv_brightly[] = new float[3];Color.RGBToHSV(Color.red(pixel), Color.green(pixel), Color.blue(pixel), hsv_brightly);
                float value_brightly = hsv_brightly[2];//V
                brightness_bar.setImageDrawable(new BitmapDrawable(getResources(),drawBarIcon(brightness_bar_bitmap, x, bitmap.getHeight() / 2)));
                // Leaving white mode puts the marker at the wheel centre and stores it as about 50
                // percent each way; a 600 px source gives 300 and then 50.
                if (white_bool){
                    try {
                        color_wheel.setImageDrawable(new BitmapDrawable(getResources(), drawIcon(color_wheel_bitmap_src, (int) (color_wheel_bitmap_src.getWidth()/2), (int) (color_wheel_bitmap_src.getHeight()/2))));
                    }catch (Exception e){}
                    RGB = Color.rgb(255, 255, 255);
                    int mColor_wheel_x = (int) (color_wheel_bitmap_src.getWidth()/2);
                    int mColor_wheel_y = (int) (color_wheel_bitmap_src.getHeight()/2);
                    structdisplay.setColor_wheel_x((int) ((float) mColor_wheel_x/wheel_width * 100.0));
                    structdisplay.setColor_wheel_y((int) ((float) mColor_wheel_y/wheel_high * 100.0));
                    structdisplay.setColor_white_bar_x(0);
                }
                structdisplay.setColor_brightness_bar_x((int)(x / (float)bright_width * 100.0));
                // The position becomes a value from 0 to 1: x 500 with bottom 40 and interval 9.2
                // gives 0.5, and x at bright_top gives 1.0.
                float new_pre = (float) ((x - bright_bottom) / bright_interval / 100);
                if(new_pre<=0){
                    LOG.i(Structdisplay.getTimeStamp() + TAG, "V:"+pre);new_pre=0;
                }
                if(new_pre!=pre){
                    LOG.i(Structdisplay.getTimeStamp() + TAG, "V:"+pre);
                }
                pre = new_pre;
                // RGBToHSV fills hsv, but all three slots are then replaced, so the colour depends
                // only on HUE, Saturation and pre.
                float hsv[] = new float[3];Color.RGBToHSV(Color.red(RGB), Color.green(RGB), Color.blue(RGB), hsv);//hsv count Hue Saturation V
                LOG.v(TAG, "Hue"+String.valueOf(HUE));
                hsv[0] = HUE;hsv[1] = Saturation;hsv[2] = pre;
                RGB = Color.HSVToColor(hsv);
                // The white bar is shown without its thumb, because brightness now applies to the
                // wheel colour.
                initdrawView(white_bar_bitmap,white_bar);
                white_bool = false;
                Boolean isUp = false;
                sendBle(RGB,isUp);
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN){
                    isUp = true;
                    sendBle(RGB,isUp);
                }else {
                    isUp = false;
                }
                ChangeColorRing(RGB);
                return true;
            }else {
                return false;
            }
        }
        };brightness_bar.setOnTouchListener(brightness_bar_touch);
        // Hub replies go to TcpMessage. A new connection starts the password handshake; a lost one
        // shows a toast, stops reconnect attempts and checks the status again.
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, final String message) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }
            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                titleBar.Change_hub_image();
                try {
                    if (isConnectedNow) {
                        LOG.i(Structdisplay.getTimeStamp() + TAG, "已連線");
                        Tcp_Password();
                    } else {
                        LOG.i(Structdisplay.getTimeStamp() + TAG, "斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        wifiEvent.stopReConnect();
                        checkTCP();
                    }
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp() + TAG, "StatusChanged Crash" + '\n' + e.getMessage());
                }
            }
        };wifiEvent.setTcpListener(tcpListener);

        // Must be assigned before set_error_Dia runs, since that method attaches the field's
        // current value to the OK button. The button only acts while the dialog is showing: it
        // closes the dialog, opens the hub connection screen and resets StructState.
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
        };tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);

    }
    /**
     * Sends colour c to the hub. up true sends at once and clears the throttle flag. up false
     * sends only if the 500 ms timer has set the flag since the last send, and also marks the
     * device on. Both paths store c's R, G and B. AWS is preferred, then TCP; with neither link up
     * nothing is sent.
     */
    private void sendBle(int c,Boolean up) {
        test_color.setBackgroundColor(c);
        if (up) {
            // The TCP command is a fixed hex prefix followed by two hex digits each for R, G, B,
            // wheel x%, wheel y%, white% and brightness%. Red with the wheel at 50,50, white 0 and
            // brightness 96 appends FF0000 32 32 00 60.
            String str_cmd = "0B00AA000003" + String.format("%02X", Color.red(c) & 0xFF) + String.format("%02X",  Color.green(c) & 0xFF) + String.format("%02X", Color.blue(c) & 0xFF)
                    + String.format("%02X", structdisplay.getColor_wheel_x()&0xFF) + String.format("%02X", structdisplay.getColor_wheel_y()&0xFF)
                    + String.format("%02X", structdisplay.getColor_white_bar_x()&0xFF) + String.format("%02X", structdisplay.getColor_brightness_bar_x()&0xFF);
            LOG.i(Structdisplay.getTimeStamp() + TAG, String.format("%02X", Color.red(c) & 0xFF) + String.format("%02X",  Color.green(c) & 0xFF) + String.format("%02X", Color.blue(c) & 0xFF));
            structdisplay.setR(Color.red(c));structdisplay.setG(Color.green(c));structdisplay.setB(Color.blue(c));
            if(wifiEvent.getAWSisConnect()){
                // The AWS path passes 3 and "7" and not the command string. The byte command is
                // used only for TCP.
                WifiEvent.SentActionUpawsControl(3,"7");
            }else if(wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect()){
                WifiEvent.SentActionUpControl(hex2Byte(str_cmd));
            }
            sent_conm = false;
        } else {
            if (sent_conm) {
                String str_cmd = "0B00AA000003" + String.format("%02X", Color.red(c) & 0xFF) + String.format("%02X",  Color.green(c) & 0xFF) + String.format("%02X", Color.blue(c) & 0xFF)
                        + String.format("%02X", structdisplay.getColor_wheel_x()&0xFF) + String.format("%02X", structdisplay.getColor_wheel_y()&0xFF)
                        + String.format("%02X", structdisplay.getColor_white_bar_x()&0xFF) + String.format("%02X", structdisplay.getColor_brightness_bar_x()&0xFF);
                LOG.i(Structdisplay.getTimeStamp() + TAG, String.format("%02X", Color.red(c) & 0xFF) + String.format("%02X",  Color.green(c) & 0xFF) + String.format("%02X", Color.blue(c) & 0xFF));
                structdisplay.setR(Color.red(c));structdisplay.setG(Color.green(c));structdisplay.setB(Color.blue(c));
                if(wifiEvent.getAWSisConnect()){
                    wifiEvent.publish(3,"7");
                }else if(wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect()){
                    WifiEvent.SentActionUpControl(hex2Byte(str_cmd));
                }
                sent_conm = false;
                structdisplay.setDevice_on(true);
                titleBar.Change_device_on_btn();
            }
        }
    }
    /**
     * Sends a hex command on a new thread, keeping its handle in TCPThread, which Tcp_setTime also
     * overwrites.
     */
    private void Tcp_challenge(final String cmd) {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiEvent.StraightSentControl(StringUtils.hex2Byte(cmd));
            }
        });TCPThread.start();
    }
    /**
     * Turns each pair of hex characters into a byte, so "0B00" gives 0x0B, 0x00, and "FF" gives
     * (byte) -1. An odd last character is dropped by the length halving, and non-hex text throws
     * NumberFormatException.
     */
    public byte[] hex2Byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
    /********************************************/
    private void setVolumeTimerCancel(){
        // Cancels and replaces ColorTimer. A null timer throws, and the exception is swallowed.
        try{
            ColorTimer.cancel();ColorTimer = new Timer();
        }catch (Exception e){}
    }
    /********************************************/
    private void setPre_timerCancel(){
        try{
            // Cancels the unlock timer and drops it. A later call finds null, and the resulting
            // exception is swallowed.
            pre_timer.cancel();pre_timer = null;
        }catch (Exception e){}
    }
    /**
     * Fallback unlock: if hub status has not arrived after 6 seconds, the overlay is hidden and
     * touches are allowed.
     */
    private void init_pre_timer(){
        pre_timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paiting_curvel.setVisibility(View.INVISIBLE);
                        lock = false;
                    }
                });
                // The task runs once. Cancelling its timer inside run stops the 30-second repeat.
                pre_timer.cancel();setPre_timerCancel();
            }
        };pre_timer.schedule(timerTask,6000,30000);
    }
    /********************************************/
    private void initTime(){
        // Re-arms sent_conm every 500 ms, starting 500 ms after creation, so a drag sends at most
        // about one throttled update per tick.
        During_time = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                sent_conm = true;
            }
        };During_time.schedule(timerTask,500,500);
    }
    //處理hub回傳的訊息
    private void TcpMessage(final String response){
        try {
            String cmd = response.substring(4, 8);//抓答案
            LOG.i(TAG, "srtt : "+response);
            if (cmd.contains("a601")) {
                titleBar.dis_preDia();
                if(!wifiEvent.getAWSisConnect()){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // split with limit 2 cuts at the first a601 only, so a[1] keeps
                            // everything after it, even if a601 appears again.
                            String[] a = response.split("a601", 2);
                            structdisplay.UploadHubStatus(a[1]);
                            LOG.i(Structdisplay.getTimeStamp()+TAG,a[1]);
                            if(handler!=null){
                                handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                            }
                        } catch (Exception e) {
                            LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                        }
                    }
                }).start();
                }
            } else {
                if(!wifiEvent.getAWSisConnect()){wifiEvent.connectToAWS();}
                LOG.i(TAG, "例外：" + response);}
        }catch (Exception e){
            LOG.e(Structdisplay.getTimeStamp()+TAG,"Message Crash"+'\n'+e.getMessage());
        }
    }
    /**
     * Created in onCreate on the main thread, so its messages run there. That lets the parsing
     * thread trigger upload_ui safely.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_UI:upload_ui();
                break;
            }
        }
    }
    /**
     * Reports TCP as the active link only when AWS is down, so AWS takes precedence in the title
     * bar.
     */
    private void checkTCP(){
        if(wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,false);
        }
    }
    private void checkAWS(){
        if(wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,false);
        }
    }
    /**
     * Checks both links only when the screen is visible and some network is available, and always
     * refreshes the hub icon when visible.
     */
    private void CheckConnect() {
        LOG.i(TAG,TAG+" CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect()+",active:"+active);
        LOG.i(TAG,TAG+" ReConnectFlag:"+structState.getReConnectFlag()+",AwsConnectingFlag:"+structState.getAwsConnectingFlag());
        if(!active){return;}
        if(wifiEvent.isConnectedWifiOrMobile()) {
            checkAWS();
            checkTCP();
        }
        titleBar.Change_hub_image();
    }
    public void show_tcp_error_Dia(){
        // Shown through runOnUiThread so it can be called from any thread. Failures such as a
        // finishing activity are swallowed.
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
    private void dis_tcp_error_Dia(){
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
     * Builds the error dialog: untitled, fullscreen, transparent background, centred and not
     * cancellable by back or an outside touch. requestFeature has to come before setContentView.
     * The OK button and text fields are rebound to this dialog's views.
     */
    private Dialog set_error_Dia(int text){
        Dialog Dia = new Dialog(activity);
        Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Dia.getWindow().setGravity(Gravity.CENTER);
        Dia.setCancelable(false);
        Dia.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = Dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = Dia.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(text);
        return Dia;
    }
    //password
    private void Tcp_Password() {
        // When WifiEvent's SSID check is true, the screen goes to Wi-Fi setup. Otherwise the clock
        // is sent and then the password request, each on its own thread.
        if(wifiEvent.isSSIDOOL()){setIntent(WiFiSetUp.class);}
        else{Tcp_setTime();Tcp_challenge(HubAgreement.getHub_askPassword());}
    }
    /**
     * Sends the phone's local time and UTC offset to the hub on a new thread. Hours come from
     * integer division of the offset in milliseconds; minutes come from tenths of an hour. For
     * +5:30, 19,800,000 ms gives 5 hours, and 19,800,000 / 360,000 = 55, so 55 % 10 * 6 gives 30.
     */
    private void Tcp_setTime(){
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone mTimeZone = TimeZone.getDefault();
                LOG.i(Structdisplay.getTimeStamp()+TAG,"timeZone:"+(float)(mTimeZone.getOffset(System.currentTimeMillis())*1.0f/360/10000));
                int timeZone = (int)(mTimeZone.getOffset(System.currentTimeMillis())/(1000*60*60));
                // For -3:30 this gives -35 % 10 = -5 and then -30; only the absolute value is
                // sent.
                int timeZone_min = (int)(float)(mTimeZone.getOffset(System.currentTimeMillis())*1.0f/360/1000%10*6);
                // 判斷是相對gmt的哪個時區
                LOG.i(Structdisplay.getTimeStamp()+TAG,"timeZone:"+timeZone+",timeZone_min:"+timeZone_min);

                // SimpleDateFormat uses the default time zone, so these fields are local
                // wall-clock time.
                SimpleDateFormat sdf = new SimpleDateFormat("HH");
                SimpleDateFormat sdf_min = new SimpleDateFormat("mm");
                SimpleDateFormat sdf_s = new SimpleDateFormat("ss");
                java.util.Date currentTime = new Date(System.currentTimeMillis());
                String system_time_hr = sdf.format(currentTime);
                String system_time_min = sdf_min.format(currentTime);
                String system_time_ss = sdf_s.format(currentTime);
                LOG.i(Structdisplay.getTimeStamp()+TAG,"NOW："+system_time_hr+":"+system_time_min+":"+system_time_ss);
                // The command is this prefix, then hours, minutes and seconds, a sign byte,
                // absolute hours, absolute minutes and a trailing 00, each as two hex digits. At
                // 14:05:09 in +5:30 the tail is 0E0509 00 05 1E 00.
                String cmd = "0B00AA0000E1";

                cmd += String.format("%02X", Integer.valueOf(system_time_hr) & 0xFF);
                cmd += String.format("%02X", Integer.valueOf(system_time_min) & 0xFF);
                cmd += String.format("%02X", Integer.valueOf(system_time_ss) & 0xFF);

                if(timeZone <0){
                    cmd +=  String.format("%02X", 1);//0:+,1:-
                }else {
                    cmd +=  String.format("%02X", 0);//0:+,1:-
                }
                cmd +=  String.format("%02X", Math.abs(timeZone) & 0xFF);
                //+5 = 00 05  -5 = 01 05

                cmd +=  String.format("%02X", Math.abs(timeZone_min) & 0xFF);//min

                cmd +=  "00";

                WifiEvent.SentControl(cmd);
            }
        });TCPThread.start();
    }
}
