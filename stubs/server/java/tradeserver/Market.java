/*
 * Stand-in for the trading server that the app talks to (written for the tests and the start command):
 * the moving prices. Each product's bid follows a bounded random walk (one step a second, kept within
 * +-4% of its base price); the ask is bid + spread. The bid history is kept as bars (minute bars for the
 * last five days, hour bars for 120 days before), seeded at start by running the walk backwards from the
 * opening price, and extended by every tick. Candles of any chart period are built from these bars.
 */
package tradeserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

final class Market {
    private static final long MIN = 60_000L, HOUR = 3_600_000L, DAY = 86_400_000L;
    private final Random rnd;
    private long dayStart;

    Market(long seed) { rnd = new Random(seed); }

    /** One random step of the walk; size is the step's standard deviation. */
    private double step(ServerData.Product p, double price, double size) {
        double next = price + (rnd.nextDouble() * 2 - 1) * 1.732 * size;
        double lo = p.base * 0.96, hi = p.base * 1.04;
        if (next < lo) next = 2 * lo - next;
        if (next > hi) next = 2 * hi - next;
        return next;
    }

    /** Seeds the history of every product backwards from its opening price, ending at now. */
    void seed(Iterable<ServerData.Product> products, long now) {
        long minuteNow = now - now % MIN;
        long minuteStart = (now - now % HOUR) - 5 * DAY;
        dayStart = localDayStart(now);
        for (ServerData.Product p : products) {
            List<double[]> rev = new ArrayList<>();
            double close = p.bid;
            for (long t = minuteNow; t >= minuteStart; t -= MIN) close = bar(p, rev, t, close, p.vol);
            for (long t = minuteStart - HOUR; t >= minuteStart - 120 * DAY; t -= HOUR)
                close = bar(p, rev, t, close, p.vol * Math.sqrt(60));
            p.bars.clear();
            for (int i = rev.size() - 1; i >= 0; i--) p.bars.add(rev.get(i));
            p.high = p.low = p.bid;
            for (double[] b : p.bars) if (b[0] >= dayStart) { p.high = Math.max(p.high, b[2]); p.low = Math.min(p.low, b[3]); }
        }
    }

    /** Builds one bar backwards: 60 steps from its close to its open. Returns the open. */
    private double bar(ServerData.Product p, List<double[]> out, long t, double close, double size) {
        double price = close, hi = close, lo = close;
        for (int i = 0; i < 60; i++) {
            price = step(p, price, size);
            hi = Math.max(hi, price);
            lo = Math.min(lo, price);
        }
        out.add(new double[]{t, price, hi, lo, close});
        return price;
    }

    /** Moves every product one step. */
    void walk(Iterable<ServerData.Product> products, long now) {
        for (ServerData.Product p : products) set(p, step(p, p.bid, p.vol), now);
    }

    /** At the first move of a new local day, today's high and low start again from the bid. */
    void rollDay(Iterable<ServerData.Product> products, long now) {
        long day = localDayStart(now);
        if (day == dayStart) return;
        dayStart = day;
        for (ServerData.Product p : products) p.high = p.low = p.bid;
    }

    /** Sets a product's bid at time now and records it in the history. */
    void set(ServerData.Product p, double bid, long now) {
        double f = Math.pow(10, p.decimals);
        p.bid = Math.round(bid * f) / f;
        p.high = Math.max(p.high, p.bid);
        p.low = Math.min(p.low, p.bid);
        long t = now - now % MIN;
        double[] last = p.bars.isEmpty() ? null : p.bars.get(p.bars.size() - 1);
        if (last == null || last[0] < t) {
            p.bars.add(new double[]{t, p.bid, p.bid, p.bid, p.bid});
        } else {
            last[2] = Math.max(last[2], p.bid);
            last[3] = Math.min(last[3], p.bid);
            last[4] = p.bid;
        }
    }

    /** Candles of the given period, newest first, at most max: {start, open, high, low, close}. */
    static List<double[]> candles(ServerData.Product p, long period, int max) {
        List<double[]> out = new ArrayList<>();
        double[] cur = null;
        long curKey = Long.MIN_VALUE;
        for (int i = p.bars.size() - 1; i >= 0; i--) {
            double[] b = p.bars.get(i);
            long t = (long) b[0];
            long off = TimeZone.getDefault().getOffset(t);
            long key = Math.floorDiv(t + off, period);
            if (key != curKey) {
                if (out.size() == max) break;
                curKey = key;
                cur = new double[]{key * period - off, b[1], b[2], b[3], b[4]};
                out.add(cur);
            } else {
                cur[1] = b[1];
                cur[2] = Math.max(cur[2], b[2]);
                cur[3] = Math.min(cur[3], b[3]);
            }
        }
        return out;
    }

    private static long localDayStart(long t) {
        long off = TimeZone.getDefault().getOffset(t);
        return Math.floorDiv(t + off, DAY) * DAY - off;
    }
}
