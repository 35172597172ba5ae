/*
 * Handles the external store. Its QueryInventory asks the server in INVENTORY mode, clears
 * m_isPurchasing on both outcomes, and passes a successful result to m_BillingEventListener when
 * one is registered. The constructor only sets the store type that is sent to the server.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.util.Log;

/////////////////////////////////////////////////////////////////////////
//                        External Billing
/////////////////////////////////////////////////////////////////////////
public class BillingExternal extends BillingBase {

    BillingExternal() {
        m_storeType = StoreType.EXTERNAL_STORE;
    }

    public void QueryInventory() {
        authWithServer(new BillingAuthWithServerListener() {
            @Override
            public void onLoadFail(String code, String comment) {
                // The purchasing flag is reset on failure as well, so a failed query does not
                // leave it set.
                m_isPurchasing = false;
                Log.e(TAG, "onLoadFail BillingExternal!!!!");
            }

            @Override
            public void onLoadSuccess(BillingData data) {
                m_isPurchasing = false;
                Log.d(TAG, "BillingExternal Sucess!!!");

                if (m_BillingEventListener == null) {
                    Log.d(TAG, "BillingExternal m_BillingEventListener is NULL!!!!");
                    return;
                }

                m_BillingEventListener.onBillingComplete(data);
            }
        }, null);
    }

    @Override
    public void init(Activity activity) {
        // Only delegates, so the handler and context are set up exactly as in BillingBase.
        super.init(activity);
    }
}
