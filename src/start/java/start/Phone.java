package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone the app runs on under Robolectric, as the start and the tests drive it: Wi-Fi joined
 * at 127.0.0.1, location on and granted, and a user who taps, types, goes back and waits. It
 * follows each activity the app starts and each dialog it shows.
 */
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's activities, bottom first, so the last one is the screen shown. Empty means the app
     * has closed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The toast already seen. screen() shows a toast only when it is newer than this one.
     */
    private Toast lastToast;
    private final Sensor accelerometer;
    /** The latest intent the app sent outside itself (a web link), not yet shown. */
    private Intent external;

    public Phone(String ssid) throws IOException {
        wifi(ssid);
        // Mobile data exists but is disconnected, so Wi-Fi is the only network.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // Every media file lasts 400 ms and is ready at once, so playback ends within a short
        // wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Granted up front, so permission checks pass and no request dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The user joins the Wi-Fi network ssid (null: no network at all). */
    public void wifi(String ssid) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean on = ssid != null;
        if (on) {
            // Android reports the SSID in quotes, as on a device.
            shadowOf(info).setSSID("\"" + ssid + "\"");
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // With Wi-Fi off, there is no active network at all.
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        // The broadcast goes out only once the app runs. Before launch, the state is just set.
        if (!stack.isEmpty()) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            settle();
        }
    }

    public void launch(Class<? extends Activity> screen) {
        // setup() runs create, start and resume. Window focus is then given, as a shown screen has
        // it.
        stack.add(Robolectric.buildActivity(screen).setup().windowFocusChanged(true));
        settle();
    }

    /** Opens a screen by its class, as another app or the system could. */
    public void open(Class<? extends Activity> screen) {
        activity().startActivity(new Intent(activity(), screen));
        settle();
    }

    /** The user shakes the phone: two accelerometer readings 100 ms apart, far from each other. */
    public void shake() throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // 0 then 40 on each axis gives a change of about 69.3 over about 100 ms. ShakeListener
        // reports that as about 6900.
        for (float g : new float[]{0, 40}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{g, g, g}).build());
            // A real sleep, because ShakeListener times readings by the wall clock. 100 ms also
            // clears its 70 ms gap.
            Thread.sleep(100);
        }
        settle();
    }

    public Activity activity() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("the app has closed");
        }
        return stack.get(stack.size() - 1).get();
    }

    /** The dialogs on the screen, the top one first: those of the top activity, as its context tells. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // A dialog's context may be wrapped. Unwrapping it to the activity lets it be matched
            // with the top screen.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // Adding at the front reverses the shown order, so the latest dialog comes first. A
            // dialog shown twice is listed once.
            if (d.isShowing() && !showing.contains(d) && !stack.isEmpty() && c == activity()) {
                showing.add(0, d);
            }
        }
        return showing;
    }

    /** Taps the view with this id, or its n-th child (the n-th row of a list). */
    public void tap(String id, int n) {
        View v = find(id);
        // n below 0 taps the view itself.
        if (n < 0) {
            v.performClick();
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            // n counts from the list's first row, but children exist only for rows on screen, so n
            // is offset by the first visible position.
            list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        } else {
            ((ViewGroup) v).getChildAt(n).performClick();
        }
        settle();
    }

    /** A finger down and up at this point of the view, given as fractions of its width and height. */
    public void touch(String id, float fx, float fy) {
        View v = find(id);
        // Coordinates are relative to the view, as its own dispatchTouchEvent expects.
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    /** The back key, down and up, to the top dialog when one shows, else to the top screen. */
    public void back() {
        Activity top = activity();
        List<Dialog> shown = dialogs();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both events carry the same time, as one press.
            KeyEvent key = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0);
            // A showing dialog takes the key rather than the screen beneath it, so back closes the
            // dialog first.
            if (shown.isEmpty()) {
                top.dispatchKeyEvent(key);
            } else {
                shown.get(0).dispatchKeyEvent(key);
            }
        }
        settle();
    }

    /** Lets the app's threads and timers run for this long. */
    public void waitFor(double seconds) throws InterruptedException {
        // The wall clock bounds the wait so that background threads really run. The main looper
        // advances 50 ms per step to keep timers in step.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
        settle();
    }

    /**
     * Waits until the screen shows this text, then a second more, as a user reading it would (the
     * app drops a frame it is asked to send while another is on its way); false when the text did
     * not come within the seconds given.
     */
    public boolean waitForText(String text, double seconds) throws InterruptedException {
        // Checks every 0.1 s. For example, 3 seconds gives 30 checks, then one last look.
        for (int i = 0; i < seconds * 10; i++) {
            if (screen().contains(text)) {
                waitFor(1);
                return true;
            }
            waitFor(0.1);
        }
        return screen().contains(text);
    }

    /** Writes a picture of the screen. */
    public void shot(String file) throws IOException {
        View v = activity().getWindow().getDecorView();
        // Laid out at a fixed 480×800, so every picture has the same size.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Drawn bottom dialog first, so the top one ends up over the others. Each is at most 440
        // wide and centred.
        for (int i = dialogs().size() - 1; i >= 0; i--) {
            View dv = dialogs().get(i).getWindow().getDecorView();
            dv.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            Canvas c = new Canvas(b);
            c.translate((480 - dv.getMeasuredWidth()) / 2f, (800 - dv.getMeasuredHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The screen's name, its visible texts, then the dialog's and the latest toast's. */
    public String screen() {
        if (stack.isEmpty()) {
            return "[the app has closed]";
        }
        StringBuilder s = new StringBuilder("[" + activity().getClass().getSimpleName() + "]");
        texts(activity().getWindow().getDecorView(), s);
        for (Dialog d : dialogs()) {
            s.append("\n[dialog]");
            texts(d.getWindow().getDecorView(), s);
        }
        if (external != null) {
            s.append("\n[opens] ").append(external.getAction()).append(' ').append(external.getData());
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast that seen() has already marked is left out.
        if (toast != null && toast != lastToast) {
            s.append("\n[toast] ").append(ShadowToast.getTextOfLatestToast());
        }
        return s.toString();
    }

    /** Marks the latest toast as seen, so that screen() shows only newer ones. */
    public void seen() {
        lastToast = ShadowToast.getLatestToast();
        external = null;
    }

    private void texts(View v, StringBuilder s) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Line breaks become spaces, so each text stays on one line.
            s.append("\n  ").append(((TextView) v).getText().toString().replace("\n", " "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /**
     * Finds a view by its id's name, in the dialogs first; the app's ids, then the platform's.
     * "id/2/1" is that view's child 2, then its child 1, for views the app knows by position.
     */
    public View find(String path) {
        String[] steps = path.split("/");
        View v = find1(steps[0]);
        for (int i = 1; i < steps.length; i++) {
            // A step past a view that is not a ViewGroup throws ClassCastException.
            v = ((ViewGroup) v).getChildAt(Integer.parseInt(steps[i]));
        }
        return v;
    }

    private View find1(String id) {
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        // 0 means the app has no id of that name, so the platform's ids, as used in dialogs, are
        // tried next.
        if (res == 0) {
            res = app.getResources().getIdentifier(id, "id", "android");
        }
        View v = null;
        for (Dialog d : dialogs()) {
            // Keeps the first match, which is the top dialog's.
            v = v == null ? d.findViewById(res) : v;
        }
        if (v == null) {
            v = activity().findViewById(res);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + id + " on " + screen());
        }
        return v;
    }

    private void settle() {
        // Runs what is queued on the main looper, then follows any activity change that caused.
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Moves to the activity the app started, or back to the one below a finished one; the last one closes the app. */
    private void follow() {
        // Repeats until nothing moves, because an activity being created may start or finish
        // another.
        for (boolean moved = true; moved && !stack.isEmpty(); ) {
            moved = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            // An intent with no component goes outside the app, such as a web link. It is only
            // recorded for screen().
            if (next != null && next.getComponent() == null) {
                external = next;
                moved = true;
            } else if (next != null) {
                top.pause();
                // An activity that finished while starting the next is destroyed and dropped.
                // Otherwise it stays stopped below.
                if (top.get().isFinishing()) {
                    top.stop().destroy();
                    stack.remove(top);
                } else {
                    top.stop();
                }
                stack.add(Robolectric.buildActivity(activityClass(next), next).setup().windowFocusChanged(true));
                moved = true;
            } else if (top.get().isFinishing()) {
                top.pause().stop().destroy();
                stack.remove(top);
                if (!stack.isEmpty()) {
                    // The activity below comes back through restart, start and resume, as after
                    // the back key.
                    stack.get(stack.size() - 1).restart().start().resume().windowFocusChanged(true);
                }
                moved = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's component name, which only explicit intents
            // reaching here carry.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
