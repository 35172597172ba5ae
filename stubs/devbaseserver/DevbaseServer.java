// Stand-in for the devbase server: the API https://{prefix}api.{devbase_host_uri}/apps/v1/ and the MyCard
// gateway https://{prefix}gateway.{uri}/ (dgateway. in test mode). A JDK HttpsServer on loopback, started
// in-process by the tests and the host example: DevbaseServer.start(port) ... stop(). It answers the form
// posts of net.quadetec.devbase.Internet (field `type`, JSON answer, errors as ERROR_CODE/ERROR_DESC) from
// the posted fields and its state in memory (members, accounts, purchases, pending purchases).
// Data files beside this one (classpath devbaseserver/...):
//   config.json     the `config` answer (app_info, payment_code, achievements, available);
//   devbase-stub.p12 self-signed PKCS12 key, password "devbase", SAN localhost, api., dapi., gateway.,
//                   dgateway., cs.localhost; also the client's javax.net.ssl.trustStore;
//   hosts           for -Djdk.net.hosts.file: those names on loopback.
// Test hooks: packets/lastPacket(key) (posted fields plus "_host", "_path"), failNext(key, code),
// garbleNext(key) (an answer that is not JSON), maintenance(title, message), maintenanceData(raw),
// config() (the live config JSON), setTester(id), grant(member, store, code), memberOf(signType,
// accountId), consumed(orderId). A key is a type ("login") or type/mode
// ("billing/START", "settings/enable_purchase"); the MyCard auth-code request is "mycard/request".
package devbaseserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DevbaseServer {
    static final String PASSWORD = "devbase";
    // Fields each SecurePacking'd type signs, in order: m_strHash = md5("DEVBASE!!" + values + "@@ESABVED").
    static final Map<String, List<String>> SIGNED = Map.of(
            "playerinfo", List.of("m_nServerID", "m_nUserID", "m_strNick", "m_nLevel", "m_nCash", "m_strExtra", "m_strAppID", "m_nAccountSID", "m_nMemberSID", "m_nPlayerSID"),
            "heartbit", List.of("m_strMode", "m_strExtra", "m_strAppID", "m_nAccountSID", "m_nMemberSID"),
            "updateaccountdata", List.of("m_strFieldID", "m_strData", "m_strAppID", "m_nAccountSID", "m_nMemberSID"),
            "changesettings", List.of("m_strMode", "m_strValue", "m_strExtra", "m_strAppID", "m_nAccountSID", "m_nMemberSID", "m_nPlayerSID", "m_strGUID"),
            "crashreport", List.of("m_nErrorLevel", "m_strReport", "m_strVersion", "m_strAppID", "m_nAccountSID", "m_nMemberSID"),
            "unregist", List.of("m_strUnregistKey", "m_strAppID", "m_nAccountSID", "m_nMemberSID"),
            "settings", List.of("m_nMemberSID", "m_strMode", "m_strParam", "m_strExtra1", "m_strExtra2", "m_strExtra3", "m_strExtra4", "m_strAuth_key", "m_nLoginTime", "m_strAppID", "m_nAccountSID"));

    static class Member { String sid, tester = "N", push = "Y", lastServer = "", country = ""; }
    static class Account { String sid, mb, sn, id, pw; }
    static class Purchase { String order, mb, store, code, token, payload; long time; boolean subs, consumed; }

    private final HttpsServer server;
    private final JsonObject config;
    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by sign type|account id
    private final Map<String, Purchase> purchases = new LinkedHashMap<>(); // by order id
    private final Map<String, String[]> pending = new HashMap<>();         // enable_purchase GUID -> member, code, payload
    private final List<Map<String, String>> packets = new ArrayList<>();
    private final Map<String, String> failNext = new HashMap<>();
    private final Set<String> garbleNext = new HashSet<>();
    private final Set<String> testers = new HashSet<>();
    private String maintenance;
    private long seq = 1000;

    private DevbaseServer(int port) throws Exception {
        try (InputStream in = DevbaseServer.class.getResourceAsStream("config.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = DevbaseServer.class.getResourceAsStream("devbase-stub.p12")) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static DevbaseServer start(int port) {
        try { return new DevbaseServer(port); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    // ---- test hooks ----
    public synchronized List<Map<String, String>> packets(String key) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : packets) if (key.equals(p.get("type")) || key.equals(p.get("_key"))) out.add(p);
        return out;
    }
    public synchronized Map<String, String> lastPacket(String key) {
        List<Map<String, String>> l = packets(key);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
    public synchronized void failNext(String key, String errorCode) { failNext.put(key, errorCode); }
    public synchronized void garbleNext(String key) { garbleNext.add(key); }
    /** Maintenance on (login ERROR_MAINTENANCE_ING, heartbit BLOCK) with one "exit" button; null title ends it. */
    public synchronized void maintenance(String title, String message) {
        if (title == null) { maintenance = null; return; }
        JsonObject m = new JsonObject(), b = new JsonObject();
        m.addProperty("title", title);
        m.addProperty("message", message);
        b.addProperty("msg", "OK");
        b.addProperty("type", "exit");
        JsonArray bs = new JsonArray();
        bs.add(b);
        m.add("buttons", bs);
        maintenance = m.toString();
    }
    /** Maintenance on with the data as given, e.g. without buttons or empty. */
    public synchronized void maintenanceData(String raw) { maintenance = raw; }
    public JsonObject config() { return config; }
    /** Marks a member (by member sid or any of its account ids) as a tester from its next login. */
    public synchronized void setTester(String id) { testers.add(id); }
    /** Records a paid, unconsumed purchase of a payment code, as a web or external store would; returns its order id. */
    public synchronized String grant(String memberSid, String storeType, String code) {
        JsonObject pc = paymentCode(code);
        if (pc == null) throw new IllegalArgumentException("no payment code " + code);
        return record("GRANT-" + (++seq), memberSid, storeType, pc, "", "").order;
    }
    public synchronized String memberOf(String signType, String accountId) {
        Account a = accounts.get(signType + "|" + accountId);
        return a == null ? null : a.mb;
    }
    public synchronized Boolean consumed(String orderId) {
        Purchase p = purchases.get(orderId);
        return p == null ? null : p.consumed;
    }

    // ---- HTTP ----
    // Requests begun and answered, for a host that waits until the work settles.
    public final java.util.concurrent.atomic.AtomicInteger begun = new java.util.concurrent.atomic.AtomicInteger(),
            answered = new java.util.concurrent.atomic.AtomicInteger();

    private void handle(HttpExchange ex) {
        begun.incrementAndGet();
        try (ex) {
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String[]> form = new ArrayList<>();
            for (String kv : body.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                form.add(new String[]{dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1))});
            }
            String answer;
            synchronized (this) { answer = answer(ex.getRequestMethod(), path, form, ex.getRequestHeaders().getFirst("Host")); }
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            answered.incrementAndGet();
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private String answer(String method, String path, List<String[]> form, String host) {
        boolean api = path.equals("/apps/v1/"), mycardAuth = path.equals("/mycard/shop/request.dev");
        if (!"POST".equals(method) || !(api || mycardAuth || path.equals("/mycard/verifiy/"))) return null;
        Map<String, String> p = new LinkedHashMap<>();
        for (String[] f : form) p.putIfAbsent(f[0], f[1]);
        String type = p.getOrDefault("type", ""), mode = p.getOrDefault("m_strMode", "");
        String key = mycardAuth ? "mycard/request" : mode.isEmpty() ? type : type + "/" + mode;
        p.put("_key", key);
        p.put("_host", host == null ? "" : host);
        p.put("_path", path);
        packets.add(Collections.unmodifiableMap(p));

        String fail = failNext.remove(key);
        if (fail == null) fail = failNext.remove(type);
        if (fail != null) return error(fail, "Server error (" + fail + ")");
        if (garbleNext.remove(key)) return "<html>502 Bad Gateway</html>";
        if (!signed(type, form)) return error("IDS_ERROR_INVALID_HASH", "The request signature does not match.");
        if (mycardAuth) return mycardAuth(p);
        if (!api && !"billing".equals(type)) return error("IDS_ERROR_INVALID_PARAM", "Unknown request: " + type);

        switch (type) {
            case "config": {
                JsonObject c = config.deepCopy();
                c.addProperty("ERROR_CODE", "");
                return c.toString();
            }
            case "login": return login(p);
            case "crashreport": return ok("consume_cnt", String.valueOf(packets("crashreport").size()));
            default: break;
        }
        Member m = signedIn(p);
        if (m == null) return error("IDS_ERROR_NOT_LOGIN", "Please sign in first.");
        switch (type) {
            case "playerinfo":
                m.lastServer = p.getOrDefault("m_nServerID", "");
                return ok("RESULT_EXTRA", p.getOrDefault("m_strExtra", ""));
            case "heartbit":
                return maintenance != null ? ok("NEXT_TIMER", "600", "MAINTENANCE_MODE", "BLOCK", "MAINTENANCE_DATA", maintenance)
                        : ok("NEXT_TIMER", "600", "MAINTENANCE_MODE", "NONE", "MAINTENANCE_DATA", "");
            case "updateaccountdata": { // comma-separated field names, one value each; "authdata" gets an auth code
                String fields = p.getOrDefault("m_strFieldID", "");
                return ok("cnt", String.valueOf(fields.split(",").length),
                        "extra", fields.equals("authdata") ? md5(m.sid + UUID.randomUUID()).substring(0, 16) : "");
            }
            case "changesettings": {
                String value = p.getOrDefault("m_strValue", "");
                if (mode.equals("PUSH_STATE")) {
                    if (!value.equals("Y") && !value.equals("N")) return error("IDS_ERROR_INVALID_PARAM", "PUSH_STATE is Y or N.");
                    m.push = value;
                }
                return ok("RESULT_MESSAGE", mode + "=" + value);
            }
            case "unregist": {
                if (!"#UNREGIST".equals(p.get("m_strUnregistKey"))) return error("IDS_ERROR_INVALID_PARAM", "Invalid unregister key.");
                accounts.values().removeIf(a -> a.mb.equals(m.sid));
                members.remove(m.sid);
                return ok("ac_sid", p.get("m_nAccountSID"));
            }
            case "settings":
                if (mode.equals("enable_purchase")) {
                    pending.put(p.getOrDefault("m_strExtra4", ""), new String[]{m.sid, p.getOrDefault("m_strParam", ""), p.getOrDefault("m_strExtra1", "")});
                    return ok("mode", mode, "status", "Y", "uuid", UUID.randomUUID().toString());
                }
                if (mode.equals("cancel_purchase"))
                    return ok("mode", mode, "status", pending.remove(p.getOrDefault("m_strParam", "")) != null ? "cancel" : "none", "uuid", "");
                return error("IDS_ERROR_INVALID_PARAM", "Unknown settings mode: " + mode);
            case "billing":
                switch (mode) {
                    case "START": return verify(p, m);
                    case "INVENTORY": {
                        List<Purchase> open = new ArrayList<>();
                        for (Purchase x : purchases.values())
                            if (x.mb.equals(m.sid) && x.store.equals(p.getOrDefault("m_strStoreType", "")) && !x.consumed) open.add(x);
                        return billingData(open);
                    }
                    case "CONSUME":
                    case "ACCEPT": {
                        Purchase x = purchases.get(p.getOrDefault("m_strOrderID", ""));
                        boolean done = x != null && x.mb.equals(m.sid) && !x.consumed;
                        if (done) x.consumed = true;
                        return ok("consume_cnt", done ? "1" : "0");
                    }
                    default: return error("IDS_ERROR_INVALID_PARAM", "Unknown billing mode: " + mode);
                }
            default:
                return error("IDS_ERROR_INVALID_PARAM", "Unknown request: " + type);
        }
    }

    private boolean signed(String type, List<String[]> form) {
        List<String> fields = SIGNED.get(type);
        if (fields == null) return true;
        int end = 0;
        while (end < form.size() && !form.get(end)[0].equals("m_strHash")) end++;
        if (end == form.size()) return false;
        StringBuilder sb = new StringBuilder();
        for (String f : fields) for (int i = 0; i < end; i++) if (form.get(i)[0].equals(f)) sb.append(form.get(i)[1]);
        return md5("DEVBASE!!" + sb + "@@ESABVED").equals(form.get(end)[1]);
    }

    private Member signedIn(Map<String, String> p) {
        Member m = members.get(p.get("m_nMemberSID"));
        Account a = byAccountSid(p.get("m_nAccountSID"));
        return m != null && a != null && a.mb.equals(m.sid) ? m : null;
    }

    private Account byAccountSid(String sid) {
        for (Account a : accounts.values()) if (a.sid.equals(sid)) return a;
        return null;
    }

    // ---- login ----
    private String login(Map<String, String> p) {
        if (maintenance != null) return error("ERROR_MAINTENANCE_ING", maintenance);
        String sn = p.getOrDefault("m_strSignType", ""), id = p.getOrDefault("m_strAccountID", "");
        String token = p.getOrDefault("m_strAccessToken", ""), pw = p.getOrDefault("m_strPassword", "");
        String link = p.getOrDefault("m_nLinkSID", "0");
        Account a;
        if (sn.equals("101")) { // deep link: the member's own account, with the link's token
            a = null;
            for (Account x : accounts.values()) if (x.mb.equals(id)) { a = x; break; }
            if (a == null || token.isEmpty()) return authError();
        } else if (sn.equals("99") && id.equals("#CREATE#")) {
            a = newAccount(sn, "guest" + (++seq), link);
        } else if (sn.equals("99") || token.equals("PASSWORD_MODE")) {
            a = accounts.get(sn + "|" + id);
            if (a == null || !a.pw.equals(sn.equals("99") ? token : pw)) return authError();
        } else {
            if (id.isEmpty() || token.isEmpty()) return authError();
            a = accounts.get(sn + "|" + id);
            if (a == null) a = newAccount(sn, id, link);
        }
        if (a == null) return error("IDS_ERROR_NOT_LOGIN", "The member to link does not exist.");
        if (!link.equals("0") && !link.isEmpty() && !a.mb.equals(link))
            return error("IDS_ERROR_ALREADY_LINKED", "This account already belongs to another member.");
        Member m = members.get(a.mb);
        String lc = p.getOrDefault("m_strlc_", "");
        if (lc.contains("-")) m.country = lc.substring(lc.lastIndexOf('-') + 1);
        boolean tester = testers.contains(m.sid);
        for (Account x : accounts.values()) if (x.mb.equals(m.sid) && testers.contains(x.id)) tester = true;
        m.tester = tester ? "Y" : "N";

        JsonObject account = obj("ac_sid", a.sid, "ac_state", "1", "mb_sid", a.mb, "sn_code", a.sn, "ac_id", a.id, "ac_pw", a.pw);
        JsonObject member = obj("mb_sid", m.sid, "mb_state", "1",
                "mb_logindate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                "access_token", UUID.randomUUID().toString(), "cms_token", UUID.randomUUID().toString(), "is_new", "",
                "mb_tester", m.tester, "last_server", m.lastServer, "last_area", "", "country", m.country,
                "extraInfo1", "", "extraInfo2", "", "extraInfo3", "", "notifych1", "", "notifych2", "", "notifych3", "");
        JsonObject r = obj("ERROR_CODE", "");
        r.add("account", account);
        r.add("member", member);
        return r.toString();
    }

    /** A new account on the member to link, or on a new member; null when the member to link is unknown. */
    private Account newAccount(String sn, String id, String link) {
        Member m;
        if (link.equals("0") || link.isEmpty()) {
            m = new Member();
            m.sid = String.valueOf(++seq);
            members.put(m.sid, m);
        } else if ((m = members.get(link)) == null) return null;
        Account a = new Account();
        a.sid = String.valueOf(++seq);
        a.mb = m.sid;
        a.sn = sn;
        a.id = id;
        a.pw = UUID.randomUUID().toString().replace("-", "");
        accounts.put(sn + "|" + id, a);
        return a;
    }

    private String authError() { return error("IDS_ERROR_LOGIN_AUTH", "Authentication failed. Please sign in again."); }

    // ---- billing ----
    private String verify(Map<String, String> p, Member m) {
        JsonObject r;
        try {
            r = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(p.getOrDefault("m_strReceipt", "")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("IDS_ERROR_INVALID_RECEIPT", "The receipt cannot be read.");
        }
        String sku = p.getOrDefault("m_strSku", ""), product = str(r, "productId");
        JsonObject pc = paymentCode(product.isEmpty() ? sku : product);
        if (pc == null) return error("IDS_ERROR_NOT_EXIST_ITEM", product.isEmpty() ? sku : product);
        String pkg = str(pc, "package_name");
        if (!sku.isEmpty() && !sku.equals(pkg) && !sku.equals(str(pc, "code")))
            return error("IDS_ERROR_INVALID_RECEIPT", "The receipt is for " + pkg + ", not " + sku + ".");
        String order = str(r, "orderId");
        if (order.isEmpty()) order = str(r, "facTradeSeq");
        if (order.isEmpty()) order = str(r, "purchaseToken");
        if (order.isEmpty()) return error("IDS_ERROR_INVALID_RECEIPT", "The receipt has no order id.");
        Purchase x = purchases.get(order);
        if (x != null && x.consumed) return error("IDS_ERROR_ALREADY_PURCHASE", pkg);
        if (x != null && !x.mb.equals(m.sid)) return error("IDS_ERROR_INVALID_RECEIPT", "The receipt belongs to another member.");
        if (x == null) {
            String guid = p.getOrDefault("m_nGUID", ""), payload = ""; // the payload of this purchase's enable_purchase
            String[] pend = pending.get(guid);
            if (pend != null && pend[0].equals(m.sid) && pend[1].equals(str(pc, "code"))) payload = pending.remove(guid)[2];
            x = record(order, m.sid, p.getOrDefault("m_strStoreType", ""), pc, str(r, "purchaseToken"), payload);
        }
        return billingData(List.of(x));
    }

    private Purchase record(String order, String mb, String store, JsonObject pc, String token, String payload) {
        Purchase x = new Purchase();
        x.order = order;
        x.mb = mb;
        x.store = store;
        x.code = str(pc, "code");
        x.subs = "SUBS".equalsIgnoreCase(str(pc, "type"));
        x.token = token;
        x.payload = payload;
        x.time = System.currentTimeMillis();
        purchases.put(order, x);
        return x;
    }

    private String billingData(List<Purchase> list) {
        JsonArray items = new JsonArray(), subs = new JsonArray();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (Purchase x : list)
            (x.subs ? subs : items).add(obj("orderid", x.order, "sku", x.code, "token", x.token,
                    "timestamp", String.valueOf(x.time / 1000), "state", "0", "st_code", x.store, "payload", x.payload,
                    "expire_date", x.subs ? f.format(new Date(x.time + 30L * 24 * 3600 * 1000)) : "", "token_state", ""));
        JsonObject r = obj("ERROR_CODE", "", "subs_pull_checked", "0", "subs_pull_renewed", "0", "message", "");
        r.add("item_list", items);
        r.add("subs_list", subs);
        return r.toString();
    }

    private String mycardAuth(Map<String, String> p) {
        if (!members.containsKey(p.getOrDefault("mbsid", ""))) return error("IDS_ERROR_NOT_LOGIN", "Please sign in first.");
        JsonObject pc = paymentCode(p.getOrDefault("code", ""));
        if (pc == null) return error("IDS_ERROR_NOT_EXIST_ITEM", p.getOrDefault("code", ""));
        String auth = "MC" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
        return ok("status", "1", "result_code", auth);
    }

    /** The payment code whose code or package_name is the given id. */
    private JsonObject paymentCode(String id) {
        for (JsonElement e : config.getAsJsonArray("payment_code")) {
            JsonObject pc = e.getAsJsonObject();
            if (id.equals(str(pc, "code")) || id.equals(str(pc, "package_name"))) return pc;
        }
        return null;
    }

    // ---- JSON helpers ----
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String ok(String... kv) {
        JsonObject o = obj(kv);
        o.addProperty("ERROR_CODE", "");
        return o.toString();
    }

    private static String error(String code, String desc) { return obj("ERROR_CODE", code, "ERROR_DESC", desc).toString(); }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // default charset, as the client's Common.md5
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
