/*
 * Runs a screen that asks the hub to reset its paired lights and reports the outcome in a dialog.
 * A tap on the reset button sends the request over TCP when that link is up, otherwise over AWS
 * MQTT, then shows a progress dialog and starts a timeout sized by the paired-light count. The
 * outcome arrives as a TCP reply parsed in TcpMessage, as a broadcast caught by mReceiver, or as
 * the timeout firing; each of these cancels the timer, sets the dialog text and the OK button's
 * tag, then shows the dialog. The OK button reads that tag: success returns to ManageProducts, and
 * failure asks the hub for its device list again.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.OOLUtils;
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
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.util.Timer;
import java.util.TimerTask;

public class ResetLights extends AppCompatActivity {
    private String TAG = "ResetLights";

    private Activity activity;
    /**
     * One-shot reset timeout; null whenever no reset is pending, because setTimerCancel clears it.
     */
    private Timer timer;
    /**
     * Dismisses the progress dialog if a TCP device-list request gets no a500 reply in time; the
     * a500 handler cancels it first when a reply arrives.
     */
    private Timer scanSendListTimer;

    private TitleBar titleBar;
    private TextView reset_btn;
    private ImageView img_hub;

    private Dialog reset_result_Dia;
    private TextView dia_reset_result_text;
    private ImageView dia_ok_btn;

    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();

    // AWS MQTT
    private WifiEvent wifiEvent;
    /* TCP */
    private Thread TCPThread;
    private TCPListener tcpListener;


    /**
     * The four AWS cases mirror the a60c handling in TcpMessage: dismiss the progress dialog,
     * cancel the timeout so it cannot raise a second dialog, then set the text and tag before
     * showing the dialog. A TCP-connected broadcast only refreshes the title-bar status.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "BROADCAST_AWS_SUPERRESET_SUCCESS":
                    titleBar.dis_preDia();
                    setTimerCancel();
                    setRestDialogTextView(R.string.reset_light_suucess);
                    show_reset_Dia();
                    break;

                case "BROADCAST_AWS_SUPERRESET_FAIL":
                    titleBar.dis_preDia();
                    setTimerCancel();
                    setRestDialogTextView(R.string.reset_light_fail);
                    show_reset_Dia();
                    break;

                case "BROADCAST_AWS_UNBINDALL_SUCCESS":
                    titleBar.dis_preDia();
                    setTimerCancel();
                    setRestDialogTextView(R.string.reset_light_suucess);
                    show_reset_Dia();
                    break;

                case "BROADCAST_AWS_UNBINDALL_FAIL":
                    titleBar.dis_preDia();
                    setTimerCancel();
                    setRestDialogTextView(R.string.reset_light_fail);
                    show_reset_Dia();
                    break;

                case "BROADCAST_TCP_CONNECTED":
                    CheckConnect();
                    break;

            }
        }
    };

    /**
     * Must list every action the receiver switches on; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_AWS_SUPERRESET_FAIL");
        filter.addAction("BROADCAST_AWS_SUPERRESET_SUCCESS");
        filter.addAction("BROADCAST_AWS_UNBINDALL_FAIL");
        filter.addAction("BROADCAST_AWS_UNBINDALL_SUCCESS");
        filter.addAction("BROADCAST_TCP_CONNECTED");

        return filter;
    }

    private ACProgressFlower acProgressFlower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_lights);

        // TitleBar is built before initWifi because WifiEvent.getInstance takes it as an argument.
        titleBar = new TitleBar(this, getPage());

        // Set before initWifi and initCV, which both use activity.
        activity = this;

        // The order matters: initCV registers its TCP listener on wifiEvent, so initWifi must run
        // first, and initView attaches the click listeners that initCV creates, so initCV must run
        // before initView or the buttons would get null listeners.
        initWifi();
        initCV();
        initView();

        CheckConnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWifi();
        // The receiver is registered only while the screen is in the foreground, so an AWS result
        // broadcast during a pause is missed. The reset timer keeps running and can still report
        // failure.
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
        setTimerCancel();
        setScanSendListTimerCancel();
        // Detaches this screen's TCP listener so later messages no longer reach a destroyed
        // activity.
        wifiEvent.removeListener(tcpListener);
    }

    /** The page id; BindYourLightsReset runs this screen under its own. */
    protected double getPage() {
        return TitleBarNumOfPage.getResetLights();
    }

    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity, titleBar);
    }

    /**
     * Opens the given activity and finishes this one, with no transition animation.
     */
    public void setIntent(Class cc) {
        Intent intent = new Intent();
        intent.setClass(activity, cc);
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }


    private View.OnClickListener reset_btn_cv;
    private View.OnClickListener dia_ok_btn_cv;

    private void initCV() {
        reset_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TCP takes priority over MQTT. When neither link is connected the tap does
                // nothing and no timer starts.
                if (wifiEvent.isTCPConnect()) {
                    titleBar.show_preDia();
                    Tcp_challenge(HubAgreement.getHub_super_reset()); // 透過TCP重啟集線器
                    // Clears any earlier timeout before starting a new one, so repeated taps leave
                    // only one pending timer.
                    setTimerCancel();
                    initTimer(calRestTimeOut()); // 依據設備數量算集線器重開時間
                } else if (wifiEvent.getAWSisConnect()) { // 透過MQTT重啟集線器
                    titleBar.show_preDia();
                    wifiEvent.publish(6);
                    setTimerCancel();
                    initTimer(calRestTimeOut());
                }
            }
        };
        dia_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is always set by setRestDialogTextView before the dialog is shown. Both
                // calls post to the UI thread in that order, or run at once when already on it.
                int strId = (int) view.getTag();

                if (strId == R.string.reset_light_suucess) {
                    LOG.i(TAG, "reset_light_suucess");

                    dis_reset_Dia();
                    setIntent(ManageProducts.class);
                } else if (strId == R.string.reset_light_fail) {
                    LOG.i(TAG, "reset_light_fail");

                    dis_reset_Dia();

                    // On failure the device list is requested again over whichever link is up, and
                    // the progress dialog is closed by the matching timer: 5 s for TCP, 15 s for
                    // MQTT.
                    if (wifiEvent.isTCPConnect()) {

                        getDeviceListSendList();

                    } else if (wifiEvent.getAWSisConnect()) {

                        wifiEvent.publish(5);
                        initAWSListTime();
                    }
                }
            }
        };

        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);

                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean _isConnectedNow) {
                try {
                    if (_isConnectedNow) {//當TCP連線
                        LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
                    } else {//當斷線
                        LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
                        titleBar.SETToast(getString(R.string.tcp_error));

                        // After a drop, reconnect attempts are stopped and the title bar is
                        // refreshed from whatever link remains.
                        wifiEvent.stopReConnect();
                        CheckConnect();
                    }
                } catch (Exception e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);
    }

    private void initView() {
        reset_btn = findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(reset_btn_cv);

        img_hub = findViewById(R.id.img_hub);
        // The hub image is chosen by OOLUtils.isESP32OOL.
        img_hub.setImageResource(OOLUtils.isESP32OOL("") ? R.drawable.p16b_new : R.drawable.p16b);

        // Built once and reused; each result only changes its text and tag.
        reset_result_Dia = set_rest_result_Dia();
    }

    private void initTimer(int timeout) {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LOG.i(TAG, "super reset timeout");

                titleBar.dis_preDia();
                setRestDialogTextView(R.string.reset_light_fail);
                show_reset_Dia();
                // Cancelling from inside its own task is allowed.
                setTimerCancel();
            }
        };
        // Delay in milliseconds from calRestTimeOut. For example, 5 paired lights give a 24000 ms
        // wait.
        timer.schedule(task, timeout);
    }

    private void initScanSendListTime() {
        // A daemon timer, so it does not keep the process alive. The task cancels its own timer on
        // the first run, so the 10 s period never repeats and it acts as a single 5 s dismissal.
        scanSendListTimer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                titleBar.dis_preDia();
                setScanSendListTimerCancel();
            }
        };
        scanSendListTimer.schedule(task, 5000, 10000);
    }

    /**
     * Cancels the timer; initTimer makes a new one. While the field is null, the resulting
     * exception is swallowed.
     */
    private void setTimerCancel() {
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {}
    }

    private void setScanSendListTimerCancel() {
        try {
            scanSendListTimer.cancel();
            scanSendListTimer = null;
        } catch (Exception e) {}
    }

    /**
     * Hands back the reset wait in milliseconds. For example, 5 paired lights give 15000 + (5 - 2)
     * × 3000 = 24000. With 2 or fewer lights, or no hub group, the wait stays at 15000.
     */
    private int calRestTimeOut() {
        int timeout = 15000; // 重啟超時時間

        if (structdisplay.getHubGroup() != null) {
            int deviceCount = structdisplay.getHubGroup().pairedList.size(); // 取配對燈數量

            // 重啟超時時間=15秒 + 每多以上2盞燈+3秒
            if (deviceCount > 2) {
                timeout = timeout + (deviceCount - 2) * 3000;
            }
        }
        return timeout;
    }

    private void initAWSListTime() {
        LOG.i(TAG, "initAWSListTime");

        // Kept in a local variable and stopped by its own task, which dismisses the progress
        // dialog 15 s after the MQTT list request.
        final Timer scanAWSListTimer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                titleBar.dis_preDia();

                scanAWSListTimer.cancel();
            }
        };

        scanAWSListTimer.schedule(task, 15000);
    }

    // ***************************************************************************
    // Dialog
    private Dialog set_rest_result_Dia() { // 恢復結果Dialog
        final Dialog dia = new Dialog(activity);
        // The title feature must be requested before setContentView. Android rejects
        // requestFeature once content has been added.
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dia.getWindow().setGravity(Gravity.CENTER);
        // Not cancelable, so the user has to press OK, and the OK handler decides the next step
        // from the tag.
        dia.setCancelable(false);
        dia.setContentView(R.layout.error_dialog);

        dia_ok_btn = dia.findViewById(R.id.error_ok_image_btn);
        dia_reset_result_text = dia.findViewById(R.id.error_message_text);

        dia_ok_btn.setOnClickListener(dia_ok_btn_cv);

        return dia;
    }

    private void show_reset_Dia() {
        // Results can come from timer, TCP or receiver threads, so each dialog change is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    reset_result_Dia.show();
                } catch (Exception e) {}
            }
        });
    }

    private void dis_reset_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    reset_result_Dia.dismiss();
                } catch (Exception e) {}
            }
        });

    }

    private void setRestDialogTextView(final int txtId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dia_reset_result_text.setText(txtId);
                    // The tag carries the shown string id to the OK handler, which branches on it.
                    dia_ok_btn.setTag(txtId);
                } catch (Exception e) {}
            }
        });
    }

    private void getDeviceListSendList() {// 透過TCP查詢設備清單
        titleBar.show_preDia();
        Tcp_challenge(HubAgreement.getHub_group_list());

        // Replaces any earlier fallback timer so only one dismissal is pending.
        setScanSendListTimerCancel();
        initScanSendListTime();
    }

    private void CheckConnect() { // 更新集線器狀態、韌體版本、導航列AWS&TCP狀態
        if (wifiEvent.getAWSisConnect())
            titleBar.uploadStatus(true, false);

        if (wifiEvent.isConnectedWifiOrMobile()) {
            // The hub version is asked only when the network is up and the TCP link is connected.
            if (wifiEvent.isTCPConnect()) {
                titleBar.askHubVersion();

                titleBar.uploadStatus(true, false);
            }
        }
    }

    private void Tcp_challenge(final String cmd) {
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + cmd);
        // Sends on a new thread so that callers, including UI click handlers, do not wait on the
        // send. TCPThread holds only the most recent sender.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiEvent.SentTCPControl(cmd);
            }
        });
        TCPThread.start();
    }

    private void TcpMessage(final String message) { // 處理TCP回應，以更新集線器群組
        try {
            String payload = message.substring(4, message.length()); //擷取message 從第四個字元到結束

            // For example, a message of four leading characters followed by "a60c01…" gives the
            // payload "a60c01…" and the header "a60c", which is matched case-insensitively.
            String header = payload.substring(0, 4); // 擷取回應標頭
            LOG.i(structdisplay.getTimeStamp() + " srtt", payload);

            if (header.equalsIgnoreCase("a500")) {

                LOG.i(TAG, " a500 : " + message);
                // Splitting once on "a500", in either case, leaves an empty first element because
                // the header starts the string, so the whole group payload is parts[1]; if no data
                // follows the header, the catch in the thread logs the failed parse.
                final String[] parts = payload.split("(?i)a500", 2);

                // The activity is handed to structdisplay before the group upload runs on its own
                // thread.
                structdisplay.setActivity(activity);
                titleBar.dis_preDia();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancels the 5 s fallback, because the list reply has arrived and the
                            // progress dialog is already dismissed.
                            setScanSendListTimerCancel();
                            structdisplay.UploadHubGroupV2(parts[1], getResources().getStringArray(R.array.devices));
                        } catch (Exception e) {
                            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
                        }
                    }
                }).start();

            } else if (header.equalsIgnoreCase("a60c")) {
                // The a60c payload is checked for 00 or 01 after the header: 00 reports failure,
                // 01 reports success, and any other value is ignored, leaving the timeout to
                // decide.
                if (payload.contains("a60c00")) {
                    LOG.i(TAG, " a60c00");

                    titleBar.dis_preDia();
                    setTimerCancel();
                    setRestDialogTextView(R.string.reset_light_fail);
                    show_reset_Dia();
                } else if (payload.contains("a60c01")) {
                    titleBar.dis_preDia();
                    setTimerCancel();
                    setRestDialogTextView(R.string.reset_light_suucess);
                    show_reset_Dia();
                }
            }

        } catch (Exception e) {
            LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to ManageProducts, whose start and finish run through setIntent
        // before the default handling.
        setIntent(ManageProducts.class);
        super.onBackPressed();
    }
}
