/*
 * Sends form-encoded POST requests through OkHttp and delivers results to an InternetListener. The
 * builder overload of getContents appends app, sign-in, version, OS, server, language and store
 * fields, then posts to m_url. The URL overload wraps a Callback that returns raw text or decodes
 * JSON into a BasePacket subclass, sending a non-empty ERROR_CODE to onLoadFail. For retryable
 * calls, getInternetData saves the last URL, body and callback; failures re-send them after 250 ms
 * until a limit, then report failure or show a retry dialog. The saved request and retry counter
 * belong to the instance, so a second retryable request on the same instance replaces the saved
 * one.
 */
package net.quadetec.devbase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Internet {
    private static Internet Instance;
    private String m_url = "";

    /**
     * Written only when bSaveInfo is true and read by retryInternetData, which re-sends the same
     * body.
     */
    private String m_lastURL = "";
    private RequestBody m_lastBody = null;
    private Callback m_lastCallback = null;

    private void retryInternetData(){
        // Saves again, so a failed retry still repeats this same request.
        getInternetData(m_lastURL, m_lastBody, m_lastCallback, true);
    }

    /**
     * Classes passed as tClass must extend this for the cast in onResponse; a non-empty ERROR_CODE
     * marks a server-side failure.
     */
    public static class BasePacket {
        public String ERROR_CODE = "";
        public String ERROR_DESC = "";
    }

    private void showRetryAlert(){
        // A value of "NO" in any case turns off the dialog, and the failure is only logged.
        if("NO".equalsIgnoreCase(Common.getString(R.string.devbase_force_internet))){
            Log.d(TAG, "## Internet connection failed. but ignore.\n");

            return;
        }
        Log.e(TAG, "retry:"+m_lastURL);
        // With the OK type only the OK button exists, and it re-sends the saved request.
        Common.ShowMessageBox(Common.getString(R.string.ids_connection_disconnected), new Common.MessageBoxListener() {
            @Override
            public void onOK() {
                Internet.this.retryInternetData();
            }

            @Override
            public void onCancel() {

            }
        }, Common.MESSAGEBOX_TYPE.OK);
    }
    /**
     * Counts consecutive failures; getContents and every response reset it to 0.
     */
    private int m_retry_count = 0;

    public static FormBody.Builder Packet(String type){
        return new FormBody.Builder().add("type", type);
    }

    public static FormBody.Builder SecurePacking(FormBody.Builder body, List<String> hashKeys){
        FormBody built_body;
        FormBody.Builder builder = body;
        StringBuilder security_string = new StringBuilder();
        Log.d(TAG, "SecurePacking");
        // The fields go onto the caller's own builder.
        builder = builder.add("m_strAppID", Common.getString(R.string.devbase_app_id))
                .add("m_strAccesskey", Common.getString(R.string.devbase_accesskey));

        // Version, language and OS are added only for a signed-in user in this path.
        if(DevBase.getInstance().isSignIn()){
            builder.add("m_nMemberSID", DevBase.getInstance().m_SignInfo.member_sid);
            builder.add("m_nAccountSID", DevBase.getInstance().m_SignInfo.account_sid);

            builder.add("m_strvr_", String.valueOf(Common.GetVersionCode()));
            builder.add("m_strlc_", Common.GetLanguage());
            builder.add("m_stros_","a");
        }

        built_body = builder.build();

        // Joins the values of fields named in hashKeys, in hashKeys order; e.g. keys ["b","a"]
        // with a=1, b=2 give "21". A repeated field name adds each of its values, and an absent
        // name adds nothing.
        int body_size = built_body.size();
        for (String key : hashKeys) {
            for (int i = 0; i < body_size; i++) {
                if (built_body.name(i).equals(key)) {
                    security_string.append(built_body.value(i));
                }
            }
        }

        // The hash field is added after the values are read, so it is not part of its own input.
        builder.add("m_strHash", Common.md5("DEVBASE!!"+security_string+"@@ESABVED"));

        return builder;
    }

    /**
     * Returns the first match; an absent key and an empty value both give "".
     */
    public static String getValueFromBody(FormBody body, String key){
        for(int i=0;i<body.size(); ++i) {
            if(body.name(i).equals(key)){
                return body.value(i);
            }
        }
        return "";
    }

    /**
     * Each getMainInstance call builds a new instance on DevBase.SERVER_URL, so retry state is not
     * shared between instances.
     */
    Internet(){
        setURL(DevBase.SERVER_URL);
    }
    public static Internet getMainInstance() {
        return new Internet();
    }

    static final String TAG = "DEVBASE:Internet:";

    public interface InternetListener {
        <T> void onLoadSuccess(T data);
        void onLoadFail(String code,String desc);
    }

    /**
     * The listener is called from OkHttp's callback thread, not the UI thread.
     */
    public <T> void getContents(String url, RequestBody body, final InternetListener internetListener, Class<T> tClass, boolean bRetryAble){
        m_retry_count = 0;

        getInternetData(url, body, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, "getInternetDataFailed",e);

                if(bRetryAble){
                    // Retryable failures wait 250 ms on a Timer before acting.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel(); // one task per timer: its thread ends after this run
                            m_retry_count += 1;
                            //10번이상 실패한경우
                            if(m_retry_count > 10){
                                m_retry_count = 0;
                                // With no listener, giving up reports nothing.
                                if(internetListener!=null){
                                    //망취소 설정이면.
                                    if("NO".equalsIgnoreCase(Common.getString(R.string.devbase_force_internet))){
                                        internetListener.onLoadFail("ERROR_INTERNET_FAIL", Common.getString(R.string.ids_connection_disconnected)+"("+e.getMessage()+")");
                                        return;
                                    }

                                    // An UnknownHostException is reported to the listener; other
                                    // I/O failures show the retry dialog, whose OK starts again
                                    // from a count of 0.
                                    if(!(e instanceof UnknownHostException)) {
                                        showRetryAlert();
                                    } else {
                                        internetListener.onLoadFail("ERROR_INTERNET_FAIL", Common.getString(R.string.ids_connection_disconnected)+"("+e.getMessage()+")");
                                    }
                                }
                            }
                            //재시도
                            else{
                                retryInternetData();
                            }

                        }
                    };
                    timer.schedule(task, 250);
                }else {
                    // A non-retryable failure is reported once as "FAIL".
                    if (internetListener != null) {
                        internetListener.onLoadFail("FAIL", "FAIL");
                    }
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                m_retry_count = 0;

                if(response.body()==null){
                    Log.e(TAG, "DEVBASE RESPONSE IS NULL!");
                    internetListener.onLoadFail("FAIL","FAIL");
                    return;
                }
                // string() reads the whole body, and an OkHttp body can only be read once.
                String msg = response.body().string();
                Log.d(TAG, "internetdata::"+msg.length()+" chars");

                Gson gson;

                // Asking for String.class skips JSON and delivers the raw text.
                if(tClass==String.class) {
                    if (internetListener != null) {
                        internetListener.onLoadSuccess(msg);
                    }
                }else {
                    gson = new GsonBuilder().create();
                    BasePacket result_packet=null;
                    try {
                        result_packet = (BasePacket) gson.fromJson(msg, tClass);
                    }catch(JsonSyntaxException e){
                        // For malformed JSON, a non-retryable call reports "FAIL". A retryable one
                        // shows the retry alert and sends the raw text as a crash report.
                        if(!bRetryAble) {
                            internetListener.onLoadFail("FAIL","FAIL");
                            return;
                        }
                        showRetryAlert();
                        //실패사항을 크래시로 남김
                        DevBase.getInstance().sendCrashReport(msg, null);
                        Log.e(TAG, "########################\nJsonSyntaxException : "+msg+"\n\n");
                        // Without forced internet there is no retry alert, so the caller hears of it here.
                        if("NO".equalsIgnoreCase(Common.getString(R.string.devbase_force_internet))) {
                            internetListener.onLoadFail("FAIL","FAIL");
                        }
                        return;
                    }

                    // Null when the body is empty, which is reported as "UNKOWN INTERNET ERROR".
                    if(result_packet!=null) {
                        // {"ERROR_CODE":"E1","ERROR_DESC":"x"} gives onLoadFail("E1","x"); a
                        // missing or empty code delivers the parsed object as success.
                        if(result_packet.ERROR_CODE!=null && !result_packet.ERROR_CODE.isEmpty()){
                            if(internetListener!=null) {
                                internetListener.onLoadFail(result_packet.ERROR_CODE,result_packet.ERROR_DESC);
                            }
                        }else {
                            if (internetListener != null) {
                                internetListener.onLoadSuccess(result_packet);
                            }
                        }
                        Log.d(TAG, "########################\nResponse OK");
                    }else {
                        Log.d(TAG, "########################\nInvalid Response ="+msg);
                        if(internetListener!=null) internetListener.onLoadFail("UNKOWN INTERNET ERROR", "NULL");
                    }
                }
            }
        },bRetryAble);
    }

    public <T> void getContents(FormBody.Builder body, InternetListener internetListener, Class<T> t_class, boolean bRetryAble){
        FormBody.Builder builder = body;

        // Unlike SecurePacking, no hash is added. Version, OS, server ID, language and store are
        // always sent, while member and account IDs are sent only when signed in.
        builder = builder.add("m_strAppID", Common.getString(R.string.devbase_app_id))
                .add("m_strAccesskey", Common.getString(R.string.devbase_accesskey));

        if(DevBase.getInstance().isSignIn()) {
            builder.add("m_nMemberSID", DevBase.getInstance().m_SignInfo.member_sid);
            builder.add("m_nAccountSID", DevBase.getInstance().m_SignInfo.account_sid);
        }

        builder.add("m_strvr_", String.valueOf(Common.GetVersionCode()));
        builder.add("m_stros_", "a");
        builder.add("m_svid_", DevBase.getInstance().getPlyerInfo().serverid);
        builder.add("m_strlc_", Common.GetLanguage());
        builder.add("m_strstore_", DevBase.getInstance().getStoreTypeString());


        FormBody form = builder.build();
        Log.d(TAG, "GetContents:"+m_url);
        getContents(m_url, form, internetListener, t_class, bRetryAble);
    }

    /**
     * Returns this so calls can be chained.
     */
    public Internet setURL(String url){
        m_url = url;
        return this;
    }

    /**
     * With bSaveInfo true, this becomes the request that retryInternetData repeats.
     */
    public void getInternetData(final String url, final RequestBody inBody, final Callback callback, final boolean bSaveInfo){
        if(bSaveInfo){
            m_lastURL = url;
            m_lastBody= inBody;
            m_lastCallback = callback;
        }

        OkHttpClient client = new OkHttpClient();
        RequestBody usedBody = inBody;

        // A null body is replaced by an empty form, so the request is still a POST.
        if(inBody==null){
            usedBody = new FormBody.Builder().build();
        }

        Request request = new Request.Builder()
                .url(url)
                .post(usedBody)
                .build();

        // enqueue returns at once; the callback runs later on an OkHttp thread.
        client.newCall(request).enqueue(callback);
    }
}
