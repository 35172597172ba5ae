// Stand-in for the Facebook SDK's AppEventsLogger: logs the events it is given.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private final String packageName;

    private AppEventsLogger(Context context) { packageName = context.getPackageName(); }

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(context); }

    public void logPurchase(BigDecimal amount, Currency currency) {
        // Logcat only; the SDK uploads the purchase event to Facebook.
        Log.d("AppEventsLogger", packageName + " purchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
