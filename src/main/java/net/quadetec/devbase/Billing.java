/*
 * Declares the operations every store-specific billing backend offers, and the callbacks through
 * which results come back. BillingEventListener receives either server-verified BillingData or a
 * failure code with a message. BillingSKUListener receives the payment-code table. StoreType tells
 * the server which backend sent a request.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface Billing {

    final static String TAG = "DEVBASE:BILLING:";

    public enum StoreType {
        None(0),
        GOOGLE(1),
        APPLE(2),
        ONE(3),
        MYCARD(4),
        HUAWEI(6),
        CROSS(7),
        EXTERNAL_STORE(100);

        private final int storeTypeValue;

        StoreType(int value) {
            this.storeTypeValue = value;
        }

        public int getValue() {
            return storeTypeValue;
        }

        /**
         * Returns the numeric value rather than the constant's name, so m_storeType.toString() in
         * a request form sends, for example, "7" for CROSS and "100" for EXTERNAL_STORE.
         */
        @Override
        public String toString() {
            return Integer.toString(getValue());
        }
    }

    public interface BillingEventListener {
        public void onBillingComplete(BillingBase.BillingData result);
        public void onBillingFail(String code, String comment);
    }

    public interface BillingSKUListener {
        public void onBillingPaymentCodeList(List<BillingBase.PaymentCode> list);
    }

    boolean IsCodeReceived();
    void accept(String orderid);
    void checkInventory();
    void init(Activity activity);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onBillingEvent(BillingEventListener event_listener, BillingSKUListener sku_listener);
    void onDestroy();
    void refreshPriceTable();
    void setPaymentCodeList(List<BillingBase.PaymentCode> list);
    void setTestMode(boolean isTestmode);
    void start(String orderid);
    void start(String orderid, String payload);
}
