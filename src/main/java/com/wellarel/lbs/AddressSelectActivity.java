/*
 * Lets the user choose a start and an end point and then launches turn-by-turn navigation between
 * them. The start defaults to the current location passed in by the caller. Tapping either address
 * row opens AddressSearchActivity, and the chosen location comes back through onActivityResult.
 * The swap icon exchanges the two points. The right-hand button needs both points; it builds two
 * route nodes and asks BaiduNaviManager to plan a route. When planning succeeds,
 * DemoRoutePlanListener opens the guide screen.
 */
package com.wellarel.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.alririx.dzgz.R;
import com.wellarel.core.MyDialog2;
import com.wellarel.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class AddressSelectActivity extends Activity implements View.OnClickListener {
	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	/**
	 * Start and end points. location1 begins as currentLocation, and each point is later replaced
	 * by a search result or exchanged by the swap icon.
	 */
	private BDLocation location1;
	private BDLocation location2;
	private BDLocation currentLocation;// 当前定位位置
	private TextView addressText1;
	private TextView addressText2;
	private final int ADDRESS_SEARCH_CODE1 = 1;
	private final int ADDRESS_SEARCH_CODE2 = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.alririx.dzgz.R.layout.activity_address_select);

		// This location's city is passed as the search scope whenever either address row is
		// tapped.
		currentLocation = getIntent().getParcelableExtra("currentLocation");

		location1 = currentLocation;

		findViewById(com.alririx.dzgz.R.id.ImageView04).setOnClickListener(this);

		// ----初始化综合标体
		TextView titleTxtView = (TextView) findViewById(com.alririx.dzgz.R.id.maintitle);
		titleTxtView.setText("导航");

		TextView rightLabelTxtView = (TextView) findViewById(com.alririx.dzgz.R.id.rightLabel);
		rightLabelTxtView.setText("\u0237\ufffd\ufffd");
		rightLabelTxtView.setVisibility(View.VISIBLE);

		findViewById(R.id.right_layout).setOnClickListener(this);
		findViewById(R.id.switch_img).setOnClickListener(this);

		this.addressText1 = (TextView) findViewById(R.id.address_text1);
		this.addressText1.setOnClickListener(this);

		this.addressText2 = (TextView) findViewById(R.id.address_text2);
		this.addressText2.setOnClickListener(this);

		// The start row shows a fixed label instead of an address because location1 is the current
		// position; the swap code reuses the same label.
		this.addressText1.setText("\ufffd\u04b5\ufffd\u03bb\ufffd\ufffd");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageView04:
			this.onBackPressed();
			break;
		case R.id.right_layout:
			// Both endpoints must be set before routing; each missing one shows its own toast and
			// stops.
			if (location1 == null) {
				Util.showShortToast(this, "\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				return;
			}
			if (location2 == null) {
				Util.showShortToast(this, "\ufffd\ufffd\u0461\ufffd\ufffd\u013f\ufffd\u0135\ufffd");
				return;
			}
			routeplanToNavi();
			break;
		case R.id.switch_img:
			// Swap: clears both labels, exchanges the endpoints, then relabels each non-null one.
			// The current position is recognised by reference, so a search result at the same spot
			// still shows its address.
			this.addressText1.setText("");
			this.addressText2.setText("");
			BDLocation tempLocation = location1;
			location1 = location2;
			location2 = tempLocation;
			if (location1 != null) {
				if(location1==this.currentLocation){
					this.addressText1.setText("\ufffd\u04b5\ufffd\u03bb\ufffd\ufffd");
				}else{
					this.addressText1.setText(location1.getAddrStr());
				}
			}
			if (location2 != null) {
				if (location2 == this.currentLocation) {
					this.addressText2.setText("\ufffd\u04b5\ufffd\u03bb\ufffd\ufffd");
				}else{
					this.addressText2.setText(location2.getAddrStr());
				}
			}
			break;
		case R.id.address_text1:
			Intent intent1 = new Intent(this, AddressSearchActivity.class);
			intent1.putExtra("city", currentLocation.getCity());
			intent1.putExtra("address", addressText1.getText());
			// The request code tells onActivityResult which endpoint the chosen location replaces.
			this.startActivityForResult(intent1, ADDRESS_SEARCH_CODE1);
			break;
		case R.id.address_text2:
			Intent intent2 = new Intent(this, AddressSearchActivity.class);
			intent2.putExtra("city", currentLocation.getCity());
			intent2.putExtra("address", addressText2.getText());
			this.startActivityForResult(intent2, ADDRESS_SEARCH_CODE2);
			break;
		}
	}

	// ----实现算路功能
	private void routeplanToNavi() {

		// Each node takes longitude before latitude and uses the address as its display name, with
		// coordinates tagged as GCJ02.
		BNRoutePlanNode sNode = new BNRoutePlanNode(location1.getLongitude(), location1.getLatitude(),
				location1.getAddrStr(), null, BNRoutePlanNode.CoordinateType.GCJ02);
		BNRoutePlanNode eNode = new BNRoutePlanNode(location2.getLongitude(), location2.getLatitude(),
				location2.getAddrStr(), null, BNRoutePlanNode.CoordinateType.GCJ02);

		if (sNode != null && eNode != null) {
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(sNode);
			list.add(eNode);

			BaiduNaviManager bnm = BaiduNaviManager.getInstance();
			// The list holds the start, then the end. The listener keeps the start node so it can
			// pass it on to the guide screen.
			bnm.launchNavigator(this, list, 1, true, new DemoRoutePlanListener(sNode));
		}

	}

	/**
	 * Route-planning callback: on success it opens BNGuideActivity, and on failure it hides the
	 * shared MyDialog2 dialog and shows a toast.
	 */
	public class DemoRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

		private BNRoutePlanNode mBNRoutePlanNode = null;

		public DemoRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
		}

		@Override
		public void onJumpToNavigator() {
			Util.showPrintMsg("onJumpToNavigator");
			// ----跳转到GuideActivity界面
			Intent intent = new Intent(getApplicationContext(), BNGuideActivity.class);
			Bundle bundle = new Bundle();
			// The start node is passed as a Serializable extra under ROUTE_PLAN_NODE.
			bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@Override
		public void onRoutePlanFailed() {
			MyDialog2.Hide();
			Toast.makeText(getApplicationContext(), "导航失败！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search leaves both endpoints and their labels untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADDRESS_SEARCH_CODE1:
				this.location1 = null;
				// The start is replaced by the returned location and its address is shown. Because
				// it no longer matches currentLocation by reference, a later swap labels it by its
				// address.
				this.location1 = data.getParcelableExtra("location");
				Util.showPrintMsg("location1.getAddrStr()=" + this.location1.getAddrStr());
				Util.showPrintMsg("location1.getLatitude()=" + this.location1.getLatitude());
				this.addressText1.setText(this.location1.getAddrStr());
				break;
			case ADDRESS_SEARCH_CODE2:
				this.location2 = null;
				this.location2 = data.getParcelableExtra("location");
				this.addressText2.setText(this.location2.getAddrStr());
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
