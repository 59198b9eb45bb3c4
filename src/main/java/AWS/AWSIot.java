/*
 * Keeps one MQTT session between the app and a cloud IoT broker for a single hub, which is
 * identified by its MAC address. SetAwsIot must run first: it builds Cognito credentials and the
 * IoT client, and loads or creates a client certificate in a local keystore. Connect then opens
 * the session, and on Connected it subscribes to every topic under "$aws/things/<hubmac>/" and
 * asks the hub for its password state. Incoming messages are routed by topic substring to the
 * Topic* handlers, which parse JSON with Gson, update the shared StructState and Structdisplay
 * singletons, and report results through package-scoped broadcasts. Each publish method patches a
 * hex length into its message and starts a 15-second watchdog, which drops the session unless a
 * hub reply sets tenCheck first.
 */
package AWS;

import Struct.StructCmd;
import Struct.StructDeviceList;
import Struct.StructHeartbeat;
import Struct.StructHubState;
import Struct.StructHubVersion;
import Struct.StructName;
import Struct.StructOta;
import Struct.StructPassword;
import Struct.StructRSSI;
import Struct.StructRequest;
import Struct.StructState;
import Struct.StructUDPInfo;
import Struct.Structdisplay;

import Utility.ConversionUtils;
import Utility.LOG;

import Wifi.WifiEvent;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AddThingToThingGroupRequest;
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest;
import com.amazonaws.services.iot.model.AttachThingPrincipalRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;
import com.amazonaws.services.iot.model.CreateThingRequest;
import com.amazonaws.services.iot.model.CreateThingResult;
import com.amazonaws.services.iot.model.DescribeThingRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import galvaria.orchestraoflights.R;

/**
 * A single process-wide instance, reached through getInstance, owns the MQTT manager, the timers
 * and the connection state. The static TOPIC and CLIENTTOKEN hold per-session values that
 * disconnectInit, disConnectToBackground and the watchdog reset to their base strings.
 */
public class AWSIot{
    private static final String CERTIFICATE_ID = "default";
    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "iot-endpoint.example";
    private static final String AWS_IOT_POLICY_NAME = "ool2018-Policy";
    private static final String KEYSTORE_NAME = "ool_iot_keystore";
    private static final String KEYSTORE_PASSWORD = "password";

    // Constants to hold message details
    private static final  int MESSAGE_BROADCAST_AWS_DEVICELIST = 1;

    /**
     * Created eagerly when the class loads, so the client id is fixed once per process; SetAwsIot
     * must still be called before any network use.
     */
    private static AWSIot awsIot = new AWSIot();
    private static String TAG = "AWSIot";

    private static final Regions MY_REGION = Regions.US_EAST_2;
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    /**
     * Base shadow topic. subscribe appends "<hubmac>/" once, so publishes become, for example,
     * "$aws/things/<hubmac>/cmd/app". It is reset to this base string whenever a session is
     * dropped.
     */
    private static String TOPIC="$aws/things/";

    private static String TOPIC_HEARTBEAT="heartbeat";
    private static String TOPIC_PW="pw";
    private static String TOPIC_DEVICELIST="devicelist";
    private static String TOPIC_REQUEST="request";
    private static String TOPIC_CMD="cmd";
    private static String TOPIC_RSSI="rssi";
    private static String TOPIC_APP="/app";
    private static String TOPIC_NAME="name";
    private static String TOPIC_STATE="state";
    private static String TOPIC_OTA="ota";
    /**
     * Starts as "android", and the phone's MAC is appended once per connection. Handlers compare
     * an incoming clientToken with it to spot the app's own echoed messages, while a token
     * containing "hub" marks a reply from the hub.
     */
    private static String CLIENTTOKEN="android";

    Activity activity;
    AWSIotClient mIotAndroidClient;
    AWSIotMqttManager mqttManager;

    String clientId;
    String keystorePath;
    String keystoreName;
    String keystorePassword;
    String certificateId;
    private Timer deviceList_timer,timer,cmd_timer,pw_timer;
    private Toast toast;
    private  WifiEvent wifiEvent;
    /**
     * NOT_CONNECT, CONNECTING and CONNECTED. The broker reporting Connected only moves the state
     * to CONNECTING, and it reaches CONNECTED when a message from the hub arrives; getIsConnect
     * reports true only for CONNECTED.
     */
    private final int NOT_CONNECT =0;
    private final int CONNECTING =1;
    private final int CONNECTED =2;
    private int isConnect = NOT_CONNECT;
    CognitoCachingCredentialsProvider credentialsProvider;
    KeyStore clientKeyStore = null;


    /**
     * Watchdog acknowledgement. Each publish clears it and starts a 15-second timer, and hub
     * replies set it, so the timer finds it true and leaves the session alone.
     */
    private Boolean tenCheck = false;
    private int HeartBeats = 0;
    private StructState structState = StructState.getStructState();
    private Structdisplay structdisplay = Structdisplay.getStructdisplay();
    private boolean isConnectionLostDisconnect = false;

    private MyHandler handler = new MyHandler();

