/*
 * Robolectric tests that log in as the demo client against the test TradeServer, open the chart
 * tab or the landscape chart screen, and check what the CandleStickChart holds and draws. The
 * static helpers chain together: mainScreen brings up the quote list, chartOf polls until the
 * chart's newest close matches the server's bid, and the assert helpers check candle count,
 * spacing, moving averages, the price line and the arrival of a new candle. The later tests build
 * a bare chart from synthetic candles and feed it touch events, or a Canvas that records calls, to
 * check dragging, tapping, moving-average drawing and pinching. Chart state kept in static flags
 * (disLineChart and the crosshair) is shared by every chart, so tests that change it set it back
 * before they end.
 */
package com.galrarel.androidtrade.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;
import com.galrarel.androidtrade.activity.horizontal_chart;
import com.galrarel.androidtrade.util.MALineEntity;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.view.CandleStickChart;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tradeserver.ServerData;
import tradeserver.TradeServer;

/** The chart tab (ChartFragment) and the landscape chart it opens (horizontal_chart). */
public class ChartFragmentTest extends TradeTestBase {

    /** Logs in as the demo client and waits for the quote list; the controller lets a test pause and resume. */
    static ActivityController<BaseActivity> mainScreen() {
        LoginActivity login = openLogin();
        typeAndLogin(login, ServerData.DEMO_ACCOUNT, ServerData.PASSWORD);
        // setup drives the activity through create, start and resume, so its fragments and views
        // exist before the wait below.
        ActivityController<BaseActivity> ctl = Robolectric.buildActivity(BaseActivity.class, nextActivity(login, 20)).setup();
        waitUntil("the quote list", 15, () -> {
            ListView l = ctl.get().findViewById(R.id.home_listview);
            // Three rows is the size of the server's product list, so the count reaching it shows
            // the quotes have arrived rather than an empty adapter.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() >= 3;
        });
        return ctl;
    }

    /** The chart of the screen once it holds candles whose newest close is the product's current bid (within a tick). */
    static CandleStickChart chartOf(Activity screen, TradeServer server, String product) {
        // More than one candle is required because spacing reads the two newest. The tolerance is
        // relative: for a bid of 2351.37 the close may differ by at most about 0.0235.
        return waitFor(product + " candles", 15, () -> {
            CandleStickChart c = screen.findViewById(R.id.candlestickchart);
            List<OHLCEntity> d = c == null ? null : c.getOHLCData();
            double bid = server.getBid(product);
            return d != null && d.size() > 1 && Math.abs(d.get(0).getClose() - bid) <= bid * 1e-5 ? c : null;
        });
    }

