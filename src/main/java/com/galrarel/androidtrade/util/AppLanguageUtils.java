/*
 * Maps short language codes to Locales, saves the chosen code in the private "languageUtil"
 * preferences under "language", and applies the matching Locale to resources. getAppLanguage reads
 * the saved code or falls back to the system language. getLocaleByLanguage resolves a code with
 * fallbacks. changeAppLanguage and attachBaseContext then push the resolved Locale into a
 * Configuration.
 */
package com.galrarel.androidtrade.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class AppLanguageUtils {


    // 支持的语言
    private static HashMap<String, Locale> mAllLanguages = new HashMap<String, Locale>(7) {
        {
            // Keys are the exact codes that count as supported; "zh-hant" is the only multi-part
            // key, and any other code goes through the fallbacks in getLocaleByLanguage.
            put("en", Locale.ENGLISH);
            put("zh", Locale.SIMPLIFIED_CHINESE);
            put("zh-hant", Locale.TRADITIONAL_CHINESE);
            put("fr", Locale.FRANCE);
            put("de", Locale.GERMANY);
            put("hi", new Locale("hi", "IN"));
            put("it", Locale.ITALY);
        }
    };

    /**
     * 改变app全局的语言
     */
    public static void changeAppLanguage(Context context, String code) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The Locale is resolved here, but saveLocale stores the raw code, so an unsupported code
        // is saved as given and resolved again on every later lookup.
        Locale targetLocale = getLocaleByLanguage(code);
        configuration.setLocale(targetLocale);
        // 保存用户选择的语言
        saveLocale(context, code);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


    /**
     * 获取App当前语言
     */
    public static String getAppLanguage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("languageUtil", Context.MODE_PRIVATE);
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // With nothing saved, this returns the system's first locale language, so it can give
            // a bare "zh" but never "zh-hant".
            language = sp.getString("language", LocaleList.getDefault().get(0).getLanguage()).trim();
        } else {
            language = sp.getString("language", Locale.getDefault().getLanguage()).trim();
        }
        return language;
    }

    /**
     * 由语言代码返回语言
     */
    public static Locale getLocaleByLanguage(String languageCode) {

        // Null or unknown codes fail containsKey and take the fallback. If the system default's
        // language matches a supported locale, the full system Locale with its own country is
        // returned. For example, code "ja" on a de_AT system gives de_AT, while on a ja_JP system
        // it gives ENGLISH.
        if (isSupportLanguage(languageCode)) {

            return mAllLanguages.get(languageCode);

        } else {
            Locale systemCurrentLocal = Locale.getDefault();
            for (String languageKey : mAllLanguages.keySet()) {

                Locale languageLocal = mAllLanguages.get(languageKey);

                if (TextUtils.equals(languageLocal.getLanguage(), systemCurrentLocal.getLanguage())) {
                    return systemCurrentLocal;
                }
            }
        }
        return Locale.ENGLISH;
    }


    /**
     * ///////////////////////////////////////////////////////////////////////////
     * <p>
     * 语言支持列表
     * ///////////////////////////////////////////////////////////////////////////
     */

    /**
     * 获取支持的语言
     */
    public static String getSupportLanguage(String language) {

        // Only exact keys pass, so "zh-hant" stays as it is while "pt" or "EN" become "en".
        return isSupportLanguage(language) ? language : "en";
    }

    private static boolean isSupportLanguage(String language) {
        return mAllLanguages.containsKey(language);
    }


    /**
     * 保存语言
     */
    private static void saveLocale(Context context, String language) {
        SharedPreferences sp = context.getSharedPreferences("languageUtil", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("language", language);
        editor.commit();
    }

    /**
     * //////////////////////////////////////////////////////////////////////////////
     * <p>
     * 给每个activity 加载上语言
     * //////////////////////////////////////////////////////////////////////////////
     */


    /**
     * 给每个activity 加上语言
     */
    public static Context attachBaseContext(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Below N the context is returned untouched, so there the locale only comes from
            // changeAppLanguage.
            return updateResources(context, language);
        }
        return context;
    }


    /**
     * 给每个activity 加上语言
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Resources resources = context.getResources();
        Locale locale = getLocaleByLanguage(language);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        CompatInitializer.initialize();
        LocaleList localeList = new LocaleList(locale);
        configuration.setLocales(localeList);
        return context.createConfigurationContext(configuration);
    }


}
