package com.galrara.ritmo957cubaton;

import android.content.Context;

/**
 * The title used in share text when no track gives one: the app's own name.
 */
public final class DefaultTitles {
    private DefaultTitles() {
    }

    /** The index of the default title, the only one there is. */
    public static int getDefaultId(Context context) {
        // Always 0, whatever the context.
        return 0;
    }

    /**
     * The track index does not matter: every track gets the app's name.
     */
    public static String getTitle(Context context, int trackIndex) {
        return context.getString(R.string.app_name);
    }
}
