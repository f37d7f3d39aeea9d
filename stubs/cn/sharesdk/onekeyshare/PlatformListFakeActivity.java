package cn.sharesdk.onekeyshare;

import android.view.View;

import java.util.List;

/** Stand-in for OnekeyShare's platform list (ShareSDK, not served): only its button listener type. */
public class PlatformListFakeActivity {
	public interface OnShareButtonClickListener {
		void onClick(View v, List<Object> platforms);
	}
}
