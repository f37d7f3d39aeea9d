/*
 * Builds its own view tree in onCreateView, a FrameLayout holding the ViewPager and the dot row,
 * so setData, setWheel, setTime, setIndicatorCenter and setOnTouchListener need onCreateView to
 * have run. setCycle must come before setData, which reads isCycle. setData takes the caller's
 * ImageView list, already padded with the two copies when cycling, and one ADInfo per real page.
 * Page events update currentPosition and the dots, the idle scroll state swaps a copy for its real
 * page, and wheelRunnable steps on from currentPosition.
 */
package com.wellarel.core;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellarel.entity.ADInfo;

import java.util.List;

/**
 * Banner of images in a ViewPager with a row of indicator dots. In cycle mode the views run
 * [copy of last, 1..n, copy of first] and a stop on a copy jumps to the page it copies; with the
 * wheel on it moves on one page every "time" ms while the user is not dragging it.
 */
public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private List<ImageView> views;
	private List<ADInfo> infos;
	private ImageCycleViewListener listener;
	private OnPageScrollListener pageScrollListener;
	private CycleViewPagerHandler handler;
	/**
	 * Read by setData, the click handlers, setIndicator and the idle handling; the click positions
	 * are fixed when setData runs.
	 */
	private boolean isCycle = false;
	private boolean isWheel = false;
	/**
	 * True only while the user drags; wheelRunnable skips its step then but keeps rescheduling.
	 */
	private boolean isDragging = false;
	/**
	 * Wheel period in milliseconds, changed through setTime.
	 */
	private int time = 5000;
	/**
	 * Last page set by setData or reported by onPageSelected; wheelRunnable and the idle handling
	 * step and jump from it.
	 */
	private int currentPosition = 0;

	private final Runnable wheelRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isDragging) {
				// With 5 views in cycle mode (3 adverts), a step from page 3 goes to 4, the copy
				// of the first, and the idle handling then jumps to 1. Without cycling, the modulo
				// wraps the last page back to 0.
				viewPager.setCurrentItem((currentPosition + 1) % views.size(), true);
			}
			// Rescheduled after every run, so the loop goes on until setWheel or onDestroy removes
			// it.
			handler.postDelayed(this, time);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		handler = new CycleViewPagerHandler(context);
		FrameLayout root = new FrameLayout(context);
		viewPager = new ViewPager(context);
		// The fragment is its own listener, so page events keep currentPosition and the dots
		// current.
		viewPager.setOnPageChangeListener(this);
		root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		indicatorLayout = new LinearLayout(context);
		// The dots sit at the bottom right until setIndicatorCenter replaces these params.
		root.addView(indicatorLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		return root;
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public void setData(Context context, List<ImageView> views, List<ADInfo> infos,
			ImageCycleViewListener listener) {
		this.views = views;
		this.infos = infos;
		this.listener = listener;
		indicatorLayout.removeAllViews();
		// 8 dp in pixels: at density 2.0 each dot is 16 px, with 8 px side margins and 16 px above
		// and below.
		int size = (int) (8 * context.getResources().getDisplayMetrics().density);
		// One dot per ADInfo, not per view, so the copy pages get no dot of their own.
		for (int i = 0; i < infos.size(); i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(size / 2, size, size / 2, size);
			indicatorLayout.addView(new View(context), lp);
		}
		for (int i = 0; i < views.size(); i++) {
			// A copy page reports the page it copies, so position - 1 is always an advert in cycle mode.
			final int position = isCycle ? (i == 0 ? views.size() - 2 : (i == views.size() - 1 ? 1 : i)) : i;
			views.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets the mapped view position together with the advert itself.
					CycleViewPager.this.listener.onImageClick(
							CycleViewPager.this.infos.get(isCycle ? position - 1 : position), position, v);
				}
			});
		}
		// A new adapter on every call, so a second setData replaces all pages.
		viewPager.setAdapter(new ViewPagerAdapter());
		// Cycle mode starts at 1, the first real page, not at the copy at 0.
		currentPosition = isCycle ? 1 : 0;
		viewPager.setCurrentItem(currentPosition, false);
		// Colours the dots for the start page right away.
		setIndicator(currentPosition);
	}

	public void setWheel(boolean isWheel) {
		// Any pending step is removed first, so repeated calls never run two loops at once.
		this.isWheel = isWheel;
		handler.removeCallbacks(wheelRunnable);
		if (isWheel) {
			handler.postDelayed(wheelRunnable, time);
		}
	}

	public void setTime(int time) {
		this.time = time;
		// Re-arms the wheel, so when it is on the next step comes one full new period from now.
		setWheel(isWheel);
	}

	public void setIndicatorCenter() {
		// Differs from the params set in onCreateView only in the horizontal gravity.
		indicatorLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		viewPager.setOnTouchListener(onTouchListener);
	}

	public void setOnPageScrollListener(OnPageScrollListener pageScrollListener) {
		this.pageScrollListener = pageScrollListener;
	}

	private void setIndicator(int position) {
		int count = indicatorLayout.getChildCount();
		// Maps a view index to a dot index in cycle mode: with 5 views and 3 dots, view 0 lights
		// dot 2, view 4 lights dot 0, and any other view k lights dot k - 1.
		int selected = isCycle ? (position == 0 ? count - 1 : (position == views.size() - 1 ? 0 : position - 1)) : position;
		for (int i = 0; i < count; i++) {
			// A fresh oval for every dot on each call, so no drawable is shared between dots.
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == selected ? 0xFF71003E : 0xFFCCCCCC);
			indicatorLayout.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A copy page is selected too, briefly, before the idle jump, and the dot mapping already
		// lights its real page's dot.
		currentPosition = position;
		setIndicator(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pageScrollListener != null) {
			pageScrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Settling or idle clears the flag, so once the finger is lifted the wheel can step again.
		isDragging = state == ViewPager.SCROLL_STATE_DRAGGING;
		// The swap waits for the idle state so the scroll has ended. A copy looks the same as its
		// real page, so the unanimated jump does not show.
		if (state == ViewPager.SCROLL_STATE_IDLE && isCycle) {
			if (currentPosition == 0) {
				// The copy of the last advert at 0 is swapped for the real last page at size - 2.
				viewPager.setCurrentItem(views.size() - 2, false);
			} else if (currentPosition == views.size() - 1) {
				// The copy of the first advert at size - 1 is swapped for the real first page at
				// 1.
				viewPager.setCurrentItem(1, false);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the wheel so the handler holds no pending step for this fragment once it is
		// destroyed.
		handler.removeCallbacks(wheelRunnable);
	}

	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Counts every view, the copies included.
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The caller's view object is itself the page key, compared by identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			// The caller's view is attached as it is and detached again in destroyItem.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public interface ImageCycleViewListener {
		/**
		 * In cycle mode position runs from 1 to n after the copy mapping, and otherwise from 0 to
		 * n - 1.
		 */
		void onImageClick(ADInfo info, int position, View imageView);
	}

	public interface OnPageScrollListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
	}
}
