/*
 * Connects the app to Google Play Billing: it builds a BillingClient, loads prices for the
 * configured payment codes, launches purchase flows and reconciles owned purchases with the server
 * before consuming them. init opens the connection, and with no callback StartBillingConnection
 * goes on to LoadPriceTable, which queries one-time products and then subscriptions before calling
 * queryInventory. The inventory listeners fill m_purchaseList and end in onQueryInventoryFinished
 * and ConsumeProcess, which sends purchases through authServer and consumes server-confirmed
 * one-time items in startConsume. start guards with m_isPurchasing, checks permission, then
 * startWork launches the flow, and onPurchasesUpdated loops back into queryInventory. Connection,
 * price and product-query failures are retried on the activity's decor view after a fixed delay.
 */
package net.quadetec.devbase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.common.collect.ImmutableList;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingGoogle extends BillingBase implements PurchasesUpdatedListener, Billing
{
    /**
     * Subscription events are written through logSubscription under this separate tag, so they can
     * be filtered apart from the general billing log.
     */
    private static final String SUBS_LOG_TAG = "DevBaseSUBS";
    /**
     * Each retry pair below allows three delayed attempts after the first, so a connection, price
     * query or product query is issued at most four times, 1.5 s apart.
     */
    private static final int BILLING_CONNECTION_MAX_RETRY = 3;
    private static final long BILLING_CONNECTION_RETRY_DELAY = 1500L;
    private static final int PRICE_QUERY_MAX_RETRY = 3;
    private static final long PRICE_QUERY_RETRY_DELAY = 1500L;
    private static final int PRODUCT_QUERY_MAX_RETRY = 3;
    private static final long PRODUCT_QUERY_RETRY_DELAY = 1500L;
    /**
     * Built in init; StartBillingConnection rebuilds it with the same options if it is still null.
     */
    private BillingClient m_billingClient = null;
    /**
     * Play product id (the payment code's package_name) of the item being bought; startWork leaves
     * it empty when no payment code matches.
     */
    private String m_currentSKU;
    private PaymentCode m_currentPaymentCode = null;
    /**
     * Filled by both price queries of the last LoadPriceTable run, and used by startWork as a
     * fallback when its own single-product query returns no match.
     */
    private List<ProductDetails> m_productDetailsList;
    private String m_purchaseUUID = "";

    /**
     * First stage of an inventory query. It stores the one-time result in m_Inventory even when
     * the response is not OK, and replaces m_purchaseList with a new copy, so subscription
     * purchases from an earlier round never carry over. The subscription query is chained only
     * when at least one payment code is a subscription.
     */
    PurchasesResponseListener OnPurchasesResponseListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
        {
            Log.d("DEVBASE:BILLING:", "OnPurchasesResponseListener");
            m_Inventory = billingResult;
            m_purchaseList = new ArrayList<>(purchases);

            if(!hasSubscriptionPaymentCode()) {
                onQueryInventoryFinished();
                return;
            }

            m_billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    OnSubscriptionPurchasesResponseListener
            );
        }
    };

    /**
     * Second stage, run only when subscription codes exist. Subscription purchases are appended
     * only on an OK response, so a failed subscription query still finishes the inventory with the
     * one-time purchases alone.
     */
    PurchasesResponseListener OnSubscriptionPurchasesResponseListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
        {
            logSubscription("INVENTORY_RESULT", "response=" + billingResult.getResponseCode()
                    + ", count=" + purchases.size());

            if(m_purchaseList == null) {
                m_purchaseList = new ArrayList<>();
            }

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                m_purchaseList.addAll(purchases);
            }

            onQueryInventoryFinished();
        }
    };

    /**
     * Lets ConsumeProcess re-query inventory unconditionally the first time it finds no purchases;
     * after that it re-queries only while the PURCHASE_STATE flag is set.
     */
    private boolean m_bFirstConsumeCheck = true;
    /**
     * Counts ConsumeProcess runs since the last reset in checkInventory or startWork; once it
     * passes 20, ConsumeProcess returns at once, which stops a query, consume, query cycle from
     * repeating without end.
     */
    private int m_ConsumeLimit = 0;
    private BillingResult m_Inventory = null;
    private List<Purchase> m_purchaseList = null;
    /**
     * Product-query retries for the current purchase; reset when a product is found, when a new
     * purchase is enabled, and after the last retry fails.
     */
    private int m_productQueryRetryCount = 0;

    BillingGoogle()
    {
        m_storeType = StoreType.GOOGLE;
    }

    @Override
    public void accept(String orderid)
    {
        super.accept(orderid);
    }

    /**
     * Does nothing until DevBase is initialized and signed in. When the client is not ready it
     * connects first and re-enters itself from the connection callback, so the inventory query
     * always runs on a ready client.
     */
    @Override
    public void checkInventory()
    {
        if (!DevBase.getInstance().isInit() || !DevBase.getInstance().isSignIn()) return;

        if (m_billingClient == null || !m_billingClient.isReady()) {
            StartBillingConnection(0, this::checkInventory);
            return;
        }

        m_ConsumeLimit = 0;
        queryInventory();
    }

    /**
     * Clears the flag before querying, so a launched flow causes at most one extra inventory query
     * through this path. Example: PurchaseExists true with the flag "" gives no query; with the
     * flag "ON" it queries once and resets the flag to "".
     */
    private void CheckAndQueryPurchaseHistory(boolean PurchaseExists)
    {
        boolean PurchaseState = GetPurchaseState();
        // without the flag the inventory is always queried, otherwise only when a purchase is pending
        boolean bQuery = !PurchaseExists || PurchaseState;

        Log.d("DEVBASE:BILLING:", "CheckAndQueryPurchaseHistory ");
        if (bQuery)
        {
            SetPurchaseState(false);
            queryInventory();
            Log.d("DEVBASE:BILLING:", "CheckAndQueryPurchaseHistory ");
        }
    }

    /**
     * Runs after every inventory query. With no purchases it may re-query through
     * CheckAndQueryPurchaseHistory and still calls authWithServer with no purchase parameter;
     * otherwise each purchase, except subscriptions already acknowledged, goes through authServer
     * with the same listener.
     */
    private void ConsumeProcess()
    {
        Log.d("DEVBASE:BILLING:", "Start Auto Consume Check!");
        List<Purchase> purchases = m_purchaseList;
        // The counter rises before the check, so the 21st call returns here without touching
        // m_isPurchasing or the server.
        if (++m_ConsumeLimit > 20) {
            return;
        }

        m_isPurchasing = false;
        // On success, each returned item is matched against the payment codes by code, and only
        // non-subscription matches are consumed, using that code's package_name as the product id.
        BillingAuthWithServerListener authListener = new BillingAuthWithServerListener() {
            @Override
            public void onLoadSuccess(BillingBase.BillingData data)
            {
                logSubscription("SERVER_RESULT", "items="
                        + (data.item_list == null ? 0 : data.item_list.length)
                        + ", subs=" + (data.subs_list == null ? 0 : data.subs_list.length)
                        + ", pull_checked=" + data.subs_pull_checked
                        + ", pull_renewed=" + data.subs_pull_renewed);

                for(BillingItem item : data.item_list)
                {
                    for (BillingBase.PaymentCode p : m_paymentCodeList)
                    {
                        if (p.code.equals(item.sku) && !isSubscription(p)) {
                            startConsume(p.package_name, item.orderid, false);
                        }
                    }
                }

                m_BillingEventListener.onBillingComplete(data);
            }

            @Override
            public void onLoadFail(String code, String desc)
            {
                m_isPurchasing = false;
                logSubscription("SERVER_ERROR", "code=" + code + ", desc=" + desc);

                // For this error the code reads desc as a package name: subscriptions are left
                // alone, and any other product is force-consumed with an empty order id;
                // ForceFinish keeps the ad tracker from being notified.
                if (code.equals("IDS_ERROR_ALREADY_PURCHASE"))
                {
                    Log.e("DEVBASE:BILLING:", "Repair IDS_ERROR_ALREADY_PURCHASE!!" + desc);
                    BillingBase.PaymentCode paymentCode = getPaymentCodeByPackageName(desc);
                    if (paymentCode != null && isSubscription(paymentCode)) {
                        return;
                    }

                    startConsume(desc, "", true);
                    return;
                }

                m_BillingEventListener.onBillingFail(code,desc + "(" + code + ")");
            }
        };

        // The server call is still made when nothing is owned, so the listener reports the
        // server's item list even with an empty local inventory.
        if (purchases == null || purchases.size() == 0)
        {
            Log.d("DEVBASE:BILLING:", "purchases.size() == 0");
            if(m_bFirstConsumeCheck) {
                Log.d("DEVBASE:BILLING:", "FirstConsumeCheck");
                m_bFirstConsumeCheck = false;
                CheckAndQueryPurchaseHistory(false);
            } else {
                CheckAndQueryPurchaseHistory(true);
            }

            authWithServer(authListener,null);
            return;
        }

        boolean authCalled = false;
        for(Purchase p : purchases) {
            // Only the first product of each purchase is considered; acknowledged subscriptions
            // are skipped so they are not resent on every inventory pass.
            if(isSubscription(getPaymentCodeByPackageName(p.getProducts().get(0))) && p.isAcknowledged()) {
                logSubscription("INVENTORY_SKIP", "sku=" + p.getProducts().get(0) + ", acknowledged=true");
                continue;
            }
            authServer(p, authListener);
            authCalled = true;
        }

        // If every purchase was skipped, the server is still called once with no parameter so the
        // listener always gets a result.
        if(!authCalled) {
            authWithServer(authListener, null);
        }
    }

    /**
     * Any non-empty stored value counts as set; SetPurchaseState only ever writes "ON" or "".
     */
    private boolean GetPurchaseState()
    {
        SharedPreferences pref = m_context.getSharedPreferences("RABBIT_SETTINGS", Context.MODE_PRIVATE);
        String value = pref.getString("PURCHASE_STATE", "");
        if (value != null && !value.equals(""))
        {
            Log.d("DEVBASE:BILLING:", "PurchaseState Result true");
            return true;
        }
        Log.d("DEVBASE:BILLING:", "PurchaseState Result false");
        return false;
    }

    /**
     * Returns the first entry whose product id equals package_name, or null for a null list or no
     * match.
     */
    private ProductDetails FindProductDetails(List<ProductDetails> list, String package_name)
    {
        if(list == null) return null;
        for (ProductDetails pd : list)
            if(Objects.equals(pd.getProductId(), package_name)) return pd;
        return null;
    }

    /**
     * Packs one purchase into a JSON string: type "1", the first product id, an empty payload, the
     * original purchase JSON as Base64 without line breaks, and the Play signature.
     */
    private String GetBillingResult(Purchase p)
    {
        String orderId = p.getOriginalJson();
        String sku = p.getProducts().get(0);
        byte[] Query = orderId.getBytes(StandardCharsets.UTF_8);
        String Query64Encoded = Base64.encodeToString(Query, Base64.NO_WRAP);

        JSONObject jsonObj = null;
        try
        {
            jsonObj = new JSONObject();
            jsonObj.put("m_strType","1");
            jsonObj.put("m_strItem",sku);
            jsonObj.put("m_strPayload","");
            jsonObj.put("m_strReceipt", Query64Encoded);
            jsonObj.put("m_strSignature", p.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Builds the query list for one Play product type, using each payment code's package_name as
     * the product id; codes of the other type are skipped.
     */
    private List<QueryProductDetailsParams.Product> GetProductList(String productType) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for(PaymentCode p : m_paymentCodeList) {
            if(!Objects.equals(getGoogleProductType(p), productType)) continue;
            list.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(p.package_name)
                        .setProductType(productType)
                        .build()
            );
        }
        return list;
    }

    /**
     * Queries one-time products first and subscriptions second, both adding to the same new
     * m_productDetailsList, and only after both reports the code list and starts the inventory
     * query. An empty or null code list returns at once, so m_isCodeReceived stays false and the
     * listener is not called.
     */
    private void LoadPriceTable()
    {
        if(m_paymentCodeList == null || m_paymentCodeList.isEmpty()) return;

        m_productDetailsList = new ArrayList<>();

        List<QueryProductDetailsParams.Product> itemProducts = GetProductList(BillingClient.ProductType.INAPP);
        List<QueryProductDetailsParams.Product> subscriptionProducts = GetProductList(BillingClient.ProductType.SUBS);

        // The subscription query is nested in the one-time completion so the two queries never run
        // at the same time.
        QueryPriceTable(BillingClient.ProductType.INAPP, itemProducts, 0, new Runnable() {
            @Override
            public void run() {
                QueryPriceTable(BillingClient.ProductType.SUBS, subscriptionProducts, 0, new Runnable() {
                    @Override
                    public void run() {
                        m_isCodeReceived = true;
                        m_BillingSKUListener.onBillingPaymentCodeList(m_paymentCodeList);
                        queryInventory();
                    }
                });
            }
        });
    }

    /**
     * Logs each product Play could not return, with its type and status code; it changes no state.
     */
    private void LogUnfetchedProducts(QueryProductDetailsResult queryProductDetailsResult) {
        List<UnfetchedProduct> unfetchedProducts = queryProductDetailsResult.getUnfetchedProductList();
        if(unfetchedProducts == null || unfetchedProducts.isEmpty()) return;

        for(UnfetchedProduct product : unfetchedProducts) {
            Log.d("DEVBASE:BILLING:", "UnfetchedProduct:" + product.getProductId()
                    + "/" + product.getProductType() + "/" + product.getStatusCode());
        }
    }

    /**
     * Every path either schedules another attempt with retryCount + 1 or calls onComplete, so a
     * chain calls onComplete once after its last attempt. An empty product list skips straight to
     * onComplete, which lets a catalog with no subscriptions still finish LoadPriceTable.
     */
    private void QueryPriceTable(String productType, List<QueryProductDetailsParams.Product> productList,
                                 int retryCount, Runnable onComplete)
    {
        if(productList.isEmpty()) {
            onComplete.run();
            return;
        }

        try
        {
            Log.d("DEVBASE:BILLING:", "LoadPriceTable:"  + productType + "/" + productList.size());
            if(Objects.equals(productType, BillingClient.ProductType.SUBS)) {
                logSubscription("PRICE_QUERY", "count=" + productList.size());
            }

            QueryProductDetailsParams itemSkuDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            m_billingClient.queryProductDetailsAsync(itemSkuDetailsParams, new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
                {
                    List<ProductDetails> detailsList = queryProductDetailsResult.getProductDetailsList();
                    LogUnfetchedProducts(queryProductDetailsResult);
                    // A non-OK response or an empty result is retried while retryCount is below 3;
                    // on the fourth attempt (retryCount 3) the code goes on with whatever list
                    // came back.
                    if((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList.isEmpty())
                            && retryCount < PRICE_QUERY_MAX_RETRY) {
                        m_activity.getWindow().getDecorView().postDelayed(
                                () -> QueryPriceTable(productType, productList, retryCount + 1, onComplete),
                                PRICE_QUERY_RETRY_DELAY
                        );
                        return;
                    }

                    m_productDetailsList.addAll(detailsList);
                    if(Objects.equals(productType, BillingClient.ProductType.SUBS)) {
                        logSubscription("PRICE_RESULT", "response=" + billingResult.getResponseCode()
                                + ", count=" + detailsList.size());
                    }
                    // Prices are written back onto the payment codes by matching each product id
                    // against package_name; details with no matching code are kept in the list but
                    // priced nowhere.
                    for(ProductDetails pd : detailsList) {
                        PaymentCode code = getPaymentCodeByPackageName(pd.getProductId());
                        if(code != null) {
                            updatePaymentCodePrice(code, pd);
                        }
                    }

                    onComplete.run();
                }
            });
        } catch (IllegalArgumentException|IllegalStateException e) {
            Log.e("DEVBASE:BILLING:", "Price query failed: " + productType
                    + "/" + e.getMessage());
            if(Objects.equals(productType, BillingClient.ProductType.SUBS)) {
                logSubscription("PRICE_ERROR", String.valueOf(e.getMessage()));
            }
            if(retryCount < PRICE_QUERY_MAX_RETRY) {
                m_activity.getWindow().getDecorView().postDelayed(
                        () -> QueryPriceTable(productType, productList, retryCount + 1, onComplete),
                        PRICE_QUERY_RETRY_DELAY
                );
                return;
            }

            onComplete.run();
        }
    }

    /**
     * After three delayed retries it gives up: m_isPurchasing is cleared, and the failure is
     * reported to the listener only for callers that passed a callback, so the init connection
     * fails with a log line only.
     */
    private void RetryBillingConnection(int retryCount, Runnable onConnected, String reason) {
        if(retryCount < BILLING_CONNECTION_MAX_RETRY) {
            m_activity.getWindow().getDecorView().postDelayed(
                    () -> StartBillingConnection(retryCount + 1, onConnected),
                    BILLING_CONNECTION_RETRY_DELAY
            );
            return;
        }

        m_isPurchasing = false;
        Log.e("DEVBASE:BILLING:", "Billing connection failed: " + reason);
        if(onConnected != null && m_BillingEventListener != null) {
            m_BillingEventListener.onBillingFail("-100", Common.getString(R.string.ids_not_init));
        }
    }

    /**
     * Re-runs startWork for the same code. Example: counts 0, 1 and 2 each schedule a retry and
     * become 1, 2 and 3; at 3 the count is reset to 0 and the product-load failure is reported.
     */
    private void RetryProductQuery(String code) {
        if(m_productQueryRetryCount < PRODUCT_QUERY_MAX_RETRY) {
            m_productQueryRetryCount++;
            Log.d("DEVBASE:BILLING:", "Retry product query : " + m_productQueryRetryCount);
            m_activity.getWindow().getDecorView().postDelayed(
                    () -> startWork(code),
                    PRODUCT_QUERY_RETRY_DELAY
            );
        } else {
            m_productQueryRetryCount = 0;
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-100",
                    Common.getString(R.string.ids_googleplay_product_load_failed));
        }
    }

    /**
     * Written with apply, so the value is stored in the background while later reads in this
     * process already see it.
     */
    private void SetPurchaseState(boolean bOn)
    {
        SharedPreferences pref = m_context.getSharedPreferences("RABBIT_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        Log.d("DEVBASE:BILLING:", "PurchaseState " + (bOn ? "ON" : ""));
        edit.putString("PURCHASE_STATE", bOn ? "ON" : "");
        edit.apply();
    }

    /**
     * A null onConnected marks the init path, which continues into LoadPriceTable; any other
     * caller gets its callback instead. Pending purchases are enabled for one-time products, and
     * this object receives purchase updates.
     */
    private void StartBillingConnection(int retryCount, Runnable onConnected)
    {
        if (m_context == null)
        {
            m_isPurchasing = false;
            Log.e("DEVBASE:BILLING:", "Billing Context is not initialized.");
            if (onConnected == null || m_BillingEventListener == null) return;
            m_BillingEventListener.onBillingFail("-100", Common.getString(R.string.ids_not_init));
            return;
        }

        if (m_billingClient == null) {
            m_billingClient = BillingClient.newBuilder(m_context)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build()
                    )
                    .enableAutoServiceReconnection()
                    .setListener(this)
                    .build();
        }

        // An already-ready client skips startConnection and continues at once, as the setup
        // callback would.
        if (m_billingClient.isReady()) {
            if (onConnected != null) {
                onConnected.run();
                return;
            }
            LoadPriceTable();
            return;
        }

        try
        {
            m_billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // A non-OK setup result goes through the same retry ladder as a thrown
                    // IllegalStateException.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        complain("Problem setting up in-app billing: " + billingResult.getResponseCode() + "/" + billingResult.getDebugMessage());
                        RetryBillingConnection(retryCount, onConnected, billingResult.getResponseCode()
                                + "/" + billingResult.getDebugMessage());
                        return;
                    }

                    Log.d("DEVBASE:BILLING:", "onBillingSetupFinished ");
                    if (onConnected != null) {
                        onConnected.run();
                        return;
                    }

                    LoadPriceTable();
                }

                // A disconnect is only logged; the client was built with automatic service
                // reconnection enabled.
                @Override
                public void onBillingServiceDisconnected()
                {
                    Log.d("DEVBASE:BILLING:", "onBillingServiceDisconnected");
                }
            });
        } catch (IllegalStateException e) {
            RetryBillingConnection(retryCount, onConnected, e.getMessage());
        }
    }

    /**
     * Builds a new client even if one exists, then connects with no callback so the price table
     * and inventory load once the connection is ready.
     */
    @Override
    public void init(Activity activity) {
        super.init(activity);
        m_billingClient = BillingClient.newBuilder(m_context)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        StartBillingConnection(0,null);
    }

    /**
     * Without sign-in it fails with -102 and clears m_isPurchasing. The receipt is the purchase's
     * original JSON, UTF-8 encoded as Base64 without line breaks, and the price strings of the
     * first product are stored in the shared fields before the server call.
     */
    private void authServer(Purchase p, BillingAuthWithServerListener listener)
    {
        if (!DevBase.getInstance().isSignIn())
        {
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-102", Common.getString(R.string.ids_not_login));
            return;
        }

        BillingBase.BillingParam param = new BillingBase.BillingParam();
        String orderId = p.getOriginalJson();
        String sku = p.getProducts().get(0);
        String signature = p.getSignature();

        byte[] Query = orderId.getBytes(StandardCharsets.UTF_8);
        String Query64Encoded = Base64.encodeToString(Query, Base64.NO_WRAP);
        Log.d("DEVBASE:BILLING:", "authServer:" + sku);

        param.m_memberSID = DevBase.getInstance().m_SignInfo.getMemberSID();
        param.m_receipt = Query64Encoded;
        param.m_signature = signature;
        param.m_sku = sku;
        param.m_storetype = m_storeType;

        m_strPriceLocale = getPriceLocale(p.getProducts().get(0));
        m_strPriceLocaleCode = getPriceLocaleCode(p.getProducts().get(0));
        if(isSubscription(getPaymentCodeByPackageName(sku))) {
            logSubscription("AUTH_SERVER", "sku=" + sku + ", state=" + p.getPurchaseState()
                    + ", acknowledged=" + p.isAcknowledged() + ", price=" + m_strPriceLocale);
        }

        authWithServer(listener, param);
    }

    private void complain(String message)
    {
        Log.e("DEVBASE:BILLING:", "**** Billing Error: " + message);
    }

    /**
     * Returns the "amount|currency" value written by updatePaymentCodePrice, such as "4.99|USD",
     * or "" when no payment code has this package_name.
     */
    public String getPriceLocale(String package_name)
    {
        for(PaymentCode p : m_paymentCodeList)
        {
            if(Objects.equals(p.package_name, package_name))
            {
                return p.price_localeValue;
            }
        }
        return "";
    }

    /**
     * Returns the currency code stored by updatePaymentCodePrice, or "" when no payment code has
     * this package_name.
     */
    public String getPriceLocaleCode(String package_name)
    {
        for(PaymentCode p : m_paymentCodeList)
        {
            if(Objects.equals(p.package_name, package_name))
            {
                return p.price_locale;
            }
        }
        return "";
    }

    /**
     * A null payment code is not a subscription, so it maps to the one-time product type.
     */
    private String getGoogleProductType(PaymentCode paymentCode) {
        if(isSubscription(paymentCode)) {
            return BillingClient.ProductType.SUBS;
        }

        return BillingClient.ProductType.INAPP;
    }

    private PaymentCode getPaymentCodeByPackageName(String package_name)
    {
        for(PaymentCode p : m_paymentCodeList) {
            if(Objects.equals(p.package_name, package_name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Matches on the first product of each purchase only; returns null when the inventory has not
     * been loaded or nothing matches.
     */
    private Purchase getPurchase(String package_name)
    {
        List<Purchase> purchases = this.m_purchaseList;

        if (purchases == null) return null;

        for (Purchase purchase : purchases)
        {
            String sku = purchase.getProducts().get(0);
            if (sku.equals(package_name))
            {
                return purchase;
            }
        }

        return null;
    }

    /**
     * Same first-product match as getPurchase, returning whether one exists.
     */
    private boolean hasPurchase(String package_name)
    {
        List<Purchase> purchases = this.m_purchaseList;

        if (purchases == null) return false;

        for (Purchase purchase : purchases)
        {
            String sku = purchase.getProducts().get(0);
            if (sku.equals(package_name))
                return true;
        }

        return false;
    }

    private boolean hasSubscriptionPaymentCode() {
        for(PaymentCode p : m_paymentCodeList) {
            if(isSubscription(p)) return true;
        }
        return false;
    }

    /**
     * The type comparison ignores case, so "subs" and "Subs" also count; a null code is never a
     * subscription.
     */
    private boolean isSubscription(PaymentCode paymentCode) {
        return paymentCode != null && "SUBS".equalsIgnoreCase(paymentCode.type);
    }

    private void logSubscription(String event, String message) {
        Log.d(SUBS_LOG_TAG, "[" + event + "] " + message);
    }

    /**
     * Clears m_isPurchasing on every finished inventory query. m_Inventory is set by any response
     * to the first stage, so the null branch covers only a finish reached before any response
     * arrived.
     */
    private void onQueryInventoryFinished() {
        Log.d("DEVBASE:BILLING:", "Query inventory finished.");
        m_isPurchasing = false;

        if (m_billingClient == null) return;

        if (m_Inventory != null)
        {
            ConsumeProcess();
        } else {
            CheckAndQueryPurchaseHistory(true);
            Log.d("DEVBASE:BILLING:", "Inventory is null");
        }
    }

    /**
     * Looks up the payment code by its code field, not by package_name, and reports -103 when none
     * matches. The Play query and the billing flow run on the UI thread, and m_isPurchasing stays
     * true after a successful launch until the purchase update or the inventory query clears it.
     */
    private void startWork(String code)
    {
        m_ConsumeLimit = 0;
        m_currentSKU = "";
        m_currentPaymentCode = null;

        /// sku 정보 얻기
        for(PaymentCode p : m_paymentCodeList)
        {
            if (p.code.equals(code))
            {
                m_currentSKU = p.package_name;
                m_currentPaymentCode = p;
                break;
            }
        }

        if(m_currentSKU.isEmpty()) {
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-103", Common.getString(R.string.ids_not_exist_item));
            return;
        }

        Log.d("DEVBASE:BILLING:", m_currentSKU);
        if(isSubscription(m_currentPaymentCode)) {
            logSubscription("PURCHASE_START", "code=" + code + ", sku=" + m_currentSKU);
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    QueryProductDetailsParams itemSkuDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(m_currentSKU)
                                            .setProductType(getGoogleProductType(m_currentPaymentCode))
                                            .build()
                            ))
                            .build();

                    Log.d("DEVBASE:BILLING:", "Start Purchase :" + m_currentSKU);

                    m_billingClient.queryProductDetailsAsync(itemSkuDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
                        {
                            List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                            LogUnfetchedProducts(queryProductDetailsResult);
                            Log.d("DEVBASE:BILLING:", "BillingResultCode : " + billingResult.getResponseCode() + "/" + billingResult.getDebugMessage());
                            Log.d("DEVBASE:BILLING:", "list is " + skuDetailsList.size());

                            // The fresh single-product result is preferred; the cached price-table
                            // list is the fallback when that query comes back without the product.
                            ProductDetails productDetails = FindProductDetails(skuDetailsList, m_currentSKU);
                            if(productDetails == null) {
                                productDetails = FindProductDetails(m_productDetailsList, m_currentSKU);
                            }

                            if(productDetails == null) {
                                Log.d("DEVBASE:BILLING:", "Target product is missing: " + m_currentSKU);
                                RetryProductQuery(code);
                                return;
                            }

                            // A found product ends the retry sequence, and its price is refreshed
                            // on the payment code before the flow starts.
                            m_productQueryRetryCount = 0;
                            Log.d("DEVBASE:BILLING:", productDetails.getProductId());
                            updatePaymentCodePrice(m_currentPaymentCode, productDetails);

                            BillingFlowParams.ProductDetailsParams.Builder productBuilder =
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails);

                            // A subscription flow needs an offer token; the first offer is used,
                            // the same offer updatePaymentCodePrice takes its price from.
                            if(isSubscription(m_currentPaymentCode)) {
                                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                                if(offers == null || offers.isEmpty()) {
                                    m_isPurchasing = false;
                                    m_BillingEventListener.onBillingFail("-100",
                                            Common.getString(R.string.ids_googleplay_product_load_failed));
                                    return;
                                }
                                productBuilder.setOfferToken(offers.get(0).getOfferToken());
                                logSubscription("OFFER_SELECTED", "sku=" + m_currentSKU
                                        + ", offers=" + offers.size());
                            }

                            ImmutableList productDetailsParamsList = ImmutableList.of(
                                    productBuilder.build()
                            );

                            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList);
                            if(!m_purchaseUUID.isEmpty()) {
                                billingFlowParamsBuilder
                                        .setObfuscatedAccountId(m_purchaseUUID)
                                        .setObfuscatedProfileId(m_purchaseUUID);
                            }

                            BillingFlowParams flowParams = billingFlowParamsBuilder.build();
                            BillingResult launchResult = m_billingClient.launchBillingFlow(m_activity, flowParams);

                            // Setting PURCHASE_STATE here lets CheckAndQueryPurchaseHistory
                            // re-query inventory once after the flow, even if the first inventory
                            // pass finds nothing.
                            if(launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if(isSubscription(m_currentPaymentCode)) {
                                    logSubscription("BILLING_FLOW_LAUNCHED", "sku=" + m_currentSKU);
                                }
                                SetPurchaseState(true);
                                return;
                            }

                            // A failed launch clears both the in-progress flag and PURCHASE_STATE,
                            // and the Play response code is passed on as the failure code.
                            m_isPurchasing = false;
                            SetPurchaseState(false);
                            m_BillingEventListener.onBillingFail(Integer.toString(launchResult.getResponseCode()),
                                    Common.getString(R.string.ids_googleplay_product_load_failed));
                        }
                    });
                }
                catch (IllegalStateException e)
                {
                    m_isPurchasing = false;
                    m_BillingEventListener.onBillingFail("-101", Common.getString(R.string.ids_unknown_error));
                }
            }
        });
    }

    /**
     * Leaves the payment code unchanged when Play returns no usable offer or pricing phase. For
     * subscriptions with a free trial followed by a paid phase, the last phase is the paid
     * recurring price.
     */
    private void updatePaymentCodePrice(PaymentCode paymentCode, ProductDetails productDetails)
    {
        long priceAmountMicros;
        String formattedPrice;
        String priceCurrencyCode;

        if(isSubscription(paymentCode)) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if(offers == null || offers.isEmpty()) return;

            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if(phases.isEmpty()) return;

            // the last pricing phase of the first offer is used as the price
            ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
            priceAmountMicros = phase.getPriceAmountMicros();
            formattedPrice = phase.getFormattedPrice();
            priceCurrencyCode = phase.getPriceCurrencyCode();
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            if(offer == null) return;

            priceAmountMicros = offer.getPriceAmountMicros();
            formattedPrice = offer.getFormattedPrice();
            priceCurrencyCode = offer.getPriceCurrencyCode();
        }

        // Micros are divided by one million and rounded to two decimals, with Locale.US so the
        // separator is always a dot. Example: 4990000 micros in USD gives "4.99" and a locale
        // value of "4.99|USD"; 1234567 gives "1.23".
        String price = String.format(Locale.US, "%.2f", priceAmountMicros / 1E06);
        paymentCode.display_price = formattedPrice;
        paymentCode.price_locale = priceCurrencyCode;
        paymentCode.price_localeValue = price + "|" + priceCurrencyCode;
        Log.d("DEVBASE:BILLING:", "Price:" + paymentCode.package_name + ":" + paymentCode.price_localeValue);
        if(isSubscription(paymentCode)) {
            logSubscription("PRICE_APPLIED", "sku=" + paymentCode.package_name
                    + ", value=" + paymentCode.price_localeValue);
        }
    }

    /**
     * Without a loaded inventory or a matching purchase it only reports the order to the server as
     * "manual". Otherwise it consumes the purchase on Play and reports it as "auto" once Play
     * answers OK; a non-OK consume result reports nothing.
     */
    public void startConsume(String sku, String strOrderID, boolean ForceFinish)
    {
        if (m_Inventory == null || !this.hasPurchase(sku))
        {
            Log.d("DEVBASE:BILLING:", "Consuming Complete Manually! - " + strOrderID);
            consumeWithServer(strOrderID, "manual");
            return;
        }

        Log.d("DEVBASE:BILLING:", "consumeAsync : " + sku);

        ConsumeResponseListener consumeListener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log.d("DEVBASE:BILLING:", "Consume result accepted for server check. code=" + code + ", orderId=" + strOrderID);
                    consumeWithServer(strOrderID,"auto");
                    return;
                }
            }
        };

        Purchase purchase = getPurchase(sku);
        if (purchase != null)
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            m_billingClient.consumeAsync(consumeParams, consumeListener);

            // The ad tracker is notified as soon as consumeAsync is issued, not after it
            // completes, and is skipped for forced consumes or when the configured id is "Empty"
            // or "".
            if(!ForceFinish) {
                String kakaoAdTrackID = DevBase.getInstance().getStringValue(R.string.kakao_ad_track_id);
                if (!kakaoAdTrackID.equals("Empty") && !kakaoAdTrackID.equals(""))
                {
                    KakaoAdTracker.getInstance().sendInAppPurchaseData(purchase.getOriginalJson());
                }
            }
        }
    }

    /**
     * On OK the given list is not used; the inventory is queried again, so new purchases go
     * through the same ConsumeProcess and server check as purchases found at startup. Any other
     * response clears PURCHASE_STATE and the in-progress flag and reports a failure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        int responseCode = billingResult.getResponseCode();
        logSubscription("PURCHASE_UPDATED", "response=" + responseCode
                + ", count=" + (list == null ? 0 : list.size()));

        if (m_billingClient == null) {
            m_isPurchasing = false;
            m_BillingEventListener.onBillingFail("-1005", Common.getString(R.string.ids_not_init));
            return;
        }

        Log.d("DEVBASE:BILLING:", "onPurchaseUpdated : " + responseCode);
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            SetPurchaseState(false);
            complain("Error purchasing: " + responseCode);
            cancelPurchaseStatus();

            m_isPurchasing = false;
            // A user cancel is reported with -1005; other errors pass the numeric Play code with
            // the same cancel message.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                m_BillingEventListener.onBillingFail("-1005", Common.getString(R.string.ids_payment_cancel));
                return;
            }

            m_BillingEventListener.onBillingFail(Integer.toString(responseCode),
                    Common.getString(R.string.ids_payment_cancel));
            return;
        }

        Log.d("DEVBASE:BILLING:", "checkInventory2!");
        queryInventory();
    }

    /**
     * Always starts with one-time purchases; OnPurchasesResponseListener chains the subscription
     * query, and the result ends in onQueryInventoryFinished.
     */
    public void queryInventory() {
        if(m_billingClient == null) {
            Log.d("DEVBASE:BILLING:", "m_billingClient is null");
            return;
        }

        Log.d("DEVBASE:BILLING:", "Check Inventory");
        m_billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                OnPurchasesResponseListener
        );
    }

    /**
     * m_isCodeReceived stays false until LoadPriceTable has run both price queries again; with no
     * ready client it connects first and loads the table from the connection callback.
     */
    @Override
    public void refreshPriceTable() {
        m_isCodeReceived = false;
        if(m_billingClient == null || !m_billingClient.isReady()) {
            StartBillingConnection(0, this::LoadPriceTable);
            return;
        }

        LoadPriceTable();
    }

    @Override
    public void start(String code) {
        start(code,"");
    }

    /**
     * On a ready client, m_isPurchasing blocks a second purchase until this one finishes or is
     * refused. On a client that is not ready, the flag is set while connecting so repeated taps
     * start only one connection, then cleared so the re-entered start can set it again.
     */
    @Override
    public void start(String code, String payload) {
        if(!isBillingAvailable()) return;

        if(m_billingClient != null && m_billingClient.isReady()) {
            if(m_isPurchasing)
            {
                Log.d("DEVBASE:BILLING:", "Payment process in progress...");
                return;
            }

            m_isPurchasing = true;

            BillingBase.EnablePurchaseListener enableListener = new EnablePurchaseListener() {
                @Override
                public void onEnable(EnablePurchase_SettingsResult result) {
                    m_purchaseUUID = result.uuid == null ? "" : result.uuid;
                    m_productQueryRetryCount = 0;
                    startWork(code);
                }

                @Override
                public void OnDisable() {
                    m_isPurchasing = false;
                }
            };

            loadEnablePurchaseStatus(code, payload, enableListener);

            return;
        }

        if(!m_isPurchasing) {
            m_isPurchasing = true;
            StartBillingConnection(0, () -> {
                m_isPurchasing = false;
                start(code, payload);
            });
        }
    }
}
