/*
 * Base activity that applies screen density and the app language and watches for connection-loss
 * and logout broadcasts. WebBreakReceiver is registered in onCreate and unregistered in onDestroy,
 * so subclasses must call both super methods. On a connection break it shows a shared reconnect
 * dialog while the network is up. On logout-type actions it finishes the activity.
 */
package com.galrarel.androidtrade.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.Density;
import com.galrarel.androidtrade.util.Mylog;

import dialog.LoadingDialog;

public abstract class TimeActivity extends Activity {
    public TextView headerView = null;
    /**
     * Created lazily on the first break and reused for later ones.
     */
    private LoadingDialog reconnectDialog;

    WebBreakReceiver webBreakReceiver;
    /**
     * Set false on a break and true again when the broadcast reports isCintOk.
     */
    boolean webConnected = true;

    private void showReconnectDialog() {
        if (reconnectDialog == null) {
            reconnectDialog = new LoadingDialog(this, 0,
                    getResources().getString(R.string.conagain));
            reconnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back key is always consumed; it closes the dialog only once the price
                    // connection is back.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (HomePriceService.priceConnected) {
                            reconnectDialog.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        reconnectDialog.show();
    }

    class WebBreakReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Mylog.myLog("  TimeActivity" + "    WebBreakReceiver =>>>>");

            if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
                webConnected = false;
                // Both this check and the one below need a network, so reconnectDialog was just
                // shown and is non-null when cancel runs.
                if (BaseActivity.isNetworkAvailable)
                    showReconnectDialog();
                if (intent.getBooleanExtra("isCintOk", false) && BaseActivity.isNetworkAvailable) {
                    reconnectDialog.cancel();
                    webConnected = true;
                    HomePriceService.priceConnected = true;
                }
            }
            // Either of these actions closes the activity.
            if (intent.getAction().equals("com.hui.androidtrade.outlines") || intent.getAction().equals("com.hui.androidtrade.relogin")) {
                finish();
            }
        }

    }

    private void registerBreakReceiver() {
        webBreakReceiver = new WebBreakReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
        intentFilter.addAction("com.hui.androidtrade.outlines");
        intentFilter.addAction("com.hui.androidtrade.relogin");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(webBreakReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(webBreakReceiver, intentFilter);
        }
    }

    public void applyDensity() {
        Density.setDefault(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the stored app language before the activity uses it, so resources
        // load in that language.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDensity();
        registerBreakReceiver();
        System.out.println("------继承了TimeActivity-----------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requires that onCreate ran, since registration happens only there.
        unregisterReceiver(webBreakReceiver);
        if (reconnectDialog != null) {
            reconnectDialog.dismiss();
        }
        System.out.println("------继TimeActivity结束-----------");
    }
}
