/*
 * setSystemLacate saves the language and country under "language" preferences and applies the
 * locale at once to the given context and the application context. reloadLanguageAction reads the
 * saved values back and applies them to one context. apply sets the default locale and updates the
 * context's resource configuration, so strings loaded afterwards use the new language.
 */
package com.wellarel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's languages. The chosen one is saved and applied again to each screen before it builds
 * its views.
 */
public class I18nUtil {
	public static Locale[] locales = { Locale.SIMPLIFIED_CHINESE, Locale.US };
	/**
	 * Each name is shown in its own language and kept in the same order as locales, so name[i]
	 * labels locales[i].
	 */
	public static String[] name = { locales[0].getDisplayName(locales[0]), locales[1].getDisplayName(locales[1]) };

	public static void setSystemLacate(Context context, Locale locale) {
		context.getSharedPreferences("language", Context.MODE_PRIVATE).edit()
				.putString("language", locale.getLanguage()).putString("country", locale.getCountry()).commit();
		apply(context, locale);
		apply(context.getApplicationContext(), locale);
	}

	public static void reloadLanguageAction(Context context) {
		SharedPreferences sp = context.getSharedPreferences("language", Context.MODE_PRIVATE);
		String language = sp.getString("language", null);
		// If nothing is saved yet, the current locale stays as it is.
		if (language != null) {
			// The country defaults to "", which gives a language-only locale.
			apply(context, new Locale(language, sp.getString("country", "")));
		}
	}

	private static void apply(Context context, Locale locale) {
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
