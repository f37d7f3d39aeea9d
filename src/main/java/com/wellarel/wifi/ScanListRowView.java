/*
 * Builds a padded LinearLayout that holds the network's SSID as text, for the caller to add to its
 * list.
 */
package com.wellarel.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One row of the Wi-Fi scan list, tagged with its SSID. */
public class ScanListRowView {
	private LinearLayout rowLinearLayout;
	private TextView textViewSSID;

	public ScanListRowView(Context context, ScanResult result, int index) {
		// This is 12 dp in pixels: at density 2.0 the padding is 24 px on every side.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		rowLinearLayout = new LinearLayout(context);
		rowLinearLayout.setPadding(pad, pad, pad, pad);
		// The tag lets a click handler read the SSID from the row itself.
		rowLinearLayout.setTag(result.SSID);
		textViewSSID = new TextView(context);
		textViewSSID.setText(result.SSID);
		textViewSSID.setTextSize(16);
		rowLinearLayout.addView(textViewSSID);
	}

	public LinearLayout getRowLinearLayout() {
		return rowLinearLayout;
	}

	public TextView getTextViewSSID() {
		return textViewSSID;
	}
}
