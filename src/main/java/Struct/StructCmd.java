/*
 * Public-field holder for a command message: a clientToken and a length string at the top, with
 * every setting carried in state.reported. It has no methods, so nothing here checks ranges or
 * fills defaults; unset ints read as 0 and unset strings as null.
 */
package Struct;

public class StructCmd {
    public String clientToken;
    public State state;
    public String length;

    public static class State
    {
        public Reported reported;
        public static class Reported
        {
            public String timer_currenttime;
            public int timer_on;
            public int device_on;
            public String timer_start;
            public String timerzone;
            public String timer_stop;
            public String color_rgb;
            public String colorwheel_xy;
            public int colorbrightness_x;
            public int volume;
            public int music_cmd;
            public int music_song;
            public int music_mode;
            public int colorwhite_x;
            public String lightshow;
            public int cmd;
            public String change;
            public String music_order;
            public int volume_x;
            public int bt_on;
        }
    }
}
