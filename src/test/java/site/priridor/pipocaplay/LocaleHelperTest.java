package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static site.priridor.pipocaplay.TestSupport.app;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interface language: what is read, what is stored, and the texts a wrapped context gives. */
@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    private final Context c = app();

    @Test
    public void storedValuesReadAsOneOfThreeLanguages() {
        String[][] cases = {{"", "pt-BR"}, {"  ", "pt-BR"}, {"pt", "pt-BR"}, {"PT-br", "pt-BR"}, {"ES", "es"}, {"en", "en"},
                {"fr", "pt-BR"}, {"en-US", "pt-BR"}};
        for (String[] k : cases) {
            Prefs.put(c, "ui_language", k[0]);
            assertEquals(k[0], k[1], LocaleHelper.language(c));
        }
    }

    @Test
    public void setLanguageNormalisesByPrefix() {
        String[][] cases = {{"en-US", "en"}, {" ES-mx ", "es"}, {"pt", "pt-BR"}, {"de", "pt-BR"}, {null, "pt-BR"}};
        for (String[] k : cases) {
            LocaleHelper.setLanguage(c, k[0]);
            assertEquals(k[0], k[1], Prefs.s(c, "ui_language"));
        }
    }

    @Test
    public void wrappedContextUsesTheChosenLanguage() {
        String[][] cases = {
                {"es", "PririDor Mobile es solo un reproductor. No ofrece, vende ni aloja listas, canales ni contenidos.", "Acceso bloqueado"},
                {"en", "PririDor Mobile is only a player. It does not provide, sell or host lists, channels or content.", "Access blocked"},
                {"pt", "O PririDor Mobile é apenas um player. Não fornece, vende nem hospeda listas, canais ou conteúdos.", "Acesso bloqueado"},
        };
        for (String[] k : cases) {
            LocaleHelper.setLanguage(c, k[0]);
            Context wrapped = LocaleHelper.wrap(c);
            assertEquals(k[1], wrapped.getString(R.string.app_disclaimer));
            assertEquals(k[2], wrapped.getString(R.string.status_blocked));
        }
    }
}
