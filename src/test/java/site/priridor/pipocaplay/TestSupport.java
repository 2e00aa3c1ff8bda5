package site.priridor.pipocaplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import site.priridor.standins.StandIns;
import site.priridor.standins.XtreamPanel;

/** Shared waits and starting states for the tests. */
final class TestSupport {
    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; network answers arrive on OkHttp's threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LicenseState license(String json) {
        try {
            return LicenseState.fromJson(json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The state that applyLicense saves after an allowed check: tests of the jobs behind the licence begin here. */
    static void savedAllowedLicence() {
        PlaylistManager.applyLicense(app(), license("{\"registrado\":true,\"liberado\":true,\"statusLicenca\":\"ativo\","
                + "\"plano\":\"app_anual\",\"restanteSegundos\":864000}"));
    }

    /** The panel stand-in alone, on its own port; the caller stops it. */
    static XtreamPanel panel() throws Exception {
        XtreamPanel panel = new XtreamPanel(StandIns.DIR.resolve("panel"));
        panel.start();
        return panel;
    }
}
