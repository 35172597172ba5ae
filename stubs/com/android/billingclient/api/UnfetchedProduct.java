// Stand-in for Google Play Billing's UnfetchedProduct (com.android.billingclient): a requested id the
// catalog (store_catalog.json) does not hold with the requested type.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    static final int NOT_FOUND = 2; // stand-in status: no such product of that type

    private final String productId, productType;
    private final int statusCode;

    UnfetchedProduct(String productId, String productType, int statusCode) {
        this.productId = productId;
        this.productType = productType;
        this.statusCode = statusCode;
    }

    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public int getStatusCode() { return statusCode; }
}
