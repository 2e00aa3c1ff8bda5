/*
 * Treats the device as a TV if it reports the leanback or television system feature, or else if
 * the current UI mode is television. Every other device counts as mobile.
 */
package site.priridor.pipocaplay;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public final class ImpactusDevice {
    private ImpactusDevice() {}

    public static boolean isTv(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean leanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        if (leanback) return true;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // If no UiModeManager is available, the device is treated as not a TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isMobile(Context context) {
        return !isTv(context);
    }
}
