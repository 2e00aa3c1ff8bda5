/*
 * Checks UpdateInfo.fromJson on update manifests. When a main key and its fallback (url,
 * obrigatoria, mensagem) are both present, the main one wins, and text values are trimmed. A
 * manifest is refused if it has no positive version code, no non-blank package url, or is not
 * JSON. newerThanCurrent is compared with the installed build's version code.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update manifest: main and fallback keys, the hash, required fields and the version rule. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

    @Test
    public void readsMainKeysThenFallbacks() throws Exception {
        UpdateInfo main = UpdateInfo.fromJson("{\"versionCode\":5,\"versionName\":\" 1.0.4 \",\"apkUrl\":\" https://x/a.apk \","
                + "\"url\":\"https://x/b.apk\",\"mandatory\":false,\"obrigatoria\":true,\"message\":\"Nova\",\"mensagem\":\"Velha\","
                + "\"sha256\":\" ab cd ef \"}");
        // Main keys win over url, obrigatoria and mensagem; versionName and apkUrl are trimmed,
        // and every space inside the hash is removed (" ab cd ef " → abcdef).
        assertEquals("1.0.4|https://x/a.apk|Nova|abcdef", String.join("|", main.versionName, main.apkUrl, main.message, main.sha256));
        assertFalse(main.mandatory);
        assertTrue(main.newerThanCurrent());

        UpdateInfo fallback = UpdateInfo.fromJson("{\"versionCode\":4,\"url\":\"https://x/b.apk\",\"obrigatoria\":true,\"mensagem\":\"Oi\"}");
        assertEquals("https://x/b.apk|Oi", fallback.apkUrl + "|" + fallback.message);
        assertTrue(fallback.mandatory);
        assertFalse(fallback.newerThanCurrent()); // same code as the installed build (4)
    }

    @Test
    public void incompleteManifestsThrow() {
        // One case per rule, each of which must throw: no versionCode, versionCode 0, no url, a
        // blank url, and text that is not JSON.
        String[] bad = {"{\"apkUrl\":\"https://x/a.apk\"}", "{\"versionCode\":0,\"apkUrl\":\"https://x/a.apk\"}",
                "{\"versionCode\":5}", "{\"versionCode\":5,\"apkUrl\":\"  \"}", "not json"};
        for (String json : bad) {
            try {
                UpdateInfo.fromJson(json);
                fail("accepted " + json);
            } catch (Exception expected) {
            }
        }
    }
}
