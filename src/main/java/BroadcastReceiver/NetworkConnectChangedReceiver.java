/*
 * Reacts to connectivity-change broadcasts by checking the active network. If a usable network
 * exists, its type name is logged. Otherwise it shows a short toast and starts the app's launch
 * activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package BroadcastReceiver;

import Utility.LOG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Any other broadcast action is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            LOG.d("mark","网络状态已经改变");
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo means no network is active, so it takes the same path as an
            // unavailable one.
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                LOG.d("mark","当前网络名称：" + activeNetInfo.getTypeName());
            } else {
                LOG.d("mark","没有可用网络");
                // notify 提醒用户当前无可用网络
                Toast.makeText(context, "reset", Toast.LENGTH_SHORT).show();

                // 回到应用的启动页
                Intent i = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
                // If the launch activity is already in the task, CLEAR_TOP finishes the activities
                // above it instead of stacking a new copy on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);

            }
        }
    }

}
