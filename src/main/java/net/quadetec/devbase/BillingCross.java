/*
 * Handles cross-store purchases. start opens BillingCustomActivity on DevBase's activity with
 * billing_type "cross", and the payment takes place in a browser tab. QueryInventory, also reached
 * through CheckCrossBilling, asks the server in INVENTORY mode and forwards the result to
 * m_BillingEventListener; failures are only logged.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/////////////////////////////////////////////////////////////////////////
//                        Cross Billing
/////////////////////////////////////////////////////////////////////////
public class BillingCross extends BillingBase implements Billing {

    BillingCross() {
        Log.d(TAG, "New Cross Billing!");
        // Makes the server requests of this backend carry store type "7".
        m_storeType = StoreType.CROSS;
    }

    public void CheckCrossBilling() {
        Log.d(TAG, "CheckCrossBilling");
        QueryInventory();
    }

    public void QueryInventory() {
        authWithServer(new BillingAuthWithServerListener() {
            @Override
            public void onLoadFail(String code, String comment) {
                Log.e(TAG, "onLoadFail BillingExternal!!!!");
            }

            @Override
            public void onLoadSuccess(BillingData data) {
                Log.d(TAG, "BillingCross Sucess!!!");

                // Without a registered event listener, the server result is dropped after logging.
                if (m_BillingEventListener == null) {
                    Log.d(TAG, "BillingExternal m_BillingEventListener is NULL!!!!");
                    return;
                }

                m_BillingEventListener.onBillingComplete(data);
            }
        }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == BillingCustomActivity.CUSTOM_BILLING_FAIL) {
            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "CLOSED CUSTOM BILLING");
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void start(String itemid) {
        // Delegates with an empty payload. The two-argument form ignores both its itemid and its
        // payload.
        start(itemid, "");
    }

    @Override
    public void start(String itemid, String developerPayload) {
        Intent intent = new Intent(DevBase.getInstance().m_activity, BillingCustomActivity.class);
        intent.putExtra("billing_type", "cross");
        Log.d(TAG, "Start Cross");

        // Uses request code 0 and starts from DevBase's stored activity rather than m_activity
        // from init.
        DevBase.getInstance().m_activity.startActivityForResult(intent, 0);
    }
}
