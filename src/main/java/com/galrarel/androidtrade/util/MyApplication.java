/*
 * The process-wide application object. It wraps its base context with the language chosen by
 * AppLanguageUtils, applies that language again on configuration changes, and installs crash and
 * log handlers at startup. Other code shares state through it: a static application context and
 * list, instance maps and a weakly held socket. These are plain fields with no locking, and they
 * stay null until some caller sets them. It also offers helpers for HTTPS trust setup, package
 * info, network status and user notices.
 */
package com.galrarel.androidtrade.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.NoInfo;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import crash.CrashHandler;
import logging.AppLogHandler;
import logging.AppLogger;

public class MyApplication extends Application {

	/**
	 * Held weakly, so the socket can be garbage collected unless another object keeps a strong
	 * reference; callers must check get() for null.
	 */
	private WeakReference<Socket> mSocket;// 将socket作为全局的变量，方便其他地方调用

	public Map<Integer, NoInfo> goldMap;
	/* 纽约 */
	public Map<Integer, NoInfo> USMap;

	/** 混合map **/
	public Map<Integer, NoInfo> crossMap;

	/* 日盘合约 */
	public Map<String, NoInfo> dayMap;

	/* 夜盘合约 */
	public Map<String, NoInfo> nightMap;

	/**
	 * Static copy of the application context, set in onCreate; getContext returns null before
	 * that.
	 */
	private static Context context;

	private static List<NoInfo> list;
	
	// 获取Context,用于全局获取资源文件使用  
    public static Context getContext() {  
        return context;  
    } 
    
    public static List<NoInfo> getList() {
		return list;
	}
    public static void setList(List<NoInfo> list) {
		MyApplication.list = list;
	}
	/**
	 * 使用系统默认证书校验https
	 */
	@SuppressLint("TrulyRandom")
	public static void handleSSLHandshake() {
		try {
			// A null KeyStore makes the factory use the platform's default trusted certificates,
			// and the resulting factory becomes the default for every later HttpsURLConnection;
			// any failure is swallowed and the previous default stays.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ignored) {
		}
	}

	/**
	 * 语言切换
	 */
	private void onLanguageChange() {
		// Reads the static context, so this works only after onCreate has assigned it.
		String lang = AppLanguageUtils.getAppLanguage(context);
		AppLanguageUtils.changeAppLanguage(context, AppLanguageUtils.getSupportLanguage(lang));
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Runs before onCreate, while the static context is still unset, so the language is read
		// from the incoming base context instead.
		String lang = AppLanguageUtils.getAppLanguage(base);
		super.attachBaseContext(AppLanguageUtils.attachBaseContext(base, lang));
	}

	public Map<Integer, NoInfo> getCrossMap() {
		return crossMap;
	}

	public Map<String, NoInfo> getDayMap() {
		return dayMap;
	}

	public Map<Integer, NoInfo> getGoldMap() {
		return goldMap;
	}

	public Map<String, NoInfo> getNightMap() {
		return nightMap;
	}

	public PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// On lookup failure an empty PackageInfo is returned, so callers never get null but may
		// see unset fields.
		if (packageInfo == null) {
			packageInfo = new PackageInfo();
		}
		return packageInfo;
	}

	public Map<Integer, NoInfo> getUSMap() {
		return USMap;
	}

	public WeakReference<Socket> getmSocket() {
		return mSocket;
	}

	/**
	 * 判断是否连接
	 *
	 * @return
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network yields null, which counts as not connected.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// 当前网络是连接的
		return info != null && info.isConnected();
	}

	public void makeToast(Context context) {
		Toast.makeText(context, R.string.MyApplication01, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onLanguageChange();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before onLanguageChange, which reads this static field.
		context = getApplicationContext();  

		// 异常捕获
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());

		//日志输出
		AppLogger.setHandler(new AppLogHandler());

		// 语言切换
		onLanguageChange();

		//适配设置
		Density.setDensity(MyApplication.this);
	}

	public void setCrossMap(Map<Integer, NoInfo> crossMap) {
		this.crossMap = crossMap;
	}

	public void setDayMap(Map<String, NoInfo> dayMap) {
		this.dayMap = dayMap;
	}

	public void setGoldMap(Map<Integer, NoInfo> goldMap) {
		this.goldMap = goldMap;
	}

	public void setNightMap(Map<String, NoInfo> nightMap) {
		this.nightMap = nightMap;
	}

	public void setUSMap(Map<Integer, NoInfo> USMap) {
		this.USMap = USMap;
	}

	public void setmSocket(WeakReference<Socket> mSocket) {
		this.mSocket = mSocket;
	}

	public void showNetWorkDialog(Context context) {
		// The dialog needs a context that can host a window, such as an Activity; its single
		// button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.MyApplication02);
		builder.setMessage(R.string.MyApplication03);
		builder.setPositiveButton(R.string.MyApplication04, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

}
