/*
 * Keeps a local SQLite store of product settings, localized result texts and search history.
 * store() parses a JSON array and, in one transaction, writes each product into both pricehandtab
 * and pricetable through insert(). The getters each run a single-value select through query(). All
 * methods share one lazily opened writable connection, and open() reopens it after close().
 */
package app.pricedb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrarel.androidtrade.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the per-product settings of pricehandtab (and the pricetable rows that PriceDao then
 * updates), the localized result texts of resulttab and the search history of searchhistab.
 * Products are looked up by pricename; the lot lookups take a name_id as well.
 */
public class ChartIdGenerator {
	/**
	 * Columns copied into pricehandtab after pricename; their order fixes the order of the
	 * placeholders and bound values that insert() builds.
	 */
	private static final String[] HAND_COLUMNS = { "name_id", "name_ch", "name_hk", "isselect",
			"hands", "change", "defaultnum", "ndigit", "limitorder", "ratecontrol", "spread",
			"price_mantissa", "level", "leveldata", "chartname", "active", "cgp_is_show" };
	private static final String[] PRICE_COLUMNS = { "name_id", "name_ch", "name_hk", "isselect",
			"spread", "sdf", "price_mantissa", "active", "cgp_is_show" };

	private PriceDbHelper dbHelper;
	private SQLiteDatabase db;

	public ChartIdGenerator(Context context) {
		dbHelper = new PriceDbHelper(context);
	}

	/**
	 * Reopens the connection on first use and after close(), so every caller gets an open
	 * database.
	 */
	private SQLiteDatabase open() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * 保存产品列表：the INIT reply's message, an array with one object per product ("ItemName" is
	 * the pricename, the other keys are column names). All rows are written or none.
	 */
	public void store(String json) {
		// open() has to run first because the loop and finally block use the db field directly.
		// Any exception, such as a malformed array or an item without ItemName, skips
		// setTransactionSuccessful, so endTransaction rolls back every row written so far.
		open().beginTransaction();
		try {
			JSONArray items = new JSONArray(json);
			for (int i = 0; i < items.length(); i++) {
				insert(items.getJSONObject(i), "pricehandtab", HAND_COLUMNS);
				insert(items.getJSONObject(i), "pricetable", PRICE_COLUMNS);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds one statement per item. For PRICE_COLUMNS it is "insert or replace into
	 * pricetable(pricename,name_id,...,cgp_is_show) values (?,...)" with 10 placeholders, and
	 * values[0] holds ItemName. Table and column names come only from the constants; the values
	 * are bound.
	 */
	private void insert(JSONObject item, String table, String[] columns) throws JSONException {
		StringBuilder names = new StringBuilder("pricename");
		StringBuilder marks = new StringBuilder("?");
		Object[] values = new Object[columns.length + 1];
		values[0] = item.getString("ItemName");
		for (int i = 0; i < columns.length; i++) {
			names.append(',').append(columns[i]);
			marks.append(",?");
			// The null fallback stores a key that is absent from the object as SQL NULL rather
			// than as text.
			values[i + 1] = item.optString(columns[i], null);
		}
		db.execSQL("insert or replace into " + table + "(" + names + ") values (" + marks + ")", values);
	}

	/**
	 * Yields the first column of the first row, or null when there is no row or the query fails; a
	 * failure is only printed.
	 */
	private String query(String sql, String... args) {
		String result = null;
		try {
			Cursor cursor = open().rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取手数：the lot steps "a_b_..._max" (hands) of a product given by pricename or name_id.
	 */
	public String getHands(String product) {
		// One argument is matched against both pricename and name_id, so either key finds the row.
		return query("select hands from pricehandtab where pricename = ? or name_id = ?", product, product);
	}

	/**
	 * 获取每手数额：the last piece of hands, the divisor/maximum lot.
	 */
	public String getLotSize(String product) {
		String hands = getHands(product);
		// Takes the text after the last '_': "1_5_10_100" gives "100". With no '_', lastIndexOf is
		// -1, so the whole string comes back.
		return hands == null ? null : hands.substring(hands.lastIndexOf('_') + 1);
	}

	/**
	 * 获取价格设置：ndigit "offset_exp_digits[_limitOffset]".
	 */
	public String getPriceConfig(String priceName) {
		return query("select ndigit from pricehandtab where pricename = ?", priceName);
	}

	/**
	 * 获取图表表名前缀：chartname, to which the period ("_ONE_MIN"...) is appended.
	 */
	public String getChartTableName(String priceName) {
		return query("select chartname from pricehandtab where pricename = ?", priceName);
	}

	/**
	 * 获取产品ID
	 */
	public String getProductCode(String priceName) {
		return query("select name_id from pricehandtab where pricename = ?", priceName);
	}

	/**
	 * 获取返回结果信息 in the language PriceDao uses (CN: ch, TW/HK: hk, else en). A code without a
	 * row gets the default row "其它".
	 */
	public String getErrorMessage(String code) {
		String column = "reson_en";
		if (BaseActivity.systemCountry.equals("CN")) {
			column = "reson_ch";
		} else if (BaseActivity.systemCountry.equals("TW") || BaseActivity.systemCountry.equals("HK")) {
			column = "reson_hk";
		}
		String sql = "select " + column + " from resulttab where reson_id = ?";
		String text = query(sql, code);
		// A missing code falls back to the row keyed 其它; that lookup is null too when the row is
		// absent.
		return text != null ? text : query(sql, "其它");
	}

	/**
	 * 搜索历史，newest first
	 */
	public List<String> readHistory() {
		List<String> list = new ArrayList<String>();
		try {
			// Descending rowid lists the latest inserted rows first; on failure the rows read so
			// far are returned.
			Cursor cursor = open().rawQuery("select search_id from searchhistab order by rowid desc", null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public void saveHistory(String text) {
		try {
			open().execSQL("insert or replace into searchhistab(search_id) values (?)", new Object[] { text });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean clearHistory() {
		try {
			open().execSQL("delete from searchhistab");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// false tells the caller the delete failed and the history may still be there.
			return false;
		}
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
