/*
 * TextView that always reports itself as focused and passes on only focus gains, never losses.
 * Focus-dependent behaviour, such as marquee scrolling, therefore keeps running without the view
 * holding real focus.
 */
package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Losses are dropped, so TextView's own focus handling never clears its focused state.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same applies to window focus, so leaving the window does not stop focus-dependent
        // behaviour.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
