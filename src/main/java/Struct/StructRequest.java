/*
 * Holds a hub request: six integer fields under state.reported, beside clientToken and length,
 * each 0 until set.
 */
package Struct;

public class StructRequest {
    public String clientToken;
    public State state;
    public String length;
    public static class State
    {
        public Reported reported;
        public static class Reported
        {
            public int hub_pw;
            public int hub_cmd;
            public int hub_rssi;
            public int hub_superreset;
            public int hub_scandevicelist;
            public int hub_name;
        }
    }
}
