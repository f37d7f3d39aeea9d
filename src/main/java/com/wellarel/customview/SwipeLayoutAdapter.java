/*
 * Builds every row itself rather than letting ArrayAdapter inflate it. A horizontal scroll view
 * holds the content, stretched to screen width, followed by the action view, so the action stays
 * off-screen until the row is scrolled. Subclasses fill both views through the two abstract
 * methods on every getView call. A holder stored as the row's tag lets recycled rows reach the
 * same children again.
 */
package com.wellarel.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * List rows that swipe sideways to show an action: each row is a HorizontalScrollView holding
 * [content as wide as the screen, action]; SwipeOnTouchListener snaps it open or shut.
 */
public abstract class SwipeLayoutAdapter<T> extends ArrayAdapter<T> {
	private Activity activity;
	private int contentViewResourceId;
	private int actionViewResourceId;

	public SwipeLayoutAdapter(Activity context, int contentViewResourceId, int actionViewResourceId, List<T> objects) {
		// The content id is also given to ArrayAdapter, but getView here never uses ArrayAdapter's
		// inflation.
		super(context, contentViewResourceId, objects);
		this.activity = context;
		this.contentViewResourceId = contentViewResourceId;
		this.actionViewResourceId = actionViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeViewHolder holder;
		if (convertView == null) {
			holder = new SwipeViewHolder();
			holder.hSView = new HorizontalScrollView(activity);
			holder.hSView.setHorizontalScrollBarEnabled(false);
			holder.viewContainer = new LinearLayout(activity);
			holder.hSView.addView(holder.viewContainer);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View content = inflater.inflate(contentViewResourceId, holder.viewContainer, false);
			// Setting the content to exactly the display width is what pushes the action view past
			// the right edge.
			content.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels;
			holder.viewContainer.addView(content);
			holder.viewContainer.addView(inflater.inflate(actionViewResourceId, holder.viewContainer, false));
			holder.hSView.setTag(holder);
			holder.hSView.setOnTouchListener(new SwipeOnTouchListener());
			convertView = holder.hSView;
		} else {
			holder = (SwipeViewHolder) convertView.getTag();
			// A recycled row may have been left swiped open, so it is scrolled back to show its
			// content first.
			holder.hSView.scrollTo(0, 0);
		}
		// Child 0 is always the content and child 1 the action, because that is the order they
		// were added above.
		setContentView(holder.viewContainer.getChildAt(0), position, holder.hSView);
		setActionView(holder.viewContainer.getChildAt(1), position, holder.hSView);
		return convertView;
	}

	public abstract void setContentView(View contentView, int position, HorizontalScrollView parent);

	public abstract void setActionView(View actionView, int position, HorizontalScrollView parent);
}
