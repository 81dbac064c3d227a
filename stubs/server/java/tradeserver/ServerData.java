/*
 * Stand-in for the trading server that the app talks to over WebSocket, written for the tests and
 * for the README start command (not the real server). This class is its data set: accounts,
 * products, per-account settings and the opening positions. TradeServer builds a fresh copy at
 * every start, so each server instance (and each test) starts from the same state.
 *
 * Accounts (every password is 123456):
 *   100000001  Demo Client     CLIENT active,  StopLimitMode "1" (one stop/limit per position), simp,
 *              WhetherPriorityClosed "1", balance 100000; holds a LLGUSD buy (1 lot) and a EURUSD sell
 *              (0.5 lot, stop set), one pending LLGUSD buy limit order, a default lot for LLGUSD.
 *   100000002  Clean Client    CLIENT active,  StopLimitMode "1", eng, WhetherPriorityClosed "2",
 *              balance 50000; nothing open, no default lots.
 *   100000003  Group Client    CLIENT active,  StopLimitMode "2" (stop-limit groups), IsNewStopLimit 1,
 *              tra, balance 80000; a LLGUSD buy (2 lots) with one stop-limit group (1 lot each leg).
 *   100000004  Stopped Client  CLIENT stopped (login answers LoginResult "2").
 *   100000011..100000026  Customer 11..26, CLIENT active, plain accounts (every 4th in group mode).
 *   800000001  Sales One       SALES; its customers are 100000001-100000004 and 100000011-100000026
 *              (20 accounts: two pages of 15).
 *
 * Products (INIT order): LLGUSD (id 1), LLSUSD (2), EURUSD (3) on the home list; USDJPY (4) is listed
 * for selection (cgp_is_show "1") but not shown on the home list (isselect "0") until chosen.
 *
 * Value formats (read off the app's callers):
 *   amount   units of the product; lots = amount / change (e.g. 1 lot LLGUSD = amount 100).
 *   change   units per lot, an integer string ("100").
 *   hands    "a_b_..._d": lot steps as amounts in ascending order, the last piece the divisor d = change
 *            ("10_20_50_100_200_500_1000_100" = 0.1, 0.2, 0.5, 1, 2, 5, 10 lots).
 *   ndigit   "offset_exp_decimals_limitOffset": default stop distance offset/10^exp, decimals of the
 *            price, limit-order distance limitOffset/10^exp ("100_2_2_50" = 1.00, 2 decimals, 0.50).
 *   default lot (GETDEFAULTLOT/UPDATEDEFAULTLOT) "idx_r1_r2...": 1-based chosen index, then lot counts
 *            ("2_0.1_0.5_1_2"); "" when the account never set one for the product.
 *   Lots (LIMITORDER) amount/change printed like the app's lot options ("0.5", "1", "2").
 *   prices   strings with the product's decimals ("2350.25"); amounts plain ("100", "50000").
 *   spread   "0": Bid/Ask already hold the spread; buys fill at Ask, sells at Bid.
 *   P/L      (close - open) x amount x rate for a buy, (open - close) x amount x rate for a sell;
 *            margin = lots x marginPerLot; commission = lots x commissionPerLot at open and at close.
 */
package tradeserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServerData {
    public static final String DEMO_ACCOUNT = "100000001";
    public static final String CLEAN_ACCOUNT = "100000002";
    public static final String GROUP_ACCOUNT = "100000003";
    public static final String STOPPED_ACCOUNT = "100000004";
    public static final String SALES_ACCOUNT = "800000001";
    public static final String PASSWORD = "123456";

    public static final class Product {
        final String name, id, nameCh, nameHk, hands, ndigit, chartname, sdf;
        final int decimals, change;
        final boolean shownByDefault;
        final double base, vol, spread, marginPerLot, commissionPerLot, rate;
        boolean active = true;
        double bid, high, low;           // live bid and today's high/low of the bid
        final List<double[]> bars = new ArrayList<>(); // {startMillis, open, high, low, close} of the bid

        Product(String name, String id, String nameCh, String nameHk, int decimals, int change, String hands,
                String ndigit, boolean shown, double base, double vol, double spread, double marginPerLot,
                double commissionPerLot, double rate) {
            this.name = name; this.id = id; this.nameCh = nameCh; this.nameHk = nameHk;
            this.decimals = decimals; this.change = change; this.hands = hands; this.ndigit = ndigit;
            this.shownByDefault = shown; this.base = base; this.vol = vol; this.spread = spread;
            this.marginPerLot = marginPerLot; this.commissionPerLot = commissionPerLot; this.rate = rate;
            this.chartname = name;
            this.sdf = "0." + "0".repeat(decimals);
            this.bid = base;
        }

        double ask() { return bid + spread; }
    }

    public static final class Account {
        final String no, password, name, type, language, stopLimitMode, priorityClosed, productType;
        final int isNewStopLimit;
        boolean stopped;
        double balance;
        int failures;
        String loginId;
        final List<String> customers = new ArrayList<>();
        final Set<String> shown = new LinkedHashSet<>();           // product ids on the home list
        final Map<String, String> defaultLots = new HashMap<>();  // product id -> "idx_r1_r2..."
        final List<Position> positions = new ArrayList<>();
        final List<LimitOrder> limits = new ArrayList<>();
        final List<Deal> deals = new ArrayList<>();
        final List<Closed> closed = new ArrayList<>();

        Account(String no, String name, String type, String language, String stopLimitMode, String priorityClosed,
                String productType, int isNewStopLimit, double balance) {
            this.no = no; this.password = PASSWORD; this.name = name; this.type = type; this.language = language;
            this.stopLimitMode = stopLimitMode; this.priorityClosed = priorityClosed; this.productType = productType;
            this.isNewStopLimit = isNewStopLimit; this.balance = balance;
        }
    }

    public static final class Position {
        String orderNo, product, buySell, openDate, openUser, stopDuration = "1", limitDuration = "1";
        double price, amount, openCommission, stop, limit;
        final List<Group> groups = new ArrayList<>();
    }

    public static final class Group {
        String no, stopNo = "", limitNo = "", stopType = "", limitType = "", duration;
        double stop, limit, stopAmount, limitAmount;
    }

    public static final class LimitOrder {
        String orderNo, product, buySell, duration, inputUser;
        double price, amount, stop, limit;
        int orderType;
    }

    public static final class Deal {
        String orderNo, product, buySell, user;
        double price, amount, commission;
        long time;
        Position opened;                 // the position this deal opened, if any
    }

    public static final class Closed {
        String closeNo, openNo, product, openDate, closeDate, openUser, closeUser;
        int buySell;
        double lots, amount, openPrice, closePrice, openCommission, closeCommission, rate, pnl;
    }

    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> loginOwners = new HashMap<>();      // LoginId -> account
    final List<String[]> events = new ArrayList<>();              // {id, account, order_no}
    private long seq;

    /** A new 16-digit order number: yyyyMMdd and a running count. */
    String nextNo(String day) { return day + String.format("%08d", ++seq); }

    static ServerData load(String day) {
        ServerData d = new ServerData();
        d.add(new Product("LLGUSD", "1", "伦敦金", "倫敦金", 2, 100, "10_20_50_100_200_500_1000_100",
                "100_2_2_50", true, 2350.00, 0.08, 0.50, 1000, 5, 1));
        d.add(new Product("LLSUSD", "2", "伦敦银", "倫敦銀", 3, 1000, "100_200_500_1000_2000_5000_10000_1000",
                "50_3_3_30", true, 29.500, 0.002, 0.040, 1500, 5, 1));
        d.add(new Product("EURUSD", "3", "欧元美元", "歐元美元", 5, 100000,
                "10000_20000_50000_100000_200000_500000_100000", "20_5_5_10", true, 1.08500, 0.00002, 0.00020,
                1000, 5, 1));
        d.add(new Product("USDJPY", "4", "美元日元", "美元日圓", 3, 100000,
                "10000_20000_50000_100000_200000_500000_100000", "200_3_3_100", false, 155.000, 0.004, 0.020,
                1000, 5, 0.00645));

        Account sales = d.add(new Account(SALES_ACCOUNT, "Sales One", "SALES", "simp", "1", "1", "2", 0, 0));
        Account demo = d.add(new Account(DEMO_ACCOUNT, "Demo Client", "CLIENT", "simp", "1", "1", "2", 0, 100000));
        d.add(new Account(CLEAN_ACCOUNT, "Clean Client", "CLIENT", "eng", "1", "2", "1", 0, 50000));
        Account group = d.add(new Account(GROUP_ACCOUNT, "Group Client", "CLIENT", "tra", "2", "1", "2", 1, 80000));
        d.add(new Account(STOPPED_ACCOUNT, "Stopped Client", "CLIENT", "simp", "1", "1", "2", 0, 30000)).stopped = true;
        String[] langs = {"simp", "tra", "eng"};
        for (int i = 11; i <= 26; i++) {
            d.add(new Account("1000000" + i, "Customer " + i, "CLIENT", langs[i % 3], i % 4 == 0 ? "2" : "1",
                    i % 2 == 0 ? "1" : "2", i % 2 == 0 ? "1" : "2", 0, 20000 + 1000 * i));
        }
        for (Account a : d.accounts.values()) if (!a.type.equals("SALES")) sales.customers.add(a.no);

        demo.defaultLots.put("1", "2_0.1_0.5_1_2");
        d.position(demo, day, "LLGUSD", "1", 2345.00, 100, 0, 0);
        d.position(demo, day, "EURUSD", "2", 1.08600, 50000, 1.09500, 0);
        LimitOrder lo = new LimitOrder();
        lo.orderNo = d.nextNo(day); lo.product = "LLGUSD"; lo.buySell = "1"; lo.price = 2300.00; lo.amount = 50;
        lo.duration = "1"; lo.orderType = 1; lo.inputUser = DEMO_ACCOUNT;
        demo.limits.add(lo);

        Position p = d.position(group, day, "LLGUSD", "1", 2340.00, 200, 0, 0);
        Group g = new Group();
        g.no = d.nextNo(day); g.stopNo = d.nextNo(day); g.limitNo = d.nextNo(day);
        g.stop = 2300.00; g.limit = 2400.00; g.stopAmount = 100; g.limitAmount = 100;
        g.stopType = "3"; g.limitType = "3"; g.duration = "1";
        p.groups.add(g);
        return d;
    }

    private void add(Product p) { products.put(p.name, p); }

    private Account add(Account a) {
        for (Product p : products.values()) if (p.shownByDefault) a.shown.add(p.id);
        accounts.put(a.no, a);
        return a;
    }

    private Position position(Account a, String day, String product, String buySell, double price, double amount,
                              double stop, double limit) {
        Position p = new Position();
        p.orderNo = nextNo(day); p.product = product; p.buySell = buySell; p.price = price; p.amount = amount;
        p.stop = stop; p.limit = limit; p.openUser = a.no;
        p.openDate = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + " 09:00:00";
        a.positions.add(p);
        return p;
    }

    Product productById(String id) {
        for (Product p : products.values()) if (p.id.equals(id)) return p;
        return null;
    }
}
