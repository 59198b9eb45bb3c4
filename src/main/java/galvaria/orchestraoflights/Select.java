/*
 * An Android screen with four text buttons: set-up, main menu, manage items and settings. Each
 * button plays a fade animation and then replaces this screen with another one, depending on hub
 * link and Wi‑Fi state. onCreate builds the title bar, gets the WifiEvent instance, wires the
 * listeners and checks the connection. The broadcast receiver, registered only between onResume
 * and onPause, turns AWS and TCP events into title-bar updates. On a TCP connect, the time frame
 * and password challenge are sent on worker threads. Incoming a601 status frames are parsed off
 * the UI thread, and the refresh is posted back through the handler.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.DevicePreferencesCommon;
import Utility.HubAgreement;
import Utility.LOG;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Select extends AppCompatActivity {

    //****************************一般使用****************************
    private String TAG = "Select";
    /**
     * Set to this in onCreate before initWifi, because WifiEvent.getInstance and every dialog
     * builder take it as their context.
     */
    private Activity activity;
    private TitleBar titleBar;
    /**
     * Shared state objects reached through static getters; the password flag, SSID and reconnect
     * flag read here come from them.
     */
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private Animation alphaAni;       //動畫1
    /**
     * True from onStart or onRestart until onStop; CheckConnect and CheckConnectFromAwsDisconnect
     * return at once while it is false.
     */
    private boolean active = false;         //判斷 Activity是否活著 start & stop
    //****************************wifi 相關****************************
    private WifiEvent wifiEvent;

    //****************************更新UI****************************
    private static final int MESSAGE_UPDATE_UI = 1;
    /**
     * Created in onCreate on the main thread, so messages posted from the parsing thread run
     * upload_ui on the UI thread.
     */
    private MyHandler handler;
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only MESSAGE_UPDATE_UI is acted on; any other what value is dropped.
            switch (msg.what) {
                case MESSAGE_UPDATE_UI:
                    upload_ui();
                    break;
            }
        }
    }

//****************************Layout元素設定****************************
    private TextView set_up_textView;
    private TextView main_menu_textView;
    private TextView manage_items_textView;
    private TextView setting_textView;
