/*
 * A FrameLayout subclass that adds nothing beyond the inflation constructor, so it behaves exactly
 * as a FrameLayout.
 */
package com.wellarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A swipeable row container; the lists hold it only as a field type.
 */
public class SwipeLayout extends FrameLayout {

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
