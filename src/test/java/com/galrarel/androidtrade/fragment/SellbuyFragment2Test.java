/*
 * Drives the trade screen, opened from the home list's first quote, to its chart page. It checks
 * that the chart shows the traded product's candles with moving-average lines, a price line that
 * follows server prices, and new candles as they arrive. Both tests reach the screen through
 * tradeScreen and use the chart assertions from ChartFragmentTest against the shared test server.
 * The second test works directly on SellbuyFragment2's socket client and registered receivers. It
 * checks that reconnects register only once and that a destroyed screen does not reopen its
 * socket.
 */
package com.galrarel.androidtrade.fragment;

import static com.galrarel.androidtrade.fragment.ChartFragmentTest.assertCandlesWithMaLines;
import static com.galrarel.androidtrade.fragment.ChartFragmentTest.assertNewCandleArrives;
import static com.galrarel.androidtrade.fragment.ChartFragmentTest.assertPriceLineFollows;
import static com.galrarel.androidtrade.fragment.ChartFragmentTest.chartOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.view.CandleStickChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The chart page of the trade screen (SellandBuyActivity's second page). */
public class SellbuyFragment2Test extends TradeTestBase {

    @Test
    public void chartPageShowsTradedProductsCandlesAndLeavesTheOrderPageLive() throws Exception {
        ActivityController<SellandBuyActivity> ctl = tradeScreen();
        SellandBuyActivity trade = ctl.get();
        // The supplier returns null until the pager has its adapter and the order page's position
        // view exists, so the buy_position lookup below cannot find nothing.
        ViewPager pager = waitFor("the order page", 15, () -> {
            ViewPager p = trade.findViewById(R.id.viewpager);
            return p != null && p.getAdapter() != null && trade.findViewById(R.id.buy_position) != null ? p : null;
        });
        TextView bought = trade.findViewById(R.id.buy_position);
        waitUntil("the position", 10, () -> bought.getText().length() > 0);
        // The starting position text is kept, so the limit fill later shows up as any change to
        // it.
        String lotsBefore = bought.getText().toString();

        trade.findViewById(R.id.chart).performClick();
        // Robolectric only records service start requests, so the services the chart page asked
        // for are started here before its chart is read.
        startRequestedServices();
        CandleStickChart chart = chartOf(trade, server, "LLGUSD");
        assertEquals(1, pager.getCurrentItem());
        assertEquals("伦敦金", chart.getOHLCData().get(0).getProductName());
        assertCandlesWithMaLines(chart, 1);
        assertPriceLineFollows(server, chart, "LLGUSD", 2351.37, 2);
        assertNewCandleArrives(chart);

        // The chart's socket must not take the order page's: a fill of the pending buy limit (2300.00) shows on return.
        pager.setCurrentItem(0);
        // 2290.00 is below the pending buy limit at 2300.00, so the server fills it while the
        // order page is in front. The pause and resume then make the order page refresh.
        server.setPrice("LLGUSD", 2290.00);
        ctl.pause().resume();
        waitUntil("the filled limit order on the order page", 10,
                () -> !bought.getText().toString().equals(lotsBefore));
    }

    @Test
    public void chartPageRegistersOnceAcrossReconnectsAndClosesItsSocketWithTheScreen() {
        ActivityController<SellandBuyActivity> ctl = tradeScreen();
        SellandBuyActivity trade = ctl.get();
        waitFor("the order page", 15, () -> trade.findViewById(R.id.buy_position));
        trade.findViewById(R.id.chart).performClick();
        chartOf(trade, server, "LLGUSD");
        SellbuyFragment2 page = (SellbuyFragment2) trade.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SellbuyFragment2).findFirst().get();

        // Every connect, a reconnect too, asks for the history again; its answer adds no second pair of receivers.
        Object history = page.candles;
        // The listener's onConnect is called directly to act as a reconnect without dropping the
        // real socket.
        page.socketClient.getListener().onConnect();
        waitUntil("the history after the reconnect", 10, () -> page.candles != history);
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof SellbuyFragment2.ChartReceiver).count();
        // 2 is the single pair of ChartReceivers from the first connect. A second pair added by
        // the reconnect's history would make this 4.
        assertEquals(2, receivers);

        // Closed with the screen: a close reported after that does not open it again.
        ctl.pause().stop().destroy();
        // Code 1000 is a normal close, reported only after destroy. The socket must stay closed.
        page.socketClient.getListener().onDisconnect(1000, "Disconnect");
        assertFalse(page.socketClient.isConnected());
    }

    /** The trade screen of the first quote, opened from the home list. */
    private static ActivityController<SellandBuyActivity> tradeScreen() {
        BaseActivity base = ChartFragmentTest.mainScreen().get();
        ListView quotes = base.findViewById(R.id.home_listview);
        quotes.performItemClick(quotes.getChildAt(0), 0, 0);
        // nextActivity gives the Intent that the item click started, and the trade screen is built
        // from that same Intent.
        return Robolectric.buildActivity(SellandBuyActivity.class, nextActivity(base, 5)).setup();
    }
}
