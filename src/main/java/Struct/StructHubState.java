/*
 * Holds hub state messages in two forms that share the clientToken, state.reported and length
 * layout.
 */
package Struct;

public class StructHubState {
    public static class StructHubStateApp{
        public String clientToken;
        /**
         * The state field is typed with StructHubStateFromHub.State, so an App object carries
         * hub_state, hub_unbindall and hub_superreset; its own nested State and empty Reported are
         * not what this field holds.
         */
        public StructHubState.StructHubStateFromHub.State state;
        public String length;
        public static class State{
            public StructHubState.StructHubStateFromHub.State.Reported reported;
            public static class Reported{

            }
        }
    }

    public static class StructHubStateFromHub {
        public String clientToken;
        public State state;
        public String length;
        public static class State {
            public Reported reported;
            public static class Reported {
                public int hub_state;
                public int hub_unbindall;
                public int hub_superreset;
            }
        }
    }

}
