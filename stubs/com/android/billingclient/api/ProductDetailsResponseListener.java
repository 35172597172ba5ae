// Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
