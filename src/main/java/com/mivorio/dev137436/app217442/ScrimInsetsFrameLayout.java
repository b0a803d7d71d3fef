/*
 * Paints a drawable, read from the insetForeground attribute, into the inset bands that the window
 * reports through fitSystemWindows. It paints after super.draw, so the bands sit over the
 * children. initAttributes loads the drawable and turns drawing off. fitSystemWindows keeps a copy
 * of the insets, turns drawing back on only when a drawable exists, and schedules a redraw. draw
 * then fills the top, bottom, left and right bands, reusing one Rect.
 */
package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e., the area beneath the status bar and navigation bar).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    @SuppressWarnings("UnusedDeclaration")
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The TypedArray is recycled as soon as the drawable is read. Drawing stays off until
     * fitSystemWindows supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted until both insets and a drawable exist.
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges while content
            // scrolls; restoreToCount undoes the save.
            canvas.translate(getScrollX(), getScrollY());

            // Draw top scrim
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Draw bottom scrim
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Draw left scrim
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side bands span only between the top and bottom bands, so corners are not
            // painted twice. For example, height 1000 with top 24 and bottom 48 gives a left band
            // from y 24 to 952.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Draw right scrim
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the Rect. Returning true consumes the insets, so they are not
        // applied to children.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // While attached, the drawable can request redraws through this view; detaching clears
            // the callback.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsChangedListener insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsChangedListener {
    }

    // ---------------------------------
    // PRIVATE VARIABLES
    // ---------------------------------

    private Drawable scrim;
    private OnInsetsChangedListener insetsCallback;
    private Rect insets;
    private Rect tempBounds = new Rect();
}
