/*
 * Fetches the list of lights known to a hub, either over a direct TCP link or through an AWS
 * connection, lets the user pick among them, and sends one bind command for the picked lights
 * before moving on to MainMenu. TCP replies go through TcpMessage, which parses them on a worker
 * thread into the shared Structdisplay object and then posts to MyHandler; AWS results arrive as
 * broadcasts in mReceiver. Both paths end in getData and upload_ui. Three java.util.Timer fields
 * drive the flow: a list request two seconds after a reset, a 20-second fallback that shows the
 * reset prompt if no list has come, and a jump to the main menu after a bind wait that grows with
 * the number of selected lights. State is shared through StructState, Structdisplay and the
 * WifiEvent instance.
 */
package galvaria.orchestraoflights;

import Adapter.DevicetAdapter;

import Interface.CheckVersionCallback;

import Model.TitleBar;

import Struct.StructHubGroup;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BindYourLights extends AppCompatActivity {

    private String TAG = " BindYourLights";

    private ListView device_list;
    private DevicetAdapter device_adapter;
    private TextView btn_scan, btn_bind_all;
    private Dialog ask_reset_warnings_Dia,msg_Dia;
    private ImageView ask_reset;

    private Activity activity;
    private WifiEvent wifiEvent;
    private TitleBar titleBar;
    /**
     * The list shown by device_adapter; the item-click listener indexes it by row position, so it
     * must be replaced together with the adapter, as getData followed by upload_ui does.
     */
    private ArrayList<StructHubGroup.Light> hubGroupList;

    private Thread TCPThread;
    //struct
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    /**
     * Lights chosen for binding, in the order btnBindAll writes them into the command; getList and
     * getData clear it, getData refills it, and row taps add or remove entries.
     */
    private ArrayList<StructHubGroup.Light> selectedHubGroupList;

    //Timer
    private Timer scanSendResetTimer, checkList, bind_all_timer;

    //TCP
    private TCPListener tcpListener;

    private Timer scanSendListTimer;

    private static final int MESSAGE_UPDATE_DEVICE_LIST = 1;
    private MyHandler handler;

    private ACProgressFlower acProgressFlower;

    /**
     * Built in onCreate on the main thread, so handleMessage runs there even though the message is
     * posted from TcpMessage's parsing thread; it closes the progress dialog, stops the 20-second
     * fallback and rebuilds the list.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MESSAGE_UPDATE_DEVICE_LIST) {
                LOG.i("BENNQQQ", "dis_preDia TCP_Connect " + wifiEvent.isTCPConnect());
                LOG.i("BENNQQQ", "dis_preDia AWS_Connect " + wifiEvent.getAWSisConnect());
                titleBar.dis_preDia();
                checkListCancel();
                upload_ui(getData());
            }

        }
    }


    //broadcast
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // A receiver registered with registerReceiver runs here on the main thread; the
        // device-list action takes the same path as MyHandler.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "BROADCAST_AWS_DEVICELIST":
                    titleBar.dis_preDia();
                    checkListCancel();
                    upload_ui(getData());
                    break;


                case "BROADCAST_AWS_BIND_ALLT_SUCCESS":
                    LOG.e(TAG, "AWS bind all success ==> 傳送開燈指令");
                    break;


                case "BROADCAST_AWS_HUB_VISION":
                    String aws_msg = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
                    // The callback ignores isLatestVersion and just recomputes the reset icon from
                    // the hub version WifiEvent now reports.
                    titleBar.checkHubVersionSub(aws_msg, new CheckVersionCallback() {
                        @Override
                        public void done(boolean isLatestVersion) {
                            setAskResetIconVisibility();
                        }
                    });
                    break;

                case "BROADCAST_AWS_DISCONNECTED":
                    break;

                case "BROADCAST_AWS_CONNECTED":
                    // Requests the list over AWS and drops any pending TCP list request, so the
                    // two links do not both fetch at once.
                    getDeviceListAWS();
                    setScanSendRestTimerCancel();
                    break;
            }

        }
    };


    /**
     * Rebuilt on every onResume; the switch in mReceiver must have a case for each action added
     * here for it to have any effect.
     */
    private static IntentFilter initFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_AWS_HUB_VISION");
        filter.addAction("BROADCAST_AWS_DISCONNECTED");
        filter.addAction("BROADCAST_AWS_CONNECTED");
        filter.addAction("BROADCAST_TCP_CONNECTED");
        filter.addAction("BROADCAST_AWS_DEVICELIST");
        filter.addAction("BROADCAST_AWS_BIND_ALLT_SUCCESS");
        return filter;
    }

    /**
     * Reruns the connection check on return only when TCP is down; with TCP up the shown list
     * stays as it was.
     */
    protected void onRestart() {
        super.onRestart();
        if (!wifiEvent.isTCPConnect()) {
            CheckConnect();
        }


    }

    protected void onResume() {
        super.onResume();
        // Registration lives only between onResume and onPause, so broadcasts sent while paused
        // are missed; the pair must stay balanced or unregisterReceiver throws
        // IllegalArgumentException.
        registerReceiver(mReceiver, initFilter());
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Order matters: titleBar must exist before initWifi passes it to WifiEvent, activity before
     * initCv builds the dialog, initCv before initView attaches btn_cv (which would otherwise be
     * null), and initView before initListViewCv uses device_list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_your_lights);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getBindYourLights());

        activity = this;
        handler = new MyHandler();
        selectedHubGroupList = new ArrayList<>();
        initWifi();
        initCv();
        initView();
        initListViewCv();

        CheckConnect();
    }

    /**
     * Drops the first four characters, then reads the next four as the code. For a message
     * "XXXXa500..." data1 is "a500..." and data2 is "a500". A message shorter than eight
     * characters, or null, throws and is only logged.
     */
    private void TcpMessage(final String data) {
        try {
            final String data1 = data.substring(4, data.length());
            final String data2 = data1.substring(0, 4);
            LOG.i(Structdisplay.getTimeStamp() + " srtt", data1);
            LOG.e("BENNSS", "dervice on " + data1);
            if (data2.equalsIgnoreCase("a500")) {//Bind your lights→device list
                // Splitting once on "a500", in either case, with the code at the start leaves
                // split[0] empty and the whole payload in split[1], even where the payload holds
                // "a500" too.
                final String[] split = data1.split("(?i)a500", 2);
                structdisplay.setActivity(activity);

                // Parsing runs off the caller's thread; UploadHubGroupV2 gets the payload after
                // the code plus the device name array, and the handler message then refreshes the
                // screen on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A list has arrived, so the pending two-second list request is no
                            // longer needed.
                            setScanSendRestTimerCancel();

                            structdisplay.UploadHubGroupV2(split[1], getResources().getStringArray(R.array.devices));
                            if(handler!=null) handler.obtainMessage(MESSAGE_UPDATE_DEVICE_LIST).sendToTarget();
                        } catch (Exception e) {
                            LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                        }
                    }
                }).start();


            } else if (data2.equalsIgnoreCase("a501")) {
                LOG.i("BEN", "a501  ");
                // This reply leaves the screen through showMainmenu, which also sends the
                // switch-on commands.
                showMainmenu();
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }


    /**
     * Does nothing without Wi-Fi or mobile data. When isSSIDOOL holds it hands off to WiFiSetUp
     * and stops; otherwise it requests the list and starts the 20-second fallback.
     */
    private void CheckConnect() {
        if (wifiEvent.isConnectedWifiOrMobile()) {
            if (wifiEvent.isSSIDOOL()) {
                setIntent(WiFiSetUp.class);
                return;
            }
            checkConnect();
            LOG.i("BENNNXXX", "AWS "+wifiEvent.getAWSisConnect());
            checkListDialog();

        }
    }

    /**
     * Called after TCP is lost: either hands off to WiFiSetUp or restarts the TCP reconnect if
     * none is connected.
     */
    private void checkTCP() {

        if (wifiEvent.isSSIDOOL()) {
            setIntent(WiFiSetUp.class);
        } else {
            if (!wifiEvent.isTCPConnect())
                wifiEvent.startReConnectToTCP();
        }
    }

    /**
     * Prefers TCP when both links are up. With neither up no request is sent, but the fallback
     * timer started by CheckConnect still runs and shows the reset prompt.
     */
    private void getList() {
        selectedHubGroupList.clear();
        if (wifiEvent.isTCPConnect()) {
            getDeviceListSendReset();

        } else if (wifiEvent.getAWSisConnect()) {
            getDeviceListAWS();
        }
    }

    private void checkConnect() {
        getList();
    }

    /**
     * An overload taking a Class, not the framework's setIntent(Intent); it starts the target,
     * finishes this activity and passes 0,0 so no transition animation plays.
     */
    public void setIntent(Class classes) {
        Intent intent = new Intent();
        intent.setClass(activity, classes);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }


    /**
     * The reset icon's visibility is set here from the hub version known so far and updated again
     * when the version broadcast arrives.
     */
    private void initView() {
        device_list = findViewById(R.id.device_list);
        btn_scan = findViewById(R.id.btn_scan);
        btn_bind_all = findViewById(R.id.btn_bind_all);
        ask_reset = findViewById(R.id.ask_reset);


        btn_scan.setOnClickListener(btn_cv);
        btn_bind_all.setOnClickListener(btn_cv);
        ask_reset.setOnClickListener(btn_cv);
        setAskResetIconVisibility();
    }

    /**
     * Returns true when TCP or AWS is connected. When neither is, it starts a TCP reconnect,
     * clears the AWS connecting flag before connectToAWS, and returns false.
     */
    private Boolean isCheck() {
        LOG.i("BENNNXXX", "aws " + wifiEvent.getAWSisConnect());
        LOG.i("BENNNXXX", "tcp " + wifiEvent.isTCPConnect());
        Boolean disconnected = false;
        //true can next   false can't
        if(wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect())
        {
            disconnected = true;
        }
        else
        {
            if(wifiEvent.isTCPConnect()==false) {
                wifiEvent.startReConnectToTCP();
            }
            if(wifiEvent.getAWSisConnect()==false) {
                structState.setAwsConnectingFlag(false);
                wifiEvent.connectToAWS();
            }
        }
        LOG.i("BENNN", "not connected isCheck --> " + disconnected);
        return disconnected;
    }


    /**
     * Assigned in initCv; they must be set before any view or dialog is wired to them.
     */
    private TextView.OnClickListener btn_cv;
    private TextView.OnClickListener dia_ok_btn_cv;
    private TextView.OnClickListener dia_cancel_btn_cv;

    private void initCv() {
        // Scan sends the request and restarts the 20-second fallback. The reset icon opens its
        // prompt only when a link is up. Bind-all calls isCheck only to start reconnects and
        // proceeds either way.
        btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_scan:
                        btnScan();
                        checkListDialog();
                        break;
                    case R.id.ask_reset:
                        LOG.i("BENNNXXX", "isCheck " + isCheck());
                        if (!isCheck()) return;
                        show_ask_reset_Dia();
                        break;
                    case R.id.btn_bind_all:
                        isCheck();
                        btnBindAll();
                        break;
                }

            }
        };

        // Both dialogs' OK buttons share this listener, so it tells them apart by which one is
        // showing, the reset prompt first. Confirming the reset moves to BindYourLightsReset and
        // then reconnects whichever link is down, TCP first.
        dia_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ask_reset_warnings_Dia.isShowing()) {
                    try {
                        titleBar.dis_preDia();
                        dis_ask_reset_Dia();
                        setIntent(BindYourLightsReset.class);
                    } catch (Exception e) {
                    }
                    if (!wifiEvent.isTCPConnect()) {
                        LOG.i("BENNQQ", "tcp disconnect");
                        wifiEvent.startReConnectToTCP();
                    } else if (!wifiEvent.getAWSisConnect()) {
                        LOG.i("BENNQQ", "AWS disconnect");
                        wifiEvent.connectToAWS();
                    }
                } else if (msg_Dia.isShowing()) {
                    msg_Dia.dismiss();
                }
            }
        };
        dia_cancel_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ask_reset_warnings_Dia.isShowing()) {
                    try {
                        titleBar.dis_preDia();
                        dis_ask_reset_Dia();
                    } catch (Exception e) {
                    }
                }
            }
        };

        // Built once, after the listeners above exist, because set_ask_reset_Dia attaches them at
        // build time; show_ask_reset_Dia and dis_ask_reset_Dia reuse this instance.
        ask_reset_warnings_Dia = set_ask_reset_Dia(R.string.ask_reset_warings_msg);

        tcpListener = new TCPListener() {

            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(Structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                LOG.i("BEN", "TCP -> " + wifiEvent.isTCPConnect());
                LOG.i("BEN", "AWS -> " + wifiEvent.getAWSisConnect());
                TcpMessage(message);

            }

            // On loss it stops the current reconnect before checkTCP decides between WiFiSetUp and
            // a fresh reconnect.
            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                try {
                    if (isConnectedNow) {
                        LOG.i(Structdisplay.getTimeStamp() + TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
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
        wifiEvent.setTcpListener(tcpListener);
    }

    /**
     * Only lights whose hex_number is "ff", in any case, can be toggled; taps on other rows do
     * nothing. The dot image in the tapped row and the Light's selected flag change together with
     * the selection list.
     */
    private void initListViewCv() {
        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final StructHubGroup.Light lightData = hubGroupList.get(position);
                if (lightData.hex_number.toLowerCase().equals("ff")) {
                    ImageView item_dot = view.findViewById(R.id.item_dot);
                    if (lightData.selected) {
                        item_dot.setImageResource(R.mipmap.unbind_dot);
                        lightData.selected = false;
                        selectedHubGroupList.remove(lightData);
                    } else {
                        item_dot.setImageResource(R.mipmap.bind_dot);
                        lightData.selected = true;
                        selectedHubGroupList.add(lightData);
                    }
                }
            }
        });
    }

    /**
     * Sends the AWS list request only when AWS is connected; otherwise nothing happens.
     */
    private void getDeviceListAWS() {
        if (wifiEvent.getAWSisConnect()) {
            LOG.i("BENNNXXX","DeviceListAWS 2 ");
            wifiEvent.publish(2);
        }
    }


    /**
     * Sends the reset command, then restarts the two-second timer; cancelling first keeps at most
     * one list request pending.
     */
    private void getDeviceListSendReset() {
        if (wifiEvent.isTCPConnect()) {
            Tcp_challenge(HubAgreement.getHub_group_reset());
            setScanSendRestTimerCancel();
            initScanSendRestTime();
        }
    }


    // Requests the group list two seconds after the reset command
    private void initScanSendRestTime() {
        // The task runs on the Timer's own thread; if TCP has dropped by then nothing is sent and
        // the timer stays until the next cancel.
        scanSendResetTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (wifiEvent.isTCPConnect()) {

                    LOG.i("BENNN", "BY group_list " + HubAgreement.getHub_group_list());
                    Tcp_challenge(HubAgreement.getHub_group_list());
                    setScanSendRestTimerCancel();
                }
            }
        };
        scanSendResetTimer.schedule(timerTask, 2000);
    }

    private void setScanSendRestTimerCancel() {
        try {
            scanSendResetTimer.cancel();
            // A cancelled Timer cannot schedule again, so initScanSendRestTime makes a fresh one.
            // The catch covers the timer still being null before the first scan.
            scanSendResetTimer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Same link choice as getList but keeps the current selection.
     */
    private void btnScan() {
        if (wifiEvent.isTCPConnect()) {
            getDeviceListSendReset();
        } else if (wifiEvent.getAWSisConnect()) {
            getDeviceListAWS();
        }
    }

    /**
     * The wait before the main menu is 500 ms with nothing selected; otherwise 10000 ms plus 3000
     * ms for each light beyond three, plus 5000 ms when sent over AWS. For 5 lights that is
     * (5-3)*3*1000 + 10000 = 16000, or 21000 over AWS; for 3 or fewer it is 10000.
     */
    private void btnBindAll() {
        titleBar.show_preDia();
        long waiting = 500;
        if (structdisplay.getHubGroup() != null && selectedHubGroupList.size() != 0) {
            LOG.i("BENNQQQ", "btnBindAll 0 " + selectedHubGroupList.size());
            int lightCount = selectedHubGroupList.size();
            waiting = (lightCount > 3 ? (lightCount - 3) * 3 * 1000 : 0) + 10000;
            StringBuilder selectBulb = new StringBuilder();

            if (wifiEvent.getAWSisConnect()) {
                for (int a = 0; a < lightCount; a++) {//Select
                    StructHubGroup.Light lightData = selectedHubGroupList.get(a);
                    selectBulb.append(lightData.hex_name_coding).append(lightData.IMEI);
                }
                wifiEvent.publish(lightCount, true, selectBulb.toString());
                waiting += 5000;
            } else if (wifiEvent.isTCPConnect()) {
                // The TCP command is "A501", the light count as two hex digits masked to one byte
                // (5 gives "05", 12 gives "0C", 256 wraps to "00"), the hub's hex_paired_number, a
                // fixed "0120", then each light's hex_name_coding and IMEI.
                selectBulb.append("A501").append(String.format("%02X", lightCount & 0xFF)).append(structdisplay.getHubGroup().hex_paired_number).append("0120");

                for (int a = 0; a < lightCount; a++) {//Select
                    StructHubGroup.Light lightData = selectedHubGroupList.get(a);
                    selectBulb.append(lightData.hex_name_coding).append(lightData.IMEI);
                }
                // Byte length, little-endian
                String str_Length = String.format("%04X", (selectBulb.length()/2) & 0xFFFF);
                // The length counts pairs of characters: a 30-character body is 15 bytes,
                // formatted as "000F" and swapped to "0F00" before being prefixed.
                str_Length = str_Length.substring(2,4) + str_Length.substring(0,2);

                Tcp_challenge(str_Length+selectBulb.toString());
            }
        }
        // Any earlier bind timer is cancelled so only one jump to the main menu is pending; the
        // timer starts even when no lights were selected, moving on after 500 ms.
        setBind_all_timerCancel();
        init_bind_all_timer(waiting);

    }


    /**
     * Pauses WifiEvent's TCP timer before the wait; showMainmenu later runs on this Timer's
     * thread.
     */
    private void init_bind_all_timer(long waiting) {
        wifiEvent.TcpTimerPause();
        bind_all_timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                showMainmenu();
            }
        };
        bind_all_timer.schedule(timerTask, waiting);
    }

    private void setBind_all_timerCancel() {
        try {
            bind_all_timer.cancel();
            bind_all_timer = null;
        } catch (Exception e) {
        }
    }


    /**
     * checkList posts its dialog change to the UI thread first; the adapter rebuild follows there,
     * and if the adapter constructor throws an empty list is shown. The after-scan message is a
     * new Dialog each time and appears only for a non-empty list when none is already showing.
     */
    private void upload_ui(final ArrayList<StructHubGroup.Light> list) {
        checkList(list);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    device_adapter = new DevicetAdapter(activity, list, false, wifiEvent);
                } catch (Exception e) {
                    device_adapter = new DevicetAdapter(activity, new ArrayList<StructHubGroup.Light>(), false, wifiEvent);
                }
                device_list.setAdapter(device_adapter);
                device_list.invalidate();
                LOG.i(TAG, "list " + list);
                LOG.i("BENNQQQ", "list ui " + list);
                LOG.i("BENNQQQ", " selectedHubGroupList  " + selectedHubGroupList);
                if (list.size() != 0 && !(msg_Dia != null && msg_Dia.isShowing())) {
                    msg_Dia = set_Dia(R.string.afterscan_msg);
                    msg_Dia.show();
                }
            }
        });
    }

    /**
     * With no hub group the list is empty. Otherwise every light with hex_number exactly "ff" is
     * preselected, replacing any earlier taps. The returned list is a new ArrayList holding the
     * same Light objects, so their selected flags are shared with allList.
     */
    private ArrayList<StructHubGroup.Light> getData() {
        if (structdisplay.getHubGroup() == null) {
            hubGroupList = new ArrayList<>();
        } else {

            final ArrayList<StructHubGroup.Light> allLights = structdisplay.getHubGroup().allList;
            LOG.i(TAG, "HubGroup a " + allLights);
            selectedHubGroupList.clear();
            for (StructHubGroup.Light Light : allLights) {
                if (Light.hex_number.equals("ff")) {
                    Light.selected = true;
                    selectedHubGroupList.add(Light);
                }
            }

            hubGroupList = new ArrayList<>(allLights);
        }
        return hubGroupList;
    }

    /**
     * An empty list opens the reset prompt and a non-empty one closes it; both are posted to the
     * UI thread.
     */
    private void checkList(ArrayList<StructHubGroup.Light> list) {
        if (list.isEmpty()) {
            show_ask_reset_Dia();
        } else {
            dis_ask_reset_Dia();
        }
    }


    /**
     * checkListCancel must run before schedule because it is what creates checkList. After 20000
     * ms, on the Timer thread, the progress dialog closes and either the reset prompt or the list
     * is shown; a list arriving earlier cancels this through checkListCancel.
     */
    private void checkListDialog() {
        titleBar.show_preDia();
        checkListCancel();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                titleBar.dis_preDia();
                if(structdisplay.getHubGroup() == null) { //not get any data from TCP
                    show_ask_reset_Dia();
                }
                else if (structdisplay.getHubGroup().allList.size() == 0 ) //get nothing
                {
                    show_ask_reset_Dia();
                } else {
                    upload_ui(getData());
                }
            }
        };
        checkList.schedule(timerTask, 20000);
    }

    /**
     * Purges then cancels the old timer and always leaves a fresh, empty Timer, so checkList is
     * never null after the first call.
     */
    private void checkListCancel() {
        try {
            if (checkList != null) {
                checkList.purge();
                checkList.cancel();
            }
            checkList = new Timer();
        } catch (Exception e) {
        }
    }


    /**
     * requestFeature is called before setContentView, as Android requires. The dialog is not
     * cancelable, so only its two buttons close it. The local variable shadows the field of the
     * same name.
     */
    private Dialog set_ask_reset_Dia(int msg) {

        final Dialog ask_reset_warnings_Dia = new Dialog(activity);
        ask_reset_warnings_Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ask_reset_warnings_Dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ask_reset_warnings_Dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ask_reset_warnings_Dia.getWindow().setGravity(Gravity.CENTER);
        ask_reset_warnings_Dia.setCancelable(false);
        ask_reset_warnings_Dia.setContentView(R.layout.ask_dialog);
        TextView ok = ask_reset_warnings_Dia.findViewById(R.id.ok_image_btn);
        TextView cancel = ask_reset_warnings_Dia.findViewById(R.id.cancel_image_btn);
        TextView btn_text = ask_reset_warnings_Dia.findViewById(R.id.ask_message_text);

        ok.setOnClickListener(dia_ok_btn_cv);
        cancel.setOnClickListener(dia_cancel_btn_cv);
        btn_text.setText(msg);


        return ask_reset_warnings_Dia;
    }

    /**
     * Has only an OK button, routed through dia_ok_btn_cv, which dismisses it when the reset
     * prompt is not showing.
     */
    private Dialog set_Dia(int str_id) {

        final Dialog msg_Dia = new Dialog(activity);
        msg_Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        msg_Dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        msg_Dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        msg_Dia.getWindow().setGravity(Gravity.CENTER);
        msg_Dia.setCancelable(false);
        msg_Dia.setContentView(R.layout.error_dialog);
        ImageView ok = msg_Dia.findViewById(R.id.error_ok_image_btn);

        TextView btn_text = msg_Dia.findViewById(R.id.error_message_text);
        ok.setOnClickListener(dia_ok_btn_cv);
        btn_text.setText(str_id);
        return msg_Dia;


    }

    //Dia show or cancel
    private void show_ask_reset_Dia() {
        // Posted to the UI thread because Timer threads call this; exceptions from show are
        // swallowed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ask_reset_warnings_Dia.show();
                } catch (Exception e) {

                }
            }
        });
    }

    private void dis_ask_reset_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ask_reset_warnings_Dia.dismiss();
                } catch (Exception e) {
                }
            }
        });

    }




    /**
     * INVISIBLE keeps the icon's layout space, so the screen layout does not shift when it
     * toggles.
     */
    private void setAskResetIconVisibility()
    {
        if(wifiEvent.checkHub2_4GVerIsNew()) {
            ask_reset.setVisibility(View.VISIBLE);
        } else {
            ask_reset.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // setIntent already finishes this activity; super.onBackPressed then runs the default back
        // handling on top.
        setIntent(Select.class);
        super.onBackPressed();
    }

    /**
     * Each command gets its own thread and TCPThread keeps only the latest, so two calls in a row,
     * as in btnDeviceOn, are not ordered relative to each other.
     */
    private void Tcp_challenge(final String cmd) {
        LOG.i(Structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WifiEvent.SentTCPControl(cmd);
            }
        };
        TCPThread = new Thread(runnable);
        TCPThread.start();
    }

    /**
     * Can run on a Timer thread or from a TCP reply; it sends the switch-on commands, cancels the
     * bind timer and leaves for MainMenu.
     */
    private void showMainmenu()
    {
        btnDeviceOn();
        setBind_all_timerCancel();
        titleBar.dis_preDia();
        setIntent(MainMenu.class);
    }

    /**
     * Over AWS it makes three publishes with 50 ms sleeps between them that block the calling
     * thread, setting the hub effect before the last one; over TCP it sends two fixed commands.
     * The title bar's device-on button is updated either way.
     */
    private void btnDeviceOn() {
        structState.setWifi_password_pass(true);
        structdisplay.setDevice_on(true);
        if (wifiEvent.getAWSisConnect()) {
            wifiEvent.publish(structdisplay.getHub_status(), "11");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            wifiEvent.publish(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            structdisplay.setHub_effect(4);
            wifiEvent.publish(2, "6");
        } else if (wifiEvent.isTCPConnect()) {
            Tcp_challenge("0300a60901");
            Tcp_challenge("0B00AA00000200040000000000");
        }
        titleBar.Change_device_on_btn();
    }
}
