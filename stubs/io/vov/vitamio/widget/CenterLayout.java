package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/** Stand-in for Vitamio's CenterLayout (video player SDK, not served): a FrameLayout that centres children given no gravity. */
public class CenterLayout extends FrameLayout {
	public CenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		LayoutParams lp = super.generateLayoutParams(attrs);
		if (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
			lp.gravity = Gravity.CENTER;
		}
		return lp;
	}
}
