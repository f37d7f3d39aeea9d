/*
 * Adds the about layout under the base activity's title and shows the version name from the
 * package manager, after the text Ver.
 */
package com.wellarel.view;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alririx.dzgz.R;

/** About the app: its name and version. */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.label_about);
		View view = View.inflate(this, R.layout.activity_about, null);
		BaseContent.addView(view);
		// If the package lookup throws, the trace is printed and the version view keeps the text
		// from the layout.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) view.findViewById(R.id.tv_app_ver)).setText("Ver " + packageInfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
