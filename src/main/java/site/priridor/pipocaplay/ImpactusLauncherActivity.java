/*
 * Launcher entry point that immediately starts MobileRotateActivity and finishes itself, so it
 * does not stay in the back stack.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ImpactusLauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MobileRotateActivity.class));
        finish();
    }
}
