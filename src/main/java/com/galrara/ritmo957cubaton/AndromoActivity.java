package com.galrara.ritmo957cubaton;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, its action bar title, colours and
 * up button, and asks for the delayed ad load once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The screen waits this many milliseconds after onCreate before onDelayedAdLoad runs.
     */
    static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Made on the thread that creates the screen, so the delayed ad load runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen has a parent that the app declares. */
    public static class ParentActivityChecker {
        /** Whether the screen has a declared parent to go up to, in the given design. */
        public boolean check(AndromoActivity activity, String design) {
            // The design is not consulted: any declared parent counts.
            return declaredParent(activity) != null;
        }
    }

    /** The first of the screen's parent activities that the app declares, or null. */
    static String declaredParent(AndromoActivity activity) {
        // The array's order is the order of preference: the first class the package manager knows
        // wins.
        for (String className : activity.getParentClassNamesArray()) {
            try {
                // getActivityInfo throws NameNotFoundException for a class the app does not
                // declare, and that is how declared parents are told apart.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next one.
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's own layout. */
    protected abstract void setContentView();

    /** Called with the action bar's background colour, and -1 for a text colour the theme gives. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled() && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Removed again in onDestroy, so the ad load never runs for a screen destroyed within the
        // delay.
        handler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    /** The action bar's colours are handed on once the screen has made its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getActionBar() != null) {
            TypedValue primary = new TypedValue();
            // With no primary colour in the theme, -1 is passed as the background too.
            int background = getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true) ? primary.data : -1;
            onToolbarSwatchReady(background, -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Builds the options menu; show tells whether it is shown at all. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // When show is false the inherited menu building is never called.
        return show && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back a parent already on the stack instead of
            // stacking a new one, and finish removes this screen, so up never leaves two copies
            // behind.
            startActivity(new Intent().setClassName(this, declaredParent(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
