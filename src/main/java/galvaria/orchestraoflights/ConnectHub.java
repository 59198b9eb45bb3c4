/*
 * Runs the hub setup screen. When the OK button is pressed it checks Wi-Fi and location access,
 * then finds a hub by UDP discovery on the local network or by a stored IP, and hands the address
 * to WifiEvent. Once the TCP status listener reports a connection, the screen sends the clock and
 * a password request, and TcpMessage advances PasswordState and HubOTAState from the hub's replies
 * until checkWifissid picks the next screen. A broadcast receiver feeds the same two states from
 * the cloud side, and a hub version that arrives before the password is settled is held in
 * receiveAWSHubVersion. The discovery sender and receiver threads share theSocket and coordinate
 * only through the connect and startReceiveUDP flags, while StructState and Structdisplay are
 * shared singletons.
 */
package galvaria.orchestraoflights;

import Interface.CheckVersionCallback;

import Model.TitleBar;

import Persission.PermissionManager;

import Struct.StructHubVersion;
import Struct.StructState;
import Struct.StructUDPInfo;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.StringUtils;
import Utility.TitleBarNumOfPage;

import Wifi.IpScanner;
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectHub extends AppCompatActivity{
	private String TAG = "ConnectHub";
	private Activity activity;
	private TextView ok_btn;
	private EditText dia_editText;
	/**
	 * The two UDP threads are created only while their field is null, so checkInterrupted clears
	 * the fields before a fresh discovery. TCPThread holds the most recent one-shot send.
	 */
	private Thread UDPThread,UDPReceiver,TCPThread;
	/**
	 * connect becomes true once a hub address has been passed to setConnect or the TCP link
	 * reports up. startReceiveUDP keeps both discovery threads working, and clearing it or setting
	 * connect stops the broadcast sends and ends the receive loop.
	 */
	private Boolean connect=false,startReceiveUDP=false;
	private Animation alphaAni;
	private WifiEvent wifiEvent;
	private Toast toast;
	private ImageView wifi_back_image,show_password_btn;
	private ImageView dia_ok_btn,dia_cancel,dia_ask_ok_btn,dia_error_ok_btn, dia_ask_cancel;
	private Dialog connect_hub_Dia,error_Dia,wifi_error_Dia,tcp_error_Dia,success_Dia;
	private TextView dia_error_text;
	/**
	 * Both states move from NOT_ASK through CHECKING to DONE as replies arrive. A TCP drop before
	 * OTA is DONE resets both to NOT_ASK, so the next connection restarts the handshake.
	 */
	private PasswordState checkPasswordState = PasswordState.NOT_ASK;
	private HubOTAState checkOtaState = HubOTAState.NOT_ASK;
	/**
	 * Discovery socket bound to port 8088. Closing it makes a pending receive in the receiver
	 * thread throw a SocketException, which ends that loop.
	 */
	private DatagramSocket theSocket = null;
	private DatagramSocket arpSocket = null;
	private TCPListener tcpListener;
	private StructState structState = StructState.getStructState();
	private Structdisplay structdisplay = Structdisplay.getStructdisplay();
	private int failedCount = 0;
	private View.OnClickListener ok_btn_cv,dia_error_ok_btn_cv,dia_ask_btn_cv,dia_show_password_cv;
	/**
	 * turn_wifi_ui is set after the first SSID check that sees isSSIDOOL switches the button.
	 * show_ota_result_dialog is true once an OTA result dialog has been shown, and it suppresses
	 * the Wi-Fi error dialogs.
	 */
	private boolean turn_wifi_ui = false,show_ota_result_dialog = false;
	private Boolean show_password = false;
	private Timer cancelBLETimer, flagAws;
	/**
	 * Holds a hub version that came by broadcast before the password was DONE; the pass broadcast
	 * replays it into checkHubVersion. Empty means none is pending.
	 */
	private String receiveAWSHubVersion = "";
	/**
	 * Gate for show_error_Dia: at 1 the error dialog is suppressed. Pressing OK or a cloud
	 * disconnect sets it to 0 to allow the dialog; finding a hub or receiving a hub version sets
	 * it to 1.
	 */
	private int countErrorDia = 1;
	private TitleBar titleBar;

	/**
	 * Handles cloud-side events only while the screen is resumed. Each action string maps to one
	 * branch, and any other action is ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("BROADCAST_AWS_PASSWORD_PASS".equals(action)) {
				LOG.i(TAG, " AWS_PASSWORD_PASS ");
				LOG.i("BENNNCCC", " AWS_PASSWORD_PASS ");
				LOG.i(structdisplay.getTimeStamp()+TAG, "BROADCAST_AWS_PASSWORD_PASS");
				// A repeated pass broadcast returns here, so a pending version is not checked
				// twice.
				if(checkPasswordState == PasswordState.DONE)
					return;
				checkPasswordState = PasswordState.DONE;
				if(!receiveAWSHubVersion.isEmpty())
					checkHubVersion(receiveAWSHubVersion);
			} else if ("BROADCAST_AWS_PASSWORD_ERROR".equals(action)) {
				LOG.i("BENNNCCC", " AWS_PASSWORD_ERROR ");
				LOG.i(TAG, " AWS_PASSWORD_ERROR ");
				LOG.i(structdisplay.getTimeStamp()+TAG, "BROADCAST_AWS_PASSWORD_ERROR");
				// CHECKING rather than NOT_ASK, so a TCP reconnect does not resend the time and
				// password request while the password dialog is open.
				checkPasswordState  = PasswordState.CHECKING;
				titleBar.dis_preDia();
				titleBar.show_password_Dia();
				titleBar.SETToast2(getString(R.string.hub_password_error));
			} else if ("BROADCAST_AWS_HUB_VISION".equals(action)){
				LOG.i(TAG, " AWS_HUB_VISION 1 ");
				LOG.i("BENNNXXX","167 countErrorDia "+countErrorDia);
				countErrorDia = 1;
				// The version is checked at once only after the password has passed; otherwise it
				// waits in receiveAWSHubVersion for the pass broadcast.
				if(checkPasswordState  == PasswordState.DONE)
					checkHubVersion(intent.getStringExtra("BROADCAST_AWS_HUB_VISION"));
				else
					receiveAWSHubVersion = intent.getStringExtra("BROADCAST_AWS_HUB_VISION");
			} else if("BROADCAST_AWS_CONNECTED".equals(action)){
				// nothing to do
			} else if ("BROADCAST_AWS_DISCONNECTED".equals(action)) {
				// Re-arms the error dialog only when the screen is alive, no OTA result dialog is
				// up and the local TCP link is down as well.
				if (!activity.isDestroyed() && !(show_ota_result_dialog && titleBar.is_aws_ota_Dia_show()) && !wifiEvent.isTCPConnect()) {
					LOG.i("BENNNVVV", "ss 191  AWS_DISCONNECTED");
					countErrorDia = 0;
				}
			} else if ("BROADCAST_AWS_RETRY_CONNECT_FAILED".equals(action)) {
				// The progress dialog is dismissed in every case, even when the conditions below
				// leave the error dialog gated.
				titleBar.dis_preDia();
				if (!activity.isDestroyed() && !(show_ota_result_dialog && titleBar.is_aws_ota_Dia_show()) && !wifiEvent.isTCPConnect()) {
					LOG.i(structdisplay.getTimeStamp()+TAG, "BROADCAST_AWS_RETRY_CONNECT_FAILED show_error_Dia");

					LOG.i("BENNNVVV", "ss 209 ");
					countErrorDia = 0;
			    }
			} else if("BROADCAST_ON_CLICK_BACK_BTN".equals(action)) {
				OnClickBackButton();
			} else if("BROADCAST_AWS_HUB_STATE_RESET".equals(action)) {
				wifiEvent.setAWSConnectStateDisconnect();
			}
		}
	};

	/**
	 * Each action tested in mReceiver must be added here; an action missing from the filter is
	 * never delivered.
	 */
	private static IntentFilter initFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_AWS_PASSWORD_PASS");
		intentFilter.addAction("BROADCAST_AWS_PASSWORD_ERROR");
		intentFilter.addAction("BROADCAST_AWS_CONNECTED");
		intentFilter.addAction("BROADCAST_AWS_DISCONNECTED");
		intentFilter.addAction("BROADCAST_ON_CLICK_BACK_BTN");
		intentFilter.addAction("BROADCAST_AWS_HUB_VISION");
		intentFilter.addAction("BROADCAST_AWS_HUB_STATE_RESET");
		intentFilter.addAction("BROADCAST_AWS_RETRY_CONNECT_FAILED");
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered as not exported, so broadcasts from other apps are not delivered. Because
		// onPause unregisters it, events sent while the screen is paused are missed.
		ContextCompat.registerReceiver(this, mReceiver, ConnectHub.initFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen after the button switch without a TCP link runs the back path, which
		// tears down discovery and returns to Select.
		if(turn_wifi_ui && !wifiEvent.isTCPConnected())
			onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_hub);
		titleBar = new TitleBar(ConnectHub.this, TitleBarNumOfPage.getSetupConnect());
		// activity must be set before init, which passes it to WifiEvent.getInstance. initCv must
		// run before initView, because set_error_Dia and the OK button attach listeners created in
		// initCv.
		activity = this;
		init();
		initCv();
		initView();
	}

	/**
	 * One-shot check 15 s after a connect attempt starts, run on the Timer's own thread. If
	 * neither the cloud nor the TCP link is up by then, the password and progress dialogs are
	 * dismissed and the error dialog is requested, which countErrorDia may still suppress.
	 */
	private void showErrorTimer(){
		LOG.i("BENNNVVV", "ss 353 ");
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				LOG.i("BENNNVVV", "ss 357 " + wifiEvent.getAWSisConnect());
				if(!wifiEvent.getAWSisConnect() && !wifiEvent.isTCPConnect()) {
					if(!wifiEvent.getAWSisConnect()) {
						structState.setAwsConnectingFlag(false);
						titleBar.dis_password_Dia();
						titleBar.dis_preDia();
						show_error_Dia();
					}
					if(!wifiEvent.isTCPConnect()) {
						titleBar.dis_password_Dia();
						titleBar.dis_preDia();
						show_error_Dia();
					}
				}
			}
		}, 15 * 1000);
	}

	/**
	 * Clears setup state left by an earlier visit, so a stale discovered hub or version is not
	 * reused.
	 */
	private void init() {
		checkPasswordState = PasswordState.NOT_ASK;
		checkOtaState = HubOTAState.NOT_ASK;
		receiveAWSHubVersion = "";
		structState.setSetupUDPInfo(null);
		structState.setHubVersionInfo(null);
		wifiEvent = WifiEvent.getInstance(activity);
	}

	private void initCv() {
		dia_ask_btn_cv = new View.OnClickListener(){
			public void onClick(View v) {
				v.startAnimation(alphaAni);
				if (v.getId() == R.id.ok_image_btn) {
					try {
						Tcp_challenge(StringUtils.byte2Hex(structdisplay.getRecoverList()));
					} catch (Exception ex) {
					}
				}
				setIntent(WiFiIndicatePage.class);
				structState.setOol_AP_Flag(false);
			}
		};

		ok_btn_cv = new View.OnClickListener() {
			public void onClick(View v) {
				titleBar.show_preDia();
				// Checks run in order: no network first, then GPS off or a missing SSID
				// permission, each ending in a settings notice. The connect logic runs only when
				// both pass.
				if (wifiEvent.isNoConnect()) {
					LOG.i(TAG, "wifi is not connect 454");
					dialogSetting(R.string.no_wifi_error);
				}else if (!titleBar.isGPSEnabled() || !PermissionManager.getInst(activity, false).checkSSIDPermission(activity)){
					LOG.i(TAG, "isGPSEnabled " + titleBar.isGPSEnabled());
					dialogSetting(R.string.require_autho_location_msg);
				} else {
					// Re-arms the error dialog for this attempt.
					countErrorDia = 0;
					v.startAnimation(alphaAni);
					show_ota_result_dialog = false;
					LOG.i(structdisplay.getTimeStamp()+TAG, "getSetup_tcp_connected:"+structState.getSetup_tcp_connected()+",checkPasswordState:"+String.valueOf(checkPasswordState)+",wifiEvent.isConnect():"+wifiEvent.isTCPConnect()+", wifiEvent.getAWSisConnect():"+wifiEvent.getAWSisConnect());
					// Three cases. A link that finished its password step but has no cloud link
					// goes straight to the SSID check. A TCP link whose password is not DONE asks
					// again. Anything else starts a fresh connection through checkWifi.
					if (structState.getSetup_tcp_connected() && checkPasswordState == PasswordState.DONE && wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect()) {
						LOG.i("BENNNXXX", "checkWifissid");
						checkWifissid();
					} else if (structState.getSetup_tcp_connected() && checkPasswordState != PasswordState.DONE) {
						Tcp_Password();
					} else {
						LOG.i(structdisplay.getTimeStamp() + TAG, "Start connect to hub.");
						checkWifi();
					}
				}
			}
		};

		tcpListener = new TCPListener(){

			@Override
			public void onTCPMessageReceived(int serverID,final String message) {
				LOG.i(structdisplay.getTimeStamp()+TAG, "TCP Get：" + message);
				TcpMessage(message);
			}

			@Override
			public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
				try {
					// connect mirrors the link state, so after a drop startConnect may run
					// discovery again.
					connect = isConnectedNow;
					structState.setSetup_tcp_connected(isConnectedNow);
					if(isConnectedNow){
						LOG.i(structdisplay.getTimeStamp()+TAG, "已連線");
						LOG.i(structdisplay.getTimeStamp()+TAG, "checkPasswordState:"+String.valueOf(checkPasswordState)+",checkOtaState:"+String.valueOf(checkOtaState));
						// On the first connection of a handshake the clock is sent before the
						// password request, each on its own thread. A reconnect after both states
						// are DONE skips the handshake and goes to the SSID check. A CHECKING
						// state does nothing here.
						if(checkPasswordState == PasswordState.NOT_ASK){
							Tcp_setTime();
							Tcp_Password();
						}else if(checkPasswordState == PasswordState.DONE && checkOtaState == HubOTAState.DONE){
							titleBar.dis_preDia();
							checkWifissid();
						}
					}
					else{
						LOG.i(structdisplay.getTimeStamp()+TAG, "斷線");
						// After a finished OTA the states are kept, so the reconnect lands in the
						// DONE branch above.
						if (checkOtaState != HubOTAState.DONE) {
							checkPasswordState = PasswordState.NOT_ASK;
							checkOtaState = HubOTAState.NOT_ASK;
						}
					}
				} catch (Exception e){
					LOG.e(structdisplay.getTimeStamp()+TAG, "StatusChanged Crash\n" + e.getMessage());
				}
			}
		};
		wifiEvent.setTcpListener(tcpListener);

		// Shared by all five error dialogs. It checks them in a fixed order and handles only the
		// first one that is showing.
		dia_error_ok_btn_cv = new View.OnClickListener(){
			public void onClick(View v) {
				if(error_Dia.isShowing()){
					try{
						dis_error_Dia();
						titleBar.dis_preDia();
						structState.setReConnectFlag(false);
					}catch(Exception ex){

					}
				} else if(tcp_error_Dia.isShowing()){
					try{
						dis_tcp_error_Dia();
						titleBar.dis_preDia();
						structState.initState();
						structState.setSetupUDPInfo(null);
					}catch(Exception ex){

					}
				}else if(wifi_error_Dia.isShowing()){
					try{
						dis_wifi_error_Dia();
					}catch(Exception ex){

					}
					// The Wi-Fi error dialog leads to the system Wi-Fi settings, and the success
					// dialog leads to MainMenu.
					Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}else if(success_Dia.isShowing()){
					try{
						dis_wifi_sccuess_Dia();
					}catch(Exception ex){

					}
					setIntent(MainMenu.class);
				}else if(connect_hub_Dia.isShowing()){
					try{
						dis_connect_hub_error_Dia();
					}catch(Exception ex){

					}
				}
			}
		};

		dia_show_password_cv = new View.OnClickListener(){
			public void onClick(View v) {
				// Toggles between plain and masked text, then puts the cursor back at the end of
				// the text.
				show_password = !show_password;
				if(show_password){
					dia_editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else{
					dia_editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				try {
					dia_editText.setSelection(dia_editText.getText().toString().length());
				}catch(Exception ex){

				}
			}
		};
	}

	/**
	 * Modal notice that cannot be cancelled by tapping outside; its only button closes it. The
	 * progress dialog is dismissed first so the two are not on screen together.
	 */
	private void dialogSetting(int text) {
		titleBar.dis_preDia();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.require_title_msg);
		builder.setMessage(text);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.wifi_set_up_ok_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
		);
		builder.create().show();
	}

	/**
	 * Called from timer and network threads, so the show is posted to the UI thread. The first
	 * show moves countErrorDia from 0 to 1, which suppresses later calls until something resets it
	 * to 0.
	 */
	public void show_error_Dia(){
		LOG.i("BENNNEEE", "show_error_Dia --> "+countErrorDia);
		if(countErrorDia == 1)
			return;

		runOnUiThread(new Runnable(){public void run(){
			try {
				error_Dia.show();
				countErrorDia++;
			}catch (Exception ex){

			}
		}});
	}

	/**
	 * Posted to the UI thread because callers include the TCP send thread.
	 */
	public void show_connect_hub_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			connect_hub_Dia.show();
		}});
	}

	public void show_wifi_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			titleBar.dis_preDia();
			wifi_error_Dia.show();

		}});
	}

	public void show_tcp_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				tcp_error_Dia.show();
			}catch(Exception ex){
			}
		}});
	}

	/**
	 * Builds one full-screen, untitled, non-cancelable dialog from the shared error layout with
	 * the given message, and attaches dia_error_ok_btn_cv to its OK button. dia_error_ok_btn and
	 * dia_error_text are overwritten on each call, so after initView they refer to the last dialog
	 * built.
	 */
	private Dialog set_error_Dia(final int num){
		final Dialog d = new Dialog(activity);
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.getWindow().setGravity(Gravity.CENTER);
		d.setCancelable(false);
		d.setContentView(R.layout.error_dialog);
    	dia_error_ok_btn = d.findViewById(R.id.error_ok_image_btn);
    	dia_error_text = d.findViewById(R.id.error_message_text);
    	dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);

		dia_error_text.setText(num);
		return d;
	}

	private void dis_connect_hub_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				connect_hub_Dia.dismiss();
			}catch(Exception ex){
			}
		}});
	}
	private void dis_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				error_Dia.dismiss();
			}catch(Exception ex){
			}
		}});
	}
	private void dis_wifi_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				wifi_error_Dia.dismiss();
			}catch(Exception ex){
			}
		}});
	}

	private void dis_tcp_error_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				tcp_error_Dia.dismiss();
			}catch(Exception ex){
			}
		}});
	}

	private void dis_wifi_sccuess_Dia(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				success_Dia.dismiss();
			}catch(Exception ex){
			}
		}});
	}

	/**
	 * Dispatches one hub reply by comparing a fixed slice of the message with HubAgreement codes:
	 * characters 0 to 10 for password replies, 2 to 8 for version and name, 4 to 10 for OTA
	 * results. The first matching branch wins. A message shorter than the slice throws, and the
	 * catch only logs it.
	 */
	private void TcpMessage(final String message){
		try {
			LOG.i(structdisplay.getTimeStamp() + TAG, "," + "TcpMessage message : " + message);
			if(message.substring(0,10).equalsIgnoreCase(HubAgreement.getHub_hasnoPassword())){
				LOG.i(structdisplay.getTimeStamp()+TAG, "hub no password");
				saveUDPInfo();
				checkPasswordState = PasswordState.DONE;
				structState.setPasswordFlag(false);
				structState.setHub_password(new byte[] {});
				structState.setWifi_password_pass(true);
				// A hub without a password is stored with an empty one, then the version is
				// requested to continue the handshake.
				structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), "");
				structState.save_hubs_parameter(activity);

				titleBar.dis_preDia();
				askHubVersion();
			}else if(message.substring(0,10).equalsIgnoreCase(HubAgreement.getHub_hasPassword())){
				LOG.i(structdisplay.getTimeStamp()+TAG, "hub has password");
				// Hubs that cannot use password features are handled like the no-password case.
				if(structState.checkHubCanUsePasswordFeatures()) {
					checkPasswordState = PasswordState.CHECKING;
					structState.setPasswordFlag(true);
					// Looks up a password stored for this MAC: the discovered hub's, or the known
					// hub's when a stored IP skipped discovery. An empty or null result means none
					// is saved, so the password dialog is shown instead of checking automatically.
					String mac1 = structState.getSetupUDPInfo() != null ? structState.getSetupUDPInfo().mac1 : structState.getHub_mac1();
					String password = structState.search_Hub(mac1);
					if (password != null && password.length() > 0) {
						LOG.i(structdisplay.getTimeStamp() + TAG, "mac :" + mac1 + ", has password :" + password);
						structState.save_hubs_parameter(activity);
						titleBar.Check_password(password);
					} else {
						titleBar.dis_preDia();
						titleBar.show_password_Dia();
					}
				} else {
					saveUDPInfo();
					checkPasswordState = PasswordState.DONE;
					structState.setPasswordFlag(false);
					structState.setWifi_password_pass(true);

					titleBar.dis_preDia();
					askHubVersion();
				}
			}else if(message.substring(0,10).equalsIgnoreCase(HubAgreement.getHub_Password_challenge_success())){
				LOG.i(structdisplay.getTimeStamp()+TAG, "Hub_Password_challenge_success:"+titleBar.getPassword_change());
				saveUDPInfo();
				checkPasswordState = PasswordState.DONE;
				structState.setWifi_password_pass(true);
				// The accepted password is stored only when it differs from the one saved for this
				// MAC.
				String password = structState.search_Hub(structState.getHub_mac1());
				String pass = titleBar.getPassword_change();
				if(!pass.equals(password)){
					structState.recover_hub_with_password(structState.getHub_mac1(), structState.getHub_mac2(), pass);
					structState.save_hubs_parameter(activity);
				}

				titleBar.dis_preDia();
				// The clock is sent again after a successful challenge, and then the version is
				// requested.
				Tcp_setTime();
				askHubVersion();
			}else if(message.substring(0,10).equalsIgnoreCase(HubAgreement.getHub_Password_challenge_failed())){
				LOG.i(structdisplay.getTimeStamp()+TAG, "Hub_Password_challenge_failed");
				checkPasswordState = PasswordState.CHECKING;
				titleBar.dis_preDia();
				titleBar.show_password_Dia();
				titleBar.SETToast2(getString(R.string.hub_password_error));
			}else if(message.substring(2,8).equalsIgnoreCase(HubAgreement.getHub_Version())){
				// The version text is whatever follows the version code in the message.
				checkHubVersion(message.split(HubAgreement.getHub_Version())[1]);
			}else if(message.substring(4,10).equalsIgnoreCase(HubAgreement.getHub_ota_success())){
			//收到OTA更新成功訊息回傳值
				checkOtaState = HubOTAState.DONE;
				// After a successful OTA every link is dropped and discovery is stopped. The short
				// sleep blocks the thread delivering this message before the result dialog is
				// shown. checkOtaState DONE keeps the handshake states through the coming
				// disconnect.
				structState.setAws_ota_flag(false);
				show_ota_result_dialog = true;
				wifiEvent.stopReConnect();
				stopConnect();
				wifiEvent.tcpDisconnect();
				wifiEvent.aws_disconnect();
				wifiEvent.discon_notify();
				try {
					Thread.sleep(500);
				}catch (Exception ex){}

				titleBar.dis_text_preDia();
				titleBar.show_ota_successful_Dia();
			}else if(message.substring(4,10).equalsIgnoreCase(HubAgreement.getHub_ota_failed())){
				// A failed OTA tears down the same links but sets CHECKING, so the next TCP drop
				// resets both states.
				LOG.i(TAG, TAG +" hub_ota_failed");
				LOG.i(structdisplay.getTimeStamp()+ TAG, "=========HUB OTA FAILED=========");
				show_ota_result_dialog = true;
				checkOtaState = HubOTAState.CHECKING;
				wifiEvent.stopReConnect();
				stopConnect();
				wifiEvent.tcpDisconnect();
				wifiEvent.aws_disconnect();
				wifiEvent.discon_notify();

				titleBar.dis_text_preDia();
				titleBar.show_ota_failed_Dia();
			}else if(message.substring(2,8).equalsIgnoreCase(HubAgreement.getHub_ask_Name_receive())) {
				// In a name reply the code is followed by two hex digits giving the length, then
				// the name. For "03abcxyz" after the code, len is 3 and the name is "abc".
				String[] m = message.split(HubAgreement.getHub_ask_Name_receive());
				int len = Integer.valueOf(m[1].substring(0,2),16);
				structState.setHub_name(m[1].substring(2,2+len));
				LOG.i(TAG,"Hub Name："+structState.getHub_name());
			}
		} catch (Exception e) {
			LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
		}
	}

	private void initView() {
		ok_btn = findViewById(R.id.hub_ok_btn);
		alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
		ok_btn.setOnClickListener(ok_btn_cv);
		wifi_back_image = findViewById(R.id.wifi_back_image);

		// Every dialog is built up front, and the show and dismiss helpers only toggle them.
		error_Dia = set_error_Dia(R.string.hub_connect_error);
		tcp_error_Dia = set_error_Dia(R.string.tcp_error);
		wifi_error_Dia = set_error_Dia(R.string.no_wifi_error);
		connect_hub_Dia = set_error_Dia(R.string.problem_sent_failed_dialog_text);
		success_Dia = set_error_Dia(R.string.hub_connect_success);
	}

	/**
	 * Dropping the references lets udp_broadcast and udp_receiver start new threads; threads that
	 * are still running are not stopped here.
	 */
	private void checkInterrupted() {
		if(UDPThread != null) UDPThread = null;
		if(UDPReceiver != null)UDPReceiver = null;
	}

	/**
	 * Starts the 15-second error check. On Wi-Fi it begins local discovery when there is no TCP
	 * link and, unless isSSIDOOL, also starts the cloud connection or moves on if the cloud link
	 * is already up. On a mobile link only the cloud path is tried; otherwise a Wi-Fi error or a
	 * settings notice is shown.
	 */
	private void checkWifi() {
		if (wifiEvent.isConnectedWifiOrMobile()) {
			showErrorTimer();
			if(wifiEvent.isConnectedManager(ConnectivityManager.TYPE_WIFI)) {
				LOG.i("BENNNVVV", "869");
				if (!wifiEvent.isTCPConnect()) {
					checkInterrupted();
					LOG.i("BENNNVVV", "837");
					startConnect();
				}
				if(!wifiEvent.isSSIDOOL()) {
					if (!wifiEvent.getAWSisConnect() && !wifiEvent.isNoConnect()) {
						checkConnectAWSTimer();
						LOG.i("BENNNVVV", "858");
						wifiEvent.connectToAWS();
					} else if (wifiEvent.getAWSisConnect()) {
						titleBar.dis_preDia();
						setIntent(WiFiIndicatePage.class);
					}
				}
			}
			else {
				if (!wifiEvent.getAWSisConnect() && !wifiEvent.isSSIDOOL() && !wifiEvent.isNoConnect()) {
					LOG.i("BENNNVVV", "888 ff ");
					checkConnectAWSTimer();
					wifiEvent.connectToAWS();
				}else if (wifiEvent.getAWSisConnect()) {
					titleBar.dis_preDia();
					setIntent(WiFiIndicatePage.class);
				}else if(!show_ota_result_dialog) {
					show_wifi_error_Dia();
				}else if (wifiEvent.isNoConnect()){
					dialogSetting(R.string.no_wifi_error);
				}
			}
		} else {
			if(!show_ota_result_dialog) {
				LOG.i("BENNNXXX", " show_wifi_error_Dia 879");
				show_wifi_error_Dia();
			}
		}
	}

	/**
	 * Does nothing while connect is true. Otherwise it stops earlier discovery, creates the socket
	 * if needed and chooses between a stored hub IP and discovery.
	 */
	public void startConnect(){
		if(!connect) {
			try {
				wifiEvent.stopReConnect();
				stopConnect();
			} catch (Exception e) {}
			wifiEvent.setPre_timerCancel();
			startReceiveUDP = true;
			try {
				if(theSocket == null) {
					wifiEvent.clearProcessForMobile();
					theSocket = new DatagramSocket(null);
					// With a 16-second receive timeout, a hub silent that long ends the receiver
					// with problem set. Address reuse lets port 8088 be bound again while an
					// earlier socket lingers, and the broadcast option is needed for the
					// broadcast-address sends.
					theSocket.setSoTimeout(16000);
					theSocket.setReuseAddress(true);
					theSocket.setBroadcast(true);
					theSocket.bind(new InetSocketAddress(8088));
				}
			} catch (SocketException ex) {
				// One retry with a fresh socket. A second failure leaves theSocket null; sends are
				// then skipped and the receiver's NullPointerException ends its loop.
				LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + ex.getMessage());
				theSocket = null;
				try {
					wifiEvent.clearProcessForMobile();
					theSocket = new DatagramSocket(null);
					theSocket.setSoTimeout(16000);
					theSocket.setReuseAddress(true);
					theSocket.setBroadcast(true);
					theSocket.bind(new InetSocketAddress(8088));
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
			// Nothing is sent on a mobile link. A stored IP is used once and then cleared, unless
			// isSSIDOOL forces discovery.
			if(!wifiEvent.isConnectedMobile()) {
				String ip = structState.getHubIp();
				if(wifiEvent.isSSIDOOL() || ip == null) {
					udp_broadcast();
					udp_receiver();
				}else {
					setConnect(ip);
					structState.setHubIp(null);
					connect = true;
					startReceiveUDP = false;
				}
			}
		}
	}

	private void udp_broadcast(){
		if(UDPThread == null) {
			UDPThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int myIpAddress = getWifiConnectionInfo().getIpAddress();
					String wifiIP = Formatter.formatIpAddress(myIpAddress);
					int BroadAddress = myIpAddress | 0xFFFFFFFF;
					// Seven rounds, one second apart, all to port 8087. Even rounds (0, 2, 4, 6)
					// send one broadcast packet. Odd rounds (1, 3, 5) send to every address
					// sharing the device's first three octets, with last octet 0 to 254 and 1 ms
					// between packets.
					for (int count = 0; count < 7; count++) {
						String broadcastIp = Formatter.formatIpAddress(BroadAddress);
						InetAddress ip;
						try {
							ip = InetAddress.getByName(broadcastIp);
							byte[] hub = StringUtils.hex2Byte(HubAgreement.getHub_send());
							DatagramPacket sendPacket;
							if (count % 2 != 0) {
								String[] parts = wifiIP.split("\\.");
								String IP = String.format("%s.%s.%s.", parts[0], parts[1], parts[2]);
								for (int j = 0; j < 255; j++) {
									InetAddress ip2 = InetAddress.getByName(String.format("%s%d", IP, j));
									sendPacket = new DatagramPacket(hub, hub.length, ip2, 8087);
									// The sweep stops as soon as a hub has been found (connect) or
									// the receiver has stopped listening (startReceiveUDP false).
									if (!connect && startReceiveUDP) {
										if (theSocket != null) theSocket.send(sendPacket);
									} else
										break;
									Thread.sleep(1);
								}
							} else {
								sendPacket = new DatagramPacket(hub, hub.length, ip, 8087);
								if (!connect && startReceiveUDP) {
									if (theSocket != null) theSocket.send(sendPacket);
								}
							}
							Thread.sleep(1000);
						} catch (IOException ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_broadcast IOExceptionCrash\n" + ex.getMessage());
						} catch (InterruptedException ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_broadcast InterruptedException Crash\n" + ex.getMessage());
						} catch (Exception ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_broadcast Exception Crash\n" + ex.getMessage());
						}
					}
				}
			});
			UDPThread.start();
		}
	}

	/**
	 * Reads replies until a known hub reply, an error or a timeout, then finishes the outcome in
	 * the finally block.
	 */
	private void udp_receiver(){
		LOG.i(TAG, TAG +" udp_receiver");
		if(UDPReceiver == null) {
			UDPReceiver = new Thread(new Runnable() {
				@Override
				public void run() {
					WifiInfo connectionInfo = getWifiConnectionInfo();
					int ipAddress = connectionInfo.getIpAddress();
					String SendIP = Formatter.formatIpAddress(ipAddress);
					// The buffer is reused for every datagram, and only the received length is
					// copied into hubMsg before it becomes hex content.
					byte[] message = new byte[1024];
					DatagramPacket p = new DatagramPacket(message, message.length);
					byte[] hubMsg;
					String content;
					String ip;
					String mac1, mac2;
					boolean otherConnected, receive_common_hub, problem, listen;
					// The loop ends when startReceiveUDP is cleared, when any exception breaks out,
					// or when a return in the finally block is reached. A datagram that is no hub
					// reply skips the finally block's wrap-up and the next one is awaited.
					while (startReceiveUDP) {
						otherConnected = false;
						receive_common_hub = false;
						problem = false;
						listen = false;
						try {
							theSocket.receive(p);
							hubMsg = new byte[p.getLength()];
							for (int i = 0; i < p.getLength(); i++) {
								hubMsg[i] = p.getData()[i];
							}
							content = StringUtils.byte2Hex(hubMsg);
							ip = p.getAddress().toString().substring(1);
							LOG.i(structdisplay.getTimeStamp()+TAG,"address : "+ ip
									+ ", port : "+p.getPort()+",Common content : "+content);
							// packets sent from this device are ignored
							if (!p.getAddress().toString().equals("/"+SendIP)) {
								LOG.i("BENNNCCC", "s --> "+content);
								if(content.indexOf(HubAgreement.getHub_receive()) > -1){
									// Each MAC is read as 12 hex characters, from byte offsets 5
									// and 11 of the reply, and the hub version fields are parsed
									// from the same content.
									mac1 = content.substring(10,22);
									mac2 = content.substring(22,34);
									ip = p.getAddress().toString().substring(1);
									structState.setSetupUDPInfo(new StructUDPInfo(mac1,mac2,content));
									structState.setHubVersionInfo(new StructHubVersion(mac1,structState.parseHubVersionFromUDP(content),structState.parseHubTestVersionFromUDP(content)));
									LOG.i(structdisplay.getTimeStamp()+TAG, "address : "+ ip
											+ ", port : "+p.getPort()+",MAC1:"+mac1+",MAC2:"+mac2+",hub_receiver content : "+content);
									// Setting connect and clearing startReceiveUDP here also stops
									// the broadcast thread on its next check.
									setConnect(ip);
									connect = true;
									startReceiveUDP = false;
									receive_common_hub = true;
									disconnectAndCloseSocket();
								}
								else if(content.contains("00b10003")){
									// This reply is recorded like a hub reply but sets
									// otherConnected without connecting, which ends discovery.
									mac1 = content.substring(10,22);
									mac2 = content.substring(22,34);
									ip = p.getAddress().toString().substring(1);
									structState.setSetupUDPInfo(new StructUDPInfo(mac1,mac2,content));
									structState.setHubVersionInfo(new StructHubVersion(mac1,structState.parseHubVersionFromUDP(content),structState.parseHubTestVersionFromUDP(content)));
									LOG.i(structdisplay.getTimeStamp()+TAG, "address : "+ ip
											+ ", port : "+p.getPort()+",MAC1:"+mac1+",MAC2:"+mac2+",hub_receiver content : "+content);
									otherConnected = true;
									startReceiveUDP = false;
									disconnectAndCloseSocket();
								}else if(content.contains(HubAgreement.getHub_setting())){
									// Setting and failure replies end discovery as a problem.
									problem = true;
								}else if(content.contains(HubAgreement.getHub_failed())){
									problem = true;
								} else if(content.equals(HubAgreement.getHub_send())){
									// discovery requests are ignored
								}else{
									LOG.i(structdisplay.getTimeStamp()+TAG, "address : "+p.getPort() +", content : "+new String(hubMsg));
								}
							}
							// A datagram that is none of the replies above leaves discovery running.
							listen = !(receive_common_hub || otherConnected || problem);
						} catch (SocketException ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + ex.getMessage());
							break;
						} catch (SocketTimeoutException ex) {
							// After 16 s without any datagram the wait ends as a problem, which
							// clears the reconnect flag.
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + ex.getMessage());
							problem = true;
							break;
						} catch (IOException ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + ex.getMessage());
							break;
						} catch (NullPointerException ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + ex.getMessage());
							break;
						} catch (Exception ex) {
							LOG.e(structdisplay.getTimeStamp() + TAG, "udp_receiver Crash\n" + ex.getMessage());
							break;
						} finally {
							if (listen)
								continue;
							LOG.e(structdisplay.getTimeStamp() + TAG, "finally disconnectAndCloseSocket");
							LOG.i(TAG,  " aws　finally" + wifiEvent.getAWSisConnect());
							// Every exit from the loop closes the socket before acting on the
							// outcome.
							disconnectAndCloseSocket();

							if(problem){
								structState.setReConnectFlag(false);
								LOG.i("BENNNVVV", "problem 1121");
								return;
							}
							// setConnect has already received the hub address. Here the cloud side
							// is checked against the same hub or started, and countErrorDia is set
							// to 1 so the 15-second timer does not show the error dialog.
							if(receive_common_hub){
								disconnectAndCloseSocket();
								if(wifiEvent.getAWSisConnect())
									checkAWSAndTcpMacIsSame();
								else if(!wifiEvent.getAWSisConnect() && !wifiEvent.isSSIDOOL()) {
									wifiEvent.initSetupTryConnectAWSState();
									LOG.i("BENNNppp","1173 ");
									wifiEvent.connectToAWS();
								}
								countErrorDia = 1;
								return;
							}
							if(otherConnected){
								structState.setReConnectFlag(false);
								LOG.i(TAG, "otherConnected 1135");
								return;
							}
							LOG.i(TAG, TAG + ",udp_receiver isSSIDOOL : " + wifiEvent.isSSIDOOL() + ",getAWSisConnect : " + wifiEvent.getAWSisConnect() + ",isConnect : " + wifiEvent.isTCPConnect());
							// Reached when the receive failed with an error other than a timeout,
							// for example when another step closed the socket. It continues with
							// the SSID check or with the cloud and password steps, depending on
							// which links are up.
							if (wifiEvent.isSSIDOOL()) {
								titleBar.dis_preDia();
								checkWifissid();
							} else {
								LOG.i(TAG, "Hub_mac : " + structState.getHub_mac1() + ",Aws_mac : " + structState.getAws_mac());
								if (wifiEvent.getAWSisConnect())
									checkAWSAndTcpMacIsSame();
								else if (wifiEvent.isTCPConnect() && !wifiEvent.getAWSisConnect())
									Tcp_Password();
								else if (!wifiEvent.getAWSisConnect() && !wifiEvent.isSSIDOOL()) {
									wifiEvent.initSetupTryConnectAWSState();
									wifiEvent.connectToAWS();
								}
							}
						}
					}
				}
			});
			UDPReceiver.start();
		}
	}

	private void setConnect(String ip){
		WifiEvent.setWifiConnect(ip);
	}

	/**
	 * Sends one discovery packet to port 8087 for each address in a scan result, as long as
	 * discovery is running and no hub is found. A failure on one address is logged and the next
	 * address is tried.
	 */
	@Deprecated
	public class CheckThread extends Thread{
		int timeout = 7000;
		Map<String, String> map;
		public CheckThread(Map<String, String> map){
			try {
				this.map = map;
				timeout = 7000/map.size();
			}catch(Exception ex){

			}
		}
		@Override
		public void run() {
			if(startReceiveUDP && !connect) {
				for (Map.Entry<String, String> item : map.entrySet()) {
					LOG.i(structdisplay.getTimeStamp()+TAG, item.getKey() + "=" + item.getValue());
					try {
						InetAddress ip = InetAddress.getByName(item.getValue());
						byte[] hub = StringUtils.hex2Byte(HubAgreement.getHub_send());
						DatagramPacket Hubpacket = new DatagramPacket(hub, hub.length, ip, 8087);
						theSocket.send(Hubpacket);
					}catch(UnknownHostException ue){
						LOG.e(structdisplay.getTimeStamp()+TAG, "Crash\n" + ue.getMessage());
					}catch(SocketException se){
						LOG.e(structdisplay.getTimeStamp()+TAG, "Crash\n" + se.getMessage());
					}catch(IOException ie){
						LOG.e(structdisplay.getTimeStamp()+TAG, "Crash\n" + ie.getMessage());
					}catch(Exception ex){
						LOG.e(structdisplay.getTimeStamp()+TAG, "Crash\n" + ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Copies the discovered hub's MACs into StructState, stores the hub with an empty password,
	 * persists the list and saves the group name from the discovery content. Does nothing when no
	 * hub was discovered, as when a stored IP skipped discovery.
	 */
	private void saveUDPInfo(){
		final StructUDPInfo udpInfo = structState.getSetupUDPInfo();
		if(udpInfo != null) {
			structState.setHub_mac1(udpInfo.mac1);
			structState.setHub_mac2(udpInfo.mac2);
			// 保存Hub密碼 //
			structState.recover_hub_with_password(udpInfo.mac1, udpInfo.mac2, "");
			// 保存Hub資料 //
			structState.save_hubs_parameter(activity);

			structState.saveGroupNameFromUDP(activity, udpInfo.udpInfo, udpInfo.mac1,udpInfo.mac2,true);
			LOG.i(structdisplay.getTimeStamp() + TAG, "MAC1:" + structState.getHub_mac1() + ",MAC2:" + structState.getHub_mac2()+",groupName:"+structState.getHub_group_name());
		}
	}

	/**
	 * Interrupts both UDP threads and drops the socket reference; closing the socket is left to
	 * disconnectAndCloseSocket.
	 */
	public void stopConnect(){
		try {
			if(UDPThread != null)
				UDPThread.interrupt();
			if(UDPReceiver != null)
				UDPReceiver.interrupt();
			theSocket = null;
		}catch (Exception ex){}
	}

	/**
	 * The version request goes out on its own thread, and the reply returns through TcpMessage.
	 */
	private void askHubVersion(){
		TCPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				wifiEvent.SentControl(HubAgreement.getHub_ask_Version());
			}
		});
		TCPThread.start();
	}

	/**
	 * Only a latest-version result marks OTA DONE and continues to the SSID check; any other
	 * result ends here.
	 */
	private void checkHubVersion(String hub_version_by_udp) {
		titleBar.checkHubVersionSub(hub_version_by_udp, new CheckVersionCallback() {
			@Override
			public void done(boolean isLatestVersion) {
				if (isLatestVersion) {
					checkOtaState = HubOTAState.DONE;
					checkWifissid();
				}
			}
		});
	}

	private void checkWifissid(){
		if(wifiEvent.isConnectedManager(ConnectivityManager.TYPE_WIFI)) {
			// When isSSIDOOL, the hub MAC is kept as the recover MAC. The first pass only switches
			// the button text and image, and the next pass opens WifiList.
			if (wifiEvent.isSSIDOOL()) {
				// 需設定  Hub //
				structState.setOol_AP_Flag(true);
				structState.setRecoverMac(structState.getHub_mac1());

				titleBar.dis_preDia();
				if(turn_wifi_ui)
					setIntent(WifiList.class);
				else
					turn_on_wifi_ui();
			} else {
				titleBar.dis_preDia();
				setIntent(WiFiIndicatePage.class);
			}
		} else {
			// Off Wi-Fi, the error dialog appears unless the cloud link is up or an OTA result was
			// shown.
			if (!wifiEvent.getAWSisConnect() && !show_ota_result_dialog) {
				LOG.i("BENNNXXX", " show_wifi_error_Dia 1266");
				show_wifi_error_Dia();
			}
		}
	}

	private WifiInfo getWifiConnectionInfo(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

	/**
	 * Result 0 drops TCP and retries the cloud connection, 1 publishes, and any other value does
	 * nothing.
	 */
	private void checkAWSAndTcpMacIsSame(){
		switch (wifiEvent.checkAWSAndTcpMacIsSame(structState.getSetupUDPInfo())) {
			case 0://TCP model and aws model not same.
				wifiEvent.tcpDisconnect();
				wifiEvent.initSetupTryConnectAWSState();
				LOG.i("BENNNppp","checkAWSAndTcpMacIsSame 1348");
				wifiEvent.connectToAWS();
				break;
			case 1://TCP model and aws model same.
				wifiEvent.publish(1);
				break;
		}
	}

	/**
	 * Closing makes a receiver blocked in receive throw a SocketException. Nulling the field lets
	 * startConnect build a new socket.
	 */
	private void disconnectAndCloseSocket(){
		try{
			if(theSocket != null){
				theSocket.disconnect();
				theSocket.close();
				theSocket = null;
			}
		}catch(Exception ex){

		}
	}

	/**
	 * Scans with IpScanner and starts a CheckThread for each scan result while discovery is still
	 * running.
	 */
	@Deprecated
	private void udp_arp() {
		UDPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final IpScanner scanner = new IpScanner();
					scanner.startScan();
					scanner.setOnScanListener(new IpScanner.OnScanListener() {
						@Override
						public void scan(Map<String, String> map) {
							if(startReceiveUDP && !connect){
								new CheckThread(map).start();
							}
						}
					});
				}catch(Exception ex){

				}finally{
					try{
						UDPThread.interrupt();
					}catch(Exception ex){

					}
				}
			}
		});
		UDPThread.start();
	}

	/**
	 * Progress of the version and OTA step; DONE survives a TCP drop.
	 */
	private enum HubOTAState {
		NOT_ASK,
		CHECKING,
		DONE
	}

	/**
	 * Progress of the password step; CHECKING means a password is being entered in the dialog or
	 * checked.
	 */
	private enum PasswordState{
    	NOT_ASK,
		CHECKING,
		DONE
	}

    /**
     * Builds the hex time command, with each value as two hex digits: the fixed "0B00AA" and
     * "0000E1", then local hour, minute and second, a sign byte, the absolute offset hours and
     * minutes, and "00". At 14:05:09 in UTC+8 the result is "0B00AA0000E10E050900080000".
     */
    private String settingTime(){
		TimeZone timeZone = TimeZone.getDefault();
		// Offset in hours as a float, only for logging. For UTC+5:30 the offset is
		// 19800000 ms, giving 19800000 / 360 / 10000 = 5.5.
		float since = (timeZone.getOffset(System.currentTimeMillis())*1.0f)/360.0f/10000.0f;
		LOG.i(structdisplay.getTimeStamp()+TAG, "timeZone:"+since);
		// Integer division truncates toward zero. UTC-3:30 gives -3 hours and -30 minutes, whose
		// absolute values are sent with sign byte 01.
		int timezone = timeZone.getOffset(System.currentTimeMillis())/3600000;
		// Minutes part of the offset. The offset becomes tenths of an hour, the tenths digit
		// is kept with % 10, and it is scaled by 6. UTC+5:30 gives 19800000 / 360 / 1000 = 55.0,
		// then 55 % 10 = 5, then 5 * 6 = 30. Whole-hour zones give 0.
		int timezone_min = (int) ((timeZone.getOffset(System.currentTimeMillis())*1.0f)/360.0f/1000.0f%10.0f*6.0f);
		LOG.i(structdisplay.getTimeStamp()+TAG, "timeZone:"+timezone+",timeZone_min:"+timezone_min);
		SimpleDateFormat spf = new SimpleDateFormat("HH");
		SimpleDateFormat spf_min = new SimpleDateFormat("mm");
		SimpleDateFormat spf_sec = new SimpleDateFormat("ss");
		Date date = new Date(System.currentTimeMillis());
		// year_msg, month_msg and date_msg hold the hour, minute and second from the "HH", "mm"
		// and "ss" patterns.
		String year_msg = spf.format(date);
		String month_msg = spf_min.format(date);
		String date_msg = spf_sec.format(date);
		LOG.i(structdisplay.getTimeStamp()+TAG, "NOW："+year_msg+":"+month_msg+":"+date_msg);
		int year_ = Integer.valueOf(year_msg);
		int month_ = Integer.valueOf(month_msg);
		int date_ = Integer.valueOf(date_msg);
		String switch_time = "0B00AA";
		String settingTime = "0000E1";
		switch_time += settingTime + String.format("%02X",(year_ & 0xff));
		switch_time += String.format("%02X",(month_ & 0xff)) + String.format("%02X", (date_ & 0xff));
		if(timezone<0)
			switch_time += String.format("%02X",(1));
		else
			switch_time += String.format("%02X",(0));
		switch_time += String.format("%02X",(Math.abs(timezone) & 0xff));
		switch_time += String.format("%02X",(Math.abs(timezone_min) & 0xff));
		switch_time += "00";
		return switch_time;
	}

	/**
	 * The clock command is sent on its own thread.
	 */
	private void Tcp_setTime(){
		TCPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				wifiEvent.SentControl(settingTime());
			}});TCPThread.start();
	}

	private void Tcp_Password(){
		LOG.i(structdisplay.getTimeStamp()+TAG, "Tcp_Password");
		Tcp_challenge(HubAgreement.getHub_askPassword());
	}

	/**
	 * Makes up to three send attempts, 30 ms apart, on a new thread. If all fail, the progress
	 * dialog closes and the connect error dialog appears.
	 */
	private void Tcp_challenge(final String cmd){
		LOG.i(structdisplay.getTimeStamp()+TAG, "Tcp_password_challenge : "+cmd);
		TCPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean check_send = false;
				for (int i = 0; i < 3; i++) {
					check_send = wifiEvent.SentTCPControl(cmd);
					if (!check_send){
						try {
							Thread.sleep(30);
						} catch (Exception e) {
						}
					} else
						break;
				}
				if(!check_send){
					titleBar.dis_preDia();
					show_connect_hub_error_Dia();
				}
			}});TCPThread.start();
	}

	/**
	 * Teardown runs first, then Select is started and this screen finished before the default back
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		OnClickBackButton();
		setIntent(Select.class);
		super.onBackPressed();
	}

	public void turn_on_wifi_ui(){
		runOnUiThread(new Runnable(){public void run(){
			try {
				wifi_back_image.setImageResource(R.drawable.p4_back);
				ok_btn.setText(getString(R.string.wifi_set_up_next_text));
				turn_wifi_ui = true;
			}catch(Exception ex){
			}
		}});
	}

	/**
	 * Resets every flag and state so a later visit starts clean; structState is reset only when a
	 * TCP link exists. An exception is printed, and the remaining teardown steps are skipped.
	 */
	private void OnClickBackButton(){
		LOG.i(structdisplay.getTimeStamp() + TAG, "OnClickBackButton");
		wifiEvent.removeListener(tcpListener);
		try {
			startReceiveUDP = false;
			connect = false;
			receiveAWSHubVersion = "";
			checkPasswordState = PasswordState.NOT_ASK;
			checkOtaState = HubOTAState.NOT_ASK;
			structState.setSetupUDPInfo(null);
			if (wifiEvent.isTCPConnect())
				structState.initState();

			disconnectAndCloseSocket();
			wifiEvent.setTCPConnectStateDisconnect();
			wifiEvent.tcpDisconnect();
			stopConnect();
			if(TCPThread != null)
				TCPThread.interrupt();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Every navigation finishes this screen, passes HubType 1 and turns off the transition
	 * animation.
	 */
	private void setIntent(Class<?> c){
		Intent intent = new Intent();
		intent.setClass(activity, c);
		intent.putExtra("HubType", 1);
		startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}
	/**
	 * Shows a long toast. For 2 s afterwards, further calls only replace its text instead of
	 * stacking new toasts.
	 */
	public void SETToast(final String m){
		runOnUiThread(new Runnable(){public void run(){
			try{
				if(toast == null){
					toast = Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG);
					toast.show();
					new Handler().postDelayed(new Runnable() {
					    public void run() {
					    	toast = null;
					    }
					}, 2000); 
				}else
					toast.setText(m);
			}catch(Exception ex){
			}
		}});
	}


    /**
     * Dismisses dialogs that may still be showing and clears the same setup state as the back
     * path.
     */
    @Override
	protected void onDestroy() {
    	wifiEvent.removeListener(tcpListener);
    	dis_wifi_error_Dia();
		dis_tcp_error_Dia();
		titleBar.dis_preDia();
    	dis_error_Dia();
		wifiEvent.setPre_timerCancel();
		receiveAWSHubVersion = "";
		checkPasswordState = PasswordState.NOT_ASK;
		checkOtaState = HubOTAState.NOT_ASK;
		structState.setSetupUDPInfo(null);
		super.onDestroy();
	}

	private void checkConnectAWSTimer(){
	}
}
