/*
 * Thin static wrappers that forward picture-in-picture calls to a PlayerActivity, passing back the
 * platform method's result unchanged.
 */
package site.priridor.pipocaplay;

import android.app.PictureInPictureParams;

/** Chamadas da API de picture-in-picture do PlayerActivity. */
public final class PlayerActivityPipHelper {
    public static PictureInPictureParams.Builder newParamsBuilder() { return new PictureInPictureParams.Builder(); }
    public static void noop() {}

    public static void setParams(PlayerActivity activity, PictureInPictureParams params) { activity.setPictureInPictureParams(params); }
    public static boolean isInPip(PlayerActivity activity) { return activity.isInPictureInPictureMode(); }

    /**
     * Returns the platform's answer on whether picture-in-picture mode was entered.
     */
    public static boolean enterPip(PlayerActivity activity, PictureInPictureParams params) { return activity.enterPictureInPictureMode(params); }
}
