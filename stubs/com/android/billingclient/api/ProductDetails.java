// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient), built from one entry
// of store_catalog.json: INAPP entries give a one-time offer, SUBS entries their "offers" list.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {
    private final String productId, productType;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, JSONObject entry) {
        this.productId = productId;
        boolean subs = "SUBS".equalsIgnoreCase(entry.optString("type"));
        productType = subs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        oneTime = subs ? null : new OneTimePurchaseOfferDetails(entry);
        if (!subs) { offers = null; return; }
        offers = new ArrayList<>();
        JSONArray list = entry.optJSONArray("offers");
        for (int i = 0; list != null && i < list.length(); i++) offers.add(new SubscriptionOfferDetails(list.optJSONObject(i)));
    }

    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    // Price fields shared by the one-time offer and each pricing phase.
    abstract static class Price {
        private final long micros;
        private final String formatted, currency;

        /**
         * Absent keys read as 0 or an empty string rather than failing, so a catalog entry without
         * prices gives a free product with no currency, unlike details that come from Play.
         */
        Price(JSONObject o) {
            micros = o.optLong("priceMicros");
            formatted = o.optString("formattedPrice");
            currency = o.optString("currency");
        }

        public long getPriceAmountMicros() { return micros; }
        public String getFormattedPrice() { return formatted; }
        public String getPriceCurrencyCode() { return currency; }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject o) { super(o); }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject o) { super(o); }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases = new ArrayList<>();

        PricingPhases(JSONArray list) {
            for (int i = 0; list != null && i < list.length(); i++) phases.add(new PricingPhase(list.optJSONObject(i)));
        }

        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(JSONObject o) {
            offerToken = o.optString("offerToken");
            phases = new PricingPhases(o.optJSONArray("pricingPhases"));
        }

        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return phases; }
    }
}
