/*
 * Stand-in for the trading server that the app talks to over WebSocket, written for the tests and
 * for the README start command (not the real server). It follows shared/protocol.md: one JSON request
 * per text frame, one compact reply {"type":..,"message":..} in order; only sockets on the /PRICE path
 * get unprompted frames (the prices, every second). Accounts, positions, orders, margin, P/L and
 * candles are computed from its own state; data set and value formats: ServerData.java.
 *
 * Start:  java tradeserver.TradeServer [port]   (or -Dtradeserver.port=..; default 18866, 127.0.0.1)
 * Tests:  TradeServer s = TradeServer.start(0); ... s.getPort(); s.setTicking(false); s.setPrice("LLGUSD", 2300);
 *         s.tick(); s.stop();
 */
package tradeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import tradeserver.ServerData.Account;
import tradeserver.ServerData.Closed;
import tradeserver.ServerData.Deal;
import tradeserver.ServerData.Group;
import tradeserver.ServerData.LimitOrder;
import tradeserver.ServerData.Position;
import tradeserver.ServerData.Product;

public final class TradeServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final double EPS = 1e-9;
    private static final Map<String, Long> PERIODS = new LinkedHashMap<>();
    static {
        long m = 60_000L;
        PERIODS.put("_ONE_MIN", m); PERIODS.put("_FIVE_MIN", 5 * m); PERIODS.put("_TEN_MIN", 10 * m);
        PERIODS.put("_THIRTY_MIN", 30 * m); PERIODS.put("_ONE_HR", 60 * m); PERIODS.put("_FOUR_HR", 240 * m);
        PERIODS.put("_ONE_DAY", 1440 * m);
    }

    /** A request naming an unknown account or order: answered with type Error. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String m) { super(m, null, false, false); }
    }

    private final ServerData data;
    private final Market market = new Market(42);
    private final WebSocketServer ws;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tradeserver-tick");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile boolean ticking = true;
    private long loginSeq = System.currentTimeMillis() / 1000 % 1_000_000 * 1000;

    private TradeServer(int port) {
        long now = System.currentTimeMillis();
        data = ServerData.load(fmt(now, "yyyyMMdd"));
        market.seed(data.products.values(), now);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override public void onStart() { started.countDown(); }
            @Override public void onOpen(WebSocket c, ClientHandshake h) { if (isPrice(c)) send(c, priceFrame()); }
            @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket c, String text) { send(c, handle(text)); }
            @Override public void onError(WebSocket c, Exception e) {
                if (c == null) { startError = e; started.countDown(); }
            }
        };
    }

    // ---------------------------------------------------------------- public API (main and tests)

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("tradeserver.port", "18866"));
        TradeServer s = start(port);
        System.out.println("Trade server stand-in listening on ws://127.0.0.1:" + s.getPort()
                + " (accounts in tradeserver/ServerData.java: client " + ServerData.DEMO_ACCOUNT + ", sales "
                + ServerData.SALES_ACCOUNT + ", password " + ServerData.PASSWORD + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    /** Starts a server with a fresh data set on 127.0.0.1:port (0 = any free port); returns once listening. */
    public static TradeServer start(int port) throws IOException {
        TradeServer s = new TradeServer(port);
        s.ws.setReuseAddr(true);
        s.ws.setConnectionLostTimeout(0);
        s.ws.setDaemon(true);
        s.ws.start();
        try {
            if (!s.started.await(10, TimeUnit.SECONDS)) s.startError = new IOException("timeout");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            s.startError = e;
        }
        if (s.startError != null) {
            s.stop();
            throw new IOException("cannot listen on 127.0.0.1:" + port, s.startError);
        }
        s.timer.scheduleAtFixedRate(() -> {
            try {
                if (s.ticking) s.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 1, 1, TimeUnit.SECONDS);
        return s;
    }

    public void stop() {
        timer.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.nio.channels.ClosedSelectorException e) {
            // the library's selector thread ended first while the sockets were still being closed: it closed them
        }
    }

    public int getPort() { return ws.getPort(); }

    /** Turns the one-second price timer on or off (tick() and setPrice() still work). */
    public void setTicking(boolean on) { ticking = on; }

    /** One price step now: moves every product, fills what the prices reached, pushes /PRICE. */
    public void tick() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            market.rollDay(data.products.values(), now);
            market.walk(data.products.values(), now);
            match();
        }
        push();
    }

    /** Sets a product's bid (ask = bid + spread), then fills and pushes like a tick. */
    public void setPrice(String product, double bid) {
        synchronized (this) {
            Product p = data.products.get(product);
            if (p == null) throw new IllegalArgumentException("unknown product " + product);
            long now = System.currentTimeMillis();
            market.rollDay(data.products.values(), now);
            market.set(p, bid, now);
            match();
        }
        push();
    }

    /** Drops every /PRICE socket without a close frame, as a lost network does: the client sees a failure. */
    public void dropPriceSockets() {
        for (WebSocket c : ws.getConnections()) if (isPrice(c)) c.closeConnection(1006, "dropped");
    }

    /** Forgets a product's price history, as for a newly listed product: its charts start with no candles. */
    public synchronized void clearHistory(String product) { data.products.get(product).bars.clear(); }

    public synchronized double getBid(String product) { return data.products.get(product).bid; }

    public synchronized double getAsk(String product) { return data.products.get(product).ask(); }

    /** Stops an account as the operator would: its sessions then get ONLINESIGN "1", its logins LoginResult "2". */
    public synchronized void stopAccount(String account) { data.accounts.get(account).stopped = true; }

    // ---------------------------------------------------------------- transport

    private static boolean isPrice(WebSocket c) {
        String d = c.getResourceDescriptor();
        if (d == null) return false;
        int q = d.indexOf('?');
        return (q < 0 ? d : d.substring(0, q)).endsWith("/PRICE");
    }

    private static void send(WebSocket c, String text) {
        try {
            if (text != null && c.isOpen()) c.send(text);
        } catch (RuntimeException ignored) {
            // the client closed the socket meanwhile
        }
    }

    private void push() {
        String frame = priceFrame();
        for (WebSocket c : ws.getConnections()) if (isPrice(c)) send(c, frame);
    }

    private synchronized String priceFrame() { return GSON.toJson(priceInfo()); }

    private synchronized String handle(String text) {
        JsonObject q;
        try {
            q = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("malformed request");
        }
        String cmd = s(q, "COMMAND");
        try {
            switch (cmd) {
                case "LOGINNAME": return login(q);
                case "INIT": return init(q);
                case "PRICE": acct(q); return reply("PRICE", priceInfo());
                case "ONLINESIGN": return onlineSign(q);
                case "INITPUSH": acct(q); return reply("INITPUSH", o("MaxID", data.events.size()));
                case "ACCEPTPUSH": return acceptPush(q);
                case "GETDEFAULTLOT": return reply(cmd, new JsonPrimitive(acct(q).defaultLots.getOrDefault(prod(q).id, "")));
                case "UPDATEDEFAULTLOT": return updateDefaultLot(q);
                case "UPDATESETTING": return updateSetting(q);
                case "NEWDEALORDER": return positionQuery(q);
                case "OPENDEALORDER": return openDeal(q);
                case "DEALORDER": return dealOrders(q);
                case "GETSTOPLIMIT": return getStopLimit(q);
                case "OPENSTOPLIMIT": return openStopLimit(q);
                case "STOPLIMITGROUP": return groups(q);
                case "OPENSTOPLIMITGROUP": return openGroup(q);
                case "DELETESTOPLIMITGROUP": return deleteGroup(q);
                case "LIMITORDER": return limitOrders(q);
                case "OPENLIMITORDER": return openLimit(q);
                case "DELETELIMITORDER": return deleteLimit(q);
                case "TODAYDEALORDER": return todayDeals(q);
                case "CLOSEORDER": return closedTrades(q);
                case "REFRESHCUSTOMERSUMMARY": case "CUSTOMERSUMMARY": return summary(q);
                case "GETACCOUNTLIST": return accountList(q);
                case "INITCHART": case "ONECHART": return chart(q, cmd);
                default: return error("unknown command " + cmd);
            }
        } catch (Fail e) {
            return error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error("cannot handle " + cmd);
        }
    }

    // ---------------------------------------------------------------- LOGIN, INIT, PUSHSERVER, SETTING

    private String login(JsonObject q) {
        Account a = data.accounts.get(s(q, "ACCOUNT"));
        String r;
        if (a == null) {
            r = "1";
        } else if (!a.password.equals(s(q, "PASSWORD"))) {
            r = ++a.failures > 5 ? "3" : "1";
        } else if (a.stopped) {
            r = "2";
        } else {
            a.failures = 0;
            a.loginId = String.valueOf(++loginSeq);
            data.loginOwners.put(a.loginId, a.no);
            return reply("LOGIN", o("LoginResult", "5", "LoginId", a.loginId, "StopLimitMode", a.stopLimitMode,
                    "AccountType", a.type, "key", UUID.randomUUID().toString().replace("-", ""),
                    "Language", a.language, "Account", a.no, "IsNewStopLimit", a.isNewStopLimit));
        }
        return reply("LOGIN", o("LoginResult", r));
    }

    private String init(JsonObject q) {
        Account a = acct(q);
        JsonArray list = new JsonArray();
        for (Product p : data.products.values()) {
            list.add(o("ItemName", p.name, "name_id", p.id, "name_ch", p.nameCh, "name_hk", p.nameHk,
                    "isselect", a.shown.contains(p.id) ? "1" : "0", "hands", p.hands, "change", "" + p.change,
                    "defaultnum", "1", "ndigit", p.ndigit, "limitorder", "1", "ratecontrol", "1", "spread", "0",
                    "price_mantissa", "" + p.decimals, "level", "1", "leveldata", "1", "chartname", p.chartname,
                    "active", p.active ? "1" : "0", "cgp_is_show", "1", "sdf", p.sdf));
        }
        return reply("INIT", list);
    }

    private JsonObject priceInfo() {
        JsonArray list = new JsonArray();
        for (Product p : data.products.values()) {
            list.add(o("ProductNameEng", p.name, "Bid", bd(p, p.bid), "Ask", bd(p, p.ask()), "OriginBid", bd(p, p.bid),
                    "OriginAsk", bd(p, p.ask()), "HighBid", bd(p, p.high), "LowAsk", bd(p, p.low + p.spread),
                    "Active", p.active ? 1 : 0));
        }
        return o("PriceTime", fmt(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), "PriceInfo", list);
    }

    private String onlineSign(JsonObject q) {
        Account a = acct(q);
        String id = s(q, "LOGINID");
        String ownerNo = data.loginOwners.get(id);
        Account owner = ownerNo == null ? a : data.accounts.get(ownerNo);
        String v = a.stopped || owner.stopped ? "1" : ownerNo != null && !id.equals(owner.loginId) ? "0" : "2";
        return reply("ONLINESIGN", o("ONLINESIGN", v));
    }

    private String acceptPush(JsonObject q) {
        Account a = acct(q);
        int from;
        try {
            from = Integer.parseInt(s(q, "MAXID"));
        } catch (NumberFormatException e) {
            from = data.events.size();
        }
        JsonArray list = new JsonArray();
        for (String[] e : data.events) {
            if (Integer.parseInt(e[0]) > from && e[1].equals(a.no)) list.add(o("order_no", e[2]));
        }
        return reply("ACCEPTPUSH", o("MaxId", data.events.size(), "reData", list));
    }

    private String updateDefaultLot(JsonObject q) {
        Account a = acct(q);
        Product p = prod(q);
        String v = s(q, "DEFAULTLOT");
        String[] parts = v.split("_");
        boolean ok = parts.length >= 2;
        try {
            int idx = Integer.parseInt(parts[0]);
            ok &= idx >= 1 && idx < parts.length;
            for (int i = 1; i < parts.length; i++) ok &= Double.parseDouble(parts[i]) > 0;
        } catch (NumberFormatException e) {
            ok = false;
        }
        if (ok) a.defaultLots.put(p.id, v);
        return reply("UPDATEDEFAULTLOT", new JsonPrimitive(ok ? "1" : "0"));
    }

    private String updateSetting(JsonObject q) {
        Account a = acct(q);
        List<String> ids = new ArrayList<>();
        JsonElement info = q.get("INFO");
        if (info != null && info.isJsonArray()) {
            for (JsonElement e : info.getAsJsonArray()) {   // a trailing ",]" parses as a null element
                if (!e.isJsonObject()) continue;
                Product p = data.productById(s(e.getAsJsonObject(), "ProductId"));
                if (p != null && !"0".equals(s(e.getAsJsonObject(), "IsShow"))) ids.add(p.id);
            }
        }
        if (!ids.isEmpty()) {
            a.shown.clear();
            a.shown.addAll(ids);
        }
        return reply("UPDATESETTING", o("UPDATEPRODUCTISSHOW", ids.isEmpty() ? "0" : "1"));
    }

    // ---------------------------------------------------------------- ORDER

    private String positionQuery(JsonObject q) {
        Account a = acct(q);
        Product p = prod(q);
        double[] sell = side(a, p, "2"), buy = side(a, p, "1");
        return reply("NEWDEALORDER", o("SellLots", num(sell[0]), "BuyLots", num(buy[0]),
                "SellAvgPrice", sell[0] > 0 ? px(p, sell[1] / sell[0]) : "0",
                "BuyAvgPrice", buy[0] > 0 ? px(p, buy[1] / buy[0]) : "0",
                "SellRate", sell[0] > 0 ? num(p.rate) : "0", "BuyRate", buy[0] > 0 ? num(p.rate) : "0",
                "WhetherPriorityClosed", a.priorityClosed));
    }

    /** {total amount, sum of price x amount} of the account's positions in one product and side. */
    private static double[] side(Account a, Product p, String buySell) {
        double[] r = new double[2];
        for (Position x : a.positions) {
            if (x.product.equals(p.name) && x.buySell.equals(buySell)) { r[0] += x.amount; r[1] += x.amount * x.price; }
        }
        return r;
    }

    private String openDeal(JsonObject q) {
        Account a = acct(q);
        Product p = prod(q);
        String dealType = s(q, "DEALTYPE"), bs = s(q, "BUYSELL"), user = user(q, a);
        boolean liquidate = dealType.equals("3");
        double amount = dbl(s(q, "AMOUNT"));
        int code = 0;
        Deal d = null;
        if (!p.active) {
            code = 130;
        } else if (!(amount > 0) || !(bs.equals("1") || bs.equals("2"))) {
            code = 113;
        } else if (liquidate) {
            Position pos = position(a, s(q, "LIQUIDATEORDER"));
            if (pos == null || !pos.product.equals(p.name)) code = 110;
            else if (amount > pos.amount + EPS) code = 113;
            else d = liquidate(a, pos, amount, user);
        } else if (!dealType.equals("1") && !dealType.equals("2")) {
            code = 113;
        } else {
            boolean closeFirst = dealType.equals("2");
            double open = closeFirst ? Math.max(0, amount - side(a, p, bs.equals("1") ? "2" : "1")[0]) : amount;
            if (open > EPS && usable(a) < margin(p, open)) code = 129;
            else d = trade(a, p, bs, amount, closeFirst, user);
        }
        JsonObject m = o("OPENDEALORDER", code, "OrderNo", d == null ? "" : d.orderNo);
        if (!liquidate) return reply("OPENDEALORDER", m);
        m.addProperty("PRICE", d == null ? "0" : px(p, d.price));
        return reply("LIQUIDATEORDER", m);
    }

    /** A market deal: buys at the ask, sells at the bid; closes opposite positions oldest first if asked. */
    private Deal trade(Account a, Product p, String bs, double amount, boolean closeFirst, String user) {
        Deal d = deal(a, p, bs, bs.equals("1") ? p.ask() : p.bid, amount, user);
        double left = amount;
        if (closeFirst) {
            for (Position x : new ArrayList<>(a.positions)) {
                if (left <= EPS) break;
                if (!x.product.equals(p.name) || x.buySell.equals(bs)) continue;
                double n = Math.min(left, x.amount);
                d.commission += close(a, x, n, d);
                left -= n;
            }
        }
        if (left > EPS) {
            Position x = new Position();
            x.orderNo = d.orderNo; x.product = p.name; x.buySell = bs; x.price = d.price; x.amount = left;
            x.openUser = user; x.openDate = fmt(d.time, "yyyy-MM-dd HH:mm:ss");
            x.openCommission = left / p.change * p.commissionPerLot;
            a.balance -= x.openCommission;
            d.commission += x.openCommission;
            a.positions.add(x);
            d.opened = x;
        }
        return d;
    }

    /** Closes amount of one position at the market. */
    private Deal liquidate(Account a, Position pos, double amount, String user) {
        Product p = data.products.get(pos.product);
        boolean buy = pos.buySell.equals("1");
        Deal d = deal(a, p, buy ? "2" : "1", buy ? p.bid : p.ask(), amount, user);
        d.commission += close(a, pos, amount, d);
        return d;
    }

    private Deal deal(Account a, Product p, String bs, double price, double amount, String user) {
        Deal d = new Deal();
        d.time = System.currentTimeMillis();
        d.orderNo = data.nextNo(fmt(d.time, "yyyyMMdd"));
        d.product = p.name; d.buySell = bs; d.price = price; d.amount = amount; d.user = user;
        a.deals.add(d);
        return d;
    }

    /** Closes amount of a position at the deal's price, books P/L and commission; returns the commission. */
    private double close(Account a, Position pos, double amount, Deal d) {
        Product p = data.products.get(pos.product);
        Closed c = new Closed();
        c.closeNo = d.orderNo; c.openNo = pos.orderNo; c.product = p.id; c.buySell = Integer.parseInt(pos.buySell);
        c.amount = amount; c.lots = amount / p.change; c.openPrice = pos.price; c.closePrice = d.price;
        c.openDate = pos.openDate; c.closeDate = fmt(d.time, "yyyy-MM-dd HH:mm:ss");
        c.openUser = pos.openUser; c.closeUser = d.user; c.rate = p.rate;
        c.pnl = (pos.buySell.equals("1") ? d.price - pos.price : pos.price - d.price) * amount * p.rate;
        c.closeCommission = c.lots * p.commissionPerLot;
        c.openCommission = pos.openCommission * amount / pos.amount;
        a.balance += c.pnl - c.closeCommission;
        a.closed.add(c);
        pos.openCommission -= c.openCommission;
        pos.amount -= amount;
        if (pos.amount <= EPS) a.positions.remove(pos);
        return c.closeCommission;
    }

    private String dealOrders(JsonObject q) {
        Account a = acct(q);
        JsonArray list = new JsonArray();
        for (Position x : a.positions) {
            Product p = data.products.get(x.product);
            list.add(o("OrderNo", x.orderNo, "ProductName", x.product, "BuySell", x.buySell, "DealPrice", px(p, x.price),
                    "Amount", num(x.amount), "ProductToCustomerRate", num(p.rate), "StopPrice", pxOr0(p, x.stop),
                    "LimitPrice", pxOr0(p, x.limit), "Status", "1"));
        }
        return reply("DEALORDER", list.isEmpty() ? new JsonPrimitive("") : list);
    }

    private String getStopLimit(JsonObject q) {
        Position x = anyPosition(s(q, "ORDERNO"));
        boolean stop = !"LIMIT".equals(s(q, "STOPLIMIT"));
        if (x != null && (stop ? x.stop : x.limit) > 0) {
            return reply("GETSTOPLIMIT", o("ProductId", Integer.parseInt(data.products.get(x.product).id),
                    "Duration", stop ? x.stopDuration : x.limitDuration));
        }
        return reply("GETSTOPLIMIT", o("Command", "GetStopLimit")); // the only "no data" form the app knows
    }

    private String openStopLimit(JsonObject q) {
        Account a = acct(q);
        Position x = position(a, s(q, "ORDERNO"));
        if (x == null) throw new Fail("unknown order " + s(q, "ORDERNO"));
        Product p = data.products.get(x.product);
        double stop = dbl(s(q, "STOP")), limit = dbl(s(q, "LIMIT"));
        String dur = s(q, "DURATION");
        boolean buy = x.buySell.equals("1");
        double mkt = buy ? p.bid : p.ask();
        String code = "100";
        if (!duration(dur)) code = "310";
        else if (Double.isNaN(stop) || stop < 0 && stop != -1) code = "312";
        else if (Double.isNaN(limit) || limit < 0 && limit != -1) code = "313";
        else if (stop > 0 && (buy ? stop >= mkt : stop <= mkt)) code = "320";
        else if (limit > 0 && (buy ? limit <= mkt : limit >= mkt)) code = "321";
        if (code.equals("100")) {
            if (stop != -1) { x.stop = stop; x.stopDuration = dur; }
            if (limit != -1) { x.limit = limit; x.limitDuration = dur; }
        }
        return reply("OPENSTOPLIMIT", o("STOPLIMIT", code));
    }

    private String groups(JsonObject q) {
        Position x = anyPosition(s(q, "ORDERNO"));
        if (x == null) throw new Fail("unknown order " + s(q, "ORDERNO"));
        Product p = data.products.get(x.product);
        JsonArray list = new JsonArray();
        for (Group g : x.groups) {
            list.add(o("Duration", g.duration, "StopOrderNo", g.stopNo, "StopOrderPrice", g.stop > 0 ? px(p, g.stop) : "",
                    "StopOrderAmount", g.stop > 0 ? num(g.stopAmount) : "", "StopOrderType", g.stopType,
                    "LimitOrderNo", g.limitNo, "LimitOrderPrice", g.limit > 0 ? px(p, g.limit) : "",
                    "LimitOrderAmount", g.limit > 0 ? num(g.limitAmount) : "", "LimitOrderType", g.limitType,
                    "StopLimitGroupOrderNo", g.no));
        }
        return reply("STOPLIMITGROUP", list);
    }

    private String openGroup(JsonObject q) {
        Account a = acct(q);
        Position x = position(a, s(q, "ORDERNO"));
        if (x == null) throw new Fail("unknown order " + s(q, "ORDERNO"));
        String editNo = s(q, "EditStopLimitGroupOrderNo");
        Group old = null;
        for (Group g : x.groups) if (g.no.equals(editNo)) old = g;
        if (!editNo.isEmpty() && old == null) throw new Fail("unknown stop-limit group " + editNo);
        double stop = dbl(s(q, "STOP")), limit = dbl(s(q, "LIMIT"));
        double stopAmount = dbl(s(q, "STOPAMOUNT")), limitAmount = dbl(s(q, "LIMITAMOUNT"));
        String dur = s(q, "DURATION");
        String code = "100";
        if (Double.isNaN(stop + limit + stopAmount + limitAmount)) code = "306";
        else if (!duration(dur)) code = "310";
        else if (stop < 0 || limit < 0) code = "303";
        else if ((stop <= 0 || stopAmount <= 0) && (limit <= 0 || limitAmount <= 0)) code = "319";
        else if (stop > 0 && stopAmount <= 0 || limit > 0 && limitAmount <= 0) code = "306";
        else {
            double sum = Math.max(stop > 0 ? stopAmount : 0, limit > 0 ? limitAmount : 0);
            for (Group g : x.groups) if (g != old) sum += Math.max(g.stopAmount, g.limitAmount);
            if (sum > x.amount + EPS) code = "320";
        }
        if (code.equals("100")) {
            String day = fmt(System.currentTimeMillis(), "yyyyMMdd");
            Group g = old != null ? old : new Group();
            if (old == null) { g.no = data.nextNo(day); x.groups.add(g); }
            g.duration = dur;
            g.stop = stop > 0 ? stop : 0; g.stopAmount = stop > 0 ? stopAmount : 0;
            g.stopType = stop > 0 ? dealType(s(q, "STOPDEALTYPE")) : "";
            g.stopNo = stop <= 0 ? "" : g.stopNo.isEmpty() ? data.nextNo(day) : g.stopNo;
            g.limit = limit > 0 ? limit : 0; g.limitAmount = limit > 0 ? limitAmount : 0;
            g.limitType = limit > 0 ? dealType(s(q, "LIMITDEALTYPE")) : "";
            g.limitNo = limit <= 0 ? "" : g.limitNo.isEmpty() ? data.nextNo(day) : g.limitNo;
        }
        return reply("OPENSTOPLIMITGROUP", o("OPENSTOPLIMITGROUP", code));
    }

    private String deleteGroup(JsonObject q) {
        String no = s(q, "ORDERNO");
        int r = 1;
        for (Account a : data.accounts.values()) {
            for (Position x : a.positions) {
                if (!no.isEmpty() && x.groups.removeIf(g -> no.equals(g.no) || no.equals(g.stopNo) || no.equals(g.limitNo))) r = 0;
            }
        }
        return reply("DELETESTOPLIMITGROUP", o("DELETESTOPLIMITGROUP", r));
    }

    private String limitOrders(JsonObject q) {
        Account a = acct(q);
        JsonArray list = new JsonArray();
        DecimalFormat lotFormat = new DecimalFormat("###################.###########");
        for (LimitOrder l : a.limits) {
            Product p = data.products.get(l.product);
            String lots = lotFormat.format(new BigDecimal(String.valueOf((float) l.amount / p.change)));
            list.add(o("OrderNo", l.orderNo, "ProductNameEng", l.product, "BuySell", l.buySell, "ExPrice", px(p, l.price),
                    "Amount", num(l.amount), "StopPrice", pxOr0(p, l.stop), "LimitPrice", pxOr0(p, l.limit),
                    "Duration", l.duration, "Lots", lots, "OrderType", l.orderType));
        }
        return reply("LIMITORDER", list);
    }

    private String openLimit(JsonObject q) {
        Account a = acct(q);
        Product p = prod(q);
        String editNo = s(q, "EditStopLimitOrderNo");
        LimitOrder old = null;
        for (LimitOrder l : a.limits) if (l.orderNo.equals(editNo)) old = l;
        if (!editNo.isEmpty() && old == null) throw new Fail("unknown order " + editNo);
        String bs = s(q, "BUYSELL"), dur = s(q, "DURATION");
        double price = dbl(s(q, "PRICE")), amount = dbl(s(q, "AMOUNT")), stop = dbl(s(q, "STOP")), limit = dbl(s(q, "LIMIT"));
        int orderType = "2".equals(s(q, "OrderType")) ? 2 : 1;
        boolean buy = bs.equals("1");
        double open = orderType == 2 ? Math.max(0, amount - side(a, p, buy ? "2" : "1")[0]) : amount;
        String code = "100";
        if (!p.active) code = "318";
        else if (!buy && !bs.equals("2")) code = "304";
        else if (!(price > 0)) code = "303";
        else if (!isLotStep(p, amount)) code = "306";
        else if (!duration(dur)) code = "310";
        else if (!(stop >= 0)) code = "312";
        else if (!(limit >= 0)) code = "313";
        else if (stop > 0 && (buy ? stop >= price : stop <= price)) code = "320";
        else if (limit > 0 && (buy ? limit <= price : limit >= price)) code = "321";
        else if (open > EPS && usable(a) < margin(p, open)) code = "319";
        if (code.equals("100")) {
            LimitOrder l = old != null ? old : new LimitOrder();
            if (old == null) { l.orderNo = data.nextNo(fmt(System.currentTimeMillis(), "yyyyMMdd")); a.limits.add(l); }
            l.product = p.name; l.buySell = bs; l.price = price; l.amount = amount; l.stop = stop; l.limit = limit;
            l.duration = dur; l.orderType = orderType; l.inputUser = user(q, a);
        }
        return reply("OPENLIMITORDER", o("InsertResult", code));
    }

    private String deleteLimit(JsonObject q) {
        Account a = acct(q);
        String no = s(q, "ORDERNUMBER");
        boolean removed = a.limits.removeIf(l -> l.orderNo.equals(no));
        return reply("DELETELIMITORDER", o("DELETELIMITORDER", removed ? "0" : "1"));
    }

    private String todayDeals(JsonObject q) {
        Account a = acct(q);
        String today = fmt(System.currentTimeMillis(), "yyyyMMdd");
        JsonArray list = new JsonArray();
        for (Deal d : a.deals) {
            if (!fmt(d.time, "yyyyMMdd").equals(today)) continue;
            Product p = data.products.get(d.product);
            list.add(o("OrderNo", d.orderNo, "ProductId", Integer.parseInt(p.id), "BuySell", d.buySell,
                    "DecimalFormat", p.decimals, "DealPrice", px(p, d.price), "AmountOrigin", num(d.amount),
                    "LotsOrigin", num(d.amount / p.change), "Commission", money(d.commission),
                    "InputDate", fmt(d.time, "yyyy-MM-dd'T'HH:mm:ss"), "InputUser", d.user));
        }
        return reply("TODAYDEALORDER", list.isEmpty() ? new JsonPrimitive("") : list);
    }

    private String closedTrades(JsonObject q) {
        Account a = acct(q);
        JsonArray list = new JsonArray();
        for (Closed c : a.closed) {
            Product p = data.productById(c.product);
            list.add(o("ProductId", Integer.parseInt(c.product), "CloseOrderNo", c.closeNo, "Lots", num(c.lots),
                    "CloseDate", c.closeDate, "Amount", num(c.amount), "CloseUser", c.closeUser,
                    "ClosePrice", px(p, c.closePrice), "CloseCommission", money(c.closeCommission),
                    "OpenDate", c.openDate, "AcNo", a.no, "OpenUser", c.openUser, "OpenOrderNo", c.openNo,
                    "Storage", "0", "InputDate", c.closeDate, "Interest", "0", "Currency", "USD", "BuySell", c.buySell,
                    "OpenCommission", money(c.openCommission), "RateToProduct", "1", "RateToCustomer", num(c.rate),
                    "Remark", "", "TradeDate", c.closeDate.substring(0, 10), "OpenPrice", px(p, c.openPrice),
                    "Pnl", money(c.pnl)));
        }
        return reply("CLOSEORDER", list);
    }

    // ---------------------------------------------------------------- CUSTOMERSUMMARY

    private String summary(JsonObject q) {
        Account a = acct(q);
        double pnl = floatPnl(a), used = usedMargin(a), equity = a.balance + pnl;
        JsonObject sum = o("Balance", money(a.balance), "EffectEquity", money(equity), "NetEquity", money(equity),
                "UsedMargin", money(used), "UsableMargin", money(equity - used), "FloatPnl", money(pnl),
                "MarginRate", used > 0 ? money(equity / used * 100) : "0");
        JsonArray amounts = new JsonArray();
        for (Product p : data.products.values()) {
            double b = side(a, p, "1")[0], s = side(a, p, "2")[0];
            if (b + s > 0) amounts.add(o("ProductId", p.id, "BuyAmount", num(b), "SellAmount", num(s), "NetAmount", num(b - s)));
        }
        return reply("CUSTOMERSUMMARY", o("Summary", sum, "ProductAmount", amounts));
    }

    private String accountList(JsonObject q) {
        Account sales = acct(q);
        String from = s(q, "ACCOUNTFROM"), to = s(q, "ACCOUNTTO");
        int page = Math.max(1, (int) dblOr(s(q, "PAGEINDEX"), 1)), size = (int) dblOr(s(q, "PAGESIZE"), 15);
        if (size < 1) size = 15;
        List<String> nos = new ArrayList<>();
        for (String no : sales.customers) {
            if ((from.isEmpty() || no.compareTo(from) >= 0) && (to.isEmpty() || no.compareTo(to) <= 0)) nos.add(no);
        }
        nos.sort(null);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(nos.size(), page * size); i++) {
            Account c = data.accounts.get(nos.get(i));
            double pnl = floatPnl(c);
            list.add(o("ac_no", c.no, "Name", c.name, "ProductType", c.productType, "MarketPL", money(pnl),
                    "NetEquity", money(c.balance + pnl), "IsGroup", c.stopLimitMode));
        }
        return reply("GETACCOUNTLIST", list);
    }

    private double floatPnl(Account a) {
        double sum = 0;
        for (Position x : a.positions) {
            Product p = data.products.get(x.product);
            sum += (x.buySell.equals("1") ? p.bid - x.price : x.price - p.ask()) * x.amount * p.rate;
        }
        return sum;
    }

    private double usedMargin(Account a) {
        double sum = 0;
        for (Position x : a.positions) sum += margin(data.products.get(x.product), x.amount);
        return sum;
    }

    private double usable(Account a) { return a.balance + floatPnl(a) - usedMargin(a); }

    private static double margin(Product p, double amount) { return amount / p.change * p.marginPerLot; }

    // ---------------------------------------------------------------- CHART

    private String chart(JsonObject q, String cmd) {
        String table = s(q, "TABLENAME").toUpperCase(Locale.ROOT);
        for (Product p : data.products.values()) {
            for (Map.Entry<String, Long> e : PERIODS.entrySet()) {
                if (!table.equals(p.chartname.toUpperCase(Locale.ROOT) + e.getKey())) continue;
                JsonArray list = new JsonArray();
                for (double[] c : Market.candles(p, e.getValue(), cmd.equals("ONECHART") ? 1 : 100)) {
                    list.add(o("p_date", fmt((long) c[0], "yyyy-MM-dd HH:mm:ss.SSS"), "p_open", px(p, c[1]),
                            "p_high", px(p, c[2]), "p_low", px(p, c[3]), "p_close", px(p, c[4])));
                }
                return reply(cmd, o("price_list", list));
            }
        }
        throw new Fail("unknown chart table " + s(q, "TABLENAME"));
    }

    // ---------------------------------------------------------------- price matching

    /** Fills pending limit orders and triggers the stop/limit levels and groups that the prices reached. */
    private void match() {
        for (Account a : data.accounts.values()) {
            for (LimitOrder l : new ArrayList<>(a.limits)) {
                Product p = data.products.get(l.product);
                if (!p.active || !(l.buySell.equals("1") ? p.ask() <= l.price + EPS : p.bid >= l.price - EPS)) continue;
                a.limits.remove(l);
                Deal d = trade(a, p, l.buySell, l.amount, l.orderType == 2, l.inputUser);
                if (d.opened != null) {
                    d.opened.stop = l.stop; d.opened.limit = l.limit;
                    d.opened.stopDuration = d.opened.limitDuration = l.duration;
                }
                event(a, l.orderNo);
            }
            for (Position x : new ArrayList<>(a.positions)) {
                Product p = data.products.get(x.product);
                if (!p.active || !a.positions.contains(x)) continue;
                boolean buy = x.buySell.equals("1");
                double mkt = buy ? p.bid : p.ask();
                if (reached(buy, mkt, x.stop, x.limit)) {
                    liquidate(a, x, x.amount, a.no);
                    event(a, x.orderNo);
                    continue;
                }
                for (Group g : new ArrayList<>(x.groups)) {
                    boolean stopHit = reached(buy, mkt, g.stop, 0), limitHit = !stopHit && reached(buy, mkt, 0, g.limit);
                    if (!stopHit && !limitHit) continue;
                    x.groups.remove(g);
                    double amount = stopHit ? g.stopAmount : g.limitAmount;
                    if ((stopHit ? g.stopType : g.limitType).equals("1")) trade(a, p, buy ? "2" : "1", amount, false, a.no);
                    else liquidate(a, x, Math.min(amount, x.amount), a.no);
                    event(a, stopHit ? g.stopNo : g.limitNo);
                    if (!a.positions.contains(x)) break;
                }
            }
        }
    }

    /** Whether the market price of a position's closing side has reached its stop or limit (0 = unset). */
    private static boolean reached(boolean buy, double mkt, double stop, double limit) {
        return stop > 0 && (buy ? mkt <= stop + EPS : mkt >= stop - EPS)
                || limit > 0 && (buy ? mkt >= limit - EPS : mkt <= limit + EPS);
    }

    private void event(Account a, String orderNo) {
        data.events.add(new String[]{String.valueOf(data.events.size() + 1), a.no, orderNo});
    }

    // ---------------------------------------------------------------- helpers

    private Account acct(JsonObject q) {
        Account a = data.accounts.get(s(q, "ACCOUNT"));
        if (a == null) throw new Fail("unknown account " + s(q, "ACCOUNT"));
        return a;
    }

    private Product prod(JsonObject q) {
        Product p = data.productById(s(q, "CCYPAIRID"));
        if (p == null) throw new Fail("unknown product " + s(q, "CCYPAIRID"));
        return p;
    }

    private static Position position(Account a, String orderNo) {
        for (Position x : a.positions) if (x.orderNo.equals(orderNo)) return x;
        return null;
    }

    private Position anyPosition(String orderNo) {
        for (Account a : data.accounts.values()) {
            Position x = position(a, orderNo);
            if (x != null) return x;
        }
        return null;
    }

    private static boolean isLotStep(Product p, double amount) {
        String[] steps = p.hands.split("_");
        for (int i = 0; i < steps.length - 1; i++) if (Math.abs(Double.parseDouble(steps[i]) - amount) < 1e-6) return true;
        return false;
    }

    private static boolean duration(String d) { return d.equals("1") || d.equals("2") || d.equals("3"); }

    private static String dealType(String t) { return t.equals("1") ? "1" : "3"; }

    private static String user(JsonObject q, Account a) {
        String u = s(q, "INPUTUSER");
        return u.isEmpty() || u.equals("null") ? a.no : u;
    }

    private static String s(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static double dbl(String v) { return dblOr(v, Double.NaN); }

    private static double dblOr(String v, double dflt) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static BigDecimal bd(Product p, double v) { return BigDecimal.valueOf(v).setScale(p.decimals, RoundingMode.HALF_UP); }

    private static String px(Product p, double v) { return bd(p, v).toPlainString(); }

    private static String pxOr0(Product p, double v) { return v > 0 ? px(p, v) : "0"; }

    private static String num(double v) {
        return BigDecimal.valueOf(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String money(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static String fmt(long t, String pattern) { return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(t)); }

    /** A JSON object from key, value pairs, in that order. */
    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }

    private static String reply(String type, JsonElement message) { return GSON.toJson(o("type", type, "message", message)); }

    private static String error(String text) { return reply("Error", new JsonPrimitive(text)); }
}
