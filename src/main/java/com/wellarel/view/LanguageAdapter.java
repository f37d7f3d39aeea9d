/*
 * Backs a list of LanguageEntity rows. Each row shows getLanaguage() and is checked from the
 * entity's isCurrent flag, not from the list's own choice state.
 */
package com.wellarel.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** Rows of the languages, the current one checked. */
public class LanguageAdapter extends BaseAdapter {
	private Context mContext;
	private List<LanguageEntity> mList;

	public LanguageAdapter(Context context, List<LanguageEntity> list) {
		this.mContext = context;
		this.mList = list;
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
		// Row ids are positions, so an id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list offers one; the cast holds because the platform's
		// single-choice item layout is a CheckedTextView.
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: View.inflate(mContext, android.R.layout.simple_list_item_single_choice, null));
		LanguageEntity entity = mList.get(position);
		row.setText(entity.getLanaguage());
		row.setChecked(entity.isCurrent());
		return row;
	}
}
