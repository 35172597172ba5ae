// Stand-in for Google Play Billing's Purchase (com.android.billingclient): wraps the purchase JSON that
// BillingClient writes (orderId, packageName, productId, purchaseToken, purchaseTime, purchaseState,
// quantity, acknowledged[, obfuscatedAccountId]) and its signature.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String json, signature;
    private final JSONObject data;
    final String productType;

    Purchase(String json, String signature, String productType) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.productType = productType;
        data = new JSONObject(json);
    }

    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public List<String> getProducts() { return Collections.singletonList(data.optString("productId")); }
    public String getPurchaseToken() { return data.optString("purchaseToken"); }
    public int getPurchaseState() { return data.optInt("purchaseState"); }
    public boolean isAcknowledged() { return data.optBoolean("acknowledged"); }
}
