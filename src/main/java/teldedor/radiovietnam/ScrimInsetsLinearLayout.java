/*
 * Linear layout that paints a drawable from its styled attributes over the edge bands covered by
 * system window insets. fitSystemWindows stores the insets and enables drawing when a scrim
 * exists, after which draw covers the four bands on top of the children.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout which may paint a colored scrim over the areas covered by the system window insets,
 * such as a translucent status or navigation bar.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Read from attribute index 0; a null scrim means nothing is painted.
	 */
	private Drawable scrimDrawable;
	
	/**
	 * Stays null until fitSystemWindows runs, which keeps draw from painting before insets are
	 * known.
	 */
	private Rect insets;

	/**
	 * Shared by all four bands so no Rect is allocated per frame.
	 */
	private Rect tempBounds = new Rect();
	
	private InsetsCallback insetsCallback;
	
	public interface InsetsCallback {
				
	}
	
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.loadAttributes(context, attrs, defStyle);
	}


	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.loadAttributes(context, attrs, 0);
	}
	

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Uses the ScrimInsetsFrameLayout attribute set, the same one the frame variant reads.
		TypedArray attributes = context.obtainStyledAttributes(attrs, Styles.ScrimAttrs.ScrimInsetsFrameLayout, defStyle, 0);
		if ( attributes == null ) return;
		
		this.scrimDrawable = attributes.getDrawable(0);
		attributes.recycle();
		
		// Own drawing is off until insets arrive and fitSystemWindows turns it back on.
		setWillNotDraw(true);
	}

	
	@Override
	public void draw(Canvas canvas) {
        // Drawing children first puts the scrim above them.
        super.draw(canvas);
        
        final int width = getWidth();
        final int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
        	// Example: 720x1280 with insets top 50, bottom 96 and no sides paints rows 0–50 and
        	// 1184–1280, with empty side bands.
        	int saveCount = canvas.save();
        	// Offsets the scroll so the bands stay at the view edges while content scrolls.
        	canvas.translate(getScrollX(), getScrollY());

        	// Top area
            tempBounds.set(0, 0, width, this.insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom area
            tempBounds.set(0, height - this.insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left of the insets area
            tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            // The side bands stop at the top and bottom bands so the corners are covered once.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right of the insets area
            tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
	}


	@Override
	protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect; since super is not called no padding is applied, and returning true
        // consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if ( this.scrimDrawable != null ) {
			// Lets a changing scrim invalidate this view; cleared on detach so the drawable no
			// longer holds the view.
			this.scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if ( this.scrimDrawable != null ) {
			this.scrimDrawable.setCallback(null);
		}
	}
		
	/**
	 * @param insetsCallback the insetsCallback to set
	 */
	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
