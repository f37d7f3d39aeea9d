/*
 * Reads the start node that AddressSelectActivity passes under its ROUTE_PLAN_NODE key. It shows
 * the node's name and coordinates in a padded TextView placed in BaseActivity's content frame.
 */
package com.wellarel.lbs;

import android.os.Bundle;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.wellarel.view.BaseActivity;

/**
 * 导航界面: opened with the route's start node (extra "routePlanNode") once a route is planned.
 * Turn-by-turn guidance belongs to the Baidu navigation engine; this screen shows the node.
 */
public class BNGuideActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BNRoutePlanNode node = (BNRoutePlanNode) getIntent().getSerializableExtra(AddressSelectActivity.ROUTE_PLAN_NODE);
		Title.setText(R.string.lbs_navigation);
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		// The format string takes its arguments in this order: name, latitude, longitude.
		text.setText(getString(R.string.lbs_route_from, node.getName(), node.getLatitude(), node.getLongitude()));
		BaseContent.addView(text);
	}
}
