// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final String accountId, profileId;

    private BillingFlowParams(List<ProductDetailsParams> products, String accountId, String profileId) {
        this.products = products;
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<ProductDetailsParams> list = new ArrayList<>();
        private String accountId, profileId;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) { list.clear(); list.addAll(params); return this; }
        public Builder setObfuscatedAccountId(String id) { accountId = id; return this; }
        public Builder setObfuscatedProfileId(String id) { profileId = id; return this; }
        /**
         * The library rejects an empty product list; this stub accepts it.
         */
        public BillingFlowParams build() { return new BillingFlowParams(new ArrayList<>(list), accountId, profileId); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String offerToken;
            public Builder setProductDetails(ProductDetails productDetails) { details = productDetails; return this; }
            public Builder setOfferToken(String token) { offerToken = token; return this; }
            /**
             * The library requires product details, and an offer token for subscriptions; this
             * stub accepts neither being set.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(details, offerToken); }
        }
    }
}
