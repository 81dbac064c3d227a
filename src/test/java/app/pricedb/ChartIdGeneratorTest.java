/*
 * Robolectric tests for ChartIdGenerator. They cover storing a JSON product list and looking up
 * settings by product name or id, picking result texts by BaseActivity.systemCountry, and
 * upgrading a version-7 database. They also cover the search history. item() builds one product
 * whose fields other than name, id, hands and isselect are fixed, and the expected values follow
 * from those fixed fields.
 */
package app.pricedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.galrarel.androidtrade.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The product settings stored from the INIT list, the result texts and the search history. */
@RunWith(RobolectricTestRunner.class)
public class ChartIdGeneratorTest {
    /**
     * Built for each test on that test's own Application, so no database state carries over.
     */
    private final ChartIdGenerator settings = new ChartIdGenerator(RuntimeEnvironment.getApplication());

    /**
     * chartname is the name plus "CH", change is "100" and ndigit is "100_2_2_50" for every
     * product; the lookups below return exactly these values.
     */
    private static String item(String name, String id, String hands, String isselect) {
        return "{\"ItemName\":\"" + name + "\",\"name_id\":\"" + id + "\",\"name_ch\":\"中" + id + "\",\"name_hk\":\"港" + id
                + "\",\"isselect\":\"" + isselect + "\",\"hands\":\"" + hands + "\",\"change\":\"100\",\"defaultnum\":\"1\","
                + "\"ndigit\":\"100_2_2_50\",\"limitorder\":\"1\",\"ratecontrol\":\"1\",\"spread\":\"0\",\"price_mantissa\":\"2\","
                + "\"level\":\"1\",\"leveldata\":\"1\",\"chartname\":\"" + name + "CH\",\"active\":\"1\",\"cgp_is_show\":\"1\",\"sdf\":\"2\"}";
    }

    @Test
    public void storesTheProductListAndAnswersItsSettings() {
        settings.store("[" + item("LLGUSD", "1", "10_20_50_100", "1") + "," + item("USDJPY", "4", "10000_100000", "0") + "]");
        assertEquals("10_20_50_100", settings.getHands("LLGUSD"));
        // Lookups accept either ItemName or name_id: "4" finds the USDJPY row.
        assertEquals("10000_100000", settings.getHands("4"));
        // The expected "100" is item()'s change field.
        assertEquals("100", settings.getLotSize("1"));
        assertEquals("100_2_2_50", settings.getPriceConfig("LLGUSD"));
        assertEquals("USDJPYCH", settings.getChartTableName("USDJPY"));
        assertEquals("4", settings.getProductCode("USDJPY"));
        PriceDao prices = new PriceDao(RuntimeEnvironment.getApplication());
        // Only LLGUSD has isselect "1" in the first list, so PriceDao sees one selected product.
        assertEquals(1, prices.getSelectedPriceLists().size());

        // a new login's list replaces the rows rather than adding to them
        settings.store("[" + item("LLGUSD", "1", "10_100", "1") + "," + item("USDJPY", "4", "10000_100000", "1") + "]");
        assertEquals("10_100", settings.getHands("LLGUSD"));
        // Both products now have isselect "1"; a count of exactly 2 shows the first list's rows
        // were replaced, not added to.
        assertEquals(2, prices.getSelectedPriceLists().size());
    }

    @Test
    public void resultTextsFollowTheLanguageAndUnknownCodesGetTheDefault() {
        // CN selects Simplified Chinese, HK Traditional Chinese, and any other country English.
        BaseActivity.systemCountry = "CN";
        // The text for 5129 carries 129 as its error number.
        assertEquals("对不起！可用保证金不足，请重新尝试。错误编号：129", settings.getErrorMessage("5129"));
        BaseActivity.systemCountry = "HK";
        assertTrue(settings.getErrorMessage("5129").startsWith("對不起！可用保證金不足"));
        BaseActivity.systemCountry = "US";
        assertEquals("SUCCESSFULLY SET", settings.getErrorMessage("100"));
        // 5999 has no listed text, so it gets the default input-price error text.
        assertTrue(settings.getErrorMessage("5999").startsWith("Sorry!Input price error"));
    }

    @Test
    public void aVersion7DatabaseUpgradesWithItsResultTexts() {
        // Creates the database file by hand with the old tables and version 7. ChartIdGenerator's
        // first access then opens an existing database and must upgrade it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("pricesql.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table pricehandtab(pricename varchar(12) primary key)");
        old.execSQL("create table pricetable(pricename varchar(12) primary key)");
        old.execSQL("create table resulttab(reson_id varchar(10) primary key,reson_en varchar(200),reson_ch nvarchar(200),reson_hk nvarchar(200))");
        old.setVersion(7);
        old.close();
        BaseActivity.systemCountry = "CN";
        // The Chinese text can only come back if the upgrade left the result texts in place.
        assertEquals("对不起！可用保证金不足，请重新尝试。错误编号：129", settings.getErrorMessage("5129"));
    }

    @Test
    public void searchHistoryIsNewestFirstWithoutRepeatsAndClears() {
        settings.saveHistory("1000");
        settings.saveHistory("2000");
        // Saving "1000" again moves it to the front instead of adding a second copy.
        settings.saveHistory("1000");
        assertEquals(Arrays.asList("1000", "2000"), settings.readHistory());
        // clearHistory reports success as true.
        assertTrue(settings.clearHistory());
        assertEquals(0, settings.readHistory().size());
    }
}
