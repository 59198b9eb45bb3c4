/*
 * Runs the settings screen: five text entries lead to the tutorial, about, quick-start and FAQ
 * screens, or to a dialog that opens a chat web page, while the title bar keeps showing the hub's
 * connection state. onCreate builds the title bar, handler, shared WifiEvent, views and listeners,
 * then checks the connection once. A TCP listener and a broadcast receiver (registered in
 * onResume, unregistered in onPause) feed later status changes into the title bar. On a TCP
 * connect the time and a password request go out on worker threads, and "a601" replies are parsed
 * off the UI thread and passed to the UI thread through MyHandler. The active flag, set in
 * onStart/onRestart and cleared in onStop, gates screen changes and rechecks.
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
import android.net.Uri;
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

public class Settings extends AppCompatActivity {
    private String TAG="Setting";

    private Activity activity;
    private TitleBar titleBar;
    private WifiEvent wifiEvent;
    /**
     * True only between onStart/onRestart and onStop; callbacks that would change screens or
     * recheck the connection return early while it is false.
     */
    private boolean active=false;
    private StructState structState=StructState.getStructState();
    private Structdisplay structdisplay=Structdisplay.getStructdisplay();
    private Thread TCPThread;
    //================dis===============
    private TextView tutorial_textView,legal_textView,qsg_textView,faq_textView,report_a_problem_textView;
    private View.OnClickListener textView_cv;
    private Animation alphaAni;
    private ImageView dia_error_ok_btn;
    private TextView dia_error_text;
    private Dialog back_dlg,tcp_error_Dia;
    private TextView dia_ask_ok_btn,dia_ask_cancel;
    private View.OnClickListener dia_error_ok_btn_cv;


    /**
     * Created in onCreate on the main thread, so its messages are handled on the UI thread even
     * when sent from the worker thread in TcpMessage.
     */
    private MyHandler handler ;
    private static final int MESSAGE_UPDATE_UI = 1;
    //=============TCP===================
    private TCPListener tcpListener;

    /**
     * Each action added here must also have a branch in mReceiver or it is received and ignored; a
     * fresh filter is built on every onResume.
     */
    private static IntentFilter initFilter(){
        IntentFilter intentFilter=new IntentFilter();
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
        registerReceiver(mReceiver,initFilter());
    }

    @Override
    protected void onPause() {
        // The receiver is removed here and registered again in onResume, so broadcasts sent while
        // the screen is paused are not handled by it.
        super.onPause();
        initWifi();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active=false;
    }

    @Override
    protected void onRestart() {
        // Coming back from a stopped state marks the screen active again and shows the connecting
        // image until a status callback updates it.
        super.onRestart();
        active=true;
        titleBar.changeHubImageToConnecting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The title bar is built before initWifi because WifiEvent.getInstance is handed it.
        titleBar=new TitleBar(this,TitleBarNumOfPage.getSETTING());
        activity=this;
        handler = new MyHandler();
        active=true;
        // Order matters: wifiEvent must exist before initCV attaches the TCP listener and before
        // CheckConnect reads its state.
        initWifi();
        initView();
        initCV();
        CheckConnect();
    }

    public void initWifi(){
        wifiEvent= WifiEvent.getInstance(activity,titleBar);
    }

    /**
     * Overloads the framework setIntent(Intent) with a Class argument; it starts the given screen,
     * finishes this one and turns off the transition animation, so every navigation here replaces
     * the settings screen instead of stacking on it.
     */
    public void setIntent(Class Activity_view){

        Intent intent=new Intent();
        intent.setClass(activity,Activity_view);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0,0);
    }

    public void CheckConnectFromAwsDisconnect(){
        // Ignored while stopped; otherwise WifiEvent decides which callback runs: an SSID check
        // leading to WiFiSetUp, or only a hub image refresh.
        if (!active)return;

        wifiEvent.CheckConnectFromAwsDisconnect(
                new WifiEvent.AwsDisconnect(){

                    @Override
                    public void checkSSIDIsOOL() {
                        setIntent(WiFiSetUp.class);
                    }

                    @Override
                    public void updateHubImage() {
                        titleBar.Change_hub_image();
                    }
                }
        );
    }

    private void initView(){
        //=====================dis=============
        tutorial_textView=findViewById(R.id.tutorial_textView);
        legal_textView=findViewById(R.id.legal_textView);
        qsg_textView=findViewById(R.id.qsg_textView);
        faq_textView=findViewById(R.id.faq_textView);
        report_a_problem_textView=findViewById(R.id.report_a_problem_textView);
        alphaAni= AnimationUtils.loadAnimation(this,R.anim.alpha_action);
    }

    /**
     * Builds the shared click listener, the TCP listener and the error dialog; the error button
     * listener must be assigned before set_error_Dia, which attaches it at creation time.
     */
    private void initCV() {


        textView_cv=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the clicked view's id with the display timestamp before branching.
                LOG.i(structdisplay.getTimeStamp() + "", v.getId() + "");
                switch (v.getId()) {
                    case R.id.tutorial_textView:
                        legal_textView.setAnimation(null);
                        tutorial_textView.setAnimation(null);
                        qsg_textView.setAnimation(null);
                        report_a_problem_textView.setAnimation(null);
                        // The pressed entry plays the fade animation while animations on some of
                        // the other entries are cleared; each branch then leaves this screen,
                        // except the report branch, which stays and shows a dialog.
                        v.startAnimation(alphaAni);
                        setIntent(Tutorial.class);
                        break;
                    case R.id.legal_textView:
                        faq_textView.setAnimation(null);
                        tutorial_textView.setAnimation(null);
                        qsg_textView.setAnimation(null);
                        report_a_problem_textView.setAnimation(null);
                        v.setAnimation(alphaAni);
                        setIntent(About.class);
                        break;
                    case R.id.qsg_textView:
                        legal_textView.setAnimation(null);
                        tutorial_textView.setAnimation(null);
                        report_a_problem_textView.setAnimation(null);
                        v.startAnimation(alphaAni);
                        setIntent(QSGActivity.class);
                        break;
                    case R.id.faq_textView:
                        v.setAnimation(alphaAni);
                        setIntent(FAQActivity.class);
                        break;
                    case R.id.report_a_problem_textView:
                        faq_textView.setAnimation(null);
                        tutorial_textView.setAnimation(null);
                        qsg_textView.setAnimation(null);
                        legal_textView.setAnimation(null);
                        v.setAnimation(alphaAni);
                        // A new dialog is built on every click and stored in back_dlg, which the
                        // dialog's own buttons cancel.
                        back_dlg=set_ask_Dia();
                        back_dlg.show();
                        break;
                }
            }
        };


        tutorial_textView.setOnClickListener(textView_cv);
        legal_textView.setOnClickListener(textView_cv);
        qsg_textView.setOnClickListener(textView_cv);
        faq_textView.setOnClickListener(textView_cv);
        report_a_problem_textView.setOnClickListener(textView_cv);



        tcpListener=new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID,String message) {
                LOG.i(structdisplay.getTimeStamp()+TAG,"TCP Get："+message);
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                // The hub image is refreshed on every status change, before the branch below.
                titleBar.Change_hub_image();
                try{
                    if(isConnectedNow){
                        LOG.i(structdisplay.getTimeStamp()+TAG,"已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
                        // Once connected, the SSID is checked and, if it passes, the clock and
                        // password request are sent to the hub.
                        Tcp_Password();
                    }
                    else {
                        LOG.i(structdisplay.getTimeStamp()+TAG,"斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        // On a drop, reconnection is stopped and the status is rechecked; checkTCP
                        // only reports when TCP is still connected and AWS is not.
                        wifiEvent.stopReConnect();
                        checkTCP();
                    }
                }catch(Exception e){
                    // Any exception from these UI and network calls is logged instead of escaping
                    // the listener.
                    LOG.e(structdisplay.getTimeStamp()+TAG,"StatusChanged Crash\n"+e.getMessage());
                }
            }
        };

        wifiEvent.setTcpListener(tcpListener);

        dia_error_ok_btn_cv=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelable only through this button; it closes the dialog, moves
                // to the hub connection screen and resets the shared state, with any exception
                // dropped.
                if(tcp_error_Dia.isShowing()){
                    try{
                        dis_tcp_error_Dia();
                        setIntent(ConnectHub.class);
                        structState.initState();
                    }catch (Exception e){}
                }
            }
        };

        tcp_error_Dia=set_error_Dia(R.string.wifi_disconnect);
    }


    //=======================Dialog=============

    private void dis_tcp_error_Dia(){
        // Posted to the UI thread so it may be called from TCP worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{tcp_error_Dia.dismiss();}catch (Exception e){}
            }
        });

    }

    private Dialog set_ask_Dia(){
        Dialog dialog=new Dialog(this);
        // The window feature must be requested before setContentView, which comes later in this
        // method.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.back_check_dialog);
        dia_ask_ok_btn=dialog.findViewById(R.id.back_ok_image_btn);
        dia_ask_cancel=dialog.findViewById(R.id.cancel_image_btn);
        View.OnClickListener cv_dis=new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The OK button opens the chat page through a VIEW intent; both buttons then
                // cancel the dialog held in back_dlg.
                if(view.getId()==dia_ask_ok_btn.getId()){
                    final Intent myLauncherIntent= new Intent("android.intent.action.VIEW");
                    myLauncherIntent.setData(Uri.parse("https://direct.lc.chat/YOUR_LICENSE_ID/4"));
                    startActivity(myLauncherIntent);
                }
                else if(view.getId()==dia_ask_cancel.getId()){
                }
                try{
                    back_dlg.cancel();
                }catch (Exception e){}
            }
        };

        dia_ask_ok_btn.setOnClickListener(cv_dis);
        dia_ask_cancel.setOnClickListener(cv_dis);

        return dialog;
    }

    private Dialog set_error_Dia(int id_message){
        Dialog dialog=new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Not cancelable, so Back or an outside tap cannot close it; only the OK button's listener
        // does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dia_error_ok_btn=dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text=dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        // The argument is a string resource id, not text; setText resolves it.
        dia_error_text.setText(id_message);

        return dialog;
    }

    public void show_tcp_error_Dia(){
        // Wrapped in runOnUiThread so TCP callbacks on other threads can show it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{tcp_error_Dia.show();}catch (Exception e){}
            }
        });
    }

    //=================TCP=======================

    private void Tcp_challenge(final String cmd){
        LOG.i(structdisplay.getTimeStamp()+TAG,"Tcp_challenge : "+cmd);
        // Each call starts a new thread and overwrites TCPThread, so only the latest thread is
        // referenced.
        TCPThread=new Thread(new Runnable() {
            @Override
            public void run() {
                WifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }
    private void TcpMessage(final String message) {
        try{
            // Characters 4 to 7 hold the command code; a message shorter than 8 characters throws
            // here and the outer catch logs it.
            final String cmd = message.substring(4, 8);
            // The payload is only logged; the status parsing below splits the whole message
            // instead.
            String payload=message.substring(4, message.length());
            LOG.i(structdisplay.getTimeStamp() + " srtt", payload);
            if (cmd.contains("a601")) {
                titleBar.dis_preDia();
                // Hub status from TCP is applied only while AWS is not connected.
                if (!wifiEvent.getAWSisConnect()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // parts[1] is the payload that follows the first "a601".
                                String[] parts = message.split("a601", 2);
                                structdisplay.UploadHubStatus(parts[1]);
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(MESSAGE_UPDATE_UI);
                                    msg.sendToTarget();
                                }
                            } catch (Exception e) {
                                LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    }).start();
                }
            }
        }catch(Exception e){LOG.e(structdisplay.getTimeStamp()+TAG,"Message Crash\n"+e.getMessage());}
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg){

            // The only message type; it refreshes the device buttons once the worker thread has
            // updated the hub status.
            if(msg.what==MESSAGE_UPDATE_UI) {

                titleBar.Change_device_on_btn();
            }
        }

    }


    @Override
    public void onBackPressed() {
        // setIntent has already finished this screen and started Select before the default back
        // handling runs.
        setIntent(Select.class);
        super.onBackPressed();
    }

    //==========CheckConnect================
    private void checkTCP(){
        // TCP status is shown only when TCP is up and AWS is not; both this and checkAWS call
        // uploadStatus(true, false).
        if(wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,false);
        }
    }

    private void checkAWS(){
        if(wifiEvent.getAWSisConnect()){
            titleBar.uploadStatus(true,false);
        }
    }
    //===========Broadcast=======================
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {

                // Password accepted: the status is uploaded with the other flag pair, (false,
                // true).
                titleBar.uploadStatus(false,true);
            }
            else if("BROADCAST_AWS_PASSWORD_ERROR".equals(action)){

                titleBar.show_password_Dia();
                titleBar.SETToast(getString(R.string.hub_password_error));
            }
            else if("BROADCAST_AWS_HUB_VISION".equals(action)){

                titleBar.checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));

            }
            else if("BROADCAST_AWS_CMD_UPLOAD".equals(action)){

                titleBar.dis_preDia();
                titleBar.Change_device_on_btn();
                titleBar.Change_hub_image();
            }
            else if("BROADCAST_AWS_DISCONNECTED".equals(action)){
                CheckConnectFromAwsDisconnect();
            }
            else if("BROADCAST_AWS_DEVICELIST".equals(action)){
                // A device list notice triggers publish(0) through WifiEvent.
                wifiEvent.publish(0);
            }
            else if("BROADCAST_AWS_CONNECTED".equals(action)){
                checkAWS();
            }
            else if("BROADCAST_TCP_CONNECTED".equals(action)){
                checkTCP();
            }
            else if("BROADCAST_AWS_HUB_STATE_RESET".equals(action)){

                // The AWS state is marked disconnected even while stopped; only the reconnect
                // check is skipped when the screen is inactive.
                wifiEvent.setAWSConnectStateDisconnect();
                if (!active) return;
                CheckConnectFromAwsDisconnect();
            }

        }
    };

    //=====================CHECK===================
    private void CheckConnect(){
        LOG.d(TAG,"CheckConnect aws:"+wifiEvent.getAWSisConnect()+",TCP:"+wifiEvent.isTCPConnect());
        // While stopped nothing else runs, including the hub image refresh below; without a
        // network, only the image is refreshed.
        if (!active)return;
            if (wifiEvent.isConnectedWifiOrMobile()) {
                checkAWS();
                checkTCP();
            }
        titleBar.Change_hub_image();


    }

    private void Tcp_Password(){
        // isSSIDOOL leads to WiFiSetUp, unless the screen is stopped, and then no time or
        // password command is sent.
        if(wifiEvent.isSSIDOOL()){
            if (active) setIntent(WiFiSetUp.class);
        }
        else {
            // The time command is queued first, then the password request, each on its own thread,
            // so their send order is not fixed.
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        }
    }
    private void Tcp_setTime(){
        TCPThread=new Thread(new Runnable() {
            @Override
            public void run() {
                //region NOW TIME
                TimeZone timeZone = TimeZone.getDefault();
                // The offset is in milliseconds; this logs the offset in hours, e.g. 19,800,000 /
                // 360 / 10000 = 5.5.
                LOG.i(structdisplay.getTimeStamp()+TAG,"timeZone:"+((timeZone.getOffset(System.currentTimeMillis())*1.0f)/360)/10000);
                // Integer division truncates toward zero: 19,800,000 ms gives 5, and -12,600,000
                // ms (-3.5 h) gives -3.
                int timeZone_hr =  (int) (timeZone.getOffset(System.currentTimeMillis())/(60*60*1000)) ;
                // Tenths of an hour times 6: 19,800,000 / 360 / 1000 = 55.0, 55.0 % 10 = 5.0,
                // times 6 = 30 minutes; a 5.75 h zone gives 57.5 % 10 = 7.5, so 45; negative zones
                // give negative minutes.
                int timeZone_min = (int) ((((timeZone.getOffset(System.currentTimeMillis())*1.0f)/360)/1000)%10*6) ;
                LOG.i(structdisplay.getTimeStamp()+TAG,"timeZone:"+timeZone_hr+",timeZone_min:"+timeZone_min);
                // The formatters use the default time zone, so the hour, minute and second sent
                // are local time.
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
                SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
                SimpleDateFormat sdf3 = new SimpleDateFormat("ss");
                Date date1 = new Date(System.currentTimeMillis());
                String hour=sdf1.format(date1);
                String min=sdf2.format(date1);
                String second=sdf3.format(date1);

                LOG.i(structdisplay.getTimeStamp()+TAG,"NOW："+hour+":"+min+":"+second);
                //endregion

                // time command: hour, minute, second, zone sign (1 = negative), zone hours, zone minutes
                String cmd="0B00AA0000E1";

                // Each field becomes two uppercase hex digits: 14:05:09 appends "0E0509".
                cmd+=(String.format("%02X", Integer.valueOf(hour) & 0xFF));
                cmd+=(String.format("%02X", Integer.valueOf(min) & 0xFF));
                cmd+=(String.format("%02X", Integer.valueOf(second) & 0xFF));

                // The sign comes only from the hour part, so -3.5 h appends "01", then "03" for
                // the hours and "1E" for the 30 minutes.
                if(timeZone_hr<0){
                    cmd+=(String.format("%02X", Integer.valueOf(1)));
                }
                else
                    cmd+=(String.format("%02X", Integer.valueOf(0)));

                cmd+=(String.format("%02X", Integer.valueOf(Math.abs(timeZone_hr)) & 0xFF));
                cmd+=(String.format("%02X", Integer.valueOf((timeZone_min>0)?timeZone_min:-timeZone_min)& 0xFF));
                cmd+="00";

                // Sent through SentControl, while the password request uses SentTCPControl.
                WifiEvent.SentControl(cmd);
            }
        });
        TCPThread.start();
    }
}
