/*
 * A RecyclerView that clears its adapter each time it is detached from the window and recycles the
 * item views it was showing.
 */
package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views. After the view is attached
        // again it shows nothing until a new adapter is set.
        swapAdapter(null, true);
    }

}
