/*
 * A LinearLayout that exposes only shrink, which scrolls its content back to the origin, and the
 * listener type that reports its state.
 */
package com.wellarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row that slides open sideways; shrink() closes it again.
 */
public class SlideView extends LinearLayout {

	public interface OnSlideListener {
		/** status 2: the row is open. */
		void onSlide(View view, int status);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void shrink() {
		scrollTo(0, 0);
	}
}
