/*
 * Runs the Wi-Fi setup step that talks to the hub over TCP. A listener registered on the WifiEvent
 * instance reacts to link changes. When the link comes up it sends a hub password challenge, if
 * one is flagged, and then a time-sync frame built from the phone's clock and time zone. When the
 * link drops it asks for a reconnect. The Next button moves on to ConnectHub. If getAWSisConnect
 * is false, Next first drops the TCP link and resets the shared state. A prebuilt, non-cancelable
 * error dialog also leads to ConnectHub once it is confirmed.
 */
package galvaria.orchestraoflights;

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
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class WiFiSetUp extends AppCompatActivity {
    private String TAG = "WiFiSetUp";

    /**
     * These shared objects come from static accessors. structState supplies the password flag and
     * bytes read by Tcp_Password, and initState resets it when leaving without an AWS connection.
     */
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private TitleBar titleBar;
    private TextView next_btn;
    private Activity activity;
    private WifiEvent wifiEvent;

    private View.OnClickListener ok_btn_cv;
    /**
     * Holds the most recently started sender thread. Both Tcp_challenge and Tcp_setTime overwrite
     * it.
     */
    private Thread TCPThread;


    private Dialog tcp_error_Dia;
    private TextView dia_error_text;
    private ImageView dia_error_ok_btn;
    private View.OnClickListener dia_error_ok_btn_cv;

    private TCPListener tcpListener;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_set_up);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSetupNext());
        activity = this;
        // Order matters here. initCv registers the TCP listener on wifiEvent and uses next_btn, so
        // initWifi and initView must run before it.
        initWifi();
        initView();
        initCv();
    }
    public void initWifi() {
        wifiEvent = WifiEvent.getInstance(activity);
    }


    /**
     * Starts newActivity and finishes this one, and passing 0, 0 to overridePendingTransition
     * turns off the switch animation. The caller keeps running after this returns, because finish
     * only schedules teardown.
     */
    public void setIntent(Class newActivity) {
        Intent newIntent = new Intent();
        newIntent.setClass(activity, newActivity);
        startActivity(newIntent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    private void initView() {
        next_btn = this.findViewById(R.id.btn_next);
    }

    private void initCv() {
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_next:
                        setIntent(ConnectHub.class);
                        // setIntent has already queued the move to ConnectHub, yet this check
                        // still runs. Without an AWS connection the TCP link is closed and
                        // structState cleared, so the next screen starts fresh.
                        if(!wifiEvent.getAWSisConnect()){
                            wifiEvent.tcpDisconnect();
                            structState.initState();
                        }
                        break;
                }
            }
        });


        tcpListener = new TCPListener() {
            @Override
            public void onTCPMessageReceived(int serverID, String message) {
                LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
                TcpMessage(message);
            }

            @Override
            public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
                try {
                    if (isConnectedNow) {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
                        titleBar.SETToast(getString(R.string.tcp_re));
                        Tcp_Password();
                    } else {
                        LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
                        wifiEvent.startReConnectToTCP();
                        titleBar.SETToast(getString(R.string.tcp_error));
                    }
                } catch (Exception e) {
                    LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
                }
            }
        };
        wifiEvent.setTcpListener(tcpListener);


        dia_error_ok_btn_cv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the dialog is visible. It posts the dismiss to the UI thread and
                // then switches to ConnectHub.
                if (tcp_error_Dia.isShowing()) {
                    try {
                        dis_tcp_error_Dia();
                        setIntent(ConnectHub.class);
                    } catch (Exception error) {

                    }
                }
            }
        };
        // This must follow the assignment of dia_error_ok_btn_cv, because set_error_Dia attaches
        // that listener while building the dialog. Built earlier, the button would get null.
        tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
    }

    private void TcpMessage(String inString) {

    }

    private void Tcp_challenge(String password) {
        LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + password);
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread, so the send does not block the listener callback.
                wifiEvent.SentTCPControl(password);
            }
        });
        TCPThread.start();
    }

    /**
     * A challenge is sent only when the password flag is set, using the hex text from byte2Hex of
     * the stored hub password bytes. Time sync follows in every case, each on its own newly
     * started thread.
     */
    private void Tcp_Password() {
        if (structState.isPasswordFlag()) {
            String password = StringUtils.byte2Hex(structState.getHub_password());
            Tcp_challenge(password);
        }
        Tcp_setTime();
    }

    @Override
    public void onBackPressed() {
        // Opens Select and finishes this screen before the default back handling runs.
        setIntent(Select.class);
        super.onBackPressed();
    }
    private void Tcp_setTime() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeZone timezone = TimeZone.getDefault();
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timezone.getOffset(System.currentTimeMillis()) * 1.0f / 360 / 10000);
                // Gives whole hours of the current offset, DST included. Integer division
                // truncates toward zero, so UTC+5:30 gives 5 and UTC-3:30 gives -3.
                int timeZone = timezone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
                // offset / 360000 is the offset in tenths of an hour. The tenths digit times 6
                // gives minutes, for example 55.0 % 10 = 5, times 6 = 30, and 57.5 gives 7.5 times
                // 6 = 45. A negative offset yields negative minutes, which abs() removes below.
                int timeZone_min = (int) ((timezone.getOffset(System.currentTimeMillis()) * 1.0f / 360) / 1000 % 10 * 6);
                LOG.i(structdisplay.getTimeStamp() + TAG, "timeZone:" + timeZone + ",timeZone_min:" + timeZone_min);

                SimpleDateFormat sdh = new SimpleDateFormat("HH");
                SimpleDateFormat sdm = new SimpleDateFormat("mm");
                SimpleDateFormat sds = new SimpleDateFormat("ss");

                Date now = new Date(System.currentTimeMillis());
                String h = sdh.format(now);
                String m = sdm.format(now);
                String s = sds.format(now);
                LOG.i(structdisplay.getTimeStamp() + TAG, "NOW：" + h + ":" + m + ":" + s);

                // The frame is the fixed prefix, then hour, minute and second as two hex digits
                // each, a sign byte, the absolute hours, the absolute minutes and a trailing 00.
                // For example, 14:05:09 at UTC+5:30 yields the prefix followed by 0E0509 00 05 1E
                // 00.
                String time_control = "0B00AA0000E1"
                        + String.format("%02X", (Integer.valueOf(h) & 0xff))
                        + String.format("%02X", (Integer.valueOf(m) & 0xff))
                        + String.format("%02X", (Integer.valueOf(s) & 0xff));
                // The sign byte is 01 for zones west of UTC and 00 otherwise, because the hour and
                // minute fields after it are absolute values.
                if (timeZone < 0) {
                    time_control += String.format("%02X", 1);
                } else {
                    time_control += String.format("%02X", 0);
                }
                time_control += String.format("%02X", (Math.abs(timeZone) & 0xff))
                        +  String.format("%02X", (Math.abs(timeZone_min) & 0xff))
                        +  "00";
                wifiEvent.SentControl(time_control);
            }
        });
        TCPThread.start();
    }



    /**
     * The dismiss is posted to the UI thread because dialog changes must happen there, which lets
     * this be called from any thread. Errors are ignored.
     */
    private void dis_tcp_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp_error_Dia.dismiss();
                } catch (Exception error) {

                }
            }
        });
    }

    /**
     * Builds a titleless, fullscreen, transparent, centered dialog that cannot be cancelled, so
     * only its OK button closes it. requestFeature must come before setContentView. It also stores
     * the button and text views in fields, so a second call would replace them.
     */
    private Dialog set_error_Dia(int error_message) {
        Dialog quit_dialog = new Dialog(activity);
        quit_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        quit_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        quit_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        quit_dialog.getWindow().setGravity(Gravity.CENTER);
        quit_dialog.setCancelable(false);
        quit_dialog.setContentView(R.layout.error_dialog);

        dia_error_ok_btn = quit_dialog.findViewById(R.id.error_ok_image_btn);
        dia_error_text = quit_dialog.findViewById(R.id.error_message_text);

        // 按鈕實做 監聽
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(error_message);
        return quit_dialog;
    }

    /**
     * Like dis_tcp_error_Dia, this posts the show to the UI thread so any thread may call it.
     */
    public void show_tcp_error_Dia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp_error_Dia.show();
                } catch (Exception error) {

                }
            }
        });
    }
}
