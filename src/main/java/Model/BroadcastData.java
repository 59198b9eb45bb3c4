/*
 * Holds string constants that name broadcast actions. Each constant's value is identical to its
 * field name, so no two constants share a value, and a sender and receiver match when they use the
 * same field.
 */
package Model;

/**
 * These fields are compile-time constants, so Java inlines their values into the classes that
 * reference them, and changing a value needs those classes recompiled.
 */
public class BroadcastData {

    // mc tcp connect
    public static final String BROADCAST_TCP_CONNECTED = "BROADCAST_TCP_CONNECTED";

    // hub connect or disconnect
    public static final String BROADCAST_HUB_CONNECTION_RETURN = "BROADCAST_HUB_CONNECTION_RETURN";

    // problem
    public static final String BROADCAST_ACTION_PROBLEM_SUCCESS = "BROADCAST_ACTION_PROBLEM_SUCCESS";
    /**
     * Success and failure get separate actions, so a receiver can tell the outcome from the action
     * alone, with no extras to read.
     */
    public static final String BROADCAST_ACTION_PROBLEM_FAILED = "BROADCAST_ACTION_PROBLEM_FAILED";

    // report 网络情况
    public static final String BROADCAST_REPORT_PROBLEM_RETURN = "BROADCAST_REPORT_PROBLEM_RETURN";

    // ping
    public static final String BROADCAST_ACTION_NETWORK_PING_SUCCESS = "BROADCAST_ACTION_NETWORK_PING_SUCCESS";
    public static final String BROADCAST_ACTION_NETWORK_PING_FAILED = "BROADCAST_ACTION_NETWORK_PING_FAILED";


    // aws 通道
    public static final String BROADCAST_AWS_CONNECTED = "BROADCAST_AWS_CONNECTED";
    public static final String BROADCAST_AWS_DISCONNECTED = "BROADCAST_AWS_DISCONNECTED";

    // aws 绑定所有灯泡 成功
    public static final String BROADCAST_AWS_BIND_ALLT_SUCCESS = "BROADCAST_AWS_BIND_ALLT_SUCCESS";

    // aws 解绑定所有灯泡 成功和失败
    public static final String BROADCAST_AWS_UNBINDALL_SUCCESS = "BROADCAST_AWS_UNBINDALL_SUCCESS";
    public static final String BROADCAST_AWS_UNBINDALL_FAIL = "BROADCAST_AWS_UNBINDALL_FAIL";

    // superreset
    public static final String BROADCAST_AWS_SUPERRESET_SUCCESS = "BROADCAST_AWS_SUPERRESET_SUCCESS";
    public static final String BROADCAST_AWS_SUPERRESET_FAIL = "BROADCAST_AWS_SUPERRESET_FAIL";

    // 信号值
    public static final String BROADCAST_AWS_RSSI = "BROADCAST_AWS_RSSI";

    // wifi rename
    public static final String BROADCAST_AWS_NAME_SUCCESS = "BROADCAST_AWS_NAME_SUCCESS";
    public static final String BROADCAST_AWS_NAME_FAIL = "BROADCAST_AWS_NAME_FAIL";

    // pw verify
    public static final String BROADCAST_AWS_PASSWORD_PASS = "BROADCAST_AWS_PASSWORD_PASS";
    public static final String BROADCAST_AWS_PASSWORD_ERROR = "BROADCAST_AWS_PASSWORD_ERROR";
    /**
     * This is a third password action, separate from the pass and error actions above it.
     */
    public static final String BROADCAST_AWS_PASSWORD_SETTING = "BROADCAST_AWS_PASSWORD_SETTING";


    public static final String BROADCAST_AWS_RETRY_CONNECT_FAILED = "BROADCAST_AWS_RETRY_CONNECT_FAILED";

    // 命令发送的返回
    public static final String BROADCAST_AWS_CMD_UPLOAD = "BROADCAST_AWS_CMD_UPLOAD";

    /**
     * Each new constant should keep the rule that its value equals its field name, so it cannot
     * collide with an existing action.
     */
    public static final String BROADCAST_AWS_HUB_VISION = "BROADCAST_AWS_HUB_VISION";

    public static final String BROADCAST_AWS_DEVICELIST = "BROADCAST_AWS_DEVICELIST";

    // ota 是否完成
    public static final String BROADCAST_AWS_OTA_SUCCESS = "BROADCAST_AWS_OTA_SUCCESS";
    public static final String BROADCAST_AWS_OTA_FAIL = "BROADCAST_AWS_OTA_FAIL";

    /**
     * Like the other actions, this one carries no payload of its own; any data must travel as
     * intent extras chosen by the sender.
     */
    public static final String BROADCAST_AWS_HUB_STATE_RESET = "BROADCAST_AWS_HUB_STATE_RESET";

    // toolbar模块的点击事件 广播
    public static final String BROADCAST_ON_CLICK_BACK_BTN = "BROADCAST_ON_CLICK_BACK_BTN";
}
