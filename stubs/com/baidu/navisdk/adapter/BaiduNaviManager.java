// Stand-in for the Baidu navigation SDK (not the real SDK). Navigation needs Baidu's
// authorisation, a licence check that this build cannot pass and that stays in force: init
// always reports a refused authorisation (onAuthResult with a non-zero status and a message), and
// every route plan fails (onRoutePlanFailed), so no navigation starts. Callbacks run on the main
// thread.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.baidu.navisdk.BNaviModuleManager;

import java.util.List;

public class BaiduNaviManager {
	public interface NaviInitListener {
		void onAuthResult(int status, String msg);

		void initStart();

		void initSuccess();

		void initFailed();
	}

	public interface RoutePlanListener {
		void onJumpToNavigator();

		void onRoutePlanFailed();
	}

	/** The status onAuthResult reports: not 0, the authorisation is refused. */
	public static final int AUTH_REFUSED = 1;
	public static final String AUTH_REFUSED_MSG = "Navigation is not authorised: no valid Baidu navigation licence";

	private static BaiduNaviManager instance;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized BaiduNaviManager getInstance() {
		if (instance == null) {
			instance = new BaiduNaviManager();
		}
		return instance;
	}

	/**
	 * Ignored here; the SDK loads its native libraries from this path.
	 */
	public void setNativeLibraryPath(String path) {
	}

	/** The authorisation is always refused. */
	public void init(Activity activity, String sdcardRoot, String appFolderName, final NaviInitListener listener,
			Object ttsCallback) {
		BNaviModuleManager.setContext(activity.getApplicationContext());
		// Only onAuthResult is called: initStart, initSuccess and initFailed never run here,
		// unlike the SDK, which reports the engine's start and outcome through them.
		handler.post(new Runnable() {
			public void run() {
				listener.onAuthResult(AUTH_REFUSED, AUTH_REFUSED_MSG);
			}
		});
	}

	/** Route planning is refused without authorisation: always fails. */
	public void launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean isGpsNav,
			final RoutePlanListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRoutePlanFailed();
			}
		});
	}
}
