/*
 * Robolectric tests that drive the quotes tab from end to end. Each test logs in through
 * TradeTestBase, waits for the home list, pushes prices through the test server and reads the rows
 * back through the adapter. Prices arrive on socket threads and reach the main looper later, so
 * every check polls with waitFor or waitUntil, and some steps idle the main looper by hand. The
 * application's recorded broadcasts, the shown dialogs and the AppConfig settings persist through
 * a test. So the tests count broadcasts before and after an action and compare the two numbers
 * rather than reading absolute values.
 */
package com.galrarel.androidtrade.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import config.AppConfig;
import dialog.LoadingDialog;
import tradeserver.ServerData;

/** The quotes tab: live prices, the products shown, default lots and notification settings. */
public class HomeFragmentTest extends TradeTestBase {
    /**
     * Compared with getCurrentTextColor of a row's middle price part: GREEN after a rise, RED
     * after a fall, WHITE on a row whose price has not moved.
     */
    private static final int GREEN = 0xff46ed00, WHITE = 0xffffffff, RED = 0xffff0200;
    /**
     * Counted by broadcasts() as the sign that the service wrote prices.
     */
    private static final String PRICE_CHANGED = "com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION";

    @Test
    public void quotesFollowThePushWithRiseAndFallColours() {
        // live() has already pushed 2351.50, so 2360.37 is a rise from it and the later 2340.11 is
        // a fall.
        ListView list = live(quotes(login(ServerData.DEMO_ACCOUNT), 3));
        assertEquals(Arrays.asList("伦敦金", "伦敦银", "欧元美元"), names(list));

        server.setPrice("LLGUSD", 2360.37);
        waitUntil("the rise on the first row", 10, () -> "2360.37".equals(price(list, 0, true)));
        // The buy side is the sell price plus 0.50: 2360.37 gives 2360.87, and 2340.11 gives
        // 2340.61.
        assertEquals("2360.87", price(list, 0, false));
        assertEquals(GREEN, colour(list, 0, R.id.pricelist_sell2));
        assertEquals(GREEN, colour(list, 0, R.id.pricelist_buy2));
        // Only LLGUSD moved, so the second row keeps the unchanged colour.
        assertEquals(WHITE, colour(list, 1, R.id.pricelist_sell2));
        // Only the shape is checked, digits and two decimals, because the day's low and high
        // depend on every push so far.
        assertTrue(text(list, 0, R.id.pricelist_lowsell).matches("\\d+\\.\\d\\d"));
        assertTrue(text(list, 0, R.id.pricelist_highbuy).matches("\\d+\\.\\d\\d"));

        server.setPrice("LLGUSD", 2340.11);
        waitUntil("the fall on the first row", 10, () -> "2340.11".equals(price(list, 0, true)));
        assertEquals("2340.61", price(list, 0, false));
        assertEquals(RED, colour(list, 0, R.id.pricelist_sell2));
        assertEquals(RED, colour(list, 0, R.id.pricelist_buy2));
    }

    @Test
    public void reconnectOnTheHomeScreenPausesPriceWritingUntilItsSnapshotIsIn() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ListView list = live(quotes(base, 3));
        // What the snapshot timer posts when no snapshot came in 10 s: the "connect again" dialog.
        home(base).messageHandler.sendEmptyMessage(0x1220);
        AlertDialog again = waitFor("the connect-again dialog", 5, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        // The positive button starts the reconnect; the idle runs what the click posted but not
        // the snapshot that arrives afterwards.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // State 3 until the snapshot's message runs on the main thread, which is not idled here.
        int sent = broadcasts(PRICE_CHANGED);
        server.setPrice("LLGUSD", 2361.25);
        // The sleep gives the socket time to deliver the push; an unchanged count shows that
        // nothing was written while the state was 3.
        Thread.sleep(1500);
        assertEquals("prices written while reconnecting", sent, broadcasts(PRICE_CHANGED));

        // The list rebuilt from the new snapshot already carries 2361.25, the price set while
        // writing was paused.
        waitUntil("the list from the new snapshot", 10,
                () -> list.getAdapter().getCount() == 3 && "2361.25".equals(price(list, 0, true)));
        server.setPrice("LLGUSD", 2357.05);
        waitUntil("prices written again (state 2)", 10, () -> "2357.05".equals(price(list, 0, true)));
        // A higher count than before the reconnect shows that live writing resumed after the
        // snapshot.
        assertTrue(broadcasts(PRICE_CHANGED) > sent);
    }

