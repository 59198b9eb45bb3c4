/*
 * Holds a heartbeat message: clientToken and length, with a timestamp string and firstcon flag
 * under state.reported.
 */
package Struct;

public class StructHeartbeat {
    public String clientToken;
    public State state;
    public String length;

    public static class State {
        public StructHeartbeat.State.Reported reported;
        public static class Reported {
            public String timestamp;
            public int firstcon;

        }
    }
}
