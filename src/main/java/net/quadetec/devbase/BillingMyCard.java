/*
 * Runs a purchase through ExternalBilling_MyCard in three stages. A server request returns an auth
 * code. The external flow is started with that code and the test-mode flag. Its JSON result is
 * Base64-encoded and verified with the server. start guards with isBillingAvailable,
 * m_isPurchasing and loadEnablePurchaseStatus before startWork begins the chain, and m_testMode
 * picks the development or production gateway for both server requests. onActivityResult hands
 * activity results to the external flow before BillingBase sees them.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.quadetec.billing.mycard.ExternalBilling_MyCard;

import org.json.JSONObject;

public class BillingMyCard extends BillingBase implements Billing {
    private ExternalBilling_MyCard m_externalBillingMyCard;

    /**
     * Set only when the external flow succeeds, just before authServer reads it; holds the code
     * passed to start unchanged, with no mapping to a package name.
     */
    private String  m_currentSKU = "";

    BillingMyCard() {
        Log.d("DEVBASE:BILLING:", "New MyCard!");

        // Test mode is enabled only when the resource string is exactly "Y".
        if ( Objects.equals( Common.getString(R.string.devbase_test_mode), "Y" ) ) {
            Log.d("DEVBASE:BILLING:", "Enable TestMode");
            this.setTestMode(true);
        }

        m_externalBillingMyCard = new ExternalBilling_MyCard();
        m_storeType = StoreType.MYCARD;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
    }

    /**
     * Only delegates to BillingBase; getURL reads the resulting m_testMode.
     */
    @Override
    public void setTestMode(boolean isTestMode) {
        super.setTestMode(isTestMode);
    }

    public static class Billing_GetAuthCodePacket extends Internet.BasePacket {
        public String       status = "";
        public String       result_code = "";
    }

    /**
     * Posts a "billing" packet with app id, member SID, server id, item code and payload to the
     * request endpoint, parses the reply as Billing_GetAuthCodePacket, and relays success or
     * failure to the caller after logging.
     */
    private void GetAuthCode(String appId, String mbsid, String serverId, String code, String extraInfo, final Internet.InternetListener internetListener) {
        Internet            internet = new Internet().setURL(getURL() + "mycard/shop/request.dev");

        Log.d("DEVBASE:BILLING:","GetAuthCode - "+ 1);

        internet.getContents(
                Internet.Packet("billing").
                        add("appid",appId).
                        add("mbsid",mbsid).
                        add("svsid",serverId).
                        add("code",code).
                        add("payload",extraInfo),
                new Internet.InternetListener() {
                    @Override
                    public <T> void onLoadSuccess(T result) {
                        Log.d("DEVBASE:BILLING:","GetAuthCode - Success");

                        internetListener.onLoadSuccess(result);
                    }

                    @Override
                    public void onLoadFail(String code, String message) {
                        Log.d("DEVBASE:BILLING:","GetAuthCode Fail:" + message);

                        internetListener.onLoadFail(code, message);
                    }
                }, Billing_GetAuthCodePacket.class, true);
    }

    /**
     * Fails with "-102" and clears the purchase flag when not signed in. Otherwise it sends the
     * external result as a Base64 receipt with an empty signature, using the code stored in
     * m_currentSKU.
     */
    private void authServer(JSONObject jsonObject, final BillingAuthWithServerListener callback) {
        if(!DevBase.getInstance().isSignIn()){
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-102",Common.getString(R.string.ids_not_login));
            return;
        }

        final String jsonString = jsonObject.toString();
        final BillingParam billingParam = new BillingParam();
        final String sku = m_currentSKU;
        // Receipt is the UTF-8 bytes of the JSON text in Base64, without line wrapping, so the
        // server receives one unbroken string.
        final String receipt = Base64.encodeToString(jsonString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        Log.d("DEVBASE:BILLING:", "authServer:" + sku +" / " + receipt + " / ");

        billingParam.m_memberSID = DevBase.getInstance().m_SignInfo.getMemberSID();
        billingParam.m_receipt = receipt;
        billingParam.m_signature = "";
        billingParam.m_sku = sku;
        billingParam.m_storetype = m_storeType;
        // The verification URL uses the same test-mode base as GetAuthCode, so both stages hit the
        // same gateway.
        authWithServer(callback, billingParam, this.getURL() + "mycard/verifiy/");
    }

    private void startWork(final String sku, final String externInfo) {
        // Arguments come from DevBase: the configured app id, the signed-in member SID and the
        // player's server id.
        GetAuthCode(DevBase.getInstance().m_config_data.app_info.app_id,
                DevBase.getInstance().m_SignInfo.member_sid,
                DevBase.getInstance().getPlyerInfo().serverid,
                sku,
                externInfo,
                new Internet.InternetListener() {
                    @Override
                    public <T> void onLoadSuccess(T result) {
                        Billing_GetAuthCodePacket   packet = (Billing_GetAuthCodePacket)result;

                        // A null packet is treated as a failure by calling this listener's own
                        // onLoadFail with "FAIL", which clears the flag and reports it.
                        if ( packet == null ) {
                            onLoadFail("FAIL", "FAIL");
                            return;
                        }

                        Log.d("DEVBASE:BILLING:", "AuthCode:"+ packet.result_code );

                        // The server's result_code is the auth code handed to the external flow,
                        // together with the activity stored by init and the test-mode flag.
                        m_externalBillingMyCard.start(m_activity,
                                packet.result_code,
                                m_testMode,
                                new ExternalBilling_MyCard.ExternalBilling_MyCardListener() {
                                    @Override
                                    public void onCancel() {
                                        Log.d("DEVBASE:BILLING:", "Cancel");
                                        BillingMyCard.this.m_isPurchasing = false;
                                        m_BillingEventListener.onBillingFail("-1005", Common.getString(R.string.ids_payment_cancel));
                                        BillingMyCard.this.cancelPurchaseStatus();
                                    }

                                    @Override
                                    public void onLoadFail(String code, String message) {
                                        Log.d("DEVBASE:BILLING:", code+":"+message);
                                        BillingMyCard.this.m_isPurchasing = false;
                                        m_BillingEventListener.onBillingFail(code, message);
                                        BillingMyCard.this.cancelPurchaseStatus();
                                    }

                                    @Override
                                    public void onLoadSuccess(JSONObject jsonObject) {
                                        // The flag is cleared before server verification, so
                                        // another start can begin while authServer is still
                                        // pending.
                                        BillingMyCard.this.m_isPurchasing = false;

                                        m_currentSKU = sku;

                                        Log.d("DEVBASE:BILLING:", "MyCardResult:"+ jsonObject.optString("facTradeSeq"));

                                        // The verification outcome goes straight to the event
                                        // listener; no consume step follows here.
                                        authServer(jsonObject, new BillingAuthWithServerListener() {
                                            @Override
                                            public void onLoadSuccess(BillingData data) {
                                                Log.d("DEVBASE:BILLING:", "Success");
                                                m_BillingEventListener.onBillingComplete(data);
                                            }

                                            @Override
                                            public void onLoadFail(String s, String s1) {
                                                Log.d("DEVBASE:BILLING:", s+":"+s1);
                                                m_BillingEventListener.onBillingFail(s, s1);
                                            }
                                        });
                                    }
                                });
                    }

                    // A failed auth-code request clears the flag and forwards the server's code
                    // and message unchanged.
                    @Override
                    public void onLoadFail(String code, String message) {
                        m_isPurchasing = false;
                        m_BillingEventListener.onBillingFail(code, message);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the external flow first, and BillingBase always receives them afterwards
        // as well.
        if (m_externalBillingMyCard != null) {
            m_externalBillingMyCard.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void start(final String sku) {
        this.start(sku, "");
    }

    @Override
    public void start(final String sku, final String externInfo) {
        // Returns silently when billing is unavailable or a purchase is running; the flag is set
        // before the asynchronous status check, and OnDisable clears it.
        if (!this.isBillingAvailable()) return;

        if (m_isPurchasing) {
            Log.d("DEVBASE:BILLING:", "Payment process in progress...");
            return;
        }

        m_isPurchasing = true;

        loadEnablePurchaseStatus(sku, externInfo, new EnablePurchaseListener() {
            @Override
            public void OnDisable() {
                BillingMyCard.this.m_isPurchasing = false;
            }

            @Override
            public void onEnable(EnablePurchase_SettingsResult result) {
                BillingMyCard.this.startWork(sku, externInfo);
            }
        });
    }

    /**
     * m_testMode selects the development gateway; otherwise the production gateway is used.
     */
    private String getURL() {
        if (m_testMode) return DevBase.GATEWAY_URL_DEV;
        else return DevBase.GATEWAY_URL;
    }
}
