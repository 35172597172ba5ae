/*
 * Robolectric tests that drive the game's command interface through UnityHost. They send JSON
 * commands plus "store", "wait" and "deeplink" lines, then check the replies the host recorded,
 * the packets the fake server received, toasts and log output. Each test resets the static billing
 * stubs, starts a host, selects a store type, signs in as a guest and buys SKUs. The tests cover
 * price loading, unpaid cancels, paid purchases with their consume and event reports, a lost store
 * consume, and each store type the host offers. They also cover refusals when codes, sign-in or a
 * billing type are missing.
 */
package net.quadetec.devbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.quadetec.huawei.HuaweiService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        // Stub state such as testPaysNextPurchase and the OWNED list is static, so without this
        // reset it would carry from one test into the next.
        BillingClient.testReset();
        HuaweiService.testReset();
        host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Init and a guest sign-in with that store type; returns the member sid. */
    private String signIn(String store) throws Exception {
        // The store type is chosen before Init; for example, "one" makes OnInitResult report
        // store_type 3.
        host.run("store " + store);
        host.run("{\"func_name\":\"Init\"}");
        await("OnInitResult", 1);
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\"}");
        await("OnSignInResult", 1);
        host.run("wait 500");
        return InitAndGuestTest.last(host, "OnSignInResult").getString("member_sid");
    }

    private void await(String func, int count) throws Exception {
        // Polls at most 50 times with 100 ms waits, then fails with "no <func>". The count is
        // cumulative for the whole test, so after a refresh, await(..., 3) waits for the third
        // code list overall.
        for (int i = 0; i < 50 && host.replies(func).size() < count; i++) host.run("wait 100");
        assertTrue("no " + func, host.replies(func).size() >= count);
    }

    private void buy(String sku) throws Exception {
        // The payload is "p-" plus the SKU, so tests can match it back, for example p-1002.
        // Nothing polls for a reply, because an unpaid purchase sends none; the fixed 500 ms wait
        // is all the time it gets.
        host.run("{\"func_name\":\"StartPurchase\",\"sku\":\"" + sku + "\",\"payload\":\"p-" + sku + "\"}");
        host.run("wait 500");
    }

    private JSONObject code(String code) throws Exception {
        // Searches only the most recent code list and throws an AssertionError when the code is
        // missing from it.
        JSONArray list = InitAndGuestTest.last(host, "OnBillingCodeListResult").getJSONArray("payment_code_list");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("code").equals(code)) return list.getJSONObject(i);
        throw new AssertionError("no code " + code);
    }

    private JSONObject lastItem() throws Exception {
        JSONObject data = InitAndGuestTest.last(host, "OnStartPurchaseResult").getJSONObject("billingData");
        // A subscription purchase fills subs_list instead of item_list, so an empty item_list
        // falls back to subs_list. Only the first entry is read.
        JSONArray items = data.getJSONArray("item_list").length() > 0 ? data.getJSONArray("item_list") : data.getJSONArray("subs_list");
        return items.getJSONObject(0);
    }

    private List<String> toasts() {
        List<String> out = new ArrayList<>();
        // Strips the 7-character "toast: " prefix. The list covers every toast shown since the
        // host started, which is why tests compare it as a whole.
        for (String s : host.seen) if (s.startsWith("toast: ")) out.add(s.substring(7));
        return out;
    }

    private static String text(int id) {
        // Resolved through the app's resources, so expected toast texts follow the string
        // resources and not fixed literals.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Map<String, String> last(String key) {
        // Returns the latest packet for that server path and fails if the path was never sent.
        Map<String, String> p = host.server.lastPacket(key);
        assertTrue("no " + key, p != null);
        return p;
    }

    /** The unpaid answer: the purchase was enabled, then cancelled on the server under the same id; no toast, no reply. */
    private void assertCancelled(String sku, int replies) {
        assertEquals(sku, last("settings/enable_purchase").get("m_strParam"));
        // The id the purchase was enabled under (m_strExtra4) must be the id that was cancelled.
        // The replies argument is the count taken before buying, so an equal count proves the
        // cancel sent no OnStartPurchaseResult.
        assertEquals(last("settings/enable_purchase").get("m_strExtra4"), last("settings/cancel_purchase").get("m_strParam"));
        assertEquals(List.of(), toasts());
        assertEquals(replies, host.replies("OnStartPurchaseResult").size());
    }

    @Test
    public void googleLoadsStorePricesAndCancelsAnUnpaidPurchase() throws Exception {
        signIn("google");
        await("OnBillingCodeListResult", 2);
        assertEquals("$4.99", code("1002").getString("display_price"));
        assertEquals("USD", code("1002").getString("price_locale"));
        assertEquals("4.99|USD", code("1002").getString("price_localeValue"));
        // the subscription takes the last pricing phase of its first offer, not the free trial
        assertEquals("$2.99", code("1003").getString("display_price"));
        assertEquals("2.99|USD", code("1003").getString("price_localeValue"));
        // Store type "1" marks the google store in the inventory packet.
        assertEquals("1", last("billing/INVENTORY").get("m_strStoreType"));

        // Taken before the buy, so assertCancelled can show that the cancel added no reply.
        int replies = host.replies("OnStartPurchaseResult").size();
        buy("1002");
        assertEquals("p-1002", last("settings/enable_purchase").get("m_strExtra1"));
        assertCancelled("1002", replies);

        // A SKU missing from the payment codes is refused with ids_not_exist_item and -103. The
        // earlier cancel made no toast, so this is the only one in the list.
        buy("9999");
        assertEquals(List.of(text(R.string.ids_not_exist_item) + "(-103)"), toasts());
    }

    @Test
    public void googlePaidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        // The event flags are added to the config before signIn, so Init loads them. The log
        // checks at the end depend on this.
        JsonObject appInfo = host.server.config().getAsJsonObject("app_info");
        appInfo.addProperty("app_meta_event", "Y");
        appInfo.addProperty("app_adjust_inapp_event", "inapp1");
        signIn("google");
        // Makes the stub pay for the next purchase instead of leaving it unpaid.
        BillingClient.testPaysNextPurchase = true;
        buy("1002");

        JSONObject item = lastItem();
        assertEquals("1002", item.getString("sku"));
        assertEquals("p-1002", item.getString("payload"));
        String order = item.getString("orderid");
        assertTrue(order.startsWith("GPA."));
        // The START packet carries the store product id mapped from code 1002 and the
        // "price|currency" value from the code list.
        assertEquals("net.quadetec.pomodor.gem500", last("billing/START").get("m_strSku"));
        assertEquals("4.99|USD", last("billing/START").get("m_strCurrency"));
        // consumed at the store ("auto" follows the store's consume) and on the server
        assertEquals(order, last("billing/CONSUME").get("m_strOrderID"));
        assertEquals("auto", last("billing/CONSUME").get("m_strType"));
        assertEquals(Boolean.TRUE, host.server.consumed(order));
        assertEquals(List.of(), toasts());

        assertTrue(log("FirebaseAnalytics").contains("value=4.99") && log("FirebaseAnalytics").contains("order_id=" + order));
        assertTrue(log("AppEventsLogger").contains("purchase 4.99 USD"));
        assertTrue(log("Adjust").contains("inapp1") && log("Adjust").contains("revenue 4.99 USD order " + order));
    }

    private static String log(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReceiptTheServerAlreadyConsumedIsForceConsumedWithoutFailure() throws Exception {
        signIn("google");
        BillingClient.testPaysNextPurchase = true;
        buy("1002");
        String order = lastItem().getString("orderid");
        // the store's consume got lost: it owns the purchase again, the server has consumed it
        Field owned = BillingClient.class.getDeclaredField("OWNED"), bought = BillingGoogle.class.getDeclaredField("m_purchaseList");
        owned.setAccessible(true);
        bought.setAccessible(true);
        ((List<Object>) owned.get(null)).addAll((List<Object>) bought.get(DevBase.getInstance().getBilling()));
        // Counts taken before the refresh, so the checks below see exactly one extra START and one
        // extra CONSUME.
        int starts = host.server.packets("billing/START").size(), consumes = host.server.packets("billing/CONSUME").size();

        host.run("{\"func_name\":\"RefreshBillingPrice\"}");
        host.run("wait 500");
        assertEquals(starts + 1, host.server.packets("billing/START").size());
        assertEquals(consumes + 1, host.server.packets("billing/CONSUME").size());
        // The force consume goes out with an empty order id and type auto, and no toast appears.
        // The reported item still has the original order.
        assertEquals("", last("billing/CONSUME").get("m_strOrderID"));
        assertEquals("auto", last("billing/CONSUME").get("m_strType"));
        assertEquals(order, lastItem().getString("orderid"));
        assertEquals(List.of(), toasts());
    }

    @Test
    public void refreshBillingPriceSendsTheStorePricesAgain() throws Exception {
        signIn("google");
        await("OnBillingCodeListResult", 2);
        // Waits for a third list, the one from the refresh, and then checks the prices from that
        // newest list.
        host.run("{\"func_name\":\"RefreshBillingPrice\"}");
        await("OnBillingCodeListResult", 3);
        assertEquals("0.99|USD", code("1001").getString("price_localeValue"));
        assertEquals("2.99|USD", code("1003").getString("price_localeValue"));
    }

    @Test
    public void oneStoreHandsCodesOnAndRefusesPurchases() throws Exception {
        signIn("one");
        assertEquals("3", InitAndGuestTest.last(host, "OnInitResult").getString("store_type"));
        await("OnBillingCodeListResult", 2);
        // The "one" store shows no display price; only the price_dollar_google value from the
        // codes comes through.
        assertEquals("", code("1002").getString("display_price"));
        assertEquals("4.99", code("1002").getString("price_dollar_google"));
        buy("1002");
        // The purchase is refused with a toast before anything is enabled on the server.
        assertEquals(List.of(text(R.string.ids_onestore_service_err) + "(BILLING_ONESTORE_DISABLED)"), toasts());
        assertEquals(0, host.server.packets("settings/enable_purchase").size());
    }

    @Test
    public void myCardStartsWithTheGatewaysAuthCodeAndIsCancelled() throws Exception {
        String member = signIn("mycard");
        int replies = host.replies("OnStartPurchaseResult").size();
        buy("1002");
        Map<String, String> auth = last("mycard/request");
        // The gateway request carries the SKU as code and the signed-in member as mbsid.
        assertEquals("1002", auth.get("code"));
        assertEquals(member, auth.get("mbsid"));
        assertTrue(auth.get("_host").startsWith("dgateway.localhost")); // devbase_test_mode Y
        assertCancelled("1002", replies);
    }

    @Test
    public void huaweiLoadsAndRefreshesPricesCancelsUnpaidAndConsumesPaid() throws Exception {
        signIn("huawei");
        await("OnBillingCodeListResult", 2);
        host.run("{\"func_name\":\"RefreshBillingPrice\"}");
        await("OnBillingCodeListResult", 3);
        assertEquals("$4.99", code("1002").getString("display_price"));
        assertEquals("4.99|USD", code("1002").getString("price_localeValue"));
        int replies = host.replies("OnStartPurchaseResult").size();
        buy("1002"); // 60000 -> -1005: no toast, no reply, the lock is released
        assertEquals(List.of(), toasts());
        assertEquals(replies, host.replies("OnStartPurchaseResult").size());

        HuaweiService.testPaysNextPurchase = true;
        buy("1002");
        // There are two enable_purchase packets, one for each buy, which shows the second buy was
        // allowed after the first was cancelled.
        assertEquals(2, host.server.packets("settings/enable_purchase").size());
        assertEquals("6", last("billing/START").get("m_strStoreType"));
        JSONObject item = lastItem();
        assertEquals("1002", item.getString("sku"));
        assertEquals(item.getString("orderid"), last("billing/CONSUME").get("m_strOrderID"));
        assertEquals(Boolean.TRUE, host.server.consumed(item.getString("orderid")));
    }

    @Test
    public void crossOpensTheBillingPageAndItsDeepLinkSendsTheInventory() throws Exception {
        // Everything after "cross " is passed along as the player id, and it ends up as
        // playerid=player-7 in the billing page URL.
        String member = signIn("cross player-7");
        buy("1002");
        assertTrue(host.seen.contains("activity: net.quadetec.devbase.BillingCustomActivity"));
        assertTrue(host.seen.stream().anyMatch(s -> s.startsWith("activity: android.intent.action.VIEW https://api.localhost:")
                && s.endsWith("/rest/billing/cross/?act=start&appid=1000&os=a&playerid=player-7")));

        // The fake server grants order 1001 to the member under store type 7. The deep link then
        // makes the app send its inventory, and that inventory includes the granted order.
        String order = host.server.grant(member, "7", "1001");
        host.run("deeplink pomodor://link/billing/cross/done");
        assertEquals("7", last("billing/INVENTORY").get("m_strStoreType"));
        assertEquals(order, lastItem().getString("orderid"));
        assertEquals("1001", lastItem().getString("sku"));
    }

    @Test
    public void purchasesAreRefusedWithoutCodesSignInOrBilling() throws Exception {
        // An empty payment_code array makes the first buy fail as not initialised. After the
        // SIGNOUT mode, the second buy fails as not signed in; both use -102.
        host.server.config().add("payment_code", new JsonArray());
        signIn("google");
        buy("1002");
        host.run("{\"func_name\":\"SignIn\",\"sign_type\":\"99\",\"mode\":\"SIGNOUT\"}");
        buy("1002");
        assertEquals(List.of(text(R.string.ids_not_init) + "(-102)", text(R.string.ids_not_login) + "(-102)"), toasts());
        assertFalse(host.server.packets("settings/enable_purchase").size() > 0);

        // An unsupported store answers with an error code in OnStartPurchaseResult and shows no
        // toast.
        host.run("store apple");
        buy("1002");
        assertEquals("DEVBASE_INVALID_BILLING_TYPE", InitAndGuestTest.last(host, "OnStartPurchaseResult").getString("error_code"));
    }
}
