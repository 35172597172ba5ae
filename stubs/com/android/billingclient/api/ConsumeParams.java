// Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient).
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String token;
        public Builder setPurchaseToken(String purchaseToken) { token = purchaseToken; return this; }
        /**
         * The library rejects a missing token; this stub doesn't.
         */
        public ConsumeParams build() { return new ConsumeParams(token); }
    }
}
