// Stand-in for the support library's LinearLayoutManager: only the members this app calls, written for
// this build. Works on the rows of the stand-in RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private static final int NO_POSITION = -1;

    private int pendingScrollPosition = NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** The first row whose top is at or below the scroll offset, or -1 if there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        LinearLayout rows = recyclerView.getRows();
        int scrollY = recyclerView.getScrollY();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Checks only the top edge. The library also requires the row's bottom to be on
            // screen.
            if (rows.getTop() + rows.getChildAt(i).getTop() >= scrollY) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /** Scrolls the row to the top; waits for the next layout if the rows are not laid out yet. */
    public void scrollToPosition(int position) {
        if (recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
            scrollNow(position);
        } else {
            pendingScrollPosition = position;
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutCompleted() {
        if (pendingScrollPosition != NO_POSITION) {
            int position = pendingScrollPosition;
            pendingScrollPosition = NO_POSITION;
            scrollNow(position);
        }
    }

    private void scrollNow(int position) {
        LinearLayout rows = recyclerView.getRows();
        if (position < 0 || position >= rows.getChildCount()) {
            return;
        }
        View row = rows.getChildAt(position);
        recyclerView.scrollTo(0, rows.getTop() + row.getTop());
    }
}
