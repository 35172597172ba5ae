/*
 * Connects the shared BillingBase purchase flow to HuaweiService. init registers a purchase
 * callback and loads prices. start checks availability and the server's purchase status, then asks
 * the service to buy the package name mapped from the requested code. A successful purchase is
 * Base64-encoded and verified through authWithServer; once the server accepts, each returned item
 * is consumed and the listener receives the billing data. m_isPurchasing blocks a second start
 * until a callback clears it, m_currentSKU carries the package name from startWork to authServer,
 * and the purchase callback is registered only in init.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import net.quadetec.huawei.HuaweiService;

public class BillingHuawei extends BillingBase implements Billing {
    private HuaweiService m_HuaweiService;
    /**
     * Package name picked in startWork for the code being bought, read later by authServer, so it
     * always reflects the most recently started purchase; empty means no code matched.
     */
    private String m_currentSKU = "";

    BillingHuawei() {
        Log.d("DEVBASE:BILLING:", "New Huawei Billing!");
        // Test mode is enabled only when the resource string is exactly "Y"; any other value
        // leaves the BillingBase default.
        if (Objects.equals(Common.getString(R.string.devbase_test_mode), "Y")) {
            Log.d("DEVBASE:BILLING:", "Enable TestMode");
            this.setTestMode(true);
        }

        m_storeType = StoreType.HUAWEI;
        m_HuaweiService = HuaweiService.getInstance();
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);

        // Every handler below clears m_isPurchasing, so any outcome reported by the service
        // unblocks the next start.
        m_HuaweiService.SetCallback(new HuaweiService.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess(final String inAppPurchaseDataStr, String inAppPurchaseDataSignature) {
                // Purchase data and signature are forwarded raw; authServer does the Base64
                // encoding of the data.
                BillingHuawei.this.authServer(inAppPurchaseDataStr, inAppPurchaseDataSignature, new BillingAuthWithServerListener() {
                    @Override
                    public void onLoadSuccess(BillingData billingData) {
                        BillingHuawei.this.m_isPurchasing = false;

                        BillingItem[] items = billingData.item_list;
                        // Each item the server accepted is consumed with its token and order id;
                        // the consume result returns through onConsumeSuccess or onConsumeFail
                        // below.
                        for (BillingItem item : items) {
                            HuaweiService.getInstance().consumeOwnedPurchase(item.token, item.orderid);
                        }

                        m_BillingEventListener.onBillingComplete(billingData);
                    }

                    @Override
                    public void onLoadFail(String errorId, String errorMessage) {
                        BillingHuawei.this.m_isPurchasing = false;

                        // An already-purchased error from the server triggers a repair consume
                        // with the original data and signature instead of a failure report, so the
                        // event listener hears nothing in this branch.
                        if(errorId.equals("IDS_ERROR_ALREADY_PURCHASE")){
                            Log.e("DEVBASE:BILLING:", "Repair IDS_ERROR_ALREADY_PURCHASE!!" + errorMessage);
                            HuaweiService.getInstance().ConsumeForRepair(inAppPurchaseDataStr, inAppPurchaseDataSignature,"");
                        }else {
                            BillingHuawei.this.m_isPurchasing = false;
                            m_BillingEventListener.onBillingFail(errorId, errorMessage + "(" + errorId + ")");
                        }
                    }
                });
            }

            @Override
            public void onConsumeSuccess(String data) {
                BillingHuawei.this.m_isPurchasing = false;

                // Empty data has nothing to report, so consumeWithServer runs only for non-empty
                // data, tagged "auto".
                if (Objects.equals(data, "")) return;

                consumeWithServer(data, "auto");
            }

            @Override
            public void onPurchaseFail(int errCode, String errMsg) {
                BillingHuawei.this.m_isPurchasing = false;

                // Codes below 60021 are collapsed into "-1005"; for example 60000 is reported as
                // "-1005" while 60021 is reported as "60021".
                if (errCode < 60021) {
                    m_BillingEventListener.onBillingFail("-1005", errMsg);
                }else {
                    m_BillingEventListener.onBillingFail(String.valueOf(errCode), errMsg);
                }
            }

            @Override
            public void onConsumeFail(int errCode, String errMsg) {
                BillingHuawei.this.m_isPurchasing = false;

                Log.e("DEVBASE:BILLING:", errCode + ":" + errMsg);
            }
        });

        // Prices are requested right after the callback is registered, so a purchase query result
        // already has a handler.
        LoadPriceTable();
    }

    @Override
    public void refreshPriceTable() {
        LoadPriceTable();
    }

    /**
     * Queries product data for m_itemList, copies price and name fields into the payment codes
     * whose package_name matches, publishes the list, then queries owned purchases. A failed query
     * leaves m_isCodeReceived and the prices unchanged.
     */
    private void LoadPriceTable() {
        Log.d("DEVBASE:BILLING:", "LoadPriceTable");

        for (int i=0;i<m_itemList.size();i++) System.out.println(i + " ::: " + m_itemList.get(i));

        HuaweiService.getInstance().queryProduct(m_itemList, new HuaweiService.ProductQueryCallback() {
            @Override
            public void onSuccess(List<HuaweiService.HuaweiPaymentCode> paymentCodes) {
                m_isCodeReceived = true;

                // Every payment code with a matching package name is updated; codes with no match
                // keep their previous price fields.
                for (HuaweiService.HuaweiPaymentCode paymentCode : paymentCodes) {
                    for (PaymentCode code : BillingHuawei.this.m_paymentCodeList) {
                        if (paymentCode.package_name.equals(code.package_name)) {
                            code.display_price = paymentCode.display_price;
                            code.price_locale = paymentCode.price_locale;
                            code.price_localeValue = paymentCode.price_localeValue;
                            code.display_name = paymentCode.display_name;
                            Log.d("DEVBASE:BILLING:", "Price:" + code.package_name + ":" + code.price_localeValue);
                        }
                    }
                }

                // The listener gets the whole list, including entries the query did not match.
                m_BillingSKUListener.onBillingPaymentCodeList(m_paymentCodeList);

                // Owned purchases are queried only after prices are published; results arrive
                // through the callback set in init.
                HuaweiService.getInstance().queryPurchases(null);
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Requires sign-in and otherwise fails with "-102" after clearing the purchase flag; otherwise
     * it fills a BillingParam with member SID, receipt, signature, package name and store type for
     * authWithServer.
     */
    private void authServer(String inAppPurchaseDataStr, String inAppPurchaseDataSignature, final BillingAuthWithServerListener callback) {
        if(!DevBase.getInstance().isSignIn()){
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-102", Common.getString(R.string.ids_not_login));
            return;
        }

        final BillingParam billingParam = new BillingParam();
        final String sku = m_currentSKU;
        // Receipt is the UTF-8 bytes of the purchase data in Base64; NO_WRAP keeps it on one line
        // with no trailing newline.
        final String receipt = Base64.encodeToString(inAppPurchaseDataStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        Log.d("DEVBASE:BILLING:", "authServer:" + sku +" / " + receipt + " / ");

        billingParam.m_memberSID = DevBase.getInstance().m_SignInfo.getMemberSID();
        billingParam.m_receipt = receipt;
        billingParam.m_signature = inAppPurchaseDataSignature;
        billingParam.m_sku = sku;
        billingParam.m_storetype = m_storeType;
        authWithServer(callback, billingParam);
    }

    /**
     * Maps the caller's code to its package name, first match wins; an unknown code fails with
     * "-103" and clears the purchase flag.
     */
    private void startWork(String sku) {
        m_currentSKU = "";
        for (PaymentCode code : m_paymentCodeList) {
            if (code.code.equals(sku)) {
                m_currentSKU = code.package_name;
                break;
            }
        }

        if (m_currentSKU.isEmpty()) {
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-103", Common.getString(R.string.ids_not_exist_item));
            return;
        }

        Log.d("DEVBASE:BILLING:", m_currentSKU);

        // The outcome of this purchase comes back through the callback registered in init, not
        // through a return value.
        HuaweiService.getInstance().BuyItem(m_currentSKU);
    }

    @Override
    public void start(String sku) {
        this.start(sku, "");
    }

    @Override
    public void start(final String sku, final String externInfo) {
        // Returns silently if billing is unavailable or a purchase is in progress; the flag is set
        // before the asynchronous status check so repeated calls are dropped, and OnDisable clears
        // it again.
        if (!this.isBillingAvailable()) return;

        if (m_isPurchasing) {
            Log.d("DEVBASE:BILLING:", "Payment process in progress...");
            return;
        }

        m_isPurchasing = true;

        loadEnablePurchaseStatus(sku, externInfo, new EnablePurchaseListener() {
            @Override
            public void OnDisable() {
                BillingHuawei.this.m_isPurchasing = false;
            }

            @Override
            public void onEnable(EnablePurchase_SettingsResult result) {
                BillingHuawei.this.startWork(sku);
            }
        });
    }

    /**
     * Response packet whose fields default to empty strings when absent.
     */
    public static class Billing_GetAuthCodePacket extends Internet.BasePacket {
        public String       status      = "";
        public String       result_code = "";
    }
}
