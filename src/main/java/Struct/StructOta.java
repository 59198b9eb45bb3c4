/*
 * Pairs two message shapes with the clientToken, state.reported and length layout: StructOtaApp
 * carries a config-reset flag plus the file name, server domain and port, and StructOtaHub reports
 * back a single ota_state number.
 */
package Struct;

public class StructOta {

    public static class StructOtaApp {
        public String clientToken;
        public StructOtaApp.State state;
        public String length;
        public static class State {
            public StructOtaApp.State.Reported reported;
            public static class Reported {
                public int  hub_config_reset;
                public String ota_file_name;
                public String ota_srv_domain_name;
                /**
                 * The port is a plain int with no range check here; unset it reads as 0.
                 */
                public int ota_srv_port;
            }
        }
    }

    public static class StructOtaHub {
        public String clientToken;
        public StructOtaHub.State state;
        public String length;
        public static class State {
            public StructOtaHub.State.Reported reported;
            public static class Reported {
                public int ota_state;
            }
        }
    }
}
