/*
 * Layout that reads the canvas's maximum bitmap width and height on its first draw and stores them
 * in TextureLimits. The constructors turn drawing on only so that onDraw runs, and onDraw turns it
 * off again.
 */
package com.norrevan.samo;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // The limits are read only from hardware-accelerated canvases on API 14 and later;
	    // otherwise TextureLimits keeps the values it already had.
	    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
	        && canvas.isHardwareAccelerated())
	    {
	    	TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
	    	TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
	    }
	    // The limits only need to be read once.
	    this.setWillNotDraw(true);
	}
}
