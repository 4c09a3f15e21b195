/*
 * TextView that reports itself focused at all times and passes only focus gains to its superclass,
 * so focus-dependent behavior such as marquee scrolling keeps running after focus moves elsewhere.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}
	
	/**
	 * Focus losses are dropped so the superclass never sees this view lose focus.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if ( focused ) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if ( hasFocus ) super.onWindowFocusChanged(hasFocus);
	}

    @Override
    public boolean isFocused() {
        return true;
    }

}