    @Test
    public void droppedPriceSocketShowsTheReconnectingDialogUntilPricesAreBack() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ListView list = live(quotes(base, 3));
        // shown() returns null when no showing LoadingDialog carries that text, so a plain login
        // must not raise the reconnecting dialog.
        assertNull("reconnecting after a plain login", shown(base, R.string.conagain));

        server.dropPriceSockets();
        // The dialog instance is kept so that waiting for it to close watches the same object and
        // not a later one.
        Dialog dialog = waitFor("the reconnecting dialog", 10, () -> shown(base, R.string.conagain));
        waitUntil("the reconnecting dialog to close", 15, () -> !dialog.isShowing());

        // A price set after the dialog closes only reaches the row through the new socket.
        server.setPrice("LLGUSD", 2366.66);
        waitUntil("prices on the home list again", 10, () -> "2366.66".equals(price(list, 0, true)));
    }

    @Test
    public void aRepeatedStartOfThePriceServiceReportsNoBreak() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ListView list = live(quotes(base, 3));
        // Baseline for the break broadcasts; only a change from it counts.
        int breaks = broadcasts("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
        // as when a salesperson picks a customer: the running service is started again and replaces its socket
        base.startHomePriceService();
        startRequestedServices();
        server.setPrice("LLGUSD", 2352.75);
        waitUntil("prices from the new socket", 10, () -> "2352.75".equals(price(list, 0, true)));
        // The idle then delivers anything a retry tick posted, so an equal count means the second
        // start reported no break.
        Thread.sleep(2500); // past the first tick of a retry timer
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(breaks, broadcasts("com.galrarel.androidtrade.action.WEB_BREAK_ACTION"));
    }

    @Test
    public void aSecondDropCancelsTheFirstRetryTimerAndAStoppedServiceConnectsNoMore() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        live(quotes(base, 3));
        ServiceController<HomePriceService> controller = priceService();
        HomePriceService prices = controller.get();
        server.dropPriceSockets();
        // field() reads the service's private state; the first timer is kept so that its
        // replacement can be told apart by identity.
        Timer first = waitFor("a retry timer", 10, () -> (Timer) field(prices, "retryTimer"));
        waitUntil("the price socket back", 10, () -> (Boolean) field(prices, "connected"));
        server.dropPriceSockets();
        waitUntil("the second retry timer", 10, () -> field(prices, "retryTimer") != first);
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // the throw proves the first retry timer was stopped.
        assertThrows("the first timer still runs", IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));

        // stopped while its retry timer waits: the timer's next tick must not connect again
        controller.destroy();
        // Taken out of the shared services list so that it no longer holds a destroyed controller.
        services.remove(controller);
        int breaks = broadcasts("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
        // One more break broadcast shows the retry timer ticked after the destroy; the 300 ms
        // sleep leaves time for any connect the tick would start.
        waitUntil("the retry timer's tick", 10, () -> broadcasts("com.galrarel.androidtrade.action.WEB_BREAK_ACTION") > breaks);
        Thread.sleep(300);
        assertFalse(((WebSocketClient) field(prices, "priceClient")).isConnected());
    }

    @Test
    public void aShortMessageWhilePriceWritingIsOffIsIgnored() throws Exception {
        login(ServerData.DEMO_ACCOUNT);
        HomePriceService prices = priceService().get();
        // State 3 turns price writing off; the test passes if onMessage returns without throwing,
        // and state 2 is put back for the code that follows.
        AppConfig.setConnectState(3);
        ((WebSocketClient) field(prices, "priceClient")).getListener().onMessage("ping");
        AppConfig.setConnectState(2);
    }

    @Test
    public void chosenProductsMakeTheHomeListAlsoAfterANewLogin() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ListView list = quotes(base, 3);
        // The product screen is only requested; its intent is taken and the activity is built by
        // hand, and receiveResult later hands its result back as if it had returned.
        base.findViewById(R.id.product_set).performClick();
        Intent pick = nextActivity(base, 5);
        ProductFragmentActivity products = Robolectric.buildActivity(ProductFragmentActivity.class, pick).setup().get();
        ListView rows = products.findViewById(R.id.product_listView);
        // Four products can be chosen, while the home list starts with three of them.
        assertEquals(4, rows.getAdapter().getCount());
        tapProduct(rows, 1);   // 伦敦银 off
        tapProduct(rows, 3);   // 美元日元 on
        products.findViewById(R.id.product_shapeButton).performClick();
        waitUntil("the product screen to close", 10, products::isFinishing);
        // The home fragment only relists after the result reaches the activity.
        shadowOf(base).receiveResult(pick, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());

        List<String> chosen = Arrays.asList("伦敦金", "欧元美元", "美元日元");
        assertEquals(chosen, names(list));

        // A second full login building a new main screen shows the same three, so the choice
        // outlasts the first session.
        LoginActivity again = openLogin();
        typeAndLogin(again, ServerData.DEMO_ACCOUNT, ServerData.PASSWORD);
        BaseActivity next = Robolectric.buildActivity(BaseActivity.class, nextActivity(again, 20)).setup().get();
        assertEquals(chosen, names(quotes(next, 3)));
    }

    @Test
    public void productScreenSendsNothingWithoutAChoiceAndAcceptsTheLastProductOff() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ListView list = quotes(base, 3);
        base.findViewById(R.id.product_set).performClick();
        Intent pick = nextActivity(base, 5);
        ProductFragmentActivity products = Robolectric.buildActivity(ProductFragmentActivity.class, pick).setup().get();
        ListView rows = products.findViewById(R.id.product_listView);
        // Tapping the three ticked products unticks every one, leaving no choice.
        for (int i = 0; i < 3; i++) {
            tapProduct(rows, i);
        }
        // The dialog count is a baseline; the same count after the sleep and the idle means the
        // submit did nothing.
        int dialogs = ShadowDialog.getShownDialogs().size();
        products.findViewById(R.id.product_shapeButton).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(products.isFinishing());
        assertEquals("a submit dialog with no product chosen", dialogs, ShadowDialog.getShownDialogs().size());

        // Only the first product, which is not the last: the request's INFO array holds it alone, with no comma after it.
        tapProduct(rows, 0);
        products.findViewById(R.id.product_shapeButton).performClick();
        // updateJson must parse as JSON with a one-item INFO array; a stray comma after the single
        // product would break the parse.
        assertEquals(1, new JSONObject(products.updateJson).getJSONArray("INFO").length());
        waitUntil("the product screen to close", 10, products::isFinishing);
        shadowOf(base).receiveResult(pick, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        assertEquals(Arrays.asList("伦敦金"), names(list));
    }

    @Test
    public void customerQuotesCloseEveryLoadingDialogAndTakeShortOrRejectedSnapshotReplies() throws Exception {
        // A sales login lists customers; item 1 acts for a customer and starts the customer's
        // quote loading behind a dialog.
        BaseActivity base = login(ServerData.SALES_ACCOUNT);
        ListView customers = base.findViewById(R.id.customerList);
        waitUntil("the customers", 10, () -> customers.getAdapter() != null && customers.getAdapter().getCount() > 2);
        shadowOf(customers).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A price-low broadcast while the customer's first loading dialog is up loads the list behind a dialog of its own.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.galrarel.androidtrade.action.PRICE_LOW_ACTION"));
        ListView list = quotes(base, 3);
        waitUntil("every loading dialog to close", 10, () -> shown(base, R.string.updata_price) == null);

        HomeFragment home = home(base);
        // A reply whose message is shorter than the item list's opening is passed over.
        ((WebSocketClient) field(home, "priceSocket")).getListener().onMessage("{\"type\":\"INIT\",\"message\":\"0\"}");

        // A snapshot that the store rejects (no PriceInfo) empties the list, and the list view is told before it lays out.
        home.priceJson = new JSONObject("{\"PriceTime\":\"2026-01-02 10:00:00\"}");
        Thread worker = new Thread(home::getPrice);
        worker.start();
        worker.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        // The size change forces a new layout pass, and ListView throws during layout if its
        // adapter's count changed without a notification; a count of 0 then confirms the list was
        // emptied.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
        assertEquals(0, list.getCount());
    }

    @Test
    public void scrollPollerEndsWithTheScreen() {
        // The controller is kept so that the screen's lifecycle can be ended below.
        ActivityController<BaseActivity> ctl = ChartFragmentTest.mainScreen();
        HomeFragment home = home(ctl.get());
        long t = SystemClock.uptimeMillis();
        // A move event on the scroll view is what starts scrollThread.
        ctl.get().findViewById(R.id.home_scroll).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertTrue(home.scrollThread.isAlive());
        ctl.pause().stop().destroy();
        waitUntil("the scroll poller to end", 5, () -> !home.scrollThread.isAlive());
    }

    @Test
    public void defaultLotChosenInTheDialogIsWhereTheTradeScreenStarts() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ListView list = quotes(base, 3);
        AlertDialog dialog = openLotDialog(base);
        ListView lots = dialog.findViewById(R.id.lot_listView);
        // The saved default holds four amounts.
        waitUntil("the saved default lots", 10, () -> lots.getAdapter().getCount() == 4);
        // Saved "2_0.1_0.5_1_2": the second of 0.1, 0.5, 1 and 2 is chosen.
        assertEquals(Arrays.asList("0.1", "*0.5", "1", "2"), lotRows(lots));

        // Ticking row 2 moves the single choice to it and clears the old one, as the next list
        // shows.
        lotRow(lots, 2).findViewById(R.id.cb_lot).performClick();
        assertEquals(Arrays.asList("0.1", "0.5", "*1", "2"), lotRows(lots));
        dialog.findViewById(R.id.btn_submit).performClick();
        waitUntil("the lot dialog to close", 10, () -> !dialog.isShowing());
        assertEquals(base.getString(R.string.succeed), ShadowToast.getTextOfLatestToast());

        // Tapping the first quote opens the trade screen, whose lot field must start at the chosen
        // default, 1.
        list.performItemClick(null, 0, 0);
        SellandBuyActivity trade = Robolectric.buildActivity(SellandBuyActivity.class, nextActivity(base, 5)).setup().get();
        EditText number = waitFor("the trade screen's lot field", 10, () -> {
            EditText e = trade.findViewById(R.id.et_number);
            return e != null && e.getText().length() > 0 ? e : null;
        });
        assertEquals("1", number.getText().toString());
    }

    @Test
    public void lotDialogWithoutASavedDefaultOffersTheProductsLotStepsAndRefusesABadAmount() {
        // This account has no saved default, so the dialog falls back to the product's own lot
        // steps.
        BaseActivity base = login(ServerData.CLEAN_ACCOUNT);
        quotes(base, 3);
        AlertDialog dialog = openLotDialog(base);
        ListView lots = dialog.findViewById(R.id.lot_listView);
        // No saved default: LLGUSD's lot steps (hands "10_..._1000_100", lot size 100), the first chosen.
        waitUntil("the lot steps", 10, () -> lots.getAdapter().getCount() == 7);
        assertEquals(Arrays.asList("*0.1", "0.2", "0.5", "1", "2", "5", "10"), lotRows(lots));
        // The unit label is the product's lot size.
        assertEquals(" * 100", ((TextView) lotRow(lots, 0).findViewById(R.id.tv_lot)).getText().toString());

        Spinner product = dialog.findViewById(R.id.product_spinner);
        // Index 1 of the product spinner is LLSUSD, whose lot size is 1000.
        product.setSelection(1);
        // An English account's product names are the English ones.
        waitUntil("LLSUSD's lot steps", 10, () -> ((TextView) dialog.findViewById(R.id.tv_title)).getText()
                .toString().equals("LLSUSD") && lots.getAdapter().getCount() == 7
                && " * 1000".equals(((TextView) lotRow(lots, 0).findViewById(R.id.tv_lot)).getText().toString()));

        ((EditText) lotRow(lots, 1).findViewById(R.id.et_amount)).setText("x");
        // A non-number amount gives the failure toast and leaves the dialog open.
        dialog.findViewById(R.id.btn_submit).performClick();
        waitUntil("the failure toast", 10, () -> base.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void notificationSettingsAreSavedAndShownAgain() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        quotes(base, 3);
        AlertDialog dialog = openNotifyDialog(base);
        // The order is notifications on, sound and vibration, as checks() reads them; the demo
        // account starts with all three on.
        assertArrayEquals(new boolean[]{true, true, true}, checks(dialog));
        // Clearing vibration and pressing OK saves [true, true, false], and a newly opened dialog
        // shows the same.
        dialog.findViewById(R.id.noti_shake).performClick();
        dialog.findViewById(R.id.noti_ok).performClick();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new boolean[]{true, true, false}, AppConfig.getNotifySettings());
        assertArrayEquals(new boolean[]{true, true, false}, checks(openNotifyDialog(base)));

        // Notifications off clears sound and vibration, which then cannot be ticked; Cancel keeps what was saved.
        dialog.findViewById(R.id.notifion_yn).performClick();
        dialog.findViewById(R.id.noti_sound).performClick();
        assertArrayEquals(new boolean[]{false, false, false}, checks(dialog));
        // noti_back becomes visible when notifications are switched off.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.noti_back).getVisibility());
        dialog.findViewById(R.id.noti_cancle).performClick();
        assertArrayEquals(new boolean[]{true, true, false}, checks(openNotifyDialog(base)));

        // Switching notifications off and pressing OK this time saves all three as false.
        dialog.findViewById(R.id.notifion_yn).performClick();
        dialog.findViewById(R.id.noti_ok).performClick();
        assertArrayEquals(new boolean[]{false, false, false}, AppConfig.getNotifySettings());
        assertArrayEquals(new boolean[]{false, false, false}, checks(openNotifyDialog(base)));
    }

    // ------------------------------------------------------------------ helpers

    private static ListView quotes(BaseActivity base, int rows) {
        // Waits for the exact row count, so a list that is still filling does not count as ready.
        return waitFor("the quote list", 10, () -> {
            ListView l = base.findViewById(R.id.home_listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == rows ? l : null;
        });
    }

    /** Waits until the price service's socket is in: a first push shows on the list. */
    private ListView live(ListView list) {
        // 2351.50 is also the price that later pushes in quotesFollowThePushWithRiseAndFallColours
        // are measured against.
        server.setPrice("LLGUSD", 2351.50);
        waitUntil("the first price push", 10, () -> "2351.50".equals(price(list, 0, true)));
        return list;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<HomePriceService> priceService() {
        // The list is filled by startRequestedServices; the first HomePriceService found is
        // returned.
        for (ServiceController<?> s : services) {
            if (s.get() instanceof HomePriceService) {
                return (ServiceController<HomePriceService>) s;
            }
        }
        throw new AssertionError("HomePriceService was not started");
    }

    private static HomeFragment home(BaseActivity base) {
        for (Fragment f : base.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return (HomeFragment) f;
            }
        }
        throw new AssertionError("no home fragment");
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row from its current data, so no
        // recycled on-screen view is read.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static int colour(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getCurrentTextColor();
    }

    /** The sell or buy price as the row shows it in three parts. */
    private static String price(ListView list, int i, boolean sell) {
        View r = row(list, i);
        // Each price is drawn in three TextViews; joining them in order gives the full string,
        // such as "2360.37".
        int[] ids = sell ? new int[]{R.id.pricelist_sell1, R.id.pricelist_sell2, R.id.pricelist_sell3}
                : new int[]{R.id.pricelist_buy1, R.id.pricelist_buy2, R.id.pricelist_buy3};
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(((TextView) r.findViewById(id)).getText());
        }
        return s.toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list, i, R.id.pricelist_name));
        }
        return names;
    }

    private static void tapProduct(ListView rows, int i) {
        rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkline).performClick();
    }

    private static int broadcasts(String action) {
        int n = 0;
        // The recorded list is copied before the loop because socket threads may add broadcasts
        // while it is read.
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** The loading dialog with the given text (BaseActivity's "reconnecting", the quotes' "updating") when it is showing. */
    private static Dialog shown(BaseActivity base, int text) {
        // getShownDialogs keeps dialogs after they are dismissed, so isShowing picks out the live
        // one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && d.isShowing()
                    && hasText(d.getWindow().getDecorView(), base.getString(text))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree; a TextView must match the whole text, and contentEquals
     * also accepts styled text.
     */
    private static boolean hasText(View v, String s) {
        if (v instanceof TextView) {
            return s.contentEquals(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View popupItem(BaseActivity base, int id) {
        // home_set opens the settings popup; the item is looked up in the latest popup window.
        base.findViewById(R.id.home_set).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static AlertDialog openLotDialog(BaseActivity base) {
        popupItem(base, R.id.tv_lot_settings).performClick();
        // Unlike openNotifyDialog, this does not check that the dialog is showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog openNotifyDialog(BaseActivity base) {
        popupItem(base, R.id.homeset_noti).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static boolean[] checks(AlertDialog d) {
        return new boolean[]{((CheckBox) d.findViewById(R.id.notifion_yn)).isChecked(),
                ((CheckBox) d.findViewById(R.id.noti_sound)).isChecked(),
                ((CheckBox) d.findViewById(R.id.noti_shake)).isChecked()};
    }

    /**
     * Built fresh like row(), so the checkbox and amount reflect the adapter's current state.
     */
    private static View lotRow(ListView lots, int i) {
        return lots.getAdapter().getView(i, null, lots);
    }

    /** Each lot row's amount, with "*" in front of the chosen one. */
    private static List<String> lotRows(ListView lots) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lots.getAdapter().getCount(); i++) {
            View r = lotRow(lots, i);
            // A "*" marks the ticked row, which lets one list compare both the amounts and the
            // choice.
            rows.add((((CheckBox) r.findViewById(R.id.cb_lot)).isChecked() ? "*" : "")
                    + ((EditText) r.findViewById(R.id.et_amount)).getText());
        }
        return rows;
    }
}
