/*
 * Holds the state and server round trips shared by the store backends, which set m_storeType and
 * override the purchase entry points. setPaymentCodeList installs the product table that
 * getPaymentCode, getVendorSkuByDevbaseSku and isBillingAvailable read. loadEnablePurchaseStatus
 * draws a new m_nGUID, which authWithServer and cancelPurchaseStatus send afterwards.
 * authWithServer posts either a START verification built from a BillingParam or an INVENTORY query
 * when the param is null. On the UI thread it replaces missing item arrays, reports to its
 * listener, then fires analytics events for each returned item found in the table. accept and
 * consumeWithServer share sendConsumeCommand and only log the outcome.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.FormBody;

public class BillingBase implements Billing {

    // Basic fields
    protected BillingEventListener m_BillingEventListener;
    /**
     * Both listener fields are replaced together by onBillingEvent. The event listener is
     * null-checked before isBillingAvailable reports a failure through it.
     */
    protected BillingSKUListener m_BillingSKUListener;

    /**
     * Holds the package_name of each PaymentCode, in the order given to setPaymentCodeList, which
     * rebuilds it on every call.
     */
    protected List<String> m_itemList = new ArrayList<>();
    protected List<QueryProductDetailsParams.Product> m_productList = new ArrayList<>();
    protected List<PaymentCode> m_paymentCodeList = new ArrayList<>();

    /**
     * Each subclass assigns this in its constructor. It goes out as a number string in every
     * authWithServer and enable_purchase request.
     */
    protected Billing.StoreType m_storeType = StoreType.None;
    /**
     * Stays null until init runs, so runOnUiThread must not be called before init.
     */
    protected Handler m_handler = null;

    protected Context m_context = null;
    protected Activity m_activity = null;
    protected boolean m_testMode = false;

    // Legacy fields
    protected boolean m_isPurchasing = false;
    protected boolean m_isCodeReceived = false;
    /**
     * Replaced with a random value by each loadEnablePurchaseStatus call. Until the first call it
     * is 0, and that 0 is what authWithServer and cancelPurchaseStatus send.
     */
    protected int m_nGUID = 0;

    /**
     * Sent verbatim as m_strCurrency in START requests and logged on every authWithServer call.
     */
    public String m_strPriceLocale = "";
    /**
     * Currency code attached to analytics events. An empty value makes authWithServer use "KRW"
     * instead.
     */
    public String m_strPriceLocaleCode = "";

    /**
     * Turns null into "" so every optional field still goes into the form as a string.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Builds a "billing" packet with the given mode, order id and type, and sends it through a new
     * Internet instance rather than the shared main one. Success and failure are only logged, so
     * callers receive no result.
     */
    private void sendConsumeCommand(String mode, String orderid, String consumeType) {
        Internet conn = new Internet();

        FormBody.Builder builder = Internet.Packet("billing")
                .add("m_strMode", mode)
                .add("m_strOrderID", orderid)
                .add("m_strType", consumeType);

        conn.getContents(builder, new Internet.InternetListener() {
            @Override
            public void onLoadFail(String code, String comment) {
                Log.d(TAG, "Consume Fail:" + comment);
            }

            @Override
            public <T> void onLoadSuccess(T result) {
                // The cast holds because Billing_ConsumeResult.class is passed as the response
                // type below.
                Billing_ConsumeResult resultData = (Billing_ConsumeResult) result;
                Log.d(TAG, "Consume Result:" + resultData.consume_cnt);
            }
        }, Billing_ConsumeResult.class, true);
    }

    @Override
    public boolean IsCodeReceived() {
        return m_isCodeReceived;
    }

    @Override
    public void accept(String orderid) {
        Log.d(TAG, "Start Accept:" + orderid);
        // Sends mode "ACCEPT" with the fixed type "manual". consumeWithServer sends "CONSUME" with
        // a type the caller chooses.
        sendConsumeCommand("ACCEPT", orderid, "manual");
    }

    protected void authWithServer(BillingAuthWithServerListener listener, BillingParam param) {
        // Defaults the target to DevBase.SERVER_URL.
        authWithServer(listener, param, DevBase.SERVER_URL);
    }

    // String url을 파라메터로 받는 메소드
    protected void authWithServer(final BillingAuthWithServerListener billingServerListener, final BillingParam param, String url) {
        // The url overload builds the form, points the shared main Internet instance at url, and
        // hands both callbacks to DevBase's UI thread. The listener therefore always runs on the
        // main thread, whichever outcome occurs.
        Log.d(TAG, "Send to Server : Billing : " + m_strPriceLocale);
        // 1. Pre process
        FormBody.Builder builder = Internet.Packet("billing")
                .add("m_strStoreType", m_storeType.toString());

        // A non-null param means a purchase is being verified. Null means an inventory query
        // carrying only store type and mode; BillingCross and BillingExternal use that form.
        if (param != null) {
            // 구매 진행 패킷
            Log.d(TAG, "Start Mode");

            // Every string field passes through safeString, so a null sku, receipt or player id is
            // sent as "". The member SID and m_nGUID go out as decimal text.
            builder.add("m_strSku", safeString(param.m_sku))
                    .add("m_strMode", "START")
                    .add("m_strReceipt", safeString(param.m_receipt))
                    .add("m_strOrderID", safeString(param.m_orderid))
                    .add("m_strPurchaseID", safeString(param.m_purchaseid))
                    .add("m_strSignature", safeString(param.m_signature))
                    .add("m_nMemberSID", Long.toString(param.m_memberSID))
                    .add("m_nServerID", safeString(DevBase.getInstance().getPlyerInfo().serverid))
                    .add("m_nUserID", safeString(DevBase.getInstance().getPlyerInfo().userid))
                    .add("m_nGUID", String.valueOf(m_nGUID))
                    .add("m_strCurrency", String.valueOf(m_strPriceLocale));

            Log.d(TAG, "CurrentPrice:" + m_strPriceLocale);
        } else {
            // inventory 체크 패킷
            Log.d(TAG, "Inventory Mode");
            builder.add("m_strMode", "INVENTORY");
        }

        // 2. Request process
        Internet conn = Internet.getMainInstance();
        conn.setURL(url)
            .getContents(builder, new Internet.InternetListener() {
                @Override
                public void onLoadFail(String code, String comment) {
                    Log.e(TAG, code + "..");

                    // Marshalled through DevBase.getInstance().runOnUiThread, not this class's
                    // m_handler, so this path works even if init was never called.
                    DevBase.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            billingServerListener.onLoadFail(code, comment);
                        }
                    });
                }

                @Override
                public <T> void onLoadSuccess(T result) {
                    // 검증결과를 가져옴
                    final BillingData data = (BillingData) result;

                    DevBase.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null arrays become empty ones so the listener and the loop below can
                            // iterate without null checks. The server message is logged only when
                            // it is non-empty.
                            if (data.item_list == null) {
                                if (data.message != null && !data.message.isEmpty()) {
                                    Log.w(TAG, "item_list is null. message: " + data.message);
                                }
                                data.item_list = new BillingItem[0];
                            }

                            if (data.subs_list == null)
                                data.subs_list = new BillingItem[0];

                            // The listener is notified before any analytics event fires, so
                            // analytics still run after whatever the listener does.
                            billingServerListener.onLoadSuccess(data);

                            // Each returned item is matched by sku against PaymentCode.code. Items
                            // with no table entry send no analytics event. price_number must be
                            // numeric text, because Double.parseDouble throws on "" or on words.
                            for (final BillingItem item : data.item_list) {
                                // SetInappEvent (Firebase, Meta, Adjust)
                                PaymentCode paymentCode = getPaymentCode(item.sku);
                                // For example, m_strPriceLocaleCode "" gives "KRW" and "USD" gives
                                // "USD".
                                String currency = "";
                                if (Objects.equals(m_strPriceLocaleCode, ""))
                                    currency = "KRW";
                                else
                                    currency = m_strPriceLocaleCode;

                                Log.d(TAG, "Currency is : " + currency);
                                if (paymentCode != null) {
                                    // Firebase and Adjust receive the order id along with value
                                    // and currency. Meta receives only value and currency.
                                    DevBase.getInstance().SetInappEventForFirebase(
                                            m_context,
                                            Double.parseDouble(paymentCode.price_number),
                                            currency,
                                            item.orderid
                                    );
                                    DevBase.getInstance().SetInappEventForMeta(
                                            m_context,
                                            Double.parseDouble(paymentCode.price_number),
                                            currency
                                    );
                                    DevBase.getInstance().SetInappEventForAdjust(
                                            Double.parseDouble(paymentCode.price_number),
                                            currency,
                                            item.orderid
                                    );
                                }
                            }
                        }
                    });
                }
            }, BillingData.class, true);
    }

    /**
     * Sends a secure-packed "settings" request in cancel_purchase mode, with the current m_nGUID
     * as its parameter. The names in arrSkip go to Internet.SecurePacking together with the
     * packet. The result status is only logged.
     */
    protected void cancelPurchaseStatus() {
        Internet conn = new Internet();
        List<String> arrSkip = Arrays.asList("m_nMemberSID",
                "m_strMode",
                "m_strParam",
                "m_strAuth_key",
                "m_nLoginTime",
                "m_strAppID",
                "m_nAccountSID");

        conn.getContents(Internet.SecurePacking(
                Internet.Packet("settings")
                        .add("m_strMode", "cancel_purchase")
                        .add("m_strParam", String.valueOf(m_nGUID)), arrSkip), new Internet.InternetListener() {
            @Override
            public void onLoadFail(String code, String comment) {
                Log.d(TAG, "Cancel Fail:" + comment + "/" + comment);
            }

            @Override
            public <T> void onLoadSuccess(T result) {
                EnablePurchase_SettingsResult data = (EnablePurchase_SettingsResult) result;
                Log.d(TAG, "Cancel Result:" + data.status);
            }
        }, EnablePurchase_SettingsResult.class, true);
    }

    /**
     * Does nothing in this class. BillingCross and BillingExternal query inventory through their
     * own QueryInventory instead.
     */
    @Override
    public void checkInventory() {
    }

    protected void consumeWithServer(String orderid, String consumeType) {
        sendConsumeCommand("CONSUME", orderid, consumeType);
    }

    /**
     * Scans the table in order and returns the first entry whose code equals devbaseSku. It
     * returns null when none matches, so callers must null-check, as authWithServer does.
     */
    public PaymentCode getPaymentCode(String devbaseSku) {
        for (PaymentCode paymentCode : m_paymentCodeList) {
            Log.d(TAG, "PaymentCode : " + paymentCode.code + "==" + devbaseSku);
            if (paymentCode.code.equals(devbaseSku))
                return paymentCode;
        }
        return null;
    }

    /**
     * Uses the same scan as getPaymentCode but returns the vendor SKU, package_name. An unknown
     * sku gives "" rather than null.
     */
    public String getVendorSkuByDevbaseSku(String devbaseSku) {
        for (PaymentCode paymentCode : m_paymentCodeList) {
            Log.d(TAG, "PaymentCode : " + paymentCode.package_name);
            if (paymentCode.code.equals(devbaseSku))
                return paymentCode.package_name;
        }
        return "";
    }

    @Override
    public void init(Activity activity) {
        m_activity = activity;
        m_context = activity.getApplicationContext();
        m_handler = new Handler(m_context.getMainLooper());
    }

    /**
     * Checks sign-in first, then that the table is not empty. On either failure it clears
     * m_isPurchasing and reports code "-102" with a localized message, but only when an event
     * listener is set. Without a listener it just logs and returns false.
     */
    public boolean isBillingAvailable() {
        // Store 상태에 따른 개별 검사는 여기서 하지 않는다

        // 비로그인 체크
        if (DevBase.getInstance().isSignIn() == false) {
            Log.e(TAG, Common.getString(R.string.ids_not_login));
            if (m_BillingEventListener == null)
                return false;

            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-102", Common.getString(R.string.ids_not_login));
            return false;
        }

        // SKU가 등록되지 않음
        if (m_paymentCodeList.size() < 1) {
            Log.e(TAG, Common.getString(R.string.ids_not_init));
            if (m_BillingEventListener == null)
                return false;

            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-102", Common.getString(R.string.ids_not_init));
            return false;
        }

        return true;
    }

    protected void loadEnablePurchaseStatus(final String mode, final String itemcode, final EnablePurchaseListener listener) {
        // Math.random() lies in [0, 1), so the id lies in [0, 200000000); for example, 0.25 gives
        // 50000000.
        m_nGUID = (int) (Math.random() * 200000000);

        Internet conn = new Internet();
        List<String> arrSkip = Arrays.asList("m_nMemberSID",
                "m_strMode",
                "m_strParam",
                "m_strExtra1",
                "m_strExtra2",
                "m_strExtra3",
                "m_strExtra4",
                "m_strAuth_key",
                "m_nLoginTime",
                "m_strAppID",
                "m_nAccountSID");
        Log.d(TAG, "loadEnablePurchaseStatus :" + mode);
        // Extras 1 to 4 carry the item code, store type number, server id and the fresh m_nGUID.
        // The mode argument travels as m_strParam under the fixed mode enable_purchase.
        conn.getContents(Internet.SecurePacking(Internet.Packet("settings")
                .add("m_strMode", "enable_purchase")
                .add("m_strParam", mode)
                .add("m_strExtra1", itemcode)
                .add("m_strExtra2", m_storeType.toString())
                .add("m_strExtra3", safeString(DevBase.getInstance().getPlyerInfo().serverid))
                .add("m_strExtra4", String.valueOf(m_nGUID)), arrSkip), new Internet.InternetListener() {
            @Override
            public void onLoadFail(String code, String comment) {
                // On failure the user sees the server's comment before OnDisable is called. On
                // success onEnable receives the parsed result.
                Common.ShowMessageBox(comment);
                listener.OnDisable();
            }

            @Override
            public <T> void onLoadSuccess(T result) {
                EnablePurchase_SettingsResult data = (EnablePurchase_SettingsResult) result;
                listener.onEnable(data);
                Log.d(TAG, "Settings Result UUID:" + data.uuid);
            }
        }, EnablePurchase_SettingsResult.class, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 각 OS별 결제 처리 후 결과값을 받는 부분
    }

    @Override
    public void onBillingEvent(BillingEventListener eventListener, BillingSKUListener skuListener) {
        // Replaces both listeners. eventListener must not be null, because the log line calls
        // toString on it.
        m_BillingEventListener = eventListener;
        m_BillingSKUListener = skuListener;
        Log.d(TAG, "Set Billing Event" + m_BillingEventListener.toString());
    }

    @Override
    public void onDestroy() {
        // OS별로 다른 부분
    }

    @Override
    public void refreshPriceTable() {
        // 가격정보 가져오는 곳.
    }

    protected void runOnUiThread(Runnable action) {
        // Posts to the main-looper handler created in init, so the action runs later on the main
        // thread, never inline.
        m_handler.post(action);
    }

    /**
     * Empties the previously stored list object, then stores the caller's list itself, so later
     * changes to pcList show up here. A list passed in an earlier call is emptied by the next
     * call. A null pcList throws at size().
     */
    @Override
    public void setPaymentCodeList(List<PaymentCode> pcList) {
        // PaymentCode 테이블
        m_paymentCodeList.clear();
        m_itemList.clear();
        m_paymentCodeList = pcList;
        Log.d(TAG, "paymentCodeList size = " + pcList.size());
        for (PaymentCode paymentCode : pcList) {
            Log.d(TAG, paymentCode.package_name);
            m_itemList.add(paymentCode.package_name);
        }
    }

    @Override
    public void setTestMode(boolean isTestMode) {
        m_testMode = isTestMode;
    }

    /**
     * Writes each entry's package name, code, display name and display price to the log, and has
     * no other effect.
     */
    public void showPaymentCodeList() {
        // 현재 지원하는 상품 목록을 로그상에 보여줌
        for (PaymentCode paymentCode : m_paymentCodeList) {
            Log.d(TAG, "paymentCode.package_name :" + paymentCode.package_name + "\n"
                    + "paymentCode.code :" + paymentCode.code + "\n"
                    + "paymentCode.display_name :" + paymentCode.display_name + "\n"
                    + "paymentCode.display_price :" + paymentCode.display_price + "\n");
        }
    }

    @Override
    public void start(String itemid) {
        // 상품을 사는 클라이언트 측 시작 부분.
    }

    @Override
    public void start(String itemid, String developerPayload) {
        // 상품을 사는 클라이언트 측 시작 부분.
    }

    /**
     * authWithServer calls both methods on the UI thread.
     */
    interface BillingAuthWithServerListener {
        void onLoadFail(String code, String comment);
        void onLoadSuccess(BillingData data);
    }

    // EnablePuchaseListener
    interface EnablePurchaseListener {
        /**
         * Called from the Internet callbacks of loadEnablePurchaseStatus: onEnable with the parsed
         * settings result, OnDisable after the failure message box.
         */
        void onEnable(EnablePurchase_SettingsResult enable_purchase);
        void OnDisable();
    }

    // 변수들
    public static class BillingParam {
        /**
         * Fields default to "" and 0, so a partly filled param still produces a complete START
         * form.
         */
        public Billing.StoreType m_storetype = StoreType.None;
        public String m_sku = "";
        public String m_itemcode = "";
        public String m_receipt = "";
        public String m_signature = "";
        public String m_orderid = "";
        public String m_purchaseid = "";
        public long m_memberSID = 0;
    }

    public static class BillingItem {
        public String orderid = "";
        public String sku = "";
        public String token = "";
        public String timestamp = "";
        public String state = "";
        public String st_code = "";
        public String payload = "";
        public String expire_date = "";
        public String token_state = "";
    }

    /**
     * The two item arrays may arrive null from the server. authWithServer replaces them with empty
     * arrays before any listener sees them.
     */
    public static class BillingData extends Internet.BasePacket {
        public BillingItem[] item_list;
        public BillingItem[] subs_list;
        public String subs_pull_checked = "0";
        public String subs_pull_renewed = "0";
        public String message = "";
    }

    public static class EnablePurchase_SettingsResult extends Internet.BasePacket {
        public String mode = "";
        public String status = "";
        public String uuid = "";
    }

    public static class PaymentCode {

        /**
         * Every field starts as "", so an entry built here has no null fields until something
         * assigns one.
         */
        public PaymentCode() {
            this.code = "";
            this.package_name = "";
            this.price_dollar_ios = "";
            this.price_dollar_google = "";
            this.price_won = "";
            this.display_name = "";
            this.display_price = "";
            this.price_number = "";
            this.price_locale = "";
            this.price_localeValue = "";
            this.type = "";
        }

        public String code;
        public String package_name;
        public String price_dollar_ios;
        public String price_dollar_google;
        public String price_won;
        public String display_name;
        public String display_price;
        public String price_number;
        public String price_locale;
        public String price_localeValue;
        public String type;

        /**
         * Falls back to price_dollar_google when display_price is null or empty. For example,
         * display_price "" with price_dollar_google "0.99" returns "0.99".
         */
        public String getDisplayPrice() {
            if(display_price == null || Objects.equals(display_price, ""))
                return price_dollar_google;

            return display_price;
        }
    }

    public static class Billing_ConsumeResult extends Internet.BasePacket {
        public String consume_cnt = "0";
    }
}
