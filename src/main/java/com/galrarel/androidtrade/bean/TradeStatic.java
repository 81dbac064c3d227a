/*
 * Gathers values shared across the app: broadcast action strings, fully qualified service class
 * names built from PACKAGE, two chart endpoint prefixes and several mutable static flags. The
 * non-final fields can be reassigned by any class at runtime, and every later read sees the new
 * value.
 */
package com.galrarel.androidtrade.bean;

/**
 * 设置app的常量参数
 */
public class TradeStatic {

	public final static String PACKAGE = "com.galrarel.androidtrade";
	public static final String CLIENT = "CLIENT";
	public static final String SALES = "SALES";

	public static final String INITFAILD = "galrarel.androidtrade.initFaild";
	/**
	 * AccountFragment listens for this action, and its label changes only when the broadcast
	 * carries a String extra named time.
	 */
	public final static String TIME_CHANGED_ACTION = "com.galrarel.androidtrade.action.TIME_CHANGED_ACTION";
	public final static String WEB_BREAK = "com.galrarel.androidtrade.action.WEB_BREAK_ACTION";
	public final static String PRICE_CHANGED_ACTION = "com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION";
	public final static String PRICE_LOW_ACTION = "com.galrarel.androidtrade.action.PRICE_LOW_ACTION";
	public final static String BASEACTIVITY = "com.galrarel.androidtrade.activity.BaseActivity";
	/**
	 * These three use a different prefix from the other actions, so senders and receivers should
	 * share these constants rather than build the strings from PACKAGE.
	 */
	public static final String OUTLINES = "com.hui.androidtrade.outlines";
	public static final String RECONNECTION = "com.hui.androidtrade.reconnection";
	public static final String RELOGIN = "com.hui.androidtrade.relogin";

	public static final String CHART_REFRESH = "com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart";

	public static boolean isSameUser = true;
	public static boolean isTellUp = true;
	public static boolean isGrRem = false;
	/**
	 * Both addresses end in a query key with no value, so callers append the id or the style to
	 * finish the request.
	 */
	public static String ChartUrl = "https://www.trade-chart.example/StockChart/data.ashx?id=";
	public static String RefreshChartUrl = "https://www.trade-chart.example/StockChart/SelectNextData.aspx?style=";
	/**
	 * Each entry is PACKAGE plus a relative class name, which yields a full service class name.
	 * The array reference is final, but its elements can still be replaced.
	 */
	public final static String[] tradeService = { PACKAGE + ".service.HomePriceService",
			PACKAGE + ".service.TimeService", PACKAGE + ".service.ChartRefreshService" };

	/**
	 * Kept as text, so checks must compare strings such as "1" with equals rather than test an
	 * int.
	 */
	public static String isgroup = "1";

}
