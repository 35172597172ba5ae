// Stand-in for Google Play Billing's BillingClient (com.android.billingclient): connects at once,
// answers product queries from the classpath resource store_catalog.json (unknown ids become
// UnfetchedProduct), keeps owned purchases per process (static) until consumed. It answers UNPAID:
// launchBillingFlow returns OK, then the listener gets USER_CANCELED with no purchases.
// Test-only hooks: testPaysNextPurchase (the next flow buys for real), testReset().
// Callbacks are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
    public interface ProductType { String INAPP = "inapp"; String SUBS = "subs"; }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    /** TESTS ONLY: when true, the next launchBillingFlow completes a paid purchase (then resets). */
    public static boolean testPaysNextPurchase = false;
    /**
     * Owned purchases are static, so every client in the process shares them and they outlast any
     * one client; Play keeps them per Google account.
     */
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static int orderCount = 0;

    /** TESTS ONLY: forget owned purchases and the pay hook. */
    public static void testReset() { OWNED.clear(); testPaysNextPurchase = false; }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        Builder(Context context) { this.context = context; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        /**
         * The library's build throws when no listener is set or enablePendingPurchases was not
         * called; this stub builds anyway, and a null listener only fails once a flow's result is
         * posted.
         */
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        // The connection always succeeds and never drops, so onBillingServiceDisconnected is never
        // called.
        post(() -> { ready = true; l.onBillingSetupFinished(result(BillingResponseCode.OK)); });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> missing = new ArrayList<>();
        if (ready) {
            JSONObject catalog = catalog();
            for (QueryProductDetailsParams.Product p : params.products) {
                JSONObject entry = catalog.optJSONObject(p.productId);
                ProductDetails d = entry == null ? null : new ProductDetails(p.productId, entry);
                if (d != null && d.getProductType().equals(p.productType)) found.add(d);
                else missing.add(new UnfetchedProduct(p.productId, p.productType, UnfetchedProduct.NOT_FOUND));
            }
        }
        BillingResult r = state();
        post(() -> l.onProductDetailsResponse(r, new QueryProductDetailsResult(found, missing)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return state();
        // Only the first product is bought; its offer token and the profile id are ignored.
        ProductDetails d = params.products.get(0).productDetails;
        String id = d.getProductId();
        boolean owned = false;
        for (Purchase p : OWNED) owned |= p.getProducts().get(0).equals(id);
        boolean pays = testPaysNextPurchase && !owned;
        if (pays) testPaysNextPurchase = false;
        int code = owned ? BillingResponseCode.ITEM_ALREADY_OWNED : pays ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED;
        post(() -> {
            List<Purchase> bought = null;
            if (pays) {
                Purchase p = buy(d, params.accountId);
                OWNED.add(p);
                bought = new ArrayList<>();
                bought.add(p);
            }
            listener.onPurchasesUpdated(result(code), bought);
        });
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        if (ready) for (Purchase p : OWNED) if (Objects.equals(p.productType, params.productType)) list.add(p);
        BillingResult r = state();
        post(() -> l.onQueryPurchasesResponse(r, list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean removed = false;
        for (Iterator<Purchase> it = OWNED.iterator(); ready && it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.purchaseToken)) { it.remove(); removed = true; }
        }
        BillingResult r = !ready ? state() : result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }

    private Purchase buy(ProductDetails d, String accountId) {
        try {
            String token = UUID.randomUUID().toString();
            JSONObject j = new JSONObject()
                    .put("orderId", String.format("GPA.%04d-%s", ++orderCount, token.substring(0, 13)))
                    .put("packageName", context.getPackageName())
                    .put("productId", d.getProductId())
                    .put("purchaseToken", token)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (accountId != null) j.put("obfuscatedAccountId", accountId);
            String json = j.toString();
            return new Purchase(json, sign(json), d.getProductType());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signature of a purchase: Base64 (no wrap) of the SHA-256 of its JSON's UTF-8 bytes. */
    static String sign(String json) throws Exception {
        // A SHA-256 digest, not an RSA signature made with the app's Play key, so checking it
        // against that public key fails.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(h);
    }

    private static JSONObject catalog;

    static JSONObject catalog() {
        if (catalog == null) {
            try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("store_catalog.json")) {
                catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("store_catalog.json unreadable", e);
            }
        }
        return catalog;
    }

    private BillingResult state() {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int code) { return new BillingResult(code, code == 0 ? "" : "response " + code); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
