/*
 * Shows a news list screen. It registers itself with VLCApplication and sets the title. After a 10
 * ms delay it asks News.LoadNews to fill the content container together with the pull-to-refresh
 * list, passing true as its flag. ImageView04 closes the screen, and finish() undoes the
 * VLCApplication registration.
 */
package com.wellarel.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.bll.News;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordevia.vlc.VLCApplication;

public class NewsListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in finish(), so the registration is undone whenever the
		// screen closes through finish().
		VLCApplication.addActivity(this);
		setContentView(R.layout.activity_newslist);
		TextView MainTitle = (TextView) findViewById(R.id.maintitle);
		MainTitle.setText(R.string.label_news);
		final LinearLayout llLayout = (LinearLayout) findViewById(R.id.localservicescontent);
		
		
		findViewById(R.id.ImageView04).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
	    final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list_view);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				News n = new News();
				n.LoadNews(NewsListActivity.this, llLayout, true, listView);
			}
		}, 10);
	}
	
	/**
	 * Overridden so every path that ends in finish() removes this screen from VLCApplication
	 * before closing, including the default back-button behaviour.
	 */
	@Override
	public void finish() {
		VLCApplication.removeActivity(this);
		super.finish();
	}
}