//****************************廣播接收****************************
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LOG.i(TAG,"BroadcastReceiver action --->" + action);
            if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {

                titleBar.uploadStatus(false,true);

            } else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {

                titleBar.show_password_Dia();
                titleBar.SETToast2(getString(R.string.hub_password_error));

            } else if ("BROADCAST_AWS_HUB_VISION".equals(action)) {

                // The version string is read from an extra whose key equals the action name.
                String version = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                titleBar.checkHubVersion(version);

            } else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
                LOG.i(TAG,"AWS_DISCONNECTED");
                CheckConnectFromAwsDisconnect();
            } else if ("BROADCAST_TCP_CONNECTED".equals(action)) {
                // The hub version is asked for and the status shown only when TCP is up and AWS is
                // down, so an AWS session is not overridden.
                if(wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect()) {
                    titleBar.askHubVersion();
                    titleBar.uploadStatus(true,false);
                }
            } else if ("BROADCAST_AWS_CMD_UPLOAD".equals(action)) {

                  upload_ui();

            } else if("BROADCAST_AWS_HUB_STATE_RESET".equals(action)){

                // The disconnected state is recorded even when the screen is not active; only the
                // follow-up connection check is skipped then.
                wifiEvent.setAWSConnectStateDisconnect();
                if (!active) return;
                CheckConnectFromAwsDisconnect();

            }

        }
    };
    /**
     * A new filter is built on every onResume; the action strings must match those tested in
     * onReceive.
     */
    private static IntentFilter initFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        filter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        filter.addAction("BROADCAST_AWS_HUB_VISION");
        filter.addAction("BROADCAST_AWS_DISCONNECTED");
        filter.addAction("BROADCAST_AWS_CONNECTED");
        filter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        filter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        filter.addAction("BROADCAST_TCP_CONNECTED");

        return filter;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The WifiEvent reference is fetched again before registering, so the receiver and
        // listeners use the current instance after a pause.
        initWifi();
        registerReceiver(mReceiver, initFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts arriving while the screen is
        // paused are not seen here.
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
        LOG.i("BENNNXXX","onRestart " + " 168");
        active = true;
        // On return from the background, the connection is checked again only when TCP is down;
        // the hub icon is set to connecting in both cases.
        if(!wifiEvent.isTCPConnect()){
            CheckConnect();
        }
        titleBar.changeHubImageToConnecting();
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
    //****************************TCP 相關****************************
    private TCPListener tcpListener;
    private Thread TCPThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        // The title bar must exist before initWifi, because WifiEvent.getInstance receives it.
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSELECT());
        activity = this;
        handler = new MyHandler();
        active = true;
        initWifi();
        // initView must run before initCV, which attaches click listeners to the views it finds;
        // CheckConnect comes last, since it needs wifiEvent and active.
        initView();
        initCV();
        CheckConnect();
    }

    public void initWifi(){
        wifiEvent = WifiEvent.getInstance(activity,titleBar);
    }

    /**
     * Starts the target screen and finishes this one; passing 0, 0 to overridePendingTransition
     * turns off the switch animation.
     */
    public void setIntent(Class c){
        Intent intent = new Intent();
        intent.setClass(activity, c);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
    public void CheckConnectFromAwsDisconnect(){
        if (!active) return;
        // The AWS-disconnect check reports back through two callbacks: an OOL SSID sends the user
        // to WiFiSetUp, otherwise only the hub icon is redrawn.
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
    private void initView(){
        set_up_textView = findViewById(R.id.set_up_textView);
        main_menu_textView = findViewById(R.id.main_menu_textView);
        manage_items_textView = findViewById(R.id.manage_items_textView);
        setting_textView = findViewById(R.id.setting_textView);
        // A single animation instance is shared by all four buttons; each click clears it from the
        // other three views before starting it on the tapped one.
        alphaAni = AnimationUtils.loadAnimation(this,R.anim.alpha_action);

    }
    private void initCV(){

        textView_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()){
                    case R.id.set_up_textView:

                        DevicePreferencesCommon dp = new DevicePreferencesCommon(activity);
                        // Reads the stored first-time flag; when it is true, the location notice
                        // dialog is shown and set_up runs only after OK is pressed.
                        boolean isFirstTime = dp.getFirstPermission();

                        main_menu_textView.setAnimation(null);
                        manage_items_textView.setAnimation(null);
                        setting_textView.setAnimation(null);

                        v.startAnimation(alphaAni);


                        if (isFirstTime) {
                            AlertDialog.Builder warning_dialog = new AlertDialog.Builder(activity);
                            warning_dialog.setTitle(R.string.require_title_msg);
                            warning_dialog.setMessage(R.string.require_open_location_msg);

                            // Not cancelable, so set_up can only be reached through the OK button.
                            warning_dialog.setCancelable(false);
                            warning_dialog.setPositiveButton(R.string.wifi_set_up_ok_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    set_up();
                                }
                            });
                            warning_dialog.create().show();
                            // The flag is cleared as soon as the dialog is shown, not when OK is
                            // pressed, so the notice appears at most once.
                            dp.setFirstPermission(false);
                        } else {
                            set_up();
                        }


                        break;
                    case R.id.main_menu_textView:


                        set_up_textView.setAnimation(null);
                        manage_items_textView.setAnimation(null);
                        setting_textView.setAnimation(null);

                        v.startAnimation(alphaAni);

                        setIntent(MainMenu.class);
                        break;
                    case R.id.manage_items_textView:

                        set_up_textView.setAnimation(null);
                        main_menu_textView.setAnimation(null);
                        setting_textView.setAnimation(null);

                        v.startAnimation(alphaAni);

                        // Needs TCP or AWS up, a passed password and an SSID without "OOL_". For
                        // example, TCP up, password passed and SSID "OOL_A1" still leads to
                        // WiFiSetUpTips.
                        if ((wifiEvent.isTCPConnect()||wifiEvent.getAWSisConnect()) && structState.getWifi_password_pass()&&!structState.getWifi_ssid().contains("OOL_")) {
                            setIntent(ManageProducts.class);
                        } else {
                            setIntent(WiFiSetUpTips.class);
                        }

                        break;
                    case R.id.setting_textView:

                        set_up_textView.setAnimation(null);
                        main_menu_textView.setAnimation(null);
                        manage_items_textView.setAnimation(null);

                        v.startAnimation(alphaAni);

                        setIntent(Settings.class);

                        break;
                }

            }
        };
        set_up_textView.setOnClickListener(textView_cv);
        main_menu_textView.setOnClickListener(textView_cv);
        manage_items_textView.setOnClickListener(textView_cv);
        setting_textView.setOnClickListener(textView_cv);
        //==========================================================
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String s) {
                LOG.i(structdisplay.getTimeStamp()+TAG,"TCP Get："+s);
                TcpMessage(s);
            }
            @Override
            public void onTCPConnectionStatusChanged(boolean b) {
                // The hub icon is refreshed on both connect and disconnect, before the branch.
                titleBar.Change_hub_image();

                try {
                    // 如果意外斷開要顯示
                    if (b) {

                        LOG.i(structdisplay.getTimeStamp()+TAG,"已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
                        // On connect, Tcp_Password either redirects for an OOL SSID or sends the
                        // time frame and the password challenge.
                        Tcp_Password();

                    } else {

                        LOG.i(structdisplay.getTimeStamp()+TAG,"斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        // Reconnecting is stopped first; checkTCP then updates the status only if
                        // TCP is still reported up while AWS is down.
                        wifiEvent.stopReConnect();
                        checkTCP();
                    }
                } catch (Exception e) {
                    // Any exception from these UI calls is logged and not rethrown into the TCP
                    // listener.
                    LOG.e(structdisplay.getTimeStamp()+TAG,"StatusChanged Crash\n"+e.getMessage());

                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);

        // Must be assigned before set_error_Dia runs below, because that method attaches the
        // current value of this field to the dialog's OK button.
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only while the dialog is showing: it dismisses it, opens ConnectHub and
                // resets the shared state; exceptions are swallowed.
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
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
    }
    private void TcpMessage(final String message){
        // The command is characters 4 to 7 of the frame, so "xxxxa601..." yields "a601". A message
        // shorter than 8 characters makes substring throw StringIndexOutOfBoundsException.
        String cmd = message.substring(4, 8);
        if (cmd.contains("a601")) {
            titleBar.dis_preDia();

            // Hub status from TCP is applied only while AWS is not connected.
            if(!wifiEvent.getAWSisConnect()) {
                // Parsing runs on a new thread for each frame; only the UI refresh is sent back to
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The status payload is the text after the first "a601"; parts[1] assumes
                            // the marker is found, which the check above ensures for positions 4 to 8.
                            String[] parts = message.split("a601", 2);
                            structdisplay.UploadHubStatus(parts[1]);

                            // The handler is created in onCreate, so this null check matters only
                            // for a frame arriving before that.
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
    }
    /**
     * Shows the no-Wi‑Fi dialog when there is no connection and the location dialog when GPS is
     * off. With TCP up, a passed password and a non-OOL SSID it opens WiFiIndicatePage; every
     * other case opens WiFiSetUpTips.
     */
    private void set_up() {
        if(!wifiEvent.isNoConnect()) {

            LOG.i(TAG,"SELECT-->isConnect"+wifiEvent.isTCPConnect() +" getWifi_password_pass()-->"+structState.getWifi_password_pass()+" isSSIDOOL-->"+wifiEvent.isSSIDOOL()+" getAWSisConnect "+wifiEvent.getAWSisConnect());

            if (titleBar.isGPSEnabled()) {
                if ( wifiEvent.isTCPConnect() && structState.getWifi_password_pass()&&!wifiEvent.isSSIDOOL()) {
                        setIntent(WiFiIndicatePage.class);
                } else
                    if(wifiEvent.getAWSisConnect()){
                    setIntent(WiFiSetUpTips.class);
                    } else
                        if (!wifiEvent.isSSIDOOL() && !structState.getReConnectFlag()) {
                        setIntent(WiFiSetUpTips.class);
                    } else {
                        setIntent(WiFiSetUpTips.class);
                    }
            } else {
                dialogSetting(R.string.require_autho_location_msg);
            }
        } else {
            dialogSetting(R.string.no_wifi_error);
        }
    }
    /**
     * Called from the handler and from the receiver, both on the main thread; a failure while
     * dismissing the pre-dialog is ignored.
     */
    private void upload_ui() {
        titleBar.Change_device_on_btn();
        titleBar.changeBluetoothOn();
        try {

          titleBar.dis_preDia();

      } catch (Exception e) {

     }
    }
    /**
     * Shows the TCP status only when TCP is up and AWS is not, so the AWS path is not overridden.
     */
    private void checkTCP(){
        if(wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {

            titleBar.uploadStatus(true, false);
        }
    }
    private void checkAWS(){
        // An OOL SSID also triggers this status update, even when AWS is down. When checkTCP also
        // matches, CheckConnect calls uploadStatus twice.
        if (wifiEvent.getAWSisConnect() || wifiEvent.isSSIDOOL()) {
            LOG.e(TAG," aws已連線更新狀態 ");
            titleBar.uploadStatus(true, false);
        }
    }
    private void CheckConnect(){
        LOG.d(TAG,"CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect());
        // The state is logged before the active check, so a stopped screen still logs but does not
        // touch the title bar.
        if (!active) return;

        if(wifiEvent.isConnectedWifiOrMobile()) {
            checkTCP();
            checkAWS();

        }
        // The hub icon is redrawn even when neither Wi‑Fi nor mobile data is connected.
        titleBar.Change_hub_image();

    }
    private void Tcp_Password() {

        // With an OOL SSID nothing is sent over TCP; the user is sent to WiFiSetUp instead.
        if (wifiEvent.isSSIDOOL()) {

            setIntent(WiFiSetUp.class);

        } else {

            // Each call starts its own thread and neither is joined, so this code does not fix the
            // order in which the two frames reach wifiEvent. TCPThread keeps only the second
            // thread.
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        }
    }

    /**
     * Non-cancelable notice whose only button closes it; the message is a string resource id.
     */
    private void dialogSetting(int msg){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.require_title_msg);
        alertDialog.setMessage(msg);

        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.wifi_set_up_ok_text,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

            }
        });
        alertDialog.create().show();


    }

    //**************************** 判斷TCP有無連線相關****************************
    private Dialog tcp_error_Dia; //判斷TCP 用dialog
    private TextView dia_error_text;
    private View.OnClickListener dia_error_ok_btn_cv;
    private ImageView dia_error_ok_btn;
    /**
     * Posted through runOnUiThread so any thread can call it; an exception from show is ignored.
     */
    public void show_tcp_error_Dia(){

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
     * requestFeature has to precede setContentView, or Android throws. The dialog is fullscreen
     * and centered, with a transparent background, and cannot be cancelled.
     */
    private Dialog set_error_Dia(int id){
        Dialog error_Dialog;

        error_Dialog = new Dialog(activity);
        error_Dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        error_Dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        error_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        error_Dialog.getWindow().setGravity(Gravity.CENTER);
        error_Dialog.setCancelable(false);
        error_Dialog.setContentView(R.layout.error_dialog);

        // These fields are overwritten on each call, so they point at the views of the dialog
        // built most recently.
        dia_error_ok_btn = error_Dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = error_Dialog.findViewById(R.id.error_message_text);

        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(id);

        return error_Dialog;
    }


    //*****************************TCP 設定時間****************************************************
    private void Tcp_setTime() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The offset is in milliseconds and includes daylight saving for the current
                // instant.
                TimeZone tz = TimeZone.getDefault();//這是時區

                // Logs the offset in fractional hours: milliseconds divided by 3,600,000.
                LOG.i(structdisplay.getTimeStamp()+TAG,"timeZone:"+((1.0f*tz.getOffset(System.currentTimeMillis())/360/10000)));


                // Whole hours of the offset, truncated toward zero, so -3:30 gives -3 and the
                // sign is carried separately in the frame.
                int timeZone_hour = tz.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
                // Tenths of an hour mod 10, times 6, gives the leftover minutes. For +5:30,
                // 19,800,000 / 360,000 = 55.0, and 55 % 10 = 5, times 6 = 30. For +5:45 the steps
                // give 57.5, then 7.5, then 45; for -3:30 they give -30, made positive later.
                int timeZone_min = (int) ((1.0f * tz.getOffset(System.currentTimeMillis()) / 360 / 1000) % 10 * 6);

                LOG.i(structdisplay.getTimeStamp()+TAG,"timeZone:"+timeZone_hour+",timeZone_min:"+timeZone_min);

                // These formatters use the default time zone, so the frame carries local
                // wall-clock time.
                SimpleDateFormat sdftmp_hour = new SimpleDateFormat("HH");
                SimpleDateFormat sdftmp_min = new SimpleDateFormat("mm");
                SimpleDateFormat sdftmp_sec = new SimpleDateFormat("ss");

                Date curDate = new Date(System.currentTimeMillis()); //獲取當前時間
                String hour = sdftmp_hour.format(curDate);
                String min = sdftmp_min.format(curDate);
                String sec = sdftmp_sec.format(curDate);
                LOG.i(structdisplay.getTimeStamp()+TAG,"NOW："+hour + ":" + min + ":" + sec);

                // Fixed leading bytes in hex text; each field below appends two uppercase hex
                // digits.
                String value = "0B00AA0000E1";


                //---------------------小時---------------------
                int nhour_hex = Integer.valueOf(hour) & 0xFF;
                value += String.format("%02X", nhour_hex);
                //---------------------分鐘---------------------
                int nmin_hex = Integer.valueOf(min) & 0xFF;
                value += String.format("%02X", nmin_hex);
                //---------------------秒鐘---------------------
                int nsec_hex = Integer.valueOf(sec) & 0xFF;
                value += String.format("%02X", nsec_hex);
                //---------------------時區---------------------
                if (timeZone_hour < 0) {

                    value += String.format("%02X", 0x01);

                } else {

                    value += String.format("%02X", 0x00);
                }
                //---------------------時---------------------
                int ntime_zone_hour_hex = Math.abs(timeZone_hour) & 0xFF;
                value += String.format("%02X", ntime_zone_hour_hex);
                //---------------------分---------------------
                int ntime_zone_min_hex = Math.abs(timeZone_min) & 0xFF;
                value += String.format("%02X", ntime_zone_min_hex);
                //---------------------結束---------------------
                value += "00";

                // The time frame goes through SentControl, while the challenge below uses
                // SentTCPControl.
                wifiEvent.SentControl(value);
            }

        });
        TCPThread.start();

    }
    //*****************************TCP 驗證****************************************************
    private void Tcp_challenge(final String cmd) {
        LOG.i(structdisplay.getTimeStamp()+TAG,"Tcp_challenge : "+cmd);

        // Sent on its own thread, so the network write stays off the UI thread.
        TCPThread = new Thread(new Runnable() {

            @Override
            public void run() {

                wifiEvent.SentTCPControl(cmd);
            }

        });
        TCPThread.start();
    }

//*****************************進入按鈕****************************************************
    private View.OnClickListener textView_cv;

}
