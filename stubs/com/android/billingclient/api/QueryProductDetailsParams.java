// Stand-in for Google Play Billing's QueryProductDetailsParams (com.android.billingclient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<Product> list = new ArrayList<>();
        /**
         * The library rejects mixed product types; this stub doesn't.
         */
        public Builder setProductList(List<Product> products) { list.clear(); list.addAll(products); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(new ArrayList<>(list)); }
    }

    public static final class Product {
        final String productId, productType;

        private Product(String productId, String productType) { this.productId = productId; this.productType = productType; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;
            public Builder setProductId(String productId) { id = productId; return this; }
            public Builder setProductType(String productType) { type = productType; return this; }
            /**
             * The library rejects a missing id or type; this stub doesn't.
             */
            public Product build() { return new Product(id, type); }
        }
    }
}
