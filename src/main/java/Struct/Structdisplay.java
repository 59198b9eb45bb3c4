/*
 * Holds the app's single shared copy of a lighting hub's state: the light show, the RGB color and
 * color-control positions, music playback, the on/off timer, the switches, and the list of grouped
 * devices. Data comes in through three parsers. UploadHubStatus reads a fixed-offset hex status
 * string, UploadAwsStatus reads a StructCmd report, and the UploadHubGroup methods decode device
 * records into devices_list or a StructHubGroup. UploadAwsStatusApp goes the other way and packs
 * the current fields, the phone clock and its timezone into a new StructCmd. Between these calls,
 * screens read and change the same fields through getters and setters. songList and hubGroup are
 * swapped for new objects on each parse.
 */
package Struct;

import Utility.LOG;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TimeZone;

import galvaria.orchestraoflights.R;

public class Structdisplay {
    //region All Variable
    public static Structdisplay structdisplay;
    /**
     * Set through setActivity. getRecoverList opens its file through this Activity, so it must be
     * set before that call; otherwise the call falls into its catch and returns the untouched
     * 200-byte buffer.
     */
    private Activity activity;
    private int color_wheel_x;
    private int color_wheel_y;
    private int color_brightness_bar_x;
    private int color_brightness_bar_y;
    private int color_white_bar_x;
    private int color_white_bar_y;
    private int Volume_x_present;
    private int Volume_x;
    private int hub_status;
    private int hub_song_loop;
    private int hub_song_status;
    private int hub_song;
    /**
     * Starting volume until a status string or report overwrites it.
     */
    private int hub_song_volume = 30;
    private int hub_theme;
    private int hub_effect;
    private String effectMode;
    /**
     * Timer defaults of 5:00 to 9:00 hold only until a parse. When a parse meets an invalid time
     * it falls back to 17:00 and 21:00 instead.
     */
    private int hub_timer_start_hour = 5;
    private int hub_timer_start_min;
    private int hub_timer_end_hour = 9;
    private int hub_timer_end_min;
    private int hub_time_hour;
    private int hub_time_min;
    private int hub_time_zone;
    private int hub_time_zone_hour;
    private int hub_time_zone_min;
    private int widthPixels;
    private int heightPixels;
    private Activity nowActivity;
    private Activity preActivity;
    private float xdpi;
    private float ydpi;
    private double inch;
    private boolean hub_timer_status = false;
    private boolean hub_bluetooth_status = false;
    private int green;
    private int red;
    private boolean color_white_bool;
    private int blue;
    private ArrayList<String> devices_list;
    /**
     * Starts empty. Each parse swaps in a new list that holds only entries below 255, and
     * getLinkList pads it back out to six slots with 255.
     */
    private LinkedList<Integer> songList = new LinkedList<>();
    private double nowPage;
    private static Toast toast;
    /**
     * Empty until the hub reports a version. IsNewHubVer treats the empty string as an old hub.
     */
    private String hub_ver = "";
    private int hub_2_4_G_ver = 0;
    private StructHubGroup hubGroup;
    private int device_on;
    private int bluetooth_on;
    /**
     * Device type codes in menu order. The position that searchArray finds here is used as the
     * index into menu_device_name, so that array must follow this order. There are 41 codes: 0 to
     * 14 at positions 0 to 14, and 128 to 153 at positions 15 to 40. For example, code 130 maps to
     * menu entry 17.
     */
    private int[] DEVICES_NUM = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 128, 129, 130, 131, 132, 133, 134,
            135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};

    public static Toast getToast() {
        return toast;
    }

    public int getVolume_x_present() {
        return Volume_x_present;
    }

    public void setVolume_x_present(int strip_x_present) {
        this.Volume_x_present = strip_x_present;
    }

    public int getVolume_x() {
        return Volume_x;
    }

    public void setVolume_x(int strip_x) {
        this.Volume_x = strip_x;
    }

    public int getHub_status() {
        return hub_status;
    }

    public void setColor_brightness_bar_x(int color_brightness_bar_x) {
        this.color_brightness_bar_x = color_brightness_bar_x;
    }

    public int getColor_brightness_bar_x() {
        return color_brightness_bar_x;
    }

    public int getColor_brightness_bar_y() {
        return color_brightness_bar_y;
    }

    public int getColor_wheel_x() {
        return color_wheel_x;
    }

    public int getColor_wheel_y() {
        return color_wheel_y;
    }

    public int getColor_white_bar_x() {
        return color_white_bar_x;
    }

    public int getColor_white_bar_y() {
        return color_white_bar_y;
    }

    public void setColor_brightness_bar_y(int color_brightness_bar_y) {
        this.color_brightness_bar_y = color_brightness_bar_y;
    }

    public void setColor_wheel_x(int color_wheel_x) {
        this.color_wheel_x = color_wheel_x;
    }

    public void setColor_wheel_y(int color_wheel_y) {
        this.color_wheel_y = color_wheel_y;
    }

    public void setColor_white_bar_x(int color_white_bar_x) {
        this.color_white_bar_x = color_white_bar_x;
    }

    public void setColor_white_bar_y(int color_white_bar_y) {
        this.color_white_bar_y = color_white_bar_y;
    }

    public void setColor_white_bool(boolean color_white_bool) {
        this.color_white_bool = color_white_bool;
    }

    private int preColor_holidays_theme = 0;
    private int preColor_holidays_effect = 0;
    private int preColor_color_theme = 0;
    private int preColor_color_effect = 0;

    public int getPreColor_color_effect() {
        return preColor_color_effect;
    }

    public int getPreColor_color_theme() {
        return preColor_color_theme;
    }

    public int getPreColor_holidays_effect() {
        return preColor_holidays_effect;
    }

    public int getPreColor_holidays_theme() {
        return preColor_holidays_theme;
    }

    public void setPreColor_color_effect(int preColor_color_effect) {
        this.preColor_color_effect = preColor_color_effect;
    }

    public void setPreColor_color_theme(int preColor_color_theme) {
        this.preColor_color_theme = preColor_color_theme;
    }

    public void setPreColor_holidays_effect(int preColor_holidays_effect) {
        this.preColor_holidays_effect = preColor_holidays_effect;
    }

    public void setPreColor_holidays_theme(int preColor_holidays_theme) {
        this.preColor_holidays_theme = preColor_holidays_theme;
    }

    public String getHub_ver() {
        return hub_ver;
    }

    public void setHub_ver(String hub_ver) {
        this.hub_ver = hub_ver;
    }

    public int getHub_2_4_G_ver() {
        return hub_2_4_G_ver;
    }

    public void setHub_2_4_G_ver(int hub_2_4_G_ver) {
        this.hub_2_4_G_ver = hub_2_4_G_ver;
    }

    /**
     * The whole method is synchronized, so the check and the lazy creation run under the class
     * lock. The first call creates the instance, and later calls return that same object until
     * setStructdisplay replaces it.
     */
    public static synchronized Structdisplay getStructdisplay() {
        if (structdisplay == null) {
            synchronized (Structdisplay.class) {
                if (structdisplay == null) {
                    structdisplay = new Structdisplay();
                }
            }
        }
        return structdisplay;
    }

    public double getInch() {
        return inch;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public float getXdpi() {
        return xdpi;
    }

    public float getYdpi() {
        return ydpi;
    }

    public void setHeightPixels(int heightPixels) {
        this.heightPixels = heightPixels;
    }

    public void setInch(double inch) {
        this.inch = inch;
    }

    public static void setStructdisplay(Structdisplay structdisplay) {
        Structdisplay.structdisplay = structdisplay;
    }

    public void setWidthPixels(int widthPixels) {
        this.widthPixels = widthPixels;
    }

    public void setXdpi(float xdpi) {
        this.xdpi = xdpi;
    }

    public void setYdpi(float ydpi) {
        this.ydpi = ydpi;
    }

    //endregion
//*********************************************************************//
    //region Data Structure Get...

    public void initLightShowArray(Context context) {
        // The effect mode starts as the first entry of the string-array resource, and both list
        // positions go back to 0. This resets any selection made earlier.
        effectMode = context.getResources().getStringArray(R.array.effectsarray1)[0];
        theme_position = 0;
        effect_position = 0;

    }
//*********************************************************************//

//*********************************************************************//

    public StructCmd UploadAwsStatusApp(int status, String string) {
        // Builds a fresh report each call, creating its nested State and Reported objects here, so
        // nothing from an earlier report carries over.
        StructCmd structAppReport = new StructCmd();
        structAppReport.state = new StructCmd.State();
        structAppReport.state.reported = new StructCmd.State.Reported();
        StructCmd.State.Reported reported = structAppReport.state.reported;
        reported.cmd = status;
        // The outgoing command is also stored as hub_status, so getHub_status shows what was just
        // sent before any reply arrives.
        hub_status = status;
        reported.change = string;
        reported.music_mode = hub_song_loop;
        reported.music_song = hub_song;
        reported.volume = hub_song_volume;

        // The song status survives only for commands 1 and 5. For any other command it is reported
        // as 0 and stored as 0.
        if ((status == 1) || (status == 5))
            hub_song_status = hub_song_status;
        else
            hub_song_status = 0;

        // The report takes the song status before the remap below. A status of 3 therefore goes
        // out as 3 but is kept locally as 1, which matches how UploadAwsStatus stores an incoming
        // 3.
        reported.music_cmd = hub_song_status;
        if (hub_song_status == 3)
            hub_song_status = 1;
        reported.volume_x = Volume_x_present;
        // Always six comma-separated slots, padded with 255, while songList is non-null.
        reported.music_order = getLinkList();
        // Pairs and triples are joined with commas so that UploadAwsStatus can split them again in
        // the same order. For example, red 255, green 128, blue 0 becomes "255,128,0".
        reported.lightshow = hub_theme + "," + hub_effect;
        reported.color_rgb = red + "," + green + "," + blue;
        reported.colorwheel_xy = color_wheel_x + "," + color_wheel_y;
        reported.colorwhite_x = color_white_bar_x;
        reported.colorbrightness_x = color_brightness_bar_x;

        // The Bluetooth flag stays true only when it was already true and the command is 4 or 5.
        // In every other case it is cleared. The flag is not written into the report.
        if (((status == 4) || (status == 5)) && hub_bluetooth_status)
            hub_bluetooth_status = true;
        else
            hub_bluetooth_status = false;
        // The boolean timer is sent as 1 or 0. UploadAwsStatus treats only 1 as on.
        reported.timer_on = (hub_timer_status) ? 1 : 0;
        // Hours and minutes are not zero-padded. The defaults give "5:0", and UploadAwsStatus
        // splits this on ':' and parses each side without needing padding.
        reported.timer_start = hub_timer_start_hour + ":" + hub_timer_start_min;
        reported.timer_stop = hub_timer_end_hour + ":" + hub_timer_end_min;
        // Both switches go out as the 0 or 1 stored by setBluetoothOn and setDevice_on, or as
        // whatever value was last parsed.
        reported.bt_on = bluetooth_on;
        reported.device_on = device_on;

        //Timezone
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // Only the time of day from the phone clock is sent, formatted as HH:mm:ss.
        Date curDate =  new Date(System.currentTimeMillis()) ;//獲取當前時間
        String nowtime_str = formatter.format(curDate);

        TimeZone t = TimeZone.getDefault();
        // The offset is the default zone's offset at this moment, including daylight saving.
        // Integer division truncates it toward zero, so +5:30 gives 5 and -3:30 gives -3.
        int timeZone = t.getOffset(System.currentTimeMillis())/3600000;
        // The minutes part is derived from the fractional hour. The offset in ms (daylight saving included) is divided by
        // 360000 to give tenths of an hour, the last tenth is kept with %10, and that is
        // multiplied by 6. For example +5:30 is 19800000 ms, which is 55 tenths; 55 % 10 = 5, and
        // 5 * 6 = 30. A +5:45 zone gives 57.5 tenths, so 7.5 * 6 = 45. Negative offsets yield a
        // negative minute value.
        int timeZone_min = (int)((t.getOffset(System.currentTimeMillis())*1.0f/360/1000 %10) *6);
        LOG.i(getTimeStamp() + "UploadAwsStatusApp", "timeZone:" + timeZone + ",timeZone_min:"+ timeZone_min);
        reported.timer_currenttime = nowtime_str;
        // A plus sign is added only for positive hours, since a negative value already carries its
        // minus. +5:30 gives "+5:30", a zero offset gives "0:0", and -3:30 gives "-3:-30" because
        // both parts come out negative.
        reported.timerzone = (timeZone > 0 ? "+" : "") + timeZone + ":" + timeZone_min;

        return structAppReport;
    }


    /**
     * Copies a received report into the fields, reading mostly the same keys that
     * UploadAwsStatusApp writes. The steps without their own try/catch, such as music_order and
     * lightshow, throw on bad text and leave every later field unchanged.
     */
    public void UploadAwsStatus(StructCmd structCmd) {
        StructCmd.State.Reported reported = structCmd.state.reported;

        hub_status = reported.cmd;
        hub_song_loop = reported.music_mode;
        hub_song = reported.music_song;
        hub_song_volume = reported.volume;

        // A music command of 3 is stored as 1. Every other value is stored as it is.
        if (reported.music_cmd == 3)
            hub_song_status = 1;
        else
            hub_song_status = reported.music_cmd;
        Volume_x_present = reported.volume_x;

        device_on = reported.device_on;

        // The old list is dropped here and a new one is built below. If this step throws, the
        // error is only logged.
        try {
            songList.clear();
            songList = null;
        } catch (Exception e) {
            LOG.e(getTimeStamp() + "Structdisplay_UploadAwsStatus_SongList ", "Crash\n" + e.getMessage());
        }

        // Song order is comma-separated. Tokens of 255 or more are padding and are dropped, so
        // "3,7,255,255,255,255" yields [3, 7]. A token that is not a number throws
        // NumberFormatException, which is not caught here.
        StringTokenizer token = new StringTokenizer(reported.music_order, ",");
        songList = new LinkedList<>();
        int i = 0;
        while (token.hasMoreTokens()) {
            String tmp = token.nextToken();
            int num = Integer.valueOf(tmp);
            LOG.i("Song link", "\n" + i + " = " + num);
            if (num < 255)
                songList.add(num);
            i++;
        }
        showLinkList();

        // Lightshow must hold "theme,effect". A missing token throws NoSuchElementException and
        // stops the rest of the update.
        StringTokenizer token1 = new StringTokenizer(reported.lightshow, ",");
        hub_theme = Integer.valueOf(token1.nextToken());
        hub_effect = Integer.valueOf(token1.nextToken());

        // If any of the three parts fails, all three become 0, including the ones already parsed.
        StringTokenizer token2 = new StringTokenizer(reported.color_rgb, ",");
        try {
            red = Integer.valueOf(token2.nextToken());
            green = Integer.valueOf(token2.nextToken());
            blue = Integer.valueOf(token2.nextToken());
        } catch (Exception e) {
            red = green = blue = 0;
        }

        // Wheel coordinates fall back to 0,0 together when either part is missing or not a number.
        StringTokenizer token3 = new StringTokenizer(reported.colorwheel_xy, ",");
        try {
            color_wheel_x = Integer.valueOf(token3.nextToken());
            color_wheel_y = Integer.valueOf(token3.nextToken());
        } catch (Exception e) {
            color_wheel_x = color_wheel_y = 0;
        }

        color_white_bar_x = reported.colorwhite_x;
        color_brightness_bar_x = reported.colorbrightness_x;

        bluetooth_on = reported.bt_on;

        // Only exactly 1 turns the timer on. Any other number turns it off.
        hub_timer_status = reported.timer_on == 1;

        // Start time is "H:M". An hour above 23 becomes 17, a minute above 59 becomes 0, and text
        // that cannot be parsed gives 17:00. For example, "25:70" is stored as 17:0.
        StringTokenizer token4 = new StringTokenizer(reported.timer_start, ":");
        try {
            hub_timer_start_hour = Integer.valueOf(token4.nextToken());
            hub_timer_start_min = Integer.valueOf(token4.nextToken());

            if (hub_timer_start_hour > 23)
                hub_timer_start_hour = 17;
            if (hub_timer_start_min > 59)
                hub_timer_start_min = 0;
        } catch (Exception e) {
            hub_timer_start_hour = 17;
            hub_timer_start_min = 0;
        }

        // Same rule for the stop time, with a fallback hour of 21. For example, "30:15" becomes
        // 21:15.
        StringTokenizer token5 = new StringTokenizer(reported.timer_stop, ":");
        try {
            hub_timer_end_hour = Integer.valueOf(token5.nextToken());
            hub_timer_end_min = Integer.valueOf(token5.nextToken());

            if (hub_timer_end_hour > 23)
                hub_timer_end_hour = 21;
            if (hub_timer_end_min > 59)
                hub_timer_end_min = 0;
        } catch (Exception e) {
            hub_timer_end_hour = 21;
            hub_timer_end_min = 0;
        }

        LOG.d( "aws_toString", aws_toString());

    }

    /**
     * Multi-line debug dump of the fields that UploadAwsStatus fills, logged at the end of that
     * method.
     */
    public String aws_toString() {
        return "Structdisplay{" +
                "\nVolume_x=" + Volume_x +
                "\n, color_wheel_x=" + color_wheel_x +
                "\n, color_wheel_y=" + color_wheel_y +
                "\n, color_brightness_bar_x=" + color_brightness_bar_x +
                "\n, color_white_bar_x=" + color_white_bar_x +
                "\n, hub_status=" + hub_status +
                "\n, hub_song_loop=" + hub_song_loop +
                "\n, hub_song_status=" + hub_song_status +
                "\n, hub_song=" + hub_song +
                "\n, hub_song_volume=" + hub_song_volume +
                "\n, hub_timer_start_hour=" + hub_timer_start_hour +
                "\n, hub_timer_start_min=" + hub_timer_start_min +
                "\n, hub_timer_end_hour=" + hub_timer_end_hour +
                "\n, hub_timer_end_min=" + hub_timer_end_min +
                "\n, r=" + red +
                "\n, g=" + green +
                "\n, b=" + blue +
                "\n, hub_theme=" + hub_theme +
                "\n, hub_effect=" + hub_effect +
                "\n, hub_timer_status=" + hub_timer_status +
                "\n, hub_bluetooth_status=" + hub_bluetooth_status +
                "\n, device_on=" + device_on +
                "\n}";
    }

    @Override
    public String toString() {
        // Single-line dump used after UploadHubStatus. It also covers the hub clock and the white
        // flag, which aws_toString leaves out.
        return "Structdisplay{" +
                "theme_position=" + hub_theme +
                ", effect_position=" + hub_effect +
                ", hub_status=" + hub_status +
                ", hub_song_loop=" + hub_song_loop +
                ", hub_song_status=" + hub_song_status +
                ", hub_song=" + hub_song +
                ", hub_song_volume=" + hub_song_volume +
                ",hub_song_x_present=" + Volume_x_present +
                ", hub_timer_start_hour=" + hub_timer_start_hour +
                ", hub_timer_start_min=" + hub_timer_start_min +
                ", hub_timer_end_hour=" + hub_timer_end_hour +
                ", hub_timer_end_min=" + hub_timer_end_min +
                ", hub_time_hour=" + hub_time_hour +
                ", hub_time_min=" + hub_time_min +
                ", r=" + red +
                ", g=" + green +
                ", b=" + blue +
                ", hub_timer_status=" + hub_timer_status +
                ", color_white_bool=" + color_white_bool +
                ", color_wheel_x=" + color_wheel_x +
                "\n, color_wheel_y=" + color_wheel_y +
                "\n, color_brightness_bar_x=" + color_brightness_bar_x +
                "\n, color_white_bar_x=" + color_white_bar_x +
                "\n}";
    }

    /**
     * Logs each queued song. Any exception is ignored, because this is for logging only.
     */
    private void showLinkList() {
        try {
            if (null != songList && !songList.isEmpty()) {
                for (int index = 0; index < songList.size(); index++) {
                    LOG.i(getTimeStamp() + "Song List", (int) songList.get(index) + " ");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Always produces six slots: real entries first, then 255 for each empty slot, with commas
     * between and none at the end. [3, 7] gives "3,7,255,255,255,255". Entries after the sixth are
     * left out, and a null list gives an empty string.
     */
    private String getLinkList() {
        String str = new String();
        if (null != songList) {
            for (int index = 0; index < 6; index++) {
                if (index < songList.size()) {
                    str = str.concat((index == 5) ? songList.get(index) + "" : songList.get(index) + ",");
                } else {
                    str = str.concat((index == 5) ? "255" : "255,");
                }
            }
        }
        return str;
    }

    /**
     * Decodes a fixed-layout status string made of two-character fields. Offsets 46 to 51 are not
     * read, so the string must be at least 62 characters long or substring throws.
     */
    public void UploadHubStatus(String str) {
        LOG.i(getTimeStamp() + "Structdisplay", "str:" + str);
        // The first three fields are parsed as decimal, without a radix, so "0A" there would
        // throw. From offset 6 on, every field is hexadecimal.
        hub_status = Integer.valueOf(str.substring(0, 2));
        hub_song_loop = Integer.valueOf(str.substring(2, 4));
        hub_song_status = Integer.valueOf(str.substring(4, 6));
        // Song and volume are hex bytes. For example, "1E" gives a volume of 30.
        hub_song = Integer.valueOf(str.substring(6, 8), 16);
        hub_song_volume = Integer.valueOf(str.substring(8, 10), 16);
        try {
            songList.clear();
            songList = null;
        } catch (Exception e) {
            LOG.e(getTimeStamp() + "Structdisplay", "Crash\n" + e.getMessage());
        }
        songList = new LinkedList<>();
        // Six hex song slots sit at offsets 10 to 21. "FF" (255) marks an empty slot and is
        // skipped. A slot that cannot be parsed is logged and skipped, and the loop moves on to
        // the next one.
        int index = 10;
        while (index < 22) {
            try {
                int num = Integer.valueOf(str.substring(index, index + 2), 16);
                LOG.i("link", str.substring(index, index + 2) + " = " + num);
                if (num < 255)
                    songList.add(num);
            } catch (Exception e) {
                LOG.e(getTimeStamp() + "Structdisplay", "UploadHubStatus add Crash\n" + e.getMessage());
            }
            index = index + 2;
        }
        showLinkList();
        // Theme and effect are at 22 to 25, and red, green and blue are at 26 to 31, each as one
        // hex byte. For example, "FF8000" gives 255, 128, 0.
        hub_theme = Integer.valueOf(str.substring(22, 24), 16);
        hub_effect = Integer.valueOf(str.substring(24, 26), 16);

        red = Integer.valueOf(str.substring(26, 28), 16);
        green = Integer.valueOf(str.substring(28, 30), 16);
        blue = Integer.valueOf(str.substring(30, 32), 16);

        try {
            // A decimal field where any non-zero value means on. If it cannot be parsed, the timer
            // is treated as off.
            hub_timer_status = Integer.valueOf(str.substring(32, 34)) != 0;
        } catch (Exception e) {
            hub_timer_status = false;
        }
        // Same limits as UploadAwsStatus. "18" is 24 in hex, which is above 23, so the start hour
        // becomes 17. An end minute of "3C" (60) becomes 0.
        hub_timer_start_hour = Integer.valueOf(str.substring(34, 36), 16) > 23 ? 17 : Integer.valueOf(str.substring(34, 36), 16);
        hub_timer_start_min = Integer.valueOf(str.substring(36, 38), 16) > 59 ? 0 : Integer.valueOf(str.substring(36, 38), 16);
        hub_timer_end_hour = Integer.valueOf(str.substring(38, 40), 16) > 23 ? 21 : Integer.valueOf(str.substring(38, 40), 16);
        hub_timer_end_min = Integer.valueOf(str.substring(40, 42), 16) > 59 ? 0 : Integer.valueOf(str.substring(40, 42), 16);
        // The hub's own clock is stored as it arrives, with no range check.
        hub_time_hour = Integer.valueOf(str.substring(42, 44), 16);
        hub_time_min = Integer.valueOf(str.substring(44, 46), 16);
        // The volume bar position at 52 to 53 follows the six unread characters.
        Volume_x_present = Integer.valueOf(str.substring(52, 54), 16);

        // Wheel x and y, the white bar and the brightness bar are each one hex byte at 54 to 61.
        color_wheel_x = Integer.valueOf(str.substring(54, 56), 16);
        color_wheel_y = Integer.valueOf(str.substring(56, 58), 16);
        color_white_bar_x = Integer.valueOf(str.substring(58, 60), 16);
        color_brightness_bar_x = Integer.valueOf(str.substring(60, 62), 16);

        // The two switch bytes at 62 to 65 are optional. A string of 62 characters leaves both at
        // 0, and one of 64 characters fills only device_on.
        try {
            device_on = Integer.valueOf(str.substring(62, 64), 16);
        } catch (Exception e) {
            device_on = 0;
        }

        try {
            bluetooth_on = Integer.valueOf(str.substring(64, 66), 16);
        } catch (Exception e) {
            bluetooth_on = 0;
        }

        LOG.i(getTimeStamp() + "A6", toString());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decodes device_list in 12-character records whose first two hex characters give the device
     * type. It fills devices_list with menu names. The loop stops after device_num records or at
     * the end of the string, whichever comes first.
     */
    public void UploadHubGroupFromStruct(StructDeviceList.StructDeviceListHub stuHub, String[] menu_device_name){
        try {
            // The previous list is discarded. On the first call devices_list is still null, and
            // the resulting exception is ignored.
            devices_list.clear();
            devices_list = null;
        } catch (Exception e) {

        }

        devices_list = new ArrayList<>();
        int devices_count = stuHub.state.reported.device_num;
        ArrayList<String> devices_list_Coding = new ArrayList<>();
        String Coding;
        int DEVICES_s;
        int endIdx;
        LOG.i("Group", "device_count:" + devices_count);
        int startIdx = 0;
        try {
            while (startIdx < devices_count * 12) {

            //Hub_group_list:1a0e284724e0332ed4694b3e3f40
            DEVICES_s = Integer.valueOf(stuHub.state.reported.device_list.substring(startIdx, startIdx + 2), 16);
                endIdx = startIdx + 12;
            Coding = stuHub.state.reported.device_list.substring(startIdx, endIdx);

            // An unknown type code makes searchArray return -1, and menu_device_name[-1] then
            // throws. The catch below logs the error and keeps the names added so far, but
            // printGroup is skipped.
            devices_list.add(menu_device_name[searchArray(DEVICES_NUM, DEVICES_s)]);
                devices_list_Coding.add(Coding);
            startIdx = endIdx;
            if (startIdx >= stuHub.state.reported.device_list.length())
                break;
        }

            // Called only when every record decoded. It logs the names in devices_list.
            printGroup(devices_list_Coding);
        } catch (Exception ioe) {
                LOG.i("UploadHubGroupFromStruct", ioe.getMessage());
        }



    }

    /**
     * Decodes new_device_list in 14-character records into a fresh StructHubGroup. Each light's
     * paired state comes from its own number byte, and the hub-wide hex numbers are carried over
     * from the current group because these records do not hold them.
     */
    public void UploadHubGroupFromStructV2(StructDeviceList.StructDeviceListHub stuHub, String[] menu_device_name){

        // Both numbers stay empty strings when no group has been loaded yet.
        String paired_number = "";
        String unpaired_number = "";
        if (null != hubGroup) {
            paired_number = hubGroup.hex_paired_number;
            unpaired_number = hubGroup.hex_unpaired_number;
        }

        StructHubGroup tmp_hubGroup = new StructHubGroup();

        tmp_hubGroup.hex_paired_number = paired_number;
        tmp_hubGroup.hex_unpaired_number = unpaired_number;

        int unpairedIndex = 0;
        int pairedIndex = 0;
        int startIdx = 0;
        int endIdx = 0;

        // Records are 14 characters here, versus 16 in UploadHubGroupV2; the count comes from
        // device_num, not from the string length.
        int count = stuHub.state.reported.device_num * 14;

        // each record is 14 hex chars: 4 name coding, 8 IMEI, 2 number
        for (startIdx = 0; startIdx < count; startIdx = startIdx + 14) {

            StructHubGroup.Light light = new StructHubGroup.Light();
            endIdx = startIdx + 2;
            String str1 = stuHub.state.reported.new_device_list.substring(startIdx, endIdx);

            String str2 = stuHub.state.reported.new_device_list.substring(endIdx, endIdx + 2);
            endIdx = endIdx + 2;

            // The two-byte type code is stored little-endian, so the bytes are swapped before
            // lookup. For example "8000" is read as 0x0080, which is 128. hex_name_coding keeps
            // the original byte order.
            String str_coding = String.format("%s%s", str2, str1);
            light.hex_name_coding = String.format("%s%s", str1, str2);

            // An unknown type code skips the record entirely. The record is not added or counted,
            // and the end-of-string check below is skipped as well.
            int index = searchArray(DEVICES_NUM, Integer.valueOf(str_coding, 16));
            if (index < 0)
                continue;

            light.name = menu_device_name[index];
            // After the four type characters come eight characters of IMEI and then the
            // two-character number.
            light.IMEI = stuHub.state.reported.new_device_list.substring(endIdx, endIdx + 8);
            endIdx = endIdx + 8;

            light.hex_number = stuHub.state.reported.new_device_list.substring(endIdx, endIdx + 2);

            light.selected = false;
            // Only lowercase "ff" marks a light as unpaired, with state 0. Any other text,
            // including "FF", counts as paired, with state 1.
            if(light.hex_number.equals("ff"))
            {
                light.state = 0;
                unpairedIndex++;
            }else{
                light.state = 1;
                pairedIndex++;
            }
            tmp_hubGroup.pairedList.add(light);

            tmp_hubGroup.allList.add(light);

            if ((startIdx + 14) >= stuHub.state.reported.new_device_list.length())
                break;

        }

        // Counts come from the records that were decoded, not from a header. Records skipped for
        // an unknown code are not counted.
        tmp_hubGroup.paired_count = pairedIndex;
        tmp_hubGroup.unpaired_count = unpairedIndex;



        // The Light objects in allList are the same objects held in pairedList, so the numbered
        // names appear in both lists.
        CheckNameNeedSerialNumber(tmp_hubGroup);

        // The group is built in a temporary and swapped in only here. If a substring runs past the
        // end of the string, it throws before this point and the previous hubGroup stays in place.
        hubGroup = null;
        hubGroup = new StructHubGroup();
        hubGroup.paired_count = tmp_hubGroup.paired_count;
        hubGroup.unpaired_count = tmp_hubGroup.unpaired_count;
        hubGroup.hex_paired_number = tmp_hubGroup.hex_paired_number;
        hubGroup.hex_unpaired_number = tmp_hubGroup.hex_unpaired_number;
        hubGroup.pairedList = tmp_hubGroup.pairedList;
        hubGroup.unpairedList = tmp_hubGroup.unpairedList;
        hubGroup.allList = tmp_hubGroup.allList;

        printGroupV2(hubGroup);
    }

    public StructHubGroup getHubGroup(){
        return hubGroup;
    }

    public void setHubGroup(StructHubGroup struct){
        this.hubGroup = struct;
    }

    /**
     * Logs every name in devices_list.
     */
    private void printGroup(ArrayList<String> IMEI_list) {
        for (String imei : devices_list)
            LOG.i("Group list", "\n" + imei);
    }

    /**
     * Debug log of the group's counts, its hex numbers, every paired and unpaired light, and the
     * total size.
     */
    private void printGroupV2(StructHubGroup mHubGroup) {
        LOG.i("MAYY", "--printGroupV2--");
        LOG.i("MAYY", "paired_count:" + mHubGroup.paired_count);
        LOG.i("MAYY", "unpaired_count:" + mHubGroup.unpaired_count);
        LOG.i("MAYY", "hex_paired_number:" + mHubGroup.hex_paired_number);
        LOG.i("MAYY", "hex_unpaired_number:" + mHubGroup.hex_unpaired_number);

        LOG.i("MAYY", "pairedList size :" + mHubGroup.pairedList.size());
        for(StructHubGroup.Light light : mHubGroup.pairedList){
            LOG.i("MAYY", "hex_name_coding:" + light.hex_name_coding);
            LOG.i("MAYY", "name:" + light.name);
            LOG.i("MAYY", "IMEI:" + light.IMEI);
            LOG.i("MAYY", "hex_number:" + light.hex_number);
            LOG.i("MAYY", "state:" + light.state);
        }

        LOG.i("MAYY", "unpairedList size :" + mHubGroup.unpairedList.size());
        for(StructHubGroup.Light light : mHubGroup.unpairedList){
            LOG.i("MAYY", "hex_name_coding:" + light.hex_name_coding);
            LOG.i("MAYY", "name:" + light.name);
            LOG.i("MAYY", "IMEI:" + light.IMEI);
            LOG.i("MAYY", "hex_number:" + light.hex_number);
            LOG.i("MAYY", "state:" + light.state);
        }

        LOG.i("MAYY", "allList size :" + mHubGroup.allList.size());

        LOG.i("MAYY", "----");

    }

    /**
     * Reads a string whose first hex byte is the device count. Records begin at offset 12 and are
     * spaced 16 characters apart, so they start at 12, 28, 44 and so on. The first 12 characters
     * of each record are kept. The loop also stops once the index reaches the string's end.
     */
    public void UploadHubGroup(String str, String[] menu_device_name) {
        try {
            // The previous list is discarded. A first call meets a null list, and the exception is
            // ignored.
            devices_list.clear();
            devices_list = null;
        } catch (Exception e) {

        }
        devices_list = new ArrayList<>();

        ArrayList<String> devices_list_Coding = new ArrayList<>();
        String Coding;
        int DEVICES_s, index;

        int devices_count = Integer.valueOf(str.substring(0, 2), 16);
        LOG.i("Group", "device_count:" + devices_count);
        index = 12;
        while (index < (devices_count * 17)) {
            //Hub_group_list:1a0e284724e0332ed4694b3e3f40
            DEVICES_s = Integer.valueOf(str.substring(index, index + 2), 16);
            Coding = str.substring(index, index + 12);

            // There is no try here. An unknown type code makes menu_device_name[-1] throw out of
            // this method, leaving devices_list partly filled.
            devices_list.add(menu_device_name[searchArray(DEVICES_NUM, DEVICES_s)]);
            devices_list_Coding.add(Coding);
            index = index + 16;
            if (index >= str.length())
                break;
        }

        printGroup(devices_list_Coding);



    }

    /**
     * Decodes the newer group string. A 12-character header holds the paired count, the unpaired
     * count, and two two-byte numbers. Paired records follow, then unpaired records, each 16
     * characters long.
     */
    public void UploadHubGroupV2(String str, String[] menu_device_name) {

        StructHubGroup tmp_hubGroup = new StructHubGroup();

        int devices_count;
        int paired_count = Integer.valueOf(str.substring(0, 2), 16);
        int unpaired_count = Integer.valueOf(str.substring(2, 4), 16);
        // Each number is its two header bytes joined in order. For example, "01" and "a3" give
        // "01a3".
        String paired_number = String.format("%s%s", str.substring(4, 6), str.substring(6, 8));
        String unpaired_number = String.format("%s%s", str.substring(8, 10), str.substring(10, 12));

        tmp_hubGroup.paired_count = paired_count;
        tmp_hubGroup.unpaired_count = unpaired_count;
        tmp_hubGroup.hex_paired_number = paired_number;
        tmp_hubGroup.hex_unpaired_number = unpaired_number;

        int startIdx = 0;
        int endIdx = 0;

        devices_count = paired_count;

        // each record is 16 hex chars: 4 name coding, 8 IMEI, 2 number
        int devices_end = 12 + (16 * devices_count);

        // Paired records run from 12 to 12 plus 16 times the paired count. With 2 paired and 1
        // unpaired, the paired records start at 12 and 28.
        for (startIdx = 12; startIdx < devices_end; startIdx = startIdx + 16) {

            StructHubGroup.Light light = new StructHubGroup.Light();

            endIdx = startIdx + 2;
            String str1 = str.substring(startIdx, endIdx);
            String str2 = str.substring(endIdx, endIdx + 2);
            endIdx = endIdx + 2;

            String str_coding = String.format("%s%s", str2, str1);
            light.hex_name_coding = String.format("%s%s", str1, str2);

            int index = searchArray(DEVICES_NUM, Integer.valueOf(str_coding, 16));

            // An unknown type code drops the light, but the header counts stored above are left
            // unchanged.
            if (index < 0)
                continue;

            light.name = menu_device_name[index];
            light.IMEI = str.substring(endIdx, endIdx + 8);
            endIdx = endIdx + 8;

            light.hex_number = str.substring(endIdx, endIdx + 2);

            // Every light in this section is marked paired, with state 1.
            light.state = Integer.valueOf("01", 16);
            light.selected = false;

            tmp_hubGroup.pairedList.add(light);
            tmp_hubGroup.allList.add(light);

            // Stops early when the next record would start at or past the end of the string.
            if ((startIdx + 16) >= str.length()) {
                break;
            }
        }

        devices_end = 12 + ((paired_count + unpaired_count) * 16);

        // Unpaired records start right after the paired ones. In the example above, the single
        // unpaired record starts at 44 and the section ends at 60.
        for (startIdx = 12 + (paired_count * 16); startIdx < devices_end; startIdx = startIdx + 16) {

            StructHubGroup.Light light = new StructHubGroup.Light();

            endIdx = startIdx + 2;
            String str1 = str.substring(startIdx, endIdx);
            String str2 = str.substring(endIdx, endIdx + 2);
            endIdx = endIdx + 2;

            String str_coding = String.format("%s%s", str2, str1);
            light.hex_name_coding = String.format("%s%s", str1, str2);

            int index = searchArray(DEVICES_NUM, Integer.valueOf(str_coding, 16));

            if (index < 0)
                continue;

            light.name = menu_device_name[index];
            light.IMEI = str.substring(endIdx, endIdx + 8);
            endIdx = endIdx + 8;

            light.hex_number = str.substring(endIdx, endIdx + 2);

            // Every light in this section is marked unpaired, with state 0.
            light.state = Integer.valueOf("00", 16);
            light.selected = false;

            tmp_hubGroup.unpairedList.add(light);
            tmp_hubGroup.allList.add(light);

            if ((startIdx + 16) >= str.length()) {
                break;
            }
        }

        // Numbers duplicate names across paired and unpaired lights together, since both sit in
        // allList.
        CheckNameNeedSerialNumber(tmp_hubGroup);

        // The group is swapped in only after every record has decoded, so a throwing substring
        // leaves the old hubGroup in place.
        hubGroup = null;
        hubGroup = new StructHubGroup();
        hubGroup.paired_count = tmp_hubGroup.paired_count;
        hubGroup.unpaired_count = tmp_hubGroup.unpaired_count;
        hubGroup.hex_paired_number = tmp_hubGroup.hex_paired_number;
        hubGroup.hex_unpaired_number = tmp_hubGroup.hex_unpaired_number;
        hubGroup.pairedList = tmp_hubGroup.pairedList;
        hubGroup.unpairedList = tmp_hubGroup.unpairedList;
        hubGroup.allList  = tmp_hubGroup.allList;

        printGroupV2(hubGroup);

    }

    // Appends a serial number to lights that share the same name
    private void CheckNameNeedSerialNumber(StructHubGroup temp_hubGroup) {

        // Fewer than two lights cannot contain a duplicate, so nothing is renamed.
        if (temp_hubGroup.allList.size() < 2)
            return;

        int startIdx = 0;
        int endIdx = 0;

        startIdx = 0;
        // The name is captured before any renaming, so matches are made on the original name. The
        // first match renames both the base light and the matching light. Three lights named
        // "Bulb" become "Bulb 1", "Bulb 2" and "Bulb 3", and the later passes then compare "Bulb
        // 2" and "Bulb 3", which no longer match anything. This is quadratic in the list size.
        while(startIdx < temp_hubGroup.allList.size()) {
            String name = temp_hubGroup.allList.get(startIdx).name;
            StructHubGroup.Light light = temp_hubGroup.allList.get(startIdx);

            endIdx = startIdx + 1;
            int index = 1;
            while(endIdx < temp_hubGroup.allList.size()) {
                if (name.equals(temp_hubGroup.allList.get(endIdx).name)) {
                    if (index == 1) {
                        String str_name = String.format("%s %d", temp_hubGroup.allList.get(startIdx).name, index);
                        temp_hubGroup.allList.get(startIdx).name = str_name;
                        index++;
                    }
                    String str_name = String.format("%s %d", temp_hubGroup.allList.get(endIdx).name, index);
                    temp_hubGroup.allList.get(endIdx).name = str_name;
                    index++;
                }
                endIdx++;

            }
            startIdx = startIdx + 1;
        }
    }

    /**
     * Linear search that returns the position of the first match, or -1 if there is none. The
     * index is raised before each comparison, so the first element reports 0.
     */
    private int searchArray(int[] data, int target) {
        int index = -1;
        for (int temp : data) {
            index++;
            if (temp == target)
                return index;
        }
        return -1;
    }

    /**
     * One read of up to 200 bytes from the app-private file "device_list". The buffer is trimmed
     * to the number of bytes read. An empty file or a failed open returns the full 200-byte buffer
     * of zeros, and bytes past what that single read returns are not included.
     */
    public byte[] getRecoverList() {
        byte[] recover = new byte[200];
        try {
            FileInputStream inStream = activity.openFileInput("device_list");
            int temp_length = inStream.read(recover);
            if (temp_length > -1) {
                byte[] byte_temp = new byte[temp_length];
                for (int i = 0; i < temp_length; i++)
                    byte_temp[i] = recover[i];
                recover = byte_temp;
            }
            inStream.close();

        } catch (Exception e) {
            LOG.e(getTimeStamp() + "Structdisplay", "Crash\n" + e.getMessage());
        }
        return recover;
    }
    //endregion

    //region Getter / Setter Method
    public ArrayList<String> getDevices_list() {
        return devices_list;
    }

    /**
     * Stored and returned as it is. None of the parsers or reports in this class touch it.
     */
    public int getTheme_mode() {
        return theme_mode;
    }

    public void setTheme_mode(int theme_mode) {
        this.theme_mode = theme_mode;
    }

    private int theme_mode;

    /***
     * All about LightShow
     */
    public int getHub_effect() {
        return hub_effect;
    }

    public int getHub_theme() {
        return hub_theme;
    }

    public void setHub_effect(int hub_effect) {
        this.hub_effect = hub_effect;
    }

    public void setHub_theme(int hub_theme) {
        this.hub_theme = hub_theme;
    }

    public int getEffect_position() {
        return effect_position;
    }

    public int getTheme_position() {
        return theme_position;
    }

    /**
     * Positions in the theme and effect lists. initLightShowArray resets both to 0, and they are
     * kept apart from hub_theme and hub_effect.
     */
    private int theme_position;
    private int effect_position;

    public String getEffectMode() {
        return effectMode;
    }

    public void setEffect_position(int effect_position) {
        this.effect_position = effect_position;
    }

    public void setEffectMode(String effectMode) {
        this.effectMode = effectMode;
    }

    public void setTheme_position(int theme_position) {
        this.theme_position = theme_position;
    }

    /***
     * All about Song
     */
    public LinkedList<Integer> getSongList() {
        // Returns the live list, so changes made by the caller show up in the next getLinkList. A
        // later parse swaps in a new list, which the caller's reference does not follow.
        return songList;
    }

    public int getHub_song() {
        return hub_song;
    }

    public int getHub_song_loop() {
        return hub_song_loop;
    }

    public int getHub_song_status() {
        return hub_song_status;
    }

    public int getHub_song_volume() {
        return hub_song_volume;
    }

    public void setHub_song(int hub_song) {
        this.hub_song = hub_song;
    }

    public void setHub_song_loop(int hub_song_loop) {
        this.hub_song_loop = hub_song_loop;
    }

    public void setHub_song_status(int hub_song_status) {
        this.hub_song_status = hub_song_status;
    }

    public void setHub_song_volume(int hub_song_volume) {
        this.hub_song_volume = hub_song_volume;
    }

    public void setHub_status(int hub_status) {
        this.hub_status = hub_status;
    }

    /***
     * All about Timer
     */
    public int getHub_timer_start_hour() {
        return hub_timer_start_hour;
    }

    public int getHub_timer_end_hour() {
        return hub_timer_end_hour;
    }

    public int getHub_timer_start_min() {
        return hub_timer_start_min;
    }

    /**
     * Prefix for log tags, with millisecond precision and a trailing space.
     */
    public static String getTimeStamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
        Date curDate =  new Date(System.currentTimeMillis()) ;//獲取當前時間
        return formatter.format(curDate) + " ";
    }

    public int getHub_timer_end_min() {
        return hub_timer_end_min;
    }

    public void setHub_timer_end_hour(int hub_timer_end_hour) {
        this.hub_timer_end_hour = hub_timer_end_hour;
    }

    public void setHub_timer_start_hour(int hub_timer_start_hour) {
        this.hub_timer_start_hour = hub_timer_start_hour;
    }

    public void setHub_timer_start_min(int hub_timer_start_min) {
        this.hub_timer_start_min = hub_timer_start_min;
    }

    /**
     * All about current time
     */
    public int getHub_time_hour() {
        return hub_time_hour;
    }

    public void setHub_timer_end_min(int hub_timer_end_min) {
        this.hub_timer_end_min = hub_timer_end_min;
    }

    public void setHub_time_hour(int hub_time_hour) {
        this.hub_time_hour = hub_time_hour;
    }

    /***
     * All about Timer/Color/Hub
     */

    public boolean isColor_white_bool() {
        return color_white_bool;
    }

    public boolean isHub_timer_status() {
        return hub_timer_status;
    }

    public int getHub_time_min() {
        return hub_time_min;
    }

    public int getHub_time_zone() {
        return hub_time_zone;
    }

    public int getHub_time_zone_hour() {
        return hub_time_zone_hour;
    }

    public int getHub_time_zone_min() {
        return hub_time_zone_min;
    }

    public void setHub_time_min(int hub_time_min) {
        this.hub_time_min = hub_time_min;
    }

    public void setHub_time_zone(int hub_time_zone) {
        this.hub_time_zone = hub_time_zone;
    }

    public void setHub_time_zone_hour(int hub_time_zone_hour) {
        this.hub_time_zone_hour = hub_time_zone_hour;
    }

    public void setHub_time_zone_min(int hub_time_zone_min) {
        this.hub_time_zone_min = hub_time_zone_min;
    }

    public void setHub_timer_status(boolean hub_timer_status) {
        this.hub_timer_status = hub_timer_status;
    }

    /***
     * All about RGB color
     */
    public int getB() {
        return blue;
    }

    public int getG() {
        return green;
    }

    public int getR() {
        return red;
    }

    public void setG(int g) {
        this.green = g;
    }

    public void setR(int r) {
        this.red = r;
    }

    public void setB(int b) {
        this.blue = b;

    }

    public boolean isHub_bluetooth_status() {
        return hub_bluetooth_status;
    }

    public void setHub_bluetooth_status(boolean hub_bluetooth_status) {
        this.hub_bluetooth_status = hub_bluetooth_status;
    }

    public Boolean getBluetoothOn() {
        // Only a stored 1 means on. This matters after parsing, where the byte can hold other
        // values.
        return bluetooth_on == 1;
    }

    public void setBluetoothOn(boolean bluetooth_on) {
        // Stored as 1 or 0, which UploadAwsStatusApp sends as bt_on.
        this.bluetooth_on = bluetooth_on ? 1 : 0;
    }

    public Boolean getDevice_on() {
        // Same rule as getBluetoothOn: only 1 counts as on.
        return device_on == 1;
    }

    public void setDevice_on(boolean device_on) {
        // Stored as 1 or 0, which UploadAwsStatusApp sends as device_on.
        this.device_on = device_on ? 1 : 0;
    }

    public boolean isNewHubVer(){
        return IsNewHubVer();
    }

    private boolean IsNewHubVer() {
        // Reads the version through the static instance rather than this.
        String str_hub_ver = structdisplay.getHub_ver();
        // Before the hub has reported its version it does not count as new.
        if (str_hub_ver.isEmpty())
            return false;
        String compare_ver = "";
        // Each dotted part is parsed as decimal, so text that is not a number throws
        // NumberFormatException to the caller.
        for (String part : str_hub_ver.split("\\."))
            compare_ver = compare_ver.concat(String.format("%02x", Integer.parseInt(part)));
        // Each dotted part becomes one byte of two hex digits before the digits are read as hex.
        // For example "3.2.3" becomes "030203", which is greater than 030202, so the hub counts as
        // new; "3.2.2" is equal to it and does not, and "3.10.0" becomes "030a00".
        if (Integer.valueOf(compare_ver, 16) > Integer.valueOf("030202", 16))
            return true;
        else
            return false;
    }

    public double getNowPage() {
        return nowPage;
    }

    public Activity getNowActivity() {
        return nowActivity;
    }

    /**
     * The page number and its Activity are set together, so getNowPage and getNowActivity always
     * describe the same screen.
     */
    public void setNowPage(double nowPage, Activity activity) {
        this.nowPage = nowPage;
        nowActivity=activity;
    }

    private double prePage;

    public double getPrePage() {
        return prePage;
    }

    public Activity getPreActivity() {
        return preActivity;
    }

    /**
     * Same pairing for the previous screen. The caller chooses when to move the current values
     * here.
     */
    public void setPrePage(double prePage,Activity activity) {
        this.prePage = prePage;
        this.preActivity=activity;
    }
    //endregion

}
