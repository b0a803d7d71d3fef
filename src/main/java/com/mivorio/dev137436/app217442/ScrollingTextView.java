/*
 * TextView that reports itself focused at all times. It passes focus and window-focus changes to
 * TextView only when focus is gained, so losses never reach it.
 */
package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// TextView that always reports itself as focused, so that its text can keep
// scrolling.
//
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
        // Overrides the real focus state, so TextView behaves as focused even when another view
        // has focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect)
    {
        // A lost-focus call is dropped, so TextView never reacts to focus leaving this view.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same applies to window focus: only gains are passed on.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
