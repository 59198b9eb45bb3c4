/*
 * Pairs two message shapes with the clientToken, state.reported and length layout.
 * StructPasswordApp carries only the pw_on flag and pw string; StructPasswordHub repeats those two
 * and adds the hub's IP, SSID, TCP state, version and request and group fields.
 */
package Struct;

public class StructPassword {
    public static class StructPasswordApp {
        public String clientToken;
        public State state;
        public String length;
        public static class State {
            public Reported reported;
            public static class Reported {
                public int  pw_on;
                public String pw;
            }
        }
    }

    public static class StructPasswordHub {
        public String clientToken;
        public StructPasswordHub.State state;
        public String length;
        public static class State {
            public StructPasswordHub.State.Reported reported;
            public static class Reported {
                public String hub_ip;
                public String ssid;
                public int tcp_state;
                public int  pw_on;
                /**
                 * pw is a plain String with no encoding or checking here; unset it reads as null.
                 */
                public String pw;
                public String request_type;
                public String group;
                public String group_name;
                public String hub_ver;
            }
        }
    }
}
