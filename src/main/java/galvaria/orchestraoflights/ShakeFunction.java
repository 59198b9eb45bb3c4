/*
 * Turns a strong phone shake into a random lighting command for a hub, plays a short sound, and
 * keeps the hub connection status shown in the title bar. A shake reported by ShakeListener goes
 * to sendBle, which picks a random theme and effect, stores them in the shared Structdisplay
 * singleton, and sends them by AWS publish or by a TCP command thread, whichever link is up. A
 * one-second Timer reopens the sent_conm gate, so shakes between ticks are ignored. Broadcasts
 * registered while resumed, and TCPListener callbacks, drive the connection checks. A TCP
 * reconnect sends the local time and a password request, and hub status replies reach the UI
 * through MyHandler.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import ShakeMeFolder.ShakeListener;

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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ShakeFunction extends AppCompatActivity implements SoundPool.OnLoadCompleteListener {

    /**
     * Message code posted from the TcpMessage worker thread, so that MyHandler refreshes the
     * device-on button on the main thread.
     */
    private static final int MESSAGE_UPDATE_UI = 0X001;

    private String TAG = "ShakeMe";

    private ImageView img_demo;

    /**
     * Always this activity, assigned in onCreate before initWifi needs it as the context for
     * WifiEvent and the error dialog.
     */
    private Activity activity;
    private MediaPlayer mp;
    /**
     * Repeating timer from initTime that reopens sent_conm. It is cancelled in onDestroy.
     */
    private Timer During_time;

    private ShakeListener mShakeListener = null;

    private MediaPlayer.OnPreparedListener mp_prepareCb;
    private MediaPlayer.OnCompletionListener mp_completeCb;

    private TCPListener tcpListener;
    private MyHandler handler;
    private TitleBar titleBar;
    private WifiEvent wifiEvent;
    private Thread TCPThread;

    private ImageView dia_error_ok_btn;
    private TextView dia_error_text;
    private View.OnClickListener dia_error_ok_btn_cv;
    private Dialog tcp_error_Dia;

    /**
     * Last speed reported by ShakeListener. Only values above 2000 send a command.
     */
    private int SHAKE_ME_SPEED =0;
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();

    /**
     * Colour constants read only by GetColor.
     */
    private int CR_RED = Color.rgb(255,0,0);
    private int CR_ORANGE = Color.rgb(255,128,0);
    private int CR_GREEN = Color.rgb(0,255,0);
    private int CR_BLUE = Color.rgb(0,0,255);
    private int CR_PURPLE = Color.rgb(255,0,255);
    private int CR_YELLOW = Color.rgb(255,255,0);
    private int CR_WHITE = Color.rgb(255,255,255);
    private int CR_TEAL =Color.rgb(0,191,235);
    private int CR_PINK =Color.rgb(255,20,147);

    private int CUSTOM_EDIT_COLOR_WARM = Color.rgb(198, 176, 20);
    private int CUSTOM_EDIT_COLOR_COOL = Color.rgb(255,255,255);

    /**
     * Send gate: cleared after a shake sends a command and set back to true on every timer tick.
     */
    private boolean sent_conm =true;
    /**
     * True from onCreate/onStart/onRestart until onStop. The connection checks return early while
     * false, so a stopped screen neither navigates nor redraws.
     */
    private boolean active = false;

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

    }

    /**
     * Dispatches hub and connection broadcasts by action string. It is registered in onResume and
     * unregistered in onPause, so it only hears them while in the foreground.
     */
    private final  BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)){
                    titleBar.uploadStatus(false,true);
            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)){
                    titleBar.show_password_Dia();
                    titleBar.SETToast(getString(R.string.hub_password_error));
            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)){
                    String version = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                    titleBar.checkHubVersion(version);
            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                    CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)){
                    // A command upload closes the title bar's pending dialog before refreshing the
                    // device button and hub image.
                    titleBar.dis_preDia();
                    upload_ui();
                    titleBar.Change_hub_image();
            } else if ("BROADCAST_AWS_CONNECTED".equals(action)){
                    checkAWS();
            } else if ("BROADCAST_TCP_CONNECTED".equals(action)){
                    checkTCP();
            } else if ("BROADCAST_AWS_HUB_STATE_RESET".equals(action)){
                    // The AWS state is marked disconnected even when the screen is stopped. Only
                    // the follow-up check is skipped.
                    wifiEvent.setAWSConnectStateDisconnect();
                    if (!active){
                        return;
                    }
                    CheckConnectFromAwsDisconnect();
                }
            }
        };

       /**
        * Builds a new filter each time with exactly the eight actions mReceiver handles.
        */
       private static IntentFilter initFilter(){
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_AWS_PASSWORD_PASS");
            filter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
            filter.addAction("BROADCAST_AWS_HUB_VISION");
            filter.addAction("BROADCAST_AWS_DISCONNECTED");
            filter.addAction("BROADCAST_AWS_CMD_UPLOAD");
            filter.addAction("BROADCAST_AWS_CONNECTED");
            filter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
            filter.addAction("BROADCAST_TCP_CONNECTED");
            return filter;
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the wifiEvent reference before the receiver is registered, so broadcast
        // handlers use it.
        initWifi();
        registerReceiver(mReceiver,initFilter());
    }

    @Override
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
        super.onRestart();
        active =true;
        // On return, CheckConnect runs only without a TCP link. The connecting image set
        // afterwards replaces whatever image CheckConnect drew.
        if (!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake_function);
        // The title bar is created first because initWifi, the listeners and CheckConnect all use
        // it.
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSHAKE());
        activity=this;
        handler = new MyHandler();
        active = true;
        initWifi();
        initShake();
        // _initMpBtn must run before _initMp, which hands its callback fields to the player. In
        // the other order they would still be null.
        _initMpBtn();
        _initMp();
        // Built after initShake, because the dialog's OK button takes dia_error_ok_btn_cv, which
        // initShake creates.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
        initTime();
        CheckConnect();
    }

    public void initWifi(){
        wifiEvent = WifiEvent.getInstance(activity,titleBar);
    }

    /**
     * Created on the main thread in onCreate, so handleMessage runs there. Codes other than
     * MESSAGE_UPDATE_UI are ignored.
     */
    private class MyHandler extends Handler {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_UI:
                    upload_ui();
                    break;
            }
        }
    }

    /**
     * Overload taking a Class, not Activity.setIntent(Intent). It starts the target, finishes this
     * screen and turns off the transition animation.
     */
    public void setIntent(Class c){
        Intent intent = new Intent();
        intent.setClass(activity,c);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0,0);
    }

    /**
     * Does nothing while stopped. Otherwise WifiEvent decides between sending the user to
     * WiFiSetUp and just redrawing the hub image.
     */
    public void CheckConnectFromAwsDisconnect(){
        if (!active){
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


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops shake detection, stops the timer from reopening the gate, and frees the player's
        // native resources.
        unregisterListener();
        During_time.cancel();
        mp.release();
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {

        // Back opens MainMenu and finishes this screen. The key is still passed to super, and
        // super's result is returned.
        if(KeyCode == KeyEvent.KEYCODE_BACK) {
            setIntent(MainMenu.class);
        }

        return super.onKeyDown(KeyCode, event);
    }

    /**
     * 系統字型大小非預設時，將字型縮放還原為預設值
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling the overridden getResources performs the reset. Its return value is not needed.
        if(newConfig.fontScale!=1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }
    /**
     * 系統字型大小非預設時，將字型縮放還原為預設值
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Checked on every call. A non-default scale is replaced by a default configuration, so
        // fontScale becomes 1 and text ignores the system font size.
        if (resources.getConfiguration().fontScale!=1)
        {
            android.content.res.Configuration configuration = new android.content.res.Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }
        return resources;
    }

    private void initShake(){
        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
        public void onShake(final int Speed) {
            // 监听成功后停止监听器
            mShakeListener.stop();
            SHAKE_ME_SPEED = Speed;

            // Example: speed 2500 with the gate open plays the sound, sends a command and closes
            // the gate until the next tick. Speed 1500, or any shake while the gate is closed,
            // only restarts listening.
            if (SHAKE_ME_SPEED > 2000 && sent_conm){
                  mp.start();
                  sendBle();
                  sent_conm =false;
          }
            mShakeListener.start();
        }
        });

        // Incoming text is logged and parsed by TcpMessage. On reconnect, a toast is shown and
        // Tcp_Password runs. On disconnect, WifiEvent's reconnect is stopped and the status is
        // rechecked. Any exception is only logged.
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
                    LOG.e(structdisplay.getTimeStamp()+TAG, "StatusChanged Crash\n"+e.getMessage());
                }
            }
        };
        // Requires initWifi to have set wifiEvent. From here on, TCP events for the hub arrive in
        // tcpListener.
        wifiEvent.setTcpListener(tcpListener);
        // Acts only while the error dialog is showing. It closes the dialog, goes to ConnectHub
        // and resets the shared StructState. Any exception is swallowed.
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tcp_error_Dia.isShowing()){
                    try {
                        dis_tcp_error_Dia();
                        setIntent(ConnectHub.class);
                        structState.initState();
                    }catch (Exception e){ }
                }
            }
        };
    }

    public void unregisterListener() {
        // Null check needed because the mShakeListener(Class) method drops the listener.
        if (mShakeListener != null)
            mShakeListener.stop();
    }

    public void registerListener() {
        if (mShakeListener != null)
            mShakeListener.start();
    }


    /**
     * Method sharing the field's name. It stops and drops the listener so no further shake can
     * send, then navigates.
     */
    private void mShakeListener(Class c){
        if (mShakeListener != null) {
            mShakeListener.stop();
            mShakeListener=null;
        }
        setIntent(c);
    }


    private void sendBle(){
        // (int)(Math.random()*44) gives a theme from 0 to 43 inclusive.
        int theme = (int)(Math.random()*44);
        int effect = random_preset_color(theme);
        structdisplay.setHub_theme(theme);
        structdisplay.setHub_effect(effect);
        // AWS takes precedence over TCP. With neither link up, nothing is sent, but the device is
        // still marked on.
        if (wifiEvent.getAWSisConnect()) {
            String cmd = "6";
            wifiEvent.publish(2,cmd);
        } else if (wifiEvent.isTCPConnect()) {
            // Frame in hex: theme 10 with effect 3 gives "0B00AA0000020A030000000000". The &0xFF
            // keeps each value to two hex digits.
            final String cmd = "0B00AA000002" + String.format("%02X",theme&0xFF) + String.format("%02X",effect&0xFF) + "0000000000";
            Tcp_challenge(cmd);
        }
        structdisplay.setDevice_on(true);
        titleBar.Change_device_on_btn();
    }

    /**
     * Themes 0, 1, 2 and 4 always give 4. Theme 3 and themes 5 to 25 give a random 0 to 3. Themes
     * 26 to 43 give 0 to 4; for example, theme 30 can yield 4.
     */
    private int random_preset_color(int theme){
        int loop = 4;
        if (theme>4||theme==3){
            if (theme==3){
                loop = (int)(Math.random()*4);
            } else if (theme>4&&theme<=25){
                loop = (int)(Math.random()*4);
            } else{
                loop =  (int)(Math.random()*5);
            }
        }
        return loop;
    }

    /**
     * Each command gets its own thread so the network write stays off the main thread. TCPThread
     * only keeps the most recent one.
     */
    private void Tcp_challenge(final String cmd){
        LOG.i(structdisplay.getTimeStamp()+TAG, "Tcp_challenge : "+cmd);
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }

    private void _initMp(){

        mp = new MediaPlayer();
        mp.setOnPreparedListener(mp_prepareCb);
        mp.setOnCompletionListener(mp_completeCb);
        _loadSong();

    }

    private void _initMpBtn(){
        mp_prepareCb = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        };

        mp_completeCb = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {

            }
        };
    }

    /**
     * Loads the raw sound through an android.resource URI. reset lets this run on a used player,
     * and prepareAsync returns at once. Every exception is only logged, which leaves the player
     * unprepared.
     */
    private void _loadSong() {
        try {
            String path = "android.resource://" + getPackageName() + "/" + R.raw.ohhh;
            mp.reset();
            mp.setDataSource(this,Uri.parse(path));
            mp.prepareAsync();// 準備撥放檔案
        } catch (IllegalArgumentException e) {
            LOG.i(structdisplay.getTimeStamp()+TAG, "loadSong: " + e.toString());
        } catch (SecurityException e) {
            LOG.i(structdisplay.getTimeStamp()+TAG, "loadSong: " + e.toString());
        } catch (IllegalStateException e) {
            LOG.i(structdisplay.getTimeStamp()+TAG, "loadSong: " + e.toString());
        } catch (Exception e) {
            LOG.i(structdisplay.getTimeStamp()+TAG, "loadSong: " + e.toString());
        }
    }

    /**
     * Hex字串轉byte
     */
    public byte[] hex2Byte(String inHex){
        int hexlen = inHex.length();
        byte[] result = new byte[(hexlen/2)];
        // Each pair of characters is parsed in base 16 and narrowed to a byte, so "FF" becomes -1.
        // With odd length, the last character is dropped ("ABC" gives one byte 0xAB). Non-hex text
        // throws NumberFormatException.
        for (int i=0;i<hexlen/2;i++){
            int x = Integer.parseInt(inHex.substring(0+i*2, 2+i*2), 16);
            result[i] = (byte)x;
        }
        return result;
    }

    private void TcpMessage(String message){
        try {
            // Characters 4 to 7 hold the command. A message shorter than 8 characters throws here,
            // and the outer catch logs it.
            String cmd = message.substring(4, 8);
            if (cmd.contains("a601")){
                titleBar.dis_preDia();
                // Status text is parsed only while AWS is not connected. Parsing runs on a worker
                // thread, and the UI refresh goes back through handler.
                if (wifiEvent.getAWSisConnect()){

                }else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // parts[1] is all the text after the first "a601"; a status with
                                // nothing after it fails to parse and is only logged.
                                String[] parts = message.split("a601", 2);
                                LOG.i(structdisplay.getTimeStamp()+TAG, parts[1]);
                                structdisplay.UploadHubStatus(parts[1]);
                                if (handler!=null) {
                                    handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                                }

                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    }).start();
                }
            } else {
                // Any other command is only logged.
                LOG.i(TAG, "例外："+message);
            }
        }catch (Exception e){
            LOG.e(structdisplay.getTimeStamp()+TAG, "Message Crash\n"+e.getMessage());
        }
    }

    /**
     * Effects 1 to 9 map to the colours below. Any other value falls back to red. For example,
     * effect 7 gives orange (255,128,0).
     */
    private int GetColor(int effect){
        int color;
        switch (effect) {
            case 1:
                color = CUSTOM_EDIT_COLOR_WARM;
                break;
            case 2:
                color = CUSTOM_EDIT_COLOR_COOL;
                break;
            case 3:
                color = CR_TEAL;
                break;
            case 4:
                color = CR_RED;
                break;
            case 5:
                color =CR_GREEN;
                break;
            case 6:
                color =CR_BLUE;
                break;
            case 7:
                color =CR_ORANGE;
                break;
            case 8:
                color =CR_PURPLE;
                break;
            case 9:
                color =CR_PINK;
                break;
            default:
                color=CR_RED;
                break;
        }

        return color;
    }

    /**
     * Reached from mReceiver and MyHandler, both on the main thread. It only redraws the device-on
     * button.
     */
    private void upload_ui(){
                titleBar.Change_device_on_btn();
    }

    public void show_tcp_error_Dia() {
        // Posted to the UI thread so it can be called from TCP threads. Show failures are ignored.
        this.runOnUiThread(new Runnable() {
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
        // runOnUiThread runs at once when already on the UI thread, so from the OK click the
        // dialog is gone before setIntent navigates.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp_error_Dia.dismiss();
                } catch (Exception e){
                }
            }
        });
    }

    /**
     * @param messageId 錯誤訊息的字串資源 ID
     * @return 錯誤訊息 Dialog
     */
    private Dialog set_error_Dia(int messageId){
        Dialog dialog = new Dialog(activity);
        // requestFeature must come before setContentView, otherwise the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Not cancelable, so only the OK button closes it. The button and text views are stored in
        // fields, so the last built dialog owns them.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(messageId);
        return dialog;
    }

    private void initTime(){
        //Timer start; it is cancelled when the screen is destroyed
        During_time = new Timer();
        // First run after 1000 ms, then every 1000 ms on the Timer's own thread.
        During_time.schedule(new TimerTask() {
            @Override
            public void run() {
                sent_conm =true;
            }
        },1000, 1000);
    }



    private void Tcp_Password(){
        // When isSSIDOOL is false, the time frame and the password request are each sent on their
        // own thread. Otherwise shake detection is dropped and the user goes to WiFiSetUp.
        if (!wifiEvent.isSSIDOOL()) {
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        } else {
            mShakeListener(WiFiSetUp.class);
        }
    }


    private void Tcp_setTime(){
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone timeZone = TimeZone.getDefault();
                // The offset in milliseconds divided by 3600000 gives hours as a float, for the
                // log only.
                LOG.i(structdisplay.getTimeStamp()+TAG, "timeZone:" + (timeZone.getOffset(System.currentTimeMillis()) * 1.0F / 360 / 10000));
                // getOffset() is in milliseconds and includes daylight saving. Dividing by
                // 3600000 truncates toward zero to whole hours, so +5:30 gives 5 and -3:30 gives
                // -3.
                int timeZone_hour = timeZone.getOffset(System.currentTimeMillis())/ (1000*60*60);
                // Offset divided by 360000 gives tenths of an hour. Here %10 keeps the fraction
                // and *6 gives minutes: +5:30 gives 55%10=5, times 6 = 30. +5:45 gives 7.5, times
                // 6 = 45. -3:30 gives -30, made positive below.
                int timeZone_min = (int)(timeZone.getOffset(System.currentTimeMillis()) * 1.0F / 360 / 1000 % 10 * 6);
                LOG.i(structdisplay.getTimeStamp()+TAG, "timeZone:" + timeZone_hour + ",timeZone_min:" + timeZone_min );
                // These formats use the default time zone, so the frame carries local wall-clock
                // time.
                SimpleDateFormat formatter_h = new SimpleDateFormat("HH");
                SimpleDateFormat formatter_m = new SimpleDateFormat("mm");
                SimpleDateFormat formatter_s = new SimpleDateFormat("ss");
                Date curDate = new Date(System.currentTimeMillis());
                String h = formatter_h.format(curDate);
                String m = formatter_m.format(curDate);
                String s = formatter_s.format(curDate);
                LOG.i(structdisplay.getTimeStamp()+TAG, "NOW："+h+":"+m+":"+s);
                // At 14:05:09 this gives "0B00AA0000E10E0509". At UTC+8 the rest adds "00", "08",
                // "00", "00".
                String cmd = "0B00AA0000E1" + String.format("%02X",Integer.valueOf(h)&0xFF) + String.format("%02X",Integer.valueOf(m)&0xFF) + String.format("%02X",Integer.valueOf(s)&0xFF);
                // Sign byte: 01 for a negative hour offset, else 00. Absolute hour and minute
                // values follow it.
                if (timeZone_hour < 0){
                    cmd += String.format("%02X",1);
                } else {
                    cmd += String.format("%02X",0);
                }
                cmd += String.format("%02X",Math.abs(timeZone_hour)&0xFF) + String.format("%02X",Math.abs(timeZone_min)&0xFF);
                cmd += "00";
                WifiEvent.SentControl(cmd);
            }
        });
        TCPThread.start();
    }

    private void checkTCP(){
        // AWS takes precedence: the TCP status is shown only when AWS is down.
        if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,true);
        }
    }

    private void checkAWS(){
        if (wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,true);
        }
    }

    private void CheckConnect(){
        // Logs both link states even when the check then returns early because the screen is
        // stopped.
        LOG.d(TAG, "CheckConnect aws:" + wifiEvent.getAWSisConnect() + ",TCP:" + wifiEvent.isTCPConnect());
        if (!active){
            return;
        }
        titleBar.Change_hub_image();
        // Without any network, only the hub image is redrawn. At most one of checkAWS and checkTCP
        // can update the status, since checkTCP requires AWS to be down.
        if (wifiEvent.isConnectedWifiOrMobile()) {
            checkAWS();
            checkTCP();
        }
    }

}
