/*
 * Keeps a local SQLite price store in step with quote data from the server and serves it back as
 * display strings and beans. Writers (refreshPrices, updatePrices, updateProductIds,
 * updateSelection, updateTime) take JSON or a tagged string and apply the dealer spread and
 * per-product decimal pattern before storing. Readers look up pricetable or pricehandtab by
 * product name or id and pick the Chinese, Hong Kong or raw name from BaseActivity.systemCountry.
 * Every method shares the single db field: each one reopens it if null or closed, and many close
 * it again afterwards, so callers need no open/close order.
 */
package app.pricedb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.bean.ProductSelect;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateful wrapper over one database handle, so concurrent callers share and may close each
 * other's connection.
 */
public class PriceDao {
	/**
	 * Created once per instance; the handle itself is opened lazily by each method.
	 */
	private PriceDbHelper dbHelper;
	/**
	 * Null until the first call; any method may leave it open or closed.
	 */
	private SQLiteDatabase db;
	/**
	 * Rebuilt from the row's sdf pattern for every matched product, so each product is formatted
	 * to its own number of decimals.
	 */
	private DecimalFormat priceFormat;

	public PriceDao(Context context) {
		dbHelper = new PriceDbHelper(context);
	}

	/**
	 * Full rewrite of all quotes: returns true only after the transaction commits, false on any
	 * exception.
	 */
	public boolean refreshPrices(JSONObject pricesJson) {
		// Stays false if the rewrite fails, since only the success path sets it back to true.
		BaseActivity.initialized = false;
		System.out.println("------你他阿门的又来了，干掉啊-----");
		try {
			// Any connection left open by an earlier call is closed first, so this rewrite always
			// starts on a fresh handle.
			if (db != null && db.isOpen()) {
				db.close();
			}
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			db.beginTransaction();
			// One timestamp is written to every row, so all products then report the same time.
			String time = pricesJson.getString("PriceTime");
			db.execSQL("update pricetable set time = ?", new Object[] { time });
			JSONArray array = pricesJson.getJSONArray("PriceInfo");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// A product missing from pricetable yields an empty cursor and is silently
				// skipped.
				Cursor cursor = db
						.rawQuery(
								"select spread,sdf from pricetable where pricename = ?",
								new String[] { object
										.getString("ProductNameEng") });
				while (cursor.moveToNext()) {
					double spread = cursor
							.getDouble(cursor.getColumnIndex("spread"));
					priceFormat = new DecimalFormat(cursor.getString(cursor
							.getColumnIndex("sdf")));
					// Worked example: Bid 1.2345, Ask 1.2350, spread 0.0002, sdf "0.0000" gives
					// pricesell "1.2343" and pricebuy "1.2352"; the Origin prices are stored
					// without the spread.
					double bid = object.getDouble("Bid") - spread;
					double ask = object.getDouble("Ask") + spread;
					double oBid = object.getDouble("OriginBid");
					double oAsk = object.getDouble("OriginAsk");
					// The high bid is widened downward and the low ask upward by the same spread,
					// like the live prices.
					double bidHigh = object.getDouble("HighBid") - spread;
					double askLow = object.getDouble("LowAsk") + spread;
					db.execSQL(
							"update pricetable set pricesell = ?,pricebuy = ? ,bid_price = ? ,ask_price = ? ,pricebuy_high = ?,pricesell_low = ?  where pricename = ?",
							new Object[] { priceFormat.format(bid),
									priceFormat.format(ask),
									priceFormat.format(oBid),
									priceFormat.format(oAsk),
									priceFormat.format(bidHigh),
									priceFormat.format(askLow),
									object.getString("ProductNameEng") });
				}
				cursor.close();
			}
			// Copies display names from pricehandtab; a pricetable row with no matching
			// pricehandtab row gets null names, because the subquery returns no value.
			db.execSQL("update pricetable set name_ch=(select name_ch from pricehandtab where pricehandtab.pricename=pricetable.pricename),name_hk=(select name_hk from pricehandtab where pricehandtab.pricename=pricetable.pricename)");
			// Must come before endTransaction, otherwise the whole batch is rolled back.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			BaseActivity.initialized = true;
			return true;
		} catch (Exception e) {
			// Ending without setTransactionSuccessful rolls back every update made in this call.
			db.endTransaction();
			db.close();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 动态更新前拆分价格
	 */
	public String[] splitPriceParts(String price) {
		// For a null price all three parts stay null.
		String[] result = new String[3];
		if (price != null) {
			// Checks whether the point sits second- or third-to-last, i.e. one or two decimals.
			// The price needs at least four characters; shorter input throws
			// StringIndexOutOfBoundsException.
			if (price.substring(price.length() - 2, price.length() - 1).equals(
					".")
					|| price.substring(price.length() - 3, price.length() - 2)
							.equals(".")) {
				// "123.45" gives "12", "3.4", "5"; "1234.5" gives "12", "34.", "5"; the middle
				// part keeps three characters, point included.
				result[0] = price.substring(0, price.length() - 4);
				result[1] = price.substring(price.length() - 4,
						price.length() - 1);
				result[2] = price.substring(price.length() - 1);
			} else {
				// More than two decimals: "1.2345" gives "1.2", "34", "5", with the middle part
				// holding the two digits before the last.
				result[0] = price.substring(0, price.length() - 3);
				result[1] = price.substring(price.length() - 3,
						price.length() - 1);
				result[2] = price.substring(price.length() - 1);
			}
		}
		return result;
	}

	/**
	 * 重置颜色
	 */
	public void resetColors() {
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			// Sets every row to 1, the value updatePrices writes for an unchanged price. The
			// handle is left open.
			db.execSQL("update pricetable set sellcolor = 1,buycolor = 1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭数据库
	 */
	public void closeDatabase() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 获取是否激活
	 */
	public String getActive(String priceName) {
		String result = null;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select active from pricetable where pricename= ?",
					new String[] { priceName });
			while (cursor.moveToNext()) {
				// If several rows match, the last one wins; null when none match or the query
				// fails.
				result = cursor.getString(cursor.getColumnIndex("active"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取实时报价 买价 , 卖价
	 */
	public String getPriceString(String productName) {
		String result = null;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select pricesell,pricebuy from pricetable where pricename = ?",
					new String[] { productName });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Returns "sell,buy", e.g. "1.2343,1.2352"; null when no row matches. A null
					// column appears as the text "null".
					result = cursor.getString(cursor.getColumnIndex("pricesell"))
							+ "," + cursor.getString(cursor.getColumnIndex("pricebuy"));
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取本地名称，其他地区返回原名称
	 */
	public String getLocalizedName(String priceName) {
		String name = null;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			// Only CN, TW and HK get a translated name; any other country returns the input name
			// unchanged.
			if (BaseActivity.systemCountry.equals("CN")) {
				Cursor cursor = db
						.rawQuery(
								"select name_ch from pricehandtab where pricename= ?",
								new String[] { priceName });
				while (cursor.moveToNext()) {
					name = cursor.getString(cursor.getColumnIndex("name_ch"));
				}
				cursor.close();
				// A name missing from pricehandtab makes this null, so the caller gets null rather
				// than the original name.
				priceName = name;
			} else if (BaseActivity.systemCountry.equals("TW")
					|| BaseActivity.systemCountry.equals("HK")) {
				Cursor cursor = db
						.rawQuery(
								"select name_hk from pricehandtab where pricename= ?",
								new String[] { priceName });
				while (cursor.moveToNext()) {
					name = cursor.getString(cursor.getColumnIndex("name_hk"));
				}
				cursor.close();
				priceName = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure returns whatever was found so far, often null; a null systemCountry lands
			// here too.
			return name;
		}
		try {
			// Closed separately so a close failure does not discard the name already found.
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priceName;
	}

	/**
	 * 报价栏：获取已选中的品种
	 */
	public List getSelectedPriceLists() {
		// Raw list of PriceList beans; on an exception mid-loop it holds the rows read before the
		// failure.
		List list = new ArrayList();
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select * from pricetable where isselect=1",
					new String[] {});
			while (cursor.moveToNext()) {
				PriceList price = new PriceList();
				price.setPricelistName(cursor.getString(cursor
						.getColumnIndex("pricename")));
				price.setPricelistId(cursor.getString(cursor
						.getColumnIndex("name_id")));
				price.setPricelistNameCH(cursor.getString(cursor
						.getColumnIndex("name_ch")));
				price.setPricelistNameHK(cursor.getString(cursor
						.getColumnIndex("name_hk")));
				price.setPricelistSell(cursor.getString(cursor
						.getColumnIndex("pricesell")));
				price.SetPriceSellColor(cursor.getInt(cursor
						.getColumnIndex("sellcolor")));
				price.setPricelistBuy(cursor.getString(cursor
						.getColumnIndex("pricebuy")));
				price.SetPriceBuyColor(cursor.getInt(cursor
						.getColumnIndex("buycolor")));
				price.setPricelistSellLow(cursor.getString(cursor
						.getColumnIndex("pricesell_low")));
				price.setPricelistBuyHigh(cursor.getString(cursor
						.getColumnIndex("pricebuy_high")));
				price.setOBidPrice(cursor.getString(cursor
						.getColumnIndex("bid_price")));
				price.setOAskPrice(cursor.getString(cursor
						.getColumnIndex("ask_price")));
				price.setActive(cursor.getString(cursor
						.getColumnIndex("active")));
				// Any sell or buy string shorter than splitPriceParts accepts throws here; the
				// catch below then ends the loop.
				String[] sellPrice = splitPriceParts(price.getPricelistSell());
				String[] buyPrice = splitPriceParts(price.getPricelistBuy());
				price.setPricelistSell1(sellPrice[0]);
				price.setPricelistSell2(sellPrice[1]);
				price.setPricelistSell3(sellPrice[2]);
				price.setPricelistBuy1(buyPrice[0]);
				price.setPricelistBuy2(buyPrice[1]);
				price.setPricelistBuy3(buyPrice[2]);
				list.add(price);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 通过品种名称获取价格对象
	 */
	public PriceList getPriceListByName(String pricename) {
		// Never null: an unknown name returns an empty bean whose split parts are all null.
		PriceList price = new PriceList();
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select * from pricetable where pricename= ?",
					new String[] { pricename });
			// Setters overwrite each other, so with duplicate names the last row's values remain.
			while (cursor.moveToNext()) {
				price.setPricelistName(cursor.getString(cursor
						.getColumnIndex("pricename")));
				price.setPricelistNameCH(cursor.getString(cursor
						.getColumnIndex("name_ch")));
				price.setPricelistNameHK(cursor.getString(cursor
						.getColumnIndex("name_hk")));
				price.setPricelistSell(cursor.getString(cursor
						.getColumnIndex("pricesell")));
				price.SetPriceSellColor(cursor.getInt(cursor
						.getColumnIndex("sellcolor")));
				price.setPricelistBuy(cursor.getString(cursor
						.getColumnIndex("pricebuy")));
				price.SetPriceBuyColor(cursor.getInt(cursor
						.getColumnIndex("buycolor")));
				price.setPricelistSellLow(cursor.getString(cursor
						.getColumnIndex("pricesell_low")));
				price.setPricelistBuyHigh(cursor.getString(cursor
						.getColumnIndex("pricebuy_high")));
				price.setOAskPrice(cursor.getString(cursor
						.getColumnIndex("ask_price")));
				price.setOBidPrice(cursor.getString(cursor
						.getColumnIndex("bid_price")));
				price.setActive(cursor.getString(cursor
						.getColumnIndex("active")));
			}
			// Runs after the loop even when no row matched; splitPriceParts then receives null and
			// returns nulls.
			String[] sellPrice = splitPriceParts(price.getPricelistSell());
			String[] buyPrice = splitPriceParts(price.getPricelistBuy());
			price.setPricelistSell1(sellPrice[0]);
			price.setPricelistSell2(sellPrice[1]);
			price.setPricelistSell3(sellPrice[2]);
			price.setPricelistBuy1(buyPrice[0]);
			price.setPricelistBuy2(buyPrice[1]);
			price.setPricelistBuy3(buyPrice[2]);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return price;
	}

	/**
	 * 获取产品ID
	 */
	public String getNameId(String pricename) {
		String id = null;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select name_id from pricehandtab where pricename= ?",
					new String[] { pricename });
			while (cursor.moveToNext()) {
				// Read from pricehandtab, not pricetable, unlike the price readers above.
				id = cursor.getString(cursor.getColumnIndex("name_id"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * 获取小数位数 、 每跳的数字
	 */
	public String[] getChangeAndFormat(String priceName) {
		// Index 0 holds the change value and index 1 the sdf pattern; either stays null when its
		// table has no row.
		String[] result = new String[2];
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select sdf from pricetable where pricename = ?",
					new String[] { priceName });
			while (cursor.moveToNext()) {
				result[1] = cursor.getString(cursor.getColumnIndex("sdf"));
			}
			cursor.close();
			Cursor cursor0 = db.rawQuery(
					"select change from pricehandtab where pricename = ?",
					new String[] { priceName });
			while (cursor0.moveToNext()) {
				result[0] = cursor0.getString(cursor0.getColumnIndex("change"));
			}
			cursor0.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取小数位数
	 */
	public int getPriceMantissa(String priceName) {
		// The default of 2 is kept when the row is missing, stored as 0, or unparseable; a
		// non-numeric or null value throws NumberFormatException, which the catch absorbs.
		int mantissa = 2;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db
					.rawQuery(
							"select price_mantissa from pricehandtab where pricename = ?",
							new String[] { priceName });
			while (cursor.moveToNext()) {
				if (Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("price_mantissa"))) != 0) {
					mantissa = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("price_mantissa")));
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mantissa;
	}

	/**
	 * 获取品种名称 ,这里获取的是pricehandtab表品种名称
	 */
	public String getPriceNameById(String productId) {
		System.out.println("产品ID：>>>>> " + productId);
		// Resolves in two steps: id to trimmed pricehandtab name, then name to the localized name.
		// An unknown id ends with null.
		String priceName0 = null;
		String priceName = null;
		String priceCHK = null;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select pricename from pricehandtab where name_id = ?",
					new String[] { productId });
			while (cursor.moveToNext()) {
				priceName0 = cursor.getString(cursor
						.getColumnIndex("pricename"));
				priceName = priceName0.trim();
			}
			cursor.close();
			if (BaseActivity.systemCountry.equals("CN")) {
				Cursor tempCursor = db
						.rawQuery(
								"select name_ch from pricehandtab where pricename= ?",
								new String[] { priceName });
				while (tempCursor.moveToNext()) {
					priceCHK = tempCursor.getString(tempCursor
							.getColumnIndex("name_ch"));
				}
				tempCursor.close();
			} else if (BaseActivity.systemCountry.equals("HK")
					|| BaseActivity.systemCountry.equals("TW")) {
				Cursor cursor0 = db
						.rawQuery(
								"select name_hk from pricehandtab where pricename= ?",
								new String[] { priceName });
				while (cursor0.moveToNext()) {
					priceCHK = cursor0.getString(cursor0
							.getColumnIndex("name_hk"));
				}
				cursor0.close();
			} else {
				// Outside CN, TW and HK the trimmed pricehandtab name is returned as is.
				priceCHK = priceName;
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priceCHK;
	}

	/**
	 * 获取最新的报价时间
	 */
	public String getPriceTime(String productId) {
		String time = null;
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(
					"select time from pricetable where name_id= ?",
					new String[] { productId });
			// Since refreshPrices and updateTime stamp all rows alike, any known id returns the
			// latest batch time.
			while (cursor.moveToNext()) {
				time = cursor.getString(cursor.getColumnIndex("time"));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * 获取所有的下单设置列表
	 */
	public List getProductSelects() {
		List<ProductSelect> productSelects = new ArrayList<ProductSelect>();
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor = null;

			// The three branches differ only in the name column read: name_hk, name_ch or
			// pricename.
			if (BaseActivity.systemCountry.equals("TW")
					|| BaseActivity.systemCountry.equals("HK")) {
				cursor = db.rawQuery(
						"select name_hk,name_id,isselect,cgp_is_show from pricetable",
						new String[] {});
				while (cursor.moveToNext()) {
					ProductSelect productSelect = new ProductSelect();
					productSelect.setProductName(cursor.getString(cursor.getColumnIndex("name_hk")));
					productSelect.setProductId(cursor.getString(cursor.getColumnIndex("name_id")));
					productSelect.setIsShowed(cursor.getString(cursor.getColumnIndex("isselect")));
					// Only rows whose cgp_is_show is exactly "1" are listed; null, empty or any
					// other value hides the product.
					if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cgp_is_show")))){
						if(cursor.getString(cursor.getColumnIndex("cgp_is_show")).equals("1")){
							productSelects.add(productSelect);
						}
					}
				}
			} else if (BaseActivity.systemCountry.equals("CN")) {
				cursor = db.rawQuery(
						"select name_ch,name_id,isselect,cgp_is_show from pricetable",
						new String[] {});
				while (cursor.moveToNext()) {
					ProductSelect productSelect = new ProductSelect();
					productSelect.setProductName(cursor.getString(cursor.getColumnIndex("name_ch")));
					productSelect.setProductId(cursor.getString(cursor.getColumnIndex("name_id")));
					productSelect.setIsShowed(cursor.getString(cursor.getColumnIndex("isselect")));
				
					if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cgp_is_show")))){
						if(cursor.getString(cursor.getColumnIndex("cgp_is_show")).equals("1")){
							productSelects.add(productSelect);
						}
					}
				
				}
			} else {
				cursor = db.rawQuery(
						"select pricename,name_id,isselect,cgp_is_show from pricetable",
						new String[] {});
				while (cursor.moveToNext()) {
					ProductSelect productSelect = new ProductSelect();
					productSelect.setProductName(cursor.getString(cursor.getColumnIndex("pricename")));
					productSelect.setProductId(cursor.getString(cursor.getColumnIndex("name_id")));
					productSelect.setIsShowed(cursor.getString(cursor.getColumnIndex("isselect")));
				
					if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cgp_is_show")))){
						if(cursor.getString(cursor.getColumnIndex("cgp_is_show")).equals("1")){
							productSelects.add(productSelect);
						}
					}
				
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return productSelects;
	}

	/**
	 * 获取现价并附加每跳的数字：flag 为 "1" 时取 pricesell，否则取 pricebuy
	 */
	public String getPriceWithChange(String priceName, String flag) {
		// Starts empty so an unknown name yields "" before any suffix.
		String result = "";
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor;
			// flag "1" reads the sell column; any other value reads buy; a null flag throws inside
			// the try and returns "".
			if (flag.equals("1")) {
				cursor = db.rawQuery(
						"select pricesell from pricetable where pricename = ?",
						new String[] { priceName });
				while (cursor.moveToNext()) {
					result = cursor.getString(cursor
							.getColumnIndex("pricesell"));
				}
			} else {
				cursor = db.rawQuery(
						"select pricebuy from pricetable where pricename = ?",
						new String[] { priceName });
				while (cursor.moveToNext()) {
					result = cursor
							.getString(cursor.getColumnIndex("pricebuy"));
				}
			}
			cursor.close();
			Cursor cursor0 = db.rawQuery(
					"select change from pricehandtab where pricename= ?",
					new String[] { priceName });
			while (cursor0.moveToNext()) {
				// Appends one "_change" per matching row, e.g. "1.2343" and change "5" give
				// "1.2343_5"; without a price row the result is "_5".
				result += "_"
						+ cursor0.getString(cursor0.getColumnIndex("change"));
			}
			cursor0.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取单个品种报价
	 */
	public String getPrice(String priceName, String flag) {
		// Returns "" when no row matches or flag is null.
		String result = "";
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			Cursor cursor;
			if (flag.equals("1")) {
				cursor = db.rawQuery(
						"select pricesell from pricetable where pricename = ?",
						new String[] { priceName });
				while (cursor.moveToNext()) {
					result = cursor.getString(cursor
							.getColumnIndex("pricesell"));
				}
			} else {
				cursor = db.rawQuery(
						"select pricebuy from pricetable where pricename = ?",
						new String[] { priceName });
				while (cursor.moveToNext()) {
					result = cursor
							.getString(cursor.getColumnIndex("pricebuy"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 更新价格
	 * 
	 * @param jsonObject
	 *            报价数据
	 */
	public void updatePrices(JSONObject jsonObject) {
		// Incremental update: unlike refreshPrices it leaves the time, highs, lows and names
		// untouched, writes Active and colors, and keeps the handle open.
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			db.beginTransaction();
			JSONArray array = jsonObject.getJSONArray("PriceInfo");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Cursor cursor = db
						.rawQuery(
								"select pricesell,pricebuy,spread,sdf from pricetable where pricename = ?",
								new String[] { object
										.getString("ProductNameEng") });
				while (cursor.moveToNext()) {
					priceFormat = new DecimalFormat(cursor.getString(cursor
							.getColumnIndex("sdf")));
					// The stored pricesell and pricebuy strings are read back as doubles for
					// comparison with these new, not yet formatted, values.
					double sell = object.getDouble("Bid")
							- cursor.getDouble(cursor.getColumnIndex("spread"));
					double buy = object.getDouble("Ask")
							+ cursor.getDouble(cursor.getColumnIndex("spread"));
					double obidPrice = object.getDouble("OriginBid");
					double oAskPrice = object.getDouble("OriginAsk");
					int active = object.getInt("Active");
					// 0: 价格上涨, 1: 未变, 2: 其他
					int sellColor = 0, buyColor = 0;
					// Code 0 if either side rose, 1 only if both are exactly equal, else 2. Stored
					// sell 1.2343, buy 1.2352 and new sell 1.2340, buy 1.2355 give 0, since buy
					// rose.
					if (sell > cursor.getDouble(cursor
							.getColumnIndex("pricesell"))
							|| buy > cursor.getDouble(cursor
									.getColumnIndex("pricebuy"))) {
						sellColor = 0;
						buyColor = 0;
					} else if (sell == cursor.getDouble(cursor
							.getColumnIndex("pricesell"))
							&& buy == cursor.getDouble(cursor
									.getColumnIndex("pricebuy"))) {
						sellColor = 1;
						buyColor = 1;
					} else {
						sellColor = 2;
						buyColor = 2;
					}
					db.execSQL(
							"update pricetable set pricesell = ?,sellcolor = ?,pricebuy = ?,buycolor = ?,bid_price = ? ,ask_price = ?,active = ? where pricename = ?",
							new Object[] { priceFormat.format(sell),
									sellColor, priceFormat.format(buy),
									buyColor, priceFormat.format(obidPrice),
									priceFormat.format(oAskPrice),
									String.valueOf(active),
									object.getString("ProductNameEng") });

				}
				cursor.close();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Commits if setTransactionSuccessful ran, otherwise rolls back every row of this
			// batch.
			db.endTransaction();
		}
	}

	/**
	 * 更新产品ID
	 * 
	 * @param resultStr
	 *            以 "<x>PRODUCT" 开头的产品信息
	 */
	public void updateProductIds(String resultStr) {
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			db.beginTransaction();
			// Input shorter than ten characters throws here and the catch rolls back; a string
			// without the prefix commits an empty transaction.
			if (resultStr.substring(0, 10).equals("<x>PRODUCT")) {
				// The body starts at fixed offset 15 and ends before the closing marker; it must
				// contain that marker or indexOf returns -1 and substring throws.
				String body = resultStr.substring(15,
						resultStr.indexOf("PRODUCTINFO</x>"));
				// Space-separated "name_id" tokens, e.g. "EURUSD_12 GBPUSD_13" sets id 12 on
				// EURUSD and 13 on GBPUSD.
				String tokens[] = body.split(" ");
				for (int i = 0; i < tokens.length; i++) {
					// A token without "_" throws ArrayIndexOutOfBoundsException, rolling back all
					// tokens.
					String parts[] = tokens[i].split("_");
					db.execSQL(
							"update pricenametab set name_id = ? where pricename = ?",
							new Object[] { parts[1], parts[0] });
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			db.endTransaction();
			e.printStackTrace();
		}
	}

	/**
	 * 更新下单品种设置中的是否选中品种
	 */
	public void updateSelection(String result) {
		try {
			// Parsed before the handle is opened, so malformed JSON never touches the database.
			JSONArray array = new JSONArray(result);
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			// No transaction: each update commits on its own, so a failure partway leaves earlier
			// rows changed.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				db.execSQL(
						"update pricetable set isselect = ? where name_id = ?",
						new Object[] { object.getString("IsShow"),
								object.getString("ProductId") });
			}
			// Reached only on success; after an exception the handle stays open.
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新时间
	 */
	public void updateTime(String time) {
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			db.beginTransaction();
			// Stamps every row with the same time, matching the stamp done in refreshPrices.
			db.execSQL("update pricetable set time = ?", new Object[] { time });
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			db.endTransaction();
		}
	}

}
