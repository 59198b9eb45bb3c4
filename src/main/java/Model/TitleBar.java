/*
 * Drives the title bar shared by the app's screens and the dialogs that hang off it. A constructor
 * finds the bar's views in the host Activity, sets the title text and which icons show for the
 * current page, then attaches click listeners. The power and bluetooth listeners flip flags in the
 * Structdisplay singleton and send a command through WifiEvent, checking getAWSisConnect() before
 * the TCP link. Hub version checks run from checkHubVersion through OOLUtils.calHubVersion to an
 * OTA dialog, whose button starts the HttpSever and sends the upload command. Hub icon choices are
 * worked out on a worker thread and posted to MyHandler.
 */
package Model;

import Interface.CalOtaVersionCallback;
import Interface.CheckVersionCallback;

import Sever.HttpSever;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.Connectivity;
import Utility.HubAgreement;
import Utility.LOG;
import Utility.OOLUtils;
import Utility.StringUtils;
import Utility.TitleBarNumOfPage;

import Wifi.WifiEvent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import galvaria.orchestraoflights.BindYourLights;
import galvaria.orchestraoflights.HubConnection;
import galvaria.orchestraoflights.MainMenu;
import galvaria.orchestraoflights.ManageProducts;
import galvaria.orchestraoflights.R;
import galvaria.orchestraoflights.Select;
import galvaria.orchestraoflights.Settings;
import galvaria.orchestraoflights.ShakeFunction;

/**
 * One instance is built per screen from that screen's Activity, which must already have its
 * content view so the title bar views can be found. Page, power, bluetooth and hub state live in
 * the StructState and Structdisplay singletons, so they carry over between instances.
 */
public class TitleBar {
    /**
     * Built once in initListener. The four icon listeners are attached right away; the dia_
     * listeners are attached to each dialog's buttons whenever that dialog is built.
     */
    private View.OnClickListener about_imageCV, bluetooth_imageCV, power_imageCV, hub_imageCV,
            dia_show_password_cv, dia_error_ok_btn_cv, dia_password_btn_cv, dia_ok_btn_cv, dia_cancel_btn_cv;
    /**
     * Password field of the most recently built password dialog; it stays null until
     * set_password_Dia runs, which is why the OK handler checks it.
     */
    private EditText dia_editText;
    /**
     * Holds the one-shot wait started by initOtaWaitTcpConnectTimer; a new Timer is made for each
     * wait and the field is nulled on cancel.
     */
    private Timer otaWaitTcpConnectTimer;
    private ImageView about_image, bluetooth_image, power_image, hub_image, show_password_btn, dia_error_ok_btn, dia_ok_btn, dia_cancel;
    private TextView title_textView, dia_error_text;
    private RelativeLayout title_relativeLayout;
    /**
     * activity_key is the Bundle key under which setIntent passes the current screen's Intent to
     * the next screen.
     */
    private String activity_key = "activity", TAG = "TitleBar";
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay(); // 資料主物件
    private WifiEvent wifiEvent;
    private Activity activity;
    /**
     * acProgressFlower is reused by show_preDia until dis_preDia drops it;
     * acProgressFlowerWithText is rebuilt on every show_text_preDia and closed by dis_text_preDia
     * or the OTA success path.
     */
    private ACProgressFlower acProgressFlower, acProgressFlowerWithText;
    private MyHandler handler;
    /**
     * password_Dia and timer_is_on_Dia are built lazily and set to null when dismissed. The OTA
     * and Wi-Fi dialogs are rebuilt on each show, and their fields let the shared error-button
     * listener tell which one is on screen.
     */
    private Dialog ota_Dia, ota_failed_Dia, ota_successful_Dia, ota_aws_Dia, password_Dia, timer_is_on_Dia, wifi_error_Dia;
    private Context context;
    /**
     * isShow_ota_successful_Dia stays true from show_ota_successful_Dia until
     * dis_ota_successful_Dia, so a repeated call cannot schedule a second success dialog.
     */
    private Boolean show_password, isShow_ota_successful_Dia;
    /**
     * password_change keeps the last password that passed the length and character checks in
     * check_password; hub_ask_Version is the command string sent by askHubVersion.
     */
    private String password_change, hub_ask_Version = "0200a602";
    /**
     * Each of Tcp_challenge, askHubVersion and askHubName overwrites this with the thread it
     * starts; nothing here joins or reads it afterwards.
     */
    private Thread TCPThread;
    private Toast toast;
    /**
     * Starts as the shared HttpSever instance; openOtaSeverException can replace it with a new one
     * for this TitleBar.
     */
    private HttpSever Ota_Server = HttpSever.getInstance();
    /**
     * Re-entry flags. The three isChange/isBluetooth ones make a second icon update return early
     * while one is in progress, and isCheckHubVersion blocks overlapping hub version checks.
     */
    private boolean isClickPowerImage, isCheckHubVersion, isClickbluetoothImage, isBluetoothImage, isChangePowerImage, isChangeHubImage;

    /**
     * Static, so all instances see the same value. OOLUtils.isESP32OOL reads it to choose the OTA
     * file name and which hub icon set to use.
     */
    private static String hubVersion = "";

    /**
     * Page-number form. The call order matters: init creates the handler that setTitle may post
     * hub icon updates to, initView finds the views that setTitle changes, and initListener
     * attaches to those same views last.
     */
    public TitleBar(Activity activity, double NowPage) {
        isCheckHubVersion = false;
        show_password = false;
        isShow_ota_successful_Dia = false;
        isClickPowerImage = false;
        isClickbluetoothImage = false;
        isBluetoothImage = false;
        isChangePowerImage = false;
        isChangeHubImage = false;
        this.activity = activity;
        init();
        initView();
        setTitle(NowPage, activity);
        initListener();
    }

    /**
     * Title-string form. The title text alone decides whether the power and bluetooth icons show,
     * through device_on_button_enable and bluetoothButtonEnable. The page number in Structdisplay
     * is left as it was, and the hub icon is not touched.
     */
    public TitleBar(Activity activity, String title) {
        isCheckHubVersion = false;
        show_password = false;
        isShow_ota_successful_Dia = false;
        isClickPowerImage = false;
        isClickbluetoothImage = false;
        isBluetoothImage = false;
        isChangePowerImage = false;
        isChangeHubImage = false;
        this.activity = activity;
        init();
        initView();
        setTitle(title);
        initListener();
    }

    /**
     * WifiEvent.getInstance is handed this TitleBar. new MyHandler() binds to the calling thread's
     * Looper, so the constructor has to run on a thread that has one, normally the main thread.
     */
    private void init() {
        wifiEvent = WifiEvent.getInstance(activity, this);
        handler = new MyHandler();
        isCheckHubVersion = false;
    }

    /**
     * Each id has to exist in the host layout. findViewById returns null otherwise, and the later
     * setVisibility or setOnClickListener calls would throw.
     */
    private void initView() {
        about_image = activity.findViewById(R.id.about_image);
        power_image = activity.findViewById(R.id.power_image);
        hub_image = activity.findViewById(R.id.hub_image);
        bluetooth_image = activity.findViewById(R.id.bluetooth_image);
        title_textView = activity.findViewById(R.id.title_textView);
        title_relativeLayout = activity.findViewById(R.id.title_relativeLayout);
    }

