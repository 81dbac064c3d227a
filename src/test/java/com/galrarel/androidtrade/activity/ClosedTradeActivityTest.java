/*
 * Robolectric tests of ClosedTradeActivity against TradeServer. Positions are closed through
 * serverReply, as another terminal would close them. The screen is then opened from the home tab's
 * settings popup, and its RecyclerView cards are read by view id. Holding the server's monitor
 * delays its answers, which is how the tests reach the retry dialog and the loading dialog. card()
 * returns null for a position with no bound view holder, so the waits check for null before
 * reading texts.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tradeserver.ServerData;

/** Closed trades, opened from the settings popup of the home tab. */
public class ClosedTradeActivityTest extends TradeTestBase {

    /** Closes the demo account's whole position in the given product from another terminal; returns the close order number. */
    static String closeWhole(String product, String productId, String side, String amount) throws Exception {
        // DEALORDER returns the demo account's open positions.
        String positions = serverReply("{\"PATH\":\"ORDER\",\"COMMAND\":\"DEALORDER\",\"ACCOUNT\":\"" + ServerData.DEMO_ACCOUNT + "\"}");
        // The greedy leading .* picks the last OrderNo followed directly by this product's name;
        // when nothing matches, replaceAll returns the reply unchanged.
        String openNo = positions.replaceAll(".*\"OrderNo\":\"(\\d+)\",\"ProductName\":\"" + product + "\".*", "$1");
        // DEALTYPE 3 with LIQUIDATEORDER closes that open order. BUYSELL is the closing side: "1"
        // buys back the sold EURUSD position, and "2" sells the bought gold.
        String reply = serverReply("{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + ServerData.DEMO_ACCOUNT
                + "\",\"CCYPAIRID\":\"" + productId + "\",\"DEALTYPE\":\"3\",\"BUYSELL\":\"" + side + "\",\"AMOUNT\":\""
                + amount + "\",\"LIQUIDATEORDER\":\"" + openNo + "\"}");
        // An OPENDEALORDER status of 0 means success; otherwise the whole reply becomes the
        // failure message.
        assertTrue(reply, reply.contains("\"OPENDEALORDER\":0"));
        // Extracts the close order number from the reply.
        return reply.replaceAll(".*\"OrderNo\":\"(\\d+)\".*", "$1");
    }

    /** Taps settings, then closed trades, in the home tab. */
    static ClosedTradeActivity openClosedTrades(BaseActivity base) {
        base.findViewById(R.id.home_set).performClick();
        // Robolectric hands over the popup that the home_set click just showed.
        PopupWindow popup = shadowOf(base.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_close_trade).performClick();
        return Robolectric.buildActivity(ClosedTradeActivity.class, nextActivity(base, 5)).setup().get();
    }

