package com.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for XListView (pull-to-refresh ListView library, not served), views built in code. It
 * adds exactly one header of its own (the pull-down area, collapsed until pulled) and a load-more
 * footer (shown by setPullLoadEnable(true)). Pulling down from the top past the trigger and
 * releasing calls onRefresh; tapping the footer calls onLoadMore. stopRefresh / stopLoadMore end them.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView headerText, footerText;
	private final int trigger;
	private IXListViewListener listener;
	private boolean refreshEnabled = true, loadEnabled, refreshing, loading;
	private float lastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trigger = (int) (60 * getResources().getDisplayMetrics().density);
		headerText = text(context, "Pull down to refresh");
		headerText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(wrap(context, headerText), null, false);
		footerText = text(context, "Load more");
		footerText.setPadding(0, trigger / 4, 0, trigger / 4);
		footerText.setVisibility(View.GONE);
		View footer = wrap(context, footerText);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	private static TextView text(Context context, String s) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		t.setText(s);
		return t;
	}

	// A holder whose height follows its content, so a 0-high or gone text collapses the row.
	private static View wrap(Context context, TextView t) {
		LinearLayout l = new LinearLayout(context);
		l.addView(t, t.getLayoutParams() != null ? t.getLayoutParams()
				: new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return l;
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		// The header shuts at once here, while XListView scrolls its header back shut with an
		// animation.
		setPull(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("Load more");
	}

	private int pull() {
		return headerText.getLayoutParams().height;
	}

	private void setPull(int h) {
		headerText.getLayoutParams().height = Math.max(h, 0);
		headerText.setText(refreshing ? "Refreshing..." : h >= trigger ? "Release to refresh" : "Pull down to refresh");
		headerText.requestLayout();
	}

	private void startLoadMore() {
		if (loadEnabled && !loading) {
			loading = true;
			footerText.setText("Loading...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Only a pull down at the top is tracked here. XListView also stretches its footer
			// when the last row is pulled up, and loads more when the pull is released past a
			// threshold. Here only a tap on the footer loads more.
			if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (pull() > 0 || dy > 0)) {
				setPull(pull() + (int) (dy / 1.8f));
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && pull() > 0) {
				if (pull() >= trigger) {
					refreshing = true;
					setPull(trigger);
					listener.onRefresh();
				} else {
					setPull(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
