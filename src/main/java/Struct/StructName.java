/*
 * Holds a naming message: clientToken and length, with hub_name, group_name, group and
 * request_type under state.reported.
 */
package Struct;

public class StructName {
    public String clientToken;
    public State state;
    public String length;

    public static class State {
        public Reported reported;
        public static class Reported {
            public String hub_name;
            public String group_name;
            public String request_type;
            public String group;
        }
    }
}
