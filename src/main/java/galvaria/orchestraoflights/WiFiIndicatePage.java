/*
 * Setup page that shows the hub indicator and keeps trying to reach the hub over TCP or AWS. It
 * reveals a next button once the link is up or the hub's password reply arrives. onCreate reads
 * the hub type, builds the title bar, takes the shared WifiEvent, installs a TCP listener and
 * starts a 3-second reconnect poll, then checkFromPage decides whether to hide the button. When
 * TCP connects, the page syncs the hub clock and asks whether a password is needed, and TcpMessage
 * records the hub's answer in the shared StructState. Broadcasts are handled only between onResume
 * and onPause.
 */
package galvaria.orchestraoflights;

import Interface.CheckVersionCallback;

import Model.TitleBar;

import Struct.StructState;
import Struct.StructUDPInfo;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.OOLUtils;
import Utility.TitleBarNumOfPage;

import Wifi.TCPListener;
import Wifi.WifiEvent;
import Wifi.WifiUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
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

public class WiFiIndicatePage extends AppCompatActivity {
    private String TAG = "WiFiIndicatePage";
    /**
     * Singletons shared with other pages; StructState holds hub MACs, password flags and the saved
     * Wi-Fi SSID, Structdisplay holds page numbers for back and next routing.
     */
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private WifiEvent wifiEvent;
    private TCPListener tcpListener;
    private Activity activity;
    private Thread TCPThread;
    /**
     * timer is the 2-second poll from initCheckConnect that setTimerCancel stops; connectTimer is
     * the 3-second reconnect poll from CheckConnect, cancelled only in CheckConnect and onDestroy.
     */
    private Timer timer, connectTimer;
    private TextView ok_btn;
    private View.OnClickListener ok_btn_cv;
    //頭部間距
    private TitleBar titleBar;
    //錯誤訊息
    private Dialog wifi_success_Dia;
    private ImageView dia_error_ok_btn;
    private TextView dia_error_text;
    private View.OnClickListener dia_error_ok_btn_cv;
    private WifiUtils wifiUtils;
    private ImageView img_hub ;
    private TextView tv_describe ;
    //Hub
    private int HubType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_indicate_page);
        // Order matters below: activity must be set before initWifi passes it on, and initWifi
        // must run before initCV calls wifiEvent.setTcpListener. initCV must also come before
        // initView, which attaches ok_btn_cv and dia_error_ok_btn_cv to views; otherwise both
        // listeners would still be null.
        HubType = getIntent().getIntExtra("HubType",0);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSetupConnected());
        activity = this;
        wifiUtils = new WifiUtils(this);
        initWifi();
        initCV();
        initView();
        CheckConnect();
        checkFromPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts that arrive while the page is
        // in the background are not handled.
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
        // connectTimer is non-null here because onCreate always calls CheckConnect.
        connectTimer.cancel();
    }

    @Override
    protected void onRestart() {//重新確認連線
        super.onRestart();
        // CheckConnect cancels any earlier poll before it starts a new one, so restarting the page
        // does not stack pollers.
        if (!wifiEvent.isTCPConnect()) CheckConnect();
    }

    //廣播聽器
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                //取得版本號
                case "BROADCAST_AWS_HUB_VISION":
                    String aws_message = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");//版本號
                    titleBar.checkHubVersion(aws_message);//檢查版本號
                    break;
                //密碼成功
                case "BROADCAST_AWS_PASSWORD_PASS":
                    // Stops the initCheckConnect poll because the password check has already
                    // proved the hub is reachable.
                    setTimerCancel();
                    checkSsid();
                    LOG.i("TRACEZZZ", "TCP_CONNECTED 97");
                    showNextButton();
                    titleBar.dis_preDia();//無法連線窗
                    break;
                //TCP連線
                case "BROADCAST_TCP_CONNECTED":
                    setTimerCancel();
                    break;
                case "BROADCAST_ACTION_NETWORK_PING_SUCCESS":
                    LOG.i("TRACEXXX","PING_SUCCESS");
                    break;
                case "BROADCAST_ACTION_NETWORK_PING_FAILED":
                    LOG.i("TRACEXXX","PING_FAILED");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The set of actions mReceiver listens for; an action in this filter without a case in the
     * switch falls to default and does nothing.
     */
    private static IntentFilter initFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_AWS_HUB_VISION");
        intentFilter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        intentFilter.addAction("BROADCAST_TCP_CONNECTED");
        intentFilter.addAction("BROADCAST_AWS_CONNECTED");
        intentFilter.addAction("BROADCAST_ACTION_NETWORK_PING_SUCCESS");
        intentFilter.addAction("BROADCAST_ACTION_NETWORK_PING_FAILED");
        return intentFilter;
    }

    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity, titleBar);//取得wifi服務
    }

    //切換頁面
    public void setIntent(Class cls) {
        // Starts the target page and finishes this one, with no transition animation, so this page
        // is not left on the back stack.
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
    //初始化ClickView
    private void initCV(){
        //下一頁
        ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double pre_page = structdisplay.getPrePage();//取得上頁面
                double now_page = structdisplay.getNowPage();//現在頁面
                int setupType = getIntent().getIntExtra("SetUpType", 0);
                // 如果從Wifi設定頁進來或SetUpType為1, 且Hub的2.4g版本為新, 則直接去綁燈頁
                if((pre_page == TitleBarNumOfPage.getSetupWifilist() || setupType == 1)&& wifiEvent.checkHub2_4GVerIsNew()){
                    setIntent(BindYourLights.class);
                }
                // 前往主頁
                else {
                    setIntent(MainMenu.class);
                }
                // Runs after setIntent has called finish(), which only schedules the finish, so
                // this page is still recorded as the previous one.
                structdisplay.setPrePage(now_page,activity);//存取此頁
                setTimerCancel();
            }
        };
        //錯誤訊息
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the success dialog is showing: it closes the dialog and opens
                // the system Wi-Fi settings in a new task.
                if (wifi_success_Dia.isShowing()) { //成功
                    try {
                        dis_wifi_sucess_Dia();
                    } catch (Exception ex) {
                        LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + ex.getMessage());
                    }
                    Intent intent_settings = new Intent(Settings.ACTION_WIFI_SETTINGS);//切換Wifi頁面
                    intent_settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_settings);
                }
            }
        };
        //TCP監聽
        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);//收取TCP資料
                TcpMessage(message);//處理資料
            }
            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                // On connect, the clock sync and the password query each start their own thread,
                // so their order on the wire is not fixed. showNextButton posts to the UI thread
                // because this callback may run off it.
                titleBar.Change_hub_image();
                try {
                    if (isConnectedNow) {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
                        Tcp_setTime();//對時
                        Tcp_challenge(HubAgreement.getHub_askPassword());//詢問密碼
                        LOG.i("TRACE", "onTCPConnectionStatusChanged 205");
                        showNextButton();
                        titleBar.dis_preDia();
                    }
                    else {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
                        // On disconnect, reconnect attempts stop; the 3-second poll in
                        // CheckConnect can start them again while it is still scheduled.
                        wifiEvent.stopReConnect();
                    }
                } catch (Exception ex) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + ex.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);//加入聽器
    }
    //初始化布局
    private void initView(){
        ok_btn = findViewById(R.id.indicate_ok_btn);
        ok_btn.setOnClickListener(ok_btn_cv);
        wifi_success_Dia = set_error_Dia(R.string.wifi_setting_success);
        img_hub = findViewById(R.id.img_hub);
        // Either HubType 2 or a true OOLUtils.isESP32OOL result picks the new-hub drawable and
        // text; otherwise the old blue image and the default text are used.
        img_hub.setImageResource( HubType == 2 || OOLUtils.isESP32OOL("") ? R.drawable.ool_hub_new :R.drawable.ool_hub_old_blue);

        tv_describe = findViewById(R.id.tv_describe);
        tv_describe.setText(HubType == 2 || OOLUtils.isESP32OOL("") ? R.string.wifi_indicate_page_text_new :R.string.wifi_indicate_page_text);
    }
    //確認是否從Wifi進來
    private void checkFromPage(){
        double pre_page = structdisplay.getPrePage();//取得上頁面
        // 如果是從 WifiList 進來以及Hub的2.4g版本為新, 則不需做TCP連線
        if(pre_page == TitleBarNumOfPage.getSetupWifilist() && wifiEvent.checkHub2_4GVerIsNew()){
            ok_btn.setClickable(false);
            ok_btn.setVisibility(View.INVISIBLE);
            titleBar.show_preDia();
        }
        // 已有連線, 定時確認TCP連線後顯示下一步
        else if(wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect()){
            initCheckConnect();
        }
        // 都沒連線, 隱藏下一步並顯示連線窗
        else if(!wifiEvent.isTCPConnect()){
            ok_btn.setClickable(false);
            ok_btn.setVisibility(View.INVISIBLE);
            titleBar.show_preDia();
        }
    }
    /**
     * Reads two hex digits per byte, e.g. "0A1F" gives {10, 31}. A trailing odd digit is ignored,
     * and if a pair fails to parse the loop stops, leaving the remaining bytes 0.
     */
    public byte[] hex2Byte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            try {
                result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
            } catch (Exception ex) {
                break;
            }
        }

        return result;
    }
    //檢查是否SSID與先前設定一致
    private void checkSsid(){
        // Runs only when AWS is connected. It decodes the stored hex SSID with the default charset
        // and compares it with the phone's current SSID after removing the quotes Android adds; a
        // mismatch reports a disconnect.
        if(wifiEvent.getAWSisConnect()){
            byte[] byte_hub_wifi = hex2Byte(structState.getWifi_ssid());
            String ssid = new String(byte_hub_wifi, 0, byte_hub_wifi.length);
            WifiInfo winfo = wifiUtils.getInfo();
            String getSSID = winfo.getSSID().replace("\"","");
            if (!getSSID.equals(ssid)) {
                LOG.i(TAG, " discon_checkSsid()");
                wifiEvent.discon_notify();
            }
        }
    }
    //關閉錯誤訊息
    private void dis_wifi_sucess_Dia() {
        // Posted to the UI thread so it can be called from timer or TCP threads; any exception
        // from the dialog is swallowed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifi_success_Dia.dismiss();
                } catch (Exception ex) {
                }
            }
        });
    }
    //顯示錯誤訊息
    public void show_wifi_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifi_success_Dia.show();
                } catch (Exception ex) {
                }
            }
        });
    }
    //錯誤訊息
    private Dialog set_error_Dia(int string_message) {
        // requestFeature has to run before setContentView, as Android requires. The dialog cannot
        // be cancelled, so only its OK button closes it. Each call replaces the dia_error_ok_btn
        // and dia_error_text fields.
        Dialog dia_error = new Dialog(activity);
        dia_error.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia_error.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia_error.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dia_error.getWindow().setGravity(Gravity.CENTER);
        dia_error.setCancelable(false);
        dia_error.setContentView(R.layout.error_dialog);
        dia_error_ok_btn = dia_error.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dia_error.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(string_message);
        return dia_error;
    }
    //讓下一步按鈕顯示
    private void showNextButton(){
        // Called from timer threads, TCP callbacks and the receiver, so the view change is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ok_btn.setClickable(true);
                    ok_btn.setVisibility(View.VISIBLE);
                } catch (Exception ex) {

                }
            }
        });
    }
    // 連線Hub用
    private void initCheckConnect(){
        // Checks TCP every 2 s, starting after 2 s, and stops itself through setTimerCancel on the
        // first connected check.
        timer = new Timer();
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                if(wifiEvent.isTCPConnect()){
                    showNextButton();
                    setTimerCancel();
                }
            }
        };
        timer.schedule(timertask,2000,2000);
    }

    // timer 取消
    private void setTimerCancel(){
        // Cancels the poll and puts a fresh, unscheduled Timer in its place, so a later cancel is
        // harmless. If initCheckConnect never ran, timer is null and the exception is caught.
        try{
            timer.cancel();
            timer = new Timer();
        }catch (Exception e){

        }
    }
    //檢查連線
    private void CheckConnect() {
        // This local timer shadows the field, so setTimerCancel does not stop it. An earlier poll
        // is cancelled first, and the last one when the page is destroyed.
        if (connectTimer != null) connectTimer.cancel();
        Timer timer = connectTimer = new Timer();
        // Runs at once, then every 3 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Either else branch cancels the whole timer. The poll therefore ends once TCP is
                // up, once a reconnect is flagged, or once AWS is connected; the run in progress
                // still finishes its AWS check.
                if(!wifiEvent.isTCPConnect() && !structState.getReConnectFlag()){
                    LOG.i("TRACEZZZ","363");
                    wifiEvent.startReConnectToTCP();
                }
                else{
                    timer.cancel();
                }
                if(!wifiEvent.getAWSisConnect()){
                    wifiEvent.isAWSConnected();
                }
                else{
                    timer.cancel();
                }
            }
        }, 0, 3000);
    }
    //實體返回鍵
    @Override
    public void onBackPressed() {
        // Records this page as the previous one before leaving for Select, and stops the 2-second
        // poll.
        double now_page = structdisplay.getNowPage();//現在頁面
        structdisplay.setPrePage(now_page,activity);//存取此頁
        setTimerCancel();
        setIntent(Select.class);
        super.onBackPressed();
    }
    //詢問密碼
    private void Tcp_challenge(final String cmd) {
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        // Sent on its own thread so the TCP write does not block the caller; TCPThread keeps only
        // the most recently started thread.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }
    //設定現在時間
    private void Tcp_setTime() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone timeZone = TimeZone.getDefault();//取得時區
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone.getOffset(System.currentTimeMillis()) * 1.0f / 360 / 10000);
                // Integer division truncates toward zero, so -3:30 (-12600000 ms) gives -3; the
                // minute part comes out -30 and is made positive by Math.abs below.
                int offset_hr = (int) (timeZone.getOffset(System.currentTimeMillis()) / 3600000);
                // Converts the zone offset in ms to minutes, e.g. +5:30 is 19800000 ms,
                // /3600000 = 5.5, the fractional digit 5 times 6 gives 30. Only offsets whose
                // fraction is a single tenth of an hour come out exact; +5:45 (5.75) yields 42.
                int offset_min = (int) (timeZone.getOffset(System.currentTimeMillis()) * 1.0f / 360 / 1000 % 10 * 6);
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + offset_hr + ",timeZone_min:" + offset_min);

                SimpleDateFormat Hour = new SimpleDateFormat("HH");
                SimpleDateFormat Min = new SimpleDateFormat("mm");
                SimpleDateFormat Sec = new SimpleDateFormat("ss");
                // Hour, minute and second are local time in the default zone, each sent as two hex
                // digits, e.g. 14:05:09 becomes "0E0509".
                Date date = new Date(System.currentTimeMillis());
                String now_Hour = Hour.format(date);
                String now_Min = Min.format(date);
                String now_Sec = Sec.format(date);
                LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + now_Hour + ":" + now_Min + ":" + now_Sec);

                String front_msg = "0B00AA0000E1";//指令開頭
                String msg = front_msg + String.format("%02X", Integer.valueOf(now_Hour) & 0xFF)
                        + String.format("%02X", Integer.valueOf(now_Min) & 0xFF)//組出時分秒
                        + String.format("%02X", Integer.valueOf(now_Sec) & 0xFF);
                // The sign byte follows only offset_hr, then come the absolute hours, the absolute
                // minutes and a closing "00". For UTC+8 at 14:05:09 the tail after the prefix is
                // "0E050900080000".
                if (offset_hr < 0) {
                    msg = msg + String.format("%02X", 1);// 負時區
                } else {
                    msg = msg + String.format("%02X", 0);// +時區
                }
                msg = msg + String.format("%02X", Math.abs(offset_hr) & 0xFF)
                        + String.format("%02X", Math.abs(offset_min) & 0xFF);
                msg = msg + "00";
                // Sent with SentControl, unlike Tcp_challenge, which uses SentTCPControl.
                wifiEvent.SentControl(msg);//送出對時指令
            }
        });
        TCPThread.start();
    }
    //TCP資料分類
    private void TcpMessage(final String message) {
        try {
            // Messages shorter than 10 characters make substring throw; the catch below logs them
            // and the message is dropped.
            if (message.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_hasnoPassword())) { //無需密碼進來
                structState.setPasswordFlag(false);
                // With no password, the stored password is emptied and marked as passed. A hub
                // already saved under mac1 also has its stored password reset to "" before all
                // hubs are persisted.
                structState.setHub_password(new byte[0]);
                structState.setWifi_password_pass(true);
                // 如果使用過此Hub, 則清除其密碼
                String saveHub = structState.search_Hub(structState.getHub_mac1());
                if (saveHub != null && saveHub.length() != 0) {
                    structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), "");
                }
                structState.save_hubs_parameter(activity);
                titleBar.askHubVersion();// 詢問Hub是否要更新
                titleBar.dis_preDia();//無法連線窗
                showNextButton();
            } else if (message.substring(0, 10).equalsIgnoreCase(HubAgreement.getHub_hasPassword())) { //需要密碼進來
                LOG.i("TRACEZZZ","0300a00001  ");
                // Hubs that cannot use password features are treated like the no-password case,
                // except that no hub record is changed.
                if (structState.checkHubCanUsePasswordFeatures()) {
                    structState.setPasswordFlag(true); //Hub密碼鎖flag
                    String saveHub = structState.search_Hub(structState.getHub_mac1());
                    // A hub saved without a password has none stored (null), as in the branch above.
                    if (saveHub != null && saveHub.length() > 0) structState.save_hubs_parameter(activity);
                }
                else{
                    structState.setPasswordFlag(false);
                    structState.setWifi_password_pass(true);
                    titleBar.askHubVersion();// 詢問Hub是否要更新
                }
                showNextButton();
                titleBar.dis_preDia();//無法連線窗
            } else if (message.substring(2, 8).equalsIgnoreCase(HubAgreement.getHub_Version())) {
                checkHubVersion(message.split(HubAgreement.getHub_Version())[1]);
                saveUDPInfo();
            }
        } catch (Exception ex) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + ex.getMessage());
        }
    }
    //保存UDP資料
    private void saveUDPInfo(){
        // Takes the MACs found during setup, stores the hub under them with an empty password,
        // persists the hub list, and saves the group name from the same UDP data.
        StructUDPInfo structUDPInfo = structState.getSetupUDPInfo();
        if(structUDPInfo != null){
            structState.setHub_mac1(structUDPInfo.mac1);
            structState.setHub_mac2(structUDPInfo.mac2);
            structState.recover_hub_with_password(structUDPInfo.mac1, structUDPInfo.mac2, "");
            structState.save_hubs_parameter(activity);
            structState.saveGroupNameFromUDP(activity,structUDPInfo.udpInfo, structUDPInfo.mac1, structUDPInfo.mac2, true);
            LOG.i(structdisplay.getTimeStamp() + TAG, "MAC1:" + structState.getHub_mac1() + ",MAC2:" + structState.getHub_mac2() + ",groupName:" + structState.getHub_group_name());
        }
    }
    //檢查Hub版本
    private void checkHubVersion(String updatemessage) {
        LOG.i("TRACEQQQ","aaa message 476 ");
        // The done callback is empty, so this page takes no action on whether the hub version is
        // the latest.
        titleBar.checkHubVersionSub(updatemessage, new CheckVersionCallback() {
            @Override
            public void done(boolean isLatestVersion) {
            }
        });
    }
}
