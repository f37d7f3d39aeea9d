/*
 * Shows a search box filled in from the "address" extra. When the search button is pressed, it
 * sends the trimmed text together with the "city" extra to a Baidu GeoCoder, and the answer comes
 * back asynchronously in onGetGeoCodeResult. A match ends the screen with the result, while a miss
 * keeps the screen open and shows a hint. Reverse geocoding is not used.
 */
package com.wellarel.lbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.wellarel.view.BaseActivity;

/**
 * 地址搜索: finds the address typed (extra "address") in the city (extra "city") and returns it
 * as RESULT_OK with the Parcelable "location" (latitude, longitude, address).
 */
public class AddressSearchActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	private EditText addressText;
	private TextView hintText;
	private String city;
	private GeoCoder mSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_address_search, null);
		// BaseContent and Title come from BaseActivity; this screen only adds its own layout into
		// that frame.
		BaseContent.addView(view);
		Title.setText(R.string.lbs_address_search);

		city = getIntent().getStringExtra("city");
		addressText = (EditText) view.findViewById(R.id.address_search_text);
		addressText.setText(getIntent().getCharSequenceExtra("address"));
		hintText = (TextView) view.findViewById(R.id.address_search_hint);
		// The activity handles this click itself and passes every other view's click to
		// BaseActivity's onClick.
		view.findViewById(R.id.address_search_button).setOnClickListener(this);

		// The listener is set here so that every later geocode result reaches this activity.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.address_search_button) {
			// Each press starts a new request, and the result arrives later in onGetGeoCodeResult.
			mSearch.geocode(new GeoCodeOption().city(city).address(addressText.getText().toString().trim()));
			return;
		}
		super.onClick(v);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// A null location means no match. The hint tells the user, and the screen stays open for
		// another try.
		if (result.getLocation() == null) {
			hintText.setText(R.string.lbs_address_not_found);
			return;
		}
		// BDLocation carries latitude, longitude and address together in one Parcelable.
		BDLocation location = new BDLocation();
		location.setLatitude(result.getLocation().latitude);
		location.setLongitude(result.getLocation().longitude);
		location.setAddrStr(result.getAddress());
		// The result is set before finish, so the caller's onActivityResult receives it.
		setResult(RESULT_OK, new Intent().putExtra("location", location));
		finish();
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}
}
