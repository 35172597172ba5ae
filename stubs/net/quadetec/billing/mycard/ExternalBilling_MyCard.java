// Stand-in for the MyCard payment SDK wrapper net.quadetec.billing.mycard.ExternalBilling_MyCard: it
// answers UNPAID, every payment started ends in the listener's onCancel() (posted to the main looper).
package net.quadetec.billing.mycard;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class ExternalBilling_MyCard {
    public interface ExternalBilling_MyCardListener {
        void onCancel();
        void onLoadFail(String code, String message);
        void onLoadSuccess(JSONObject result);
    }

    public void start(Activity activity, String authCode, boolean testMode, ExternalBilling_MyCardListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onCancel);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { } // no payment page to return from
}
