/*
 * Screen where the user reports a problem: it gathers name, optional e-mail and a description,
 * adds an app and phone state snapshot, and passes the report to the Retrofit HTTP helper.
 * onCreate builds that snapshot from the WifiEvent and StructState singletons and starts a
 * background thread that opens a socket to a public host; its outcome sets ToAws, which
 * sendProblem reads when the report goes out. Results come back as broadcasts that are received
 * only between onResume and onPause, and they open either a message dialog or the
 * leave-confirmation check.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Retrofit.HttpAPIwithRetrofit;

import Struct.StructRepo;
import Struct.StructState;

import Utility.AppInfoUtils;
import Utility.TitleBarNumOfPage;

import Wifi.PingHost;
import Wifi.WifiEvent;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.Socket;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportProblem extends AppCompatActivity {
	private Activity activity;

	private WifiEvent wifiEvent;
	private StructRepo.Repo repo;
	private String TAG = "ReportProblem";

	private TitleBar titleBar;
	private ImageView submit_btn;
	private EditText name_edittext,email_edittext,problem_edittext;

	private Dialog back_dlg,error_dlg;
	private TextView dia_ask_ok_btn,dia_ask_cancel;
	private ImageView dia_error_ok_btn;
	private TextView dia_error_text;
	private StructState structState = StructState.getStructState();
	/**
	 * Written by the probe thread and read on the UI thread in sendProblem. It stays false until
	 * the probe succeeds, so a submit made before the probe finishes keeps the net_state that
	 * initRepo computed.
	 */
	private volatile boolean ToAws = false;
	/**
	 * These are the three actions mReceiver dispatches on; because the receiver is unregistered in
	 * onPause, broadcasts sent while the screen is paused are never handled.
	 */
	private static IntentFilter initFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_REPORT_PROBLEM_RETURN");
		filter.addAction("BROADCAST_ACTION_PROBLEM_SUCCESS");
		filter.addAction("BROADCAST_ACTION_PROBLEM_FAILED");
		return filter;
	}
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The return action runs the same check as the back key: leave at once, or ask first
			// if the form has text.
			if(action.equals("BROADCAST_REPORT_PROBLEM_RETURN")){
				EmptyCheck();
			}else if(action.equals("BROADCAST_ACTION_PROBLEM_SUCCESS")){
				showDialog(true);
			}else if(action.equals("BROADCAST_ACTION_PROBLEM_FAILED")){
				showDialog(false);
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mReceiver,ReportProblem.initFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_problem);
		titleBar = new TitleBar(ReportProblem.this,TitleBarNumOfPage.getReportAProblem());
		activity = ReportProblem.this;

		submit_btn = findViewById(R.id.submit_btn);
		name_edittext = findViewById(R.id.name_edittext);
		email_edittext = findViewById(R.id.email_edittext);
		problem_edittext = findViewById(R.id.problem_edittext);

		submit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = name_edittext.getText().toString();
				String email_str = email_edittext.getText().toString();
				String description = problem_edittext.getText().toString();
				// Name and description are required and e-mail is optional; if either required
				// field is blank, the failure dialog is shown and nothing is sent.
				if(name.length() > 0 && description.length() > 0) {
					// The same repo object is reused and overwritten on every submit, so a resend
					// carries the latest field values.
					repo.setDes(description);
					repo.setEmail(email_str);
					if(email_str.length() > 0 && isValidMail(email_str)) {
						// A valid e-mail identifies the sender, so the name is not sent, even one
						// set by an earlier submit
						repo.setName(null);
					}else {
						repo.setName(name);
					}
					sendProblem();
				}else{
					showDialog(false);
				}
			}
		});
		// Built once and reused by every back press and return broadcast.
		back_dlg = set_ask_Dia();
		// The probe thread reads wifiEvent, so it starts after initWifi.
		initWifi();
		PingInternetCloud();
		// Reads wifiEvent state only at this moment; later, only net_state is changed, by
		// sendProblem.
		initRepo();
	}

	/**
	 * Opens the given screen, finishes this one, and passes 0,0 to drop the transition animation.
	 */
	public void setIntent(Class c){
		Intent intent = new Intent();
		intent.setClass(activity,c);
		startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(0,0);
	}

	public void initWifi(){
		wifiEvent = WifiEvent.getInstance(activity);
	}

	private boolean isValidMail(String email) {
		boolean check = false;
		Pattern p;
		Matcher m;

		String EMAIL_STRING = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" + "(\\.[A-Za-z]{2,})$";
		p = Pattern.compile(EMAIL_STRING);
		m = p.matcher(email);
		check = m.matches();

		return check;
	}

	private void initRepo(){
		SystemUtil util = new SystemUtil();
		repo = new StructRepo.Repo();
		StructRepo.Repo.app_state app_state = new StructRepo.Repo.app_state();
		app_state.setApp_ver(AppInfoUtils.getAppVersion(this));

		// net_state is chosen in priority order: SSIDOOL gives 1, then AWS gives 3, then TCP gives
		// 2, else 0. With AWS and TCP both connected the value is 3, while aws_state and tcp_state
		// each hold 1 or 0.
		app_state.setAws_state(wifiEvent.getAWSisConnect()?1:0);
		app_state.setTcp_state(wifiEvent.isTCPConnect() ? 1 : 0);
		if(wifiEvent.isSSIDOOL()){
			app_state.setNet_state(1);
		}else if(wifiEvent.getAWSisConnect()){
			app_state.setNet_state(3);
		}else if(wifiEvent.isTCPConnect()){
			app_state.setNet_state(2);
		}else{
			app_state.setNet_state(0);
		}
		String last_hub_mac = structState.search_last_login_hub();
		String last_hub_time = structState.search_last_login_hub_time();
		app_state.setLast_hub_mac(last_hub_mac);
		app_state.setLast_hub_connect(last_hub_time);
		app_state.setLast_hub_ver(structState.search_last_login_hub_ver());
		app_state.setPhone_os("Android");
		app_state.setPhone_os_ver(util.getSystemVersion());
		// Brand and model are joined with a comma, for example "brand,model".
		String model = util.getDeviceBrand() + "," + util.getSystemModel();
		app_state.setPhone_model(model);
		repo.setApp_state(app_state);
	}

	/**
	 * A new dialog is built on each call and replaces the previous error_dlg reference; any
	 * exception thrown by show is swallowed, and then no dialog appears.
	 */
	private void showDialog(boolean success){
		if (success) {
			error_dlg = set_error_Dia(R.string.problem_sent_success_dialog_text);
		} else {
			error_dlg = set_error_Dia(R.string.problem_sent_failed_dialog_text);
		}
		try {
			error_dlg.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Leave-confirmation dialog: OK goes to Settings and finishes this screen, while cancel only
	 * closes it. requestFeature has to run before setContentView, as Android requires.
	 */
	private Dialog set_ask_Dia() {
		Dialog dialog = new Dialog(activity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setContentView(R.layout.back_check_dialog);
		dia_ask_ok_btn = dialog.findViewById(R.id.back_ok_image_btn);
		dia_ask_cancel = dialog.findViewById(R.id.cancel_image_btn);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					back_dlg.cancel();
				} catch (Exception ignored) {
				}
				if (view.getId() == dia_ask_ok_btn.getId()) {
					setIntent(Settings.class);
				} else if (view.getId() == dia_ask_cancel.getId()) {
				}
			}
		};
		dia_ask_ok_btn.setOnClickListener(listener);
		dia_ask_cancel.setOnClickListener(listener);
		return dialog;
	}

	/**
	 * Not cancelable, so only the OK button closes it. For the success message OK also goes to
	 * Settings; for failure it just closes and leaves the form filled.
	 */
	private Dialog set_error_Dia(final int messageId) {
		Dialog dialog = new Dialog(activity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.error_dialog);
		dia_error_ok_btn = dialog.findViewById(R.id.error_ok_image_btn);
		dia_error_text = dialog.findViewById(R.id.error_message_text);
		dia_error_text.setText(messageId);
		View.OnClickListener o = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					dialog.cancel();
				} catch (Exception ignored) {
				}
				if (messageId == R.string.problem_sent_success_dialog_text) {
					setIntent(Settings.class);
				}
			}
		};

		dia_error_ok_btn.setOnClickListener(o);
		return dialog;
	}

	@Override
	public void onBackPressed() {
		EmptyCheck();
	}

	/**
	 * Despite its name, mail_empty tracks the name field, and the e-mail field is not checked. The
	 * three-way branch reduces to empty = both name and problem blank. For example, name "Ann"
	 * with a blank problem gives empty false, so the dialog is shown.
	 */
	private void EmptyCheck(){
		boolean mail_empty =true;
		boolean problem_empty=true;
		boolean empty=true;
		try {
			if (name_edittext.getText().toString().length() > 0) {
				mail_empty = false;
			}else{
				mail_empty = true;
			}
		}catch(Exception ignored){
		}
		try {
			if (problem_edittext.getText().toString().length() > 0) {
				problem_empty = false;
			}else{
				problem_empty = true;
			}
		}catch(Exception ignored){
		}
		if(mail_empty && problem_empty){
			empty = true;
		}else if(!mail_empty && !problem_empty){
			empty = false;
		}else{
			empty = false;
		}
		if(!empty){
			// The isShowing check keeps the already open dialog from being shown again, and the
			// show call is posted through runOnUiThread.
			if(!back_dlg.isShowing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						back_dlg.show();
					}
				});
			}
		}else {
			setIntent(Settings.class);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// back_dlg is null only if onCreate stopped before set_ask_Dia.
		if(back_dlg != null){
			back_dlg.cancel();
		}
	}

	private void sendProblem(){
		HttpAPIwithRetrofit httpAPI = HttpAPIwithRetrofit.getHttpAPIwithRetrofit();
		// A successful probe forces net_state to 3, for example from 0 in initRepo, while a false
		// ToAws keeps the stored value.
		repo.getApp_state().setNet_state(ToAws?3:repo.getApp_state().getNet_state());
		httpAPI.setActivity(activity);
		httpAPI.getRepo_Response(repo);
	}


	/**
	 * initRepo uses getSystemVersion, getDeviceBrand and getSystemModel, which read the
	 * android.os.Build constants.
	 */
	public class SystemUtil {
		/**
		 * 获取系统语言
		 * @return
		 */
		public String getSystemLanguage() {
			return Locale.getDefault().getLanguage();
		}

		/**
		 * 获取系统语言列表
		 * @return
		 */
		public Locale[] getSystemLanguageList() {
			return Locale.getAvailableLocales();
		}

		/**
		 * 获取系统版本
		 * @return
		 */
		public String getSystemVersion() {
			return Build.VERSION.RELEASE;
		}

		/**
		 * 获取手机型号
		 * @return
		 */
		public String getSystemModel() {
			return Build.MODEL;
		}

		/**
		 * 获取手机品牌
		 * @return
		 */
		public String getDeviceBrand() {
			return Build.BRAND;
		}
	}

	// Send Ping AWS Server
	private void PingInternetCloud(){
		// With no network, ToAws goes false. time1 and time2 are taken back to back, so dns is
		// near zero, and cnt is the time in ms to connect to port 443 and close. ToAws is true
		// only when cnt is above 0, so a connection under 1 ms counts as a failure, and any
		// exception, such as an unresolvable host or a refused connection, also sets false.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PingHost.Ping ping = new PingHost.Ping();
				if (PingHost.isNetworkConnected(activity)) {
					ping.net = PingHost.getNetworkType(activity);
					try {
						long time1 = System.currentTimeMillis();
						long time2 = System.currentTimeMillis();
						wifiEvent.clearProcessForMobile();
						Socket s = new Socket("amazon.com", 443);
						s.close();
						long time3 = System.currentTimeMillis();
						ping.dns = (int) (time2 - time1);
						ping.cnt = (int) (time3 - time2);
						ping.host = s.getInetAddress().getHostName();
						ping.ip = s.getInetAddress().getHostAddress();
						if(ping.cnt > 0){
							ToAws = true;
						}else{
							ToAws = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToAws = false;
					}
				}else{
					ToAws = false;
				}
			}
		}).start();
	}
}
