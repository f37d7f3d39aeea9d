/*
 * Shows the help screen: onCreate sets the title, then inflates activity_help into the baseContent
 * container found in the content view that is already set, sized to fill it.
 */
package com.wellarel.view;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;

public class HelpActivity extends BaseActivity {

	LinearLayout helpView;// 帮助界面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.label_help);
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout contentLayout = (LinearLayout) this
				.findViewById(R.id.baseContent);
		helpView = (LinearLayout) View.inflate(this, R.layout.activity_help,
				null);
		contentLayout.addView(helpView);
		helpView.setLayoutParams(paraLayoutParams);
	}
}
