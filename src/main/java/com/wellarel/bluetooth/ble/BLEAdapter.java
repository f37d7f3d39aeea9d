/*
 * Binds one BluetoothDevice per row into the platform two-line list layout, reusing recycled rows,
 * and colours the row whose address equals connectingAddress. The position is used as the item id,
 * so ids shift when the list changes.
 */
package com.wellarel.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the scanned BLE devices: name (the address when it has none) over address. The row of
 * the device being connected is highlighted. The list is the caller's, changed by it before
 * notifyDataSetChanged.
 */
public class BLEAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<BluetoothDevice> mList;
	/**
	 * Starts empty so no row matches before setConnectingAddress. Because equals is called on the
	 * device address, null here also clears the highlight.
	 */
	private String connectingAddress = "";

	public BLEAdapter(Context context, ArrayList<BluetoothDevice> list) {
		this.mContext = context;
		this.mList = list;
	}

	/** "" clears the highlight. */
	public void setConnectingAddress(String address) {
		this.connectingAddress = address;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The platform layout holds only the two text views, and they are looked up on every
			// bind.
			convertView = View.inflate(mContext, android.R.layout.simple_list_item_2, null);
		}
		BluetoothDevice device = mList.get(position);
		String name = device.getName();
		((TextView) convertView.findViewById(android.R.id.text1)).setText(name == null ? device.getAddress() : name);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		// Set on every bind, transparent included, so a recycled row does not keep an earlier
		// highlight.
		convertView.setBackgroundColor(device.getAddress().equals(connectingAddress) ? Color.parseColor("#cce4ff")
				: Color.TRANSPARENT);
		return convertView;
	}
}
