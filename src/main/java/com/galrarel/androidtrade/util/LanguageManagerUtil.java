/*
 * Pins the app's resources and default Locale to one chosen locale, and reapplies it whenever the
 * system may have changed it. setAppLocale applies the locale once. It then reapplies it on the
 * locale-changed broadcast and from a callback placed by reflection on the main-thread Handler
 * held in ActivityThread.
 */
package com.galrarel.androidtrade.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class LanguageManagerUtil {

    /**
     * 获取ActivityThread中的mH对象，替换原有mCallback，实现监听
     */
    public static void hookActivityThreadHandler(final Handler.Callback callback) {
        // A null callback is ignored. Otherwise any callback already set on that Handler is
        // overwritten, and a reflection failure is only printed, leaving no hook in place.
        if (callback == null) {

        } else {
            try {
                // 获取ActivityThread class对象
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                // 获取currentActivityThread方法
                Method currentActivityThread = activityThreadClass.getDeclaredMethod("currentActivityThread");
                // 设置允许访问
                currentActivityThread.setAccessible(true);
                // 获取ActivityThread实例对象
                Object activityThread = currentActivityThread.invoke(null);
                // 获取mH成员变量
                Field mH = activityThreadClass.getDeclaredField("mH");
                //设置允许访问
                mH.setAccessible(true);
                // 获取Handler mH实例对象
                Handler handler = (Handler) mH.get(activityThread);
                // 获取原有callback成员变量
                Field mCallback = Handler.class.getDeclaredField("mCallback");
                // 设置允许访问
                mCallback.setAccessible(true);
                // 设置新的Callback替换原有Callback
                mCallback.set(handler, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void loadAppLanguage(Context context, Locale local) {
        if (context == null) {
            // A null context fails fast here rather than inside the resource calls.
            throw new NullPointerException("loadAppLanguage failed because context is null");
        }
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(local);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        // Also sets the JVM default Locale, so formatting that relies on Locale.getDefault follows
        // the pinned locale.
        Locale.setDefault(local);

    }

    public void setAppLocale(final Context context, final Locale local) {
        //第一次加载语言
        loadAppLanguage(context, local);

        //注册本机语言变化的广播，更改Local所对应字符串的值
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Reapplies the same captured locale, undoing the system change for this app's
                // resources.
                loadAppLanguage(receiverContext, local);
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        //对应systemUI下的语言变化
        hookActivityThreadHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message code 118 carrying a Configuration triggers a reapply. Returning false
                // lets the Handler still run its own handling of every message.
                if (msg.what == 118 && msg.obj instanceof Configuration) {
                    loadAppLanguage(context, local);
                }
                return false;
            }
        });
    }
}
