/*
 * Shows a news screen whose content is filled by News.LoadNews into the ll_layout container, with
 * false as its flag, shortly after the layout is set. Tapping ll_back closes the screen.
 */
package com.wellarel.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.wellarel.bll.News;

public class NewsInfoListActivity extends Activity implements
		View.OnClickListener {
	private LinearLayout ll_back;
	private LinearLayout ll_layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_info_list);
		Init();
	}

	private void Init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_layout = (LinearLayout) findViewById(R.id.ll_layout);
		// The load is posted to the main thread with a 10 ms delay, so it runs after onCreate has
		// returned and the layout is in place.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				News n = new News();
				n.LoadNews(NewsInfoListActivity.this, ll_layout, false);
			}
		}, 10);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