    /**
     * The text is set before the checks run because both enable checks read it back from
     * title_textView. For the select screen the text stays set but is hidden, so the checks still
     * see it.
     */
    private void setTitle(final String title) {
        title_textView.setText(title);
        if (title.equals(activity.getString(R.string.select))) {
            title_textView.setVisibility(View.INVISIBLE);
        } else {
            title_textView.setVisibility(View.VISIBLE);
        }
        if (bluetoothButtonEnable()) {
            bluetooth_image.setVisibility(View.VISIBLE);
            changeBluetoothOn();
        } else {
            bluetooth_image.setVisibility(View.INVISIBLE);
        }
        if (device_on_button_enable()) {
            power_image.setVisibility(View.VISIBLE);
            change_device_on_btn();
        } else {
            power_image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The page is stored in Structdisplay first, because the click listeners and uploadStatus read
     * it back later. Every icon is hidden, and then the branch for the page turns on the ones that
     * page needs. A page that matches no branch keeps whatever text the view had, with only the
     * title shown.
     */
    private void setTitle(double NowPage, Activity activity) {
        structdisplay.setNowPage(NowPage, activity);
        LOG.v(TAG, "setTitle NOWPAGE:" + NowPage);
        Change_device_on_btn();
        changeBluetoothOn();
        title_textView.setVisibility(View.VISIBLE);
        power_image.setVisibility(View.INVISIBLE);
        bluetooth_image.setVisibility(View.INVISIBLE);
        hub_image.setVisibility(View.INVISIBLE);
        // Select screen: the title is hidden behind a fully transparent background (alpha 00), and
        // its text is set to app_select so the enable checks and the power listener can still
        // match it.
        if (NowPage == TitleBarNumOfPage.getSELECT()) {
            bluetooth_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setVisibility(View.INVISIBLE);
            power_image.setVisibility(View.VISIBLE);
            title_textView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            title_textView.setText(activity.getString(R.string.app_select));
            title_textView.setTextColor(activity.getResources().getColor(R.color.title_select));
        } else if (NowPage == TitleBarNumOfPage.getSetupTips()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getSetupRed()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getSetupOolWifi()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getSetupConnect()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getSetupNext()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getSetupWifilist()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getSetupConnected()) {
            title_textView.setText(activity.getString(R.string.hub));
        } else if (NowPage == TitleBarNumOfPage.getBindYourLights()) {
            // The string is split on runs of whitespace and rejoined onto two lines. "A B C"
            // becomes "A B\nC". The string needs at least three words, or indexing temp[2] throws.
            final String[] temp = activity.getString(R.string.bind_your_lights).split("\\s+");
            title_textView.setText(temp[0] + " " + temp[1] + "\n" + temp[2]);
        } else if (NowPage == TitleBarNumOfPage.getResetLights() || NowPage == TitleBarNumOfPage.getBindYourLightsReset()) {
            title_textView.setText(activity.getString(R.string.reset_light));
        } else if (NowPage == TitleBarNumOfPage.getSETTING()) {
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(activity.getString(R.string.setting));
        } else if (NowPage == TitleBarNumOfPage.getLEGAL()) {
            title_textView.setText(activity.getString(R.string.about));
        } else if (NowPage == TitleBarNumOfPage.getMAINMENU()) {
            bluetooth_image.setVisibility(View.VISIBLE);
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(activity.getString(R.string.main_menu));
        } else if (NowPage == TitleBarNumOfPage.getPRESETCOLOR()) {
            // The same two-line pattern is used for two-word titles: "A B" becomes "A\nB". The
            // enable checks turn the newline back into a space to compare. The string needs at
            // least two words.
            final String[]temp=activity.getString(R.string.preset_colors).split("\\s+");
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getPRESETLIGHTSHOW()) {
            final String[]temp=activity.getString(R.string.light_show).split("\\s+");
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getCUSTOMCOLOR()) {
            final String[]temp=activity.getString(R.string.color_wheel).split("\\s+");
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getSHAKE()) {
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(activity.getString(R.string.shank_function));
        } else if (NowPage == TitleBarNumOfPage.getSONGSELECTION()) {
            final String[]temp=activity.getString(R.string.song_selection).split("\\s+");
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getTIMER()) {
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(activity.getString(R.string.timer));
        } else if (NowPage == TitleBarNumOfPage.getCUSTOMAUDIO()) {
            final String[]temp=activity.getString(R.string.custom_audio).split("\\s+");
            bluetooth_image.setVisibility(View.VISIBLE);
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getMANAGEITEM()) {
            final String[] temp = activity.getString(R.string.manage_items).split("\\s+");
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getGroupNameHistory()) {
            final String[] temp = activity.getString(R.string.group_name).split("\\s+");
            power_image.setVisibility(View.VISIBLE);
            hub_image.setVisibility(View.VISIBLE);
            title_textView.setText(temp[0] + "\n" + temp[1]);
        } else if (NowPage == TitleBarNumOfPage.getReportAProblem()) {
            final String[]temp=activity.getString(R.string.report_problem).split("\\s+");
            title_textView.setText(temp[0] + " " +  temp[1] + "\n" + temp[2]);
        } else if (NowPage == TitleBarNumOfPage.getHubConnection()) {
            final String[]temp=activity.getString(R.string.hub_connection).split("\\s+");
            title_textView.setText(temp[0] + "\n" + temp[1]);
            power_image.setVisibility(View.VISIBLE);
        } else if (NowPage == TitleBarNumOfPage.getHubTutorial()) {
            title_textView.setText(activity.getString(R.string.tutorial));
        } else if (NowPage == TitleBarNumOfPage.getHubGuide()) {
            title_textView.setText(activity.getString(R.string.qsg));
        } else if (NowPage == TitleBarNumOfPage.getHubFaq()) {
            title_textView.setText(activity.getString(R.string.faq));
        }
        // With no hub remembered from the last login, the hub icon stays hidden on every page,
        // even those that showed it above.
        if(structState.search_last_login_hub().equals("")){
            hub_image.setVisibility(View.INVISIBLE);
        }

        // The hub image is only worked out when the icon is visible, because change_hub_image
        // starts a worker thread.
        if (hub_image.getVisibility() == View.VISIBLE) {
            change_hub_image();
        }
    }

    private void initListener() {
        about_imageCV = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back target depends on where the page number falls among the
                // TitleBarNumOfPage values, so the branch order matters. Main menu and manage
                // items go to Select through the first test, before the range test for pages above
                // the main menu is reached.
                double NowPage = structdisplay.getNowPage();
                LOG.v(TAG, "NOWPAGE:" + NowPage);
                if ((NowPage >= TitleBarNumOfPage.getSetupTips() && NowPage <= TitleBarNumOfPage.getSETTING())
                        || NowPage == TitleBarNumOfPage.getMAINMENU() || NowPage == TitleBarNumOfPage.getMANAGEITEM()) {
                    // On the setup-connected page the page is also saved as the previous page
                    // before going back to Select.
                    if (NowPage == TitleBarNumOfPage.getSetupConnected()) {
                        structdisplay.setPrePage(NowPage, activity);
                    }
                    // A back-button broadcast goes out before the screen is swapped, so receivers
                    // on the current screen get it before finish() runs.
                    activity.sendBroadcast(new Intent("BROADCAST_ON_CLICK_BACK_BTN"));
                    setIntent(Select.class);
                } else if (NowPage > TitleBarNumOfPage.getMAINMENU() && NowPage <= TitleBarNumOfPage.getCUSTOMAUDIO()) {
                    setIntent(MainMenu.class);
                } else if (NowPage == TitleBarNumOfPage.getReportAProblem()) {
                    // Report-a-problem and hub-connection only broadcast and do not navigate; they
                    // are caught here before the last branch, whose ">= getReportAProblem" test
                    // would otherwise send them to Settings.
                    activity.sendBroadcast(new Intent("BROADCAST_REPORT_PROBLEM_RETURN"));
                } else if (NowPage == TitleBarNumOfPage.getHubConnection()) {
                    activity.sendBroadcast(new Intent("BROADCAST_HUB_CONNECTION_RETURN"));
                } else if (NowPage == TitleBarNumOfPage.getGroupNameHistory() || NowPage == TitleBarNumOfPage.getResetLights()) {
                    // 左上角返回至 ManageProducts
                    setIntent(ManageProducts.class);
                } else if (NowPage == TitleBarNumOfPage.getBindYourLightsReset()) {
                    setIntent(BindYourLights.class);
                } else if (NowPage == TitleBarNumOfPage.getSELECT() || NowPage == TitleBarNumOfPage.getLEGAL() || NowPage >= TitleBarNumOfPage.getReportAProblem()) {
                    setIntent(Settings.class);
                }
            }
        };
        bluetooth_imageCV = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is held for the length of the handler and cleared at the end; a click
                // that arrives while it is set returns at once.
                if (isClickbluetoothImage) {
                    return;
                } else {
                    isClickbluetoothImage = true;
                }
                // The toggle only acts when the title allows the bluetooth icon or a TCP link
                // exists. The local flag flips first. The command then goes through publish if
                // getAWSisConnect() is true, otherwise over TCP. With no link at all, only the
                // flag and the icon change.
                if (bluetoothButtonEnable() || wifiEvent.isTCPConnect()) {
                    if (structdisplay.getBluetoothOn()) {
                        structdisplay.setBluetoothOn(false);
                        if (wifiEvent.getAWSisConnect()) {
                            wifiEvent.publish(4, "8");
                        } else if (wifiEvent.isTCPConnect()) {
                            // The TCP off command ends in 00; the on branch below sends the same
                            // string ending in 01.
                            wifiEvent.SentTCPControl("0300a60D00");
                        }
                    } else {
                        structdisplay.setBluetoothOn(true);
                        if (wifiEvent.getAWSisConnect()) {
                            wifiEvent.publish(4, "8");
                        } else if (wifiEvent.isTCPConnect()) {
                            wifiEvent.SentTCPControl("0300a60D01");
                        }
                    }
                    // Redraws the icon from the flag that was just flipped.
                    changeBluetoothOn();
                }
                isClickbluetoothImage = false;
            }
        };
        power_imageCV = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isClickPowerImage) {
                    return;
                } else {
                    isClickPowerImage = true;
                }
                // Two-line titles are compared with the newline turned back into a space.
                String NowPage = title_textView.getText().toString().replace("\n", " ");
                LOG.i(TAG,"device_on_button_enable "+  device_on_button_enable());
                // Same gating and link order as the bluetooth toggle, but the power state is
                // Structdisplay's device_on flag and the allowed pages come from
                // device_on_button_enable.
                if (device_on_button_enable() || wifiEvent.isTCPConnect()) {
                        if (structdisplay.getDevice_on()) {
                            LOG.i(TAG, "傳送關燈指令");
                            structdisplay.setDevice_on(false);
                            if (wifiEvent.getAWSisConnect()){
                                LOG.i(TAG, "structdisplay.getHub_status():" + structdisplay.getHub_status());
                                // On the colour-wheel page the off command goes through the
                                // ActionUp send methods instead of publish or SentTCPControl.
                                if (NowPage.equals(activity.getString(R.string.color_wheel))) {
                                    wifiEvent.SentActionUpawsControl(structdisplay.getHub_status(), "11" );
                                } else {
                                    wifiEvent.publish(structdisplay.getHub_status(), "11");
                                }
                                // On the song-selection page a second publish(0) follows after a
                                // 50 ms pause, in both the off and on branches.
                                if (NowPage.equals(activity.getString(R.string.song_selection))) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    wifiEvent.publish(0);
                                }
                            } else if (wifiEvent.isTCPConnect()) {
                                if (NowPage.equals(activity.getString(R.string.color_wheel))) {
                                    wifiEvent.SentActionUpControl(StringUtils.hex2Byte("0300a60900"));
                                } else {
                                    wifiEvent.SentTCPControl("0300a60900");
                                }
                            }
                        } else {
                            structdisplay.setDevice_on(true);
                            if (wifiEvent.getAWSisConnect()) {
                                wifiEvent.publish(structdisplay.getHub_status(), "11");
                                if (NowPage.equals(activity.getString(R.string.song_selection))) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    wifiEvent.publish(0);
                                }
                            } else if (wifiEvent.isTCPConnect()) {
                                // The TCP on command ends in 01; the off form above ends in 00.
                                wifiEvent.SentTCPControl("0300a60901");
                            }
                        }
                        change_device_on_btn();
                }
                isClickPowerImage = false;
            }
        };
        hub_imageCV = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The hub icon opens HubConnection from any page. The current page is saved as the
                // previous page, and the current screen is not finished, unlike setIntent.
                double NowPage = structdisplay.getNowPage();
                // The shake screen's listener is unregistered before leaving it.
                if(NowPage  ==  TitleBarNumOfPage.getSHAKE()){
                    if (activity instanceof  ShakeFunction){
                        ((ShakeFunction)activity).unregisterListener();
                    }
                }
                structdisplay.setPrePage(NowPage, activity);
                Intent intent = new Intent();
                intent.setClass(activity, HubConnection.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
        };
        about_image.setOnClickListener(about_imageCV);
        bluetooth_image.setOnClickListener(bluetooth_imageCV);
        power_image.setOnClickListener(power_imageCV);
        hub_image.setOnClickListener(hub_imageCV);
        dia_password_btn_cv = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both password buttons and branches on the id of the view
                // that was clicked.
                switch (v.getId()) {
                    case R.id.dia_ok_image_btn:
                        // 密碼彈窗按下確定
                        try {
                            if (dia_editText != null) {
                                // Any exception from check_password is caught here and shown as a
                                // password error toast.
                                check_password(dia_editText.getText().toString());
                            }
                        } catch (Exception e) {
                            // 重新輸入密碼
                            SETToast2(activity.getString(R.string.hub_password_error));
                        }
                        break;
                    case R.id.dia_cancel_image_btn:
                        // 密碼彈窗按下取消
                        dis_password_Dia();
                        wifiEvent.tcpDisconnect();
                        wifiEvent.setTCPConnectStateDisconnect();
                        wifiEvent.stopReConnect();
                        wifiEvent.aws_disConnectToBackground();
                        break;
                }
            }
        };
        // Every error_dialog built by set_error_Dia uses this same button listener, so it checks
        // each dialog field in turn and acts on whichever is showing. Each check has its own try
        // because the fields can be null. When this runs on the main thread, runOnUiThread inside
        // the dis_ methods runs right away, so a dialog closes before the next check reads it.
        dia_error_ok_btn_cv = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (ota_Dia.isShowing()) {
                        try {
                            dis_ota_Dia();
                        } catch (Exception e) {
                            // do nothing
                        }
                        // The "upload now" button: closes the prompt, starts the local HTTP server
                        // and sends the hub the upload command.
                        openOtaSever();
                    }
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    if (ota_successful_Dia.isShowing()) {
                        try {
                            dis_aws_ota_Dia();
                            dis_ota_successful_Dia();
                        } catch (Exception e) {
                            // do nothing
                        }
                        stopOtaServer();
                        // Clearing the guard lets the next checkHubVersionSub call run a new
                        // check.
                        isCheckHubVersion = false;
                        // Only when isNewHubVer() is false does this reset the state and open the
                        // system Wi-Fi settings. FLAG_ACTIVITY_NEW_TASK starts Settings as a
                        // separate task.
                        if (!structdisplay.isNewHubVer()) {
                            structState.initState();
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    if (ota_failed_Dia.isShowing()) {
                        try {
                            dis_ota_failed_Dia();
                        } catch (Exception e) {
                            // do nothing
                        }
                        stopOtaServer();
                        isCheckHubVersion = false;
                        structState.initState();
                    }
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    if (wifi_error_Dia.isShowing()) {
                        try {
                            dis_wifi_error_Dia();
                        } catch (Exception e) {
                            // do nothing
                        }
                        // Here the Wi-Fi settings are opened before the state is reset, and only
                        // when isNewHubVer() is false; initState runs either way.
                        if (!structdisplay.isNewHubVer()) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                        structState.initState();
                    }
                } catch (Exception e) {
                    // do nothing
                }
                try {
                    if (ota_aws_Dia.isShowing()) {
                        dis_aws_ota_Dia();
                        // Closing the hub-side OTA notice sets aws_ota_flag and drops the link
                        // behind getAWSisConnect.
                        structState.setAws_ota_flag(true);
                        wifiEvent.aws_disconnect();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        };
        dia_show_password_cv = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag flips on each press. HideReturnsTransformationMethod shows the
                // characters and PasswordTransformationMethod masks them.
                show_password = !show_password;
                if (show_password) {
                    dia_editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    dia_editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                try {
                    // Swapping the transformation can move the cursor, so it is put back after the
                    // last character; an empty field gives position 0.
                    int position = dia_editText.getText().toString().length();
                    dia_editText.setSelection(position);
                } catch (Exception e) {
                    // do nothing
                }
            }
        };
        dia_ok_btn_cv = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Confirms turning the hub timer off. The local timer flag is cleared,
                // WifiEvent.isCloseTimer is set and the spinner is shown before the command is
                // sent.
                if (timer_is_on_Dia.isShowing()) {
                    try {
                        dis_timer_is_on_Dia();
                        if (wifiEvent.getAWSisConnect()) {
                            structdisplay.setHub_timer_status(false);
                            WifiEvent.isCloseTimer = true;
                            show_preDia();
                            wifiEvent.publish(5, "9");
                        } else if (wifiEvent.isTCPConnect()) {
                            structdisplay.setHub_timer_status(false);
                            WifiEvent.isCloseTimer = true;
                            // The TCP form is a fixed prefix followed by start hour, start minute,
                            // end hour and end minute as two hex digits each, then 0000. Start
                            // 7:30 and end 22:05 give 07 1E 16 05, so the whole string is
                            // 0B00AA0000E000071E16050000. The & 0xFF keeps each value to one byte.
                            String startSecond = "0B00AA0000E000";
                            startSecond += String.format("%02X", structdisplay.getHub_timer_start_hour() & 0xFF);
                            startSecond += String.format("%02X", structdisplay.getHub_timer_start_min() & 0xFF);
                            startSecond += String.format("%02X", structdisplay.getHub_timer_end_hour() & 0xFF);
                            startSecond += String.format("%02X", structdisplay.getHub_timer_end_min() & 0xFF);
                            startSecond += "0000";
                            show_preDia();
                            WifiEvent.StraightSentControl(StringUtils.hex2Byte(startSecond));
                        }
                        // Fallback after 10 s: if isCloseTimer is still set, it is cleared and the
                        // spinner hidden; if something cleared it sooner, nothing happens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (WifiEvent.isCloseTimer) {
                                    WifiEvent.isCloseTimer = false;
                                    dis_preDia();
                                }
                            }
                        }, 10000);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        };
        dia_cancel_btn_cv = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel keeps the timer as it is. It closes the spinner and dialog and asks the
                // hub for status without redrawing the hub icon.
                if (timer_is_on_Dia.isShowing()) {
                    try {
                        dis_preDia();
                        dis_timer_is_on_Dia();
                        uploadA6Status(false);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        };
    }

    /**
     * Decides from the displayed title text, not the page number. One-line titles are compared as
     * they are. Two-line titles made by setTitle are compared after the newline becomes a space,
     * so "X\nY" matches a custom_audio string "X Y".
     */
    private boolean bluetoothButtonEnable() {
        boolean ret = false;
        String NowPage = title_textView.getText().toString();

        if (NowPage.equals(activity.getString(R.string.main_menu)) || NowPage.equals(activity.getString(R.string.app_select)))
            ret = true;
        if (NowPage.contains("\n")){
            NowPage = NowPage.replace("\n", " ");
            if(NowPage.equals(activity.getString(R.string.custom_audio))){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Same text matching as bluetoothButtonEnable. The first group covers one-line titles and the
     * second covers titles that setTitle split over two lines.
     */
    private boolean device_on_button_enable() {
        boolean ret = false;
        String NowPage = title_textView.getText().toString();
        if (NowPage.equals(activity.getString(R.string.main_menu)) || NowPage.equals(activity.getString(R.string.shank_function)) ||//主選單     shank
                NowPage.equals(activity.getString(R.string.timer))|| NowPage.equals(activity.getString(R.string.app_select)) || NowPage.equals(activity.getString(R.string.setting))) {// timer     select     setting
            ret = true;
        }
        if (NowPage.contains("\n")) {
            NowPage = NowPage.replace("\n", " ");
            if (NowPage.equals(activity.getString(R.string.light_show)) || NowPage.equals(activity.getString(R.string.preset_colors))
                    || NowPage.equals(activity.getString(R.string.color_wheel)) || NowPage.equals(activity.getString(R.string.song_selection))
                    || NowPage.equals(activity.getString(R.string.custom_audio)) || NowPage.equals(activity.getString(R.string.manage_items))
                    || NowPage.equals(activity.getString(R.string.hub_connection))) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Opens the target screen with the current Intent stored under activity_key, then finishes the
     * current screen so back navigation does not stack screens. overridePendingTransition(0, 0)
     * turns off the switch animation.
     */
    private void setIntent(Class c) {
        Intent intent = new Intent();
        intent.setClass(activity, c);
        Bundle bundle = new Bundle();
        bundle.putParcelable(activity_key, activity.getIntent());
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Reports only whether the GPS location provider is switched on.
     */
    public boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Runs on the main thread and reuses one toast. Within 2 s of a toast being created, later
     * calls only replace its text; after that the field is cleared and the next call makes a new
     * toast. Calls at 0 s and 1 s give one toast with the second text, and a call at 3 s gives a
     * new one. The inner Handler() is created on the main thread, so it posts there.
     */
    public void SETToast2(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
                        toast.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toast = null;
                            }
                        }, 2000);
                    } else {
                        toast.setText(text);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    private void Tcp_challenge(final String cmd) {
        // the command may carry the hub password, so it is not logged
        LOG.i(Structdisplay.getTimeStamp() + TAG, "Tcp_challenge");
        // The send runs on a new thread, so the caller returns at once and never sees when or
        // whether it finished.
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentTCPControl(cmd);

            }
        });
        TCPThread.start();
    }

    /**
     * Builds an error_dialog with an image on its button. requestFeature has to come before
     * setContentView, which Android requires. Back cannot close it, since it is not cancelable.
     * The dia_error_ fields are overwritten to point at this dialog's views.
     */
    private Dialog set_error_Dia(String str, int resid) {
        Dialog dia = new Dialog(activity);
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dia.getWindow().setGravity(Gravity.CENTER);
        dia.setCancelable(false);

        dia.setContentView(R.layout.error_dialog);

        dia_error_ok_btn = dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dia.findViewById(R.id.error_message_text);

        dia_error_ok_btn.setImageResource(resid);
        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(str);

        // The cast assumes the button's parent is a LinearLayout. The upload_now image is fitted
        // into a narrow 0.2 weight; any other image is centred at weight 1.
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) dia_error_ok_btn.getLayoutParams();
        if (resid == R.drawable.upload_now) {
            dia_error_ok_btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.weight = 0.2f;
        } else {
            dia_error_ok_btn.setScaleType(ImageView.ScaleType.CENTER);
            layout.weight = 1;
        }

        return dia;
    }

    /**
     * Same dialog, but the message comes from a string resource and the button keeps the image set
     * in the layout.
     */
    private Dialog set_error_Dia(int resid) {
        Dialog dia = new Dialog(activity);
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dia.getWindow().setGravity(Gravity.CENTER);
        dia.setCancelable(false);

        dia.setContentView(R.layout.error_dialog);

        dia_error_ok_btn = dia.findViewById(R.id.error_ok_image_btn);
        dia_error_text = dia.findViewById(R.id.error_message_text);

        dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
        dia_error_text.setText(resid);
        return dia;
    }

    /**
     * Builds the password dialog and wires both buttons to the same listener. show_password is
     * reset so the first press of the eye button switches to visible text.
     */
    private Dialog set_password_Dia() {
        Dialog dia = new Dialog(activity);
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dia.getWindow().setGravity(Gravity.CENTER);
        dia.setCancelable(false);

        dia.setContentView(R.layout.visable_password_dialog);

        dia_ok_btn = dia.findViewById(R.id.dia_ok_image_btn);
        dia_cancel = dia.findViewById(R.id.dia_cancel_image_btn);
        dia_editText = dia.findViewById(R.id.dia_password_edit);

        dia_ok_btn.setOnClickListener(dia_password_btn_cv);
        dia_cancel.setOnClickListener(dia_password_btn_cv);
        show_password_btn = dia.findViewById(R.id.show_password_btn);
        show_password_btn.setOnClickListener(dia_show_password_cv);
        show_password = false;

        // The soft keyboard is requested once the dialog is on screen, so the field can take focus
        // first.
        dia.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(dia_editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        return dia;
    }

    public void show_password_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is built only if none exists. An already showing dialog is left
                    // alone with its text; otherwise the field is emptied before showing.
                    if (password_Dia == null) {
                        password_Dia = set_password_Dia();
                    }
                    if (!password_Dia.isShowing()) {
                        if (dia_editText != null) {
                            dia_editText.setText("");
                        }
                        password_Dia.show();
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    public void dis_password_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is nulled after closing so the next show_password_Dia builds a
                    // fresh dialog. A dialog that exists but is not showing is kept.
                    if (password_Dia != null && password_Dia.isShowing()) {
                        password_Dia.dismiss();
                        password_Dia.cancel();
                        password_Dia = null;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * The OK and cancel buttons are wired to the timer listeners, so any dialog built here acts as
     * the timer-off prompt; show_timer_is_on_Dia is its only caller.
     */
    private Dialog set_ask_Dia(int resid) {
        Dialog dia = new Dialog(activity);
        dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dia.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dia.getWindow().setGravity(Gravity.CENTER);
        dia.setCancelable(false);

        dia.setContentView(R.layout.ask_dialog);

        TextView ok_btn = dia.findViewById(R.id.ok_image_btn);
        TextView cancel_btn = dia.findViewById(R.id.cancel_image_btn);
        TextView message_text = dia.findViewById(R.id.ask_message_text);

        ok_btn.setOnClickListener(dia_ok_btn_cv);
        cancel_btn.setOnClickListener(dia_cancel_btn_cv);
        message_text.setText(resid);
        return dia;
    }

    /**
     * Builds the timer prompt lazily, and only shows it when it is not already on screen.
     */
    public void show_timer_is_on_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (timer_is_on_Dia == null) {
                        timer_is_on_Dia = set_ask_Dia(R.string.timer_is_on_msg);
                    }
                    if (!timer_is_on_Dia.isShowing()) {
                        timer_is_on_Dia.show();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    private void dis_timer_is_on_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nulling the field means the next show builds a new prompt.
                    if (timer_is_on_Dia != null && timer_is_on_Dia.isShowing()) {
                        timer_is_on_Dia.dismiss();
                        timer_is_on_Dia.cancel();
                        timer_is_on_Dia = null;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * A spinner that is showing is dropped first, so a new one is built. Both steps go through
     * runOnUiThread, which keeps them in order whether the call comes from the main thread or from
     * another thread.
     */
    public void show_preDia() {
        dis_preDia();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (acProgressFlower == null) {
                        acProgressFlower = new ACProgressFlower.Builder(activity)
                                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                                .themeColor(Color.WHITE)
                                .fadeColor(Color.DKGRAY).build();
                    }
                    acProgressFlower.show();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    public void dis_preDia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a showing spinner is dismissed and dropped; a built spinner that is not
                    // showing is kept for reuse.
                    if (acProgressFlower != null && acProgressFlower.isShowing()) {
                        acProgressFlower.dismiss();
                        acProgressFlower.cancel();
                        acProgressFlower = null;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Public entry point to the same check as the dialog's OK button.
     */
    public void Check_password(String password) {
        check_password(password);
    }

    private void check_password(String password) {
        // Accepts lengths 6 to 10 inclusive. Anything shorter or longer only gets the error toast
        // and leaves the dialog as it is.
        if ((password.length() > 5) && (password.length() < 11)) {
            byte[] passwordBytes = password.getBytes();
            Boolean check = false;

            // Each byte has to be in 33..126, printable ASCII without the space. "abc def" fails
            // on the space (32). Non-ASCII characters encode to bytes that are negative as Java
            // bytes, so they fail too.
            for (int a = 0; a < passwordBytes.length; a++) {
                if (passwordBytes[a] < 33 || passwordBytes[a] > 126) {
                    check = true;
                    break;
                }
            }
            if (check) {
                // Bad characters give a toast only when isSamePhone() is true; the dialog is shown
                // again either way.
                if(wifiEvent.isSamePhone())
                    SETToast2(activity.getString(R.string.hub_password_error));
                show_password_Dia();
            } else {
                // With getAWSisConnect() true, the password is checked against the stored cloud
                // password here. A match marks it as passed, saves it with the hub's record and
                // broadcasts the result.
                if (wifiEvent.getAWSisConnect()) {
                    password_change = password;
                    if (!(password_change.equals(structState.getAwsPassword()))) {
                        show_password_Dia();
                        SETToast2(activity.getString(R.string.hub_password_error));
                    } else {
                        structState.setWifi_password_pass(true);
                        structState.recover_hub_with_password(structState.getHub_mac1(), "", password);
                        structState.save_hubs_parameter(activity);
                        dis_password_Dia();
                        Intent intent = new Intent("BROADCAST_AWS_PASSWORD_PASS");
                        activity.sendBroadcast(intent);
                    }
                } else if (wifiEvent.isTCPConnect()) {
                    // On the TCP path a hub found by the setup MAC gets its stored TCP password
                    // updated when it differs. An unknown hub, with an empty name, keeps the old
                    // one.
                    String hub_name = structState.search_Hub(structState.getSetupUDPInfo().mac1);
                    password_change = password;
                    if ((hub_name.length() > 0)) {
                        if (!(password_change.equals(structState.getTcpPassword()))) {
                            structState.setTcpPassword(password_change);
                        }
                    }
                    byte[] cmd = StringUtils.hex2Byte(HubAgreement.getHub_Password_challenge());
                    List<byte[]> list = new ArrayList<byte[]>();
                    // The frame is a length byte, then the challenge command, then the raw
                    // password bytes. The length is password plus command minus one: an 8-byte
                    // password with a 3-byte command gives 10, sent as 0A. The frame is sent and
                    // also stored with setHub_password, and the dialog closes without waiting for
                    // the hub's answer.
                    byte[] mycmd = StringUtils.hex2Byte(String.format("%02X", (passwordBytes.length + cmd.length - 1) & 0xFF));
                    list.add(mycmd);
                    list.add(cmd);
                    list.add(passwordBytes);
                    Tcp_challenge(StringUtils.byte2Hex(wifiEvent.streamCopy(list)));

                    structState.setHub_password(wifiEvent.streamCopy(list));
                    LOG.i(Structdisplay.getTimeStamp() + TAG, "password count" + wifiEvent.streamCopy(list).length);
                    dis_password_Dia();
                }
            }
        } else {
            SETToast2(activity.getString(R.string.hub_password_error));
        }
    }

    public String getPassword_change() {
        return password_change;
    }

    /**
     * Sends hub_ask_Version through SentControl on a new thread; the reply is handled outside this
     * class.
     */
    public void askHubVersion() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentControl(hub_ask_Version);
            }
        });
        TCPThread.start();
    }

    public void askHubName() {
        TCPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiEvent.SentControl(HubAgreement.getHub_ask_Name());
            }
        });
        TCPThread.start();
    }

    /**
     * Only a result with no OTA needed calls back with true, and that triggers
     * uploadA6Status(true) to refresh status and the hub icon.
     */
    public void checkHubVersion(String hubver) {
        checkHubVersionSub(hubver, new CheckVersionCallback() {
            @Override
            public void done(boolean isNeedUpload) {
                if (isNeedUpload) {
                    uploadA6Status(true);
                }
            }
        });
    }

    /**
     * The guard is set here. It is cleared when no OTA is needed and when the hub-side OTA notice
     * is shown, and the OK handler clears it after the success or failure dialog. While it is set,
     * further calls return at once.
     */
    public void checkHubVersionSub(String hubver, CheckVersionCallback cb) {
        LOG.i(TAG, "checkHubVersionSub " + isCheckHubVersion);
        if( isCheckHubVersion ){
            return;
        }else{
            isCheckHubVersion = true;
        }
        checkHubVersion2(hubver, cb);
    }

    /**
     * The reported version is saved against the current hub's MAC before OOLUtils.calHubVersion
     * decides whether an update is needed.
     */
    private void checkHubVersion2(String hubver, final CheckVersionCallback cb) {
        structState.search_Hub_add_version(structState.getHub_mac1(), hubver);
        structState.save_hubs_parameter(activity);
        LOG.i(TAG, " ota v:" + activity.getString(R.string.hub_ota_version) + " ,Hub v:" + hubver);
        OOLUtils.calHubVersion(hubver, new CalOtaVersionCallback() {
            @Override
            public void result(boolean isNeedOTA, String hubVersion_old, String hubVersion_new, int x_24G_version) {
                // The parsed version and the 2.4G version number are stored whatever the outcome.
                structdisplay.setHub_ver(hubVersion_new);
                LOG.i(TAG, "hub_2_4_G_ver " +  x_24G_version);
                structdisplay.setHub_2_4_G_ver(x_24G_version);
                LOG.i("BENNNXXX", "needOta " + isNeedOTA);
                if (isNeedOTA) {
                    // OTA needed with TCP connected: the upload prompt is built with the new
                    // version in its message, the setup wait and pre timers are stopped, and the
                    // prompt is shown. The callback gets false so no status refresh follows.
                    if (wifiEvent.isTCPConnect()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ota_Dia = set_error_Dia(String.format(activity.getString(R.string.ota_message), hubVersion_new), R.drawable.upload_now);
                                if (ota_Dia != null && (!ota_Dia.isShowing())) {
                                    wifiEvent.setSetupTryConnectAWSStateDone();
                                    wifiEvent.setPre_timerCancel();
                                    dis_preDia();
                                    show_ota_Dia();
                                }
                            }
                        });
                        if (cb != null) {
                            cb.done(false);
                        }
                    }else{
                        LOG.i(TAG, " 925 "+wifiEvent.isTCPConnect());
                        initOtaWaitTcpConnectTimer(hubVersion_old, hubVersion_new,cb);
                    }
                } else {
                    // No OTA needed: the reconnect and OTA flags are cleared, the hub name is
                    // requested if it is not yet known, and the guard is released.
                    structState.setReConnectFlag(false);
                    structState.setAws_ota_flag(false);
                    if (structState.getHub_name().equals(""))
                        askHubName();
                    if (cb != null) cb.done(true);
                    isCheckHubVersion = false;
                }
            }
        });
    }

    /**
     * One-shot 3000 ms wait with a spinner showing. java.util.Timer runs its task on its own
     * background thread, so the dialogs are built through runOnUiThread.
     */
    private void initOtaWaitTcpConnectTimer(final String hubVersion_old, final String hubVersion_new, final CheckVersionCallback cb) {
        dis_preDia();
        show_preDia();
        otaWaitTcpConnectTimer = new Timer();
        TimerTask waitTR = new TimerTask() {
            @Override
            public void run() {
                dis_preDia();
                // If TCP connected during the wait, the same upload prompt as in checkHubVersion2
                // is shown and the guard stays set for the OTA dialogs to clear.
                if (wifiEvent.isTCPConnect()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ota_Dia = set_error_Dia(String.format(activity.getString(R.string.ota_message), hubVersion_new), R.drawable.upload_now);
                            if (ota_Dia != null && (!ota_Dia.isShowing())) {
                                wifiEvent.setPre_timerCancel();
                                wifiEvent.setSetupTryConnectAWSStateDone();
                                show_ota_Dia();
                            }
                        }
                    });
                    if (cb != null) {
                        cb.done(false);
                    }
                    setOtaWaitTcpConnectTimerCancel();
                } else {
                    // Still no TCP: a notice with old and new versions is shown with an OK button
                    // instead, and the guard is released.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ota_aws_Dia = set_error_Dia(String.format(activity.getString(R.string.hub_aws_ota_message), hubVersion_old, hubVersion_new),
                                    R.drawable.ool_pw_button_ok);
                            LOG.i(TAG, "1023 " + ota_aws_Dia.isShowing());
                            if (ota_aws_Dia != null && (!ota_aws_Dia.isShowing())) {
                                LOG.i(TAG, TAG + "show_aws_ota_Dia");
                                show_aws_ota_Dia();
                            }
                        }
                    });
                    if (cb != null) {
                        cb.done(false);
                    }
                    setOtaWaitTcpConnectTimerCancel();
                    isCheckHubVersion = false;
                }
            }

        };
        otaWaitTcpConnectTimer.schedule(waitTR, 3000);
    }

    /**
     * Cancels the timer. A cancelled java.util.Timer cannot schedule again, so each wait makes a
     * new one.
     */
    private void setOtaWaitTcpConnectTimerCancel() {
        try {
            otaWaitTcpConnectTimer.cancel();
            otaWaitTcpConnectTimer = null;
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Hides the spinner after ms milliseconds; each call makes its own Timer, and dis_preDia moves
     * the work to the main thread.
     */
    public void timeout(int ms) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                dis_preDia();
            }
        }, ms);
    }

    /**
     * Redraws the icons, and on pages above the main menu up to custom audio also requests status.
     * isAsk then asks for the password: with getAWSisConnect() true, publish(1) is sent only if a
     * cloud password is stored; over TCP, a password request is sent only when isTCPConnected() is
     * false. With no link, the song list is cleared.
     */
    public void uploadStatus(boolean isAsk, boolean uploadHubState) {
        if (uploadHubState)
            Change_hub_image();
        Change_device_on_btn();
        double NowPage = structdisplay.getNowPage();
        LOG.i(TAG, "testtest uploadStatus:" + NowPage);
        if (NowPage > TitleBarNumOfPage.getMAINMENU() && NowPage <= TitleBarNumOfPage.getCUSTOMAUDIO())
            uploadA6Status(uploadHubState);
        if (wifiEvent.getAWSisConnect()) {
            if (isAsk && structState.getAwsPassword() != null && !structState.getAwsPassword().isEmpty()) {
                wifiEvent.publish(1);
            }
        } else if (wifiEvent.isTCPConnect() && !wifiEvent.isConnectedMobile()) {
            if (isAsk) {
                if (!wifiEvent.isTCPConnected())
                    Tcp_challenge(HubAgreement.getHub_askPassword());
            }
        } else if (!(wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect())) {
            structdisplay.getSongList().clear();
        }
    }

    /**
     * Asks the hub for its current status. With getAWSisConnect() true it is publish(0) with no
     * spinner. Over TCP the request is sent directly and a 5 s spinner shows. With no link the
     * song list is cleared and the spinner still shows for 5 s.
     */
    private void uploadA6Status(boolean uploadHubState) {
        if (uploadHubState)
            Change_hub_image();
        Change_device_on_btn();
        double NowPage = structdisplay.getNowPage();
        LOG.i(TAG, "testtest uploadA6Status:" + NowPage);
        if (wifiEvent.getAWSisConnect()) {
            wifiEvent.publish(0);
        } else if (wifiEvent.isTCPConnect() && !wifiEvent.isConnectedMobile()) {
            String cmd = "0200A601";
            WifiEvent.StraightSentControl(StringUtils.hex2Byte(cmd));
            // show pre dialog
            show_uploadA6_preDia();
        } else if (!(wifiEvent.isTCPConnect() || wifiEvent.getAWSisConnect())) {
            structdisplay.getSongList().clear();
            // show pre dialog
            show_uploadA6_preDia();
        }
    }

    private void show_uploadA6_preDia() {
        show_preDia();
        // Posted to handler, which runs on the constructor's thread, and hides the spinner after 5
        // s.
        handler.postDelayed(new Runnable() {
            public void run() {
                dis_preDia();
            }
        }, 5000);
    }

    /**
     * Applies hub icon changes that change_hub_image and changeHubImageToConnecting compute off
     * the main thread. msg.obj carries a drawable resource id.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_HUB_IMAGE:
                    int image = (int) msg.obj;

                    // An icon that setTitle made INVISIBLE stays hidden. Otherwise the nonpaired
                    // image makes it GONE and any other image makes it VISIBLE, so a GONE icon
                    // comes back when a connected image arrives.
                    if (hub_image.getVisibility() != View.INVISIBLE)
                        hub_image.setVisibility((image == R.drawable.hud_nonpaired) ? View.GONE : View.VISIBLE);

                    hub_image.setImageDrawable(activity.getResources().getDrawable(image));
                    break;
            }
        }

    }

    /**
     * A new text spinner is built on every call and replaces the field, so only the latest one can
     * be closed later.
     */
    public void show_text_preDia(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    acProgressFlowerWithText = new ACProgressFlower.Builder(activity)
                            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                            .themeColor(Color.WHITE)
                            .text(text)
                            .fadeColor(Color.DKGRAY).build();
                    acProgressFlowerWithText.show();

                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    public void dis_text_preDia() {
        // The close is delayed 6 s on a Timer thread and then moved to the main thread; a null
        // spinner only raises an exception that is caught.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            acProgressFlowerWithText.dismiss();

                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });
            }
        }, 6000);

    }

    public void show_ota_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ota_Dia.show();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    private void dis_ota_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ota_Dia.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    public void show_ota_successful_Dia() {
        // Only the first call until dis_ota_successful_Dia goes through; later ones return.
        if (isShow_ota_successful_Dia) {
            return;
        } else {
            isShow_ota_successful_Dia = true;
        }
        // After 6 s the upload prompt and the waiting spinner close and the success dialog opens.
        // Its message depends on isNewHubVer(), and its OK button goes through the shared error
        // listener.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dis_ota_Dia();
                            if (structdisplay.isNewHubVer()) {
                                ota_successful_Dia = set_error_Dia(R.string.ota_success_message_new);
                            } else {
                                ota_successful_Dia = set_error_Dia(R.string.ota_success_message);
                            }
                            acProgressFlowerWithText.dismiss();
                            ota_successful_Dia.show();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });
            }
        }, 6000);
    }

    private void dis_ota_successful_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ota_successful_Dia.dismiss();
                    isShow_ota_successful_Dia = false;
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    public void show_ota_failed_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rebuilt on each call, so the field always points at the latest failure
                    // dialog for the OK handler to check.
                    ota_failed_Dia = set_error_Dia(R.string.ota_failed_message);
                    ota_failed_Dia.show();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    private void dis_ota_failed_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ota_failed_Dia.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    public HttpSever getOta_Server() {
        return Ota_Server;
    }

    /**
     * The waiting spinner comes first. Both branches set the Activity on the server, start it and
     * send the upload command; a failure at any point goes to openOtaSeverException.
     */
    private void openOtaSever() {
        show_text_preDia(activity.getString(R.string.ota_waiting_message));

        if (Ota_Server != null && Ota_Server.isAlive()) {
            LOG.i(TAG, Ota_Server.isAlive() + "");
            Ota_Server.setContent(activity);
            try {
                Ota_Server.start();
                uploadHubVersion();
            } catch (Exception ia) {
                LOG.e(Structdisplay.getTimeStamp() + TAG, "Ota_Server Crash" + '\n' + ia.getMessage());
                openOtaSeverException();
            }
        } else {
            if (Ota_Server != null) {
                Ota_Server.setContent(activity);
            }
            try {
                Ota_Server.start();
                uploadHubVersion();
            } catch (Exception ia) {
                LOG.e(Structdisplay.getTimeStamp() + TAG, "Ota_Server Crash" + '\n' + ia.getMessage());
                openOtaSeverException();
            }
        }
    }

    /**
     * Stops the old server, makes a new HttpSever and tries one more time; a second failure is
     * only logged.
     */
    private void openOtaSeverException() {
        stopOtaServer();
        Ota_Server = new HttpSever();
        Ota_Server.setContent(activity);
        try {
            Ota_Server.start();
            uploadHubVersion();
        } catch (Exception ia) {
            LOG.i(TAG, "1290 " + ia.getMessage());
        }
    }

    public void stopOtaServer() {
        try {
            // Open connections are closed before the server is stopped.
            if (Ota_Server != null) {
                Ota_Server.closeAllConnections();
                Ota_Server.stop();
            }
        } catch (Exception a) {
            a.getStackTrace();
            LOG.i(TAG, "1306 " + a.getMessage());
        }
    }

    public void show_aws_ota_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ota_aws_Dia.show();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * True only when the hub-side OTA notice exists and is on screen.
     */
    public boolean is_aws_ota_Dia_show() {
        if (ota_aws_Dia != null && ota_aws_Dia.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    private void dis_aws_ota_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ota_aws_Dia.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Builds the path of the firmware file on external storage, choosing ota.bin or oldota.bin by
     * the static hubVersion. Any exception gives an empty string.
     */
    public static String getDir() {
        String ota_url = "";
        try {
            ota_url = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/oolota/";
            ota_url += (OOLUtils.isESP32OOL(hubVersion)) ? "ota.bin" : "oldota.bin" ;
        } catch (Exception e) {
            e.printStackTrace();
            ota_url = "";
        }
        return ota_url;
    }

    private void uploadHubVersion() {
        // The phone's Wi-Fi address is formatted as dotted text and sent to the hub.
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        LOG.i(Structdisplay.getTimeStamp() + TAG, "APP IP:" + ipAddress);
        if (wifiEvent.isTCPConnect()) {
            List<byte[]> list = new ArrayList<byte[]>();
            byte[] cmd = "RP".getBytes();
            byte[] URL = ipAddress.getBytes();
            getDir();
            byte[] filename = (OOLUtils.isESP32OOL(hubVersion)) ? "ota.bin".getBytes() : "oldota.bin".getBytes();
            byte[] strUrl = StringUtils.hex2Byte(String.format("%02X", URL.length & 0xFF));
            byte[] strFilename = StringUtils.hex2Byte(String.format("%02X", filename.length & 0xFF));
            int strLen = 0;
            strLen += URL.length;
            strLen += filename.length;
            strLen += 2;
            strLen += 1;
            strLen += 1;
            byte[] hub_upload_version = StringUtils.hex2Byte("00a604");
            byte[] ipzero = {};
            if (structdisplay.isNewHubVer()) {
                hub_upload_version = StringUtils.hex2Byte("00a60b");
                ipzero = StringUtils.hex2Byte("00");
                strLen++;
            }
            // Frame order: length, command, IP length, file name length, "RP", IP, file name, then
            // the zero byte only for new hubs.
            list.add(StringUtils.hex2Byte(String.format("%02X", (strLen) & 0xFF)));
            list.add(hub_upload_version);
            list.add(strUrl);
            list.add(strFilename);
            list.add(cmd);
            list.add(URL);
            list.add(filename);
            if (structdisplay.isNewHubVer())
                list.add(ipzero);
            LOG.i("BENNNCCC", "1495 " + StringUtils.byte2Hex(wifiEvent.streamCopy(list)));
            Tcp_challenge(StringUtils.byte2Hex(wifiEvent.streamCopy(list)));
        }
    }

    public void show_wifi_error_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new Wi-Fi error dialog is built on each call; its OK goes through the shared
                // error listener.
                wifi_error_Dia = set_error_Dia(R.string.no_wifi_error);
                wifi_error_Dia.show();
            }
        });
    }

    private void dis_wifi_error_Dia() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifi_error_Dia.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }



    public void changeBluetoothOn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag makes a call return early while another update is in progress; the
                // image follows the bluetooth flag in Structdisplay.
                if(isBluetoothImage){
                    return;
                }else{
                    isBluetoothImage = true;
                }
                try {
                    bluetooth_image.setImageDrawable(activity.getResources().getDrawable(
                            structdisplay.getBluetoothOn() ? R.drawable.p15_bticon_on : R.drawable.p15_bticon_off));
                } catch (Exception e) {
                }
                isBluetoothImage = false;
            }
        });
    }

    /**
     * Public entry to the power icon refresh.
     */
    public void Change_device_on_btn() {
        change_device_on_btn();
    }

    private void change_device_on_btn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same early-return flag pattern; the power image follows Structdisplay's
                // device_on flag.
                if(isChangePowerImage){
                    return;
                }else{
                    isChangePowerImage = true;
                }
                try {
                    power_image.setImageDrawable(activity.getResources().getDrawable(
                            structdisplay.getDevice_on() ? R.drawable.ool_on : R.drawable.ool_off));
                } catch (Exception e) {
                }
                isChangePowerImage = false;
            }
        });
    }

    /**
     * The only message type MyHandler handles.
     */
    private static final int MESSAGE_UPDATE_HUB_IMAGE = 1;

    /**
     * Skips starting a new worker while isChangeHubImage is set.
     */
    public void Change_hub_image() {
        if(!isChangeHubImage)
            change_hub_image();
    }
    /**
     * Works out the hub icon on a worker thread and posts the result through handler. Order of
     * checks: connected, then no remembered hub (nonpaired), then reconnecting, then disconnected.
     * The flag lets Change_hub_image skip starting a second thread while one is running.
     */
    private void change_hub_image() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isChangeHubImage = true;
                    // Counts as connected when getAWSisConnect() is true, or when TCP is up and
                    // the password has passed.
                    if (wifiEvent.getAWSisConnect() || (wifiEvent.isTCPConnect() && structState.getWifi_password_pass())) {
                        if (handler != null) {
                            handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                                    (OOLUtils.isESP32OOL(hubVersion)) ? R.drawable.ool_hub_new_s : R.drawable.ool_hub_old_blue_s).sendToTarget();
                        }
                    } else if (structState.search_last_login_hub().equals("")) {
                        if (handler != null) {
                            handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                                    (R.drawable.hud_nonpaired)).sendToTarget();
                        }
                    }else if ((!wifiEvent.isTCPConnect() && structState.getReConnectFlag()) || (!wifiEvent.getAWSisConnect() && structState.getAwsConnectingFlag())) {
                        if (handler != null) {
                            handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                                    ( OOLUtils.isESP32OOL(hubVersion) ) ? R.drawable.ool_hub_new_connecting_s : R.drawable.ool_hub_old_connecting_s).sendToTarget();
                        }
                    } else {
                        // For the remaining cases the icon shows the blue or red image, chosen by
                        // isESP32OOL.
                        if (!structState.search_last_login_hub().equals("") && !Connectivity.isConnectedMobile(activity) && !Connectivity.isConnectedWifi(activity)) {
                            if (handler != null) {
                                handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                                        ( OOLUtils.isESP32OOL(hubVersion) ) ? R.drawable.ool_hub_new_blue_s : R.drawable.ool_hub_old_red_s).sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                                        ( OOLUtils.isESP32OOL(hubVersion) ) ? R.drawable.ool_hub_new_blue_s : R.drawable.ool_hub_old_red_s).sendToTarget();
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                // Cleared after the message is posted, so Change_hub_image can start the next
                // worker.
                isChangeHubImage = false;
            }
        }).start();
    }

    /**
     * Runs on the calling thread with no worker. Without a remembered hub it posts the nonpaired
     * image, and with neither link up it posts the connecting image. Otherwise no message is
     * posted and the icon stays as it is.
     */
    public void changeHubImageToConnecting() {
        if (handler == null) {
            return;
        }

        if (structState.search_last_login_hub().equals("")) {
            if (handler != null) {
                handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                        (R.drawable.hud_nonpaired)).sendToTarget();
            }
        } else if (!wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
            if (handler != null) {
                handler.obtainMessage(MESSAGE_UPDATE_HUB_IMAGE,
                        (OOLUtils.isESP32OOL(hubVersion)) ? R.drawable.ool_hub_new_connecting_s : R.drawable.ool_hub_old_connecting_s).sendToTarget();
            }
        }
    }

    /**
     * Shows the text as a toast, through SETToast2.
     */
    public void SETToast(final String text) {
        SETToast2(text);
    }

}