    public AWSIot(){
        initClientId();
    }
    public Activity getActivity(){

        return activity;
    }
    /**
     * A fresh random UUID is the MQTT client id, so two runs of the app never share an id.
     */
    private void initClientId(){
        clientId = UUID.randomUUID().toString();
        LOG.d(TAG + "Client:" ,clientId );
            //調整權限
        if (Build.VERSION.SDK_INT > 8){
            // StrictMode with permitAll lets blocking network calls, such as the IoT client
            // requests made inside subscribe, run on the calling thread even when that is the main
            // thread. Without it Android would throw NetworkOnMainThreadException there.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Returns the eagerly built singleton; the activity and client stay null until SetAwsIot has
     * been called on it.
     */
    public static AWSIot getInstance(){
        return awsIot;
    }
    /**
     * Stores the activity used for broadcasts, resources and file paths, then builds credentials,
     * the IoT client and the keystore. It must run before Connect, because the connect callback
     * reads wifiEvent and the certificate.
     */
    public void SetAwsIot(Activity act){
        this.activity = act;
        setAwsIot();
    }
    /**
     * The Cognito credentials provider and the IoT control-plane client share one region. That
     * client makes the certificate, describeThing and createThing calls, while the MQTT manager
     * uses the certificate from the keystore.
     */
    private void setAwsIot(){
        credentialsProvider = new CognitoCachingCredentialsProvider(
                activity.getApplicationContext(),
                COGNITO_POOL_ID,
                MY_REGION
        );

        Region region = Region.getRegion(MY_REGION);
        mIotAndroidClient = new AWSIotClient(credentialsProvider);
        mIotAndroidClient.setRegion(region);

        // WifiEvent is bound to the first activity only; later SetAwsIot calls reuse it. It
        // supplies the phone MAC that is appended to CLIENTTOKEN.
        if(wifiEvent==null)
        {wifiEvent=WifiEvent.getInstance(activity);}

        SetKey(activity);
    }

    private void SetKey(Activity act) {
        LOG.i(TAG, "SetKey");
            setKey(act);
    }

    /**
     * Looks for a keystore file in the app's private files directory and for the alias
     * CERTIFICATE_ID inside it. When both are found, clientKeyStore is loaded at once on the
     * calling thread. Otherwise clientKeyStore stays null and the branch below creates a
     * certificate in the background.
     */
    private void setKey(Activity act){
        keystorePath = act.getFilesDir().getPath();
        keystoreName = KEYSTORE_NAME;
        keystorePassword = KEYSTORE_PASSWORD;
        certificateId = CERTIFICATE_ID;
        try{
            // Any read error, such as a wrong keystore password, is only logged by the catch,
            // which leaves clientKeyStore null so that a new certificate is made.
            if(AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName)){
                if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, keystorePath, keystoreName, keystorePassword)) {
                    LOG.i(TAG, "Certificate " + certificateId + " found in keystore - using for MQTT.");

                    clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId, keystorePath, keystoreName,
                            keystorePassword);
                }
                else
                {
                    LOG.i(TAG, "Key/cert " + certificateId + " not found in keystore.");
                }
            }
            else
            {
                LOG.i(TAG, "Keystore " + keystorePath + "/" + keystoreName + " not found.");
            }
        }
        catch(Exception e)
        {
            LOG.e(TAG + "An error occurred retrieving cert/key from keystore.","@"+ e.getMessage());
        }

        // The certificate is made on a worker thread, so clientKeyStore is filled in
        // asynchronously. connect passes whatever clientKeyStore holds at the moment it is called.
        if(clientKeyStore == null){
            LOG.i(TAG, "Cert/key was not found in keystore - creating new key and certificate.");
            Thread t1 = new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        // setSetAsActive(true) asks the service to issue the certificate already
                        // active, so it can authenticate without a further activation call.
                        CreateKeysAndCertificateRequest createKeysAndCertificateRequest = new CreateKeysAndCertificateRequest();
                        createKeysAndCertificateRequest.setSetAsActive(true);
                        CreateKeysAndCertificateResult createKeysAndCertificateResult = mIotAndroidClient.createKeysAndCertificate(createKeysAndCertificateRequest);
                        LOG.i(TAG,"Cert ID: " + createKeysAndCertificateResult.getCertificateId() + " created.");
                        // The PEM certificate and private key are saved under the same alias the
                        // lookup above uses, so the next launch finds them and skips creation. The
                        // keystore is then reloaded from disk to give the MQTT client a KeyStore
                        // object.
                        AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateId, createKeysAndCertificateResult.getCertificatePem(), createKeysAndCertificateResult.getKeyPair().getPrivateKey(), keystorePath, keystoreName, keystorePassword);
                        clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId, keystorePath, keystoreName, keystorePassword);
                        // The certificate ARN is bound to the named IoT policy; without this step
                        // the broker would authenticate the client but not let it subscribe or
                        // publish. Any failure in this block runs disconnectInit.
                        AttachPrincipalPolicyRequest principalPolicyRequest = new AttachPrincipalPolicyRequest();
                        principalPolicyRequest.setPolicyName(AWS_IOT_POLICY_NAME);
                        principalPolicyRequest.setPrincipal(createKeysAndCertificateResult.getCertificateArn());
                        mIotAndroidClient.attachPrincipalPolicy(principalPolicyRequest);
                    }catch (Exception e){
                        LOG.e(TAG,"Exception occurred when generating new private key and certificate.@" + e.getMessage());
                        disconnectInit();
                    }
                }
            });
            t1.start();
        }
        else{
            Thread t1 = new Thread(new Runnable(){
                @Override
                public void run(){

                }
            });
            t1.start();
        }
    }

    /**
     * Public entry to connect; the reconnect thread in the status callback also calls it.
     */
    public void Connect(){
        LOG.i(TAG, "Connect");
        connect();
    }

    /**
     * The first call builds and configures the manager. Later calls reuse it and start a new
     * attempt only while the state is NOT_CONNECT. Exceptions from construction or connect lead to
     * disconnectInit.
     */
    private void connect() {
        try{
            if(mqttManager == null){
                mqttManager = new AWSIotMqttManager(clientId,CUSTOMER_SPECIFIC_ENDPOINT);
                // Keep-alive of 5 and auto-reconnect with retry limits of 5000 and 10000 are
                // passed straight to the SDK manager. Its status callback then reports
                // Reconnecting and ConnectionLost as separate states.
                mqttManager.setKeepAlive(5);
                mqttManager.setAutoReconnect(true);
                mqttManager.setReconnectRetryLimits(5000,10000);
                String temp = "Android client lost connection";
                // The broker publishes this last-will message at QoS 0 to the fixed topic if the
                // client drops without disconnecting cleanly.
                AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic", temp, AWSIotMqttQos.QOS0);
                mqttManager.setMqttLastWillAndTestament(lwt);
                mqttManagerConnect();
            }else{
                // An existing manager reconnects only when it is NOT_CONNECT. A session that is
                // connecting or connected is left alone here.
                if(isConnect==NOT_CONNECT)
                {
                    mqttManagerConnect();
                }
            }
        }catch (Exception e){
            LOG.e(TAG + ",Connection error.", "@" + e.getMessage());
            disconnectInit();
        }
    }
    private void mqttManagerConnect() {
        // The callback below is the only place where the broker's status moves isConnect and the
        // shared connecting flag. While that flag is true, disconnectInit does nothing.
        mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback(){
            @Override
            public void onStatusChanged(AWSIotMqttClientStatus status,Throwable throwable){
                if(throwable!=null)
                {
                    LOG.i(TAG,"AWS connect : "+ throwable);
                    LOG.e("DEVLOG","Connection throwable --> "+ throwable);
                }
                LOG.e("DEVLOG","Connection status --> "+ status);
                // While connecting, CLIENTTOKEN goes back to "android" so that the phone MAC is
                // appended exactly once when Connected arrives.
                if(status== AWSIotMqttClientStatus.Connecting){
                    CLIENTTOKEN="android";
                    isConnect=NOT_CONNECT;
                    structState.setAwsConnectingFlag(true);
                }else if(status == AWSIotMqttClientStatus.Connected){
                    isConnect=CONNECTING;
                    structState.setAwsConnectingFlag(false);
                    if(!CLIENTTOKEN.contains(wifiEvent.getMac()))
                    {CLIENTTOKEN=CLIENTTOKEN+wifiEvent.getMac();}
                    Subscribe();
                    publish_request(1);
                }else if(status == AWSIotMqttClientStatus.Reconnecting){
                    // A Reconnecting status with an error clears the connecting flag before
                    // disconnectInit, because disconnectInit returns early while the flag is set.
                    // The session is then fully dropped instead of left to the SDK.
                    if(throwable != null){
                        LOG.d(TAG + "Connection error.",throwable.getMessage());
                        isConnect=NOT_CONNECT;
                        structState.setAwsConnectingFlag(false);
                        disconnectInit();
                    }else{
                        // Without an error, the topic and token are reset and Connect runs on a
                        // new thread. Because the manager still exists and the state is
                        // NOT_CONNECT, connect reuses it and calls mqttManagerConnect again.
                        LOG.d(TAG, "aws Reconnecting");
                        structState.setAwsConnectingFlag(true);
                        isConnect=NOT_CONNECT;
                        TOPIC="$aws/things/";
                        CLIENTTOKEN="android";
                        Thread t1 = new Thread(new Runnable(){
                            @Override
                            public void run(){
                                Connect();
                            }
                        });
                        t1.start();
                    }
                }else if(status == AWSIotMqttClientStatus.ConnectionLost){
                    if(throwable !=null){
                        LOG.d(TAG + "Connection error.",throwable.getMessage());
                    }
                    // A lost connection clears the flag, then tears everything down and broadcasts
                    // BROADCAST_AWS_DISCONNECTED.
                    isConnect=NOT_CONNECT;
                    structState.setAwsConnectingFlag(false);
                    disconnectInit();
                    LOG.d(TAG, "Disconnected 1 ");
                    LOG.d(TAG, "Disconnected 2 ");
                }else{
                    if(throwable!=null){
                        LOG.d(TAG + "Connection error.",throwable.getMessage());
                    }
                    // Any other status, including a plain disconnect, is handled like a lost
                    // connection.
                    isConnect=NOT_CONNECT;
                    LOG.d(TAG, "Disconnected");
                    structState.setAwsConnectingFlag(false);
                    disconnectInit();
                }
            }
        });
    }

    /**
     * Subscribe is public but needs mIotAndroidClient from SetAwsIot and, to subscribe rather than
     * reconnect, an existing manager.
     */
    public void Subscribe(){
        subscribe();
    }

    /**
     * Decides the hub MAC, makes sure a thing of that name exists in the IoT registry, and
     * subscribes with "#" to every topic under it. An empty MAC, or any exception from the lookup
     * or the thing creation, ends in disconnectInit.
     */
    private void subscribe() {
        try{
                    // The last hub the user logged into is the default. A non-empty mac1 from the
                    // current setup UDP info replaces it, so a hub that is being set up wins over
                    // the saved one.
                    String hub_mac = structState.search_last_login_hub();
                    if(structState.getSetupUDPInfo()!=null&&structState.getSetupUDPInfo().mac1!=null&&!structState.getSetupUDPInfo().mac1.isEmpty())
                    {
                        hub_mac=structState.getSetupUDPInfo().mac1;
                        LOG.i(TAG+" structState.getSetupUDPInfo().mac1 = ", structState.getSetupUDPInfo().mac1);
                    }
                    LOG.d(TAG + " hub_mac = ", hub_mac);

                    // A null MAC throws NullPointerException here, which the outer catch turns
                    // into a disconnectInit just like an empty MAC.
                    if (hub_mac.length() > 0) {
                        try {
                            // describeThing is used only as an existence check, and its result is
                            // ignored. When it throws, the catch registers the hub as a new thing.
                            DescribeThingRequest describeThingRequest = new DescribeThingRequest().withThingName(hub_mac);
                            mIotAndroidClient. describeThing(describeThingRequest);
                        }catch (Exception e){
                            // Thing is not registered yet: create it, add it to the group and attach the certificate
                            LOG.e(TAG,"GetThingName error:" + e.getMessage());
                            // A new thing is created under the hub MAC, added to the group
                            // "ool2018" and bound to a certificate principal. If any of these
                            // calls throws, the outer catch disconnects.
                            CreateThingRequest createThingRequest = new CreateThingRequest().withThingName(hub_mac);
                            CreateThingResult return_result = mIotAndroidClient.createThing(createThingRequest);
                            LOG.i("Thing Message", return_result.getThingArn());
                            AddThingToThingGroupRequest addThingToThingGroupRequest = new AddThingToThingGroupRequest().withThingName(hub_mac);
                            addThingToThingGroupRequest = addThingToThingGroupRequest.withThingGroupName("ool2018");
                            mIotAndroidClient.addThingToThingGroup(addThingToThingGroupRequest);

                            AttachThingPrincipalRequest attach_request = new AttachThingPrincipalRequest().withPrincipal("YOUR_CERTIFICATE_ARN");
                            attach_request.withThingName(hub_mac);
                            mIotAndroidClient.attachThingPrincipal(attach_request);
                        }
                        // The MAC is saved as both the cloud MAC and hub MAC1.
                        // checkAWSAndTcpMacIsSame later compares against the cloud MAC.
                        structState.setAws_mac(hub_mac);
                        structState.setHub_mac1(hub_mac);
                        // Appending only when the MAC is not already present keeps TOPIC at
                        // "$aws/things/<mac>/" across repeated subscribes. A different MAC would
                        // be appended after the first one until TOPIC is reset.
                        if (!TOPIC.contains(hub_mac))
                        {
                            TOPIC = TOPIC + hub_mac + "/";
                        }
                    LOG.d(TAG + "CLIENTTOKEN", "Myself = " + CLIENTTOKEN);
                    try{
                        LOG.i(TAG, "mqttManager asx "+mqttManager );
                        // With no manager there is nothing to subscribe on, so a connection is
                        // started instead; its Connected status calls Subscribe again.
                        if(mqttManager==null)
                        {
                            LOG.i(TAG, "mqttManager == null , isConnect:" +isConnect);
                            connect();
                        }
                        else {
                            // The "#" wildcard also returns the app's own publishes, such as
                            // ".../cmd/app", which is why the handlers compare clientToken with
                            // CLIENTTOKEN.
                            mqttManager.subscribeToTopic(TOPIC + "#", AWSIotMqttQos.QOS0,
                                    new AWSIotMqttNewMessageCallback() {
                                        @Override
                                        public void onMessageArrived(final String topic, final byte[] data) {
                                            LOG.i(TAG, "AWS connect 1: " + topic);
                                            LOG.i(TAG, " data  111 " + data);
                                            // Messages are handled only once the broker session is
                                            // up (CONNECTING or CONNECTED); others are logged and
                                            // dropped.
                                            if (isConnect == CONNECTING || isConnect == CONNECTED) {
                                                try {
                                                    String message = new String(data, "UTF-8");
                                                    LOG.i(TAG + "Message", message);

                                                    // Routing uses contains, and the first match wins,
                                                    // so the order of these checks decides which handler
                                                    // gets a topic. A topic that matches none of them
                                                    // only starts a connect when the manager is null.
                                                    if (topic.contains(TOPIC_HEARTBEAT)) {

                                                        LOG.i(TAG, "HEARTBEAT "+isConnect );
                                                        TopicHeartbeat(message);

                                                    } else if (topic.contains(TOPIC_DEVICELIST)) {
                                                        LOG.i(TAG, "DEVICE LIST "+isConnect );
                                                        cancel_deviceList_timer();
                                                        TopicDeviceList(message);

                                                    } else if (topic.contains(TOPIC_PW)) {
                                                        LOG.i(TAG, "PASSWORD "+topic );
                                                        TopicPassword(message);

                                                    } else if (topic.contains(TOPIC_CMD)) {
                                                        LOG.i(TAG, "Command "+isConnect );
                                                        TopicCMD(message);

                                                    } else if (topic.contains(TOPIC_NAME)) {
                                                        LOG.i(TAG, "Name "+isConnect );
                                                        TopicName(message);

                                                    } else if (topic.contains(TOPIC_RSSI)) {
                                                        LOG.i(TAG, "Rssi "+isConnect );
                                                        TopicRssi(message);

                                                    }else if (topic.contains(TOPIC_STATE)) {

                                                        TopicState(message);

                                                    }else if (topic.contains(TOPIC_OTA)) {

                                                        TopicOta(message);

                                                    } else {
                                                        if(mqttManager==null)
                                                        {
                                                            LOG.e(TAG, "alert topic connect() 1");
                                                            connect();
                                                        }
                                                        LOG.e(TAG, "alert topic connect() 2");
                                                    }
                                                } catch (UnsupportedEncodingException e) {
                                                    LOG.e(TAG + "Message encoding error.", "@" + e.getMessage());
                                                }
                                            }else{
                                                LOG.e(TAG, "alert topic  ");
                                            }
                                        }
                                    });
                        }

                    }catch (Exception e){
                        LOG.e(TAG,"Subscription error.@" + e.getMessage());
                    }
                } else {
                    disconnectInit();
                }

        } catch (Exception e) {
            LOG.e(TAG,"search_last_login_hub error.@" + e.getMessage());
            disconnectInit();
        }
    }
    //Heartbeat,Topic and Data process
    private void TopicHeartbeat(String message){

        // A heartbeat proves the hub is alive: the state goes to CONNECTED and the watchdog is
        // satisfied and cancelled.
        isConnect=CONNECTED;
        tenCheck = true;
        cancel_ten_timer();

        // On the hub's first connection, request the password info
        StructHeartbeat structHeartbeat = new Gson().fromJson(message, new TypeToken<StructHeartbeat>() {}.getType());
        // firstcon == 1 marks the hub's first connection, so the password state is requested
        // again; that publish starts a new 15-second watchdog.
        if (structHeartbeat.state.reported.firstcon == 1) {
            setPw_TimerCancel();
            publish_request(1);
        }

        // The hub-online flag is set only on its false-to-true change, after WifiEvent's timer has
        // been polled.
        wifiEvent.checkTimerGetValue();
        if(!structState.getAws_hub_online()){

            structState.setAws_hub_online(true);
        }
    }
    /**
     * Only device lists sent by the hub are handled; the app's own echoed bind list is ignored.
     * The processing runs on a worker thread, and exceptions there are dropped without a log.
     */
    private void TopicDeviceList(String message){

        try {
            // Parsing outside the thread means malformed JSON is logged by the outer catch and
            // never reaches the worker.
            final StructDeviceList.StructDeviceListHub structDeviceList = new Gson().fromJson(message, new TypeToken<StructDeviceList.StructDeviceListHub>() {}.getType());
            structdisplay.setActivity(activity);
            if(structDeviceList.clientToken.contains("hub")){
                isConnect=CONNECTED;
                tenCheck=true;
                Thread t1 = new Thread(new Runnable(){
                    @Override
                    public void run(){
                        cancel_ten_timer();
                        cancel_deviceList_timer();
                        try {
                            structdisplay.UploadHubGroupFromStructV2(structDeviceList, activity.getResources().getStringArray(R.array.devices));
                            // The group name arrives as hex with "FF" used as padding. All "FF"
                            // pairs are removed before hexToAscii, and trim removes leftover
                            // spaces.
                            String awsHubGroupFromStruct = structDeviceList.state.reported.group_name.replaceAll("FF", "");
                            String request_type = structDeviceList.state.reported.request_type;
                            awsHubGroupFromStruct = ConversionUtils.hexToAscii(awsHubGroupFromStruct).trim();
                            structState.setHub_group_name_v2(awsHubGroupFromStruct);
                            // request_type "1" asks for a second device-list read with request
                            // type 5, which sets hub_scandevicelist to 2 and starts the 10-second
                            // device-list timer. Any other value ends the exchange with
                            // BROADCAST_AWS_DEVICELIST.
                            if(request_type.equals("1")){
                                Publish_req(5);
                            }else {
                                Intent intent = new Intent();
                                intent.setAction("BROADCAST_AWS_DEVICELIST");
                                sendAppBroadcast(intent);
                            }
                        }catch (Exception e){
                        }
                    }

                });
                t1.start();
            }
        }catch (Exception e){
            LOG.e(TAG+"DEVICE LIST", "@"+e.getMessage());
        }

    }
    /**
     * Handles the password reply. BROADCAST_AWS_CONNECTED is sent for any message on this topic,
     * even the app's own echo. A hub reply then updates version, IP, TCP state, SSID and group
     * names, checks the password, and broadcasts the hub version.
     */
    private void TopicPassword(String message){
        try{
            isConnect=CONNECTED;
            Intent intent = new Intent();
            intent.setAction("BROADCAST_AWS_CONNECTED");
            sendAppBroadcast(intent);
            // The message is read first as the app-side password struct, to get pw. If that parse
            // or any later step throws, the catch block parses it again as the hub struct and
            // repeats the hub handling, with pw taken from the hub struct.
            StructPassword.StructPasswordApp structPasswordApp = new Gson().fromJson(message, new TypeToken<StructPassword.StructPasswordApp>() {}.getType());
            if(structPasswordApp.clientToken.contains("hub")){
                tenCheck = true;
                cancel_ten_timer();
                setPw_TimerCancel();
                StructPassword.StructPasswordHub structPasswordHub = new Gson().fromJson(message, new TypeToken<StructPassword.StructPasswordHub>() {}.getType());
                if(structPasswordHub.clientToken.contains("hub")) {
                    cancel_ten_timer();
                    // get24gVersion reads state.reported."24g_ver", keeps the low byte and prints
                    // two hex digits; for example 18 gives "12" and 300 gives "2C". This suffix is
                    // appended to hub_ver in the HUB_VISION extra.
                    String hub_version = String.format("%02X",get24gVersion(message)&0xFF);
                    structState.saveGroupNameFromAWS(activity, structPasswordHub);
                    structState.setHubVersionInfo(new StructHubVersion(structState.getHub_mac1(), structPasswordHub.state.reported.hub_ver, ""));
                    structState.setHubIp(structPasswordHub.state.reported.hub_ip);
                    structState.setTCPState(structPasswordHub.state.reported.tcp_state);

                    structState.setWifi_ssid(structPasswordHub.state.reported.ssid);
                    LOG.i(TAG, "Hub Password "+ structPasswordHub.state.reported.pw_on);

                    // request_type "1" means the reply answers a password change, so the settings
                    // screen is told through BROADCAST_AWS_PASSWORD_SETTING before the pass or
                    // error result.
                    if(structPasswordHub.state.reported.request_type.equals("1")){
                        Intent intent2 = new Intent();
                        intent2.setAction("BROADCAST_AWS_PASSWORD_SETTING");
                        sendAppBroadcast(intent2);
                    }



                    // pw_on == 0 means the hub has no password. The decoded pw is stored, the
                    // password flag is cleared, the saved hub entry is reset to empty credentials,
                    // and the app is told it passed.
                    if (structPasswordHub.state.reported.pw_on == 0x00) {
                        String passwords_AWS = ConversionUtils.hexToAscii(structPasswordApp.state.reported.pw).trim();
                        structState.setAwsPassword(passwords_AWS);
                        structState.setPasswordFlag(false);
                        structState.recover_hub_with_password(structState.getHub_mac1(), "", "");
                        structState.save_hubs_parameter(activity);
                        structState.setWifi_password_pass(true);

                        Intent intent3 = new Intent();
                        intent3.setAction("BROADCAST_AWS_PASSWORD_PASS");
                        sendAppBroadcast(intent3);

                    } else {
                        structState.setPasswordFlag(true);
                        LOG.e(TAG, "pw 1 " + structState.checkHubCanUsePasswordFeatures());
                        // With a password set, it is compared only if this hub supports the
                        // feature. The hub's saved password must equal the hex-decoded cloud
                        // password, or BROADCAST_AWS_PASSWORD_ERROR is sent. Hubs without the
                        // feature always pass.
                        if (structState.checkHubCanUsePasswordFeatures()) {
                            String passwords_hub = structState.search_Hub(structState.getHub_mac1());
                            String passwords_AWS = ConversionUtils.hexToAscii(structPasswordApp.state.reported.pw).trim();
                            if (!passwords_hub.equals(passwords_AWS)) {

                                structState.setAwsPassword(passwords_AWS);
                                Intent intent4 = new Intent();
                                intent4.setAction("BROADCAST_AWS_PASSWORD_ERROR");
                                sendAppBroadcast(intent4);
                            }else{
                                structState.setAwsPassword(passwords_AWS);
                                structState.setWifi_password_pass(true);
                                Intent intent3 = new Intent();
                                intent3.setAction("BROADCAST_AWS_PASSWORD_PASS");
                                sendAppBroadcast(intent3);
                            }
                        } else {
                            structState.setWifi_password_pass(true);

                            Intent intent3 = new Intent();
                            intent3.setAction("BROADCAST_AWS_PASSWORD_PASS");
                            sendAppBroadcast(intent3);
                        }
                    }

                    LOG.i(TAG + " Hub Vision", structPasswordHub.state.reported.hub_ver);
                    Intent intent3 = new Intent();
                    intent3.setAction("BROADCAST_AWS_HUB_VISION");
                    intent3.putExtra("BROADCAST_AWS_HUB_VISION", structPasswordHub.state.reported.hub_ver + hub_version);
                    sendAppBroadcast(intent3);

                }

            }

        }catch (Exception e){
            // Fallback path for messages that fail the first parse or throw later in the try. It
            // repeats the hub handling, but its pw_on == 0 branch neither stores a cloud password
            // nor clears the password flag.
            setPw_TimerCancel();
            StructPassword.StructPasswordHub structPasswordHub = new Gson().fromJson(message, new TypeToken<StructPassword.StructPasswordHub>() {}.getType());
            if(structPasswordHub.clientToken.contains("hub")) {
                tenCheck = true;
                cancel_ten_timer();
                setPw_TimerCancel();
                String hub_version = String.format("%02X", get24gVersion(message) & 0xFF);
                structState.saveGroupNameFromAWS(activity, structPasswordHub);
                structState.setHubVersionInfo(new StructHubVersion(structState.getHub_mac1(), structPasswordHub.state.reported.hub_ver, ""));
                structState.setHubIp(structPasswordHub.state.reported.hub_ip);
                structState.setTCPState(structPasswordHub.state.reported.tcp_state);
                structState.setWifi_ssid(structPasswordHub.state.reported.ssid);
                LOG.i(Structdisplay.getTimeStamp() + TAG, "hubVersion : " + structState.getHubVersionInfo().hubVersion + ", hubTestVersion : " + structState.getHubVersionInfo().hubTestVersion);

                if (structPasswordHub.state.reported.request_type.equals("1")) {
                    Intent intent2 = new Intent();
                    intent2.setAction("BROADCAST_AWS_PASSWORD_SETTING");
                    sendAppBroadcast(intent2);
                }
                if (structPasswordHub.state.reported.pw_on == 0x00) {

                    structState.recover_hub_with_password(structState.getHub_mac1(), "", "");
                    structState.save_hubs_parameter(activity);
                    structState.setWifi_password_pass(true);

                    Intent intent3 = new Intent();
                    intent3.setAction("BROADCAST_AWS_PASSWORD_PASS");
                    sendAppBroadcast(intent3);
                } else {
                    structState.setPasswordFlag(true);
                    LOG.i(TAG, "structState.checkHubCanUsePasswordFeatures :" + structState.checkHubCanUsePasswordFeatures());
                    if (structState.checkHubCanUsePasswordFeatures()) {
                        String passwords_hub = structState.search_Hub(structState.getHub_mac1());
                        String passwords_AWS = ConversionUtils.hexToAscii(structPasswordHub.state.reported.pw).trim();
                        if (!passwords_hub.equals(passwords_AWS)) {

                            structState.setAwsPassword(passwords_AWS);
                            Intent intent4 = new Intent();
                            intent4.setAction("BROADCAST_AWS_PASSWORD_ERROR");
                            sendAppBroadcast(intent4);
                        }else{
                            structState.setAwsPassword(passwords_AWS);
                            structState.setWifi_password_pass(true);
                            Intent intent3 = new Intent();
                            intent3.setAction("BROADCAST_AWS_PASSWORD_PASS");
                            sendAppBroadcast(intent3);
                        }
                    } else {
                        structState.setWifi_password_pass(true);

                        Intent intent3 = new Intent();
                        intent3.setAction("BROADCAST_AWS_PASSWORD_PASS");
                        sendAppBroadcast(intent3);
                    }
                }

                LOG.i(TAG + " Hub Vision", structPasswordHub.state.reported.hub_ver);
                Intent intent3 = new Intent();
                intent3.setAction("BROADCAST_AWS_HUB_VISION");
                intent3.putExtra("BROADCAST_AWS_HUB_VISION", structPasswordHub.state.reported.hub_ver + hub_version);
                sendAppBroadcast(intent3);
            }
            LOG.e(TAG+" PASSWORD ", "@"+e.getMessage());
        }
    }
    /**
     * Command messages update the display only when another client, such as the hub or another
     * phone, sent them. The app's own echo is just logged as "Myself".
     */
    private void TopicCMD(String message){
        try{
            final StructCmd structCmd = new Gson().fromJson(message, new TypeToken<StructCmd>() {}.getType());

            String tmp="";
            if(structCmd.clientToken.equals(CLIENTTOKEN)){
                tmp="Myself";
            }else{
                tmp=structCmd.clientToken;
            }
            LOG.v(TAG+" Command From "+tmp,message);
            isConnect=CONNECTED;
            // Any command counts as proof of connection. A command from the hub also satisfies and
            // cancels the watchdog.
            if(structCmd.clientToken.contains("hub")){
                cancel_ten_timer();
                tenCheck=true;
            }

            // Closing WifiEvent's check timer and uploading on a worker thread keeps the MQTT
            // callback thread from blocking on the display update.
            if(!structCmd.clientToken.equals(CLIENTTOKEN)){
                wifiEvent.checkTimerClose();
                Thread t1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        structdisplay.UploadAwsStatus(structCmd);
                        Intent intent = new Intent();
                        intent.setAction("BROADCAST_AWS_CMD_UPLOAD");
                        sendAppBroadcast(intent);
                    }
                });
                t1.start();
            }

        }catch (Exception e){
            LOG.e(TAG+" CMD Error" ,message +" , @" + e.getMessage());
        }
    }
    /**
     * Name replies from the hub update the hub name and group name. request_type "1" means the
     * rename succeeded, and any other value sends BROADCAST_AWS_NAME_FAIL.
     */
    private void TopicName(String message){
        try{
            Gson gson = new Gson();
            Intent intent = new Intent();
            StructName structName = gson.fromJson(message, new TypeToken<StructName>() {}.getType());
            String tmp="";
            if(structName.clientToken.equals(CLIENTTOKEN)){
                tmp="Myself";
            }else{
                tmp=structName.clientToken;
            }
            LOG.v(TAG+" NAME From "+tmp,message);
            if(structName.clientToken.contains("hub")){
                isConnect=CONNECTED;
                tenCheck=true;
                setPw_TimerCancel();
                cancel_ten_timer();
                // Group names use the same hex encoding as the device list: all "FF" pairs are
                // removed, then the rest is decoded and trimmed.
                String g_name = structName.state.reported.group_name.replaceAll("FF","");
                g_name=ConversionUtils.hexToAscii(g_name).trim();
                structState.setHub_name(structName.state.reported.hub_name);
                structState.setHub_group_name_v2(g_name);
                if(structName.state.reported.request_type.equals("1")){
                    intent.setAction("BROADCAST_AWS_NAME_SUCCESS");
                    sendAppBroadcast(intent);
                }else{
                    intent.setAction("BROADCAST_AWS_NAME_FAIL");
                    sendAppBroadcast(intent);
                }
            }

        }catch (Exception e){
            LOG.e(TAG+" NAME Error" ,message +" , @" + e.getMessage());
        }
    }
    /**
     * OTA results: only ota_state 0x01 counts as success. Any OTA message marks the state
     * CONNECTED but does not cancel the watchdog.
     */
    private void TopicOta(String message) {
        try {
            StructOta.StructOtaHub structOtaHub = new Gson().fromJson(message, new TypeToken<StructOta.StructOtaHub>() {}.getType());
            Intent intent = new Intent();
            isConnect=CONNECTED;
            if (structOtaHub.clientToken.contains("hub")) {
                if (structOtaHub.state.reported.ota_state == 0x01) {
                    intent.setAction("BROADCAST_AWS_OTA_SUCCESS");
                    sendAppBroadcast(intent);
                } else {
                    intent.setAction("BROADCAST_AWS_OTA_FAIL");
                    sendAppBroadcast(intent);
                }
            }
        }catch (Exception e){
            LOG.e(TAG+" OTA Error" ,message +" , @" + e.getMessage());
        }
    }
    /**
     * The hub's signal strength is stored in StructState for the screen to read after
     * BROADCAST_AWS_RSSI.
     */
    private void TopicRssi(String message){
        try{
            StructRSSI structRSSI = new Gson().fromJson(message, new TypeToken<StructRSSI>() {}.getType());
            String tmp="";
            if(structRSSI.clientToken.equals(CLIENTTOKEN)){
                tmp="Myself";
            }else{
                tmp=structRSSI.clientToken;
            }
            LOG.v(TAG+" RSSI From "+tmp,message);
            if(structRSSI.clientToken.contains("hub")){
                isConnect=CONNECTED;
                tenCheck=true;
                setPw_TimerCancel();
                cancel_ten_timer();
                structState.setHub_rssi(structRSSI.state.reported.hub_rssi);
                Intent intent = new Intent();
                intent.setAction("BROADCAST_AWS_RSSI");
                sendAppBroadcast(intent);
            }
        }catch (Exception e){
            LOG.e(TAG+" NAME Error" ,message +" , @" + e.getMessage());
        }
    }
    /**
     * State replies can send two broadcasts from one message: a reset notice when hub_state is
     * 0x01, and always a super-reset result (0x00 means fail, any other value success).
     */
    private void TopicState(String message) {
        try {
            Gson gson = new Gson();
            Intent intent = new Intent();
            StructHubState.StructHubStateFromHub structHubStateFromHub = gson.fromJson(message, new TypeToken<StructHubState.StructHubStateFromHub>() {
            }.getType());
            if (structHubStateFromHub.clientToken.contains("hub")) {
                isConnect = CONNECTED;
                tenCheck = true;
                setPw_TimerCancel();
                cancel_ten_timer();
                structState.setHubState(structHubStateFromHub.state.reported.hub_state);
                if (structHubStateFromHub.state.reported.hub_state == 0x01) {
                    intent.setAction("BROADCAST_AWS_HUB_STATE_RESET");
                    sendAppBroadcast(intent);
                }

                if (structHubStateFromHub.state.reported.hub_superreset == 0x00) {
                    intent.setAction("BROADCAST_AWS_SUPERRESET_FAIL");
                    sendAppBroadcast(intent);
                } else {
                    intent.setAction("BROADCAST_AWS_SUPERRESET_SUCCESS");
                    sendAppBroadcast(intent);
                }
            }
        } catch (Exception e) {
            LOG.e(TAG + " STATE Error", message + " , @" + e.getMessage());
        }
    }
    //Topic Request;
    public void Publish_cmd(int type,String hex){
        // Sends a command on "<TOPIC>cmd/app". The payload comes from Structdisplay for the given
        // type and hex value.
        publish_cmd(type,hex);
    }
    private void publish_cmd(int type,String hex) {

        StructCmd structCmd = structdisplay.UploadAwsStatusApp(type, hex);
        structCmd.clientToken = CLIENTTOKEN;
        structCmd.length = "FFFF";

        String cmd_length = new Gson().toJson(structCmd);

        // The length is the character count of the JSON, written as two little-endian hex bytes.
        // For example, 200 gives "C8" plus "00", which is "C800", and 300 gives "012C" with its
        // bytes swapped, "2C01". Counts above 65535 keep only their low 16 bits.
        int new_len_hex = cmd_length.length();
        if (new_len_hex > 255) {
            String tmp = String.format("%04X", (new_len_hex & 0xFFFF));
            structCmd.length = tmp.substring(2, 4) + tmp.substring(0, 2);
        } else {
            structCmd.length = String.format("%02X", (new_len_hex & 0xFF)) + "00";
        }
        // Serializing again puts the computed length in place of "FFFF", so the sent message is as
        // long as its length field says.
        String request_message = new Gson().toJson(structCmd);
        LOG.i(TAG + "publish_cmd[", request_message);
        try {
            // A null manager or a failed publish is only logged, but the finally block still
            // starts the watchdog. A failed send therefore ends in a disconnect 15 seconds later.
            mqttManager.publishString(request_message, TOPIC + TOPIC_CMD + TOPIC_APP, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            LOG.e(TAG + "Publish request error.", " @" + e.getMessage());
        }finally {

            // The reply must set tenCheck before the 15-second timer fires, or initTime's task
            // drops the session.
            tenCheck=false;
            initTime();
        }
    }
    public void Publish_req(int type){
        LOG.i(TAG, "aws Publish_req");
        publish_request(type);
    }
    /**
     * Builds a request that sets exactly one of the request fields for types 0 to 6. Type 5 sets
     * scandevicelist to 2 instead of 1, and any other type sets none of them. Length handling and
     * the retry timers are the same as for the other publish methods.
     */
    private void publish_request(int type){

        StructRequest structRequest = new StructRequest();
        structRequest.clientToken = CLIENTTOKEN;
        structRequest.length = "FFFF";
        structRequest.state = new StructRequest.State();
        structRequest.state.reported = new StructRequest.State.Reported();
        // 0 command, 1 password, 2 device list, 3 name, 4 RSSI, 5 second device-list read, 6 super
        // reset.
        switch (type){
            case 0:
                structRequest.state.reported.hub_cmd = 1;
                structRequest.state.reported.hub_pw=0;
                structRequest.state.reported.hub_scandevicelist=0;
                structRequest.state.reported.hub_name=0;
                structRequest.state.reported.hub_rssi=0;
                structRequest.state.reported.hub_superreset = 0;
                break;
            case 1:
                structRequest.state.reported.hub_cmd= 0;
                structRequest.state.reported.hub_pw=1;
                structRequest.state.reported.hub_scandevicelist=0;
                structRequest.state.reported.hub_name=0;
                structRequest.state.reported.hub_rssi=0;
                structRequest.state.reported.hub_superreset = 0;
                break;
            case 2:
                structRequest.state.reported.hub_cmd= 0;
                structRequest.state.reported.hub_pw=0;
                structRequest.state.reported.hub_scandevicelist=1;
                structRequest.state.reported.hub_name=0;
                structRequest.state.reported.hub_rssi=0;
                structRequest.state.reported.hub_superreset = 0;
                break;
            case 3:
                structRequest.state.reported.hub_cmd= 0;
                structRequest.state.reported.hub_pw=0;
                structRequest.state.reported.hub_scandevicelist=0;
                structRequest.state.reported.hub_name=1;
                structRequest.state.reported.hub_rssi=0;
                structRequest.state.reported.hub_superreset = 0;
                break;
            case 4:
                structRequest.state.reported.hub_cmd= 0;
                structRequest.state.reported.hub_pw=0;
                structRequest.state.reported.hub_scandevicelist=0;
                structRequest.state.reported.hub_name=0;
                structRequest.state.reported.hub_rssi=1;
                structRequest.state.reported.hub_superreset = 0;
                break;
            case 5:
                structRequest.state.reported.hub_cmd= 0;
                structRequest.state.reported.hub_pw=0;
                structRequest.state.reported.hub_scandevicelist=2;
                structRequest.state.reported.hub_name=0;
                structRequest.state.reported.hub_rssi=0;
                structRequest.state.reported.hub_superreset = 0;
                break;
            case 6:
                structRequest.state.reported.hub_cmd = 0;
                structRequest.state.reported.hub_pw = 0;
                structRequest.state.reported.hub_scandevicelist = 0;
                structRequest.state.reported.hub_name = 0;
                structRequest.state.reported.hub_rssi = 0;
                structRequest.state.reported.hub_superreset = 1;
                break;
        }

        String requestlength = new Gson().toJson(structRequest);

        int new_len_hex = requestlength.length();
        if (new_len_hex > 255) {
            String tmp = String.format("%04X", (new_len_hex & 0xFFFF));
            structRequest.length = tmp.substring(2, 4) + tmp.substring(0, 2);
        } else {
            structRequest.length = String.format("%02X", (new_len_hex & 0xFF)) + "00";
        }

        String request_message = new Gson().toJson(structRequest);
        LOG.i(TAG + "publish_request[", request_message);
        try {
            // Publish errors here are swallowed without a log. The timers below are started
            // anyway.
            mqttManager.publishString(request_message, TOPIC + TOPIC_REQUEST, AWSIotMqttQos.QOS0);
        } catch (Exception e) {

        }

        // Device-list requests (types 2 and 5) replace the 15-second watchdog with the repeating
        // 10-second device-list timer, which TopicDeviceList cancels when the list arrives.
        if(type!=2&&type!=5){
            tenCheck=false;
            initTime();
        }else{
            cancel_deviceList_timer();
            cancel_ten_timer();
            initDeviceList_timer();
        }
    }

    public void Publish_name(String group , String name) {
        publish_name(group,name);
    }
    /**
     * Asks the hub to rename a group. The current hub name from StructState goes along so the hub
     * keeps it, and the group and name are sent as given.
     */
    private void publish_name(String group , String name){
        StructName structName = new StructName();
        structName.clientToken = CLIENTTOKEN;
        structName.length = "FFFF";
        structName.state = new StructName.State();
        structName.state.reported = new StructName.State.Reported();
        structName.state.reported.hub_name=structState.getHub_name();
        structName.state.reported.group = group;
        structName.state.reported.group_name = name;

        String cmd_length = new Gson().toJson(structName);

        int new_len_hex = cmd_length.length();
        if (new_len_hex > 255) {
            String tmp = String.format("%04X", (new_len_hex & 0xFFFF));
            structName.length = tmp.substring(2, 4) + tmp.substring(0, 2);
        } else {
            structName.length = String.format("%02X", (new_len_hex & 0xFF)) + "00";
        }
        String request_message = new Gson().toJson(structName);
        LOG.i(TAG + "publish_name[", request_message);
        try {
            mqttManager.publishString(request_message, TOPIC + TOPIC_NAME, AWSIotMqttQos.QOS0);
        } catch (Exception e) {

        }finally {

            tenCheck=false;
            initTime();
        }
    }

    public void PublishBindList(int device_num,Boolean bind, String device_bind_list){
        publishBindList(device_num,bind,device_bind_list);
    }
    /**
     * Sends the device bind list; bind true becomes device_list_cmd 1, false becomes 0. The hub's
     * answer comes back on the devicelist topic.
     */
    private void publishBindList(int device_num,Boolean bind, String device_bind_list){

            StructDeviceList.StructDeviceListApp structDeviceList = new StructDeviceList.StructDeviceListApp();
            structDeviceList.clientToken = CLIENTTOKEN;
            structDeviceList.length = "FFFF";
            structDeviceList.state = new StructDeviceList.StructDeviceListApp.State();
            structDeviceList.state.reported = new StructDeviceList.StructDeviceListApp.State.Reported();
            structDeviceList.state.reported.device_num=device_num;
            structDeviceList.state.reported.device_list_cmd=bind?1:0;
            structDeviceList.state.reported.device_bind_list=device_bind_list;

            String cmd_length = new Gson().toJson(structDeviceList);

            int new_len_hex = cmd_length.length();
            if (new_len_hex > 255) {
                String tmp = String.format("%04X", (new_len_hex & 0xFFFF));
                structDeviceList.length = tmp.substring(2, 4) + tmp.substring(0, 2);
            } else {
                structDeviceList.length = String.format("%02X", (new_len_hex & 0xFF)) + "00";
            }
            String device_message = new Gson().toJson(structDeviceList);
            try {
                mqttManager.publishString(device_message, TOPIC + TOPIC_DEVICELIST, AWSIotMqttQos.QOS0);
            } catch (Exception e) {
                LOG.e(TAG + "Publish request error.", "@" + e.getMessage());
            }finally {
                tenCheck=false;
                initTime();
            }
    }

    public void Publish_password(Boolean aBoolean, String passwords) {
        publish_password(aBoolean, passwords);
    }
    /**
     * Sets or clears the hub password; pw_on is 1 or 0 and pw is sent exactly as passed. The hub's
     * answer comes back on the pw topic and is handled by TopicPassword.
     */
    private void publish_password(Boolean aBoolean, String passwords) {
        StructPassword.StructPasswordApp structPasswords = new StructPassword.StructPasswordApp();
        structPasswords.clientToken = CLIENTTOKEN;
        structPasswords.length = "FFFF";
        structPasswords.state = new StructPassword.StructPasswordApp.State();
        structPasswords.state.reported = new StructPassword.StructPasswordApp.State.Reported();
        structPasswords.state.reported.pw_on = aBoolean ? 1 : 0;
        structPasswords.state.reported.pw = passwords;

        String cmd_length = new Gson().toJson(structPasswords);

        int new_len_hex = cmd_length.length();
        if (new_len_hex > 255) {
            String tmp = String.format("%04X", (new_len_hex & 0xFFFF));
            structPasswords.length = tmp.substring(2, 4) + tmp.substring(0, 2);
        } else {
            structPasswords.length = String.format("%02X", (new_len_hex & 0xFF)) + "00";
        }
        String request_message = new Gson().toJson(structPasswords);
        // Only pw_on is logged, so the password string does not reach the log.
        LOG.i(TAG + "publish_password[", "pw_on=" + structPasswords.state.reported.pw_on);
        try {
            mqttManager.publishString(request_message, TOPIC + TOPIC_PW, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            LOG.e(TAG + "Publish password error.", "@" + e.getMessage());
        }finally {
            tenCheck=false;
            initTime();
        }

    }
    /**
     * setPackage limits delivery to receivers inside this app's own package. A null activity
     * throws NullPointerException here, which disconnectInit catches.
     */
    private void sendAppBroadcast(Intent intent){
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }
    /**
     * Returns the "24g_ver" integer from state.reported, or 0 when the JSON or any key on that
     * path is missing.
     */
    private int get24gVersion(String topic){
        int version_24_g =0;
        try{
            JSONObject jsonObject = new JSONObject(topic);
            version_24_g = jsonObject.getJSONObject("state").getJSONObject("reported").getInt("24g_ver");
        }catch (Exception e){}
        return version_24_g;
    }
    /**
     * Returns -1 when the UDP MAC is unknown (null info, a null mac1, or the text "null"), 0 when
     * it differs from the MAC used for the cloud topic, and 1 when they match.
     */
    public int checkAWSAndTcpMacIsSame(StructUDPInfo set_udpInfo){

        if(set_udpInfo != null && set_udpInfo.mac1 !=null && !set_udpInfo.mac1.equals("null")) {

            if(!set_udpInfo.mac1.equals(structState.getAws_mac())){
                return 0;
            }else {
                return 1;
            }
        }else{
            return -1;
        }
    }
    /**
     * Runs on the UI thread. A call within 200 ms of the last new toast updates that toast's text;
     * after that the reference is cleared and the next call shows a new toast. Errors are ignored.
     */
    public void SETToast(final String str){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_LONG);
                        toast.show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                toast = null;
                            }
                        }, 200);
                    } else {
                        toast.setText(str);
                    }
                } catch (Exception e) {

                }
            }
        });
    }
    /**
     * CONNECTING counts as not connected; only a message received from the hub makes this true.
     */
    public Boolean getIsConnect(){
        return isConnect==CONNECTED?true:false;
    }

    public void DisConnect(){
        disConnect();
    }
    /**
     * Drops the session like disconnectInit but ignores the connecting flag and sends no
     * broadcast, so no disconnect screen appears while the app is in the background.
     */
    public void disConnectToBackground(){
        disConnect();
        TOPIC="$aws/things/";
        CLIENTTOKEN="android";
        structState.setAws_hub_online(false);
        structState.setAwsConnectingFlag(false);
        cancel_deviceList_timer();
        setTimerCancel();
        cancel_ten_timer();
        setPw_TimerCancel();
    }
    /**
     * The outer catch also handles a null TOPIC or StructState.
     */
    private void disConnect(){
        try {
            // If mqttManager is null this throws, and the catch still resets the state. Both paths
            // leave mqttManager null and the state NOT_CONNECT. A lost or reconnecting session
            // refuses the unsubscribe, and is still disconnected.
            try {
                mqttManager.unsubscribeTopic(TOPIC + "#");
            } catch (Exception e) {
                LOG.e(TAG, "unsubscribe error.@" + e.getMessage());
            }
            mqttManager.disconnect();
            structState.setAwsConnectingFlag(false);
            mqttManager = null;
            isConnect = NOT_CONNECT;
        }catch (Exception e){
            mqttManager = null;
            isConnect = NOT_CONNECT;
        }

    }

    /**
     * Changes only the state field, leaving the manager and timers alone. The next connect call
     * with an existing manager will then start a new attempt.
     */
    public void setConnectStateDisconnect() {
        LOG.i("DEV" ,"disConnect 1156");
        isConnect = NOT_CONNECT;
    }

    public void disconnectInit()throws NullPointerException{

        // This returns without doing anything while the client is still connecting. A status
        // callback that reports a failed attempt clears the flag first, so that session is torn
        // down.
        if (structState.getAwsConnectingFlag()) {
            return;
        }
        // disConnect runs before the topic and token are reset, so the unsubscribe uses the hub's
        // full topic.
        disConnect();
        TOPIC="$aws/things/";
        CLIENTTOKEN="android";
        structState.setAws_hub_online(false);
        structState.setAwsConnectingFlag(false);
        cancel_deviceList_timer();
        setTimerCancel();
        cancel_ten_timer();
        setPw_TimerCancel();
        // A null activity makes sendAppBroadcast throw, so the broadcast is guarded; the teardown
        // above has already finished by then.
        try {
            Intent intent = new Intent();
            intent.setAction("BROADCAST_AWS_DISCONNECTED");
            sendAppBroadcast(intent);
        }catch (Exception e){
            LOG.i(TAG, "disconnectInit error");
        }
    }
    /**
     * Waits 10 seconds, then checks every 10 seconds. If the device list has not arrived and a
     * manager still exists, disconnectInit runs.
     */
    private void initDeviceList_timer() {
        cancel_deviceList_timer();
        deviceList_timer = new Timer();
        TimerTask task = new TimerTask(){
            public void run() {
                if (mqttManager != null) {
                    disconnectInit();
                    cancel_deviceList_timer();
                }
            }
        };
        deviceList_timer.schedule(task, 10000, 10000);
    }
    /**
     * Cancels any pending device-list check and installs a fresh, unscheduled Timer. When the
     * field is null the call throws, the exception is ignored, and the field stays null.
     */
    private void cancel_deviceList_timer(){
        try{
            deviceList_timer.cancel();
            deviceList_timer = new Timer();
        }catch (Exception e){

        }
    }
    /**
     * Restarts the 15-second one-shot watchdog. The task reads tenCheck only when it fires, so any
     * hub reply before then keeps the session.
     */
    private void initTime() {
        setTimerCancel();
        timer = new Timer();
        TimerTask t = new TimerTask() {
            public void run() {
                if (!tenCheck) {
                    LOG.v(TAG, "time up");
                    try {
                        disConnect();
                        TOPIC="$aws/things/";
                        CLIENTTOKEN="android";
                        structState.setAws_hub_online(false);
                        // Unlike disconnectInit, a timeout also clears the password-passed flag,
                        // so the password has to be confirmed again after the next connect.
                        structState.setWifi_password_pass(false);
                        structState.setAwsConnectingFlag(false);
                        Intent intent = new Intent();
                        intent.setAction("BROADCAST_AWS_DISCONNECTED");
                        sendAppBroadcast(intent);
                        cancel_ten_timer();
                    } catch (NullPointerException e) {
                        LOG.i(TAG, " NullPointerException  ");
                    }
                }
            }
        };
        timer.schedule(t, 15000);
    }
    /**
     * Cancels any pending watchdog and leaves an idle Timer in place. A null timer throws, which
     * is ignored.
     */
    private void setTimerCancel(){
        try{
            timer.cancel();
            timer = null;
            timer = new Timer();
        }catch (Exception e){}
    }
    /**
     * Only this timer is null-checked before cancel. It always ends with a new, unscheduled Timer.
     */
    synchronized private void setPw_TimerCancel(){
        try{
            if(pw_timer!=null) {
                pw_timer.cancel();
            }
            pw_timer = null;
            pw_timer = new Timer();
        }catch (Exception e){
            LOG.i(TAG+" TimerCancel Exception","@" + e.getMessage());
        }
    }
    /**
     * Another name for setTimerCancel; it stops the 15-second watchdog.
     */
    synchronized private void cancel_ten_timer(){
        setTimerCancel();
    }

    /**
     * Runs on the Looper of the thread that built the singleton. It turns
     * MESSAGE_BROADCAST_AWS_DEVICELIST into the same device-list broadcast that TopicDeviceList
     * sends.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what)
            {
                case MESSAGE_BROADCAST_AWS_DEVICELIST:

                    Intent intent = new Intent();
                    intent.setAction("BROADCAST_AWS_DEVICELIST");
                    sendAppBroadcast(intent);
                    break;
                default:
                    break;
            }

        }
    }
}
