package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link android.support.v7.widget.RecyclerView} that releases its adapter as soon as it is detached from the window.
 */
public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing views, so no view holder keeps the old
        // adapter alive after the view leaves the window.
        swapAdapter(null, true);
    }
}
