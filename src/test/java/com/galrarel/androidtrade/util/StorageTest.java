/*
 * Builds positions from string inputs and checks the floating profit or loss Storage computes for
 * each side. It then checks that DecimalUtils pads a price to the decimals stored for its product,
 * and that the text "null" gives an empty string.
 */
package com.galrarel.androidtrade.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pricedb.ChartIdGenerator;

/** A position's floating P/L, and prices formatted to their product's decimals. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static Storage position(String side, String open, String market, String amount, String rate) {
        Storage s = new Storage();
        s.setSellbuy(side);
        s.setTransaction(open);
        s.setMarketPrice(market);
        s.setNumber(amount);
        s.setExchangerate(rate);
        // Called last, once every input it is expected to read has been set.
        s.setMarketPorl();
        return s;
    }

    @Test
    public void profitOfABuyAndOfASell() {
        // Side "1": the price rises 0.0050 on amount 1000 at rate 1, so the expected result is
        // 0.0050 × 1000 × 1 = 5.00.
        assertEquals("5.00", position("1", "1.2000", "1.2050", "1000", "1").getMarketPorl());
        // Side "2": a rise of 5.00 counts against the position, so the expected result is −5 × 100
        // × 0.078 = −39.00.
        assertEquals("-39.00", position("2", "2345.00", "2350.00", "100", "0.078").getMarketPorl());
    }

    @Test
    public void pricesGetTheProductsDecimalsAndBadInputGivesNothing() {
        // Stores a one-product list first, so EURUSD has price_mantissa and sdf of 5; the next
        // assertion expects five decimals, with "1.086" padded to "1.08600".
        new ChartIdGenerator(RuntimeEnvironment.getApplication()).store("[{\"ItemName\":\"EURUSD\",\"name_id\":\"3\","
                + "\"price_mantissa\":\"5\",\"sdf\":\"5\",\"isselect\":\"1\"}]");
        assertEquals("1.08600", DecimalUtils.getFormatDecimal(RuntimeEnvironment.getApplication(), "1.086", "EURUSD"));
        assertEquals("", DecimalUtils.getFormatDecimal(RuntimeEnvironment.getApplication(), "null", "EURUSD"));
    }
}