    static View card(RecyclerView list, int position) {
        // Null while that position is not laid out and bound.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void closedTradesShowNewestFirstAndExpandForDetail() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        String euroClose = closeWhole("EURUSD", "3", "1", "50000");   // sold at 1.08600, bought back at 1.08520
        String goldClose = closeWhole("LLGUSD", "1", "2", "100");     // bought at 2345.00, sold at 2350.00

        ClosedTradeActivity closed = openClosedTrades(base);
        RecyclerView list = closed.findViewById(R.id.storage_recyclerview);
        // Two laid-out children means both cards are on screen.
        waitUntil("two closed trades", 10, () -> list.getChildCount() == 2);
        assertEquals(View.GONE, closed.findViewById(R.id.store_no).getVisibility());

        // Gold was closed second, so newest first puts it at position 0.
        View gold = card(list, 0);
        assertEquals("伦敦金", text(gold, R.id.tv_product_name));
        assertEquals(goldClose, text(gold, R.id.tv_close_order_no));
        // Prices show without trailing zeros: 2345.00 becomes "2345" and 1.08600 becomes "1.086".
        assertEquals("2345", text(gold, R.id.tv_open_price));
        assertEquals("2350", text(gold, R.id.tv_close_price));
        assertEquals("买入", text(gold, R.id.tv_buy_sell));
        // 100 gold units show as 1 lot, and 50000 EURUSD as 0.5.
        assertEquals("1", text(gold, R.id.tv_lots));
        assertEquals("0", text(gold, R.id.tv_open_commission));
        assertEquals("5", text(gold, R.id.tv_close_commission));
        // (2350 - 2345) × 100 = 500.00.
        assertEquals("500.00", text(gold, R.id.tv_pnl));
        View euro = card(list, 1);
        assertEquals("欧元美元", text(euro, R.id.tv_product_name));
        assertEquals(euroClose, text(euro, R.id.tv_close_order_no));
        assertEquals("1.086", text(euro, R.id.tv_open_price));
        assertEquals("1.0852", text(euro, R.id.tv_close_price));
        assertEquals("卖出", text(euro, R.id.tv_buy_sell));
        assertEquals("0.5", text(euro, R.id.tv_lots));
        // (1.08600 - 1.08520) × 50000 = 40.00.
        assertEquals("40.00", text(euro, R.id.tv_pnl));

        // the users and dates show on "view detail" and hide again
        assertEquals(View.GONE, gold.findViewById(R.id.tr_close_date).getVisibility());
        gold.findViewById(R.id.tv_view_detail).performClick();
        // The card is read again on every pass, since the click may rebind the position to another
        // view; the card is returned once its detail rows show.
        View open = waitFor("the detail rows", 5, () -> {
            View c = card(list, 0);
            return c != null && c.findViewById(R.id.tr_close_date).getVisibility() == View.VISIBLE ? c : null;
        });
        assertEquals(ServerData.DEMO_ACCOUNT, text(open, R.id.tv_open_user));
        assertEquals(ServerData.DEMO_ACCOUNT, text(open, R.id.tv_close_user));
        // Only the time part of the open date is fixed. The close date is checked only for its
        // shape, because it is the moment the test ran.
        assertTrue(text(open, R.id.tv_open_date).endsWith(" 09:00:00"));
        assertTrue(text(open, R.id.tv_close_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // While the detail is open, the same button carries the close_detail label.
        assertEquals(closed.getString(R.string.close_detail), text(open, R.id.tv_view_detail));
        open.findViewById(R.id.tv_view_detail).performClick();
        waitUntil("the detail rows to hide", 5, () -> card(list, 0) != null
                && card(list, 0).findViewById(R.id.tr_close_date).getVisibility() == View.GONE);
    }

    @Test
    public void retryAfterNoAnswerListsEachClosedTradeOnce() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        closeWhole("EURUSD", "3", "1", "50000");
        ClosedTradeActivity closed;
        AlertDialog retry;
        // Holding the lock blocks the server's answer past the screen's wait, so the retry dialog
        // appears; the 15 s limit covers that wait.
        synchronized (server) {   // the server answers under this lock: busy, so no answer within the 10 s wait
            closed = openClosedTrades(base);
            retry = waitFor("the retry dialog", 15, () -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() ? d : null;
            });
        }
        // The dialog says no answer came.
        assertEquals(closed.getString(R.string.no_client), shadowOf(retry).getMessage().toString());
        RecyclerView list = closed.findViewById(R.id.storage_recyclerview);
        // Once the lock is released, the delayed answer still arrives and lists the euro trade
        // behind the dialog.
        waitUntil("the late answer", 5, () -> list.getAdapter().getItemCount() == 1);

        // A trade closed while the dialog is up must appear after the retry.
        String goldClose = closeWhole("LLGUSD", "1", "2", "100");
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly two items: the euro trade from the late answer is not listed a second time by
        // the retry.
        waitUntil("both closed trades after the retry", 10, () -> list.getAdapter().getItemCount() == 2
                && card(list, 0) != null && goldClose.equals(text(card(list, 0), R.id.tv_close_order_no)));
        assertEquals("欧元美元", text(card(list, 1), R.id.tv_product_name));
    }

    @Test
    public void leavingWhileLoadingClosesTheLoadingDialog() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.home_set).performClick();
        shadowOf(base.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_close_trade).performClick();
        // The lock is held through destroy, so no answer can dismiss the dialog first; only
        // leaving the screen can close it.
        synchronized (server) {   // no answer yet: the loading dialog is up when the user leaves
            ActivityController<ClosedTradeActivity> screen = Robolectric.buildActivity(ClosedTradeActivity.class, nextActivity(base, 5)).setup();
            // The latest dialog is the loading dialog that setup() showed.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            screen.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }
}
