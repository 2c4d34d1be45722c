/*
 * Checks several small app pieces under Robolectric, one test each: the store link opener with and
 * without an app able to open market links, its error toast, the Glide module's decode format, the
 * three scrim inset layouts and the recycler view that drops its adapter. The tests share only the
 * application context and read their results through Robolectric shadows: the next started
 * activity, the latest toast, and a canvas subclass that records the rectangles drawn on it.
 */
package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** The store link, the Glide option and the app's custom views. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    /**
     * Application context from Robolectric, used by the tests to start activities and read
     * resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void thePlayLinkOpensTheStoreOrFallsBackToTheWeb() {
        // No activity handles market links yet, so the expected started intent carries the web
        // address.
        new Market236297().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.galrara.ritmo957cubaton",
                shadowOf((android.app.Application) app).getNextStartedActivity().getDataString());

        // Registers a store activity with a VIEW filter for the market scheme and the default
        // category so market links can resolve; after that the same call must start a market
        // address.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        new Market236297().runIntent(app);
        assertEquals("market://details?id=com.galrara.ritmo957cubaton",
                shadowOf((android.app.Application) app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAmazonLinkWithoutAnIdShowsTheToast() {
        // The manufacturer is set first so runIntent reads it from Build during this test.
        ShadowBuild.setManufacturer("Amazon");
        final Resources resources = app.getResources();
        // Both getApplicationContext and getResources lead back to this wrapper, so runIntent
        // cannot reach the unchanged resources through the application context.
        Context noId = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the sublink string is replaced, by one with no id in it; every
                        // other string comes from the real resources.
                        return (id == R.string.Market236297_sublink) ? "details?" : super.getString(id);
                    }
                };
            }
        };
        new Market236297().runIntent(noId);

        // The test expects the error toast and no started activity.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
    }

    @Test
    public void theGlideModuleAsksForArgb8888() {
        f_2 builder = new f_2();
        // The builder's field g is read directly after the module's a method has run on it, and
        // the test expects PREFER_ARGB_8888 there.
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    /** Records the rectangles a view draws. */
    static final class RecordingCanvas extends Canvas {
        /**
         * Copies of each rectangle passed to drawRect, in draw order, so later changes to the
         * caller's Rect do not alter what was recorded.
         */
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // Backed by a 100 by 200 bitmap, the same size the layouts are given below.
            super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Only drawRect(Rect, Paint) is overridden, so other draw calls are not recorded.
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void scrimLayoutsDrawTheirScrimOverTheInsets() throws Exception {
        // Gives each layout a foreground color through the insetForeground attribute; the same
        // attribute set serves all three classes.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (Class<? extends ViewGroup> layout : List.of(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class)) {
            // Each layout is built by reflection through its (Context, AttributeSet) constructor.
            ViewGroup view = layout.getConstructor(Context.class, AttributeSet.class).newInstance(app, attrs);
            view.layout(0, 0, 100, 200);
            RecordingCanvas before = new RecordingCanvas();
            view.draw(before);
            // Before any insets arrive, nothing is drawn.
            assertEquals(layout.getSimpleName(), 0, before.rects.size());

            // Top inset 24 and bottom inset 48 on a 100 by 200 view give a top band (0,0,100,24),
            // a bottom band from 200-48=152 down to 200, and left and right bands of zero width
            // between y 24 and 152, because the side insets are 0.
            view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
            RecordingCanvas after = new RecordingCanvas();
            view.draw(after);
            // List equality compares element by element, so the four bands must also be drawn in
            // this order: top, bottom, left, right.
            assertEquals(layout.getSimpleName(), List.of(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200),
                    new Rect(0, 24, 0, 152), new Rect(100, 24, 100, 152)), after.rects);
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup takes the activity through create, start and resume, so the list can be attached
        // to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        // Only the context and the row layout are given to the adapter; the test does not need any
        // data.
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_radio222204));

        // Removing the view detaches it from the window, which must leave it without an adapter.
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
