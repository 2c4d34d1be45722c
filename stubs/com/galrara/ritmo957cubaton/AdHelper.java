package com.galrara.ritmo957cubaton;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's glue to its ad network, which is not part of this source: it loads no
 * ad, so the ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
