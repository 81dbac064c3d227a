/*
 * Places market orders from the trade screen that a quote row of the main screen opens, against
 * the test trade server. openGold taps the first quote (LLGUSD), builds SellandBuyActivity from
 * the started intent and keeps its controller in screen. A buy or sell tap opens a confirmation
 * popup; confirmAndReadResult confirms it and resultOf builds the PriceMsgActivity result screen
 * from the next started intent. backTo pauses and resumes the trade screen so it asks for the
 * position again, and then waits for the expected buy position. The tests cover a first buy and
 * close-all for a new client, the order page's start without a saved lot, and default lots,
 * refusals and one-click mode for the demo account.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.fragment.SellbuyFragment1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tradeserver.ServerData;

/** Job: place a market order from the trade screen that a quote row opens (issue 7). */
public class SellandBuyActivityTest extends TradeTestBase {
    /**
     * Controller of the open trade screen, set by openGold. backTo and the end of the first test
     * drive its lifecycle through it.
     */
    private ActivityController<SellandBuyActivity> screen;

    /** Taps the first quote row (LLGUSD) and waits until the order page is built from the server's replies. */
    private SellandBuyActivity openGold(BaseActivity base) {
        // waitFor hands back the list only once it holds at least three quotes; the intent check
        // below confirms that row 0 is LLGUSD.
        ListView list = waitFor("the quote list", 10, () -> {
            ListView l = base.findViewById(R.id.home_listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() >= 3 ? l : null;
        });
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = nextActivity(base, 5);
        assertEquals("LLGUSD", intent.getStringExtra("nameen"));
        screen = Robolectric.buildActivity(SellandBuyActivity.class, intent).setup();
        SellandBuyActivity sb = screen.get();
        // The lot field appears only after the server's replies have built the order page, so no
        // field is read before it exists.
        waitFor("the order page", 10, () -> sb.findViewById(R.id.et_number));
        return sb;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Confirms the order popup that the last buy/sell tap opened and returns the result screen. */
    private PriceMsgActivity confirmAndReadResult(SellandBuyActivity sb) {
        // The popup is the application's latest popup window, so this must be called right after
        // the tap that opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.sb_popok).performClick();
        return resultOf(sb);
    }

    private static PriceMsgActivity resultOf(SellandBuyActivity sb) {
        // nextActivity waits up to 10 s for the trade screen to start another activity, which must
        // be the result screen.
        Intent result = nextActivity(sb, 10);
        assertEquals(PriceMsgActivity.class.getName(), result.getComponent().getClassName());
        return Robolectric.buildActivity(PriceMsgActivity.class, result).setup().get();
    }

    /** The user closes the result screen: the trade screen resumes and asks for the position again. */
    private void backTo(SellandBuyActivity sb, String buyPosition) {
        // The resume path of the trade screen asks the server for the position again; the wait
        // compares the shown buy position with the expected text.
        screen.pause().resume();
        waitUntil("the buy position " + buyPosition, 10, () -> buyPosition.equals(text(sb, R.id.buy_position)));
    }

    @Test
    public void newClientBuysSeesPositionAndPnlThenClosesAll() {
        BaseActivity base = login(ServerData.CLEAN_ACCOUNT);
        SellandBuyActivity sb = openGold(base);
        // no position and no saved default lot: the first lot choice (0.1 x 100)
        assertEquals("0.1", text(sb, R.id.et_number));
        // 0.1 lot times the 100 of choice_number is 10 units, the amount the popup shows below.
        assertEquals("100", text(sb, R.id.choice_number));
        assertEquals("0", text(sb, R.id.buy_position));

        // The ask is read before the buy and formatted with two decimals under Locale.ROOT, so the
        // comparison doesn't depend on the default locale's decimal separator.
        String ask = String.format(java.util.Locale.ROOT, "%.2f", server.getAsk("LLGUSD"));
        sb.findViewById(R.id.buy_relayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("10", ((TextView) popup.getContentView().findViewById(R.id.amouny_nums)).getText().toString());
        PriceMsgActivity done = confirmAndReadResult(sb);
        assertEquals(sb.getString(R.string.succeed), text(done, R.id.odd_state));
        // A successful order carries a 16-character order number.
        assertEquals(16, text(done, R.id.odd_name).length());
        assertEquals("10", text(done, R.id.amouny_nums));
        assertEquals(ask, text(done, R.id.prices_nums));

        // NEWDEALORDER now shows the new position, and its P/L follows the price
        backTo(sb, "10");
        assertEquals(ask, text(sb, R.id.buy_average_price));
        // Worked: 10 units bought at the ask 2350.50 and marked at 2350.00 give (2350.00 −
        // 2350.50) × 10 = −5.00.
        assertEquals("-5.00", text(sb, R.id.buy_market_pro_loss));
        server.setPrice("LLGUSD", 2360.00);
        // At 2360.00 the same position gives (2360.00 − 2350.50) × 10 = 95.00. The wait lets the
        // price change reach the screen.
        waitUntil("the P/L at the new price", 10, () -> "95.00".equals(text(sb, R.id.buy_market_pro_loss)));

        // close-all on the sell side closes the whole buy position
        sb.findViewById(R.id.store_suball).performClick();
        // With close-all chosen, a sell closes the buy position in full, so the result shows all
        // 10 units.
        sb.findViewById(R.id.sell_relayout).performClick();
        PriceMsgActivity closed = confirmAndReadResult(sb);
        assertEquals(sb.getString(R.string.succeed), text(closed, R.id.odd_state));
        assertEquals("10", text(closed, R.id.amouny_nums));
        // a buy before the summary is refreshed: still nothing to close on the sell side, nothing sent
        sb.findViewById(R.id.buy_relayout).performClick();
        // Close-all is still selected, and a buy would close a sell position; there is none, so an
        // alert with no_cleae_Allorder shows instead of a result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sb_popok).performClick();
        assertEquals(sb.getString(R.string.no_cleae_Allorder),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the close, the resumed screen shows neither a buy nor a sell position.
        backTo(sb, "0");
        assertEquals("0", text(sb, R.id.sell_position));

        // leaving the screen ends its 15 s heartbeat
        Thread heartbeat = ReflectionHelpers.getField(sb, "heartbeatThread");
        // The thread is taken by reflection before destroy, so the test can watch it end once the
        // screen is gone.
        screen.pause().stop().destroy();
        waitUntil("the heartbeat to end", 5, () -> !heartbeat.isAlive());
    }

    @Test
    public void orderPageForANoPositionReplyWithoutSavedLotStartsOnTheFirstLot() {
        BaseActivity base = login(ServerData.CLEAN_ACCOUNT);
        // the arguments that the trade screen gives its order page when NEWDEALORDER answers "0" (no position)
        Bundle args = new Bundle();
        // sbData "0" is the no-position reply and sbHands is empty, so there is no saved default
        // lot; sbPrice holds two prices joined by an underscore.
        args.putString("sbData", "0");
        args.putString("sbName", "LLGUSD");
        args.putString("sbHands", "");
        args.putString("sbPrice", "2350.00_2350.50");
        SellbuyFragment1 page = new SellbuyFragment1();
        page.setArguments(args);
        // commitNow adds the page at once and without a container, so its view exists for the
        // checks below.
        base.getSupportFragmentManager().beginTransaction().add(page, "order").commitNow();
        assertEquals("0.1", ((TextView) page.getView().findViewById(R.id.et_number)).getText().toString());
        // selectedLots is static and holds the amount in units: 0.1 lot × 100 = 10.
        assertEquals("10", SellbuyFragment1.selectedLots);
    }

    @Test
    public void defaultLotCloseAllWithoutPositionRefusedOrderAndOneClick() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        SellandBuyActivity sb = openGold(base);
        // the saved default lot "2_0.1_0.5_1_2" picks 0.5; the held buy position shows at once
        assertEquals("0.5", text(sb, R.id.et_number));
        // The demo account already holds a buy of 100 units, shown as soon as the page is built.
        assertEquals("100", text(sb, R.id.buy_position));
        assertEquals("0", text(sb, R.id.sell_position));

        // close-all by buying needs a sell position: there is none, so nothing is sent
        sb.findViewById(R.id.store_suball).performClick();
        sb.findViewById(R.id.buy_relayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sb_popok).performClick();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sb.getString(R.string.no_cleae_Allorder), shadowOf(none).getMessage().toString());
        // The alert is also the latest dialog of any kind, so no order popup or loading dialog
        // followed it.
        assertTrue(ShadowDialog.getLatestDialog() == none);
        none.cancel();
        // Idling the main looper runs what the cancel queued. No activity is started afterwards,
        // so there is no result screen and no order.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sb).getNextStartedActivity());

        // a lot far over the usable margin: refused with resulttab's text for 5129
        sb.findViewById(R.id.store_add).performClick();
        ((EditText) sb.findViewById(R.id.et_number)).setText("1000");
        // 1000 lots is 100000 units at the 100 per lot this account shows below.
        sb.findViewById(R.id.buy_relayout).performClick();
        PriceMsgActivity refused = confirmAndReadResult(sb);
        assertEquals(sb.getString(R.string.fail), text(refused, R.id.odd_state));
        // A refused order has no order number, and its reason text must contain 129.
        assertEquals("", text(refused, R.id.odd_name));
        assertTrue(text(refused, R.id.odd_reason), text(refused, R.id.odd_reason).contains("129"));
        // The refused order left the buy position at 100.
        backTo(sb, "100");

        // one-click mode: after confirming the switch, a buy is sent without the popup
        sb.findViewById(R.id.sellok_faslt).performClick();
        // Confirming the switch dialog turns one-click mode on, and the idle lets the dialog's
        // handler finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last popup is kept so the test can show that the next buy doesn't open it again.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) sb.findViewById(R.id.et_number)).setText("1");
        sb.findViewById(R.id.buy_relayout).performClick();
        // resultOf is used without confirming any popup, because the buy is sent straight from the
        // tap.
        PriceMsgActivity done = resultOf(sb);
        assertFalse(popup.isShowing());
        assertEquals(sb.getString(R.string.succeed), text(done, R.id.odd_state));
        // 1 lot × 100 = 100 units.
        assertEquals("100", text(done, R.id.amouny_nums));
        // a lot that is no number sends nothing, not the last amount again
        ((EditText) sb.findViewById(R.id.et_number)).setText(".");
        sb.findViewById(R.id.buy_relayout).performClick();
        // Worked: 100 held + 100 bought = 200. Had the tap with "." resent the last amount, the
        // position would be 300.
        backTo(sb, "200");
    }
}
