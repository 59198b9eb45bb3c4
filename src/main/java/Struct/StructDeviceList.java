/*
 * Groups two message shapes that share the clientToken, state.reported and length layout.
 * StructDeviceListApp carries a bound-device list string with its count and a list command number;
 * StructDeviceListHub carries current and new device list strings plus request and group fields.
 */
package Struct;

public class StructDeviceList {
    public static class StructDeviceListApp {
        public String clientToken;
        public State state;
        public String length;
        public static class State {
            public Reported reported;
            public static class Reported {
                public String device_bind_list;
                public int device_num;
                public int device_list_cmd;
            }
        }
    }
    public static class StructDeviceListHub {
        public String clientToken;
        public State state;
        public  String length;
        public static class State {
            public Reported reported;
            public static class Reported {
                public String new_device_list;
                public String device_list;
                /**
                 * The device_num count is stored apart from the list strings, so nothing here
                 * keeps it in step with their contents.
                 */
                public int device_num;
                public String request_type;
                public String group_name;
                public String group;
            }
        }
    }
}
