/*
 * Disables the ONE store type: init marks payment codes as received and hands back the unchanged
 * list, every purchase start fails at once with BILLING_ONESTORE_DISABLED, and inventory checks
 * only log.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.util.Log;

public class BillingOne extends BillingBase implements Billing {

    private static final String TAG = "BillingOne";

    public BillingOne() {
        m_storeType = StoreType.ONE;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
        Log.w(TAG, "OneStore billing is disabled.");
        m_isCodeReceived = true;

        // Listeners are null-checked, so when none is set init and start do nothing beyond logging
        // and setting the received flag.
        if (m_BillingSKUListener != null) {
            m_BillingSKUListener.onBillingPaymentCodeList(this.m_paymentCodeList);
        }
    }

    @Override
    public void start(String sku) {
        start(sku, "");
    }

    @Override
    public void start(String sku, String externInfo) {
        Log.w(TAG, "OneStore purchase is disabled.");
        if (m_BillingEventListener != null) {
            m_BillingEventListener.onBillingFail("BILLING_ONESTORE_DISABLED", Common.getString(R.string.ids_onestore_service_err));
        }
    }

    @Override
    public void checkInventory() {
        Log.w(TAG, "OneStore inventory check is disabled.");
    }

    public void setPublicKey(String key) {

    }
}
