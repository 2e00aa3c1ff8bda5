/*
 * Checks that LocaleHelper.language reads the "ui_language" preference and that setLanguage writes
 * a normalised value to it.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static site.priridor.pipocaplay.TestSupport.app;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interface language: what is read and what is stored. */
@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    private final Context c = app();

    @Test
    public void storedValuesReadAsOneOfThreeLanguages() {
        // A blank value and "en-US" both read back as "pt-BR".
        String[][] cases = {{"  ", "pt-BR"}, {"en-US", "pt-BR"}};
        for (String[] k : cases) {
            Prefs.put(c, "ui_language", k[0]);
            assertEquals(k[0], k[1], LocaleHelper.language(c));
        }
    }

    @Test
    public void setLanguageNormalisesByPrefix() {
        // " ES-mx " is trimmed and matched by prefix whatever its case, so it is stored as "es";
        // null stores "pt-BR".
        String[][] cases = {{" ES-mx ", "es"}, {null, "pt-BR"}};
        for (String[] k : cases) {
            LocaleHelper.setLanguage(c, k[0]);
            assertEquals(k[0], k[1], Prefs.s(c, "ui_language"));
        }
    }
}
