package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Gives a context the app's chosen language ("zh", "en", "zh-TW", …; empty: the system's).
 */
public class LocaleHelper {

    public static Context wrap(Context base, String language) {
        return Wrapper.wrap(base, language);
    }

    public static Locale toLocale(String language) {
        if (StringUtils.isEmpty(language)) {
            return null;
        }
        String[] parts = language.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static class Wrapper {
        /** A context whose resources use the language; the base itself when no language is set. */
        public static Context wrap(Context base, String language) {
            Locale locale = toLocale(language);
            if (base == null || locale == null) {
                return base;
            }
            Configuration config = new Configuration(base.getResources().getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(locale));
            } else {
                config.setLocale(locale);
            }
            return base.createConfigurationContext(config);
        }
    }
}
