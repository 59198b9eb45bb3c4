/*
 * Gates android.util.Log behind a static switch that starts off, so every level method prints
 * nothing until setLOG_Enable(true); it also offers a repeating timer that logs WifiEvent's TCP
 * and AWS connection states.
 */
package Utility;

import Wifi.WifiEvent;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LOG {
    private static Boolean LOG_Enable = false;
    public static void e(String tag,String msg){
        if(LOG_Enable){
            Log.e(tag, msg);
        }
    }
    public static void w(String tag,String msg){
        if(LOG_Enable){
            Log.w(tag,msg);
        }
    }
    public static void i(String tag,String msg){
        if(LOG_Enable){
            Log.i(tag, msg);
        }
    }
    public static void d(String tag,String msg){
        if(LOG_Enable){
            Log.d(tag, msg);
        }
    }
    public static void v(String tag,String msg){
        if(LOG_Enable){
            Log.v(tag, msg);
        }
    }


    private static Timer timer;

    public static void setLOG_Enable(Boolean LOG_Enable) {
        LOG.LOG_Enable = LOG_Enable;
    }

    public static void timerLog(final WifiEvent wifiEvent){
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LOG.i("BENNQQ","tcp aaaa"+wifiEvent.isTCPConnect());
                LOG.i("BENNQQ","aws aaaa"+wifiEvent.getAWSisConnect());
            }
        };
        // Runs first at once and then every 5000 ms on the Timer's own thread, and its output
        // appears only while logging is enabled.
        timer.schedule(task, 0, 5000);
    }

    public static void timerLogCancel(){
        // Cancels the Timer created by the most recent timerLog call.
        timer.cancel();
    }


}
