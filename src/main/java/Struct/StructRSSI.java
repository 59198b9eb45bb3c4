/*
 * Holds a single hub_rssi integer under state.reported, beside clientToken and length.
 */
package Struct;

public class StructRSSI {
    public String clientToken;
    public State state;
    public  String length;

    public static class State {
        public State.Reported reported;

        public static class Reported {
            public int hub_rssi;
        }
    }
}
