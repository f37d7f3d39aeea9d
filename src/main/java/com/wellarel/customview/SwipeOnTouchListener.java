/*
 * Snaps swipeable list rows open or closed when a touch ends, reading the row's scroll view and
 * container from the view's tag. A single static reference is shared by every listener instance,
 * so at most one row stays open; touching any other row first closes the open one and consumes
 * that touch.
 */
package com.wellarel.customview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SwipeOnTouchListener implements View.OnTouchListener {

	private static HorizontalScrollView _currentActiveHSV = null;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		SwipeViewHolder holder = (SwipeViewHolder) view.getTag();

		if (_currentActiveHSV != null && _currentActiveHSV != holder.hSView) {
			_currentActiveHSV.smoothScrollTo(0, 0);
			_currentActiveHSV = null;
			return true;
		} else {
			// Only ACTION_UP is consumed; other actions return false so the scroll view still
			// drags normally.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int scrollX = holder.hSView.getScrollX();

				int actionW = holder.viewContainer.getChildAt(1).getWidth();

				// Halfway rule: with an action view 200 px wide, releasing at scrollX 90 snaps
				// closed, while releasing at 120 snaps open to 200.
				if (scrollX < actionW / 2) {
					holder.hSView.smoothScrollTo(0, 0);
				} else {
					holder.hSView.smoothScrollTo(actionW, 0);
					_currentActiveHSV = holder.hSView;
				}
				return true;
			}
		}

		return false;
	}
}
