/*
 * Keeps the interface language in preferences under "ui_language" and applies it to a Context.
 * setLanguage normalizes input to "es", "en" or "pt-BR" before saving, language reads it back, and
 * wrap turns that code into a Locale, makes it the JVM default and returns a context whose
 * resources use it.
 */
package site.priridor.pipocaplay;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Locale;

/** Idioma da interface salvo nas preferências, aplicado ao contexto. */
public final class LocaleHelper {
    public static final String DEFAULT_LANGUAGE = "pt-BR";

    private LocaleHelper() {}

    /**
     * Stored values match case-insensitively, so "PT-BR" gives DEFAULT_LANGUAGE and "ES" gives
     * "es"; null, blank or any other value such as "fr" falls back to "pt-BR".
     */
    public static String language(Context context) {
        String stored = Prefs.s(context, "ui_language");
        if (stored == null || stored.trim().isEmpty()) return DEFAULT_LANGUAGE;
        if ("pt".equalsIgnoreCase(stored) || "pt-br".equalsIgnoreCase(stored)) return DEFAULT_LANGUAGE;
        if ("es".equalsIgnoreCase(stored)) return "es";
        if ("en".equalsIgnoreCase(stored)) return "en";
        return DEFAULT_LANGUAGE;
    }

    public static void setLanguage(Context context, String language) {
        Prefs.put(context, "ui_language", normalize(language));
    }

    /**
     * On API 24 and later a new configuration context is returned and base is left as it was; on
     * older versions the shared Resources are updated in place and base itself is returned.
     */
    public static Context wrap(Context base) {
        String language = language(base);
        Locale locale = localeFor(language);
        Locale.setDefault(locale);
        Resources resources = base.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            return base.createConfigurationContext(configuration);
        }
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return base;
    }

    /**
     * Matching is by prefix after trimming and lowercasing, so "en-US" becomes "en" and " ES "
     * becomes "es".
     */
    private static String normalize(String language) {
        if (language == null) return DEFAULT_LANGUAGE;
        String value = language.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("es")) return "es";
        if (value.startsWith("en")) return "en";
        return DEFAULT_LANGUAGE;
    }

    @NonNull
    private static Locale localeFor(String language) {
        if ("es".equals(language)) return new Locale("es");
        if ("en".equals(language)) return Locale.ENGLISH;
        return new Locale("pt", "BR");
    }
}
