/*
 * Holds one process-wide set of hub connection settings and a list of known hubs, reached through
 * getStructState(), and saves that list and group-name histories as JSON files in the Activity's
 * private storage. load_hubs_parameter fills hubs from the "hubs_parameter" file. The add, recover
 * and search methods then create or update entries and stamp them with the current time.
 * save_hubs_parameter cuts the list down to one entry and writes it back. Group names taken from a
 * UDP buffer or an AWS shadow object are stored in the live fields and in two separate history
 * files. checkHubCanUsePasswordFeatures reads the version object set by setHubVersionInfo.
 */
package Struct;

import Utility.ConversionUtils;
import Utility.LOG;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StructState {
    private String  hub_mac1 ;
    private String  hub_mac2 ;
    private String  hub_group_name ;
    private String hub_group_name_v2;
    private String  aws_mac ;
    private int hub_state ;
    private String hub_ip ;
    private byte[] hub_password;
    /**
     * Backs both get/setAwsPassword and get/setTcpPassword, so setting one also changes the value
     * the other returns.
     */
    private String password;
    private boolean passwordFlag;
    private String recoverMac;
    private Boolean wifi_password_pass = false;
    private Boolean setup_tcp_connected = false;
    private String wifi_ssid = "";
    /**
     * Set back to 0 by initState together with the Wi-Fi and setup-TCP flags.
     */
    private int failedCount = 0;
    private int tcp_state = 0;
    private String hub_name = new String();
    private String hub_group ;
    private boolean ool_AP_Flag = false;

    /**
     * Starts empty; load_hubs_parameter replaces it with the list parsed from the file, and Save
     * trims it to one entry before writing.
     */
    private List<Hub_Parameter> hubs = new ArrayList<>();
    private Boolean  reConnectFlag = false;
    private Boolean  awsConnectingFlag = false;
    private Boolean  aws_hub_online = false;
    private Boolean aws_ota_flag = false;
    private int hub_rssi = 0;
    private String TAG = "StructState";

    public void setHubVersionInfo(StructHubVersion hubVersionInfo) {
        this.hubVersionInfo = hubVersionInfo;
    }

    public StructHubVersion getHubVersionInfo() {
        return hubVersionInfo;
    }

    private StructHubVersion hubVersionInfo = null;

    public void setSetupUDPInfo(StructUDPInfo setupUDPInfo) {
        this.setupUDPInfo = setupUDPInfo;
    }

    public StructUDPInfo getSetupUDPInfo() {
        return setupUDPInfo;
    }

    private StructUDPInfo setupUDPInfo = null;

    public boolean isOol_AP_Flag() {
        return ool_AP_Flag;
    }

    public String getRecoverMac() {
        return recoverMac;
    }

    public void setOol_AP_Flag(boolean ool_AP_Flag) {
        this.ool_AP_Flag = ool_AP_Flag;
    }

    public void setRecoverMac(String recoverMac) {
        this.recoverMac = recoverMac;
    }

    public static StructState structState;
    /**
     * Locks on the class so concurrent first callers get the same instance; the public static
     * field can still be read or assigned directly without this lock.
     */
    public static StructState getStructState() {
        synchronized (StructState.class) {
            if (structState == null)
                structState = new StructState();
            return structState;
        }
    }
    /**
     * Clears only the setup handshake state (both Boolean flags, SSID, failure count); the hub
     * list, MAC addresses and passwords stay as they are.
     */
    public void initState() {
        setup_tcp_connected = wifi_password_pass = false ;
        wifi_ssid = new String();
        failedCount = 0;
    }
    public List<Hub_Parameter> getHubs() {
        return hubs;
    }
    public String getAwsPassword() {
        return password ;
    }
    public void setAwsPassword(String password) {
        this.password = password;
    }
    public String getTcpPassword() {
        return password ;
    }
    public void setTcpPassword(String password) {
        this.password = password;
    }
    /**
     * Always appends, even when an entry with the same hub_mac1 exists; the login stamp is the
     * current time in the default zone as a 12-digit yyyyMMddHHmm string, which Save and the
     * last-login searches compare.
     */
    private void add_with_password(String hub_mac1 , String hub_mac2 ,String password_hex) {
        SimpleDateFormat dfhm = new SimpleDateFormat("yyyyMMddHHmm");
        Hub_Parameter hub = new Hub_Parameter(hub_mac1,hub_mac2,password_hex,
                dfhm.format(new Date(System.currentTimeMillis())));//获取当前时间
        hubs.add(hub);
    }
    public boolean isPasswordFlag() {
        return passwordFlag;
    }
    public void setPasswordFlag(boolean passwordFlag) {
        this.passwordFlag = passwordFlag;
    }
    public byte[] getHub_password() {
        return hub_password;
    }
    public void setHub_password(byte[] hub_password) {
        this.hub_password = hub_password;
    }
    public String getHub_mac1() {
        return hub_mac1;
    }
    public String getHub_mac2() {
        return hub_mac2;
    }
    public String getAws_mac() {
        return aws_mac;
    }
    public String getHub_group_name() {
        return hub_group_name;
    }
    public String getHub_group_name_v2() {
        return hub_group_name_v2;
    }
    public void setHub_mac1(String hub_mac1) {
        this.hub_mac1 = hub_mac1;
    }
    public void setHub_mac2(String hub_mac2) {
        this.hub_mac2 = hub_mac2;
    }
    public void setAws_mac(String aws_mac) {
        this.aws_mac = aws_mac;
    }
    public void setHub_group_name(String hub_group_name) {   this.hub_group_name = hub_group_name; }
    public void setHubState(int hub_state) {
        this.hub_state = hub_state;
    }
    public int getHubState() {
        return hub_state;
    }
    public void setHubIp(String hub_ip) {
        this.hub_ip = hub_ip;
    }
    public String getHubIp() {
        return hub_ip;
    }
    public void setTCPState(int tcp_state) {
        this.tcp_state = tcp_state;
    }
    public int getTCPState() {
        return tcp_state;
    }
    public void setHub_group_name_v2(String hub_group_name_v2) {
        this.hub_group_name_v2 = hub_group_name_v2;
    }
    public int getFailedCount() {
        return failedCount;
    }
    public Boolean getSetup_tcp_connected() {
        return setup_tcp_connected;
    }
    public Boolean getWifi_password_pass() {
        return wifi_password_pass;
    }
    public String getWifi_ssid() {
        return wifi_ssid;
    }

    public void  setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }
    public void  setSetup_tcp_connected(Boolean setup_tcp_connected) {
        this.setup_tcp_connected = setup_tcp_connected;
    }
    public void  setWifi_password_pass(Boolean wifi_password_pass) {
        this.wifi_password_pass = wifi_password_pass;
    }
    public void  setWifi_ssid(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }
    public String getHub_name() {
        return hub_name;
    }
    public void setHub_name(String hub_name) {
        this.hub_name = hub_name;
    }

    /**
     * Reads at most 1500 bytes in a single read call, so a longer file yields cut-off JSON that
     * Gson rejects, and the catch only logs it. A missing file leaves hubs untouched, and an empty
     * file (read returns -1) does too.
     */
    public void load_hubs_parameter(Activity activity) {
        String FILE_NAME = "hubs_parameter";
        byte[] data = new byte[1500];
        int len = 0;
        try (FileInputStream inputStream = activity.openFileInput(FILE_NAME)) {
            len = inputStream.read(data);
            if (len > 0) {
                byte[] data2 = new byte[len];
                for(int i=0; i < len ; i++)
                    data2[i] = data[i];
                String str = new String(data2);
                LOG.i("load_hubs_parameter", str);
                Gson gson = new Gson();
                Type type = new TypeToken<List<Hub_Parameter>>() {}.getType();
                // hubs is already a new empty list when fromJson runs, so if parsing throws, the
                // list ends up empty rather than keeping its old entries.
                hubs = new ArrayList<>();
                hubs = gson.fromJson(str, type);
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp()+"StructState","Crash\n" + e.getMessage());
        }
    }


    public void save_hubs_parameter(Activity activity) {
        Save(activity);
    }

    public void add_Hub(String hub_mac1 , String hub_mac2 , String password_hex) {
        add_with_password(hub_mac1 , hub_mac2 , password_hex);
    }

    /**
     * Unlike add_with_password this leaves password_hex and hub_version null, since the
     * no-argument constructor sets nothing.
     */
    private void add_with_group_name(String hub_mac1 , String hub_mac2 ,String hub_group_name,String group_name_v2) {
        SimpleDateFormat dfhm = new SimpleDateFormat("yyyyMMddHHmm");
        Hub_Parameter hub = new Hub_Parameter();
        hub.setHub_mac1(hub_mac1);
        hub.setHub_mac2(hub_mac2);
        hub.setHub_group_name(hub_group_name);
        hub.setHub_group_name_v2(group_name_v2);
        hub.setHub_last_login(dfhm.format(new Date(System.currentTimeMillis())));
        boolean flag = hubs.add(hub);
        LOG.i("AddWithGroupName","" + flag +",Hub size:"+hubs.size());
        LOG.i("AddWithGroupName",hub_mac1+","+hub_mac2+","+hub_group_name);
    }

    /**
     * Has the side effect of refreshing the matched hub's login time in memory; the file changes
     * only at the next save.
     */
    public String search_Hub(String hub_1) {
        return  Search(hub_1);
    }

    public String search_Hub_add_version(String hub_1,String version) {
        return  Search_add_version(hub_1,version);
    }

    /**
     * Writes hubs in the default charset with MODE_PRIVATE, which replaces the whole file, so
     * load_hubs_parameter reads back exactly the trimmed list.
     */
    private void Save(Activity activity) {
        String FILE_NAME = "hubs_parameter";

        // keep only the most recently logged-in hub
        while (hubs.size() > 1) {
            // The yyyyMMddHHmm string is parsed as a number; because its fields run from year down
            // to minute at fixed width, numeric order matches time order. A null or non-numeric
            // stamp throws here, before the try that guards the file write.
            double lowdate = Double.parseDouble(hubs.get(0).getHub_last_login());
            int min_num = 0;
            int cnt = 0;
            for (Hub_Parameter temp : hubs) {
                double time = Double.parseDouble(temp.getHub_last_login());
                // Strict less-than keeps the first of several equal oldest stamps, so with two
                // hubs stamped the same minute index 0 is removed and index 1 stays.
                if (time < lowdate) {
                    lowdate = time;
                    min_num = cnt;
                }
                cnt++;
            }
            hubs.remove(min_num);
            LOG.i("REMOVE",min_num + "");
        }
        Gson gson = new Gson();
        String userListJson = gson.toJson(hubs);
        LOG.i("save_hubs_parameter",userListJson);
        byte[] bytes = userListJson.getBytes();//string文本转成bytes
        try {
            FileOutputStream outputStream = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(bytes);
            outputStream.close();
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp()+"StructState","Crash\n" + e.getMessage());
        }
    }

    /**
     * Compares only hub_mac1 and returns the stored password_hex of the first match after
     * restamping its login time; returns "" when nothing matches, including on an empty list.
     */
    private String Search(String hub_1) {
        for (Hub_Parameter temp : hubs) {
            if (temp.hub_mac1.equals(hub_1) ) {
                SimpleDateFormat dfhm = new SimpleDateFormat("yyyyMMddHHmm");
                temp.setHub_last_login(dfhm.format(new Date(System.currentTimeMillis()))); //更新登入時間
                return temp.password_hex;
            }
        }
        return "";
    }
    /**
     * Matches on hub_mac1 alone and, unlike Search, leaves the login time unchanged.
     */
    public boolean CheckHubIsExist(String hub_1) {
        if(hubs.isEmpty()) {
            return false;
        }
        boolean findHub = false;
        for (Hub_Parameter temp : hubs) {
            if (temp.hub_mac1.equals(hub_1) ) {
                findHub = true;
                break;
            }
        }
        return findHub;
    }
    /**
     * Same lookup as Search, but also records the given version on the matched entry, which
     * Search_last_login_hub_ver later returns.
     */
    private String Search_add_version(String hub_1,String version) {
        LOG.d("Search_add_version",hub_1+","+version);
        for (Hub_Parameter temp : hubs) {
            if (temp.hub_mac1.equals(hub_1) ) {
                SimpleDateFormat dfhm = new SimpleDateFormat("yyyyMMddHHmm");
                temp.setHub_last_login(dfhm.format(new Date(System.currentTimeMillis()))); //更新登入時間
                temp.setHub_version(version);
                return temp.password_hex;
            }
        }
        return "";
    }
    public String search_last_login_hub() {
        return Search_last_login_hub();
    }

    public String search_last_login_hub_time() {
        return Search_last_login_hub_time();
    }

    public String search_last_login_hub_ver() {
        return Search_last_login_hub_ver();
    }

    /**
     * Finds the entry with the latest parsed login time and returns its hub_mac1; "" on an empty
     * list.
     */
    private String Search_last_login_hub() {
        if(hubs.size()  > 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

            int cnt = 0;
            int max_num = 0;
            Date max_date = null;
            try {
                max_date = df.parse(hubs.get(0).getHub_last_login());
            } catch (Exception e) {

            }
            double maxdate = Double.parseDouble(hubs.get(0).getHub_last_login());
            for (Hub_Parameter temp : hubs) {
                try {
                    Date d2 = df.parse(temp.getHub_last_login());

                    // Strict greater-than means that on equal stamps the earliest index wins,
                    // since index 0 is the starting maximum.
                    if(d2.getTime() > max_date.getTime()) {
                        max_date = d2;
                        max_num = cnt;
                    }
                    cnt++;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                return hubs.get(max_num).getHub_mac1();
            } catch (Exception e) {

            }
        }
        return "";
    }
    /**
     * Picks the latest entry the same way as Search_last_login_hub, then re-reads its stamp as
     * default-zone time and writes it as UTC in the same 12-digit pattern. For example, with the
     * device zone eight hours ahead of UTC, a stamp ending in 1330 comes out ending in 0530.
     */
    private String Search_last_login_hub_time() {
        if(hubs.size()  > 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

            int cnt = 0;
            int max_num = 0;
            Date max_date = null;
            try {
                max_date = df.parse(hubs.get(0).getHub_last_login());
            } catch (Exception e) {

            }
            double maxdate = Double.parseDouble(hubs.get(0).getHub_last_login());
            for (Hub_Parameter temp : hubs) {
                try {
                    Date d2 = df.parse(temp.getHub_last_login());
                    if(d2.getTime() > max_date.getTime()) {
                        max_date = d2;
                        max_num = cnt;
                    }
                    cnt++;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            String time_stamp="";
            try {

                SimpleDateFormat localzonedf = new SimpleDateFormat("yyyyMMddHHmm");
                SimpleDateFormat UTCzonedf = new SimpleDateFormat("yyyyMMddHHmm");
                TimeZone localZone = TimeZone.getDefault();
                TimeZone UTCZone = TimeZone.getTimeZone("UTC");
                localzonedf.setTimeZone(localZone);
                UTCzonedf.setTimeZone(UTCZone);
                Date date = localzonedf.parse(hubs.get(max_num).hub_last_login);
                time_stamp =UTCzonedf.format(date);
                LOG.d("Search_last_login_hub_TIMe",";"+UTCzonedf.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return time_stamp;
        }
        return "";
    }
    /**
     * Returns hub_version of the latest-login entry; that field is null unless Search_add_version
     * has set it for that entry.
     */
    private String Search_last_login_hub_ver() {
        if(hubs.size() > 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

            int cnt = 0;
            int max_num = 0;
            Date max_date = null;
            try {
                max_date = df.parse(hubs.get(0).getHub_last_login());
            } catch (Exception e) {

            }
            double maxdate = Double.parseDouble(hubs.get(0).getHub_last_login());
            for (Hub_Parameter temp : hubs) {
                try {
                    Date d2 = df.parse(temp.getHub_last_login());
                    LOG.d("Search_last_login_hub","" + temp.getHub_mac1() +",time:"+d2.toString());
                    if(d2.getTime() > max_date.getTime()) {
                        max_date = d2;
                        max_num = cnt;
                    }
                    cnt++;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return hubs.get(max_num).getHub_version();
        }
        return "";
    }
    public void recover_hub_with_password(String hub_mac1, String hub_mac2, String password_hex) {
        RecoverWithPassword(hub_mac1 , hub_mac2 , password_hex);
    }

    /**
     * Updates the first entry whose hub_mac1 matches (new login time and password) and returns;
     * otherwise appends a new entry, so a MAC is added only once through this path.
     */
    private void RecoverWithPassword(String hub_mac1, String hub_mac2, String password_hex) {
        if(hubs.size() != 0) {
            for(Hub_Parameter temp : hubs) {
                if(temp.hub_mac1.equals(hub_mac1)) {
                    SimpleDateFormat dfhm = new SimpleDateFormat("yyyyMMddHHmm");
                    temp.setHub_last_login(dfhm.format(new Date(System.currentTimeMillis())));
                    temp.setPassword_hex(password_hex);
                    return;
                }
            }
        }
        else {
            hubs = new ArrayList<>();
        }
        add_with_password(hub_mac1 , hub_mac2 , password_hex);
    }

    /**
     * Same update-or-append rule as RecoverWithPassword, but it overwrites both group names
     * instead of the password.
     */
    public void recover_hub_with_group_name(String hub_mac1, String hub_mac2, String group_name, String group_name_v2) {
        if(hubs.size() != 0) {
            for(Hub_Parameter temp : hubs) {
                if(temp.hub_mac1.equals(hub_mac1)) {
                    SimpleDateFormat dfhm = new SimpleDateFormat("yyyyMMddHHmm");
                    temp.setHub_last_login(dfhm.format(new Date(System.currentTimeMillis())));
                    temp.setHub_group_name(group_name);
                    temp.setHub_group_name_v2(group_name_v2);
                    return;
                }
            }
        }
        else {
            hubs = new ArrayList<>();
        }
        add_with_group_name(hub_mac1 , hub_mac2 , group_name, group_name_v2);
    }

    public void save_group_history_name(Activity activity, String name) {
        save_group_history(activity,name);
    }

    /**
     * Keeps a single-entry history: any stored list is read and cleared, and only the new name is
     * written.
     */
    private void save_group_history(Activity activity,String name) {
        String FILE_NAME = "group_history_name_parameter";
        // Returns without writing for null, the literal text "null", or "ffff" in any case.
        if(name == null || name.equals("null") || name.toLowerCase().equals("ffff")) {
            return;
        }
        try {
            // Goes through the shared static instance rather than this; if getStructState has
            // never run, the field is null and the resulting exception is caught and logged below.
            ArrayList<Group_history_name_parameter> group_history_parameters = structState.get_group_history_name_parameter(activity);
            group_history_parameters.clear();
            Group_history_name_parameter group_history_parameter = new Group_history_name_parameter(name);
            group_history_parameters.add(group_history_parameter);

            Gson gson = new Gson();
            String userListJson = gson.toJson(group_history_parameters);
            LOG.i("save_group_history",userListJson);
            byte[] bytes = userListJson.getBytes();
            FileOutputStream outputStream = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(bytes);
            outputStream.close();
        }
        catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp()+"save_group_history","Crash\n" + e.getMessage());
        }
    }

    public ArrayList<Group_history_name_parameter> get_group_history_name_parameter(Activity activity) {
        return get_group_history_parameter(activity);
    }

    /**
     * Returns an empty list when the file is missing, empty or fails to parse; like
     * load_hubs_parameter it reads at most 1500 bytes in one call.
     */
    private ArrayList<Group_history_name_parameter> get_group_history_parameter(Activity activity) {
        String FILE_NAME = "group_history_name_parameter";
        ArrayList<Group_history_name_parameter> group_history_parameters = new ArrayList<>();
        byte[] data = new byte[1500];
        int len = 0;
        try (FileInputStream inputStream = activity.openFileInput(FILE_NAME)) {
            len = inputStream.read(data);
            if (len > 0) {
                byte[] data2 = new byte[len];
                for(int i=0; i < len ; i++)
                    data2[i] = data[i];
                String str = new String(data2);
                LOG.i("get_group_history_parameter", str);
                Gson gson = new Gson();
                Type type = new TypeToken<List<Group_history_name_parameter>>() {}.getType();
                ArrayList<Group_history_name_parameter> group_history_parameters2 = new ArrayList<>();
                group_history_parameters2 = gson.fromJson(str, type);
                group_history_parameters = group_history_parameters2;
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp()+"StructState","Crash\n" + e.getMessage());
            group_history_parameters = new ArrayList<>();
        }
        return group_history_parameters;
    }

    private void print_group_history(ArrayList<Group_history_name_parameter> group_history_parameters) {
        int size = group_history_parameters.size();
        for(int i=0;i<size;i++) {
            LOG.i(TAG,i+" name:"+group_history_parameters.get(i).name);
        }
    }

    public void save_group_history_name_v2(Activity activity, String name) {
        save_group_history_v2(activity,name);
    }

    /**
     * Keeps a most-recent-last list of up to ten v2 names; a name already present is removed first
     * so that it moves to the end and is not duplicated. name.length() is evaluated in the log
     * line before the null check below.
     */
    private void save_group_history_v2(Activity activity,String name) {
        LOG.i("TEST","save_group_history_v2 newName: " + name +","+name.length());
        String FILE_NAME = "group_history_name_v2_parameter";
        // Returns for null, "null", or the 24-character all-f value in any case, the same value
        // saveGroupNameFromUDP and saveGroupNameFromAWS skip.
        if(name == null || name.equals("null") || name.toLowerCase().equals("ffffffffffffffffffffffff")) {
            return;
        }
        try {
            ArrayList<Group_history_name_v2_parameter> group_history_parameters = structState.get_group_history_name_v2_parameter(activity);
            for(int i=0,l=group_history_parameters.size();i<l;i++) {
                if(name.equals(group_history_parameters.get(i).getName())) {
                    group_history_parameters.remove(i);
                    break;
                }
            }
            Group_history_name_v2_parameter group_history_parameter = new Group_history_name_v2_parameter(name);
            group_history_parameters.add(group_history_parameter);
            // Example: ten stored names plus a new one gives 11, so remove is 1 and index 0, the
            // oldest, is dropped.
            int length = group_history_parameters.size();
            if(length > 10) {
                int remove = length - 10;
                for(int i=0;i<remove;i++) {
                    group_history_parameters.remove(i);
                }
            }
            Gson gson = new Gson();
            String userListJson = gson.toJson(group_history_parameters);
            LOG.i("save_group_history_v2",userListJson);
            byte[] bytes = userListJson.getBytes();
            FileOutputStream outputStream = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(bytes);
            outputStream.close();
        }
        catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp()+"save_group_history_v2","Crash\n" + e.getMessage());
        }
    }

    public ArrayList<Group_history_name_v2_parameter> get_group_history_name_v2_parameter(Activity activity) {
        return get_group_history_v2_parameter(activity);
    }

    /**
     * Same read-and-parse steps and fallbacks as get_group_history_parameter, applied to the v2
     * file and element type.
     */
    private ArrayList<Group_history_name_v2_parameter> get_group_history_v2_parameter(Activity activity) {
        String FILE_NAME = "group_history_name_v2_parameter";
        ArrayList<Group_history_name_v2_parameter> group_history_parameters = new ArrayList<>();
        byte[] data = new byte[1500];
        int len = 0;
        try (FileInputStream inputStream = activity.openFileInput(FILE_NAME)) {
            len = inputStream.read(data);
            if (len > 0) {
                byte[] data2 = new byte[len];
                for(int i=0; i < len ; i++)
                    data2[i] = data[i];
                String str = new String(data2);
                LOG.i("group_history_name_v2_parameter", str);
                Gson gson = new Gson();
                Type type = new TypeToken<List<Group_history_name_v2_parameter>>() {}.getType();
                ArrayList<Group_history_name_v2_parameter> group_history_parameters2 = new ArrayList<>();
                group_history_parameters2 = gson.fromJson(str, type);
                group_history_parameters = group_history_parameters2;
            }
        } catch (Exception e) {
            LOG.e(Structdisplay.getTimeStamp()+"StructState","Crash\n" + e.getMessage());
            group_history_parameters = new ArrayList<>();
        }
        return group_history_parameters;
    }

    private void print_group_history_v2(ArrayList<Group_history_name_v2_parameter> group_history_parameters) {
        int size = group_history_parameters.size();
        for(int i=0;i<size;i++) {
            LOG.i(TAG,i+" name:"+group_history_parameters.get(i).name);
        }
    }


    /**
     *  parser hub group name from udp data
     * @param activity
     * @param buff
     * @param mac1
     * @param mac2
     * @param central_recover
     */
    public void saveGroupNameFromUDP(Activity activity,String buff,String mac1,String mac2,boolean central_recover) {
        // Stays "" unless a v2 name is decoded, and that is the value passed to
        // recover_hub_with_group_name.
        String group_name_v2 = "";
        // Offsets are in characters of buff: 34-38 is the four-character group name and 38-62 the
        // 24-character v2 name. A buffer of 35 to 37 characters makes substring throw, the
        // exception is swallowed and group_name stays "".
        if(buff.length() > 34) {
            String group_name = "";
            try {
                // Stored unchanged, without hex decoding, unlike the v2 name.
                group_name = buff.substring(34, 38);
                setHub_group_name(group_name);
                save_group_history_name(activity,group_name);
            } catch (Exception e) {

            }
            //parser hub group name v2 from udp data
            if(buff.length() > 38) {
                try {
                    String groupName_v2_hex = buff.substring(38, 62);
                    LOG.i("TEST", " groupName_v2_hex:" + groupName_v2_hex);
                    if(groupName_v2_hex != null && !groupName_v2_hex.equals("null") && !groupName_v2_hex.toLowerCase().equals("ffffffffffffffffffffffff")) {
                        // Lower-casing first lets replace strip "ff" in either case; every "ff"
                        // pair is removed before the text goes to ConversionUtils.hexToAscii.
                        String groupName_v2_string = ConversionUtils.hexToAscii(groupName_v2_hex.toLowerCase().replace("ff", ""));
                        group_name_v2 = groupName_v2_string;
                        LOG.i("TEST", " groupName_v2_hex:" + groupName_v2_hex + ", groupName_v2_string:" + groupName_v2_string+",+"+groupName_v2_string.length());
                        setHub_group_name_v2(groupName_v2_string);
                        save_group_history_name_v2(activity,groupName_v2_string);
                    }
                } catch (Exception e) {

                }
            }
            // Only when central_recover is true does the hub list get an update or a new entry;
            // the live fields and history files are updated either way.
            if(central_recover) {
                recover_hub_with_group_name(mac1, mac2, group_name, group_name_v2);
            }
        }
    }

    /**
     * parser hub group name from aws shadow data
     * @param activity
     * @param structPasswordHub
     */
    public void saveGroupNameFromAWS(Activity activity, StructPassword.StructPasswordHub structPasswordHub) {
        // Any null along the structPasswordHub.state.reported chain throws and is swallowed,
        // skipping this part; the v2 part below runs on its own.
        try {
            // Reads the group field, while the log and the v2 step below read group_name, the hex
            // v2 value.
            String group_name = structPasswordHub.state.reported.group;
            LOG.i("TEST", "aws group_name:" + structPasswordHub.state.reported.group_name);
            setHub_group_name(group_name);
            save_group_history_name(activity,group_name);
        } catch (Exception e) {

        }
        try {
            String groupName_v2_hex = structPasswordHub.state.reported.group_name;
            LOG.i("TEST", "aws  groupName_v2_hex:" + groupName_v2_hex);
            if(groupName_v2_hex != null && !groupName_v2_hex.equals("null") && !groupName_v2_hex.toLowerCase().equals("ffffffffffffffffffffffff")) {
                String groupName_v2_string = ConversionUtils.hexToAscii(groupName_v2_hex.toLowerCase().replace("ff", ""));
                LOG.i("TEST", "aws groupName_v2_hex:" + groupName_v2_hex + ", groupName_v2_string:" + groupName_v2_string+",+"+groupName_v2_string.length());
                setHub_group_name_v2(groupName_v2_string);
                save_group_history_name_v2(activity,groupName_v2_string);
            }
        } catch (Exception e) {

        }
    }

    /**
     * parser version
     * @param buff
     * @return
     */
    public String parseHubVersionFromUDP(String buff) {
        // Characters 62-68 hold six characters of version text, returned without decoding; a
        // buffer of 63 to 67 characters makes substring throw, which is caught, and "" is
        // returned.
        if(buff.length() > 62) {
            try {
                String hubVersion = buff.substring(62, 68);
                LOG.i(TAG," UDP hub_version_hex:"+hubVersion);
                return hubVersion;
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * parser testversion
     * @param buff
     * @return
     */
    public String parseHubTestVersionFromUDP(String buff) {
        // Uses the same length test as the version parser but reads characters 68-70, so buffers
        // of 63 to 69 characters throw inside the try and "" is returned.
        if(buff.length() > 62) {
            try {
                String hubTestVersion = buff.substring(68, 70);
                LOG.i(TAG," UDP hub_test_version_hex:"+hubTestVersion);
                return hubTestVersion;
            } catch (Exception e) {
            }
        }
        return "";
    }


      /**
       * Returns true only when version info has been set, its hubVersion is not -1, and it is at
       * least the threshold below.
       */
      public boolean checkHubCanUsePasswordFeatures() {
        StructHubVersion hubVersionInfo = getHubVersionInfo();
        if(hubVersionInfo == null) {
            return false;
        }
        if(getHubVersionInfo().hubVersion == -1) {
            return false;
        }
        boolean result = false;
        // "030305" is parsed as base 16, giving 197381, and compared as a plain integer.
        if(getHubVersionInfo().hubVersion >= Integer.parseInt("030305", 16)) {
            result = true;
        }
        LOG.i(TAG,"hubVersion :"+getHubVersionInfo().hex_hubVersion+" , result:"+result);
        return result;
    }

    public Boolean getAws_hub_online() {
        return aws_hub_online;
    }

    public void setAws_hub_online(Boolean aws_hub_online) {
        this.aws_hub_online = aws_hub_online;
    }

    public void setAws_ota_flag(Boolean aws_ota_flag) {
        this.aws_ota_flag = aws_ota_flag;
    }
    public Boolean getAws_ota_flag() {
        return aws_ota_flag;
    }

    public int getHub_rssi() {
        return hub_rssi;
    }

    public void setHub_rssi(int hub_rssi) {
        this.hub_rssi = hub_rssi;
    }

    public Boolean getReConnectFlag() {
        return reConnectFlag;
    }

    public void setReConnectFlag(Boolean reConnectFlag) {
        this.reConnectFlag = reConnectFlag;
    }

    public Boolean getAwsConnectingFlag() {
        return awsConnectingFlag;
    }

    public void setAwsConnectingFlag(Boolean awsConnectingFlag) {
        this.awsConnectingFlag = awsConnectingFlag;
    }

    /**
     * Element type of hubs; Gson writes and reads it by field name, so renaming a field makes
     * entries in files that are already saved lose that value on load.
     */
    private class Hub_Parameter {
        private String  hub_mac1 ;
        private String  hub_mac2 ;
        private String  password_hex ;
        /**
         * Same yyyyMMddHHmm text in the default zone as written by every method that stamps a
         * login.
         */
        private String  hub_last_login ;
        private String  hub_group_name ;
        private String  hub_group_name_v2 ;
        private String hub_version;

        public Hub_Parameter() {

        }

        public Hub_Parameter(String hub_mac1, String hub_mac2, String password_hex, String hub_last_login) {
            this.hub_mac1 = hub_mac1;
            this.hub_mac2 = hub_mac2;
            this.password_hex = password_hex;
            this.hub_last_login = hub_last_login;
        }

        public void setHub_last_login(String hub_last_login) {
            this.hub_last_login = hub_last_login;
        }
        public String getHub_last_login() {
            return hub_last_login;
        }
        public String getHub_mac1() {
            return hub_mac1;
        }
        public String getHub_mac2() {
            return hub_mac2;
        }
        public String getPassword_hex() {
            return password_hex;
        }
        public void setHub_mac1(String hub_mac1) {
            this.hub_mac1 = hub_mac1;
        }
        public void setHub_mac2(String hub_mac2) {
            this.hub_mac2 = hub_mac2;
        }
        public void setPassword_hex(String password_hex) {
            this.password_hex = password_hex;
        }
        public String getHub_version() {
            return hub_version;
        }
        public void setHub_version(String hub_version) {
            this.hub_version = hub_version;
        }
        public void setHub_group_name(String hub_group_name)  { this.hub_group_name = hub_group_name;   }
        public void setHub_group_name_v2(String hub_group_name_v2)  { this.hub_group_name_v2 = hub_group_name_v2;   }
        public String getHub_group_name()  { return hub_group_name;   }
        public String getHub_group_name_v2()  { return hub_group_name_v2;   }

    }

    /**
     * Single element of the "group_history_name_parameter" file, serialized by Gson through its
     * name field.
     */
    public static class Group_history_name_parameter {
        private String name;

        public Group_history_name_parameter(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Element of the "group_history_name_v2_parameter" file, which holds up to ten names, most
     * recent last.
     */
    public static class Group_history_name_v2_parameter {
        private String name;

        public Group_history_name_v2_parameter(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
    }
}
