/*
 * Lets the user pick a Wi-Fi network for a hub and sends that network's settings to the hub over
 * either a TCP link or a BLE link. On start, CheckConnect picks the link. It asks the hub for its
 * scan list, shows a spinner, and arms timeouts that dismiss the spinner if no reply comes.
 * Replies arrive through the TCP listener or the BLE broadcast receiver, and JsonToSetting turns
 * them into the list shown. The OK button or the password dialog builds a hex command for the
 * selected entry and writes it over the same link. The shared dialog OK handler then moves on to
 * the next screen.
 */
package galvaria.orchestraoflights;

import Adapter.WifiTextAdapter;

import Model.TitleBar;

import Struct.StructState;
import Struct.Structdisplay;

import Utility.HubAgreement;
import Utility.LOG;
import Utility.StringUtils;
import Utility.TitleBarNumOfPage;

import Wifi.StructWifiStation;
import Wifi.TCPListener;
import Wifi.WifiEvent;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sme.ble.Ble;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiList extends AppCompatActivity {

	/**
	 * Used with a timestamp prefix as the log tag throughout the screen.
	 */
	private String TAG = "WifiList";
	private WifiEvent wifiEvent;
	private TCPListener tcpListener;
	private Activity activity;
	private ListView wifi_List;
	private WifiTextAdapter wifiAdapter;
	private ArrayList<StructWifiStation> structSetting;
	private int wifi_position = 0;
	/**
	 * Command string that requests the scan list; the same text is sent over TCP by Tcp_wifiList
	 * and over BLE by bleWifiList.
	 */
	private String hub_askWifiList = "0200a100";
	private String hub_askWifi_ble_next = "0100C0";
	private ACProgressFlower acProgressFlower;
	/**
	 * Index of the selected list row; it starts at 0, so pressing OK without tapping a row uses
	 * the first entry.
	 */
	private int list_position = 0;
	/**
	 * TCPThread is reassigned for every background send, BLE scans included, so it only ever
	 * refers to the most recent one.
	 */
	private Thread TCPThread, BLEThread;
	private StructState structState = StructState.getStructState();
	/**
	 * Timeout timer for the TCP list request; setGetWifiListCancel replaces it because a cancelled
	 * Timer cannot be reused.
	 */
	private Timer getWifiListTimer;
	private ImageView wifi_back_image, researchButton, okButton;
	private AdapterView.OnItemClickListener onItemClickListener;
	private View.OnClickListener researchButton_cv, okButton_cv;
	private Dialog error_Dia, tcp_error_Dia, password_Dia, wifi_success_Dia, wifi_password_error_Dia, wifi_information_Dia;
	private Toast toast;
	private TitleBar titleBar;
	private Animation alphaAni;
	private Structdisplay structdisplay = Structdisplay.getStructdisplay();

	//Dialog
	private ImageView dia_ok_btn, dia_cancel, dia_error_ok_btn, show_password_btn;
	private EditText dia_editText;
	private TextView dia_error_text, textDialog;
	private View.OnClickListener dia_ok_btn_cv, dia_cancel_btn_cv, dia_error_ok_btn_cv, dia_show_password_cv;
	/**
	 * Tracks whether the password field shows plain text; both dialog buttons reset it to false.
	 */
	private Boolean show_password = false;
	private Ble ble = Ble.getInstance(this);
	private Timer scan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The call order below matters. activity must be set before initWifi passes it on, and
		// initCv must run after initWifi because it registers the TCP listener on wifiEvent.
		// initCv must also run before initView, which hands the listeners it creates to the
		// buttons and dialogs; otherwise they would get null. CheckConnect comes last because its
		// replies fill the list and dialogs.
		setContentView(R.layout.activity_wifi_list);
		titleBar = new TitleBar(this, TitleBarNumOfPage.getSetupWifilist());
		activity = this;
		initWifi();
		initCv();
		initView();
		CheckConnect();
	}

	/**
	 * cancel() leaves a Timer unable to take new tasks, so each scan makes a new one. The catch
	 * covers a call made before the timer exists.
	 */
	private void cancelScan() {
		try {
			scan.cancel();
			scan = null;
		} catch (Exception ignored) {
		}
	}

	private void initBLEScanWifi() {
		// Sends the scan request, then shows the spinner while the reply is polled below.
		bleWifiList();
		show_preDia();

		// Starts after 5 s and then runs every 600 ms, reading the BLE Wi-Fi result until the
		// broadcast receiver sets scanWifiSuccess. A rescan stops the earlier poll first.
		cancelScan();
		scan = new Timer();
		scan.schedule(new TimerTask() {
			@Override
			public void run() {

				LOG.i("BENNNZZZ", "init scanWifiSuccess " + ble.scanWifiSuccess);

				if (!ble.scanWifiSuccess)
					ble.readBluetoothWifi();
				else
					cancelScan();
			}
		}, 5000, 600);

		// One-shot guard at 10 s. If no BLE result has arrived by then, it drops the spinner and
		// stops the 600 ms poll, which gives the poll about five reads after its 5 s start.
		final Timer cancelBLETimer = new Timer();
		cancelBLETimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!ble.scanWifiSuccess) {
					dis_preDia();
					cancelScan();
					cancelBLETimer.cancel();
				}
			}
		}, 10000);
	}

	private void bleWifiList() {

		TCPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Clears the flag before sending, so a result left from an earlier scan does not
				// stop the new poll at once.
				ble.scanWifiSuccess = false;
				LOG.i("BENNNZZZ", "hub_askWifiList " + hub_askWifiList);
				ble.scanWifi(hub_askWifiList);
			}
		});

		TCPThread.start();
	}

	private static IntentFilter initFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		// These are the only two actions mReceiver handles: a read carries the scan list JSON, and
		// available data carries the hub's reply to a set-Wi-Fi command.
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_READ");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

		return intentFilter;
	}

	/**
	 * Receives BLE data that the Ble layer passes on as broadcasts; registered only between
	 * onResume and onPause.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
				case "com.example.bluetooth.le.ACTION_DATA_READ": {
					final String msg = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");
					// Setting the flag stops the poll in initBLEScanWifi on its next tick, whether
					// or not the JSON parses.
					ble.scanWifiSuccess = true;
					JsonToSetting(msg);
				}
				break;
				case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE": {
					String msg = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");
					// Characters 4 to 10, six hex digits, hold the reply code, which is compared
					// without regard to case against the success and failure codes.
					if (msg.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_set_WiFi_success())) {
						// On success the shared setup state is reset and the current page is
						// recorded as the previous one before moving on. BLE is then dropped
						// because setup over this link is done.
						structState.initState();

						double nowPage = structdisplay.getNowPage();
						structdisplay.setPrePage(nowPage, activity);

						setIntent(WiFiIndicatePage.class);

						ble.disConnect();
					} else if (msg.substring(4, 10).equalsIgnoreCase((HubAgreement.getHub_set_WiFi_failed()))) {
						dis_preDia();
						SETToast(getString(R.string.hub_password_error));
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Not exported, so only broadcasts from inside this app reach the receiver.
		ContextCompat.registerReceiver(this, mReceiver, initFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; each pause removes what the last resume added.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// When neither link is up and the recorded pages show this screen is current and was not
		// the previous one, leaving the screen behaves like pressing back.
		if (!wifiEvent.isTCPConnected() && !ble.isConnect())
			if (structdisplay.getNowPage() == TitleBarNumOfPage.getSetupWifilist() && structdisplay.getNowPage() != structdisplay.getPrePage()) {
				onBackPressed();
			}
	}

	public void initWifi() {
		wifiEvent = WifiEvent.getInstance(activity);
	}

	public void show_preDia() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each call builds a new spinner and overwrites the field, so dis_preDia
					// closes only the newest one.
					acProgressFlower = new ACProgressFlower.Builder(WifiList.this)
							.direction(100)
							.themeColor(Color.WHITE)
							.fadeColor(Color.DKGRAY).build();
					acProgressFlower.show();
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void dis_preDia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The catch covers a call made before any spinner has been built, when the
					// field is still null.
					acProgressFlower.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * Chooses how to fetch the list. With BLE down and the SSID check on wifiEvent passing, TCP is
	 * used, but only if setup TCP is marked connected. With BLE up, the BLE scan runs. With
	 * neither, it jumps to WiFiIndicatePage. The research button calls this again to rescan.
	 */
	private void CheckConnect() {
		LOG.i(structdisplay.getTimeStamp() + TAG, "getWifi_connect_state：" + structState.getSetup_tcp_connected() + "," + wifiEvent.isTCPConnect());
		LOG.i(structdisplay.getTimeStamp() + TAG, "scan list");

		if (!ble.isConnect() && wifiEvent.isSSIDOOL()) {
			if (structState.getSetup_tcp_connected()) {
				getWifiList();
			}
		} else if (ble.isConnect()) {
			initBLEScanWifi();
		} else {
			double nowPage = structdisplay.getNowPage();
			structdisplay.setPrePage(nowPage, activity);
			setIntent(WiFiIndicatePage.class);
		}
	}

	/**
	 * Starts the target screen and always finishes this one; only WiFiIndicatePage receives the
	 * incoming HubType extra, which defaults to 0.
	 */
	public void setIntent(Class c) {
		Intent intent = new Intent();
		intent.setClass(activity, c);
		if (c.equals(WiFiIndicatePage.class)) {
			intent.putExtra("HubType", getIntent().getIntExtra("HubType", 0));
		}
		startActivity(intent);
		activity.finish();
	}

	/**
	 * Order: send the request, show the spinner, cancel any earlier timeout, then arm a new 20 s
	 * timeout.
	 */
	private void getWifiList() {
		Tcp_wifiList();
		show_preDia();
		setGetWifiListCancel();
		initGetWifiListTime();
	}

	private void Tcp_wifiList() {
		TCPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				wifiEvent.SentControl(hub_askWifiList);
			}
		});
		TCPThread.start();
	}

	private void initGetWifiListTime() {
		getWifiListTimer = new Timer();
		TimerTask o = new TimerTask() {
			@Override
			public void run() {
				dis_preDia();
				// The timeout task cancels its own timer and leaves a fresh one in the field.
				setGetWifiListCancel();
			}
		};
		getWifiListTimer.schedule(o, 20000);
	}

	private void setGetWifiListCancel() {
		// On the first call the field is null; the exception is swallowed and the field stays null
		// until initGetWifiListTime sets it.
		try {
			getWifiListTimer.cancel();
			getWifiListTimer = new Timer();
		} catch (Exception ignored) {
		}
	}

	private void initView() {
		wifi_List = findViewById(R.id.wifi_list);
		researchButton = findViewById(R.id.researchButton);
		okButton = findViewById(R.id.okButton);
		alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_action);

		// The error dialogs all share one OK listener, which works out which dialog is open by
		// checking isShowing.
		password_Dia = set_password_Dia();
		wifi_success_Dia = set_error_Dia(R.string.wifi_setting_success);
		wifi_information_Dia = set_error_Dia(R.string.wifi_information_success);
		wifi_password_error_Dia = set_error_Dia(R.string.wifi_setting_failed);
		error_Dia = set_error_Dia(R.string.hub_connect_error);

		researchButton.setOnClickListener(researchButton_cv);
		wifi_List.setOnItemClickListener(onItemClickListener);
		okButton.setOnClickListener(okButton_cv);
		tcp_error_Dia = set_error_Dia(R.string.wifi_disconnect);
	}

	/**
	 * Parses a JSON array of stations into structSetting, keeping only entries with a non-empty
	 * SSID. A null or malformed message, or an entry without an SSID, ends in the catch, which
	 * drops the spinner and leaves the old list shown.
	 */
	private void JsonToSetting(String Setting_String) {
		Gson gson = new Gson();
		try {
			Type collectionType = new TypeToken<Collection<StructWifiStation>>() {
			}.getType();
			Collection<StructWifiStation> setting = gson.fromJson(Setting_String, collectionType);
			Iterator<StructWifiStation> it = setting.iterator();
			structSetting = new ArrayList<>();
			while (it.hasNext()) {
				StructWifiStation structSetting_element = it.next();
				if (structSetting_element.getSSID().length() > 0) {
					structSetting.add(structSetting_element);
				}
			}
			update_wifi_list();
		} catch (Exception e) {
			dis_preDia();
			LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
		}
	}

	/**
	 * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so every byte
	 * keeps two digits. For example, byte 0x0A gives 10 + 256 = 266, which is "10a", then "0a".
	 */
	public String byte2Hex(byte[] b) {
		String s = "";
		for (int i = 0; i < b.length; i++) {
			s += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return s;
	}

	private void initCv() {
		tcpListener = new TCPListener() {
			@Override
			public void onTCPMessageReceived(int serverID, String message) {
				LOG.i(structdisplay.getTimeStamp() + TAG, "TCP Get：" + message);
				TcpMessage(message);
			}

			@Override
			public void onTCPConnectionStatusChanged(boolean isConnectedNow) {
				try {
					// The flag is kept in the shared StructState, which CheckConnect reads before
					// it asks over TCP.
					structState.setSetup_tcp_connected(isConnectedNow);
					if (isConnectedNow) {
						LOG.i(structdisplay.getTimeStamp() + TAG, "已連線");
					} else {
						LOG.i(structdisplay.getTimeStamp() + TAG, "斷線");
						wifiEvent.tcpDisconnect();
						dis_preDia();
					}
				} catch (Exception e) {
					LOG.e(structdisplay.getTimeStamp() + TAG, "StatusChanged Crash\n" + e.getMessage());
				}
			}
		};

		wifiEvent.setTcpListener(tcpListener);
		onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only records and highlights the row; nothing is sent until OK is pressed.
				list_position = position;
				wifiAdapter.setCurrentItem(position);
				wifiAdapter.notifyDataSetChanged();
				StructWifiStation structSetting_element = structSetting.get(position);
			}
		};
		researchButton_cv = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckConnect();
			}
		};
		okButton_cv = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					for (StructWifiStation p : structSetting) {
						LOG.i(TAG, " cada s " + p.getPW());
					}
					StructWifiStation structSetting_element = structSetting.get(list_position);
					LOG.i(structdisplay.getTimeStamp() + TAG, structSetting_element.getPW());
					// The PW field is parsed as an int; 0 sends an open-network command at once,
					// and any other value opens the password dialog. A non-numeric value, or an
					// empty list, throws and the tap does nothing.
					if (Integer.parseInt(structSetting_element.getPW()) == 0) {

						List<byte[]> cmdStream = new ArrayList<>();

						byte[] wifi_hex = StringUtils.hex2Byte("00a101");
						byte[] SSID_hex = StringUtils.hex2Byte(structSetting_element.getSSID());
						byte[] wifi_ssid_len = StringUtils.hex2Byte(String.format("%02X", SSID_hex.length & 0xff));
						byte[] wifi_passwd_have = StringUtils.hex2Byte("00");
						// The total counts wifi_hex, the SSID bytes and two one-byte fields; the
						// length byte itself is not included in it.
						int wifi_sum_len = wifi_hex.length + SSID_hex.length + 1 + 1;
						String leng = String.format("%02X", wifi_sum_len & 0xff);

						byte[] wifi_len = StringUtils.hex2Byte(leng);

						cmdStream.add(wifi_len);
						cmdStream.add(wifi_hex);
						cmdStream.add(wifi_ssid_len);
						cmdStream.add(wifi_passwd_have);
						cmdStream.add(wifi_passwd_have);
						cmdStream.add(SSID_hex);

						String cmdStr = "";
						for (byte[] cmd_bt : cmdStream) {
							cmdStr = cmdStr + byte2Hex(cmd_bt);
						}

						// BLE is used only when BLE is connected and TCP is not. Over TCP the
						// success dialog is shown straight after sending, without waiting for a
						// reply.
						if (ble.isConnect() && !wifiEvent.isTCPConnect()) {
							ble.writeCMD(cmdStr);
						} else {
							Tcp_password_challenge(WifiEvent.streamCopy(cmdStream));
							show_wifi_sucess_Dia();
						}

						show_preDia();
					} else {
						show_password_Dia();
					}

				} catch (Exception ignored) {
				}
			}
		};
		dia_ok_btn_cv = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String password = dia_editText.getText().toString();
					// getText().toString() does not return null, so check_password always runs
					// here.
					if (password != null) {
						check_password(password);
						show_password = false;
					}
				} catch (Exception ignored) {
				}
			}
		};
		dia_cancel_btn_cv = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				password_Dia.dismiss();
				dia_editText.setText("");
				show_password = false;

			}
		};
		dia_error_ok_btn_cv = new View.OnClickListener() {
			// Every error dialog uses this handler, so it acts on whichever one is showing,
			// checked in this order, and does nothing if none is.
			@Override
			public void onClick(View view) {
				if (wifi_password_error_Dia.isShowing()) {
					try {
						dis_wifi_password_error_Dia();
					} catch (Exception ignored) {
					}
					// A wrong-password notice leads straight back to the password dialog.
					show_password_Dia();

				} else if (wifi_information_Dia.isShowing()) {
					try {
						dis_wifi_information_Dia();
					} catch (Exception e) {
						LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
					}
				} else if (wifi_success_Dia.isShowing()) {

					try {

						if (ble.isConnect() && !wifiEvent.isTCPConnect())
							ble.disConnect();
						dis_wifi_sucess_Dia();
					} catch (Exception e) {

						LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
					}
					structState.initState();
					double nowPage = structdisplay.getNowPage();
					structdisplay.setPrePage(nowPage, activity);
					setIntent(WiFiIndicatePage.class);
					// After moving to WiFiIndicatePage, it also opens the system Wi-Fi settings in
					// a new task.
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				} else if (tcp_error_Dia.isShowing()) {
					try {
						dis_tcp_error_Dia();
						// A lost TCP link sends the user back to ConnectHub with the setup state
						// reset.
						setIntent(ConnectHub.class);
						structState.initState();
					} catch (Exception ignored) {
					}

				} else if (error_Dia.isShowing()) {
					try {
						dis_error_Dia();
						dis_preDia();
					} catch (Exception ignored) {
					}

				}


			}
		};
		dia_show_password_cv = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				show_password = !show_password;
				if (show_password)
					dia_editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					dia_editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				try {
					// Puts the caret back at the end of the text after the display mode changes.
					dia_editText.setSelection(dia_editText.getText().toString().length());
				} catch (Exception e) {

				}

			}
		};
	}

	private void TcpMessage(String Message) {

		try {
			// The order of these checks matters. A list reply contains "[{" and also a "]", so it
			// must be matched before the last branch. That branch treats any other reply
			// containing "]" as an empty list.
			if (Message.indexOf("[{") > -1) {
				JsonToSetting(Message);

			} else if (Message.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_set_WiFi_success())) {
				dis_preDia();
				LOG.i(structdisplay.getTimeStamp() + TAG, "success");
			} else if (Message.substring(4, 10).equalsIgnoreCase(HubAgreement.getHub_set_WiFi_failed())) {

				dis_preDia();
				LOG.i(structdisplay.getTimeStamp() + TAG, "failed");
			} else if (Message.indexOf("]") > -1) {
				dis_preDia();
				LOG.i(structdisplay.getTimeStamp() + TAG, "No WiFi");

			}
		} catch (Exception e) {

			LOG.e(structdisplay.getTimeStamp() + TAG, "Message Crash\n" + e.getMessage());
		}
	}

	private void update_wifi_list() {

		// A new adapter is built for each list, so the row highlighted earlier is dropped when a
		// rescan arrives.
		wifiAdapter = new WifiTextAdapter(this, structSetting);
		setListRefresh();
		dis_preDia();
		show_wifi_information_Dia();

	}

	private void setListRefresh() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wifi_List.setAdapter(wifiAdapter);
				wifi_List.invalidate();
			}
		});
	}

	public void show_password_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				password_Dia.show();
			}
		});
	}

	/**
	 * Accepts only passwords of at least 8 characters whose every byte lies in 0x21..0x7E,
	 * printable ASCII without space. Bytes of non-ASCII characters are negative as Java bytes, so
	 * they fail the lower bound. On success it builds the command and sends it over BLE or TCP,
	 * just as the OK button does.
	 */
	private void check_password(String password) {
		LOG.i("BENNNAAA", "558 ");
		if (password.length() >= 8) {
			byte[] pwByte = password.getBytes();
			Boolean pw_error = false;

			for (int i = 0; i < pwByte.length; i++) {

				if (pwByte[i] < 0x21 || pwByte[i] > 0x7e) {
					pw_error = true;
					break;
				}

			}

			if (!pw_error) {
				StructWifiStation structSetting_element = structSetting.get(list_position);
				List<byte[]> cmdStream = new ArrayList<>();

				byte[] wifi_hex = StringUtils.hex2Byte("a101");
				byte[] SSID_hex = StringUtils.hex2Byte(structSetting_element.getSSID());
				// The station's PW value goes into the command as one byte written as two hex
				// digits.
				byte[] wifi_passwd_type = StringUtils.hex2Byte(String.format("%02X", Integer.parseInt(structSetting_element.getPW())));
				byte[] wifi_ssid_len = StringUtils.hex2Byte(String.format("%02X", SSID_hex.length & 0xff));
				byte[] wifi_pwd_have = StringUtils.hex2Byte(String.format("%02X", pwByte.length & 0xff));
				byte[] wifi_len;
				// Three one-byte fields (SSID length, password length and PW type) plus the SSID,
				// wifi_hex and password bytes; the length field is not counted.
				int wifi_sum_len = SSID_hex.length + wifi_hex.length + 3 + pwByte.length;
				// two-byte length field, low byte first
				if (wifi_sum_len > 255) {
					// Over 255 the value is swapped to low byte first: 300 is "012C", which
					// becomes "2C01". At or under 255 a zero high byte is appended, so 20 becomes
					// "1400".
					String str = String.format("%04X", wifi_sum_len & 0xffff);
					String addStr = str.substring(0, 2);
					str = str.substring(2, 4) + addStr;
					wifi_len = StringUtils.hex2Byte(str);
				} else {

					String str = String.format("%02X", wifi_sum_len & 0xff);
					str = str + "00";
					wifi_len = StringUtils.hex2Byte(str);

				}

				cmdStream.add(wifi_len);
				cmdStream.add(wifi_hex);
				cmdStream.add(wifi_ssid_len);
				cmdStream.add(wifi_pwd_have);
				cmdStream.add(wifi_passwd_type);
				cmdStream.add(SSID_hex);
				cmdStream.add(pwByte);

				String cmdStr = "";
				for (byte[] cmd_bt : cmdStream) {
					cmdStr = cmdStr + byte2Hex(cmd_bt);
				}

				if (ble.isConnect() && !wifiEvent.isTCPConnect()) {
					ble.writeCMD(cmdStr);
				} else {

					Tcp_password_challenge(WifiEvent.streamCopy(cmdStream));
					dis_password_Dia();
					show_wifi_sucess_Dia();
				}

				show_preDia();
			} else {
				SETToast(getString(R.string.hub_password_error));
			}
		} else {
			SETToast(getString(R.string.hub_password_error));
		}

	}

	private void Tcp_password_challenge(final byte[] bo) {

		LOG.i(structdisplay.getTimeStamp() + TAG, "Tcp_challenge : " + bo);
		TCPThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a new thread so the network write stays off the main thread; the bytes
				// are turned back into hex text before they are sent.
				wifiEvent.SentTCPControl(StringUtils.byte2Hex(bo));
			}
		});
		TCPThread.start();
	}

	private void dis_password_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					password_Dia.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * Builds the password dialog once. Its buttons get the listeners from initCv, and the keyboard
	 * is requested each time the dialog is shown.
	 */
	private Dialog set_password_Dia() {
		Dialog tmp_password_Dia = new Dialog(activity);
		tmp_password_Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		tmp_password_Dia.getWindow().setFlags(1024, 1024);
		tmp_password_Dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		tmp_password_Dia.getWindow().setGravity(Gravity.CENTER);
		tmp_password_Dia.setContentView(R.layout.visable_password_dialog);

		dia_ok_btn = tmp_password_Dia.findViewById(R.id.dia_ok_image_btn);
		dia_cancel = tmp_password_Dia.findViewById(R.id.dia_cancel_image_btn);
		dia_editText = tmp_password_Dia.findViewById(R.id.dia_password_edit);
		textDialog = tmp_password_Dia.findViewById(R.id.textView3);
		textDialog.setText(R.string.enter_wifi_password);
		show_password_btn = tmp_password_Dia.findViewById(R.id.show_password_btn);
		show_password_btn.setOnClickListener(dia_show_password_cv);
		dia_ok_btn.setOnClickListener(dia_ok_btn_cv);
		dia_cancel.setOnClickListener(dia_cancel_btn_cv);
		tmp_password_Dia.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(dia_editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dia_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// drop a typed character that is not printable ASCII
				byte[] check = s.toString().getBytes();
				// A character that takes more than one byte makes the byte count exceed the
				// length, so the last character is removed.
				if (check.length != s.length()) {
					s.delete(s.length() - 1, s.length());
				}
				try {
					String sStr = s.toString();
					// On empty text the substring throws and the catch ends the check. Space (32)
					// passes this filter even though check_password later rejects it.
					String last = sStr.substring(sStr.length() - 1, sStr.length());
					char c = last.toCharArray()[0];
					if (c >= 32 && c <= 126) {

					} else {
						s.delete(sStr.length() - 1, sStr.length());
					}
				} catch (Exception ignored) {

				}

			}
		});

		return tmp_password_Dia;
	}

	/**
	 * Builds a non-cancelable message dialog that closes only through the shared OK listener.
	 * dia_error_ok_btn and dia_error_text are overwritten by each call, so they keep only the
	 * views of the last dialog built.
	 */
	private Dialog set_error_Dia(int resource) {

		Dialog tmp_error_Dia = new Dialog(activity);
		tmp_error_Dia.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		tmp_error_Dia.getWindow().setFlags(1024, 1024);
		tmp_error_Dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		tmp_error_Dia.getWindow().setGravity(Gravity.CENTER);
		tmp_error_Dia.setCancelable(false);
		tmp_error_Dia.setContentView(R.layout.error_dialog);

		dia_error_ok_btn = tmp_error_Dia.findViewById(R.id.error_ok_image_btn);
		dia_error_text = tmp_error_Dia.findViewById(R.id.error_message_text);
		dia_error_ok_btn.setOnClickListener(dia_error_ok_btn_cv);
		dia_error_text.setText(resource);

		return tmp_error_Dia;
	}

	public void show_wifi_password_error_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wifi_password_error_Dia.show();
			}
		});
	}

	private void dis_wifi_password_error_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					wifi_password_error_Dia.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void show_wifi_sucess_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					wifi_success_Dia.show();
				} catch (Exception ignored) {
				}
			}
		});
	}

	private void show_wifi_information_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					wifi_information_Dia.show();
				} catch (Exception ignored) {
				}
			}
		});
	}

	private void dis_wifi_information_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					wifi_information_Dia.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}

	private void dis_wifi_sucess_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					wifi_success_Dia.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void show_tcp_error_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					tcp_error_Dia.show();
				} catch (Exception ignored) {
				}
			}
		});
	}

	private void dis_tcp_error_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					tcp_error_Dia.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void show_error_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				error_Dia.show();
			}
		});
	}

	private void dis_error_Dia() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					error_Dia.dismiss();
				} catch (Exception ignored) {
				}
			}
		});
	}


	@Override
	public void onBackPressed() {
		try {
			// Drops TCP before leaving. State is reset only if the link still reports connected
			// afterwards, and setIntent finishes this screen on its way to Select.
			wifiEvent.tcpDisconnect();
		} catch (Exception e) {
			LOG.e(structdisplay.getTimeStamp() + TAG, "Crash\n" + e.getMessage());
		}

		if (wifiEvent.isTCPConnect())
			structState.initState();
		setIntent(Select.class);
		super.onBackPressed();
	}

	public void SETToast(String str) {
		// Within 2 s of showing, later calls only change the text of the toast already on screen.
		// After 2 s the field is cleared, and the next call makes a new toast. new Handler() binds
		// to the calling thread's Looper, so this must run on a thread that has one.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), str,
					Toast.LENGTH_LONG);
			toast.show();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					toast = null;
				}
			}, 2000);
		} else {
			toast.setText(str);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the TCP listener so later events do not reach a destroyed screen, then
		// dismisses every dialog so none outlives its window.
		wifiEvent.removeListener(tcpListener);
		dis_wifi_sucess_Dia();
		dis_wifi_password_error_Dia();
		dis_error_Dia();
		dis_tcp_error_Dia();
		dis_password_Dia();
		dis_preDia();
		super.onDestroy();
	}
}
