/*
 * Runs one process-wide client object, reached through getInstance, that reads app resources,
 * loads a server config and then handles sign-in, store billing, push notifications, deep links,
 * analytics events and a periodic heartbeat. init must come first: it stores the activity, builds
 * the server URLs from HOST_PREFIX and the host resource, and requests the config. A successful
 * config load sets isInit, reports onInitSuccess on the main thread and replays the launching
 * intent as a deep link. initBilling is meant to follow, because it hands the config's payment
 * codes to the Billing picked by the store type string. m_SignInfo is the shared sign-in state:
 * null means signed out, and most server calls, topic subscriptions and the heartbeat check it
 * first.
 */
package net.quadetec.devbase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import net.quadetec.devbase.Push.LocalPushReceive;
import net.quadetec.devbase.Push.WeeklyLocalPushScheduler;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DevBase
{
    /**
     * One achievement entry carried in ConfigData.achievements: a code plus a key for each
     * platform. The achievement methods further down only log, so nothing in this class reads
     * these keys.
     */
    public static class AchievementsCode{
        public String am_code = "";
        public String am_aos_key = "";
        public String am_ios_key = "";
    }
    //서버 설정 데이터
    public static class ConfigData extends Internet.BasePacket
    {
        //공통 데이터
        public AppInfoData app_info = new AppInfoData();
        /**
         * Payment codes from the config. initBilling gives them to the store billing, and
         * onLoadConfigComplete sends them to the host listener when the billing has not yet
         * received its own codes.
         */
        public List<BillingBase.PaymentCode> payment_code = new ArrayList<>();
        public List<AchievementsCode> achievements = new ArrayList<AchievementsCode>();
        /**
         * Keyed by sign type name, for example "GOOGLE" from signType.name(). A non-null value is
         * a lock message that signIn shows instead of signing in. Unlike the other fields it has
         * no initializer, so getAvailable needs a ConfigData whose map was filled from the config
         * response.
         */
        private Map<String, String> available;
        /**
         * Returns the lock message for a sign type, or null when that sign type is not locked.
         */
        public String getAvailable(String field)
        {
            return available.get(field);
        }
    }

    /**
     * App-level settings delivered inside the config. The empty-string defaults are what every
     * check sees until LoadConfig succeeds and replaces m_config_data.
     */
    public static class AppInfoData
    {
        public String app_id="";
        public String app_package="";
        public String app_appleid="";
        public String app_name="";
        /**
         * Store public key delivered with the config. For the ONE store, the key in the next field
         * is passed to BillingOne in initBillingByType.
         */
        public String app_google_publickey="";
        public String app_one_publickey="";
        /**
         * Sent as the "cpid" query parameter on the customer service and terms URLs. The next
         * field is sent as "serviceid".
         */
        public String app_cs_cpid = "";
        public String app_cs_slid = "";
        /**
         * IsWhiteIP returns true only when this equals "Y" and the config has loaded.
         */
        public String app_white_ip = "";
        public String app_extra_data = "";  //범용데이터
        /**
         * Used as the Adjust event token in SetInappEventForAdjust. Nothing is tracked while it is
         * empty.
         */
        public String app_adjust_inapp_event = ""; //adjust인앱 이벤트용
        /**
         * Tracked once per sign-in through SetSingInfoForAdjust. Because that runs after sign-in,
         * the event carries the member, account and sign type parameters.
         */
        public String app_adjust_launch_event = ""; //adjust실행 이벤트용
        public String app_meta_event = "";  // Y로 셋팅하면 메타 인앱이벤트 사용
        /**
         * SetInappEventForFirebase logs a purchase only when this equals "Y".
         */
        public String app_firebase_event = "";  //파이어베이스 인앱이벤트
    }

    /**
     * Response type for the "unregist" request sent by UnRegister.
     */
    public static class UnRegisterResult extends Internet.BasePacket
    {
        public String ac_sid = "0";
    }

    /**
     * Response type for the "playerinfo" request. updatePlayerInfo only logs RESULT_EXTRA.
     */
    public static class PlayerInfoResultData extends Internet.BasePacket
    {
        public String RESULT_EXTRA = "";
    }

    /**
     * Response type for "changesettings". Only RESULT_MESSAGE is read, and only for logging.
     */
    public static class ChangeSettingsResultData extends Internet.BasePacket
    {
        public String RESULT_MESSAGE = "";
    }

    /**
     * Response type for "updateaccountdata". Both strings go to DevbaseSimpleCallback.onComplete,
     * and OpenDeepLinkSignIn uses extra as the auth value of the customer service URL.
     */
    public static class UpdateAccountResultData extends Internet.BasePacket
    {
        public String cnt = "";
        public String extra = "";
    }


    /**
     * Heartbeat response. NEXT_TIMER is the number of seconds until the next heartbeat, and
     * MAINTENANCE_MODE "BLOCK" shows MAINTENANCE_DATA through Common.showMaintenanceMessage.
     */
    public static class HeartBitResultData extends Internet.BasePacket
    {
        public String NEXT_TIMER = "";
        public String MAINTENANCE_MODE = "";
        public String MAINTENANCE_DATA = "";
    }

    /**
     * Player values set by the host through updatePlayerInfo. The nick and serverid are reused
     * when a reserved sign-in deep link opens the customer service page.
     */
    public static class PlayerInfo
    {
        public String serverid = "0";
        public String userid = "0";
        public String nick = "";
        public String level = "0";
        public String cash = "0";
        public String extra = "";
    }

    //신규 푸시 파라미터
    public static class LocalPushParam
    {
        /**
         * sendLocalPush sends any value other than 1 or 2 down its delete branch, not only 0.
         */
        public int m_nSet = 1;  //0:삭제1:일회성2:반복
        /**
         * Added to the current time as seconds through Calendar. For example, 3600 schedules the
         * alarm one hour from now.
         */
        public int m_nDelay = 0;    //실행시간(0:즉시, 초)
        /**
         * Parsed as an int to become the PendingIntent request code. A non-numeric ID falls back
         * to its hashCode, so the same ID string always maps to the same alarm slot.
         */
        public String m_strID = "";
        public String m_strTitle = "";
        public String m_strDesc = "";
        /**
         * Sent to the receiver as the TYPE extra. The int-based sendLocalPush overload always sets
         * "1".
         */
        public String m_strType = "";
        /**
         * Sent as the SOUND extra. ShowPushNotification treats an empty value as "default".
         */
        public String m_strSound = "";
    }

    //추가 트래킹 데이터
    public static class TrackingData
    {
        public String name;
        public String data;
        /**
         * Kept as "Y" or "N" rather than a boolean. sendTracking compares it to "Y" to choose
         * putLong or putString.
         */
        public String isNumber = "N";

        /**
         * Turns the boolean flag into the "Y"/"N" string that sendTracking expects. The data
         * itself always stays a string.
         */
        public TrackingData(String name, String data, boolean isNumber)
        {
            this.name = name;
            this.data = data;
            this.isNumber = isNumber == true ? "Y" : "N";
        }
    }

    /**
     * Query values for the customer service web page built in openCustomerServiceURL. The defaults
     * are used as they stand when the host leaves fields unset.
     */
    public static class CustomerServiceURLInfo
    {
        public String serverid = "1";
        public String page = "1";
        public String servername = "";
        public String playername = "";
        public String lang = "ko";
        /**
         * "0" means the value is taken from the store type: "1" by default, or "3" when the store
         * type is ONE. Any other value is sent unchanged.
         */
        public String storesid = "0";   //0:NONE   1:GOOGLE  2:iOS   3:OneStore(코드값 다름)
        /**
         * OpenDeepLinkSignIn fills this with the extra value returned by the AUTH_REQUEST account
         * update.
         */
        public String auth = "0";
    }

    /**
     * Host callbacks for init and billing. The billing event listeners below call it without a
     * null check, so init must have set it before any billing event arrives. onInitSuccess is
     * posted to the main thread.
     */
    public interface DevBaseListener
    {

        void onInitSuccess();
        /**
         * Called when the config request fails, and by the Huawei listener proxy for its
         * anti-addiction-exit and rejected events.
         */
        void onInitFailure(String error_code, String error_message);

        /**
         * Receives codes from the billing SKU listener. If the billing has not received codes when
         * the config loads, it receives the config's payment_code list instead.
         */
        void onBillingPaymentCodeList(List<BillingBase.PaymentCode> listPaymentCode);
        void onBillingComplete(BillingBase.BillingData billingData);
        void onBillingFail(String error_code, String error_message);
    }

    /**
     * Receives a copy of the URI path segments, always posted to the main thread through
     * mainHandler.
     */
    public interface DeepLinkListener {
        void onDeepLink(List<String> pathSegments);
    }

    /**
     * Answers checkUpdate after the Play update info task succeeds. If that task fails, neither
     * method is called.
     */
    public interface UpdateAvailabilityListener
    {
        void onUpdateAvailable();
        void onUpdateNotAvailable();
    }

    /**
     * Generic result callback used by changeSettings, sendCrashReport and UnRegister. Some
     * early-exit paths return without calling it.
     */
    public interface DevbaseSimpleListener
    {
        void onSuccess();
        void onFail(String error_code, String error_message);
    }

    //simple network callback
    public interface DevbaseSimpleCallback
    {
        /**
         * cnt and extra are the raw strings from UpdateAccountResultData.
         */
        void onComplete(String cnt, String extra);
        /**
         * UpdateAccountData never calls this; a failed request only logs and clears the send flag.
         */
        void onFail(String error_message);
    }

    /**
     * Result type of checkPushNotification. The saved push setting is checked first, and the
     * system notification switch only on API 26 and later.
     */
    public interface PushStateCallback {
        void onResult(String state); // "on", "off", "disable"
    }

    //멤버변수
    static final String TAG = "DEVBASE:LIB:";
    private static final int RC_ACHIEVEMENT_UI = 9003;

    //로그인 정보
    public Sign.SignResultData m_SignInfo = null;

    //공통 데이터
    private Context m_context = null;
    /**
     * Main-looper handler created in updateActivity. runOnUiThread posts through it, so it is null
     * until the first updateActivity call.
     */
    private Handler m_handler = null;

    //billing
    private BillingBase m_billing_google = null;
    /**
     * Billing objects are created lazily by getBilling, one per store type, and then reused. The
     * fields below follow the same pattern.
     */
    private BillingBase m_billing_one = null;

    //player cs info
    private PlayerInfo m_playerInfo = new PlayerInfo();

    //하트비트 타이머
    private Timer m_hTimer;

    //설정 데이터
    public ConfigData m_config_data = new ConfigData();
    /**
     * Set to true only in onLoadConfigComplete. isInit, IsTester, IsWhiteIP and the tracking and
     * crash report methods all check it.
     */
    private boolean m_bInitSDK = false;

    /**
     * The last URL, body and callback given to getInternetData, kept so retryInternetData can
     * resend the same request.
     */
    private String m_lastURL = "";
    private RequestBody m_lastBody = null;
    private Callback m_lastCallback = null;

    private DevBaseListener m_DevBaseListener = null;
    private BillingBase m_billing_mycard = null;
    private BillingBase m_billing_huawei = null;
    private BillingBase m_billing_cross = null;

    /**
     * Handles externally made purchases. Its event listener is attached in initBilling, and
     * QueryInventory runs on sign-in completion and on every resume while signed in.
     */
    private final BillingExternal m_billing_external = new BillingExternal();

    /**
     * Set only when init finds a non-empty Adjust token. It guards the push token hand-off and the
     * Adjust resume and pause calls made by the lifecycle callbacks.
     */
    public boolean m_initAdjust = false;
    /**
     * Host override for the store type. While it is empty, getStoreTypeString falls back to the
     * devbase_store_type resource.
     */
    private String m_StoreTypeString = "";

    //Cross-payment PlayerId
    private String m_PlayerIdForCross = "";

    //Resource
    private Resources m_resources;

    //Sign Object
    private SignFacebook m_sign_facebook = null;
    /**
     * Sign objects are created on first use by getSign and then reused. onActivityResult forwards
     * results only to the ones that already exist.
     */
    private SignGoogle m_sign_google = null;
    private SignGoogleWeb m_sign_google_web = null;
    private SignApple m_sign_apple = null;
    private SignInhouse m_sign_email = null;
    private SignGuest m_sign_guest = null;
    private SignNaver m_sign_naver = null;
    private SignHuawei m_sign_huawei = null;
    private SignDeepLink m_sign_deeplink = null;

    //------------------------------------------------------------------------------------------------------
    //서버 URL
    static public String GATEWAY_URL = "";
    static public String GATEWAY_URL_DEV = "";
    static public String SERVER_URL = "";
    /**
     * Stays null until init reads devbase_host_prefix or setServerMode sets "d" or "". init only
     * reads the resource while this is null, so a setServerMode call made before init takes
     * precedence.
     */
    static private String HOST_PREFIX;
    static public String LAST_DEEPLINK_TOKEN = "";
    //-----------------------------------------------------------------------------------
    static private final int MAX_PENDING_DEEPLINKS = 32;
    /**
     * The host activity used for dialogs, permissions, alarms and intents. updateActivity replaces
     * it, and onActivityDestroyed compares against it.
     */
    public Activity m_activity;
    /**
     * The single shared instance, created lazily by getInstance.
     */
    static private DevBase Instance = null;
    int REQUEST_CODE = 10366;

    /**
     * Forwards store billing results to the host listener. initBilling registers it on the Billing
     * returned by getBilling.
     */
    Billing.BillingEventListener m_billingEventListener = new Billing.BillingEventListener() {
        @Override
        public void onBillingComplete(BillingBase.BillingData billingData) {
            Log.d(TAG, "onBillingComplete");
            m_DevBaseListener.onBillingComplete(billingData);
        }

        @Override
        public void onBillingFail(String errorCode, String errorMessage) {
            Log.d(TAG, "onBillingFail");
            m_DevBaseListener.onBillingFail(errorCode, errorMessage);
        }
    };

    /**
     * Same forwarding as the store listener, registered on m_billing_external so the log tells the
     * two sources apart.
     */
    Billing.BillingEventListener m_billingExternalEventListener = new Billing.BillingEventListener() {
        @Override
        public void onBillingComplete(BillingBase.BillingData billingData) {
            Log.d(TAG, "onBillingComplete - External");
            m_DevBaseListener.onBillingComplete(billingData);
        }

        @Override
        public void onBillingFail(String errorCode, String errorMessage) {
            Log.d(TAG, "onBillingFail - External");
            m_DevBaseListener.onBillingFail(errorCode, errorMessage);
        }
    };
    //-----------------------------------------------------------------------------------

    Billing.BillingSKUListener m_billingSKUListener = new Billing.BillingSKUListener() {
        @Override
        public void onBillingPaymentCodeList(List<BillingBase.PaymentCode> aList) {
            // Codes can arrive before init has set a listener, so this path checks for null,
            // unlike the result listeners above.
            if(m_DevBaseListener == null)
            {
                Log.e(TAG, "Listener is null");
                return;
            }

            m_DevBaseListener.onBillingPaymentCodeList(aList);
        }
    };

    //------------------------------------------------------------------------------------------------------------------
    private boolean m_isInit = false;

    /**
     * A "signin" deep link that arrives before sign-in is stored here. onSignInComplete replays
     * it, and it is cleared only when OpenDeepLinkSignIn's server request completes.
     */
    private String m_strReservedDeepLinkAction = "";
    private String m_strReservedDeepLinkValue = "";
    private DeepLinkListener deepLinkListener = null; // 리스너가 아직 없을 때는 null 상태
    /**
     * FIFO buffer of path segment lists for deep links that arrived with no listener.
     * setDeepLinkListener drains it in arrival order.
     */
    private final Deque<List<String>> pendingDeepLinks = new ArrayDeque<>();
    /**
     * Unlike m_handler, this exists from construction, so deep links can be posted before
     * updateActivity has run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseAnalytics m_firebaseAnalytics;
    /**
     * The manager is recreated on every updateApp call. The info is kept once an update is found,
     * so a later requestUpdate can start the flow without waiting for a new query.
     */
    private AppUpdateManager m_appUpdateManager;
    private AppUpdateInfo m_appUpdateInfo;
    /**
     * Number of crash reports attempted in this process. sendCrashReport stops sending at three.
     */
    private int m_nCrashCnt = 0;

    //------------------------------------------------------------------------------------------------------------------
    //push cache
    public String m_strPushKey = "";
    /**
     * Set as soon as any UpdateAccountData request starts and cleared when one fails. While it is
     * set, requests with an empty value are dropped.
     */
    private boolean m_bSendPushKey = false;
    /**
     * Toggled by the lifecycle callbacks. While it is set, each heartbeat tick skips sending and
     * retries in 60 seconds.
     */
    private boolean m_bPause = false;
    /**
     * 유니크 모듈--------------------------------------------------
     */

    private FaceCameraPlugin m_FaceCameraModule = null;

    //------------------------------------------------------------------------------------------------------------------


    //----------------- singleton method ----------------------------------------------------------------------------
    static public DevBase getInstance()
    {
        // Lazy creation on first call. The lifecycle callbacks and static helpers reach the same
        // object through this method.
        if (Instance == null)
        {
            Instance = new DevBase();
        }
        return Instance;
    }

    public Internet getInternetInstance()
    {
        // Returns the shared Internet instance used for every request in this class.
        return Internet.getMainInstance();
    }
    //----------------- singleton method ----------------------------------------------------------------------------
    public AdjustEvent CreateAdjustEvent(String strAdjustEventToken)
    {
        // Before sign-in the event carries only the token. After sign-in it also carries
        // member_id, account_id and the numeric value of the sign type, so every event built here
        // is tied to the account.
        AdjustEvent adjustEvent = new AdjustEvent(strAdjustEventToken);
        if (m_SignInfo != null)
        {
            adjustEvent.addCallbackParameter("member_id", m_SignInfo.member_sid);
            adjustEvent.addCallbackParameter("account_id", m_SignInfo.account_sid);
            adjustEvent.addCallbackParameter("sign_type", Integer.toString(m_SignInfo.sign_type.getValue()));
        }
        return adjustEvent;
    }

    public LocalPushParam CreateLocalPushParam()
    {
        return new LocalPushParam();
    }

    //런처 액티비티 클래스 반환
    public static Class<?> GetMainLauncherActivity(Context context)
    {
        // Looks up the launcher activity through the package manager's launch intent.
        // requireNonNull throws NullPointerException if the package has no launch intent, and null
        // is returned when the class name cannot be loaded.
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = Objects.requireNonNull(Objects.requireNonNull(launchIntent).getComponent()).getClassName();
        try {
            Log.d(TAG, "class name:" + className);
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Schedules one heartbeat NextTime seconds from now. Cancelling the old Timer first means only
     * one heartbeat is ever pending, and synchronized keeps calls from the timer thread and the UI
     * thread from replacing the timer at the same moment. SendHeartBit schedules the next tick
     * from its response, which keeps the chain going.
     */
    private synchronized void CheckHeartBit(int NextTime)
    {
        if(m_hTimer != null) {
            m_hTimer.cancel();
        }

        m_hTimer = new Timer();
        TimerTask repeatedTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // While paused, nothing is sent and the same check comes back in 60 seconds.
                if(m_bPause)
                {
                    Log.d(TAG, "ignore : heartbit pause");
                    CheckHeartBit(60);
                }
                else
                {
                    SendHeartBit();
                }
            }
        };
        // Converts seconds to milliseconds, for example 600 becomes 600000 ms. The long literal
        // keeps large values from overflowing an int.
        m_hTimer.schedule( repeatedTask, NextTime*1000L );
    }

    public void setStoreTypeString(String strStoreType)
    {
        m_StoreTypeString = strStoreType;
    }

    public String getStoreTypeString()
    {
        // An empty override means the store type comes from the devbase_store_type resource, which
        // is "" if resources are not yet loaded.
        if (m_StoreTypeString.equals(""))
            return getStringValue(R.string.devbase_store_type);

        return m_StoreTypeString;
    }

    static public String getHostPrefix() {
        // A null prefix becomes "", so URLs built before init or setServerMode carry no prefix.
        if (HOST_PREFIX == null)
            return "";

        return HOST_PREFIX;
    }




    //-----------------------------------------------------------------------------------
    // 서버 요청용
    //-----------------------------------------------------------------------------------

    //스레드로 요청함 : data > handler.post 필수
    private void getInternetData(String szURL, RequestBody body, Callback callback)
    {
        // The request is saved before the body is replaced below, so a retry passes the original,
        // possibly null, body and goes through the same substitution.
        m_lastURL = szURL;
        m_lastBody = body;
        m_lastCallback = callback;

        // OkHttp delivers the callback on its own thread, which is why the comment above asks for
        // results to be posted to the handler.
        OkHttpClient client = new OkHttpClient();
        if(body == null)
        {
            // A null body becomes an empty form body, so the request is still a POST.
            body = new FormBody.Builder().build();
        }

        Request request = new Request.Builder()
                .url(szURL)
                .post(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    public Billing getBilling()
    {
        // Maps the store type to one cached Billing per type, creating it on first use. Many
        // callers, such as onActivityResult, onDestroy and refreshBillingPrice, go through here,
        // so a billing object can be created by any of them. None and unknown types return null.
        Billing.StoreType stType = getStoreType();
        Log.d(TAG, "Billing Type is : " + stType);

        switch (stType)
        {
            case GOOGLE:
            {
                if(m_billing_google == null)
                {
                    m_billing_google = new BillingGoogle();
                }
                return m_billing_google;
            }
            case ONE:
            {
                if(m_billing_one == null)
                {
                    m_billing_one = new BillingOne();
                }
                return m_billing_one;
            }
            case MYCARD:
            {
                Log.d(TAG, "MYCRAD");
                if(m_billing_mycard == null)
                {
                    m_billing_mycard = new BillingMyCard();
                }
                return m_billing_mycard;
            }
            case HUAWEI:
            {
                if(m_billing_huawei == null)
                {
                    m_billing_huawei = new BillingHuawei();
                }
                return m_billing_huawei;
            }
            case CROSS:
            {
                if(m_billing_cross == null)
                {
                    m_billing_cross = new BillingCross();
                }
                return m_billing_cross;
            }
            case None:
                return null;
        }
        return null;
    }

    /**
     * Uses the same cached cross billing object as getBilling's CROSS case, and records the player
     * id that getPlayerIdForCross later returns.
     */
    public Billing getCrossBilling(String a_playerId)
    {
        if(m_billing_cross == null)
        {
            m_billing_cross = new BillingCross();
        }
        setPlayerIdForCross(a_playerId);
        return m_billing_cross;
    }

    //-----------------------------------------------------------------------------------
    // 헤시 정보 반환
    //-----------------------------------------------------------------------------------
    private static String byte2HexFormatted(byte[] arr) {
        // Turns bytes into upper-case hex pairs separated by colons. toHexString sign-extends
        // negative bytes, so -1 gives "ffffffff" and only the last two characters "ff" are kept. A
        // single digit such as "a" for 10 is padded to "0a". So {10, -1} becomes "0A:FF".
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    /**
     * Reads the first signing certificate through the legacy GET_SIGNATURES flag, parses it as
     * X.509 and returns the colon-separated SHA-1 of its encoding. It returns "none" if the
     * package info is missing, "none1" if the certificate did not parse, and null if hashing or
     * encoding fails.
     */
    private String getCertificateSHA1Fingerprint() {
        PackageManager pm = m_context.getApplicationContext().getPackageManager();
        String packageName = m_context.getApplicationContext().getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(packageInfo == null) return "none";
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is used; other signers are ignored.
        byte[] cert = signatures[0].toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            if(cf != null)
            {
                c = (X509Certificate) cf.generateCertificate(input);
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            if(c == null) return "none1";
            byte[] certDigest = md.digest(c.getEncoded());
            hexString = byte2HexFormatted(certDigest);

        } catch (NoSuchAlgorithmException | CertificateEncodingException e1) {
            e1.printStackTrace();
        }
        return hexString;
    }

    /**
     * Works only on API 28 and later, and only when signingInfo lists at least one signer. The
     * returned value comes from getCertificateSHA1Fingerprint, while the Base64 SHA digest of the
     * signer bytes is computed only for the log. Every other case returns "NONE". m_context must
     * be set, so init or updateActivity has to run first.
     */
    public String getHashInfo() {

        String hash = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            try
            {
                PackageInfo packageInfo = m_context.getPackageManager().getPackageInfo(m_context.getApplicationContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();

                    if (signatures.length>0)
                    {
                        Signature signature = signatures[0];

                        hash = getCertificateSHA1Fingerprint();

                        Log.d(TAG, "hash(SHA1): "+ hash);

                        // This Base64 key hash is only logged and is not part of the return value.
                        MessageDigest md =  MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        final String keyHash =  Base64.encodeToString(md.digest(), Base64.DEFAULT);

                        Log.d(TAG, keyHash);

                        return hash;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e1)
            {
                Log.d("KeyHash:", "name not found");
            }
            catch (NoSuchAlgorithmException e) {
                Log.d("KeyHash:", "no such");
            }
        }

        return "NONE";
    }



    //-----------------------------------------------------------------------------------
    // 정보 업데이트
    //-----------------------------------------------------------------------------------
    private void updateServerUrls() {
        SERVER_URL = "https://" + getHostPrefix() + "api." + Common.getString(R.string.devbase_host_uri) + "/apps/v1/";
        GATEWAY_URL = "https://" + getHostPrefix() + "gateway." + Common.getString(R.string.devbase_host_uri) + "/";
        GATEWAY_URL_DEV = "https://" + getHostPrefix() + "dgateway." + Common.getString(R.string.devbase_host_uri) + "/";
    }

    //마지막 요청 재시도
    private void retryInternetData()
    {
        // Resends the request saved by the last getInternetData call, with the same callback.
        getInternetData(m_lastURL, m_lastBody, m_lastCallback);
    }

    //-----------------------------------------------------------------------------------
    // FIREBASE FCM 푸시
    //-----------------------------------------------------------------------------------
    //알림 권한 요청
    private void RequestNotificationPermission() {
        // The permission check is delayed 500 ms on the main looper and runs only on API 33 and
        // later when the permission is denied. The channel is created right away, not after the
        // delay, so it exists even if the prompt is refused.
        Handler handler = new Handler(m_context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1000);
                    }
                }
            }
        }, 500); // 500ms 후에 실행
        CreateNoticeChannel();
    }

    private void CreateNoticeChannel() {
        // Creates a fixed high-importance channel with id "9999" on API 26 and later. It needs
        // m_activity and throws NullPointerException without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)Objects.requireNonNull(m_activity).getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "9999";
            String channelName = "Notice";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("Useful Information");
            channel.setName("Notice");
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);
        }
    }

    //기본 채널 확인
    private void EnableBaseNotificationChannel(boolean bSet)
    {
        //일반 채널 설정
        SubscribeToTopic("news_aos", bSet);

        //서브 채널
        if(isSignIn() == true)
        {
            // Area and channel names come from the sign-in result. SubscribeSet skips empty names,
            // so unused slots cost nothing.
            SubscribeSet(m_SignInfo.last_area, bSet);
            SubscribeSet(m_SignInfo.notifych1, bSet);
            SubscribeSet(m_SignInfo.notifych2, bSet);
            SubscribeSet(m_SignInfo.notifych3, bSet);
        }

        // Testers also get the tester_aos topic. IsTester is false until config has loaded and a
        // user is signed in.
        if(IsTester())
        {
            SubscribeToTopic("tester_aos", bSet);
        }
    }

    /**
     * Subscribes or unsubscribes one topic, plus a "tester_" copy for testers. For example, "ch1"
     * also sets "tester_ch1" for a tester account.
     */
    private void SubscribeSet(String strChannel, boolean bSet)
    {
        // An empty channel name means the slot is unused, so it is skipped rather than sent to
        // Firebase.
        if(Objects.equals(strChannel, ""))
            return;

        SubscribeToTopic(strChannel, bSet);

        if(IsTester())
            SubscribeToTopic("tester_" + strChannel, bSet);
    }

    //FirebaseMessaging 인스턴스 반환
    private FirebaseMessaging getFirebaseMessageInstance()
    {
        //파베가 설정되지 않은 경우 무시
        try {
            Log.d( TAG,  "getFirebaseMessageInstance" );
            // getInstance throws IllegalStateException when Firebase is not configured. Returning
            // null lets every caller skip push work instead of crashing.
            return FirebaseMessaging.getInstance();
        } catch (IllegalStateException e) {
            // Firebase가 초기화되지 않은 경우 처리
            Log.e(TAG, "FirebaseApp is not initialized!", e);
            return null;
        }
    }

    private void SetupNotification()
    {
        // The token arrives asynchronously. init calls this before sign-in, and UpdateAccountData
        // drops requests while signed out, so the token is usually only cached here and sent later
        // by UpdatePushKey from onSignInComplete.
        FirebaseMessaging firebaseMessaging = getFirebaseMessageInstance();
        if(firebaseMessaging == null)
        {
            return;
        }

        firebaseMessaging.getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Log.d(TAG, "FCM token received");

                m_strPushKey = token;
                UpdateAccountData("pushkey_aos", m_strPushKey, null);

                // The token is only passed to Adjust when init started Adjust, that is, when the
                // Adjust token resource was non-empty.
                if(m_initAdjust)
                {
                    Adjust.setPushToken(m_strPushKey, m_context);
                }
            }
        });

    }

    /**
     * Reads the saved setting in the PUSH_SETTINGS preferences, which defaults to "ON". Only the
     * exact value "OFF" disables push, and false is returned before init.
     */
    public boolean getPushState()
    {
        if(m_activity == null)
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return false;
        }

        SharedPreferences sharedPref = m_activity.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE);
        String pushStatus = sharedPref.getString("PUSH", "ON");
        return !Objects.equals(pushStatus, "OFF");
    }

    //-----------------------------------------------------------------------------------
    // 앱 버전 체크
    //-----------------------------------------------------------------------------------

    private void updateApp(UpdateAvailabilityListener listener, boolean isLaunchUpdate)
    {
        // A cached update info plus a launch request starts the flow at once, without waiting for
        // the fresh query task. Otherwise the query result decides availability and, for
        // requestUpdate, launches the IMMEDIATE flow.
        m_appUpdateManager = AppUpdateManagerFactory.create(m_context);
        Task<AppUpdateInfo> appUpdateInfoTask = m_appUpdateManager.getAppUpdateInfo();
        if(m_appUpdateInfo != null && isLaunchUpdate)
        {
            launchUpdate();
            return;
        }

        // 앱 업데이트 가능 여부 확인
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // 업데이트 가능한 경우
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ||
                        appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                    // Reached when an update is available and the IMMEDIATE type is allowed, or
                    // when a developer-triggered update is already in progress. Because && binds
                    // tighter than ||, the in-progress case needs no type check.
                    Log.d(TAG, "onUpdateAvailable!");
                    m_appUpdateInfo = appUpdateInfo;
                    if (listener != null) {
                        listener.onUpdateAvailable();
                    }

                    // Only requestUpdate passes true, so checkUpdate reports availability without
                    // starting anything.
                    if (isLaunchUpdate) {
                        if(m_appUpdateInfo != null)
                        {
                            launchUpdate();
                            return;
                        }
                    }
                } else {
                    Log.d(TAG, "onUpdateNotAvailable!");
                    if (listener != null) {
                        listener.onUpdateNotAvailable();
                    }
                }
            }
        });
    }

    /**
     * Starts the IMMEDIATE update flow on m_activity using m_appUpdateManager and m_appUpdateInfo,
     * which updateApp must have set. Any exception while starting is caught and only printed.
     */
    private void launchUpdate()
    {
        Log.d(TAG, "launchUpdate!");
        try {
            AppUpdateOptions appUpdateOptions = AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE);
            m_appUpdateManager.startUpdateFlow(m_appUpdateInfo, m_activity, appUpdateOptions)
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "Update flow started successfully!");
                })
                .addOnFailureListener(e -> {
                    // 실패 처리
                    Log.e(TAG, "Failed to start update flow", e);
                });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------
    // 로컬 푸시 처리
    //-----------------------------------------------------------------------------------

    @SuppressLint("ScheduleExactAlarm")
    public void sendLocalPush(LocalPushParam Info)
    {
        // Schedules, repeats or cancels one alarm that later broadcasts to LocalPushReceive with
        // the title, text, type and sound as extras. m_activity must be set.
        if(m_activity == null)
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return;
        }

        try{
            AlarmManager am = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);

            Log.d(TAG, "Start sendLocalPush");

            Intent intent = new Intent(m_activity, LocalPushReceive.class);
            intent.putExtra("ID", Info.m_strID);
            intent.putExtra("TITLE", Info.m_strTitle);
            intent.putExtra("DESC", Info.m_strDesc);
            intent.putExtra("TYPE", Info.m_strType);
            intent.putExtra("SOUND", Info.m_strSound);

            // The request code makes the PendingIntent for this ID unique. Intent extras are not
            // part of PendingIntent matching, so FLAG_UPDATE_CURRENT swaps in the new extras and
            // the delete branch can cancel the alarm with an intent that has empty extras.
            final int requestId = safeParsePushId(Info.m_strID);
            PendingIntent sender;
            // API 31 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                sender = PendingIntent.getBroadcast(m_activity, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                sender = PendingIntent.getBroadcast(m_activity, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // A delay of 0 fires as soon as possible. A delay of 60 fires a minute later.
            calendar.add(Calendar.SECOND, Info.m_nDelay);
            Log.d(TAG, Info.m_strID + "/" + Info.m_nDelay);

            if(Info.m_nSet == 1) //단일 푸시
            {
                if (am != null) {
                    // On API 31 and later, exact alarms can throw SecurityException without the
                    // exact-alarm permission. In that case the alarm falls back to an inexact
                    // set() at the same time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            Log.d(TAG, "Push:setExactAndAllowWhileIdle");
                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                        } catch (SecurityException e) {
                            Log.e(TAG, "Exact alarm permission unavailable. Fallback to set().", e);
                            try {
                                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                            } catch (Exception ex) {
                                Log.e(TAG, "Fallback alarm.set failed.", ex);
                            }
                        }
                    } else {
                        Log.d(TAG, "Push:setExactAndAllowWhileIdle");
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                    }
                }
            }
            else if(Info.m_nSet == 2) //반복 푸시 1일
            {
                if (am != null) {
                    // Fires first after the delay, then roughly every day at that time.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
                }
            }
            else //해당 파라미터 삭제
            {
                // The delete branch clears both the weekly schedule and the alarm for this request
                // code, so one call removes the push either way.
                WeeklyLocalPushScheduler.remove(m_activity, requestId);
                if (am != null) {
                    am.cancel(sender);
                }
            }
        } catch(Exception e){
            // Any failure while scheduling is swallowed after logging, and the caller is not told.
            e.printStackTrace();
            Log.d( TAG,  "ERROR~" );
        }
    }

    /**
     * Delegates a weekly repeat to WeeklyLocalPushScheduler with type "1". Unlike sendLocalPush,
     * it does nothing when the saved push setting is OFF.
     */
    public void sendWeeklyLocalPush(int dayOfWeek, int hour, int minute, int pushId, String title, String body, String sound)
    {
        if(m_activity == null)
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return;
        }

        if(!getPushState())
        {
            Log.d(TAG, "Weekly local push ignored: push state is off.");
            return;
        }

        WeeklyLocalPushScheduler.schedule(m_activity, dayOfWeek, hour, minute, pushId, title, body, "1", sound);
    }

    /**
     * Convenience for a one-shot push: nTime is the delay in seconds, and the ID is the decimal
     * string of nPushID.
     */
    public void sendLocalPush(int nPushID, int nTime, String strTitle, String strMessage)
    {
        LocalPushParam Info = new LocalPushParam();
        Info.m_strID = String.valueOf( nPushID );
        Info.m_strTitle = strTitle;
        Info.m_strDesc = strMessage;
        Info.m_nDelay = nTime;
        Info.m_nSet = 1;
        Info.m_strType = "1";
        sendLocalPush(Info);
    }

    /**
     * Uses m_nSet 0 so sendLocalPush cancels the alarm and weekly schedule with this ID. The empty
     * title and text do not matter because matching uses only the request code.
     */
    public void removeLocalPush(int nPushID)
    {
        LocalPushParam Info = new LocalPushParam();
        Info.m_strID = String.valueOf( nPushID );
        Info.m_nDelay = 0;
        Info.m_nSet = 0;
        sendLocalPush(Info);
    }

    //-----------------------------------------------------------------------------------
    //infomations
    //-----------------------------------------------------------------------------------
    public boolean isInit()
    {
        // True only after the server config has loaded, not merely after init was called.
        return m_bInitSDK;
    }

    /**
     * Stores the player info and sends it as a secured "playerinfo" packet. Both the argument and
     * a sign-in are required. true means the request was queued, not that the server accepted it;
     * the response is only logged.
     */
    public boolean updatePlayerInfo(PlayerInfo aPlayerInfo)
    {
        if(aPlayerInfo == null)
        {
            Log.d(TAG, "playerInfo is null!");
            return false;
        }

        if(m_SignInfo == null)
        {
            Log.d(TAG, "SignInfo is null!");
            return false;
        }

        m_playerInfo = aPlayerInfo;
        // Field names passed to Internet.SecurePacking together with the packet. The list also
        // names fields not added here, such as the app and account ids.
        List<String> list = Arrays.asList("m_nServerID", "m_nUserID", "m_strNick", "m_nLevel", "m_nCash", "m_strExtra", "m_strAppID", "m_nAccountSID", "m_nMemberSID", "m_nPlayerSID");

        {
            Internet.InternetListener listener = new Internet.InternetListener()
            {
                @Override
                public <T> void onLoadSuccess( T result)
                {
                    PlayerInfoResultData resultData = (PlayerInfoResultData)result;
                    Log.d(TAG, "PlayerInfo:onLoadSuccess! -" + resultData.RESULT_EXTRA);
                }

                @Override
                public void onLoadFail(String errorCode, String errorMessage)
                {
                    Log.d(TAG, "PlayerInfo:Send Failed:" + errorCode +"/"+ errorMessage);
                }
            };

            Internet.getMainInstance().getContents(Internet.SecurePacking(Internet.Packet("playerinfo")
                            .add("m_nServerID", m_playerInfo.serverid)
                            .add("m_nUserID" , m_playerInfo.userid)
                            .add("m_strNick" , m_playerInfo.nick)
                            .add("m_nLevel", m_playerInfo.level)
                            .add("m_nCash", m_playerInfo.cash)
                            .add("m_strExtra", m_playerInfo.extra)
                    , list), listener, PlayerInfoResultData.class, false);
        }
        Log.d(TAG, "call Player info!");
        return true;
    }

    /**
     * AdvertisingIdClient blocks, so the lookup runs on a new thread. With limited ad tracking
     * nothing is sent. Otherwise both values go in one UpdateAccountData call as comma-joined
     * field ids and values, for example "deviceid_aos,devicename" with "id,Maker M1". Like every
     * account update, it needs a signed-in user.
     */
    public void loadDeviceInfo()
    {
        // ADID 비동기 요청하는 Check
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_context);
                // adInfo.isLimitAdTrackingEnabled() 가 true 이면 ADID 가 정상값이 아니라고 처리
                if(!adInfo.isLimitAdTrackingEnabled())
                {
                    String strADID = adInfo.getId();
                    String strDeviceName = getDeviceName();

                    Log.d(TAG, "ADV::" + strADID + "," + strDeviceName);
                    // 폰의 정보를 얻은 다음에 서버에 업데이트 하도록 구성한다. updateAccountData 함수를 활용한다.
                    UpdateAccountData("deviceid_aos,devicename", strADID + "," + strDeviceName, null);
                    return;
                }
                Log.d(TAG, "ADID Failed!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    //휴대폰 정보
    private String getDeviceName() {
        // Avoids repeating the maker name. Manufacturer "maker" with model "Maker M1" gives "Maker
        // M1", while model "M1" gives "Maker M1" from the capitalized maker plus the model.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL; //Nexus 6

        // Note: phone 이라 가정
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. Null or empty input returns "", and an already
     * upper-case first letter returns the string unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Resolves through Common's strings, while getStringValue reads this object's own Resources.
     */
    public String getStringMessage(int nID)
    {
        return Common.getString(nID);
    }
    public String getStringValue(int nID)
    {
        // Returns "" before updateActivity and whenever the lookup throws, so callers such as init
        // treat a missing resource as empty.
        if(m_resources == null)
        {
            return "";
        }
        try
        {
            return m_resources.getString(nID);
        }
        catch (Throwable e)
        {

        }
        return "";
    }

    //구글 인증용
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards the result to every sign object already created, since it is not known which
        // one started the activity, then to Huawei when that is the store type, and finally to the
        // current billing. getBilling may create the billing object here if it did not exist yet.
        Log.d(TAG, "onActivityResult");
        if(m_sign_facebook != null) m_sign_facebook.onActivityResult(requestCode, resultCode, data);
        if(m_sign_google != null) m_sign_google.onActivityResult(requestCode, resultCode, data);
        if(m_sign_apple != null) m_sign_apple.onActivityResult(requestCode, resultCode, data);
        if(m_sign_google_web != null) m_sign_google_web.onActivityResult(requestCode, resultCode, data);
        if(m_sign_email != null) m_sign_email.onActivityResult(requestCode, resultCode, data);
        if(getStoreType() == Billing.StoreType.HUAWEI) {
            onHuaweiActivityResultIfNeeded(requestCode, resultCode, data);
        }

        Billing billing = getBilling();
        if( billing != null ) billing.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Only the face camera module uses permission results, and only once GetFaceCamera has created
     * it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(m_FaceCameraModule != null)
        {
            m_FaceCameraModule.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    /**
     * Accepts "#DEV" or "#REAL" in any letter case and ignores everything else. URLs are rebuilt
     * right away only when a context exists; before that, init builds them with the new prefix.
     */
    public void setServerMode(String mode) {
        // 대소문자 구분 없이 처리
        if ("#DEV".equalsIgnoreCase(mode)) {
            HOST_PREFIX = "d";
        } else if ("#REAL".equalsIgnoreCase(mode)) {
            HOST_PREFIX = "";
        } else {
            // 알 수 없는 값이면 무시
            return;
        }

        if(m_context != null)
        {
            updateServerUrls();
        }
    }

    /**
     * Prints each field declared by the object's own class to stdout, not those inherited from a
     * superclass. A value that cannot be read shows as "Error accessing field".
     */
    public static void printFields(Object obj) {
        Class<?> clazz = obj.getClass();
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true); // 접근 제한 해제
            String fieldName = field.getName();
            Object fieldValue = "Error accessing field";
            try {
                fieldValue = field.get(obj);
            } catch (IllegalAccessException e) {
                // 접근 오류 무시
            }
            System.out.println(fieldName + ": " + fieldValue);
        }
    }

    //-----------------------------------------------------------------------------------
    // 기본 런칭 관련 함수
    //-----------------------------------------------------------------------------------
    public void init(Activity activity, DevBaseListener listener)
    {
        // Must run first: getStringValue needs the resources set here, and FirebaseAnalytics needs
        // the activity.
        updateActivity(activity);
        m_DevBaseListener = listener;

        m_firebaseAnalytics = FirebaseAnalytics.getInstance(m_activity);
        Log.d( TAG,  "Init Start..(0801)" );

        // An app id of "0" or "" stops init after a message box, so no config load, push or Adjust
        // setup takes place.
        if(getStringValue(R.string.devbase_app_id).equals("0") || getStringValue(R.string.devbase_app_id).isEmpty())
        {
            Common.ShowMessageBox("Invalid Gradle Settings!");
            return;
        }
        Log.d( TAG,  "Init Setup.." );

        // Common is set up before its strings are read, and the URLs are built before LoadConfig
        // sends the config request.
        Common.Setup(activity, "DEVBASE_APP_" + getStringValue(R.string.devbase_app_id));
        if (HOST_PREFIX == null)
        {
            HOST_PREFIX = Common.getString(R.string.devbase_host_prefix);
        }
        Log.d( TAG,  "LOG:" + Common.getString(R.string.devbase_host_uri));
        updateServerUrls();
        LoadConfig();

        //푸시 처리
        Log.d( TAG,  "Init Notification.." );
        try {
            Log.d( TAG,  "Setup Notification Pre.." );
            // SetupNotification already returns quietly when Firebase is missing. This catch
            // covers an IllegalStateException that escapes it anyway.
            SetupNotification();
            Log.d( TAG,  "Setup Notification End.." );
        } catch (IllegalStateException e1) {
            // Firebase가 초기화되지 않은 경우 처리
            Log.d( TAG,  "Failed Notification.." );
            Common.ShowMessageBox("Devbase : Failed to initialize the system. Please check the Gradle or Json file...");
        }
        Log.d( TAG,  "Init Welcome..." );
        WelcomeMessage();

        //init adjust
        String adjustToken = getStringValue(R.string.devbase_adjust_token);
        String adjustMode = getStringValue(R.string.devbase_adjust_mode);
        if(!adjustToken.isEmpty())
        {
            Log.d( TAG,  "ADT:" + adjustToken );
            // Only the exact mode string "sandbox" selects the sandbox environment; any other
            // value, including empty, means production.
            String environment = adjustMode.equals("sandbox") ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig( m_context, adjustToken, environment );

            Adjust.initSdk( config );
            m_initAdjust = true;
        }
        if(getStoreType() == Billing.StoreType.HUAWEI)
        {
            initHuaweiIfNeeded(activity);
        }

        String kakao_ad_track_id = getStringValue(R.string.kakao_ad_track_id);
        // The id is skipped when it is the literal "Empty" or empty, and the tracker is
        // initialized at most once per process.
        if(!kakao_ad_track_id.equals("Empty") && !kakao_ad_track_id.isEmpty()) {
            if (!KakaoAdTracker.isInitialized()) {
                // 이 함수는 준비 과정에서 딱 한 번만 호출하면 됨.

                KakaoAdTracker.getInstance().init(m_context.getApplicationContext(), kakao_ad_track_id);
            }
        }

        // Every init call registers a new callbacks object, which drives OnResume, OnPause and
        // onDestroy for this singleton.
        activity.getApplication().registerActivityLifecycleCallbacks(new DevbaseLifecycleCallbacks());

        Log.d(TAG, "Welcome to Devbase!");
    }

    private void WelcomeMessage()
    {
        // Devbase 버전 정보 출력
        Log.d(TAG, "Welcome to Devbase v3.2!");
    }

    //billing initializer
    public void initBilling()
    {
        // Runs once per process. m_isInit is set only after a Billing exists, so an invalid store
        // type shows a message and leaves a later call free to try again.
        if(m_isInit)
        {
            Log.d(TAG, "Init Aleardy!");
            return;
        }
        Log.d(TAG, "InitBilling");
        Billing billing = getBilling();
        if(billing == null)
        {
            Common.ShowMessageBox("Invalid Billing Type!");
            return;
        }
        m_isInit = true;
        // Must come after getBilling, because for the ONE store it casts the billing object just
        // created to set its public key.
        initBillingByType();
        // Listeners are attached before init so events raised during billing init reach the host.
        // The payment codes come from m_config_data, so calling this before the config loads
        // passes the default empty list.
        billing.onBillingEvent(m_billingEventListener, m_billingSKUListener);
        billing.setPaymentCodeList(m_config_data.payment_code);
        billing.init(m_activity);

        m_billing_external.onBillingEvent(m_billingExternalEventListener, null);
    }

    public Sign.SignType getLastSignType()
    {
        return SignBase.getLastSignType();
    }

    public void signIn(Sign.SignType signType, Sign.SignListener listener)
    {
        // A non-null entry from the config's available map blocks this sign type and shows the
        // server's message instead.
        String strLockedMessage = m_config_data.getAvailable(signType.name());
        if(strLockedMessage != null)
        {
            Common.ShowMessageBox(strLockedMessage);
            return;
        }

        getInstance().getSign(signType).signIn(listener);
    }

    public void linkIn(Sign.SignType signType, Sign.SignListener listener)
    {
        // Links another sign type to the current member, so the caller must already be signed in.
        getInstance().getSign(signType).linkIn(m_SignInfo.getMemberSID(), listener);
    }

    //로그인 완료 후 처리
    public void onSignInComplete()
    {
        // 노티 권한 요청
        RequestNotificationPermission();
        // Resends the cached FCM token now that UpdateAccountData accepts requests.
        UpdatePushKey();
        // Topic subscriptions follow the saved push setting, so a user who turned push off is
        // unsubscribed again here.
        EnableBaseNotificationChannel(getPushState());

        try {
            // Crashlytics may be missing from the app, so NoClassDefFoundError is caught and
            // logged instead of stopping sign-in completion.
            FirebaseCrashlytics.getInstance().setCustomKey("account", Long.parseLong( m_SignInfo.account_sid ));
        } catch(NoClassDefFoundError e)
        {
            Log.e(TAG, "FirebaseCrashlytics Class not Defined!");
        }

        //셋인포
        getInstance().SetSingInfoForAdjust();
        // The first heartbeat goes out 5 seconds after sign-in; each response then sets the next
        // interval. After this, a reserved signin deep link is opened and external purchases are
        // checked.
        CheckHeartBit(5);

        //보류된 딥링크 처리
        if(!Objects.equals(m_strReservedDeepLinkAction, ""))
            OpenDeepLinkSignIn(m_strReservedDeepLinkAction, m_strReservedDeepLinkValue);

        //외부 결제 아이템 소비처리
        m_billing_external.QueryInventory();

        Log.d(TAG, "onSignInComplete");
    }

    public void signOut()
    {
        // Uses the last saved sign type. If no sign object matches, it returns without clearing
        // m_SignInfo. On success it also saves LAST_SIGN_TYPE as None. The heartbeat keeps running
        // and only retries every ten minutes while signed out.
        Log.d(TAG, "Sign Out!!!!");

        Sign sign = getSign(getLastSignType());
        if(sign == null)
        {
            return;
        }

        sign.signOut();
        m_SignInfo = null;
        Common.SavePreferenceData("LAST_SIGN_TYPE", Sign.SignType.None.toString());
    }

    /**
     * Same as signOut() but for a given type, and LAST_SIGN_TYPE is left unchanged.
     */
    public void signOut(Sign.SignType signType)
    {
        Sign sign = getSign(signType);
        if(sign == null)
        {
            return;
        }

        sign.signOut();
        m_SignInfo = null;
    }

    //로그인 타입별 Sign 객체 반환
    public Sign getSign(Sign.SignType signType)
    {
        // Returns a lazily created sign object per type. For GOOGLE, the devbase_google_sign_web
        // resource is read on every call, and "Y" selects the web variant. GAMECENTER always
        // returns null, so callers of signIn must not pass it.
        switch (signType)
        {
            case EMAIL:
            {
                if(m_sign_email == null)
                {
                    m_sign_email = new SignInhouse();
                }
                return m_sign_email;
            }
            case NAVER:
            {
                Log.d(TAG, "Naver login is not supported on this project.");
                return m_sign_naver;
            }
            case GAMECENTER:
            {
                Log.d(TAG, "Gamecenter login is not supported on Android..");
                return null;
            }
            case GOOGLE:
            {
                if(Objects.equals(Common.getString(R.string.devbase_google_sign_web), "Y"))
                {
                    if(m_sign_google_web == null)
                    {
                        m_sign_google_web = new SignGoogleWeb();
                    }
                    return m_sign_google_web;
                }
                else
                {
                    if(m_sign_google == null)
                    {
                        m_sign_google = new SignGoogle();
                    }
                    return m_sign_google;
                }
            }
            case FACEBOOK:
            {
                if(m_sign_facebook == null)
                {
                    m_sign_facebook = new SignFacebook();
                }
                return m_sign_facebook;
            }
            case APPLE:
            {
                if(m_sign_apple == null)
                {
                    m_sign_apple = new SignApple();
                }
                return m_sign_apple;
            }
            case GUEST:
            {
                if(m_sign_guest == null)
                {
                    m_sign_guest = new SignGuest();
                }
                return m_sign_guest;
            }
            case HUAWEI:
            {
                if(m_sign_huawei == null)
                {
                    m_sign_huawei = new SignHuawei();
                }
                return m_sign_huawei;
            }
            case DEEPLINK:
            {
                if(m_sign_deeplink == null)
                {
                    m_sign_deeplink = new SignDeepLink();
                }
                return m_sign_deeplink;
            }
        }
        return null;
    }

    /**
     * True only after config has loaded and a user is signed in with mb_tester exactly "Y".
     */
    public boolean IsTester()
    {
        if(!isInit())
        {
            return false;
        }
        if(!isSignIn())
        {
            return false;
        }

        Log.d(TAG, "TESTER:" + m_SignInfo.mb_tester);
        return m_SignInfo.mb_tester.equals("Y");
    }

    /**
     * Reads the config flag; false before the config has loaded.
     */
    public boolean IsWhiteIP()
    {
        if(!isInit())
        {
            return false;
        }
        return m_config_data.app_info.app_white_ip.equals("Y");
    }

    /**
     * Does nothing when the store type maps to no billing.
     */
    public void refreshBillingPrice()
    {
        Billing billing = getBilling();
        if(billing != null)
        {
            billing.refreshPriceTable();
        }
    }

    /**
     * Asks the server first and saves the local "ON"/"OFF" value and topic subscriptions only on
     * success, so a failure keeps the previous state. onDone runs on the not-initialized path and
     * in both server callbacks, so it must not be null.
     */
    public void setPushState(boolean bEnable, Runnable onDone)
    {
        if(m_activity == null)
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            onDone.run();
            return;
        }

        // The local preference stores "ON"/"OFF", while the server receives "Y"/"N" under mode
        // PUSH_STATE.
        String save = bEnable == true ? "ON" : "OFF";
        String mode = bEnable ? "Y" : "N";

        // The permission prompt is shown only when turning push on, before the server call
        // completes.
        if(bEnable) RequestNotificationPermission();
        changeSettings("PUSH_STATE", mode, "", new DevBase.DevbaseSimpleListener() {
            @Override
            public void onSuccess() {
                // 데이터 저장
                SharedPreferences sharedPref = m_activity.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE);
                 SharedPreferences.Editor editor = sharedPref.edit();
                 editor.putString("PUSH", save);
                 editor.apply();
                EnableBaseNotificationChannel(bEnable);
                onDone.run();
            }

            @Override
            public void onFail(String error_code, String error_message) {
                Log.d(TAG, error_code + ":" + error_message);
                onDone.run();
            }
        });
    }

    /**
     * Drawable name looked up by getIdentifier for the small notification icon.
     */
    static public class MyResourceNames
    {
        public static final String IC_PUSH_ICON = "ic_push_icon";
    }

    /**
     * Static, so a receiver can call it without init. Nothing is shown while the app is in the
     * foreground or when the saved setting is OFF. The notification id and channel id are both
     * pushId, so a new push with the same id replaces the earlier one.
     */
    public static void ShowPushNotification(@NonNull Context context, int pushType, String subType, String title, String message, int pushId, String customSound)
    {
        Log.d( TAG,  "PUSH STEP START" );

        if (isAppInForeground(context)) {
            Log.d(TAG, "PUSH STEP FOREGROUND!");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE);
        String pushStatus = sharedPref.getString("PUSH", "ON");
        if (Objects.equals(pushStatus, "OFF")) {
            return;
        }

        Log.d( TAG,  "PUSH STEP 0" );
        NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(context).getSystemService(Context.NOTIFICATION_SERVICE);
        // 알림을 누르면 이동할 Activity 설정
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 is shared by every notification, so they all reuse one PendingIntent
            // that opens the launch activity.
            contentIntent = PendingIntent.getActivity(context, 0, // Request code
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            contentIntent = PendingIntent.getActivity(context, 0, // Request code
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // getIdentifier returns 0 when the drawable is missing, so these resource names must exist
        // in the host app.
        int drawableId = context.getResources().getIdentifier(MyResourceNames.IC_PUSH_ICON, "drawable", context.getPackageName());
        int largeIconId = context.getResources().getIdentifier("push_icon_large", "drawable", context.getPackageName());
        Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        // 사운드 URI 준비
        Uri soundUri;
        String strSound = "default";
        if(customSound != null && !customSound.isEmpty()) strSound = customSound;
        // Sound resolution: a named raw resource; if that is missing, the devbase_push_sound_base
        // raw resource; if that is missing too, the system notification sound. A null or empty
        // name goes straight to the system sound.
        if (!Objects.equals(strSound, "default")) {
            int soundResId = context.getResources().getIdentifier(strSound, "raw", context.getPackageName());
            Log.w(TAG, context.getPackageName());
            if (soundResId == 0) {
                Log.w("NotificationSound", "❌ 사운드 파일 없음: " + strSound + " → 기본 사운드 사용");
                // devbase_push_sound_base 로 대체
                soundResId = context.getResources().getIdentifier("devbase_push_sound_base", "raw",
                        context.getPackageName());
            } else {
                Log.d("NotificationSound", "✅ 사운드 파일 찾음: " + strSound);
            }
            if (soundResId != 0) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
                Log.d("NotificationSound", "🔊 사운드 URI 설정됨: " + soundUri.toString());
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Log.w("NotificationSound", "⚠️ 기본 알림 사운드 사용: " + soundUri.toString());
            }
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Log.w("NotificationSound", "기본 알림 사운드 : " + soundUri.toString());
        }

        Log.d( TAG,  "PUSH STEP 2" );
        // Build Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.valueOf(pushId))
                .setLargeIcon(large_icon)
                .setSmallIcon(drawableId)
                .setContentTitle(title)
                .setSound(soundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setTicker(title)
                .setColor(Color.parseColor("#746b95"))
                .setAutoCancel(true);

        Log.d( TAG,  "PUSH STEP 3" );
        builder.setContentIntent(contentIntent);
        Log.d( TAG,  "PUSH STEP 4" );
        // Create Notification Channel for Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is created only for a non-blank title and a pushType other than 9999. An
            // existing channel with this id is reused unchanged, so its first title and sound
            // stay.
            if (pushType != 9999 && title != null && !title.trim().isEmpty()) {
                String channelID = String.valueOf(pushId);
                if (notificationManager.getNotificationChannel(channelID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelID, title,
                            NotificationManager.IMPORTANCE_HIGH);
                    if (subType != null && !subType.trim().isEmpty()) {
                        notificationChannel.setDescription(subType);
                    }
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(soundUri, audioAttributes);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                builder.setChannelId(channelID);
            }
        }

        Log.d( TAG,  "PUSH STEP 5" );
        // Posting with the same pushId replaces any earlier notification with that id instead of
        // stacking.
        notificationManager.notify(pushId, builder.build());
    }

    /**
     * True when a process named like the package has foreground importance. When the system hides
     * the process list, this returns false, so notifications are shown.
     */
    public static boolean isAppInForeground(@NonNull Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            // activityManager.getRunningAppProcesses() 함수의 사용이 제한되어
            // null이 되었기 때문에 foreground 여부를 알려면 다른 방법이 필요함.
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    //----------------------------------------------------------------
    // 채널 구독 처리
    //----------------------------------------------------------------
    public void SubscribeToTopic(String strChannel, boolean bSubscribe) {
        // Subscribe and unsubscribe are asynchronous; only success is logged, and failures pass
        // silently.
        Log.d( TAG,  "Start Subscribe ::" + strChannel );
        FirebaseMessaging firebaseMessaging = getFirebaseMessageInstance();
        if(firebaseMessaging == null)
        {
            return;
        }

        if (bSubscribe) {
            firebaseMessaging.subscribeToTopic(strChannel)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d( TAG,  "Subscribe:" + strChannel );
                            }
                        }
                    });
        } else {
            firebaseMessaging.unsubscribeFromTopic(strChannel)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d( TAG,  "Unsubscribe:" + strChannel );
                            }
                        }
                    });
        }
    }

    /**
     * Needs an activity and a signed-in user. The URL mixes config ids, sign-in data and the info
     * fields, and appendQueryParameter encodes each value. For example, storesid "0" on the ONE
     * store sends "3", while storesid "2" is sent unchanged.
     */
    public void openCustomerServiceURL(CustomerServiceURLInfo info)
    {
        if(m_activity == null)
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return;
        }

        if(!getInstance().isSignIn())
        {
            Log.e(TAG, getStringValue(R.string.ids_not_login));
            return;
        }

        String storeSID = "1";
        if(getInstance().getStoreType() == Billing.StoreType.ONE)
        {
            storeSID = "3";
        }

        if(!info.storesid.equals("0"))
        {
            storeSID = info.storesid;
        }

        String cs_url = Uri.parse("https://cs." + Common.getString(R.string.devbase_host_uri) + "/").buildUpon()
                .appendQueryParameter("cpid", m_config_data.app_info.app_cs_cpid)
                .appendQueryParameter("serviceid", m_config_data.app_info.app_cs_slid)
                .appendQueryParameter("userid", getInstance().m_SignInfo.member_sid)
                .appendQueryParameter("playerid", getInstance().m_SignInfo.account_sid)
                .appendQueryParameter("serverid", info.serverid)
                .appendQueryParameter("page", info.page)
                .appendQueryParameter("servername", info.servername)
                .appendQueryParameter("appversion", String.valueOf(Common.GetVersionCode()))
                .appendQueryParameter("storesid", storeSID)
                .appendQueryParameter("username", getInstance().m_SignInfo.user_name)
                .appendQueryParameter("playername", info.playername)
                .appendQueryParameter("lang", info.lang)
                .appendQueryParameter("time", getInstance().m_SignInfo.mb_logindate)
                .appendQueryParameter("encryptkey", getInstance().m_SignInfo.cms_token)
                .appendQueryParameter("auth", info.auth)
                .build().toString();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cs_url));
        m_activity.startActivity(intent);
    }

    /**
     * Unlike the customer service URL, this works without sign-in; type becomes the page
     * parameter.
     */
    public void openTermsURL(String type)
    {
        if(m_activity == null)
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return;
        }

        String term_url = Uri.parse("https://cs." + Common.getString(R.string.devbase_host_uri) + "/term.dev").buildUpon()
                .appendQueryParameter("cpid", m_config_data.app_info.app_cs_cpid)
                .appendQueryParameter("page", type)
                .build().toString();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(term_url));
        m_activity.startActivity(intent);
    }

    public void setLocale(String languageCode, String countryCode)
    {
        Common.setLocale(languageCode, countryCode);
    }

    /**
     * Reads a preference through Common, returning "" when the key is missing.
     */
    public String LoadUserData(String strKey)
    {
        return Common.GetPreferences(strKey, "");
    }

    public void SaveUserData(String strKey, String strSet)
    {
        Common.SavePreferenceData(strKey, strSet);
    }

    /**
     * Called by the lifecycle callbacks for any activity pause.
     */
    public void OnPause()
    {
        m_bPause = true;
    }

    /**
     * When signed in, re-checks pending external purchases. On a rooted device with detail text,
     * the heartbeat is pulled forward to one second so the detail reaches the server quickly.
     */
    public void OnResume()
    {
        m_bPause = false;

        if(isSignIn() == true)
        {
            Log.d(TAG, "OnResume in Devbase");
            m_billing_external.QueryInventory(); //pending 상태 소모 확인
        }

        if(isInit() == true)
        {
            if(RootDetection.isDeviceRooted() && RootDetection.getDetailString() != "")
            {
                CheckHeartBit(1);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // 얼굴 카메라
    //-----------------------------------------------------------------------------------
    public FaceCameraPlugin GetFaceCamera()
    {
        // Created once with the m_activity of that moment; a later updateActivity does not change
        // the module's activity.
        if(m_FaceCameraModule == null)
        {
            m_FaceCameraModule = new FaceCameraPlugin(m_activity);
        }
        return m_FaceCameraModule;
    }

    public boolean StartFaceCamera()
    {
        return GetFaceCamera().startFaceCamera();
    }

    /**
     * Does nothing if the camera module was never created.
     */
    public void StopFaceCamera()
    {
        if(m_FaceCameraModule != null)
        {
            m_FaceCameraModule.stopFaceCamera();
        }
    }

    //-----------------------------------------------------------------------------------
    //deep link process
    //-----------------------------------------------------------------------------------
    public void setDeepLinkListener(DeepLinkListener listener)
    {
        // Delivers each buffered deep link in arrival order, each as its own copy on the main
        // thread, then empties the buffer so nothing is delivered twice.
        this.deepLinkListener = listener;
        if (!pendingDeepLinks.isEmpty()) {
            for (List<String> pending : pendingDeepLinks) {
                List<String> payload = new ArrayList<>(pending);
                mainHandler.post(() -> listener.onDeepLink(payload));
            }
            pendingDeepLinks.clear();
        }
    }

    /**
     * Sends the path segments to the listener, or buffers them when no listener is set. The
     * built-in actions below run either way. For a URI whose path is /signin/abc, the segments are
     * ["signin", "abc"].
     */
    public void onDeepLink(Intent intent)
    {
        Log.d(TAG, "onNewIntent in Devbase!");

        // An intent without a data URI is not a deep link and is ignored.
        if (intent == null || intent.getData() == null) return;

        Uri uri = intent.getData();
        List<String> pathSegments = uri.getPathSegments();

        Log.d(TAG, uri.toString());
        if (pathSegments == null) return;
        if (deepLinkListener != null) {
            List<String> payload = new ArrayList<>(pathSegments);
            mainHandler.post(() -> deepLinkListener.onDeepLink(payload));
        } else {
            // The buffer is trimmed to 31 entries before adding, so it never holds more than 32.
            if (pendingDeepLinks.size() >= MAX_PENDING_DEEPLINKS) {
                while (pendingDeepLinks.size() >= MAX_PENDING_DEEPLINKS) {
                    pendingDeepLinks.pollFirst();
                }
            }

            pendingDeepLinks.offerLast(new ArrayList<>(pathSegments));
            Log.d(TAG, "DeepLink cached until listener set. cached=" + pendingDeepLinks.size());
        }
        //-----------------------------------------------
        //파라미터 체크
        String strParam1 = "";
        String strParam2 = "";
        // Missing segments become "", so the checks below never index past the list.
        strParam1 = pathSegments.isEmpty() ? "" : pathSegments.get(0);
        strParam2 = pathSegments.size() > 1 ? pathSegments.get(1) : "";

        Log.d(TAG, "PARAM1:" + strParam1);
        Log.d(TAG, "PARAM2:" + strParam2);

        //open Deep Link After Login
        if(Objects.equals(strParam1, "signin")) {//invite uses
            // Before sign-in, the action is reserved for onSignInComplete. After sign-in, it opens
            // the customer service page "signin_" followed by the second segment.
            Log.d(TAG, "signin!");
            if(!isSignIn())
            {
                m_strReservedDeepLinkAction = strParam1;
                m_strReservedDeepLinkValue = strParam2;

                Log.e(TAG, "Not sign! deep link action is reserved!");
                return;
            }
            Log.d(TAG, "opendeeplink!!");
            OpenDeepLinkSignIn(strParam1, strParam2);
        }else if(Objects.equals(strParam1, "apple")) {
                // The token is the second segment.
                Log.d(TAG, "applesignresult!");
                ((SignApple) getSign(Sign.SignType.APPLE)).SignInWithToken(strParam2);
                Log.d(TAG, "apple_token received");
        } else if(Objects.equals(strParam1, "google_sign_web")) {
            // These read the same positions as the generic parameters: second and third segments,
            // the second also being strParam2.
            String strParam3 = pathSegments.size() > 1 ? pathSegments.get(1) : "";
            String strParam4 = pathSegments.size() > 2 ? pathSegments.get(2) : "";

                ((SignGoogleWeb)getSign(Sign.SignType.GOOGLE)).SignInWithToken(strParam3, strParam4);
                Log.d(TAG, "google_sign_web:" + strParam2);
        } else if(Objects.equals(strParam1, "devbase")) {
            // The third and fourth segments go to the email sign-in. A fourth segment of exactly
            // "UNREGISTER" signs out instead.
            String strParam3 = pathSegments.size() > 1 ? pathSegments.get(1) : "";
            String strParam4 = pathSegments.size() > 2 ? pathSegments.get(2) : "";
            String strParam5 = pathSegments.size() > 3 ? pathSegments.get(3) : "";
            Log.d(TAG, strParam3 + ":" + strParam4 + "/" + strParam5);
            if(!Objects.equals(strParam5, "UNREGISTER")) {
                ((SignInhouse)getSign(Sign.SignType.EMAIL)).SignInWithToken(strParam4, strParam5);
            }else{
                signOut();
            }
        } else if(Objects.equals(strParam1, "billing")) {
            // Shows the segments in a message box. "cross" triggers a check only if cross billing
            // was already created; otherwise it is ignored.
            String strParam3 = pathSegments.size() > 1 ? pathSegments.get(1) : "";
            String strParam4 = pathSegments.size() > 2 ? pathSegments.get(2) : "";
            Common.ShowMessageBox(strParam3+"//"+strParam4);
            //strParam3 : cross strParam4 : 값
            if(Objects.equals(strParam3, "cross")) {
                if(m_billing_cross != null) {
                    Log.d(TAG, "cross deeplink");
                    ((BillingCross)m_billing_cross).CheckCrossBilling();
                }
            }
        }
    }

    /**
     * Asks the server for auth data through an account update. On completion it clears the
     * reservation and opens the customer service page "action_value", for example "signin_abc",
     * with the returned extra as auth. On failure the reservation stays for the next sign-in
     * completion.
     */
    private void OpenDeepLinkSignIn(String strParam1, String strParam2)
    {
        UpdateAccountData("authdata", "AUTH_REQUEST", new DevbaseSimpleCallback() {
            @Override
            public void onComplete(String cnt, String extra) {
                m_strReservedDeepLinkAction = "";
                m_strReservedDeepLinkValue = "";

                DevBase.CustomerServiceURLInfo info = new DevBase.CustomerServiceURLInfo();
                info.page = strParam1 + "_" + strParam2;
                info.playername = getPlyerInfo().nick;
                info.serverid = getPlyerInfo().serverid;
                info.auth = extra;

                Log.d(TAG, "page::" + info.page);
                openCustomerServiceURL(info);
            }

            @Override
            public void onFail(String error_message) {
                Log.d(TAG, "Communication failed while processing deep link.");
            }
        });
    }

    /**
     * Ties the singleton's pause, resume and destroy handling to the activity lifecycle of the
     * whole app.
     */
    private static final class DevbaseLifecycleCallbacks implements android.app.Application.ActivityLifecycleCallbacks {
        static final String TAG = "DEVBASE:LIFECYCLE:";

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Runs for every activity in the app, not only m_activity.
            DevBase.getInstance().OnResume();

            if(DevBase.getInstance().m_initAdjust)
            {
                Adjust.onResume();
            }
        }


        @Override
        public void onActivityPaused(Activity activity) {
            DevBase.getInstance().OnPause();

            if(DevBase.getInstance().m_initAdjust)
            {
                Adjust.onPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the game's own activity ends the plug-in's dialogs and billing.
            if(activity == DevBase.getInstance().m_activity) DevBase.getInstance().onDestroy();
        }
    }

    /**
     * Hosts forward new intents here so they take the same deep link path as the launching intent.
     */
    public void onNewIntent(Intent intent)
    {
        onDeepLink(intent);
    }

    /**
     * Dismisses both dialogs and tears down the current billing. getBilling may create a billing
     * object just to destroy it.
     */
    public void onDestroy()
    {
        Billing billing = getBilling();

        if( Common.m_maintenance_dialog != null) Common.m_maintenance_dialog.dismiss();
        if( Common.m_normal_dialog != null) Common.m_normal_dialog.dismiss();

        if(billing != null)
        {
            billing.onDestroy();
        }
    }

    /**
     * Reports availability through the listener without starting an update.
     */
    public void checkUpdate(@Nullable UpdateAvailabilityListener listener)
    {
        updateApp(listener, false);
    }

    /**
     * Starts the IMMEDIATE flow if an update is found, with no callback.
     */
    public void requestUpdate()
    {
        updateApp(null, true);
    }

    /**
     * Logs a purchase to Firebase only when the config flag is "Y". Errors are caught and logged.
     */
    public void SetInappEventForFirebase(Context context, double unitprice, String strCurCode, String strOrderId) {
        if (m_config_data == null) return;
        if (m_config_data.app_info == null) return;

        if (Objects.equals(m_config_data.app_info.app_firebase_event, "Y")) {
            try {
                Log.d(TAG, "SetInappEventForFirebase-" + unitprice + "/" + strCurCode);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // 구매 이벤트 파라미터
                Bundle params = new Bundle();

                // 이벤트 요소 추가
                params.putString(FirebaseAnalytics.Param.CURRENCY, strCurCode);
                params.putDouble(FirebaseAnalytics.Param.VALUE, unitprice);        // price
                params.putString("order_id", strOrderId);

                // 이벤트 전송
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
            } catch (Exception e) {
                Log.e("FirebaseAnalytics", "Failed to log purchase event", e);
            }
        }
    }

    /**
     * Tracks the config's in-app event with revenue and the transaction id as order id, attaching
     * the sign-in parameters from CreateAdjustEvent.
     */
    public void SetInappEventForAdjust(double unitPrice, String strCurCode, String strTxId)
    {
        if (m_config_data == null || m_config_data.app_info == null)
            return;

        if(m_config_data.app_info.app_adjust_inapp_event != null && !m_config_data.app_info.app_adjust_inapp_event.isEmpty())
        {
            Log.d(TAG, "RecordAdjustInapp-" + unitPrice+"/"+strCurCode);

            AdjustEvent adjustEvent = CreateAdjustEvent(m_config_data.app_info.app_adjust_inapp_event);
            adjustEvent.setRevenue(unitPrice, strCurCode);
            adjustEvent.setOrderId(strTxId);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Logs the purchase to Meta only when the config flag is "Y".
     */
    public void SetInappEventForMeta(Context context, double unitPrice, String strCurCode)
    {
        if (m_config_data == null || m_config_data.app_info == null)
            return;

        if(Objects.equals(m_config_data.app_info.app_meta_event, "Y"))
        {
            try {
                Log.d(TAG, "SetInappEventForMeta-" + unitPrice + "/" + strCurCode);
                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                BigDecimal amount = BigDecimal.valueOf(unitPrice);
                // Currency.getInstance throws on an unknown code; the catch below logs it and
                // skips the event.
                Currency currency = Currency.getInstance(strCurCode); // 예: "USD", "KRW"
                logger.logPurchase(amount, currency);
            } catch (Exception e) {
                Log.e("SetInappEventForMeta", "Failed to log purchase event", e);
            }
        }
    }

    /**
     * Tracks the config's launch event. onSignInComplete calls it, so the event carries the
     * account parameters.
     */
    public void SetSingInfoForAdjust()
    {
        if (m_config_data == null)
            return;

        if(m_config_data.app_info.app_adjust_launch_event != null && !m_config_data.app_info.app_adjust_launch_event.isEmpty())
        {
            AdjustEvent adjustEvent = CreateAdjustEvent(m_config_data.app_info.app_adjust_launch_event);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Requests review info and launches the review flow on m_activity. Failures and the flow
     * result are ignored.
     */
    public void requestReview()
    {
        ReviewManager manager = ReviewManagerFactory.create(m_activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(m_activity, reviewInfo);
                flow.addOnCompleteListener(reviewTask -> {
                });
            }
        });
    }

    /**
     * Shares text alone, or text with an image copied into the app cache. The FileProvider
     * authority is the package name plus ".fileprovider", so the manifest must declare that
     * provider. If the copy fails, nothing is shared. The image type is always image/png.
     */
    public void shareScreenshot(String strMessage, String strImagePath)
    {
        boolean bIncludeImage = false;
        if(strImagePath != null && !strImagePath.isEmpty())
        {
            bIncludeImage = true;
        }

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, strMessage);

        if(bIncludeImage)
        {
            File imageFile = copyFileToCache(strImagePath);
            if(imageFile == null) return;
            Uri screenshot_uri = FileProvider.getUriForFile(m_activity.getApplicationContext(), m_activity.getApplicationContext().getPackageName() + ".fileprovider", imageFile);
            // 이미지 공유 처리 로직
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshot_uri);
            // 이미지 URI에 대한 권한을 부여해야 합니다.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData as well lets the read grant flag carry it through the
            // chooser.
            ClipData clip = ClipData.newRawUri(strMessage, screenshot_uri);
            sendIntent.setClipData(clip);
        }
        else
        {
            // 텍스트 공유 처리 로직
            sendIntent.setType("text/plain");
        }

        m_activity.startActivity(Intent.createChooser(sendIntent, strMessage));
    }

    // 파일을 캐시 저장소로 복사하는 메서드
    private File copyFileToCache(String screenshotPath) {
        // Copies keep the original file name in cache/screenshots, so sharing a file with the same
        // name again overwrites the previous copy.
        File cacheDir = new File(m_activity.getCacheDir(), "screenshots");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        File originalFile = new File(screenshotPath);
        // 원본 파일 이름을 추출하여 사용합니다.
        String originalFileName = originalFile.getName();
        File destinationFile = new File(cacheDir, originalFileName); // 원본 파일과 같은 이름 사용

        try {
            copyFile(originalFile, destinationFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return destinationFile;
    }

    // 파일 복사 로직
    private void copyFile(File source, File destination) throws IOException {
        // Copies in 1 KB chunks until read returns -1. try-with-resources closes both streams even
        // when a read or write fails.
        try (FileInputStream inStream = new FileInputStream(source);
             FileOutputStream outStream = new FileOutputStream(destination)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        }
    }

    public void runOnUiThread(Runnable runnable)
    {
        // m_handler is created in updateActivity, so this must not be called before init or
        // updateActivity.
        m_handler.post(runnable);
    }

    public boolean isSignIn()
    {
        // Signed-in state is only whether a sign-in result is held; signOut clears it.
        return m_SignInfo != null;
    }

    public PlayerInfo getPlyerInfo()
    {
        return m_playerInfo;
    }

    /**
     * Only the ONE store needs extra setup here. Its public key comes from the loaded config, and
     * getBilling has already created BillingOne.
     */
    private void initBillingByType() {
        Billing.StoreType type = getStoreType();
        switch (type) {
            case GOOGLE:
                Log.d(TAG, "GoogleBilling Started..");
                break;

            case ONE:
                Log.d(TAG, "OneStoreBilling Started..");
                ((BillingOne) m_billing_one).setPublicKey(m_config_data.app_info.app_one_publickey);
                break;

            case MYCARD:
                Log.d(TAG, "MyCard Billing Started..");
                break;

            case HUAWEI:
                Log.d(TAG, "Huawei Billing Started..");
                break;

            case CROSS:
                Log.d(TAG, "Cross Billing Started..");
                break;

            default:
                break;
        }
    }

    //타입이 HUAWEI일 때만 호출하도록
    private void initHuaweiIfNeeded(Activity activity) {
        if (getStoreType() != Billing.StoreType.HUAWEI) return;
        try {
            Class<?> clazz = Class.forName("net.quadetec.huawei.HuaweiService");
            Object instance = clazz.getMethod("getInstance").invoke(null);
            clazz.getMethod("InitHuawei", Activity.class).invoke(instance, activity);

            // 리스너 프록시로 콜백 설정
            Class<?> listenerClass = Class.forName("net.quadetec.huawei.HuaweiService$HuaweiGameServiceListener");
            Object proxy = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{ listenerClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if ("onAntiAddictionExit".equals(name)) {
                                if (m_DevBaseListener != null)
                                    m_DevBaseListener.onInitFailure("ERROR_HUAWEI_ANTI_ADDICTION_EXIT", "ERROR_ANTI_ADDICTION_EXIT");
                            } else if ("onRejected".equals(name)) {
                                if (m_DevBaseListener != null)
                                    m_DevBaseListener.onInitFailure("ERROR_HUAWEI_REJECTED", "ERROR_HUAWEI_REJECTED");
                            }
                            return null;
                        }
                    }
            );

            // setGameServiceListener is invoked as a static method, with a null target, unlike
            // InitHuawei, which is invoked on the instance.
            clazz.getMethod("setGameServiceListener", listenerClass).invoke(null, proxy);

            Log.d(TAG, "Huawei init success by reflection");
        } catch (Throwable t) {
            Log.w(TAG, "Huawei unavailable or init failed", t);
        }
    }

    /**
     * Forwards activity results to the Huawei service by reflection and skips them quietly when it
     * is unavailable.
     */
    private void onHuaweiActivityResultIfNeeded(int requestCode, int resultCode, Intent data) {
        if (getStoreType() != Billing.StoreType.HUAWEI) return;
        try {
            Class<?> clazz = Class.forName("net.quadetec.huawei.HuaweiService");
            Object instance = clazz.getMethod("getInstance").invoke(null);

            clazz.getMethod("onActivityResult",
                    int.class, int.class, Intent.class
            ).invoke(instance, requestCode, resultCode, data);
        } catch (Throwable t) {
            Log.w(TAG, "Huawei onActivityResult skipped", t);
        }
    }

    /**
     * Replaces the default config with the server's and marks the SDK initialized before the UI
     * work is posted. The host's init listener therefore sees isInit true, and the launching
     * intent is replayed as a deep link after onInitSuccess.
     */
    private void onLoadConfigComplete(ConfigData data)
    {
        m_bInitSDK = true;
        m_config_data = data;

        Common.m_baseAppName = m_config_data.app_info.app_name;

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                m_DevBaseListener.onInitSuccess();

                // 결제 코드를 아직 받지 못했으면 설정의 결제 코드 전달
                Billing billing = getBilling();
                // Makes sure the host receives some payment code list, from the config, when
                // billing is absent or has not yet delivered its own.
                if(billing == null || !billing.IsCodeReceived())
                {
                    m_DevBaseListener.onBillingPaymentCodeList(m_config_data.payment_code);
                }

                Log.d(TAG, "StoreType: " + getStoreTypeString());
                Intent intent = m_activity.getIntent();
                onDeepLink(intent);
            }
        });
    }

    private void onLoadConfigFailure(String errorCode, String errorMessage)
    {
        // Forwards the server error to the host; m_DevBaseListener must be set, which init does.
        m_DevBaseListener.onInitFailure(errorCode, errorMessage);
        Log.e(TAG, "onLoadConfigFailure" + errorMessage);
    }

    /**
     * Keeps the newest activity for UI calls, but resources and the handler come from the
     * application context. A null activity is ignored so earlier state stays in place.
     */
    public void updateActivity(Activity activity)
    {
        if (activity == null) {
            Log.e(TAG, "updateActivity : Activity is null");
            return;
        }
        Log.e(TAG, "updateActivity!");
        m_activity = activity;
        m_context = activity.getApplicationContext();
        m_resources = m_context.getResources();
        m_handler = new Handler(m_context.getMainLooper());
    }

    //-------------------------------------------------------------------------------------
    // SERVER COMMUNICATION -----------------------------------------------------------------------
    //-------------------------------------------------------------------------------------
    private int parseIntOrDefault(String str, int defaultValue) {
        // Any parse failure, including null or "", returns the default; for example, "abc" with
        // default 600 gives 600.
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            Log.e(TAG, "Invalid int value: " + str + ", use default: " + defaultValue, e);
            return defaultValue;
        }
    }

    private long parseLongOrDefault(String str, long defaultValue) {
        // Same fallback as the int version; sendTracking uses it with default 0, so "12.5" becomes
        // 0.
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            Log.e(TAG, "Invalid long value: " + str + ", use default: " + defaultValue, e);
            return defaultValue;
        }
    }

    private int safeParsePushId(String pushId) {
        // "12" gives 12. A non-numeric ID gives its hashCode, and null gives 0, because parseInt
        // throws NumberFormatException on null.
        try {
            return Integer.parseInt(pushId);
        } catch (Exception e) {
            Log.e(TAG, "Invalid push id: " + pushId + ", use hash fallback", e);
            return pushId == null ? 0 : pushId.hashCode();
        }
    }

    // 스토어 타입 반환
    public Billing.StoreType getStoreType() {
        // Case-insensitive match on the store string; "Google" gives GOOGLE, and any unknown or
        // empty value gives None.
        Billing.StoreType eStoreType = Billing.StoreType.None; // default: None
        String strStoreType = getStoreTypeString().toLowerCase();
        Log.d(TAG,"storeString"+strStoreType);
        switch (strStoreType) {
            case "google":
                eStoreType = Billing.StoreType.GOOGLE;
                break;
            case "one":
                eStoreType = Billing.StoreType.ONE;
                break;
            case "mycard":
                eStoreType = Billing.StoreType.MYCARD;
                break;
            case "huawei":
                eStoreType = Billing.StoreType.HUAWEI;
                break;
            case "cross":
                eStoreType = Billing.StoreType.CROSS;
                break;
        }
        return eStoreType;
    }

    //크로스 결제용 currentGameUserId
    public String getPlayerIdForCross() {
        // Player id recorded by getCrossBilling for cross payments.
        return m_PlayerIdForCross;
    }

    public void setPlayerIdForCross(String playerId) { m_PlayerIdForCross = playerId; }

    //config 정보 로딩
    private void LoadConfig()
    {
        // The config request is the only one here sent as a plain packet without SecurePacking,
        // since no sign-in exists yet.
        Internet.getMainInstance().getContents(Internet.Packet("config"), new Internet.InternetListener()
                {
                    @Override
                    public <T> void onLoadSuccess( T result)
                    {
                        // The result is cast to ConfigData, the class passed as the response type.
                        onLoadConfigComplete((ConfigData)result);
                    }

                    @Override
                    public void onLoadFail(String errorCode, String errorMessage)
                    {
                        onLoadConfigFailure(errorCode, errorMessage);
                    }
                }
                , ConfigData.class, true);
    }

    //하트비트 전송
    private void SendHeartBit()
    {
        //유저정보 없음
        if(isSignIn() == false)
        {
            Log.e(TAG, "SendHeartBit::Not_Sign_In");
            CheckHeartBit(60*10);
             return;
        }

        String strDetection = "";
        //mode
        if(RootDetection.isDeviceRooted() == true)
        {
            strDetection = RootDetection.getDetailString();
        }

        List<String> list = Arrays.asList("m_strMode", "m_strExtra", "m_strAppID", "m_nAccountSID", "m_nMemberSID");
        Internet.getMainInstance().getContents(Internet.SecurePacking(Internet.Packet("heartbit")
                .add("m_strMode", "NORMAL")
                .add("m_strExtra", "")
                .add("m_strCheckDetails", strDetection), list), new Internet.InternetListener()
        {
            @Override
            public <T> void onLoadSuccess( T result )
            {
                HeartBitResultData returnPacket = (HeartBitResultData)result;
                // NEXT_TIMER "30" schedules the next heartbeat in 30 seconds; a missing or
                // non-numeric value gives 600 seconds.
                CheckHeartBit(parseIntOrDefault(returnPacket.NEXT_TIMER, 600));
                // Only the exact mode "BLOCK" shows the maintenance message.
                if(returnPacket.MAINTENANCE_MODE.equals("BLOCK"))
                    Common.showMaintenanceMessage(returnPacket.MAINTENANCE_DATA);

                Log.d(TAG, "HeartBit:onLoadSuccess! -" + returnPacket.NEXT_TIMER);
            }

            @Override
            public void onLoadFail(String errorCode, String errorMessage)
            {
                Log.d(TAG, "HeartBit:Send Failed:" + errorMessage);
                CheckHeartBit(60*10); //fail 10min
            }
        }, HeartBitResultData.class, false);
    }

    //푸시키 전송
    public void UpdatePushKey()
    {
        // Sends whatever token is cached; if it is still empty, UpdateAccountData may drop it.
        Log.d(TAG, "UpdatePushKey");
        UpdateAccountData("pushkey_aos", m_strPushKey, null);
    }

    /**
     * Writes one account field on the server. It returns without calling the callback when signed
     * out. Once any request has started, empty values are dropped, so an empty push key is sent at
     * most until the first request starts. A failure clears the flag so the next attempt can go
     * through. Only success calls the callback.
     */
    public void UpdateAccountData(String strFieldID, String strValue, @Nullable DevbaseSimpleCallback callback)
    {
        if(isSignIn() == false)
        {
            Log.e(TAG, "UpdateAccountData::Not_Sign_In");
            return;
        }

        if(m_bSendPushKey == true)
        {
            if(strValue.isEmpty())
            {
                Log.e(TAG, "UpdateAccountData::Send Already");
                return;
            }
        }

        // Set before the request completes, so a second empty-value call arriving meanwhile is
        // dropped.
        m_bSendPushKey = true;
        List<String> list = Arrays.asList("m_strFieldID", "m_strData", "m_strAppID", "m_nAccountSID", "m_nMemberSID");
        Internet.getMainInstance().getContents(Internet.SecurePacking(Internet.Packet("updateaccountdata")
                .add("m_strFieldID", strFieldID)
                .add("m_strData", strValue)
                , list), new Internet.InternetListener()
        {
            @Override
            public <T> void onLoadSuccess( T result )
            {
                m_bSendPushKey = true;
                Log.d(TAG, "Send Complete!");
                try {
                    Log.d(TAG, result.toString());
                    // A response of another type raises ClassCastException, which is logged
                    // without calling the callback.
                    DevBase.UpdateAccountResultData returnPacket = (DevBase.UpdateAccountResultData)result;
                    printFields(returnPacket);
                    if(callback != null)
                    {
                        callback.onComplete(returnPacket.cnt, returnPacket.extra);
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onLoadFail(String errorCode, String errorMessage)
            {
                m_bSendPushKey = false;
                Log.d(TAG, "Send Failed:" + errorMessage);
            }
        }, UpdateAccountResultData.class, true);
    }

    /**
     * Only logs; the listener is never called.
     */
    public void showAchievements(@Nullable DevbaseSimpleListener listener)
    {
        Log.d(TAG, "GPGS (Google Play Games Services) is no longer supported because it is no longer a mandatory implementation requirement by Google!");
    }

    /**
     * Only logs; nothing is unlocked and the listener is never called.
     */
    public void unlockAchievements(String am_code, @Nullable DevbaseSimpleListener listener)
    {
        Log.d(TAG, "GPGS (Google Play Games Services) is no longer supported because it is no longer a mandatory implementation requirement by Google.");
    }

    //설정 변경
    public void changeSettings(String mode, String value, String extra, @Nullable DevBase.DevbaseSimpleListener listener)
    {
        // Fails fast with ERROR_CANCEL when signed out, so callers such as setPushState still get
        // their completion.
        if(m_SignInfo == null)
        {
            if(listener != null) listener.onFail("ERROR_CANCEL", "SignInfo is null!");
            return;
        }

        List<String> list = Arrays.asList("m_strMode", "m_strValue", "m_strExtra", "m_strAppID", "m_nAccountSID", "m_nMemberSID", "m_nPlayerSID", "m_strGUID");
        Internet.getMainInstance().getContents(Internet.SecurePacking(Internet.Packet("changesettings")
                .add("m_strMode", mode)
                .add("m_strValue", value)
                .add("m_strExtra", extra)
                , list), new Internet.InternetListener()
        {
            @Override
            public <T> void onLoadSuccess( T result )
            {
                ChangeSettingsResultData returnPacket = (ChangeSettingsResultData)result;

                Log.d(TAG, "changeSettings:onLoadSuccess! -" + returnPacket.RESULT_MESSAGE);
                if(listener != null) listener.onSuccess();
            }

            @Override
            public void onLoadFail(String errorCode, String errorMessage)
            {
                if(listener != null) listener.onFail(errorCode, errorMessage);
                Log.d(TAG, "changeSettings:Send Failed:" + errorCode + "/" + errorMessage);
            }
        }, ChangeSettingsResultData.class, false);

        Log.d(TAG, "call changeSettings!");
    }

    /**
     * Adds every item as a string callback parameter, ignoring isNumber, on top of the sign-in
     * parameters from CreateAdjustEvent. It needs the config to be loaded.
     */
    public void SendTrackingForAdjust(String eventToken, List<TrackingData> trackingDataList)
    {
        if(!isInit())
        {
            Log.e(TAG, "ERROR_NOT_INIT!!");
            return;
        }

        AdjustEvent event = CreateAdjustEvent(eventToken);
        for(TrackingData data : trackingDataList)
        {
            event.addCallbackParameter(data.name, data.data);
        }

        Adjust.trackEvent(event);
    }

    /**
     * Builds a Firebase event: items flagged "Y" become longs, with unparseable text becoming 0,
     * and the rest are strings. It needs the config to be loaded, and the analytics instance comes
     * from init.
     */
    public void sendTracking(String eventName, List<TrackingData> trackingDataList)
    {
        if(!isInit())
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return;
        }

        Bundle params = new Bundle();
        for(TrackingData data : trackingDataList)
        {
            if (data.isNumber.equals("Y"))
            {
                long value = parseLongOrDefault(data.data, 0);  // 데이터 타입을 문자열로 가정
                params.putLong(data.name, value);
            } else {
                params.putString(data.name, data.data);
            }
        }

        if (m_firebaseAnalytics != null) {
            m_firebaseAnalytics.logEvent(eventName, params);
        }
    }

    //크래시 리포트 전송 (최대 3회)
    public void sendCrashReport(String strLog, DevBase.DevbaseSimpleListener listener)
    {
        if(!isInit())
        {
            Log.e(TAG, "ERROR_NOT_INIT!");
            return;
        }

        // The count rises before sending, so failed attempts count too: three calls send, and from
        // the fourth on, nothing is sent and the listener is not called.
        if(m_nCrashCnt > 2) //장애 수 확인 및 전송 처리
        {
            return;
        }
        m_nCrashCnt++;

        List<String> list = Arrays.asList("m_nErrorLevel", "m_strReport", "m_strVersion", "m_strAppID", "m_nAccountSID", "m_nMemberSID");
        Internet.getMainInstance().getContents(Internet.SecurePacking(Internet.Packet("crashreport")
                .add("m_strReport", strLog)
                .add("m_nErrorLevel", "2")
                , list), new Internet.InternetListener()
        {
            @Override
            public <T> void onLoadSuccess( T result )
            {
                if(listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onLoadFail(String errorCode, String errorMessage)
            {
                if(listener != null)
                    listener.onFail(errorCode, errorMessage);
            }
        }, BillingBase.Billing_ConsumeResult.class, false);
    }

    /**
     * Sends the unregister request without checking sign-in here. On success, a guest account gets
     * its GUEST_ID reset, the listener is told, and the current sign-in is cleared.
     */
    public void UnRegister(DevBase.DevbaseSimpleListener listener)
    {
        List<String> list = Arrays.asList("m_strUnregistKey", "m_strAppID", "m_nAccountSID", "m_nMemberSID");
        Internet.getMainInstance().getContents(Internet.SecurePacking(Internet.Packet("unregist")
                .add("m_strUnregistKey", "#UNREGIST")
                , list), new Internet.InternetListener()
        {
            @Override
            public <T> void onLoadSuccess( T result )
            {
                if (isSignIn() && m_SignInfo.sign_type == Sign.SignType.GUEST) {
                    // 게스트 계정인 경우 GUEST_ID 값을 “#CREATE#” 값으로 저장해야 함
                    Common.SavePreferenceData("GUEST_ID", "#CREATE#");
                }

                if(listener != null)
                    listener.onSuccess();

               signOut();
            }

            @Override
            public void onLoadFail(String errorCode, String errorMessage)
            {
                if(listener != null)
                    listener.onFail(errorCode, errorMessage);
            }
        }, UnRegisterResult.class, true);
    }

    /**
     * The saved setting is checked first and reports "off". On API 26 and later, the system switch
     * is checked next and reports "disable". Everything else reports "on". m_context must be set.
     */
    public void checkPushNotification(DevBase.PushStateCallback callback) {
        if(!getPushState())
        {
            callback.onResult("off");
            return;
        }

        // SDK 버전 26 이상일 경우 알림 활성화 여부 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (!notificationManager.areNotificationsEnabled()) {
                callback.onResult("disable");
                return;
            }
        }

        callback.onResult("on");
    }

}