    /** Minutes between the newest candle and the one before it. */
    static long spacing(CandleStickChart chart) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<OHLCEntity> d = chart.getOHLCData();
        // Dates are parsed at minute precision, so a difference of 300000 ms divided by 60000
        // gives 5 for five-minute candles.
        return (f.parse(d.get(0).getDate()).getTime() - f.parse(d.get(1).getDate()).getTime()) / 60_000;
    }

    /** 100 candles, newest first with the given spacing, MA10 and MA20 over their closes. */
    static void assertCandlesWithMaLines(CandleStickChart chart, long minutes) throws Exception {
        List<OHLCEntity> d = chart.getOHLCData();
        assertEquals(100, d.size());
        assertEquals(minutes, spacing(chart));
        // maLines is private, so it is read by reflection; index 0 is checked as the 10-period
        // line and index 1 as the 20-period line.
        Field f = CandleStickChart.class.getDeclaredField("maLines");
        f.setAccessible(true);
        List<?> lines = (List<?>) f.get(chart);
        for (int i = 0; i < 2; i++) {
            int n = i == 0 ? 10 : 20;
            List<?> ma = ((MALineEntity) lines.get(i)).getLineData();
            // An n-period average over 100 candles has one point per full window: 91 points for
            // MA10 and 81 for MA20.
            assertEquals(100 - n + 1, ma.size());
            double sum = 0;
            // The first average point is compared with the mean of the n newest closes (indices 0
            // to n-1), which fixes that point 0 belongs to the newest candle.
            for (int k = 0; k < n; k++) {
                sum += d.get(k).getClose();
            }
            assertEquals(sum / n, (Float) ma.get(0), 0.01);
        }
    }

    /** A price move reaches the chart as the red line at the mid price, cut to the product's decimals (within a tick). */
    static void assertPriceLineFollows(TradeServer server, CandleStickChart chart, String product, double bid, int decimals) {
        server.setPrice(product, bid);
        double f = Math.pow(10, decimals);
        // The mid is truncated, not rounded, to the product's decimals. For example, 1.087655 with
        // 5 decimals gives 108765.5, which floors to 1.08765. The 1e-6 keeps a product such as
        // 235161.9999999 from flooring one tick too low.
        double mid = Math.floor((server.getBid(product) + server.getAsk(product)) / 2 * f + 1e-6) / f;
        // Allowing 1.001 ticks instead of exactly one absorbs floating-point error in the chart's
        // stored price.
        waitUntil("the price line at " + mid, 10, () -> Math.abs(chart.getRefreshPrice() - mid) <= 1.001 / f);
    }

    /** ChartRefreshService's tick asks for the newest candle (ONECHART); one missing from the chart is added in front. */
    static void assertNewCandleArrives(CandleStickChart chart) {
        List<OHLCEntity> d = chart.getOHLCData();
        OHLCEntity newest = d.remove(0); // as if the chart had been loaded before the server's minute turned
        String before = d.get(0).getDate();
        // With the newest candle removed the list holds 99, so reaching 100 means a candle was
        // inserted. The two checks below show it went in at the front with a date no older than
        // the removed one, and that the old second candle stayed at index 1.
        waitUntil("ONECHART's newest candle", 15, () -> chart.getOHLCData().size() == 100);
        assertTrue(chart.getOHLCData().get(0).getDate().compareTo(newest.getDate()) >= 0);
        assertEquals(before, chart.getOHLCData().get(1).getDate());
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    private static void pick(int row) {
        // The product picker opens as a popup window, reached here as the application's latest
        // one. Its list must hold the server's three products, and a row is chosen by position
        // with no view.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content.findViewById(R.id.pop_list);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, row, row);
    }

    @Test
    public void chartTabShowsFirstProductsMinuteCandlesMaLinesPriceLineAndNewCandles() throws Exception {
        BaseActivity base = mainScreen().get();
        // The radio button switches to the chart tab, and starting the requested services lets the
        // refresh tick that assertNewCandleArrives waits for run.
        base.findViewById(R.id.radioButton_chart1).performClick();
        startRequestedServices();

        CandleStickChart chart = chartOf(base, server, "LLGUSD");
        // The tab opens on LLGUSD, whose display name appears both in the title and on every
        // candle.
        assertEquals("伦敦金", title(base));
        assertEquals("伦敦金", chart.getOHLCData().get(0).getProductName());
        assertCandlesWithMaLines(chart, 1);
        assertPriceLineFollows(server, chart, "LLGUSD", 2351.37, 2);
        assertNewCandleArrives(chart);
    }

    @Test
    public void failedOrEmptyLoadsSayNoDataAndTheSocketClosesWithTheScreen() {
        ActivityController<BaseActivity> ctl = mainScreen();
        BaseActivity base = ctl.get();
        base.findViewById(R.id.radioButton_chart1).performClick();
        CandleStickChart chart = chartOf(base, server, "LLGUSD");
        // socketClient is reached directly from the same package, and its listener is used to
        // inject server messages as if they came over the socket.
        ChartFragment tab = (ChartFragment) base.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChartFragment).findFirst().get();
        WebSocketClient.Listener socket = tab.socketClient.getListener();
        String noData = base.getString(R.string.nodata);

        // The server refuses a load: its loading dialog closes and the user is told.
        tab.refreshChartId();
        Dialog loading = ShadowDialog.getLatestDialog();
        socket.onMessage("{\"type\":\"Error\",\"message\":\"unknown chart table\"}");
        // Message handling posts its UI work to the main looper, so the looper is idled before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertEquals(noData, ShadowToast.getTextOfLatestToast());

        // A load without candles says so too, and the next candle starts the chart.
        int toasts = ShadowToast.shownToastCount();
        socket.onMessage("{\"type\":\"INITCHART\",\"message\":{\"price_list\":[]}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        socket.onMessage("{\"type\":\"ONECHART\",\"message\":{\"price_list\":[{\"p_date\":\"2026-01-02 10:00:00.000\","
                + "\"p_open\":\"2350.10\",\"p_high\":\"2350.90\",\"p_low\":\"2349.80\",\"p_close\":\"2350.50\"}]}}");
        shadowOf(Looper.getMainLooper()).idle();
        // A ONECHART candle arriving on an empty chart becomes its only candle instead of being
        // dropped.
        assertEquals(1, chart.getOHLCData().size());

        // Closed with the screen: a close or failure reported after that does not open it again.
        ctl.pause().stop().destroy();
        // After destroy, a disconnect or error callback must not reconnect the client.
        socket.onDisconnect(1000, "Disconnect");
        socket.onError(new Exception("closed"));
        assertFalse(tab.socketClient.isConnected());
    }

    @Test
    public void landscapeChartOfAProductWithoutHistoryTakesItsFirstCandle() {
        BaseActivity base = mainScreen().get();
        // With LLSUSD's history cleared, the landscape screen's initial load comes back empty and
        // shows the no-data toast.
        server.clearHistory("LLSUSD");
        Intent intent = new Intent(base, horizontal_chart.class).putExtra("Landscape_chartID", "LLSUSD");
        horizontal_chart h = Robolectric.buildActivity(horizontal_chart.class, intent).setup().get();
        waitUntil("the empty history", 10, () -> h.getString(R.string.nodata).equals(ShadowToast.getTextOfLatestToast()));
        server.setPrice("LLSUSD", 29.600);
        // This broadcast action is the chart refresh tick; after the price is set, the tick's
        // reply becomes the first candle.
        h.sendBroadcast(new Intent("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart"));
        CandleStickChart chart = h.findViewById(R.id.candlestickchart);
        waitUntil("the first candle", 10, () -> chart.getOHLCData() != null && chart.getOHLCData().size() == 1);
    }

    @Test
    public void landscapeChartThatTheServerRefusesSaysNoData() {
        BaseActivity base = mainScreen().get();
        // The server refuses an unknown chart id, which must close the loading dialog as well as
        // show the toast.
        Intent intent = new Intent(base, horizontal_chart.class).putExtra("Landscape_chartID", "NOSUCHCHART");
        horizontal_chart h = Robolectric.buildActivity(horizontal_chart.class, intent).setup().get();
        waitUntil("the refusal", 10, () -> h.getString(R.string.nodata).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void intervalsLineModeProductPickerAndLandscapeChangeTheChart() throws Exception {
        ActivityController<BaseActivity> ctl = mainScreen();
        BaseActivity base = ctl.get();
        base.findViewById(R.id.radioButton_chart1).performClick();
        startRequestedServices();
        CandleStickChart chart = chartOf(base, server, "LLGUSD");

        // The order ends on one-minute candles, so the chart is back at its start interval for the
        // product checks below. Each button is paired by index with its spacing, for example
        // fourHourChart with 240 and oneDayChart with 1440.
        int[] buttons = {R.id.fiveMinChart, R.id.tenMinChart, R.id.thirtyMinChart, R.id.oneHourChart,
                R.id.fourHourChart, R.id.oneDayChart, R.id.oneMinChart};
        long[] minutes = {5, 10, 30, 60, 240, 1440, 1};
        for (int i = 0; i < buttons.length; i++) {
            base.findViewById(buttons[i]).performClick();
            long m = minutes[i];
            waitUntil(m + "-minute candles", 10, () -> {
                try {
                    // spacing throws a checked exception, which a lambda cannot pass on; a parse
                    // failure while data is changing counts as not yet done.
                    return chart.getOHLCData().size() == 100 && spacing(chart) == m;
                } catch (Exception e) {
                    return false;
                }
            });
        }

        base.findViewById(R.id.LineChart).performClick();
        // disLineChart is a static flag on the chart class, so the test switches back to candles
        // and does not leak line mode into other tests.
        assertTrue(CandleStickChart.disLineChart);
        base.findViewById(R.id.CandleChart).performClick();
        assertFalse(CandleStickChart.disLineChart);

        base.findViewById(R.id.chart_selector).performClick();
        // Row 2 of the picker is EURUSD.
        pick(2);
        assertEquals("欧元美元", title(base));
        assertCandlesWithMaLines(chartOf(base, server, "EURUSD"), 1);

        // Landscape opens on the chosen product, changes interval and product, and Back hands the product back.
        base.findViewById(R.id.horizontal).performClick();
        Intent toLandscape = nextActivity(base, 5);
        assertEquals("EURUSD", toLandscape.getStringExtra("Landscape_chartID"));
        // The main screen is paused and stopped as it would be when covered by the landscape
        // screen, and restarted after Back.
        ctl.pause().stop();
        ActivityController<horizontal_chart> land = Robolectric.buildActivity(horizontal_chart.class, toLandscape).setup();
        horizontal_chart h = land.get();
        CandleStickChart wide = chartOf(h, server, "EURUSD");
        assertCandlesWithMaLines(wide, 1);
        // EURUSD is quoted to 5 decimals, so the price line is compared to a tick of 0.00001.
        assertPriceLineFollows(server, wide, "EURUSD", 1.08765, 5);
        h.findViewById(R.id.fiveMinChart).performClick();
        waitUntil("5-minute candles in landscape", 10, () -> {
            try {
                return wide.getOHLCData().size() == 100 && spacing(wide) == 5;
            } catch (Exception e) {
                return false;
            }
        });
        h.findViewById(R.id.chart_select).performClick();
        pick(1);
        // Row 1 is LLSUSD, and the five-minute interval chosen before the switch is kept for the
        // new product.
        assertCandlesWithMaLines(chartOf(h, server, "LLSUSD"), 5);

        h.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(h.isFinishing());
        // The landscape screen's result is handed to the main screen by hand, which makes the main
        // chart move to LLSUSD once it resumes.
        shadowOf(base).receiveResult(toLandscape, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
        land.pause().stop().destroy();
        ctl.restart().start().resume();
        CandleStickChart back = chartOf(base, server, "LLSUSD");
        assertEquals("伦敦银", title(base));
        assertEquals("伦敦银", back.getOHLCData().get(0).getProductName());
    }

    /** A 720x400 chart holding n one-minute candles, newest first. */
    private static CandleStickChart chartWith(int n) {
        CandleStickChart c = new CandleStickChart(RuntimeEnvironment.getApplication(), null);
        List<OHLCEntity> d = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Dates count back one minute per candle from 23:59; for example, i = 61 gives 22:58.
            // Prices repeat with periods 7 and 5 so the candles are not all alike.
            d.add(new OHLCEntity(100 + i % 7, 104 + i % 7, 98 + i % 7, 101 + i % 5, String.format("2024-05-06 %02d:%02d", 23 - i / 60, 59 - i % 60), "伦敦金"));
        }
        c.setOHLCData(d);
        // Laying the view out at 720x400 gives it a size without a parent, which drawing and touch
        // handling rely on.
        c.layout(0, 0, 720, 400);
        return c;
    }

    private static void touch(CandleStickChart c, int action, float x) {
        // y stays at 200, mid-height, so only x changes from event to event.
        c.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
    }

    /** A finger dragged to the right in 30 px steps: each step after the first moves the window one candle back. */
    private static void dragRight(CandleStickChart c, int steps) {
        touch(c, MotionEvent.ACTION_DOWN, 100);
        // steps+1 moves are sent because the first move does not shift the window; dragRight(c,
        // 60) ends with the finger at x = 1930.
        for (int i = 1; i <= steps + 1; i++) {
            touch(c, MotionEvent.ACTION_MOVE, 100 + 30 * i);
        }
        touch(c, MotionEvent.ACTION_UP, 100 + 30 * (steps + 1));
    }

    @Test
    public void draggingAChartOfFewerThan20CandlesKeepsThemAllInView() {
        CandleStickChart chart = chartWith(10);
        dragRight(chart, 12);
        // With only 10 candles, any drag leaves the start at 0 and all 10 candles in view.
        assertEquals(0, chart.getmDataStartIndext());
        assertEquals(10, chart.getmShowCandleSticksNum());
    }

    @Test
    public void aTapLeftOfTheOldestCandlesShowsTheOldestOne() {
        CandleStickChart chart = chartWith(100);
        dragRight(chart, 60);
        // Sixty steps back move the start of a 100-candle chart only to 50.
        assertEquals(50, chart.getmDataStartIndext());
        // A tap at x = 20 lies left of every drawn candle. The recording Canvas below collects
        // every text drawn, and the crosshair label must carry the oldest candle's date (index
        // 99).
        touch(chart, MotionEvent.ACTION_DOWN, 20);
        touch(chart, MotionEvent.ACTION_UP, 20);
        List<String> texts = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint p) {
                texts.add(text);
            }
        });
        assertTrue(texts.contains(chart.getOHLCData().get(99).getDate()));
        dragRight(chart, 1); // hides the crosshair again (a static flag shared by every chart)
    }

    @Test
    public void movingAverageSegmentsJoinEachOther() {
        CandleStickChart chart = chartWith(100);
        List<float[]> ma20 = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                // Only green segments are kept, the colour the MA20 line is drawn in.
                if (p.getColor() == Color.GREEN) {
                    ma20.add(new float[]{x0, y0, x1, y1});
                }
            }
        });
        // Each segment must start where the previous one ended, within 1 px in x and 0.01 in y, so
        // the line has no gaps.
        assertEquals(49, ma20.size());
        for (int i = 1; i < ma20.size(); i++) {
            assertEquals(ma20.get(i)[0], ma20.get(i - 1)[2], 1);
            assertEquals(ma20.get(i)[1], ma20.get(i - 1)[3], 0.01);
        }
    }

    @Test
    public void handingTheChartItsOwnListAgainKeepsTheCandles() {
        CandleStickChart chart = chartWith(30);
        List<OHLCEntity> d = chart.getOHLCData();
        // Passing back the very list the chart already holds must leave both that list and the
        // chart's data at 30 candles.
        chart.setOHLCData(d);
        assertEquals(30, d.size());
        assertEquals(30, chart.getOHLCData().size());
    }

    /** Two fingers 100 px apart, then spread to the given distance. */
    private static void pinch(CandleStickChart c, float spread) {
        // Pointer 0 sits at the origin and pointer 1 at x = 100. POINTER_DOWN is sent for pointer
        // index 1, then a move takes pointer 1 to the given spread, so 200 doubles the finger
        // distance.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = 100;
        c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[1].x = spread;
        c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchingAChartWithoutCandlesLeavesItEmpty() {
        CandleStickChart chart = chartWith(0);
        pinch(chart, 200);
        // A chart given no candles still reports null data after a pinch. Spreading the fingers
        // from 100 to 200 px on 100 candles leaves 49 in view.
        assertEquals(null, chart.getOHLCData());
        chart = chartWith(100);
        pinch(chart, 200);
        assertEquals(49, chart.getmShowCandleSticksNum());
    }
}
