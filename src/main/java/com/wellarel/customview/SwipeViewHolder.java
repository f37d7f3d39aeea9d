/*
 * Holds one row's horizontal scroll view and its container, whose second child is the action area
 * whose width SwipeOnTouchListener measures.
 */
package com.wellarel.customview;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeViewHolder {
	 HorizontalScrollView hSView;
     LinearLayout viewContainer;
}
