/*
 * Keeps the session's settings in the private "user" preferences file, and passes two kinds of
 * event to one registered listener each. Every read and write goes through prefs(), which uses the
 * context given to init() or, before init(), MyApplication's context. Calling init() again points
 * all later reads at another Application. getServerUrl picks a string resource from three stored
 * ints. getAccount, getUserId and getLoginId feed getUrlParams and getLoginInfo.
 * saveNotifySettings and setConnectState call their listener on the caller's thread and do nothing
 * while no listener is set.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.util.MyApplication;

/**
 * The session's settings, read from and written to the preferences file "user" that
 * LoginActivity fills at login. Before init() it works through MyApplication's context.
 */
public class AppConfig {

	/** HomePriceService: 2 starts writing received prices, 3 stops it. */
	public interface PriceStateListener {
		void onStateChanged(int state);
	}

	/** TimeService: the notification flags changed (id 1). */
	public interface FlagListener {
		void onFlagsChanged(int flagId);
	}

	/**
	 * Holds the application context, not the one passed in; it stays null until init() runs.
	 */
	private static Context context;
	/**
	 * Each listener has a single slot: registering a new one replaces the previous one.
	 */
	private static PriceStateListener priceStateListener;
	private static FlagListener flagListener;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	private static Context context() {
		return context != null ? context : MyApplication.getContext();
	}

	private static SharedPreferences prefs() {
		// Each call looks the file up again by name, so a context swapped in by init() takes
		// effect at once.
		return context().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * The server chosen at login, worked out as LoginActivity does: server 0 is spn2url (spn3url
	 * for login type 1); server 1 is spn1url/spn5url on the domestic socket (socketNum 1) and
	 * spn0url/spn4url on the global one.
	 */
	public static String getServerUrl() {
		SharedPreferences p = prefs();
		// A missing typesp counts as 0, which picks the first resource of each pair below.
		boolean type0 = p.getInt("typesp", 0) == 0;
		int id;
		// Example: spNum 1, socketNum 2 and typesp 1 fall through to the last branch and give
		// spn4url. With all three keys missing the result is spn2url.
		if (p.getInt("spNum", 0) == 0) {
			id = type0 ? R.string.spn2url : R.string.spn3url;
		} else if (p.getInt("socketNum", 1) == 1) {
			id = type0 ? R.string.spn1url : R.string.spn5url;
		} else {
			id = type0 ? R.string.spn0url : R.string.spn4url;
		}
		return context().getString(id);
	}

	// WebSocketClient keeps one client per URL, so every socket kind has its own path. The server
	// acts on the JSON PATH, not on these.
	public static String getSocketPath() {
		return "/SOCKET";
	}

	public static String getWsPath() {
		return "/WS";
	}

	public static String getWebSocketPath() {
		return "/WEBSOCKET";
	}

	public static String getOrderPath() {
		return "/ORDER";
	}

	public static String getServerPath() {
		return "/SERVER";
	}

	public static String getInitPath() {
		return "/INIT";
	}

	public static String getChartSocketPath() {
		return "/CHART";
	}

	/** Query suffix naming the current account, e.g. "?ACCOUNT=800000001". */
	public static String getUrlParams() {
		// When no account is stored, Java string concatenation yields "?ACCOUNT=null".
		return "?ACCOUNT=" + getAccount();
	}

	/** The account being traded: the login account, or the customer a salesperson acts for. */
	public static String getAccount() {
		return prefs().getString("account", null);
	}

	public static void setCurrentAccount(String account) {
		// commit() writes the file before returning, so getAccount and getUrlParams see the new
		// value straight after.
		prefs().edit().putString("account", account).commit();
	}

	/** Back to the salesperson's own account. */
	public static void enterSalesMode() {
		// Copies userId into account, so getAccount and getLoginInfo name the salesperson again.
		setCurrentAccount(getUserId());
	}

	/** 3: a salesperson acting for a customer. */
	public static void setLoginMode(int mode) {
		prefs().edit().putInt("loginMode", mode).commit();
	}

	/** The logged-in user, who stays the same while a salesperson acts for a customer. */
	public static String getUserId() {
		return prefs().getString("userId", null);
	}

	public static String getLoginId() {
		return prefs().getString("onLineId", null);
	}

	/** {ACCOUNT, INPUTUSER, LOGINID} of an order request. */
	public static String[] getLoginInfo() {
		// The order is fixed: account first, then user, then login id.
		return new String[]{getAccount(), getUserId(), getLoginId()};
	}

	/** "CLIENT" or "SALES". */
	public static String getUserType() {
		return prefs().getString("userType", null);
	}

	public static int getPursuitMode() {
		// Returns 0 when the key was never stored.
		return prefs().getInt("isNewStopLimit", 0);
	}

	/**
	 * True when the account's language is English: result texts then come from the code set that
	 * has English texts (2xxx/4xxx instead of 1xxx/3xxx).
	 */
	public static boolean isAlternateCodeSet() {
		// A missing or null language, or any other value, gives false.
		return "eng".equals(prefs().getString("language", null));
	}

	public static boolean isLoggedIn(Context c) {
		// Reads through the given context rather than the stored one; a stored onLineId is what
		// counts as logged in.
		return c.getSharedPreferences("user", Context.MODE_PRIVATE).getString("onLineId", null) != null;
	}

	/** {notify, sound, vibrate}. */
	public static boolean[] getNotifySettings() {
		SharedPreferences p = prefs();
		// Each flag defaults to true when it has never been saved.
		return new boolean[]{p.getBoolean("notify", true), p.getBoolean("sound", true), p.getBoolean("vibrate", true)};
	}

	public static void saveNotifySettings(boolean notify, boolean sound, boolean vibrate) {
		// The values are committed before the callback, so a listener that reads getNotifySettings
		// sees the new ones.
		prefs().edit().putBoolean("notify", notify).putBoolean("sound", sound).putBoolean("vibrate", vibrate).commit();
		if (flagListener != null) {
			flagListener.onFlagsChanged(1);
		}
	}

	/** Registers the listener; null unregisters it. */
	public static void setFlagListener(FlagListener listener) {
		flagListener = listener;
	}

	public static void setConnectState(int state) {
		if (priceStateListener != null) {
			// The state is passed through unchanged; nothing is stored, so a listener registered
			// later never sees earlier states.
			priceStateListener.onStateChanged(state);
		}
	}

	/** Registers the listener; null unregisters it. */
	public static void setPriceStateListener(PriceStateListener listener) {
		priceStateListener = listener;
	}

	public static int getScreenWidth(Context c) {
		return c.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context c) {
		return c.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dipToPx(Context c, float dip) {
		// Adding 0.5 before the cast rounds a positive result to the nearest pixel: 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dip * c.getResources().getDisplayMetrics().density + 0.5f);
	}
}
