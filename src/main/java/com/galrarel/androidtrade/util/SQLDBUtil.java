/*
 * Stores per-user notice strings in a local SQLite file through one static handle that every
 * method reopens and closes around its own statement. Each notice method calls
 * createOrOpenDatabase first and closeDatabase in finally. Errors are caught and printed, so a
 * failure shows up only as no effect or an empty result.
 */
package com.galrarel.androidtrade.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * @function 本地数据库工具类
 * 
 */
public class SQLDBUtil {
	// 数据库句柄
	static SQLiteDatabase myPriceSqlite;

	/**
	 * 本地数据库关闭接口
	 */
	public static void closeDatabase() {
		try {
			// A handle that was never opened makes this throw, which is caught and printed.
			myPriceSqlite.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建数据库
	 */
	@SuppressLint("SdCardPath")
	public static void createOrOpenDatabase() {
		try {
			// Both tables use 'if not exists', so reopening on every call keeps existing rows; if
			// opening fails, the handle keeps its previous value.
			myPriceSqlite = SQLiteDatabase.openOrCreateDatabase("/data/data/com.galrarel.android.difeng/myPriceSqlite.db", null);
			String sql = "create table if not exists pricetable(priceid INTEGER PRIMARY KEY AUTOINCREMENT,pricename varchar(20),pricesell varchar(20),pricebuy varchar(20),pricesell_low varchar(20)," + "pricebuy_high varchar(20));";
			myPriceSqlite.execSQL(sql);
			// The table that every notice method reads and writes.
			myPriceSqlite.execSQL("create table if not exists noticeTable(id INTEGER PRIMARY KEY AUTOINCREMENT,userId varchar(20),info varchar(200));");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从个人行情数据库中删除
	 */
	public static void deleteNoticeTable(int id, String userId) {
		try {
			SQLDBUtil.createOrOpenDatabase();
			String sql = "delete from noticeTable where id=? and userId=?";
			// Deletes only when both id and userId match, so a row with that id owned by another
			// user is left untouched.
			myPriceSqlite.execSQL(sql, new Object[] { id, userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SQLDBUtil.closeDatabase();
		}
	}

	/**
	 * 个人行情表删除指定用户下所有key值对
	 */
	public static void deleteNoticeTableAll(String userId) {
		try {
			SQLDBUtil.createOrOpenDatabase();
			String sql = "delete from noticeTable where userId=?";
			myPriceSqlite.execSQL(sql, new Object[] { userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SQLDBUtil.closeDatabase();
		}
	}

	/**
	 * 根据行情表的用户Id来获取个人提醒的行情合约值对
	 */
	public static List<String> getNoticeTable(String userId) {
		List<String> myPriceList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			SQLDBUtil.createOrOpenDatabase();
			String sql = "select * from noticeTable where userId=?";
			cursor = myPriceSqlite.rawQuery(sql, new String[] { userId });
			// With no rows, moveToFirst returns false and the list stays empty; rows come back in
			// no declared order because the query has no ORDER BY.
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					myPriceList.add(cursor.getString(cursor.getColumnIndex("info")));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLDBUtil.closeDatabase();
		}
		return myPriceList;
	}

	/**
	 * 添加到个人行情数据库中
	 */
	public static void insertNticeTable(String userId, String info) {
		try {
			SQLDBUtil.createOrOpenDatabase();
			String sql = "insert into noticeTable(userId,info) values(?,?)";
			myPriceSqlite.execSQL(sql, new Object[] { userId, info });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SQLDBUtil.closeDatabase();
		}
	}
}
