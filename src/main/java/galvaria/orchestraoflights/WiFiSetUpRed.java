/*
 * Lets the user pick between the old and the new hub. Tapping one of the two images hides the
 * picker, shows the matching background and description, and records the choice in HubType. Next
 * then routes on that value and passes it along as an Intent extra.
 */
package galvaria.orchestraoflights;

import Model.TitleBar;

import Utility.TitleBarNumOfPage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WiFiSetUpRed extends AppCompatActivity {
    private String TAG = "WiFiSetUpRed";
    private TitleBar titleBar;
    private Activity activity;
    private TextView btn_next;
    private LinearLayout ll_SelectHub;
    private ImageView img_oldhub;
    private ImageView img_newhub;
    private ImageView img_wifi_back_old;
    private TextView tv_describe;
    /**
     * Holds 0 until an image is tapped, then 1 for the old hub or 2 for the new hub.
     */
    private int HubType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup_red);
        titleBar = new TitleBar(this, TitleBarNumOfPage.getSetupRed());
        activity = this;

        img_wifi_back_old = findViewById(R.id.wifi_back);
        ll_SelectHub = findViewById(R.id.ll_selecthub);
        btn_next = findViewById(R.id.btn_next);
        tv_describe = findViewById(R.id.tv_describe);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mintent = new Intent();
                // Only 2 leads to ConnectHubNew. Both 1 and an untouched 0 go to WiFiSetUp, and
                // the value travels under the "HubType" extra.
                mintent.setClass(activity, (HubType == 2) ? ConnectHubNew.class : WiFiSetUp.class);
                mintent.putExtra("HubType",HubType);
                startActivity(mintent);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });


        img_oldhub = findViewById(R.id.img_oldhub);
        img_oldhub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_wifi_back_old.setImageResource(R.drawable.p2b_back);
                img_wifi_back_old.setVisibility(View.VISIBLE);
                tv_describe.setText(R.string.setup_red_content);
                // Hiding rather than removing the picker row keeps the layout in place while the
                // chosen hub's image and text show.
                ll_SelectHub.setVisibility(View.INVISIBLE);
                HubType = 1;
            }
        });
        img_newhub = findViewById(R.id.img_newhub);
        img_newhub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_wifi_back_old.setImageResource(R.drawable.p2b_back_new);
                img_wifi_back_old.setVisibility(View.VISIBLE);
                tv_describe.setText(R.string.setup_red_content_new);
                ll_SelectHub.setVisibility(View.INVISIBLE);
                HubType = 2;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity, and the extra finish plus
        // overridePendingTransition with 0, 0 makes the exit happen without an animation.
        super.onBackPressed();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
