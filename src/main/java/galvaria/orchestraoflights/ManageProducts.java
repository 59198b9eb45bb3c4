/*
 * Shows and edits the group of lights paired to one hub, reaching the hub over a direct TCP link
 * (hex command strings sent through WifiEvent) or through AWS (WifiEvent.publish calls whose
 * results come back as broadcasts). onCreate wires views, listeners and dialogs, then requests the
 * group list. Replies from both links update the shared StructState/Structdisplay singletons and
 * rebuild the list. Timers add delayed follow-up list requests and timeouts. The active flag and
 * disConnectTcpAws() decide when to leave for the Select screen: that happens whenever neither
 * link is up.
 */
package galvaria.orchestraoflights;

import Adapter.DevicetAdapter;

import Interface.CheckVersionCallback;

import Model.TitleBar;

import Struct.StructHubGroup;
import Struct.StructState;
import Struct.Structdisplay;

import Utility.ConversionUtils;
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class ManageProducts extends AppCompatActivity {
    /**
     * Prefix for every log line this activity writes.
     */
    private String TAG=" Manage Products";
    private TCPListener tcpListener;
    private MyHandler handler;
    private TitleBar titleBar;
    private ListView device_list;
    private String[] device_array;
    private WifiEvent wifiEvent;
    private Thread TCPThread;
    private TextView btn_scan,btn_set_password,btn_reset_lights;
    private ArrayList<TextView> textViews;
    private Activity activity;
    /**
     * Each of these timers is cancelled and replaced by a fresh Timer rather than reused, because
     * a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer pre_timer,scanAWSListTimer,checkList,scanSendListTimer,scanSendResetTimer;
    /**
     * Message codes handled by MyHandler; background threads post them so that UI work runs on the
     * main thread.
     */
    private static final int MESSAGE_UPDATE_UI =1;
    private static final int MESSAGE_SHOW_SET_PASSWORD_SUCCESS =2;
    private static final int MESSAGE_SHOW_GROUP_NAME_FAIL=4;
    private static final int MESSAGE_UPDATE_DEVICE_LIST=5;
    private ACProgressFlower dialog;
    private Toast toast;
    private String password;
    private Boolean passwordFlag =true;
    private Dialog password_Dia,tcp_error_Dia,unbind_all_error_Dia,reset_lights_warnings_Dia,
            msg_Dia,group_name_Dia,password_error_Dia,ask_unbind_all_Dia,unbind_all_success_Dia;
    private TextView ok_image_btn,cancel_image_btn,dia_unbind_all_error_text,dia_error_text,ask_message_text;
    private TextView password_textview,set_group_name;
    private LinearLayout linearLayout_current_textview,linearLayout_group_name;
    private ArrayList<TextView> dia_img_btns=new ArrayList<>();
    private ArrayList<TextView> dia_textViews =new ArrayList<>();
    private ArrayList<EditText> dia_editTexts=new ArrayList<>();
    private DevicetAdapter device_adapter;
    /**
     * Starts with passwordFlag's value, true; while it stays true, dia_edit_cv ignores every
     * click.
     */
    private Boolean password_switch_on = passwordFlag;
    private ImageView dia_error_ok_btn;
    private Animation alphaAni;
    private Boolean show_password = false;
    private ImageView dia_show_password_btn,group_name_history;
    /**
     * Row index of the light last tapped in device_list, used to pick the matching entry of the
     * hub group's allList.
     */
    private int group_light_selected = 0;
    /**
     * Negated character class: find() succeeds if the text holds any character outside the listed
     * printable ASCII set, so a group name containing even one such character is rejected.
     */
    private Pattern pattern = Pattern.compile("[^!\\\\\\\"#$%&amp;\\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ \\[\\]^_\\`abcdefghijklmnopqrstuvwxyz{|}~-]");
    /**
     * True while an unbind-all command is waiting for its reply; the pre_timer timeout and the
     * a502 reply both read it to decide whether to show the unbind-all error.
     */
    private boolean isSetUnBindAll=false;
    private String tempGroupName="";
    /**
     * True between onStart and onStop (also set in onCreate and onRestart); the connection checks
     * and the hub-reset broadcast do nothing while it is false.
     */
    private boolean active =false;
    /**
     * Set when a new password is sent over TCP; the a00201 reply shows the success toast only
     * while it is true, then clears it.
     */
    private boolean settingPassword =false;
    /**
     * Process-wide singletons holding hub settings (StructState) and the parsed hub group
     * (Structdisplay); both replies and dialogs read and write them.
     */
    private StructState structState=StructState.getStructState();
    private Structdisplay structdisplay=Structdisplay.getStructdisplay();
    /**
     * Set by the scan button so that the next list rebuild shows the after-scan message once, then
     * clears it.
     */
    private boolean isScanResult=false;


    /**
     * Handles the AWS-side events listed in initFilter; it is only registered between onResume and
     * onPause. An action with no case here, such as BROADCAST_TCP_CONNECTED, falls through and is
     * ignored.
     */
    private final BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BROADCAST_AWS_PASSWORD_PASS":
                    // The title-bar dialogs may not exist at this point, so failures while closing
                    // them are swallowed.
                    try {
                        titleBar.dis_preDia();
                        titleBar.dis_password_Dia();
                    } catch (Exception ignored) {}

                    setGroupNameView();
                    withPassword();
                    break;
                case "BROADCAST_AWS_PASSWORD_ERROR":
                    titleBar.show_password_Dia();
                    titleBar.SETToast2(getString(R.string.hub_password_error));
                    setGroupNameView();
                    // After a rejected password, if neither TCP nor AWS is connected, the screen
                    // gives up and returns to Select.
                    if(disConnectTcpAws()) {
                        structState.setAwsConnectingFlag(false);
                        titleBar.dis_preDia();
                        setIntent(Select.class);
                    }
                    titleBar.Change_hub_image();
                    break;
                case "BROADCAST_AWS_HUB_VISION":
                    String version = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                    // The version string is checked by the title bar; once it answers, the
                    // reset-lights button is shown or hidden to match the hub version.
                    titleBar.checkHubVersionSub(version, new CheckVersionCallback() {
                        @Override
                        public void done(boolean isLatestVersion) {
                            setRestLightsButtonVisibility();
                        }
                    });
                    break;
                case "BROADCAST_AWS_DEVICELIST":
                    titleBar.dis_preDia();
                    // getData copies the current allList of the parsed hub group, or returns an
                    // empty list if no group has been parsed yet.
                    updateGroupNameListView(getData());
                    break;
                case "BROADCAST_AWS_CMD_UPLOAD":
                    upload_ui();
                    break;
                case "BROADCAST_AWS_DISCONNECTED":
                    CheckConnectFromAwsDisconnect();
                    break;
                case "BROADCAST_AWS_CONNECTED":
                    // A fresh AWS connection asks for the hub status and cancels any pending TCP
                    // follow-up list request.
                    uploadStautsAWS();
                    setScanSendRestTimerCancel();
                    break;

                case "BROADCAST_AWS_NAME_SUCCESS":
                    titleBar.dis_preDia();
                    setPre_timerCancel();
                    // The confirmed new group name is saved to the name history before the list
                    // and name row are refreshed.
                    structState.save_group_history_name_v2(activity, structState.getHub_group_name_v2());
                    uploadStautsAWS();
                    setGroupNameView();

                    break;
                case "BROADCAST_AWS_HUB_STATE_RESET":
                    // The disconnected state is recorded before the active check, so it is updated
                    // even while the screen is stopped; only the navigation is skipped.
                    wifiEvent.setAWSConnectStateDisconnect();
                    if(!active) return;
                    if(disConnectTcpAws()) {
                        structState.setAwsConnectingFlag(false);
                        titleBar.dis_preDia();
                        setIntent(Select.class);
                    }
                    CheckConnectFromAwsDisconnect();
                    break;
                case "BROADCAST_AWS_NAME_FAIL":
                    titleBar.dis_preDia();
                    setPre_timerCancel();
                    // The failure dialog is shown through the handler so that it runs as a queued
                    // main-thread message.
                    if(handler!=null) handler.obtainMessage(MESSAGE_SHOW_GROUP_NAME_FAIL).sendToTarget();
                    break;
                case "BROADCAST_AWS_PASSWORD_SETTING":
                    titleBar.dis_preDia();
                    if (handler != null) handler.obtainMessage(MESSAGE_SHOW_SET_PASSWORD_SUCCESS).sendToTarget();
                    break;
            }
        }
    };


    private boolean isSetPasswordUi =false;

    /**
     * Builds a new filter on every onResume; the actions must match the case labels in mReceiver.
     */
    private static IntentFilter initFilter(){
        IntentFilter filter =new IntentFilter();
        filter.addAction("BROADCAST_AWS_PASSWORD_PASS");
        filter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
        filter.addAction("BROADCAST_AWS_HUB_VISION");
        filter.addAction("BROADCAST_AWS_DEVICELIST");
        filter.addAction("BROADCAST_AWS_CMD_UPLOAD");
        filter.addAction("BROADCAST_AWS_DISCONNECTED");
        filter.addAction("BROADCAST_AWS_CONNECTED");
        filter.addAction("BROADCAST_TCP_CONNECTED");
        filter.addAction("BROADCAST_AWS_NAME_FAIL");
        filter.addAction("BROADCAST_AWS_NAME_SUCCESS");
        filter.addAction("BROADCAST_AWS_PASSWORD_SETTING");
        filter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
        return filter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WifiEvent is fetched again before the receiver is registered, so broadcasts that arrive
        // after resume see the current instance.
        initWifi();
        registerReceiver(mReceiver,initFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; without it the receiver would stay registered
        // after the screen leaves the foreground.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // Coming back from the stopped state always starts Select and finishes this screen; the
        // lines after it still run while the finish is pending.
        setIntent(Select.class);
        super.onRestart();
        active=true;
        LOG.i(TAG,"onRestart");
        titleBar.changeHubImageToConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: titleBar must exist before initWifi passes it to WifiEvent, wifiEvent
        // must exist before initView reads the hub version, and initView must fill textViews
        // before initCv attaches listeners to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_products);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getMANAGEITEM());
        activity=this;
        handler=new MyHandler();
        active=true;
        isSetUnBindAll =false;
        initWifi();
        initArray();
        initView();
        initCv();
        CheckConnect(true,false);
    }

    /**
     * Overloads Activity.setIntent with a Class: it starts that screen, finishes this one and
     * turns off the transition animation.
     */
    public void setIntent(final Class c){
        Intent intent =new Intent();
        intent.setClass(activity,c);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0,0);
    }

    public void CheckConnectFromAwsDisconnect(){
        if(!active) return;
        // WifiEvent decides the outcome: it may call back to open Wi-Fi setup or to refresh the
        // hub icon.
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
        // Independently of the callbacks, both links being down sends the user to Select.
        if(disConnectTcpAws()) {
            structState.setAwsConnectingFlag(false);
            titleBar.dis_preDia();
            setIntent(Select.class);
        }
    }

    /**
     * WifiEvent is obtained through getInstance and receives the title bar, so it can update the
     * hub icon.
     */
    public void initWifi(){
        wifiEvent = WifiEvent.getInstance(activity,titleBar);
    }

    private void initArray(){
        device_array = new String[]{};
    }

    private void initView(){
        // textViews holds the three action buttons in a fixed order; setAni and the listener loop
        // in initCv iterate this list.
        textViews=new ArrayList<>();
        device_list = findViewById(R.id.device_list);
        btn_scan = findViewById(R.id.btn_scan);
        btn_set_password = findViewById(R.id.btn_set_password);
        btn_reset_lights = findViewById(R.id.btn_reset_lights);
        group_name_history=findViewById(R.id.group_name_history);
        set_group_name=findViewById(R.id.set_group_name);
        linearLayout_group_name=findViewById(R.id.linearLayout_group_name);

        alphaAni=AnimationUtils.loadAnimation(this,R.anim.alpha_action);
        textViews.add(btn_scan);textViews.add(btn_set_password);textViews.add(btn_reset_lights);
        setGroupNameView();
        withPassword();
        setRestLightsButtonVisibility();
    }

    private void setGroupNameView(){
        // The group-name row is shown only for a hub whose 2.4G version checks as new; older hubs
        // get a centred notice in place of the name.
        String hub_group_name_v2 =structState.getHub_group_name_v2();
        if(wifiEvent.checkHub2_4GVerIsNew()){
            LOG.i(TAG,"VERSION --> "+wifiEvent.checkHub2_4GVerIsNew());
            // A hub first seen as old may report a new version later; the row comes back as laid out.
            linearLayout_group_name.setVisibility(View.VISIBLE);
            set_group_name.setGravity(Gravity.TOP | Gravity.START);
            set_group_name.setText(String.format(getString(R.string.group_name_text), hub_group_name_v2));
        }else{
            LOG.i(TAG,"VERSION --> "+wifiEvent.checkHub2_4GVerIsNew());
            linearLayout_group_name.setVisibility(View.GONE);
            set_group_name.setText(R.string.group_name_text_version_old);
            set_group_name.setGravity(Gravity.CENTER);
        }

    }

    private void initCv(){
        // Assignment order in initCv matters: the dialog builders attach whichever listener object
        // the fields hold at that moment, so the listeners must be assigned before the dialogs are
        // built.
        dia_edit_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(password_switch_on){
                    return;
                }
                // The focus index passed to setpasswordUi is 0, 1 or 2, matching the current, new
                // and confirm fields in the order set_password_Dia fills dia_editTexts.
                switch (v.getId()) {
                    case R.id.dia_current_password_edit :
                        LOG.i(TAG,"current password edit ");
                        setpasswordUi(v, password_switch_on, 0);
                        break;
                    case R.id.dia_password_edit :
                        setpasswordUi(v, password_switch_on, 1);
                        break;
                    case R.id.dia_confirm_password_edit :
                        setpasswordUi(v, password_switch_on, 2);
                        break;
                    case R.id.dia_new_name_edit:
                        showKeyboard((EditText) group_name_Dia.findViewById(R.id.dia_new_name_edit));
                        break;

                }
            }
        };
        dia_password_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dia_password_cancel_image_btn:
                        hidekeyboard(v);
                        dis_password_Dia();
                        break;
                    case R.id.dia_password_ok_image_btn:
                        hidekeyboard(v);
                        // checkPw true means the hub already has a password, so the dialog has
                        // three fields and the current one must match the stored password.
                        if(checkPw()) {
                            String currentPw, newPw, confirmPw;
                            currentPw = dia_editTexts.get(0).getText().toString();
                            newPw = dia_editTexts.get(1).getText().toString();
                            confirmPw = dia_editTexts.get(2).getText().toString();
                            if (checkPasswordDia(currentPw)) {
                                // Empty new and confirm fields remove the password: AWS is asked
                                // first, then TCP with a fixed command. The local record for
                                // hub_mac1 is cleared and saved either way, and with no link only
                                // a toast appears.
                                if (newPw.equals("") && confirmPw.equals("")) {
                                    //刪除密碼
                                    if (wifiEvent.getAWSisConnect()) {
                                        wifiEvent.publish(false, "");
                                        structState.setPasswordFlag(false);
                                        structState.recover_hub_with_password(
                                                structState.getHub_mac1(),
                                                "","");
                                        structState.save_hubs_parameter(activity);
                                        titleBar.show_preDia();
                                    }else if (wifiEvent.isTCPConnect()) {
                                        Tcp_challenge("0300A00200");
                                        structState.setPasswordFlag(false);
                                        structState.recover_hub_with_password(
                                                structState.getHub_mac1(),
                                                "","");
                                        structState.save_hubs_parameter(activity);
                                    } else {
                                        titleBar.SETToast2(getString(R.string.hub_password_cannot_set));
                                    }
                                    dis_password_Dia();
                                } else {
                                    //檢查與儲存密碼
                                    if (check_password(newPw) && checkPasswordDia(currentPw, newPw, confirmPw)) {
                                        savePassword(v,newPw);
                                    } else {
                                        show_password_error_Dia();
                                    }

                                }
                            } else {
                                // The one-argument check failed because the typed current password
                                // differs from the one stored for hub_mac1.
                                show_password_error_Dia();
                            }
                        }else{
                            // No password exists yet, so only the new and confirm fields are read
                            // and compared.
                            String newPw, confirmPw;
                            newPw = dia_editTexts.get(1).getText().toString();
                            confirmPw = dia_editTexts.get(2).getText().toString();
                            if(check_password(newPw)&&checkPasswordDia(newPw,confirmPw)){
                                savePassword(v,newPw);
                            }else{
                                show_password_error_Dia();
                            }
                        }
                        // Runs after every OK press so that the button label reflects whether a
                        // password is now recorded.
                        withPassword();
                        break;
                }
            }
        };
        View.OnClickListener viewClickListener =new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAni(v.getId());
                switch (v.getId()){
                    // Scan prefers TCP (group reset, then a list request two seconds later), then
                    // AWS publish(2); with neither link up it closes the waiting dialog and leaves
                    // for Select.
                    case R.id.btn_scan:
                        titleBar.show_preDia();
                        isScanResult=true;
                        if(wifiEvent.isTCPConnect()){
                            uploadStautsTCP();
                        }else if(wifiEvent.getAWSisConnect()) {
                            wifiEvent.publish(2);
                        }else{
                            titleBar.dis_preDia();
                            setIntent(Select.class);
                        }
                        break;
                    case R.id.btn_set_password:
                        if(wifiEvent.isTCPConnect()||wifiEvent.getAWSisConnect()){
                            // Any earlier password dialog is discarded so that a fresh one is
                            // built, showing the current-password row according to checkPw at this
                            // moment.
                            if (password_Dia != null) {
                                password_Dia.dismiss();
                                password_Dia = null;
                            }
                            show_password_Dia();
                        }else{
                            setIntent(Select.class);
                        }
                        break;
                    case R.id.btn_reset_lights:
                        if(wifiEvent.isTCPConnect()||wifiEvent.getAWSisConnect()){
                            show_reset_lights_warnings_Dia();
                        }else{
                            setIntent(Select.class);
                        }
                        break;

                }

            }
        };
        for(int i=0;i<textViews.size();i++){
            textViews.get(i).setOnClickListener(viewClickListener);
        }
        // The listener is stored in tcpListener and also handed to WifiEvent, which calls it for
        // every TCP message and connection change.
        TCPListener tcpEventListener =tcpListener = new TCPListener() {

            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                titleBar.Change_hub_image();
                try {
                    // On reconnect, Tcp_Password sends the clock and asks the hub for its password
                    // state; on loss, reconnecting stops and CheckConnect leaves for Select if AWS
                    // is also down.
                    if(isConnectedNow){
                        LOG.i(Structdisplay.getTimeStamp() + TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
                        Tcp_Password();
                    }else{
                        LOG.i(Structdisplay.getTimeStamp() + TAG, "斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));
                        wifiEvent.stopReConnect();
                        CheckConnect();
                    }
                } catch (Exception e) {
                    LOG.e(Structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpEventListener);
        // One OK listener serves every error and ask dialog. It finds the dialog that was tapped
        // by testing isShowing in this fixed order, so if two dialogs were showing at once the
        // first one in the order is handled.
        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tcp_error_Dia.isShowing()) {
                    try {
                        dis_tcp_error_Dia();
                    } catch (Exception ignored) {
                    }
                } else if (password_error_Dia!=null&&password_error_Dia.isShowing()) {
                    LOG.i(TAG, "Password error dialog ");
                    try {
                        dis_password_error_Dia();
                    } catch (Exception ignored) {
                    }
                }else if(unbind_all_success_Dia.isShowing()){
                    try{
                        dis_unbind_all_success_Dia();
                        // A successful unbind-all goes on to BindYourLights.
                        setIntent(BindYourLights.class);
                    }catch (Exception ignored){}
                } else if (unbind_all_error_Dia.isShowing()) {
                    try {
                        dis_unbind_all_error_Dia();
                        // After an unbind error, the group list is requested again to refresh the
                        // rows.
                        getDeviceListSendList();
                    } catch (Exception ignored) {
                    }
                } else if (ask_unbind_all_Dia.isShowing()) {
                    try {
                        dis_ask_unbind_all_Dia();
                        // With no parsed hub group there is no paired number to put in the
                        // command, so an error is shown instead.
                        if(structdisplay.getHubGroup()==null){
                            ((TextView) tcp_error_Dia.findViewById(R.id.error_message_text)).setText(activity.getString(R.string.error_happens_msg));
                            show_tcp_error_Dia();
                        }else {
                            isSetUnBindAll =true;

                            titleBar.show_preDia();
                            // The timeout grows with the group: 10000 ms plus 1000 ms for each
                            // paired light above 10. For 14 paired lights that is 10000 + 4 * 1000
                            // = 14000 ms.
                            int pairedListSize=structdisplay.getHubGroup().pairedList.size();
                            int delay_milliseconds=10000;
                            if(pairedListSize>10){
                                int plus_seconds=pairedListSize-10;
                                int plus_milliseconds=plus_seconds*1000;
                                delay_milliseconds=delay_milliseconds+plus_milliseconds;
                            }
                            // The command is a fixed prefix, the group's hex paired number and a
                            // fixed suffix; the a502 reply or the pre_timer timeout ends the wait.
                            String cmd="0B00A50200" +
                                    structdisplay.getHubGroup().hex_paired_number+
                                    "000000000000";
                            Tcp_challenge(cmd);
                            init_pre_timer(delay_milliseconds);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (reset_lights_warnings_Dia.isShowing()) {
                    // reset_lights_warnings_Dia is built by set_ask_unbind_all_Dia, so its OK
                    // button lands here and opens ResetLights.
                    dis_reset_lights_warnings_Dia();
                    setIntent(ResetLights.class);
                } else if (msg_Dia.isShowing())
                    msg_Dia.dismiss();
            }
        };
        // Cancel listener shared by both ask dialogs; as with OK, the showing dialog is found by
        // isShowing.
        dia_cancel_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining unbind-all requests the group list again over TCP.
                if (ask_unbind_all_Dia.isShowing()) {
                    try {
                        dis_ask_unbind_all_Dia();
                        if (wifiEvent.isTCPConnect()) {
                            getDeviceListSendList();
                        }
                    } catch (Exception ignored) {
                    }
                } else if (reset_lights_warnings_Dia.isShowing()) {
                    dis_reset_lights_warnings_Dia();
                }
            }
        };
        // These dialogs are built once and reused. The error and ask builders also repoint shared
        // view fields, such as dia_error_text and ask_message_text, at the dialog built last.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
        ask_unbind_all_Dia = set_ask_unbind_all_Dia(R.string.ask_unbind_all_msg);
        unbind_all_error_Dia = set_unbind_all_Dia(R.string.group_rename_error_msg);
        unbind_all_success_Dia = set_unbind_all_Dia(R.string.group_rename_success_msg);
        reset_lights_warnings_Dia = set_ask_unbind_all_Dia(R.string.reset_lights_warings_msg);
        dia_show_password_btn_cv=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips visibility for all three password fields together, so they never disagree.
                show_password =! show_password;
                if (show_password) {
                    LOG.i(TAG, "顯示密碼");
                    dia_show_password_btn.setImageDrawable(getResources().getDrawable(R.drawable.show_password));
                    dia_editTexts.get(0).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    dia_editTexts.get(1).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    dia_editTexts.get(2).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    LOG.i(TAG, "隱藏密碼");
                    dia_show_password_btn.setImageDrawable(getResources().getDrawable(R.drawable.show_password_gray));
                    dia_editTexts.get(0).setTransformationMethod(PasswordTransformationMethod.getInstance());
                    dia_editTexts.get(1).setTransformationMethod(PasswordTransformationMethod.getInstance());
                    dia_editTexts.get(2).setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation can move the cursor, so each field's selection is
                // put back at the end of its text; failures here are ignored.
                try{
                    dia_editTexts.get(0).setSelection(dia_editTexts.get(0).getText().toString().length());
                    dia_editTexts.get(1).setSelection(dia_editTexts.get(1).getText().toString().length());
                    dia_editTexts.get(2).setSelection(dia_editTexts.get(2).getText().toString().length());

                }catch (Exception ignored){

                }


            }
        };
        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps do nothing until a hub group has been parsed and contains lights, and only
                // for a hub whose version checks as new.
                if(structdisplay.getHubGroup()==null) return;
                ArrayList<StructHubGroup.Light> hubGroupList = structdisplay.getHubGroup().allList;
                if(hubGroupList.isEmpty()) return;
                if(wifiEvent.checkHub2_4GVerIsNew()){
                    // The waiting dialog is shown and a 20-second fallback refresh is armed in
                    // case no reply arrives.
                    checkListDialog();
                    group_light_selected=i;
                    // Row i maps to allList index i because the adapter was built from a copy of
                    // that list in the same order.
                    StructHubGroup.Light trueLight=hubGroupList.get(group_light_selected);

                    if (wifiEvent.isTCPConnect()) {
                        String cmd;
                        // A light whose state is not 1 gets the longer command with the extra
                        // fixed 0120 field. A light in state 1 gets the other prefix. Both end
                        // with the group's paired number, the light's name coding and its IMEI.
                        if(trueLight.state != 1){
                            cmd="0D00A50101" +
                                    structdisplay.getHubGroup().hex_paired_number+
                                    "0120" +
                                    trueLight.hex_name_coding +
                                    trueLight.IMEI;
                            isSetUnBindAll =false;
                        }else {
                            cmd="0B00A50201" +
                                    structdisplay.getHubGroup().hex_paired_number+
                                    trueLight.hex_name_coding +
                                    trueLight.IMEI;
                        }
                        Tcp_challenge(cmd);
                        // Two seconds after the command, a list request follows over TCP, unless
                        // an a500 reply cancels it first.
                        initScanSendRestTime();

                    }else if (wifiEvent.getAWSisConnect()) {
                        String cmd=trueLight.hex_name_coding +trueLight.IMEI;
                        isSetUnBindAll =false;
                        // Over AWS, the same name coding and IMEI are sent, and the boolean
                        // carries whether the light's state is not 1.
                        wifiEvent.publish(1,trueLight.state != 1,cmd);
                    }
                }

            }
        });
        group_name_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIntent(GroupNameHistory.class);
            }
        });
        set_group_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming is offered only with a live link and a hub version that checks as new;
                // tempGroupName is cleared for the new attempt.
                if((wifiEvent.isTCPConnect()||wifiEvent.getAWSisConnect())&&wifiEvent.checkHub2_4GVerIsNew()){

                    isSetUnBindAll=false;
                    tempGroupName="";
                    show_change_group_name_Dia();
                }
            }
        });
        dia_change_name_cancel_cv=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    hidekeyboard(v);
                    dis_change_group_name_Dia();
                    // After cancelling, the list is requested again over TCP to refresh the rows.
                    if (wifiEvent.isTCPConnect()) {
                        getDeviceListSendList();
                    }
                }catch (Exception ignored){}
            }
        };
        dia_change_name_ok_cv=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText=group_name_Dia.findViewById(R.id.dia_new_name_edit);
                if(editText!=null){
                    String text=editText.getText().toString();
                    int textLength=text.length();
                    // An empty name, or one containing any character matched by pattern, is
                    // rejected with the format error shown in tcp_error_Dia's own message view.
                    if(textLength==0||pattern.matcher(text).find()){
                        ((TextView) tcp_error_Dia.findViewById(R.id.error_message_text)).setText(activity.getString(R.string.new_name_format_error_msg));
                        show_tcp_error_Dia();
                    }else{
                        if(structdisplay.getHubGroup()==null){
                            ((TextView) tcp_error_Dia.findViewById(R.id.error_message_text)).setText(activity.getString(R.string.error_happens_msg));
                            show_tcp_error_Dia();
                            return;
                        }
                        tempGroupName=text;
                        StringBuilder textHex=new StringBuilder();
                        // For a 7-character name, 12 - 7 = 5 "FF" pairs are appended. A name of 12
                        // or more characters gets no padding and is not cut here.
                        textHex.append(ConversionUtils.stringToAsciiHex(text));
                        // pad the name to 12 bytes with 0xFF
                        int differentLength=12 - textLength;
                        if(differentLength>0){
                            for(int i=0;i<differentLength;i++){
                                textHex.append("FF");
                            }
                        }

                        hidekeyboard(v);
                        dis_change_group_name_Dia();
                        // The reply (a503 over TCP, or the name broadcasts over AWS) refreshes the
                        // list; otherwise the 20-second fallback does.
                        checkListDialog();
                        if(wifiEvent.getAWSisConnect()){
                            // AWS receives the current group name and the new padded hex in lower
                            // case; over TCP the frame is a fixed prefix, the paired number and
                            // the same hex.
                            wifiEvent.publish(structState.getHub_group_name(),textHex.toString().toLowerCase());
                        }else if(wifiEvent.isTCPConnect()){
                            String change_group_name_cmd="1000A503"+
                                    structdisplay.getHubGroup().hex_paired_number+
                                    textHex.toString().toLowerCase();
                            LOG.i(TAG,"change_group_name_cmd:"+change_group_name_cmd);
                            Tcp_challenge(change_group_name_cmd);
                        }
                    }
                }
            }
        };
    }

    /**
     * Animates only the tapped button and clears the animation on the other two; it runs on the UI
     * thread so it can be called from any listener.
     */
    private void setAni(final int id){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<textViews.size();i++){
                    if(textViews.get(i).getId()==id){
                        textViews.get(i).startAnimation(alphaAni);
                    }else{
                        textViews.get(i).setAnimation(null);
                    }
                    textViews.get(i).postInvalidate();
                }
            }
        });
    }

    private void updateGroupNameListView(final ArrayList<StructHubGroup.Light> hubGroupList){
        // Fresh data has arrived, so the pending 20-second fallback refresh is cancelled before
        // the list is rebuilt.
        setCheckListcancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new adapter is built for every update; if building it throws, an empty
                    // adapter takes its place so the list never keeps stale rows.
                    device_adapter = new DevicetAdapter(activity, hubGroupList,true,wifiEvent);
                }catch (Exception ignored){
                    device_adapter = new DevicetAdapter(activity, new ArrayList<StructHubGroup.Light>(),true,wifiEvent);
                }
                device_list.setAdapter(device_adapter);
                device_list.invalidate();
                // The after-scan message appears once per scan and only when no message dialog is
                // already showing.
                if(isScanResult&&(msg_Dia==null||!msg_Dia.isShowing())){
                    isScanResult=false;
                    msg_Dia = set_error_Dia(R.string.afterscan_msg);
                    msg_Dia.show();
                }

            }
        });
    }

    /**
     * Sends one hex command on a new thread so that network work stays off the main thread.
     * TCPThread keeps only the most recent thread, and two calls in a row may run in either order.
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

    @Override
    public void onBackPressed() {
        // setIntent already starts Select and finishes this screen; super.onBackPressed then runs
        // as well.
        titleBar.dis_preDia();
        setIntent(Select.class);
        super.onBackPressed();
    }

    /**
     * The show and dismiss helpers below post to the UI thread, so timer and worker threads can
     * call them; any exception, such as one from a dialog that is still null, is swallowed.
     */
    private void show_password_error_Dia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    password_error_Dia.show();
                }catch (Exception ignored){}
            }
        });
    }

    private void show_tcp_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    tcp_error_Dia.show();
                }catch (Exception ignored){}
            }
        });
    }

    private void show_unbind_all_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    unbind_all_error_Dia.show();
                }catch (Exception ignored){}
            }
        });
    }
    private void show_reset_lights_warnings_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    reset_lights_warnings_Dia.show();
                }catch (Exception ignored){}
            }
        });
    }
    private void dis_password_error_Dia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    password_error_Dia.dismiss();
                }catch (Exception ignored){}
            }
        });
    }

    private void dis_tcp_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    tcp_error_Dia.dismiss();
                }catch (Exception ignored){}
            }
        });
    }
    private void dis_ask_unbind_all_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ask_unbind_all_Dia.dismiss();
                }catch (Exception ignored){}
            }
        });
    }
    private void dis_unbind_all_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    unbind_all_error_Dia.dismiss();
                }catch (Exception ignored){}
            }
        });
    }
    private void dis_unbind_all_success_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    unbind_all_success_Dia.dismiss();
                }catch (Exception ignored){}
            }
        });
    }
    private void dis_reset_lights_warnings_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    reset_lights_warnings_Dia.dismiss();
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Each call also repoints dia_error_text and dia_error_ok_btn at the newly built dialog.
     * Setting dia_error_text therefore changes the text of the most recently built error dialog,
     * so tcp_error_Dia's message is set through its own text view.
     */
    private Dialog set_error_Dia(int msg){
        // Untitled, full-screen, transparent and not cancelable, so only the OK button, through
        // dia_error_ok_btn_cv, closes it.
        Dialog dialog=new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        dia_error_ok_btn=dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text=dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(msg);
        return dialog;
    }

    /**
     * Uses the error layout with a local OK button, leaving dia_error_ok_btn alone, but each call
     * repoints dia_unbind_all_error_text at the new dialog's message view.
     */
    private Dialog set_unbind_all_Dia(int msg){
        Dialog dialog=new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_dialog);
        ImageView dia_error_ok_btn=dialog.findViewById(R.id.error_ok_image_btn);
        dia_unbind_all_error_text=dialog.findViewById(R.id.error_message_text);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_unbind_all_error_text.setText(msg);
        return dialog;
    }

    /**
     * Two-button dialog: OK goes to dia_error_ok_btn_cv and cancel to dia_cancel_btn_cv. Each call
     * repoints ok_image_btn, cancel_image_btn and ask_message_text at the new dialog.
     */
    private Dialog set_ask_unbind_all_Dia(int msg){
        Dialog dialog=new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.ask_dialog);
        ok_image_btn=dialog.findViewById(R.id.ok_image_btn);
        cancel_image_btn=dialog.findViewById(R.id.cancel_image_btn);
        ask_message_text=dialog.findViewById(R.id.ask_message_text);
        ok_image_btn.setOnClickListener(dia_error_ok_btn_cv);
        cancel_image_btn.setOnClickListener(dia_cancel_btn_cv);
        ask_message_text.setText(msg);
        return dialog;
    }
    /**
     * These stay null until initCv assigns them; a dialog built earlier would keep a null
     * listener.
     */
    private View.OnClickListener dia_edit_cv ,dia_show_password_btn_cv,
            dia_password_btn_cv,dia_error_ok_btn_cv,
            dia_cancel_btn_cv,dia_change_name_cancel_cv,dia_change_name_ok_cv;

    /**
     * Builds the dialog lazily and reuses it until dis_password_Dia clears it. When a password
     * exists, the title text changes and the current-password row is made visible.
     */
    public void show_password_Dia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(password_Dia==null){
                        password_Dia=set_password_Dia(password_switch_on);
                        if(checkPw()){
                            password_textview=password_Dia.findViewById(R.id.password_textview);
                            linearLayout_current_textview=password_Dia.findViewById(R.id.linearLayout_current_textview);
                            password_textview.setText(R.string.revise_password_text);
                            linearLayout_current_textview.setVisibility(View.VISIBLE);
                        }
                    }
                    password_Dia.show();
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * The field is cleared only if the dialog was showing, so a dialog that was built but hidden
     * is kept for the next show.
     */
    private void dis_password_Dia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(password_Dia!=null){
                        if(password_Dia.isShowing()){
                            password_Dia.dismiss();
                            password_Dia=null;
                        }
                    }
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Reads children of dia_LinearLayout by position. Child 0 holds a label and the show-password
     * toggle. Children 1 to 3 each add a label and an edit field, so dia_editTexts becomes
     * current, new, confirm at indices 0, 1, 2. Child 4 is skipped. Child 5 holds buttons at odd
     * indices. The lists are replaced on each call, so they refer to the newest dialog.
     */
    private Dialog set_password_Dia(final Boolean password_switch_on) {
        Dialog dialog=new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.set_password_dialog);
        LinearLayout dia_LinearLayout;
        dia_LinearLayout=dialog.findViewById(R.id.dia_LinearLayout);
        dia_textViews =new ArrayList<>();
        dia_img_btns =new ArrayList<>();
        dia_editTexts=new ArrayList<>();
        for(int i=0;i<dia_LinearLayout.getChildCount();i++){
            LinearLayout linearLayout=(LinearLayout)dia_LinearLayout.getChildAt(i);
            switch (i){
                case 0:
                    dia_textViews.add((TextView) linearLayout.getChildAt(1));
                    dia_show_password_btn=(ImageView) linearLayout.getChildAt(2);
                    dia_show_password_btn.setOnClickListener(dia_show_password_btn_cv);

                    break;
                case 1:
                    //目前的
                    LOG.i(TAG,"current in dialog");
                    dia_textViews.add((TextView) linearLayout.getChildAt(0));
                    dia_editTexts.add((EditText)linearLayout.getChildAt(1));
                    break;
                case 2:
                    dia_textViews.add((TextView) linearLayout.getChildAt(0));
                    dia_editTexts.add((EditText)linearLayout.getChildAt(1));
                    break;

                case 3:
                    dia_textViews.add((TextView) linearLayout.getChildAt(0));
                    dia_editTexts.add((EditText)linearLayout.getChildAt(1));
                    break;

                case 5:
                    for(int j=1;j<linearLayout.getChildCount();j+=2){
                        TextView imageView=(TextView) linearLayout.getChildAt(j);
                        imageView.setClickable(true);
                        imageView.setOnClickListener(dia_password_btn_cv);
                        dia_img_btns.add(imageView);
                    }
                    break;
            }
        }
        return dialog;
    }

    /**
     * Builds the password dialog without showing it, if none exists yet.
     */
    private void password_Dia(final Boolean switchOn){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(password_Dia==null) {
                    password_Dia=set_password_Dia(password_switch_on);
                }
            }
        });
    }

    /**
     * The dialog is created once, but buttons are rewired and fields reset on every show. The
     * current name is shown read-only from StructState, and the new-name field starts empty.
     */
    private void show_change_group_name_Dia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(group_name_Dia==null){
                        group_name_Dia=new Dialog(activity);
                        group_name_Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        group_name_Dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        group_name_Dia.getWindow().setGravity(Gravity.CENTER);
                        group_name_Dia.setContentView(R.layout.set_group_name_dialog);
                    }
                    TextView dia_input_number_cancel_btn,dia_input_number_ok_btn;
                    dia_input_number_cancel_btn=group_name_Dia.findViewById(R.id.dia_cancel_image_btn);
                    dia_input_number_cancel_btn.setOnClickListener(dia_change_name_cancel_cv);
                    dia_input_number_ok_btn=group_name_Dia.findViewById(R.id.dia_ok_image_btn);
                    dia_input_number_ok_btn.setOnClickListener(dia_change_name_ok_cv);

                    EditText current_name_edit;
                    current_name_edit=group_name_Dia.findViewById(R.id.dia_current_name_edit);
                    current_name_edit.setFocusable(false);
                    current_name_edit.setFocusableInTouchMode(false);
                    current_name_edit.setClickable(false);
                    current_name_edit.setText(structState.getHub_group_name_v2());

                    EditText new_name_edit;
                    new_name_edit=group_name_Dia.findViewById(R.id.dia_new_name_edit);
                    new_name_edit.setFocusable(true);
                    new_name_edit.setFocusableInTouchMode(true);
                    new_name_edit.setText("");
                    group_name_Dia.show();
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Clearing the field after dismissal makes the next show build a new dialog.
     */
    private void dis_change_group_name_Dia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(group_name_Dia!=null){
                        if(group_name_Dia.isShowing()){
                            group_name_Dia.dismiss();
                            group_name_Dia=null;
                        }
                    }
                }catch (Exception ignored){}
            }
        });
    }

    private void setRestLightsButtonVisibility(){
        // INVISIBLE rather than GONE keeps the button's space in the layout for older hubs.
        if(wifiEvent.checkHub2_4GVerIsNew()){
            btn_reset_lights.setVisibility(View.VISIBLE);
        }else{
            btn_reset_lights.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns a copy of allList, so the adapter never shares the singleton's list; the copy is
     * empty when no group has been parsed.
     */
    private ArrayList<StructHubGroup.Light> getData() {
        ArrayList<StructHubGroup.Light> data=new ArrayList<>();
        if(structdisplay.getHubGroup()==null) return data;
        data.addAll(structdisplay.getHubGroup().allList);
        return data;

    }

    private void upload_ui(){
        titleBar.Change_device_on_btn();
    }

    private void setpasswordUi(View v,Boolean switch_btn,int focus){
        // Guard flag against nested calls while fields are reset. Labels turn white, and fields
        // are cleared and made focusable with the framed background, skipping index 2. The
        // keyboard opens on the field whose index equals focus.
        if(isSetPasswordUi) return;
        isSetPasswordUi=true;
        for(int i=0;i<dia_textViews.size();i++){
            dia_textViews.get(i).setTextColor(Color.parseColor("#FFFFFFFF"));
            if(i!=2){
                dia_editTexts.get(i).setText("");
                dia_editTexts.get(i).setFocusable(true);
                dia_editTexts.get(i).setFocusableInTouchMode(true);
                dia_editTexts.get(i).setBackground(getResources().getDrawable(R.drawable.password_text_frame));
                if(i==focus){
                    showKeyboard(dia_editTexts.get(i));
                }
            }
        }
        isSetPasswordUi=false;
    }

    private void showKeyboard(final EditText et) {
        // Focus and keyboard are requested 100 ms later on the field's own message queue, and only
        // if the input method service is available.
        et.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    et.requestFocus();
                    imm.showSoftInput(et, 0);
                }
            }
        }, 100);
    }

    private void hidekeyboard(View v){
        // A null view is ignored; the keyboard is hidden using that view's window token.
        if(v!=null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }





    /**
     * Shows the waiting dialog and arms a single 20-second fallback. If no list update cancels it
     * first, the task closes the waiting dialog and rebuilds the list from the cached hub group on
     * the timer thread.
     */
    private void checkListDialog(){
        titleBar.show_preDia();
        setCheckListcancel();
        TimerTask task = new TimerTask(){
            public void run(){
                titleBar.dis_preDia();
                if (structdisplay.getHubGroup()!=null) updateGroupNameListView(getData());
            }
        };
        checkList.schedule(task,20000);
    }

    /**
     * Cancelling drops any pending fallback; a new Timer replaces it because a cancelled one
     * cannot schedule again.
     */
    private void setCheckListcancel(){
        if(checkList!=null){
            checkList.purge();
            checkList.cancel();
        }
        checkList=new Timer();
    }

    /**
     * The delay is in milliseconds despite the parameter name. On expiry, the unbind-all error is
     * shown only if that command is still pending; replies cancel the timer first through
     * setPre_timerCancel.
     */
    private void init_pre_timer(long second){
        pre_timer = new Timer();
        TimerTask task_pre = new TimerTask() {
            @Override
            public void run() {
                if(isSetUnBindAll){
                    dia_unbind_all_error_text.setText(activity.getString(R.string.unbind_all_error_msg));
                    show_unbind_all_error_Dia();
                    isSetUnBindAll =false;
                    titleBar.dis_preDia();
                }
                setPre_timerCancel();
            }
        };
        pre_timer.schedule(task_pre, second);
    }

    private void setPre_timerCancel(){
        // If pre_timer has never been created, the exception from cancel is swallowed and the
        // field stays null.
        try{
            pre_timer.cancel();
            pre_timer=new Timer();
        }catch (Exception ignored){
        }
    }

    /**
     * True only when neither TCP nor AWS is connected; every caller treats that as the signal to
     * leave for Select.
     */
    public Boolean disConnectTcpAws(){
        return !wifiEvent.isTCPConnect()&&!wifiEvent.getAWSisConnect();
    }

    /**
     * Created in onCreate with the no-argument Handler constructor, so it runs on the main
     * thread's looper; worker and timer threads post the MESSAGE_ codes here.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_UI:
                    titleBar.Change_device_on_btn();
                    break;
                case MESSAGE_SHOW_SET_PASSWORD_SUCCESS:
                    try {
                        // The success toast appears only when WifiEvent reports the same phone.
                        if(wifiEvent.isSamePhone()) titleBar.SETToast2(getString(R.string.set_password_pass_text));
                    }catch (Exception ignored){}
                    break;
                case MESSAGE_SHOW_GROUP_NAME_FAIL:
                    dia_unbind_all_error_text.setText(activity.getString(R.string.group_rename_error_msg));
                    show_unbind_all_error_Dia();
                    break;
                case MESSAGE_UPDATE_DEVICE_LIST:
                    titleBar.dis_preDia();
                    updateGroupNameListView(getData());
                    break;
            }
        }
    }

    private void checkAWS(){

    }

    private void checkTCP(){

    }

    /**
     * Runs after a TCP disconnect; the Select navigation is wrapped in runOnUiThread, so the
     * screen change happens on the UI thread whichever thread calls this.
     */
    private void CheckConnect(){
        if(!active) return;
        if(wifiEvent.isConnectedWifiOrMobile()){
            checkTCP();
            checkAWS();
        }
            if(disConnectTcpAws()) {
                structState.setAwsConnectingFlag(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleBar.dis_preDia();
                        setIntent(Select.class);
                    }
                });
            }
        titleBar.Change_hub_image();
    }

    /**
     * Used at startup: with network access it arms the 20-second fallback and requests the list
     * over whichever link is up, then leaves for Select if both links are down.
     */
    private void CheckConnect(boolean dialog,boolean isReturnAWSUI){
        if(!active) return;
        if(wifiEvent.isConnectedWifiOrMobile()){
            checkAWS();
            checkTCP();
            checkListDialog();
            getList();
        }
        if(disConnectTcpAws()) {
            structState.setAwsConnectingFlag(false);
            titleBar.dis_preDia();
            setIntent(Select.class);
        }
        titleBar.Change_hub_image();
    }

    private void getList(){
        // TCP is preferred; AWS is used only when TCP is not connected.
        if(wifiEvent.isTCPConnect()){
            getDeviceListSendList();
        }else if(wifiEvent.getAWSisConnect()) {
            uploadStautsAWS();
        }
    }

    /**
     * Over TCP, sends the group reset command and schedules a list request two seconds later.
     */
    private void getDeviceListSendReset(){
        if (wifiEvent.isTCPConnect()) {
            LOG.i("BENNN","MP group_reset "+HubAgreement.getHub_group_reset());
            Tcp_challenge(HubAgreement.getHub_group_reset());
            initScanSendRestTime();
        }
    }

    /**
     * Requests the group list over TCP; the a500 reply rebuilds the rows.
     */
    private void getDeviceListSendList(){
        LOG.i("BENNN","MP group_list "+HubAgreement.getHub_group_list());
        Tcp_challenge(HubAgreement.getHub_group_list());
        setScanSendListTimerCancel();
    }

    /**
     * Single-shot task after 2000 ms that requests the list only if TCP is still connected. An
     * a500 reply, an AWS connect or uploadStautsTCP cancels it before then.
     */
    private void initScanSendRestTime(){
        scanSendResetTimer =new Timer();
        java.util.TimerTask taskAws = new java.util.TimerTask() {
            public void run() {
                if(wifiEvent.isTCPConnect()){
                    Tcp_challenge(HubAgreement.getHub_group_list());
                    setScanSendRestTimerCancel();
                }
            }
        };
        scanSendResetTimer.schedule(taskAws, 2000);
    }

    private void setScanSendRestTimerCancel(){
        try{
            scanSendResetTimer.cancel();
            scanSendResetTimer =new Timer();
        }catch (Exception ignored){

        }
    }

    private void setScanSendListTimerCancel(){
        try{
            scanSendListTimer.cancel();
            scanSendListTimer =new Timer();
        }catch (Exception ignored){

        }
    }

    /**
     * Any pending follow-up is cancelled first, so that only the one scheduled by this reset
     * remains.
     */
    private void uploadStautsTCP(){
        setScanSendRestTimerCancel();
        getDeviceListSendReset();
    }

    private void uploadStautsAWS(){
        wifiEvent.publish(5);
    }

    private void withPassword(){
        // The button reads "revise" once checkPw finds a password, otherwise "set".
        if(checkPw()){
            LOG.i(TAG,"Revise Password ");
            btn_set_password.setText(R.string.manage_products_revise_password);
        }else{
            LOG.i(TAG,"Set Password ");
            btn_set_password.setText(R.string.manage_products_set_password);
        }
    }

    /**
     * Encodes the UTF-8 bytes as lower-case hex, two digits per byte; "ab" becomes "6162".
     */
    public static String convertStringToHex(String str) {
        char[] chars = Hex.encodeHex(str.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(chars);
    }

    private byte[] password_pass;

    private void savePassword(View v,String password){
        LOG.i(TAG,"PASSWORD set");
        // Over AWS the password goes as hex and the local record for the hub's two MACs is saved,
        // with the waiting dialog shown until the AWS broadcast answers.
        if (wifiEvent.getAWSisConnect()) {
            wifiEvent.publish(true, convertStringToHex(password));
            structState.recover_hub_with_password(
                    structState.getHub_mac1(),
                    structState.getHub_mac2(),
                    password);
            structState.save_hubs_parameter(activity);
            dis_password_Dia();
            titleBar.show_preDia();
        }else if (wifiEvent.isTCPConnect()) {
            // check_password only allows bytes 33 to 126, so each character is one byte. The frame
            // is a length byte, the fixed header and the raw bytes. For an 8-character password
            // the length is 8 + 4 - 1 = 11, written "0B".
            byte[] b = password.getBytes();
            List<byte[]> lb = new ArrayList<>();
            byte[] header = StringUtils.hex2Byte("00A00201");
            lb.add(StringUtils.hex2Byte(String.format("%02X", (b.length + header.length - 1) & 0xFF)));
            lb.add(header);
            lb.add(b);
            password_pass = WifiEvent.streamCopy(lb);
            Tcp_challenge(StringUtils.byte2Hex(password_pass));
            dis_password_Dia();
            titleBar.show_preDia();
            // Marks this screen as the one that set the password, so the a00201 reply shows the
            // success toast.
            settingPassword = true;
            structState.recover_hub_with_password(
                    structState.getHub_mac1(),
                    structState.getHub_mac2(),
                    password);
            structState.setHub_password(password_pass);
            structState.save_hubs_parameter(activity);
        } else {
            titleBar.SETToast2(getString(R.string.hub_password_cannot_set));
        }
    }

    /**
     * Varargs check. With three arguments (current, new, confirm) it fails if new and confirm
     * differ or if either equals current. With two (new, confirm) they must match. With one, it
     * must equal the password stored for hub_mac1. Every failure builds password_error_Dia first,
     * and any other argument count passes.
     */
    public Boolean checkPasswordDia(String... psws) {
        final Boolean DIFFERENT_PSW = false, SAME_PSW = true;
        String currentPW = structState.search_Hub(structState.getHub_mac1());
        if (psws.length == 3) {
            LOG.i(TAG, "check Password --> 3 field" + psws.length);
            String psw1 = psws.length > 0 ? psws[0] : "";
            String psw2 = psws.length > 1 ? psws[1] : "";
            String psw3 = psws.length > 2 ? psws[2] : "";
            if (!(psw2.equals(psw3))||psw1.equals(psw3) ||psw1.equals(psw2) ) {
                LOG.i(TAG, "check Password --> 3 field error");
                password_error_Dia = set_error_Dia(R.string.hub_password_error_text);
                return DIFFERENT_PSW;
            }
        }
        if (psws.length == 2) {
            LOG.i(TAG, "check Password --> 2 field" + psws.length);
            String psw1 = psws.length > 0 ? psws[0] : "";
            String psw2 = psws.length > 1 ? psws[1] : "";
            if (!(psw1.equals(psw2))) {
                LOG.i(TAG, "check Password --> 2 field error");
                password_error_Dia = set_error_Dia(R.string.hub_password_error_text);
                return DIFFERENT_PSW;
            }
        }
        if (psws.length == 1) {
            LOG.i(TAG, "check Password --> 1 field" + psws.length);
            String psw1 = psws.length > 0 ? psws[0] : "";
            if (!(psw1.equals(currentPW))) {
                LOG.i(TAG, "check Password --> 1 field error");
                password_error_Dia = set_error_Dia(R.string.hub_password_error_text);
                return DIFFERENT_PSW;
            }
        }
        return SAME_PSW;
    }

    /**
     * A password counts as set if StructState's flag says so or a non-empty password is stored for
     * hub_mac1.
     */
    private boolean checkPw(){
        String currentPW = structState.search_Hub(structState.getHub_mac1());
        return (structState.isPasswordFlag()||(currentPW != null && !currentPW.isEmpty()));
    }

    private void Tcp_Password(){
        // If WifiEvent reports the SSID check as matching, the user is sent to Wi-Fi setup.
        // Otherwise the clock is sent and the hub is asked for its password state, each on its own
        // thread.
        if(wifiEvent.isSSIDOOL()){
            setIntent(WiFiSetUp.class);
        }else{
            Tcp_setTime();
            Tcp_challenge(HubAgreement.getHub_askPassword());
        }
    }

    public Boolean check_password(String text) {
        int s = text.length();
        Boolean status=false;
        // Lengths 6 to 10 pass; 5 or 11 fail with the length message.
        if (s <= 5 || s >= 11) {
            password_error_Dia = set_error_Dia(R.string.hub_password_error_charcters);
            return status;
        } else {
            byte[] chars = text.getBytes();
            for (int i = 0; i < chars.length; i++) {
                // Space, control characters and any byte of a non-ASCII character (negative as a
                // Java byte) fall outside 33 to 126 and fail with the character message.
                if (chars[i] < 33 || chars[i] > 126) {
                    status = true;
                    break;
                }
            }
            if(status){
                password_error_Dia =set_error_Dia(R.string.hub_password_error_text);
            }
        }
        return !status;
    }

    /**
     * Sends local time on a new thread through SentControl. The frame is a fixed prefix, then
     * hour, minute and second as two hex digits each, a sign byte 01 when the whole-hour offset is
     * negative, the absolute offset hours and minutes, and a trailing 00. At 14:05:09 in UTC+8 it
     * appends 0E 05 09 00 08 00 00.
     */
    private void Tcp_setTime(){
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone tz=TimeZone.getDefault();
                LOG.i(Structdisplay.getTimeStamp() + TAG, "timeZone:"+tz.getOffset(System.currentTimeMillis())*(1.0f)/360.0f/10000);
                // Whole hours of the offset, truncated toward zero. For UTC-3:30 this gives
                // -3.
                int timeZone=tz.getOffset(System.currentTimeMillis())/(1000*60*60);
                // Offset ms / 360 / 1000 gives tenths of an hour, the last digit modulo 10 times 6
                // gives minutes. For UTC+5:30: 19800000 / 360 / 1000 = 55, 55 % 10 = 5, 5 * 6 =
                // 30. For UTC-3:30 it gives -30, and Math.abs is applied below.
                int timeZone_min=(int)(tz.getOffset(System.currentTimeMillis())*(1.0f)/360.0f/1000%10*6);
                LOG.i(Structdisplay.getTimeStamp() + TAG, "timeZone:"+timeZone+",timeZone_min:"+timeZone_min);
                // Patterns without a time zone format in the device's default zone, so the hour is
                // local time.
                SimpleDateFormat sdf_h=new SimpleDateFormat("HH");
                SimpleDateFormat sdf_m=new SimpleDateFormat("mm");
                SimpleDateFormat sdf_s=new SimpleDateFormat("ss");
                Date date=new Date(System.currentTimeMillis());
                String hour1=sdf_h.format(date);
                String min1=sdf_m.format(date);
                String sec1=sdf_s.format(date);
                LOG.i(Structdisplay.getTimeStamp()+TAG,"NOW："+hour1+":"+min1+":"+sec1);
                String timeText = "0B00AA0000E1";
                //時
                timeText=timeText+String.format("%02X",Integer.valueOf(hour1) & 0xFF);
                //分
                timeText=timeText+String.format("%02X",Integer.valueOf(min1) & 0xFF);
                //秒
                timeText=timeText+String.format("%02X",Integer.valueOf(sec1) & 0xFF);
                //時區
                if(timeZone<0){
                    timeText=timeText+String.format("%02X",Integer.valueOf(1) & 0xFF);
                }else{
                    timeText=timeText+String.format("%02X",Integer.valueOf(0) & 0xFF);
                }
                //時區小時
                timeText=timeText+String.format("%02X",Integer.valueOf(Math.abs(timeZone) & 0xFF));
                //時區分鐘
                timeText=timeText+String.format("%02X",Integer.valueOf(Math.abs(timeZone_min) & 0xFF));
                timeText=timeText+"00";
                WifiEvent.SentControl(timeText);
            }
        });
        TCPThread.start();
    }

    /**
     * The reply code is the four characters at positions 4 to 7 and the payload is everything from
     * position 4. A message shorter than 8 characters throws, and the outer catch logs it.
     */
    private void TcpMessage(final String message) {
        try {
            String cmd = message.substring(4, 8);
            String payload = message.substring(4);
            LOG.i(Structdisplay.getTimeStamp() + TAG + " payload",payload);
            LOG.e("BENNSS","dervice on "+payload);
            // a500 carries the group list: it is parsed on a worker thread with the device name
            // array, and the handler then rebuilds the list on the main thread.
            if (cmd.equalsIgnoreCase("a500")) {
                // Index 1 is the whole payload after the leading "a500", in either case, even where
                // the payload holds "a500" too.
                final String[] layer = payload.split("(?i)a500", 2);
                structdisplay.setActivity(activity);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The group has arrived, so the pending two-second list re-request is
                        // dropped.
                        setScanSendRestTimerCancel();
                        structdisplay.UploadHubGroupV2(layer[1],getResources().getStringArray(R.array.devices));
                        if(handler!=null) handler.obtainMessage(MESSAGE_UPDATE_DEVICE_LIST).sendToTarget();
                        else titleBar.dis_preDia();
                        titleBar.dis_preDia();
                    }
                }).start();

            } else if (cmd.equalsIgnoreCase("a000")) {
                // a000 reports the password state: a00001 sets the flag; a00000 clears the flag
                // and stored password and builds the dialog without showing it.
                if (payload.contains("a00001")) {
                    structState.setPasswordFlag(true);
                } else if (payload.contains("a00000")) {
                    structState.setPasswordFlag(false);
                    structState.setHub_password(new byte[0]);
                    LOG.e(TAG,"a00000");
                    password_Dia(false);
                }

            } else if (cmd.equalsIgnoreCase("a002")) {
                // For a00200, the password dialog and error toast are shown and a fixed command is
                // sent back. For a00201, the dialogs are closed, and the success toast is posted
                // only if this screen set the password.
                if (payload.contains("a00200")) {
                    try{
                        titleBar.dis_preDia();
                    }catch (Exception ignored){}
                    show_password_Dia();
                    titleBar.SETToast2(getString(R.string.hub_password_error));
                    Tcp_challenge("0300A00001");
                } else if (payload.contains("a00201")) {
                    try {
                        titleBar.dis_preDia();
                        dis_password_Dia();
                    }catch (Exception ignored){

                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(settingPassword && handler != null){
                                handler.obtainMessage(MESSAGE_SHOW_SET_PASSWORD_SUCCESS).sendToTarget();
                                settingPassword =false;
                            }
                        }
                    }).start();
                }

            }  else if (cmd.contains("a601")) {
                LOG.i("BENNN","message "+message);
                // Status updates are parsed here only while AWS is down; the split is on the whole
                // message and matches lower-case "a601" only.
                if(!wifiEvent.getAWSisConnect()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String[] parts=message.split("a601", 2);
                                structdisplay.UploadHubStatus(parts[1]);
                                if(handler!=null) handler.obtainMessage(MESSAGE_UPDATE_UI).sendToTarget();
                            } catch (Exception e) {
                                LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                            }
                        }
                    }).start();
                }
            } else if (cmd.equalsIgnoreCase("a502")) {
                // a502 answers the row command or unbind-all. a50201 cancels the timeout and
                // requests the list. a50200 shows the unbind-all error if that command was
                // pending, otherwise it requests the list again.
                if (payload.contains("a50201")) {
                    setPre_timerCancel();
                    if (wifiEvent.isTCPConnect()) {
                        Tcp_challenge(HubAgreement.getHub_group_list());
                    }
                } else if (payload.contains("a50200")) {
                    LOG.i(TAG,"isConnect:"+wifiEvent.isTCPConnect()+",getAWSisConnect:"+wifiEvent.getAWSisConnect()+" a50200 : "+message);
                    titleBar.dis_preDia();
                    setPre_timerCancel();
                    if(wifiEvent.isTCPConnect()){
                        if (isSetUnBindAll) {
                            isSetUnBindAll =false;
                            tempGroupName="";
                            dia_unbind_all_error_text.setText(activity.getString(R.string.unbind_all_error_msg));
                            show_unbind_all_error_Dia();
                        }else{
                            getDeviceListSendList();
                        }
                    }
                }

            } else if (cmd.equalsIgnoreCase("a501")) {
                // a501 answers the other row command: a50101 cancels the timeout and requests the
                // list; a50100 closes the waiting dialog and also requests the list.
                if (payload.contains("a50101")) {
                    LOG.i(TAG,"isConnect:"+wifiEvent.isTCPConnect()+",getAWSisConnect:"+wifiEvent.getAWSisConnect()+" a50101 : "+message);
                    setPre_timerCancel();
                    if (wifiEvent.isTCPConnect()) {
                        Tcp_challenge(HubAgreement.getHub_group_list());
                    }
                } else if (payload.contains("a50100")) {
                    LOG.i(TAG,"isConnect:"+wifiEvent.isTCPConnect()+",getAWSisConnect:"+wifiEvent.getAWSisConnect()+" a50100 : "+message);
                    titleBar.dis_preDia();
                    setPre_timerCancel();
                    if (wifiEvent.isTCPConnect()) {
                        LOG.i(TAG,"a50100   --> TCP : true");
                        getDeviceListSendList();
                    }
                }

            } else if (cmd.equalsIgnoreCase("a503")) {
                // a503 answers the rename: a50300 shows the failure dialog through the handler.
                if (payload.contains("a50300")) {
                    LOG.i(TAG," 更名失敗 a50300 : "+message);
                    titleBar.dis_preDia();
                    setPre_timerCancel();
                    if (handler != null) handler.obtainMessage(MESSAGE_SHOW_GROUP_NAME_FAIL).sendToTarget();
                }else if(payload.contains("a50301")){
                        LOG.i(TAG," a50301 : "+message);
                        titleBar.dis_preDia();

                        setPre_timerCancel();
                        // Takes the text after the first "a50301", removes every "ff", converts
                        // hex to ASCII and trims; for example 414243ffffff becomes "ABC".
                        String pwString=payload.split("a50301")[1].replaceAll("ff","");
                        pwString= ConversionUtils.hexToAscii(pwString);
                        pwString=pwString.trim();
                        final String finalPwString = pwString;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The name is stored and added to the history on a worker thread,
                                // then the list is requested again over TCP.
                                structState.setHub_group_name_v2(finalPwString);
                                structState.save_group_history_name_v2(activity, finalPwString);
                                // The name's text view is updated on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setGroupNameView();
                                    }
                                });
                                uploadStautsTCP();
                            }
                        }).start();
                    }
                }
        }catch (Exception e){
            // Any parse error in a reply is logged and dropped, so a malformed message never
            // reaches the listener's caller.
            LOG.e(Structdisplay.getTimeStamp()+TAG,"Message Crash\n"+e.getMessage());
        }
    }

}
