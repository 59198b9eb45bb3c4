/*
 * Holds a report built with getters and setters rather than public fields: Repo keeps a name,
 * email, description and an app_state object describing the phone, app version, last hub and
 * connection states. Callers fill app_state through its setters and attach it with setApp_state;
 * response wraps a single Status string.
 */
package Struct;

public class StructRepo {
    public static class Repo {
        private String name;
        private String email;
        private String des;
        /**
         * Starts as null; getApp_state returns the very object setApp_state last stored, with no
         * copy made.
         */
        private app_state app_state;

        public String getName() {
            return name;
        }

        /**
         * Setters accept any value including null; nothing here checks name length or email
         * format.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getDes() {
            return des;
        }

        public void setDes(String des) {
            this.des = des;
        }

        public Repo.app_state getApp_state() {
            return app_state;
        }

        public void setApp_state(Repo.app_state app_state) {
            this.app_state = app_state;
        }

        /**
         * Its fields have no access modifier, so code in package Struct can read and write them
         * directly, bypassing the setters; outside the package only the accessors reach them.
         */
        public static class app_state {
            String phone_os;
            String phone_os_ver;
            String phone_model;
            String app_ver;
            String last_hub_ver;
            String last_hub_mac;
            String last_hub_connect;
            /**
             * The three state ints default to 0 until set; nothing here limits their range.
             */
            int aws_state;
            int tcp_state;
            int net_state;

            /**
             * Each accessor reads or writes one field directly, with no validation or defaults.
             */
            public String getPhone_os() {
                return phone_os;
            }

            public void setPhone_os(String phone_os) {
                this.phone_os = phone_os;
            }

            public String getPhone_os_ver() {
                return phone_os_ver;
            }

            public void setPhone_os_ver(String phone_os_ver) {
                this.phone_os_ver = phone_os_ver;
            }

            public String getPhone_model() {
                return phone_model;
            }

            public void setPhone_model(String phone_model) {
                this.phone_model = phone_model;
            }

            public String getApp_ver() {
                return app_ver;
            }

            public void setApp_ver(String app_ver) {
                this.app_ver = app_ver;
            }

            public String getLast_hub_ver() {
                return last_hub_ver;
            }

            public void setLast_hub_ver(String last_hub_ver) {
                this.last_hub_ver = last_hub_ver;
            }

            public String getLast_hub_mac() {
                return last_hub_mac;
            }

            public void setLast_hub_mac(String last_hub_mac) {
                this.last_hub_mac = last_hub_mac;
            }

            public String getLast_hub_connect() {
                return last_hub_connect;
            }

            public void setLast_hub_connect(String last_hub_connect) {
                this.last_hub_connect = last_hub_connect;
            }

            public int getAws_state() {
                return aws_state;
            }

            public void setAws_state(int aws_state) {
                this.aws_state = aws_state;
            }

            public int getTcp_state() {
                return tcp_state;
            }

            public void setTcp_state(int tcp_state) {
                this.tcp_state = tcp_state;
            }

            public int getNet_state() {
                return net_state;
            }

            public void setNet_state(int net_state) {
                this.net_state = net_state;
            }
        }
    }

    /**
     * Unlike app_state, response is an inner class without static, so creating one needs an
     * enclosing StructRepo instance, as in outer.new response().
     */
    public class response {
        private String Status;

        public String getStatus() {
            return Status;
        }

        public void setStatus(String status) {
            Status = status;
        }
    }
}
