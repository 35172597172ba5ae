// Stand-in for the project's Huawei store/account wrapper net.quadetec.huawei.HuaweiService (HMS IAP
// and account kit). Products come from the classpath resource store_catalog.json; purchases answer
// UNPAID (onPurchaseFail(60000, ...), a user cancel); owned purchases are kept per process until
// consumed. Sign-in signs in the account in system property `stubs.huawei.account` ("id|Display
// Name"); with none set it fails with SIGN_IN_CANCELED. Test-only hooks: testPaysNextPurchase (the
// next BuyItem buys for real), testReset(). Callbacks are posted to the main looper.
package net.quadetec.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class HuaweiService {
    public static final int PURCHASE_CANCELED = 60000, NOT_OWNED = 60050, ALREADY_OWNED = 60051, PRODUCT_INVALID = 60100;
    public static final int SIGN_IN_CANCELED = 2012;

    /** TESTS ONLY: when true, the next BuyItem completes a paid purchase (then resets). */
    public static boolean testPaysNextPurchase = false;
    private static final List<JSONObject> OWNED = new ArrayList<>();
    private static final HuaweiService INSTANCE = new HuaweiService();
    private static HuaweiSignInListener signInListener;
    private static HuaweiGameServiceListener gameServiceListener; // the stand-in never rejects a player
    private static int orderCount = 0;

    /** TESTS ONLY: forget owned purchases and the pay hook. */
    public static void testReset() { OWNED.clear(); testPaysNextPurchase = false; }

    private boolean initialized;
    private String packageName = "";
    private PurchaseCallback callback;

    public interface PurchaseCallback {
        void onPurchaseSuccess(String inAppPurchaseData, String inAppPurchaseDataSignature);
        void onConsumeSuccess(String data);
        void onPurchaseFail(int errCode, String errMsg);
        void onConsumeFail(int errCode, String errMsg);
    }

    public interface ProductQueryCallback {
        void onSuccess(List<HuaweiPaymentCode> paymentCodes);
        void onFailure(Exception e);
    }

    public interface HuaweiSignInListener {
        void onSignInSuccess(String player, String playerId, String authCode, String signature);
        void onSignFailure(int statusCode, String errorMsg);
    }

    public interface HuaweiGameServiceListener {
        void onAntiAddictionExit();
        void onRejected();
    }

    public static class HuaweiPaymentCode {
        public String package_name, display_name, display_price, price_locale, price_localeValue;
    }

    public static HuaweiService getInstance() { return INSTANCE; }
    public static void setSignInListener(HuaweiSignInListener l) { signInListener = l; }
    public static void setGameServiceListener(HuaweiGameServiceListener l) { gameServiceListener = l; }

    public boolean isInitialized() { return initialized; }

    public void InitHuawei(Activity activity) {
        packageName = activity.getPackageName();
        initialized = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { } // no store UI to return from

    public void SetCallback(PurchaseCallback cb) { callback = cb; }

    public void signIn() {
        HuaweiSignInListener l = signInListener;
        String account = System.getProperty("stubs.huawei.account", "");
        if (account.isEmpty()) { post(() -> l.onSignFailure(SIGN_IN_CANCELED, "sign-in cancelled")); return; }
        int bar = account.indexOf('|');
        String id = bar < 0 ? account : account.substring(0, bar), name = bar < 0 ? id : account.substring(bar + 1);
        String authCode = UUID.randomUUID().toString();
        String signature = sign(id + "|" + authCode);
        post(() -> l.onSignInSuccess(name, id, authCode, signature));
    }

    public void signOut() { } // sign-in keeps no session here

    public void queryProduct(List<String> ids, ProductQueryCallback cb) {
        List<HuaweiPaymentCode> codes = new ArrayList<>();
        try {
            JSONObject catalog = catalog();
            for (String id : ids) {
                JSONObject e = catalog.optJSONObject(id);
                if (e == null) continue;
                HuaweiPaymentCode c = new HuaweiPaymentCode();
                c.package_name = id;
                c.display_name = e.optString("title");
                c.display_price = e.optString("formattedPrice");
                c.price_locale = e.optString("currency");
                c.price_localeValue = String.format(Locale.US, "%.2f", e.optLong("priceMicros") / 1E06) + "|" + c.price_locale;
                codes.add(c);
            }
        } catch (Exception e) {
            post(() -> cb.onFailure(e));
            return;
        }
        post(() -> cb.onSuccess(codes));
    }

    // Re-delivers every unconsumed purchase to the callback, as a purchase to be checked and consumed.
    public void queryPurchases(String continuationToken) {
        for (JSONObject p : new ArrayList<>(OWNED)) {
            String json = p.toString();
            post(() -> callback.onPurchaseSuccess(json, sign(json)));
        }
    }

    public void BuyItem(String productId) {
        boolean owned = find(productId, "productId") != null;
        boolean known = catalog().has(productId);
        boolean pays = testPaysNextPurchase && known && !owned;
        if (pays) testPaysNextPurchase = false;
        if (!pays) {
            int code = !known ? PRODUCT_INVALID : owned ? ALREADY_OWNED : PURCHASE_CANCELED;
            post(() -> callback.onPurchaseFail(code, code == PURCHASE_CANCELED ? "purchase cancelled" : "purchase failed " + code));
            return;
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject p = new JSONObject()
                    .put("orderId", String.format(Locale.US, "HW%04d%s", ++orderCount, token.substring(0, 8)))
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseToken", token)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("quantity", 1);
            OWNED.add(p);
            String json = p.toString();
            post(() -> callback.onPurchaseSuccess(json, sign(json)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Consumes by purchase token; success reports orderId to the callback.
    public void consumeOwnedPurchase(String purchaseToken, String orderId) {
        boolean removed = OWNED.remove(find(purchaseToken, "purchaseToken"));
        post(() -> {
            if (removed) callback.onConsumeSuccess(orderId);
            else callback.onConsumeFail(NOT_OWNED, "not owned: " + purchaseToken);
        });
    }

    // Consumes the purchase given as its data JSON; success reports `report` to the callback.
    public void ConsumeForRepair(String inAppPurchaseData, String signature, String report) {
        String token = "";
        try { token = new JSONObject(inAppPurchaseData).optString("purchaseToken"); } catch (Exception ignored) { }
        consumeOwnedPurchase(token, report);
    }

    private static JSONObject find(String value, String key) {
        for (JSONObject p : OWNED) if (p.optString(key).equals(value)) return p;
        return null;
    }

    /** Signature of purchase data or a sign-in: Base64 (no wrap) of the SHA-256 of its UTF-8 bytes. */
    private static String sign(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject catalog;

    private static JSONObject catalog() {
        if (catalog == null) {
            try (InputStream in = HuaweiService.class.getClassLoader().getResourceAsStream("store_catalog.json")) {
                catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("store_catalog.json unreadable", e);
            }
        }
        return catalog;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
