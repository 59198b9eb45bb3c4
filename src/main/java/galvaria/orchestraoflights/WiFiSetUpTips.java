/*
 * Shows a tips page before hub selection. Next opens WiFiSetUpRed and closes this screen without a
 * transition animation, and Back closes it the same way.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Utility.TitleBarNumOfPage;

import Wifi.WifiEvent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WiFiSetUpTips extends AppCompatActivity {
    private String TAG = "WiFiSetUpTips";
    private TitleBar titleBar;
    private TextView btn_next;
    private Activity activity;
    private WifiEvent wifiEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup_tirp);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSetupTips());
        activity = this;
        initWifi();
        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mintent = new Intent();
                mintent.setClass(activity, WiFiSetUpRed.class);
                startActivity(mintent);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });
    }
    public void initWifi() {

        // Fetches the shared WifiEvent instance, using this activity, when the screen is created.
        wifiEvent = WifiEvent.getInstance(activity);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
