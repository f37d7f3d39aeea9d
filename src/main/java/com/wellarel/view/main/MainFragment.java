/*
 * Builds the app's home screen: it inflates the layout, wires the tap targets, starts the banner
 * and news loading, and fetches the location and then the weather. It also listens for Bluetooth
 * LE connection and error broadcasts, and starts the auto-connect service when a device address
 * was saved earlier. A location fix arrives through a Handler and is cached in WeatherLocal.
 * loadWeather then fetches an XML forecast over HTTP and writes it into two TextViews. Connection
 * callbacks swap the right_img icon between its enabled and disabled drawables. The finish
 * listener must be set before onCreateView runs, and the banner setters only after it.
 */
package com.wellarel.view.main;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.alririx.dzgz.R;
import com.wellarel.bll.AD;
import com.wellarel.bll.News;
import com.wellarel.bluetooth.ble.BLEAutoConnectService;
import com.wellarel.bluetooth.ble.BLEUtil;
import com.wellarel.bluetooth.ble.BLEtoothActivity;
import com.wellarel.carmera.CarmeraActivity;
import com.wellarel.core.CycleViewPager;
import com.wellarel.lbs.ActivityLbsLocal;
import com.wellarel.lbs.baidu;
import com.wellarel.utils.SPUtils;
import com.wellarel.utils.Util;
import com.wellarel.view.NewsListActivity;
import com.wellarel.view.ShopActivity;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MainFragment extends Fragment implements
		android.view.View.OnClickListener, BLEUtil.OnConnectionStateReceiverListener,
		BLEUtil.OnErrorConnectStatusListener {
	/**
	 * Location client created only when loadAddress has no cached fix; onDestroy closes it and
	 * clears the reference.
	 */
	private baidu bd;
	/**
	 * Cached location fix; once set, later weather refreshes reuse it and skip a new location
	 * request.
	 */
	private BDLocation WeatherLocal;
	private View view;
	private CycleViewPager cycleViewPager;
	/**
	 * Invoked only inside onCreateView, so a listener set after the view is created is never
	 * called.
	 */
	private OnFragmentViewCreateFinishListener finishListener;
	private BLEUtil bleUtil;
	boolean flag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.view_home, null);
		view.findViewById(R.id.btnnewsmore).setOnClickListener(this);
		view.findViewById(R.id.ImageView04).setVisibility(View.GONE);
		TextView titletext = (TextView) view.findViewById(R.id.maintitle);
		titletext.setText(getResources().getString(R.string.app_name));
		view.findViewById(R.id.right_img).setBackgroundResource(
				R.drawable.bluetooth_disable);
		view.findViewById(R.id.gettqinfo).setOnClickListener(this);
		view.findViewById(R.id.hometopbtnjly).setOnClickListener(this);
		view.findViewById(R.id.hometopbtnluk).setOnClickListener(this);
		view.findViewById(R.id.mainrightlabel).setOnClickListener(this);
		view.findViewById(R.id.right_layout).setOnClickListener(this);
		view.findViewById(R.id.hometopsetting).setOnClickListener(this);
		view.findViewById(R.id.hometopshop).setOnClickListener(this);
		view.findViewById(R.id.hometopsetting).setOnClickListener(this);
		view.findViewById(R.id.hometopsetting).setOnClickListener(this);

		// Starts the spinner and the location or weather request before the banner and news are
		// set up.
		loadAddress();

		// Looked up by id from the fragment manager; the two banner setters below dereference this
		// field, so they need onCreateView to have run first.
		cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(
				R.id.fragment_cycle_viewpager_content);

		AD ad = new AD();
		ad.initialize(getActivity(), cycleViewPager, "");

		getNews();
		// 通知父类执行初始化
		if (finishListener != null) {
			finishListener.onFragmentViewCreateFinish();
		}
		// 蓝牙连接状态监听，状态错误监听，
		// 接受蓝牙状态反馈，
		bleUtil = new BLEUtil();
		// Both receivers are registered against the activity and are removed again in
		// onDestroyView.
		bleUtil.setOnConnectionStateReceiverListener(getActivity(), this);
		bleUtil.setOnErrorConnectStatusListener(getActivity(), this);

		Util.showPrintMsg("autoOpenBT");
		String savedBTAddress = SPUtils.getBTDeviceAddress(getActivity());
		// Auto-connect runs only when an address was saved earlier; a null or empty value skips
		// it.
		if (TextUtils.isEmpty(savedBTAddress)) {
			Util.showPrintMsg("");
		} else {
			autoOpenBT();
		}
		return view;
	}

	/**
	 * Runs the same two checks as the right_layout tap, but reports the outcome through a
	 * broadcast instead of a toast. A device at API 18 (Android 4.3) or lower is turned away.
	 */
	private void autoOpenBT() {
		// 检查手机是否支持蓝牙4.0
		if (!getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Util.showPrintMsg("");
			sendBroadcast(getResources().getString(
					R.string.mobile_not_support_ble));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Util.showPrintMsg("");
			sendBroadcast(getResources().getString(
					R.string.mobile_version_low_43));
		} else {
			VLCApplication.getAppContext().startBleAutoService(false);
			Util.showPrintMsg("");
		}
	}
	
	/**
	 * Sends an intent with the fixed action string and the message under the "hint" extra.
	 */
	private void sendBroadcast(String hint){
		Intent intent = new Intent(
				"com.wellarel.bluetooth.ble.OperateReceiver");
		intent.putExtra("hint", hint);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check is needed because bd exists only if a location request was made.
		if (bd != null) {
			bd.close();
			bd = null;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// getActivity() can already be null here, so the receivers are only unregistered while the
		// fragment is still attached.
		if (bleUtil != null && getActivity() != null) {
			bleUtil.closeConnectionStateReceiver(getActivity());
			bleUtil.closeErrorConnectStatusReceiver(getActivity());
		}
	}

	/**
	 * 视图创建完成
	 */
	public interface OnFragmentViewCreateFinishListener {
		public void onFragmentViewCreateFinish();
	}

	/**
	 * 事件监听
	 */
	public void setOnFragmentViewCreateFinishListener(
			OnFragmentViewCreateFinishListener finishListener) {
		this.finishListener = finishListener;
	}

	/**
	 * Throws if called before onCreateView has assigned cycleViewPager.
	 */
	public void setOnBannerOnTouchListener(View.OnTouchListener onTouchListener) {
		cycleViewPager.setOnTouchListener(onTouchListener);
	}

	public void setOnPageScrollListener(CycleViewPager.OnPageScrollListener pageScrollListener) {
		cycleViewPager.setOnPageScrollListener(pageScrollListener);
	}

	private void getNews() {
		final News news = new News();
		final LinearLayout llview = (LinearLayout) view
				.findViewById(R.id.localservicescontent);
		llview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llview.findViewById(R.id.loadnewsprocess).setVisibility(
						View.VISIBLE);
				llview.findViewById(R.id.loadnewsfail).setVisibility(View.GONE);
				news.LoadNews(getActivity(), llview, false);
			}
		});
		news.LoadNews(getActivity(), llview, false);
	}

	public static final int BLE_CODE = 2;

	private void loadAddress() {
		view.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
		view.findViewById(R.id.textView3).setVisibility(View.GONE);
		// Without a cached fix, a location request is made, and the result comes back on this
		// Handler on the thread that created it.
		if (WeatherLocal == null) {
			bd = new baidu();
			bd.GetLocation(getActivity(), 3000, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// msg.what holds the location type. Only the network, GPS and offline fix
					// types trigger the weather fetch; any other value hides the spinner and
					// leaves the weather text as it was.
					switch (msg.what) {

					case BDLocation.TypeNetWorkLocation:
					case BDLocation.TypeGpsLocation:
					case BDLocation.TypeOffLineLocation: {
						// Cached so that the next tap on gettqinfo skips the location request.
						WeatherLocal = (BDLocation) msg.obj;
						loadWeather();
					}
						break;
					default:
						view.findViewById(R.id.progressBar2).setVisibility(
								View.GONE);
						break;
					}
				}
			});
		} else {
			((TextView) view.findViewById(R.id.textView4)).setText(getResources().getString(R.string.getting_wether_information));
			// With a cached fix, the label first shows the loading text and the weather request
			// goes out right away.
			loadWeather();
		}
	}

	private void loadWeather() {
		// A missing city becomes "", because URLEncoder.encode rejects null. The one-argument form
		// encodes with the platform default charset.
		String city = WeatherLocal.getAddress().city;
		if (city == null)
			city = "";
		String urlString = AppConfig.serverString + "app/php/weather/Weather.php?city="
				+ URLEncoder.encode(city);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The spinner is hidden on every success path, and onFailure hides it too.
				view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
				if (statusCode != 200) {
					((TextView) view.findViewById(R.id.textView4)).setText(view.getResources().getString(R.string.get_weather_fail));
				} else {
					// The body is decoded with the default charset and then re-encoded as UTF-8
					// for the XML reader.
					String result = new String(responseBody);
					if (result.length() > 0) {
						try {
							InputStream in_withcode = new ByteArrayInputStream(
									result.getBytes("UTF-8"));
							SAXReader saxReader = new SAXReader();
							// 不加载外部实体
							saxReader.setEntityResolver(new EntityResolver() {
								@Override
								public InputSource resolveEntity(String publicId,
										String systemId) {
									return new InputSource(new StringReader(""));
								}
							});
							Document document = saxReader.read(in_withcode);
							Element root = document.getRootElement();
							System.out.println("Root: " + root.getName());
							// The code expects the root to hold a Weather child with city,
							// status1, temperature1 and temperature2. Any missing element throws a
							// NullPointerException, which the catch below turns into the failure
							// text.
							root = root.element("Weather");
							Element cityElement = root
									.element("city");
							System.out.println("Root: " + root.getName());
							String city = cityElement.getText();
							String wString = root.element("status1").getText();
							wString = wString + " "
									+ root.element("temperature1").getText();
							wString = wString + "~"
									+ root.element("temperature2").getText();
							// The text is capped at 26 characters. For example, "Sunny 30~20" (11
							// characters) is kept as it is, while anything longer is cut at index
							// 26.
							if (wString.length() > 26)
								wString = wString.substring(0, 26);

							TextView cTextView = (TextView) view
									.findViewById(R.id.textView3);
							cTextView.setText(city);
							cTextView.setVisibility(View.VISIBLE);

							((TextView) view.findViewById(R.id.textView4))
									.setText(wString);
							// Returning here skips the failure text. An empty body or any parse
							// exception falls through to it instead.
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					((TextView) view.findViewById(R.id.textView4)).setText(view.getResources().getString(R.string.get_weather_fail));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Network errors and non-2xx responses end up here and show the same failure text
				// as a parse error.
				view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.textView4)).setText(view.getResources().getString(R.string.get_weather_fail));
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		// This tap checks for BLE support and a high enough Android version, then stops the
		// auto-connect service before opening the Bluetooth screen.
		case R.id.right_layout:
			// 检查手机是否支持蓝牙4.0
			if (!getActivity().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Util.showShortToast(getActivity(),
						getResources().getString(R.string.mobile_not_support_ble));
				break;
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Util.showShortToast(getActivity(),
						getResources().getString(R.string.mobile_version_low_43));
				break;
			}
			VLCApplication.getAppContext().stopBleAutoService();
			intent = new Intent();
			intent.setClass(getActivity(), BLEtoothActivity.class);
			startActivity(intent);
			break;

		// Opens the same Bluetooth screen, but for a result with request code BLE_CODE (2), and
		// leaves the auto-connect service running.
		case R.id.mainrightlabel:
			intent = new Intent();
			intent.setClass(getActivity(), BLEtoothActivity.class);
			startActivityForResult(intent, BLE_CODE);
			break;
		case R.id.gettqinfo:
			loadAddress();
			break;
		case R.id.hometopbtnjly:
			// The camera screen opens only once a DVR address is known; otherwise a hint toast is
			// shown.
			if(VLCApplication.DVR_IP==null){
				Util.showShortToast(getActivity(), getResources().getString(R.string.check_dvr_hint));
				break;
			}
			intent = new Intent();
			intent.setClass(getActivity(), CarmeraActivity.class);
			startActivity(intent);
			
			break;
		case R.id.hometopbtnluk:
			intent = new Intent(getActivity(), ActivityLbsLocal.class);
			startActivity(intent);
			break;

		case R.id.hometopsetting:
			Toast.makeText(getActivity(), R.string.is_developing, Toast.LENGTH_SHORT).show();

			break;
		case R.id.hometopshop:
			intent = new Intent();
			intent.setClass(getActivity(), ShopActivity.class);
			startActivity(intent);
			break;
		case R.id.btnnewsmore:
			intent = new Intent(getActivity(), NewsListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a request to the DVR address with a fixed query and only logs whether it succeeded or
	 * failed.
	 */
	private void connectTest() {
		String url = "http://" + VLCApplication.DVR_IP
				+ "/?custom=1&cmd=3028&par=0";
		Util.showPrintMsg("url=" + url);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Util.showPrintMsg("onSuccess");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Util.showPrintMsg("onFailure");
			}

		});
	}

	// 蓝牙状态反馈，2为连接成功
	@Override
	public void onConnectionStateReceive(int connState, boolean isSameDevice) {
		Util.showPrintMsg("MainFragment onConnectionStateReceive:connState=" + connState 
				+ "&isSameDevice=" + isSameDevice);
		// STATE_CONNECTED (2) turns the icon on. Any other state turns it off and clears the
		// service's hasConnect flag.
		if (connState == BluetoothProfile.STATE_CONNECTED) {
			setBleImgEnable();
		} else {
			view.findViewById(R.id.right_img).setBackgroundResource(
					R.drawable.bluetooth_disable);
			BLEAutoConnectService.hasConnect = false;
		}
	}

	public void setBleImgEnable() {
		Util.showPrintMsg("setBleImgEnable");
		view.findViewById(R.id.right_img).setBackgroundResource(
				R.drawable.bluetooth_eable);
	}

	// 错误状态反馈
	@Override
	public void onErrorConnectStatusReceive(int errorCode, String error,
			String deviceAddress) {
		Util.showPrintMsg("MainFragment onErrorConnectStatusReceive:errorCode="
				+ errorCode + "&error=" + error + "&deviceAddress="
				+ deviceAddress);
		// Only error code 104 resets the icon; every other code is just logged.
		if (104 == errorCode) {
			view.findViewById(R.id.right_img).setBackgroundResource(
					R.drawable.bluetooth_disable);
		}
	}

}
