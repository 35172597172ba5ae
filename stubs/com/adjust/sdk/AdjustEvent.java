// Stand-in for the Adjust SDK's AdjustEvent: event token, callback parameters, revenue, order id.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();
    Double revenue;
    String currency, orderId;

    public AdjustEvent(String eventToken) { this.eventToken = eventToken; }

    /**
     * The SDK ignores null or empty keys and values; this stub stores whatever it is given.
     */
    public void addCallbackParameter(String key, String value) { callbackParameters.put(key, value); }

    public void setRevenue(double revenue, String currency) { this.revenue = revenue; this.currency = currency; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters + (revenue != null ? " revenue " + revenue + " " + currency : "")
                + (orderId != null ? " order " + orderId : "");
    }
}
