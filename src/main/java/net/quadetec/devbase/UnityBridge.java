/*
 * Bridges Unity script calls to the Android DevBase layer through JSON messages. A command arrives
 * as a JSON string whose func_name names a public method of this class; ExecuteCommand finds that
 * method by reflection and passes it the raw JSON, which the handler parses again into its own
 * request class before calling the DevBase singleton. Replies go the other way: each handler fills
 * a result object whose constructor sets func_name to the Unity-side callback name, and
 * SendResultPacket serializes it and posts it to one fixed Unity object. Some handlers reply at
 * once, some only from later listener callbacks, and some send no reply.
 */
package net.quadetec.devbase;

import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UnityBridge {
    /**
     * Log tag shared by most log lines here; the face camera listeners log under their own tag
     * instead.
     */
    static final String TAG = "DEVBASE:Bridge: ";
    /**
     * Unity GameObject name that every result packet is sent to; the receiving method is always
     * OnExternalInterface.
     */
    private static final String PLUGIN_NAME = "DevbasePlugin";

    /**
     * One Gson instance does both jobs: it parses every incoming command and serializes every
     * outgoing result packet.
     */
    private final Gson m_Gson = new Gson();
    /**
     * Lazily created by getInstance; all static entry points route through this single bridge.
     */
    private static UnityBridge Instance;

    /**
     * Static entry point for the command channel; it only forwards to the singleton's reflective
     * dispatcher.
     */
    public static void OnExternalCommand(String command) {
        getInstance().ExecuteCommand(command);
    }

    /**
     * Base of every request and result class. ExecuteCommand parses incoming JSON into this class
     * only to read func_name. Gson ignores keys it has no field for, so the subclass fields pass
     * through untouched.
     */
    static class InterfaceProtocol {
        public String func_name = "";
        public String error_code = "";
        public String error_desc = "";
        /**
         * Stays SUCCESS unless setError runs or a handler overwrites it. Handlers that assign
         * error_code directly leave RESULT at SUCCESS, so a reply can carry both an error code and
         * SUCCESS.
         */
        public String RESULT = "SUCCESS";
        /**
         * Sets both error fields and flips RESULT to FAIL in one call; only StartPurchase and
         * SignIn failures use it.
         */
        public void setError(String code, String desc) {
            error_code = code;
            error_desc = desc;
            RESULT = "FAIL";
        }
    }

    static class CheckUpdateInterface extends InterfaceProtocol {
        public String mode = "";
    }

    /**
     * Each result subclass sets func_name in its constructor. When serialized, that value names
     * the method Unity should run for the reply. Request subclasses instead keep the func_name
     * that arrived in the command JSON.
     */
    static class CheckUpdateResult extends InterfaceProtocol {
        public String isAvailable = "";

        public CheckUpdateResult() {
            func_name = "OnCheckUpdateResult";
        }
    }

    static class RequestUpdateInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class RequestUpdateResult extends InterfaceProtocol {
        public String type = "";

        public RequestUpdateResult() {
            func_name = "OnRequestUpdateResult";
        }
    }

    static class RequestReviewInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class RequestReviewResult extends InterfaceProtocol {
        public String type = "";

        public RequestReviewResult() {
            func_name = "OnRequestReviewResult";
        }
    }

    static class ShareScreenshotInterface extends InterfaceProtocol {
        public String title = "";
        public String path = "";
    }

    static class ShareScreenshotResult extends InterfaceProtocol {
        public String type = "";

        public ShareScreenshotResult() {
            func_name = "OnShareScreenshotResult";
        }
    }

    static class UpdatePlayerInfoInterface extends InterfaceProtocol {
        /**
         * Gson fills these through the implicit no-arg constructor, so a key missing from the
         * command keeps its default here ("0" or empty). A key sent as explicit JSON null
         * overwrites the default with null.
         */
        public String serverid = "0";
        public String userid = "0";
        public String nick = "";
        public String level = "0";
        public String cash = "0";
        public String extra = "";
    }

    static class UpdatePlayerInfoResult extends InterfaceProtocol {
        public String result = "";

        public UpdatePlayerInfoResult() {
            func_name = "OnUpdatePlayerInfoResult";
        }
    }

    static class GetLastSignTypeInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class GetLastSignTypeResult extends InterfaceProtocol {
        public String signType = "";

        public GetLastSignTypeResult() {
            func_name = "OnGetLastSignTypeResult";
        }
    }

    static class UnRegisterInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class UnRegisterResult extends InterfaceProtocol {
        public String type = "";

        public UnRegisterResult() {
            func_name = "OnUnRegisterResult";
        }
    }

    static class IsTesterInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class IsTesterResult extends InterfaceProtocol {
        public String is_tester = "";

        public IsTesterResult() {
            func_name = "OnIsTesterResult";
        }
    }

    static class IsWhiteIPInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class IsWhiteIPResult extends InterfaceProtocol {
        public String is_white_ip = "";

        public IsWhiteIPResult() {
            func_name = "OnIsWhiteIPResult";
        }
    }

    static class CheckPushNotificationInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class CheckPushNotificationResult extends InterfaceProtocol {
        public String m_strResult = "";

        public CheckPushNotificationResult() {
            func_name = "OnCheckPushNotificationResult";
        }
    }

    static class SetPushStateInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class SetPushStateResult extends InterfaceProtocol {
        public String mode = "";

        public SetPushStateResult() {
            func_name = "OnSetPushStateResult";
        }
    }

    static class SubscribeToTopicInterface extends InterfaceProtocol {
        public String topic = "";
        public String mode = "";
    }

    static class SubscribeToTopicResult extends InterfaceProtocol {
        public String result = "";

        public SubscribeToTopicResult() {
            func_name = "OnSubscribeToTopicResult";
        }
    }

    static class OpenTermsURLInterface extends InterfaceProtocol {
        public String page = "";
    }

    static class OpenTermsURLResult extends InterfaceProtocol {
        public String type = "";

        public OpenTermsURLResult() {
            func_name = "OnOpenTermsURLResult";
        }
    }

    static class UnlockAchievementsInterface extends InterfaceProtocol {
        public String code = "";
    }

    static class UnlockAchievementsResult extends InterfaceProtocol {

        public UnlockAchievementsResult() {
            func_name = "OnUnlockAchievementsResult";
        }
    }

    static class ShowAchievementsInterface extends InterfaceProtocol {
        public String mode = "";
    }

    static class ShowAchievementsResult extends InterfaceProtocol {
        public String type = "";

        public ShowAchievementsResult() {
            func_name = "OnShowAchievementsResult";
        }
    }

    /**
     * Defaults apply when Unity leaves a key out. For example, a command with only playername
     * gives serverid "1", lang "ko" and storesid "0" in the CustomerServiceURLInfo built from it.
     */
    static class CustomerInquiryInterface extends InterfaceProtocol {
        public String serverid = "1";
        public String servername = "";
        public String playername = "";
        public String lang = "ko";
        public String storesid = "0";
    }

    static class CustomerInquiryResult extends InterfaceProtocol {
        public String type = "";

        public CustomerInquiryResult() {
            func_name = "OnCustomerInquiryResult";
        }
    }

    static class SendCrashReportInterface extends InterfaceProtocol {
        public String report_string = "";
    }

    static class SendCrashReportResult extends InterfaceProtocol {
        public String result = "";

        public SendCrashReportResult() {
            func_name = "OnSendCrashReportResult";
        }
    }

    /**
     * Every field arrives as a string; SendWeeklyPush runs Integer.parseInt on the weekday, hour,
     * minute and ID fields, so those four must hold decimal integers.
     */
    static class SendWeeklyPushInterface extends InterfaceProtocol {
        public String m_strID = "";
        public String m_strWeekday = "";
        public String m_strHour = "";
        public String m_strMinute = "";
        public String m_strTitle = "";
        public String m_strDesc = "";
        public String m_strSound = "";
    }

    /**
     * m_strSet and m_strDelay are parsed as integers in SendPush; the other fields are copied
     * through as text.
     */
    static class SendPushInterface extends InterfaceProtocol {
        public String m_strSet = "";
        public String m_strDelay = "";
        public String m_strID = "";
        public String m_strTitle = "";
        public String m_strDesc = "";
        public String m_strType = "";
        public String m_strSound = "";
    }

    static class SendPushResult extends InterfaceProtocol {
        public String type = "";

        public SendPushResult() {
            func_name = "OnSendPushResult";
        }
    }

    static class SendTrackingInterface extends InterfaceProtocol {
        public String event_name = "";
        /**
         * Starts as an empty list, so a command without tracking_list still passes a non-null list
         * to sendTracking.
         */
        public List<DevBase.TrackingData> tracking_list = new ArrayList<>();
    }

    static class SendTrackingResult extends InterfaceProtocol {
        public String type = "";

        public SendTrackingResult() {
            func_name = "OnSendTrackingResult";
        }
    }

    static class StartPurchaseInterface extends InterfaceProtocol {
        public String sku = "";
        public String payload = "";
    }

    static class StartPurchaseResult extends InterfaceProtocol {
        /**
         * Null on the error path in StartPurchase. Gson leaves null fields out by default, so that
         * packet carries no billingData key.
         */
        public BillingBase.BillingData billingData;

        public StartPurchaseResult() {
            func_name = "OnStartPurchaseResult";
        }
    }

    static class InitInterface extends InterfaceProtocol {
        public String debug_mode = "";
    }

    static class SignInInterface extends InterfaceProtocol {
        public String sign_type = "";
        public String mode = "";
        public String membersid = "";
    }

    static class FaceCameraInterface extends InterfaceProtocol {
        public String m_strAction = "";
        public String m_strExtra = "";
    }

    static class FaceCameraResult extends InterfaceProtocol {

        public String type = "";
        public String value = "";
        public String msg = "";

        public FaceCameraResult() {
            func_name = "OnFaceCameraResult";
        }
    }

    static class SetLocaleInterface extends InterfaceProtocol {
        public String language = "";
        public String country = "";
    }

    static class SetLocaleResult extends InterfaceProtocol {
        public String type = "";

        public SetLocaleResult() {
            func_name = "OnSetLocaleResult";
        }
    }

    static class InitResult extends InterfaceProtocol {
        public String store_type = "";
        public String client_version = "";
        public String last_sign_type = "";

        public InitResult() {
            func_name = "OnInitResult";
        }
    }

    /**
     * The access_token, sign_type, access_id and access_pw fields have no default. In a failure
     * packet they are null, and Gson's default settings leave them out of the JSON.
     */
    static class SignInResult extends InterfaceProtocol {
        public String member_sid = "";
        public String member_state = "";
        public String access_token;
        public String account_sid = "";
        public String user_name = "";
        public String sign_type;
        public String access_id;
        public String access_pw;

        public SignInResult() {
            func_name = "OnSignInResult";
        }
    }

    static class BillingCodeListResult extends InterfaceProtocol {

        public List<BillingBase.PaymentCode> payment_code_list;

        public BillingCodeListResult() {
            func_name = "OnBillingCodeListResult";
        }
    }

    static class SetDeepLinkListenerInterface extends InterfaceProtocol {
        public String mode = "";

        public SetDeepLinkListenerInterface() {
        }
    }

    static class SetDeepLinkListenerResult extends InterfaceProtocol {

        public String type = "";
        /**
         * Refilled with a fresh copy on every deep-link callback, so each packet lists only that
         * callback's components.
         */
        public List<String> components = new ArrayList<>();

        public SetDeepLinkListenerResult() {
            func_name = "OnSetDeepLinkListenerResult";
        }
    }

    /**
     * The cast to InterfaceProtocol means only protocol subclasses may be passed here; every
     * caller in this class passes one.
     */
    private <T> void SendResultPacket(T result_packet) {
        // Gson serializes the subclass fields and the inherited func_name, RESULT and error fields
        // together into one flat JSON object.
        String json = m_Gson.toJson(result_packet);
        Log.d(TAG, "CALL RESULT :" + ((InterfaceProtocol) result_packet).func_name);
        // Unity delivers this as a string message to the named object's method. Unity has to route
        // the reply by the func_name inside the JSON, because the method name here is always the
        // same.
        UnityPlayer.UnitySendMessage(PLUGIN_NAME, "OnExternalInterface", json);
    }

    /**
     * Unsynchronized lazy creation: the first call builds the bridge and later calls return that
     * same object.
     */
    public static UnityBridge getInstance() {
        if (Instance == null)
            Instance = new UnityBridge();
        return Instance;
    }

    /**
     * Replies right away with the configured white-IP flag, copied verbatim from config. Before
     * config data exists (or without app_info) it reports "N".
     */
    public void IsWhiteIP(String json){
        IsWhiteIPInterface iwipi = m_Gson.fromJson(json, IsWhiteIPInterface.class);
        IsWhiteIPResult iwipr = new IsWhiteIPResult();
        if(DevBase.getInstance().m_config_data != null
                && DevBase.getInstance().m_config_data.app_info != null) {
            iwipr.is_white_ip = DevBase.getInstance().m_config_data.app_info.app_white_ip;
        } else {
            iwipr.is_white_ip = "N";
        }
        SendResultPacket(iwipr);
    }
    /**
     * Action "START" registers five listeners and then starts the camera; any other action,
     * including a missing one, stops it. Every listener reply is a FaceCameraResult whose type
     * tells Unity how to read value and msg.
     */
    public void FaceCamera(String json) {
        FaceCameraInterface fci = m_Gson.fromJson(json, FaceCameraInterface.class);

        boolean isStart = Objects.equals(fci.m_strAction, "START");

        if (isStart) {
            FaceCameraPlugin faceCameraPlugin = DevBase.getInstance().GetFaceCamera();
            // STATE packets: value holds the state text and msg its message.
            faceCameraPlugin.setStartStateListener(( state, message ) -> {
                FaceCameraResult facePacket = new FaceCameraResult();
                facePacket.type = "STATE";
                facePacket.value = state;
                facePacket.msg = message;
                SendResultPacket(facePacket);
                Log.d("DEVBASE:TEST", "start state=" + state + ", message=" + message);
            });

            // EVENT packets: value holds the motion event name and msg the ratio as text.
            faceCameraPlugin.setPushupMotionEventListener((event, ratio) -> {
                FaceCameraResult facePacket = new FaceCameraResult();
                facePacket.type = "EVENT";
                facePacket.value = event;
                facePacket.msg = String.valueOf(ratio);
                SendResultPacket(facePacket);

                Log.d("DEVBASE:TEST", "motion event=" + event + ", ratio=" + ratio);
            });

            // COUNT packets: value holds the push-up count and msg the ratio, both as text.
            faceCameraPlugin.setPushupListener((count, ratio) -> {
                FaceCameraResult facePacket = new FaceCameraResult();

                facePacket.type = "COUNT";
                facePacket.value = String.valueOf(count);
                facePacket.msg = String.valueOf(ratio);
                SendResultPacket(facePacket);

                Log.d("DEVBASE:TEST", "pushup counted: " + count + ", ratio=" + ratio);
            });

            // FACE_POS packets: value holds x and msg holds y, each converted with String.valueOf.
            faceCameraPlugin.setFacePositionListener((x, y) -> {
                FaceCameraResult facePacket = new FaceCameraResult();

                facePacket.type = "FACE_POS";
                facePacket.value = String.valueOf(x);
                facePacket.msg = String.valueOf(y);
                SendResultPacket(facePacket);

                Log.d("DEVBASE:TEST", "face pos: x=" + x + ", y=" + y);
            });

            // WARNING packets: value holds the warning state and msg the ratio.
            faceCameraPlugin.setPushupWarningListener((state, ratio) -> {
                FaceCameraResult facePacket = new FaceCameraResult();
                facePacket.type = "WARNING";
                facePacket.value = state;
                facePacket.msg = String.valueOf(ratio);
                SendResultPacket(facePacket);

                Log.d("DEVBASE:TEST", "warning=" + state + ", ratio=" + ratio);
            });

            // The listeners are set before starting, so events from the first frames are not lost.
            // A failed start is only logged and sends no packet, so Unity hears nothing in that
            // case.
            if(!DevBase.getInstance().StartFaceCamera()) {
                Log.e(TAG, "Camera Initializing Fail");
            }
        } else {
            // Stopping sends no reply; the listeners set by an earlier START are left in place.
            DevBase.getInstance().StopFaceCamera();
        }
    }

    /**
     * Routes a command by name. For example,
     * {"func_name":"SetLocale","language":"en","country":"US"} resolves to SetLocale(String),
     * which receives the whole string and parses language and country itself.
     */
    public void ExecuteCommand(String json) {
        Log.d(TAG, "OnExternalCommand:" + json);
        // This first parse uses only the base class, since func_name is the only field needed to
        // pick a handler.
        InterfaceProtocol ip = m_Gson.fromJson(json, InterfaceProtocol.class);

        try {
            Log.d(TAG, "OnExternalCommand_v1:" + ip.func_name);
            // getMethod finds only public methods, so the name must match a public method of this
            // class exactly, case included, and that method must take a single String.
            Method method = UnityBridge.class.getMethod(ip.func_name, String.class);
            // The original JSON is passed on unchanged. An exception thrown inside the handler,
            // such as NumberFormatException from a parseInt, reaches here wrapped in
            // InvocationTargetException.
            method.invoke(this, json);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // An unknown name or a throwing handler is only printed. No result packet is sent, so
            // Unity gets no reply for that command.
            e.printStackTrace();
        }
    }

    /**
     * Parses debug_mode only to log it. Initialization takes the current Unity activity, and the
     * listener given here also carries the billing callbacks, so purchase results come back
     * through it.
     */
    public void Init(String json) {
        Log.d(TAG, "Init Devbase ::" + m_Gson.fromJson(json, InitInterface.class).debug_mode);

        DevBase.getInstance().init(UnityPlayer.currentActivity, new DevBase.DevBaseListener() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "onInitSuccess");

                // Reads the JVM's os.arch property so the reported version also shows the CPU
                // architecture.
                String arch = System.getProperty("os.arch");

                InitResult ir = new InitResult();
                ir.store_type = DevBase.getInstance().getStoreType().toString();
                ir.last_sign_type = DevBase.getInstance().getLastSignType().toString();
                // For example, version code 42 on an "aarch64" device yields client_version
                // "42(aarch64-)".
                ir.client_version = Common.GetVersionCode() + "(" + arch + "-)";
                SendResultPacket(ir);
            }

            @Override
            public void onInitFailure(String errCode, String errDesc) {
                // The failure packet sets the error fields directly, so RESULT stays SUCCESS;
                // Unity can tell failure only from error_code and error_desc.
                InitResult ir = new InitResult();
                ir.error_code = errCode;
                ir.error_desc = errDesc;
                SendResultPacket(ir);
                Log.e(TAG, errDesc);
            }

            // Billing failures are shown to the user as a toast and never sent to Unity as a
            // packet.
            @Override
            public void onBillingFail(String errCode, String errDesc) {
                // Host resolution errors and code -1005 show no toast.
                if (errDesc != null && errDesc.contains("Unable to resolve host")) {
                    return;
                }

                if ("-1005".equals(errCode)) {
                    return;
                }

                // A null or blank description falls back to the localized unknown-error string;
                // otherwise the description is trimmed.
                String message = (errDesc == null || errDesc.trim().isEmpty())
                        ? Common.getString(R.string.ids_unknown_error)
                        : errDesc.trim();
                String errorCodeText = (errCode == null) ? "" : errCode.trim();
                // The code is appended in parentheses only when it is non-empty. For example,
                // errCode " 7 " and errDesc "Declined " give the toast "Declined(7)", and a null
                // code gives just "Declined".
                String codeSuffix = errorCodeText.isEmpty() ? "" : ("(" + errorCodeText + ")");
                Common.ShowToast(message + codeSuffix);
            }

            @Override
            public void onBillingComplete(BillingBase.BillingData billing_data) {
                // Counts purchased items for the log and treats a null billing_data or a null
                // item_list as zero.
                Log.d("DevBaseSUBS", "[UNITY_BRIDGE_ENTER] items="
                        + (billing_data != null && billing_data.item_list != null ? billing_data.item_list.length : 0));
                // This is the only place that sends a successful StartPurchaseResult, so a
                // StartPurchase call that reaches billing gets its answer here rather than from
                // StartPurchase itself.
                StartPurchaseResult b_result = new StartPurchaseResult();
                b_result.billingData = billing_data;
                SendResultPacket(b_result);


                Log.d("DevBaseSUBS", "[UNITY_MESSAGE_SENT] func=" + b_result.func_name);

            }

            @Override
            public void onBillingPaymentCodeList(List<BillingBase.PaymentCode> payment_code_list) {
                // The list is forwarded to Unity before the logging loop runs, so anything that
                // goes wrong in the loop cannot stop the packet.
                BillingCodeListResult bc_result = new BillingCodeListResult();
                bc_result.payment_code_list = payment_code_list;
                SendResultPacket(bc_result);

                StringBuilder sb = new StringBuilder();
                // Builds a single log block with one line per code in the form "code:
                // name/price/package" and also logs each entry as it goes.
                for (BillingBase.PaymentCode pc : payment_code_list) {
                    sb.append(pc.code);
                    sb.append(": ");
                    sb.append(pc.display_name);
                    sb.append("/");
                    sb.append(pc.display_price);
                    sb.append("/");
                    sb.append(pc.package_name);
                    sb.append("\n");
                    Log.d(TAG, "onBillingSKUComplete:" +
                            pc.display_name + "/" + pc.display_price + "/" + pc.package_name);
                }
                Log.d(TAG, sb.toString());
            }
        });
    }

    /**
     * Forwards the event and replies at once. Unity is not told whether the tracking call itself
     * succeeded.
     */
    public void SendTracking(String json) {
        SendTrackingInterface sti = m_Gson.fromJson(json, SendTrackingInterface.class);
        DevBase.getInstance().sendTracking(sti.event_name, sti.tracking_list);
        SendTrackingResult str = new SendTrackingResult();
        // Overrides the base default with lowercase "success"; SendPush and SendWeeklyPush do the
        // same.
        str.RESULT = "success";
        SendResultPacket(str);
    }

    /**
     * Copies the request into the parameter object that DevBase creates, converting the set and
     * delay fields to int, and replies after sendLocalPush returns.
     */
    public void SendPush(String json) {
        SendPushInterface spi = m_Gson.fromJson(json, SendPushInterface.class);
        DevBase.LocalPushParam local_push_param
                = DevBase.getInstance().CreateLocalPushParam();
        // With the default empty string this parse throws, the handler stops before sendLocalPush,
        // and ExecuteCommand only prints the exception.
        local_push_param.m_nSet = Integer.parseInt(spi.m_strSet);
        local_push_param.m_strID = spi.m_strID;
        local_push_param.m_nDelay = Integer.parseInt(spi.m_strDelay);
        local_push_param.m_strTitle = spi.m_strTitle;
        local_push_param.m_strDesc = spi.m_strDesc;
        local_push_param.m_strType = spi.m_strType;
        local_push_param.m_strSound = spi.m_strSound;
        DevBase.getInstance().sendLocalPush(local_push_param);
        Log.d(TAG, "PUSH SETTING3");
        SendPushResult spr = new SendPushResult();
        spr.RESULT = "success";
        SendResultPacket(spr);
    }

    /**
     * The arguments go in this order: weekday, hour, minute, ID, then title, description and
     * sound. Any field that will not parse as an int aborts the call before a reply is sent.
     */
    public void SendWeeklyPush(String json) {
        SendWeeklyPushInterface spi = m_Gson.fromJson(json, SendWeeklyPushInterface.class);
        DevBase.getInstance().sendWeeklyLocalPush(
                Integer.parseInt(spi.m_strWeekday), Integer.parseInt(spi.m_strHour),
                Integer.parseInt(spi.m_strMinute), Integer.parseInt(spi.m_strID),
                spi.m_strTitle, spi.m_strDesc, spi.m_strSound);
        // Weekly and one-off pushes share SendPushResult, so Unity gets OnSendPushResult for both.
        SendPushResult spr = new SendPushResult();
        spr.RESULT = "success";
        SendResultPacket(spr);
    }

    /**
     * The reply waits for DevBase's callback. Whichever branch runs fills the one shared result
     * object and sends it.
     */
    public void SendCrashReport(String json) {
        SendCrashReportInterface sci = m_Gson.fromJson(json, SendCrashReportInterface.class);
        // Created before the call so that both listener branches write into the same instance.
        SendCrashReportResult scr = new SendCrashReportResult();
        Log.d(TAG, "call SendCrashReport:" + sci.report_string);
        DevBase.getInstance().sendCrashReport(sci.report_string, new DevBase.DevbaseSimpleListener() {
            @Override
            public void onFail(String errCode, String errDesc) {
                scr.error_code = errCode;
                scr.error_desc = errDesc;
                scr.result = "fail";
                SendResultPacket(scr);
            }

            @Override
            public void onSuccess() {
                scr.result = "success";
                SendResultPacket(scr);
            }
        });
    }

    /**
     * Copies the inquiry fields into DevBase's URL info, opens the customer service page, and
     * replies at once with an empty CustomerInquiryResult.
     */
    public void CustomerInquiry(String json) {
        CustomerInquiryInterface cii = m_Gson.fromJson(json, CustomerInquiryInterface.class);
        Log.d(TAG, "CustomerInquiry");
        DevBase.CustomerServiceURLInfo ci = new DevBase.CustomerServiceURLInfo();
        ci.serverid = cii.serverid;
        ci.servername = cii.servername;
        ci.playername = cii.playername;
        ci.lang = cii.lang;
        ci.storesid = cii.storesid;
        DevBase.getInstance().openCustomerServiceURL(ci);
        SendResultPacket(new CustomerInquiryResult());
    }

    /**
     * Sends the same ShowAchievementsResult from either callback; a failure differs only in its
     * filled error fields, since RESULT stays SUCCESS.
     */
    public void ShowAchievements(String json) {
        ShowAchievementsInterface sai = m_Gson.fromJson(json, ShowAchievementsInterface.class);
        ShowAchievementsResult sar = new ShowAchievementsResult();
        DevBase.getInstance().showAchievements(new DevBase.DevbaseSimpleListener() {
            @Override
            public void onFail(String errCode, String errDesc) {
                sar.error_code = errCode;
                sar.error_desc = errDesc;
                SendResultPacket(sar);
            }

            @Override
            public void onSuccess() {
                SendResultPacket(sar);
            }
        });
    }

    /**
     * Passes the achievement code through and replies from the listener; as with ShowAchievements,
     * a failure is marked only by error_code and error_desc.
     */
    public void UnlockAchievements(String json) {
        UnlockAchievementsInterface uai = m_Gson.fromJson(json, UnlockAchievementsInterface.class);
        UnlockAchievementsResult uar = new UnlockAchievementsResult();
        DevBase.getInstance().unlockAchievements(uai.code, new DevBase.DevbaseSimpleListener() {
            @Override
            public void onFail(String errCode, String errDesc) {
                uar.error_code = errCode;
                uar.error_desc = errDesc;
                SendResultPacket(uar);
            }

            @Override
            public void onSuccess() {
                SendResultPacket(uar);
            }
        });
    }

    /**
     * Opens the page named in the request and replies right away, without waiting for the page to
     * load.
     */
    public void OpenTermsURL(String json) {
        OpenTermsURLInterface oturli = m_Gson.fromJson(json, OpenTermsURLInterface.class);
        DevBase.getInstance().openTermsURL(oturli.page);
        SendResultPacket(new OpenTermsURLResult());
    }

    /**
     * Replies at once with an empty result, whatever happens to the subscription.
     */
    public void SubscribeToTopic(String json) {
        SubscribeToTopicInterface stti = m_Gson.fromJson(json, SubscribeToTopicInterface.class);
        // Only the exact string "ON" subscribes. Any other mode, including the default empty
        // string, passes false.
        DevBase.getInstance().SubscribeToTopic(stti.topic, stti.mode.equals("ON"));
        SendResultPacket(new SubscribeToTopicResult());
    }

    public void SetPushState(String json) {
        SetPushStateInterface spsi = m_Gson.fromJson(json, SetPushStateInterface.class);
        SetPushStateResult spsr = new SetPushStateResult();
        // The reply reports the state read back once the server has answered a change: the new
        // state on success, the unchanged one on failure, not the requested mode.
        Runnable reply = () -> {
            spsr.mode = DevBase.getInstance().getPushState() == false ? "OFF" : "ON";
            SendResultPacket(spsr);
        };
        // Only "ON" and "OFF" request a change. Any other mode, an empty one for example, skips
        // setPushState and reports the current state at once.
        if (spsi.mode.equals("ON") || spsi.mode.equals("OFF")) {

            DevBase.getInstance().setPushState(spsi.mode.equals("ON"), reply);
        }
        else reply.run();
    }

    /**
     * Sends the callback's result string to Unity unchanged in m_strResult, once DevBase answers.
     */
    public void CheckPushNotification(String json) {
        CheckPushNotificationInterface cpni = m_Gson.fromJson(json, CheckPushNotificationInterface.class);
        CheckPushNotificationResult cpnr = new CheckPushNotificationResult();
        DevBase.getInstance().checkPushNotification(new DevBase.PushStateCallback() {
            @Override
            public void onResult(String result) {
                Log.d(TAG, "CheckPushNotification:" + result);
                cpnr.m_strResult = result;
                SendResultPacket(cpnr);
            }
        });
    }

    /**
     * Reports whether this device counts as a tester and may switch the server mode on the way.
     */
    public void IsTester(String json) {
        IsTesterInterface iti = m_Gson.fromJson(json, IsTesterInterface.class);
        IsTesterResult itr = new IsTesterResult();
        itr.is_tester = DevBase.getInstance().IsTester() ? "Y" : "N";
        // The requested server mode is applied only before DevBase has initialized, or when the
        // device is a tester. For example, after init on a non-tester device the mode is ignored
        // and the reply still says "N".
        if (DevBase.getInstance().isInit() == false || (itr.is_tester.equals("Y"))) {
            DevBase.getInstance().setServerMode(iti.mode);
        }
        Log.d(TAG, "IsTester:" + itr.is_tester);
        SendResultPacket(itr);
    }

    /**
     * Waits for DevBase's callback. Each branch builds its own UnRegisterResult, and a failure
     * carries the error fields while RESULT stays SUCCESS.
     */
    public void UnRegister(String json) {
        UnRegisterInterface uri = m_Gson.fromJson(json, UnRegisterInterface.class);
        DevBase.getInstance().UnRegister(new DevBase.DevbaseSimpleListener() {

            @Override
            public void onFail(String errCode, String errDesc) {
                UnRegisterResult urr = new UnRegisterResult();
                urr.error_code = errCode;
                urr.error_desc = errDesc;
                SendResultPacket(urr);
            }

            @Override
            public void onSuccess() {
                SendResultPacket(new UnRegisterResult());
            }
        });
    }

    /**
     * Answers at once with the stored sign type as text; the request fields are not read.
     */
    public void GetLastSignType(String json) {
        GetLastSignTypeInterface glsti = m_Gson.fromJson(json, GetLastSignTypeInterface.class);
        GetLastSignTypeResult glstr = new GetLastSignTypeResult();
        glstr.signType = DevBase.getInstance().getLastSignType().toString();
        SendResultPacket(glstr);
    }

    /**
     * Copies the six player fields, applying their defaults for missing keys, and reports the
     * boolean outcome of updatePlayerInfo.
     */
    public void UpdatePlayerInfo(String json) {
        UpdatePlayerInfoInterface upii = m_Gson.fromJson(json, UpdatePlayerInfoInterface.class);
        DevBase.PlayerInfo player = new DevBase.PlayerInfo();
        player.serverid = upii.serverid;
        player.userid = upii.userid;
        player.cash = upii.cash;
        player.extra = upii.extra;
        player.nick = upii.nick;
        player.level = upii.level;
        boolean updateRes = DevBase.getInstance().updatePlayerInfo(player);
        UpdatePlayerInfoResult upir = new UpdatePlayerInfoResult();
        // A false result sets only error_code to "update_fail"; error_desc stays empty and RESULT
        // stays SUCCESS.
        if (!updateRes) {
            upir.error_code = "update_fail";
        }
        SendResultPacket(upir);
    }

    /**
     * Passes the title and path through and replies as soon as shareScreenshot returns.
     */
    public void ShareScreenshot(String json) {
        ShareScreenshotInterface ssi = m_Gson.fromJson(json, ShareScreenshotInterface.class);
        ShareScreenshotResult ssr = new ShareScreenshotResult();
        DevBase.getInstance().shareScreenshot(ssi.title, ssi.path);
        SendResultPacket(ssr);
    }

    /**
     * Replies with an empty result right after the request call, whatever the review flow does
     * afterwards.
     */
    public void RequestReview(String json) {
        RequestReviewInterface rri = m_Gson.fromJson(json, RequestReviewInterface.class);
        DevBase.getInstance().requestReview();
        SendResultPacket(new RequestReviewResult());
    }

    /**
     * Same pattern as RequestReview: start the update request, then reply at once with an empty
     * result.
     */
    public void RequestUpdate(String json) {
        RequestUpdateInterface rui = m_Gson.fromJson(json, RequestUpdateInterface.class);
        DevBase.getInstance().requestUpdate();
        SendResultPacket(new RequestUpdateResult());
    }

    /**
     * The reply comes from the availability listener, with isAvailable set to "Y" or "N" depending
     * on which callback DevBase runs.
     */
    public void CheckUpdate(String json) {
        CheckUpdateInterface cui = m_Gson.fromJson(json, CheckUpdateInterface.class);
        DevBase.getInstance().checkUpdate(new DevBase.UpdateAvailabilityListener() {
            @Override
            public void onUpdateAvailable() {
                CheckUpdateResult result = new CheckUpdateResult();
                result.isAvailable = "Y";
                SendResultPacket(result);
            }

            @Override
            public void onUpdateNotAvailable() {
                CheckUpdateResult result = new CheckUpdateResult();
                result.isAvailable = "N";
                SendResultPacket(result);
            }
        });
    }
    /**
     * Registers a listener instead of replying now. Every later deep-link callback sends its own
     * packet with RESULT "OK" and the components it received.
     */
    public void SetDeepLinkListener(String json) {
        SetDeepLinkListenerInterface sdlli = m_Gson.fromJson(json, SetDeepLinkListenerInterface.class);

        DevBase.getInstance().setDeepLinkListener(components -> {
            SetDeepLinkListenerResult sdllr = new SetDeepLinkListenerResult();
            sdllr.RESULT = "OK";
            // Echoes the mode from the registering command into each callback's packet. The null
            // check covers Gson returning null, as it does when the JSON is the literal null.
            sdllr.type = (sdlli != null ? sdlli.mode : "");
            // Copies the components so the packet holds its own list rather than the one the
            // listener was given.
            sdllr.components = new ArrayList<>(components);
            SendResultPacket(sdllr);
        });
    }
    /**
     * Passes the language and country through and replies right away with an empty result.
     */
    public void SetLocale(String json) {
        SetLocaleInterface sli = m_Gson.fromJson(json, SetLocaleInterface.class);
        DevBase.getInstance().setLocale(sli.language, sli.country);
        SendResultPacket(new SetLocaleResult());
    }
    /**
     * Sends no reply packet; any price update has to come from the billing side.
     */
    public void RefreshBillingPrice(String json) {
        DevBase.getInstance().refreshBillingPrice();
    }

    // 구매 동작을 요청한다.
    public void StartPurchase(String json) {
        // The purchase call itself sends no reply here. On success Unity hears back through Init's
        // onBillingComplete, and only the missing-billing case answers right away.
        StartPurchaseInterface spi = m_Gson.fromJson(json, StartPurchaseInterface.class);
        Billing billing = DevBase.getInstance().getBilling();
        // Without a billing object, replies right away using setError, so RESULT is FAIL and both
        // error fields hold the same constant.
        if (billing == null) {
            StartPurchaseResult spr = new StartPurchaseResult();
            spr.setError("DEVBASE_INVALID_BILLING_TYPE", "DEVBASE_INVALID_BILLING_TYPE");
            SendResultPacket(spr);
            return;
        }
        billing.start(spi.sku, spi.payload);
    }

    // 로그인 동작을 요청한다.
    public void SignIn(String json) {
        // Mode "SIGNOUT" signs out and returns without a reply. "LINKIN" links to the given member
        // ID, and any other mode runs a normal sign-in.
        SignInInterface sii = m_Gson.fromJson(json, SignInInterface.class);

        if (sii.mode.equals("SIGNOUT")){
            DevBase.getInstance().signOut();
            return;
        }

        // The sign_type string is turned into a SignType, and that type selects the Sign handler
        // DevBase returns.
        Sign.SignType sign_type = Sign.SignType.getType(sii.sign_type);
        Sign sign = DevBase.getInstance().getSign(sign_type);
        // One listener serves both linking and sign-in. A failure uses setError, and a success
        // copies every field of the result data and turns sign_type into its string.
        Sign.SignListener signListener = new Sign.SignListener() {
            @Override
            public void onSignInFail(String errCode, String errDesc) {
                SignInResult sir = new SignInResult();
                sir.setError(errCode, errDesc);
                SendResultPacket(sir);
            }

            @Override
            public void onSignInSuccess(Sign.SignResultData signResultData) {
                SignInResult sir = new SignInResult();
                sir.member_sid = signResultData.member_sid;
                sir.member_state = signResultData.member_state;
                sir.access_token = signResultData.access_token;
                sir.account_sid = signResultData.account_sid;
                sir.user_name = signResultData.user_name;
                sir.sign_type = signResultData.sign_type.toString();
                sir.access_id = signResultData.access_id;
                sir.access_pw = signResultData.access_pw;
                SendResultPacket(sir);
            }
        };

        if (sii.mode.equals("LINKIN")) {
            // membersid must parse as a long. The default empty string throws before linkIn runs,
            // so no reply is sent.
            sign.linkIn(Long.parseLong(sii.membersid), signListener);
        } else {
            sign.signIn(signListener);
        }
    }
}
