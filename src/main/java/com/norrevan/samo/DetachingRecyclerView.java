package com.norrevan.samo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter whenever it leaves the window, so a reattached instance
 * shows nothing until an adapter is set again.
 */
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
	    // Drop the adapter so its views are recycled once this view leaves the window.
	    swapAdapter(null, true);
    }
    
}
