/*
 * Drops its adapter whenever the view leaves its window. The three constructors only forward to
 * RecyclerView's, so the view can be built in code or inflated from layout XML.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Automatically calls RecyclerView.swapAdapter(null, true) when it's detached, so the view
 * releases its adapter.
 */

public class DetachingRecyclerView extends RecyclerView
{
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag makes RecyclerView remove and recycle its current child views along with
        // the adapter.
        swapAdapter(null, true);
    }
}
