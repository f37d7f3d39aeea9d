/*
 * A ViewPager whose swiping can be switched off. While disabled it neither intercepts nor handles
 * touch events, so they go to the page's children and no swipe starts.
 */
package com.wellarel.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 控制滑动viewpager 是否可左右滑动
 */
public class MScrollViewPager extends ViewPager {
	private boolean isCanScroll = true;

	public MScrollViewPager(Context context) {
		super(context);
	}

	public MScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollAble(boolean enable) {
		isCanScroll = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (isCanScroll) {
				return super.onTouchEvent(event);
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		// Reached only when the pager throws while handling the touch; the event is then reported
		// as not consumed.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			if (isCanScroll) {
				return super.onInterceptTouchEvent(event);
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
