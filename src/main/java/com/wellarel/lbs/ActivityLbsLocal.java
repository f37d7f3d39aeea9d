package com.wellarel.lbs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNRoutePlanNode.CoordinateType;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.navisdk.adapter.BaiduNaviManager.RoutePlanListener;
import com.alririx.dzgz.R;
import com.wellarel.bll.User;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.social.LukActivity;
import com.wellarel.utils.Util;
import com.wellarel.view.BaseActivity;
import com.wellarel.view.LoginActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

@SuppressLint({ "InflateParams", "HandlerLeak" })
//当前位置
public class ActivityLbsLocal extends BaseActivity {
	// Request code for the publish screen; onActivityResult matches it to clear the map and reload
	// road conditions after a successful return.
	private final int LUK_CODE = 0;

	View loadBar;
	MapView mMapView;
	BaiduMap mBaiduMap;

	// UI相关
	boolean isFirstLoc = true;// 是否首次定位

	LinearLayout topDesAddressLayout;// 顶层目的地地址布局
	LinearLayout bottomTooLayout;// 工具布局层
	AutoCompleteTextView disAdress;

	// Written by both the location listener and the loadAddress handler; read by navigation, the
	// nearby-trajectory button and the address search. It stays null until the first fix arrives.
	BDLocation currentLocation;
	// 定位相关
	LocationClient mLocClient;
	// Together with currentGit, a value of 0.0 is taken by both navigation OK buttons to mean that
	// no fix has been received yet.
	double currentLat;// 当前纬度
	double currentGit;// 当前经度

	// 百度地图
	Poi poi;// 百度地图查询
	// routeplanToNavi splits this text on a comma and reads it as "latitude,longitude", for
	// example "39.9,116.4".
	TextView disJW;//经纬度组合显示
	TextView addressTextView;
	// Its tag picks the mode: "0" means the next press searches for the typed address, and any
	// other tag means the press starts navigation. Cancel sets the tag back to "0".
	Button okButton;//导航按钮
	Button cancelButton;//取消导航

	// 路况
	private List<RoadConditionModel> newRoadList = new ArrayList<RoadConditionModel>();
	// Holds the last parsed road-condition reply; generateMarker does nothing but log while it is
	// null.
	private RoadConditionData mRoadConditionData;// 路况数据
	private DisplayImageOptions options;

	// URL prefix that is prepended to each report's media path before download, and also passed to
	// the picture viewer so it can build full URLs.
	private String prefix;
	private int shareCount;
	// Position in newRoadList of the next image to fetch. It is advanced right after each request
	// is issued, so the callbacks always see the index of the item that comes after the one they
	// handled.
	private int downloadIndex = 0;//下载索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The map SDK is initialized before the layout containing the MapView is inflated,
			// because the map view needs the SDK ready when it is created.
			SDKInitializer.initialize(getApplicationContext());

			View view = View.inflate(this, R.layout.activity_lbs_local, null);
			// BaseContent and Title come from BaseActivity; the screen's layout is placed into the
			// base frame rather than set as the content view.
			BaseContent.addView(view);

			Title.setText(R.string.real_time_traffic);

			// All four toolbar entries route to this activity's onClick, which dispatches on the
			// view id.
			view.findViewById(R.id.lldaohang).setOnClickListener(ActivityLbsLocal.this);// 导航
			view.findViewById(R.id.llpublishluku).setOnClickListener(ActivityLbsLocal.this);// 发布录客
			view.findViewById(R.id.llmetrac).setOnClickListener(ActivityLbsLocal.this);// 我的
			view.findViewById(R.id.llnearbyusertrac).setOnClickListener(ActivityLbsLocal.this);// 他们的

			topDesAddressLayout = (LinearLayout) view.findViewById(R.id.localdisaddress);
			// This uses the activity's findViewById instead of view's, which finds the layout only
			// because view was added to BaseContent on the line above.
			bottomTooLayout = (LinearLayout) findViewById(R.id.lbs_localbottomtool);
			// 地图初始化
			mMapView = (MapView) view.findViewById(R.id.bmapView);
			mMapView.showZoomControls(false);
			mBaiduMap = mMapView.getMap();
			// Starts at zoom 18; the first fix later re-centres the map without changing the zoom.
			MapStatus mMapStatus = new MapStatus.Builder().zoom(18).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);

			// 开启定位图层
			mBaiduMap.setMyLocationEnabled(true);
			// 定位初始化
			mLocClient = new LocationClient(ActivityLbsLocal.this);
			mLocClient.registerLocationListener(new MyLocationListenner());
			LocationClientOption mOption = new LocationClientOption();
			mOption.setLocationMode(LocationMode.Hight_Accuracy);// 精度最高
			mOption.setCoorType("bd09ll");
			// Asks for a fix every 3000 ms, but the listener stops the client after each fix, so
			// in practice each start() yields a single location.
			mOption.setScanSpan(3000);
			mOption.setIsNeedAddress(true);
			mOption.setIsNeedLocationDescribe(true);// 需要位置描述
			mOption.setNeedDeviceDirect(false);
			mOption.setLocationNotify(false);
			mOption.setIgnoreKillProcess(true);
			mOption.SetIgnoreCacheException(false);
			mLocClient.setLocOption(mOption);
			mLocClient.start();
			// Navigation is set up only when external storage is mounted and the app folder exists
			// or was created without an exception.
			if (initDirs()) {
				initNavi();
			}

			// Every marker comes from showImage, which stores its RoadConditionModel under "info".
			// The click therefore always finds a model in the bundle.
			mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
				public boolean onMarkerClick(final Marker marker) {
					Bundle b = marker.getExtraInfo();
					RoadConditionModel currentModel = (RoadConditionModel) b.getSerializable("info");
					System.out.println("setOnMarkerClickListener");
					List<String> data = currentModel.getMediaList();

					// 有图片时跳转查看大图
					if (data != null && data.size() > 0) {
						// The picture viewer gets the model together with prefix, since the media
						// list holds paths relative to that prefix.
						Intent intent = new Intent(ActivityLbsLocal.this, RoadMorePictureActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("model", currentModel);
						bundle.putString("prefix", prefix);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					// Returning true consumes the tap so the map does not apply its default marker
					// handling.
					return true;
				}
			});
		} catch (Exception e) {
			// Any failure during map or location setup is only printed; initOption below still
			// runs.
			e.printStackTrace();
		}
		// 百度图片处理参数
		initOption();
		newRoadList.clear();
	}
	
	
    // Prints a long string in pieces of at most count characters. For example, a length of 25 with
    // count 10 prints characters 0–9, then recurses on the remaining 15, which prints 10–19 and
    // finally 20–24.
    public static void showLogCompletion(String str,int count){  
        if(str.length() > count){  
            // 先输出前count个字符，剩余部分继续分段输出  
            String result = str.substring(0,count);  
            System.out.println(result);  
            if(str.length() - count > count){  
                showLogCompletion(str.substring(count,str.length()), count);  
            }else{  
                System.out.println(str.substring(count,str.length()));  
            }  
        }else{  
            System.out.println(str);  
        }  
    }  

	// Renders a view that was never attached to a window into a bitmap. With no parent it has no
	// size, so it is measured UNSPECIFIED to get its natural size and laid out at the origin
	// before the drawing cache is built.
	private Bitmap getViewBitmap(View addViewContent) {
		addViewContent.setDrawingCacheEnabled(true);
		addViewContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(), addViewContent.getMeasuredHeight());
		addViewContent.buildDrawingCache();
		Bitmap cacheBitmap = addViewContent.getDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		return bitmap;
	}

	// Turns the parsed reply into the download queue. It reverses the server list in place, keeps
	// reports whose media path ends in an image extension and whose media list is non-empty, then
	// starts the one-at-a-time download chain at index 0.
	private void generateMarker() {
		if (mRoadConditionData == null) {// mRoadConditionData
			Util.showPrintMsg("mRoadConditionData==null");
		} else {
			List<RoadConditionModel> list = mRoadConditionData.getData();
			if (list != null && !list.isEmpty()) {
				newRoadList.clear();
				// 路况数据
				prefix = mRoadConditionData.getImage_path();

				// The reversal changes both the order of downloads and the order in which markers
				// are added.
				Collections.reverse(list);// list数据反转

				System.out.println("prefix:" + prefix);
				
				
				//过滤media_list元素为0或者media为非图片格式
				String filter = ".+(.JPEG|.jpeg|.JPG|.jpg|.GIF|.gif|.BMP|.bmp|.PNG|.png)$";  
		        Pattern pattern = Pattern.compile(filter);  
				
				for (RoadConditionModel model : list) {
			        // 符合条件加入新列表
					if(model.getMedia()!=null&&pattern.matcher(model.getMedia()).matches()){
						List<String> medias = model.getMediaList();
						if (medias != null && !medias.isEmpty()) {
							newRoadList.add(model);
						}
					}
				}
				
				for(RoadConditionModel m:newRoadList){
					System.out.println("RoadConditionModel.tostring:"+m.toString());
				}

				// 默认加载第一项
				downloadIndex=0;
				// Fetches item 0 and moves the index to 1; each download callback then fetches the
				// item at downloadIndex until the index reaches the list size.
				downLoadImage(downloadIndex);
				downloadIndex += 1;
			} else {
				Util.showPrintMsg("List<RoadConditionModel> list==null");
			}
		}
	}

	// Downloads only the first media entry of the report at index. Callers keep index below the
	// list size: generateMarker passes 0, and the callbacks check downloadIndex against the size
	// first.
	private void downLoadImage(final int index) {
		if (newRoadList != null && !newRoadList.isEmpty()) {
			List<String> medias = newRoadList.get(index).getMediaList();
			toDownLoad(prefix + medias.get(0), newRoadList.get(index));
		}
	}

	// 图片显示参数
	private DisplayImageOptions initOption() {
		// Loader options: a placeholder drawable while loading, for empty URIs and on failure;
		// disk caching only; RGB_565 to halve memory per pixel.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.wellarel)
				.showImageForEmptyUri(R.drawable.wellarel).showImageOnFail(R.drawable.wellarel).cacheInMemory(false)
				.cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
		return options;
	}

	// Each call uses a fresh User that carries the model alongside the request, so onSuccess reads
	// back the model belonging to this particular download. For three items: 0 is fetched (index
	// 1), its callback fetches 1 (index 2), then 2 (index 3), and the last callback sees 3 >= 3
	// and stops.
	private void toDownLoad(String picUrl, final RoadConditionModel model) {
		final User user = new User();
		user.downloadFile2(1, picUrl, "", new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();

				// A failed download still advances the chain, so one bad image does not stop the
				// remaining markers from loading.
				if(newRoadList!=null&&downloadIndex>=newRoadList.size()){
					Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}else{
					downLoadImage(downloadIndex);
					downloadIndex += 1;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				int lenght = responseBody.length;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of the width and height, which is 1/16
				// of the pixels; that is enough for a small marker thumbnail.
				options.inSampleSize = 4;
				Bitmap b = BitmapFactory.decodeByteArray(responseBody, 0, lenght,options);
				RoadConditionModel m = user.getModel();
				showImage(m, b);
				// Same stop-or-continue step as in onFailure, so the next download starts only
				// after this one has finished.
				if(newRoadList!=null&&downloadIndex>=newRoadList.size()){
					Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}else{
					downLoadImage(downloadIndex);
					downloadIndex += 1;
				}

			}
		}, model);
	}

	// Builds a marker from a report: its coordinates come from gps_x as latitude and gps_y as
	// longitude. The icon is a rendered layout showing the thumbnail and the number of media
	// items.
	private void showImage(RoadConditionModel model, Bitmap bmp) {
		LatLng ll = new LatLng(Double.parseDouble(model.getGps_x()), Double.parseDouble(model.getGps_y()));

		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_marker_layout, null);
		ImageView image = (ImageView) view.findViewById(R.id.imageview);
		TextView num = (TextView) view.findViewById(R.id.num);
		image.setImageBitmap(bmp);

		List<String> list = model.getMediaList();
		// The count badge becomes visible only when the report has a media list; otherwise it
		// keeps the layout's default visibility.
		if (list != null) {
			num.setVisibility(View.VISIBLE);
			num.setText(list.size() + "");
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("info", model);

		// The marker icon is a bitmap of the inflated layout, because map markers take images
		// rather than views.
		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(getViewBitmap(view));

		// The bundle attached here is what the marker click listener in onCreate reads back under
		// "info".
		OverlayOptions oo = new MarkerOptions().position(ll).icon(markerIcon).zIndex(9).draggable(true)
				.extraInfo(bundle);
		mBaiduMap.addOverlay(oo);
	}

	// Cases that return handle the click fully. Cases that break, and ids not listed, fall through
	// to BaseActivity's onClick.
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// Clearing isFirstLoc keeps the next fix from re-centring the map; restarting the client
		// requests one more fix, since the listener stops it after each one.
		case R.id.button1:
			isFirstLoc = false;
			mLocClient.start();
			return;
		// This id exists only in the navigation layout, so loadBar and addressTextView have
		// already been assigned by showTopWindow or showDaoHangWindow.
		case R.id.currentaddress:
			addressTextView.setText("");
			loadBar.setVisibility(View.VISIBLE);
			loadAddress(loadBar, addressTextView);
			break;
		case R.id.lldaohang:// 导航
			// currentLocation may still be null here if no fix has arrived.
			intent.putExtra("currentLocation", currentLocation);
			intent.setClass(ActivityLbsLocal.this, AddressSelectActivity.class);
			startActivity(intent);
			return;
		case R.id.llmetrac://我的
			// 我的轨迹
			intent.setClass(ActivityLbsLocal.this, TrajectoryActivity.class);
			intent.putExtra("isMyTrajectory", true);
			startActivity(intent);
			break;
		case R.id.llnearbyusertrac:
			// Nearby users' tracks need the current coordinates, so without a fix the screen is
			// not opened.
			if (currentLocation == null) {
				Toast.makeText(ActivityLbsLocal.this, "未获得当前位置信息！", Toast.LENGTH_SHORT).show();
				return;
			}
			intent.setClass(ActivityLbsLocal.this, TrajectoryActivity.class);
			intent.putExtra("isMyTrajectory", false);
			intent.putExtra("gps_x", currentLocation.getLatitude());
			intent.putExtra("gps_y", currentLocation.getLongitude());
			startActivity(intent);
			break;
		case R.id.llpublishluku:// 发布录客
			// Without a logged-in user the login screen opens instead. Both paths use LUK_CODE, so
			// any RESULT_OK return refreshes the map.
			if (Global.global_UserInfo == null) {
				intent.setClass(ActivityLbsLocal.this, LoginActivity.class);
			} else {
				intent.setClass(ActivityLbsLocal.this, LukActivity.class);
				intent.putExtra("from", "lbs");// 表示录客界面
			}
			startActivityForResult(intent, LUK_CODE);
			return;
		case R.id.button3:
			if (Global.global_UserInfo == null) {
				intent.setClass(ActivityLbsLocal.this, LoginActivity.class);
			} else {
				intent.setClass(ActivityLbsLocal.this, TraRecordsActivity.class);
			}
			startActivity(intent);
			return;
		}
		super.onClick(v);

	}

	// Replaces the top panel with a fresh navigation layout and hides the bottom toolbar. It also
	// reassigns the shared fields disAdress, disJW, loadBar, addressTextView, okButton and
	// cancelButton to the new views.
	private void showTopWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.view_lbs_navigation, null);

		topDesAddressLayout.removeAllViews();
		topDesAddressLayout.addView(view);

		topDesAddressLayout.setVisibility(View.VISIBLE);
		bottomTooLayout.setVisibility(View.GONE);

		disAdress = (AutoCompleteTextView) view.findViewById(R.id.editText1);
		disJW = (TextView) view.findViewById(R.id.textView3);
		view.findViewById(R.id.currentaddress).setOnClickListener(ActivityLbsLocal.this);// 当前位置

		// 地址查询
		loadBar = view.findViewById(R.id.progressBar1);
		addressTextView = (TextView) view.findViewById(R.id.textView1);
		// disAdress is assigned before this call because the handler builds the Poi helper around
		// it once an address is resolved.
		loadAddress(loadBar, addressTextView);
		
		okButton = (Button) view.findViewById(R.id.ok);
		cancelButton = (Button) view.findViewById(R.id.cancel);
		// In search mode, cancel closes the panel. After a search has switched okButton to
		// navigate mode, cancel only returns it to search mode. Overlays are cleared in both
		// cases.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(okButton.getTag().toString().equals("0")){
					topDesAddressLayout.setVisibility(View.GONE);
					bottomTooLayout.setVisibility(View.VISIBLE);
				}else{
					//重置okButton
					okButton.setTag("0");
					okButton.setText("\ufffd\ufffd\ufffd\ufffd");
				}
				
				mBaiduMap.clear();
			}
		});
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 查找地址经纬度
				if(v.getTag().toString().equals("0")){
					// The search runs only once loadAddress has created poi, which needs a fix
					// with a non-empty address; poi receives okButton and disJW.
					MyDialog2.Show("请稍后，正在查找...", ActivityLbsLocal.this, true);
					if (poi != null) {
						poi.searchButtonProcess(okButton, currentLocation.getCity(), disJW);
					}
				}else{//开始自动导航
					// A longitude or latitude of exactly 0.0 is read as "no fix yet".
					if (currentGit == 0.0 || currentLat == 0.0) {
						Toast.makeText(ActivityLbsLocal.this, "未获得当前位置信息，无法导航！", Toast.LENGTH_SHORT).show();
						return;
					}

					// Navigation starts only while authinfo is empty, that is, while the navigator
					// has not reported an auth failure.
					if (authinfo.length() == 0) {
						String address = disAdress.getText().toString().trim();//必须填入目的地信息
						if (address.length() == 0) {
							Toast.makeText(ActivityLbsLocal.this, "请输入有效的目的地地址！", Toast.LENGTH_SHORT).show();
						} else {
							// Clears earlier markers and search results so they do not stay under
							// the route.
							mBaiduMap.clear();//清除之前的覆盖物
							MyDialog2.Show("请稍后，正在加载 导航地图...", ActivityLbsLocal.this, true);
							routeplanToNavi();//驾车路线规划
						}
					}
				}
			}
		});
	}

	// Each resume hides any progress dialog and resets the panel to the bottom toolbar, so
	// returning from navigation or a failed route plan shows the toolbar again.
	@Override
	protected void onResume() {
		MyDialog2.Hide();
		topDesAddressLayout.setVisibility(View.GONE);
		bottomTooLayout.setVisibility(View.VISIBLE);
		super.onResume();
		if (mMapView != null)
			mMapView.onResume();
	}

	// A dialog version of the navigation panel. The navigation layout is added inside the dialog's
	// content area, and its views are then looked up through the dialog root. Its ok and cancel
	// buttons are local, so they do not touch the okButton tag mode.
	void showDaoHangWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.view_dialog2, null);
		View nView = LayoutInflater.from(this).inflate(R.layout.view_lbs_navigation, null);

		final Dialog dialog = new Dialog(ActivityLbsLocal.this, R.style.dialog);
		dialog.setContentView(view);

		TextView tView = (TextView) view.findViewById(R.id.tvdialogtitle);
		LinearLayout tcontentLayout = (LinearLayout) view.findViewById(R.id.dialogcontent);
		tcontentLayout.addView(nView);

		// The lookup goes through the outer view and still finds the navigation fields, because
		// nView was added to tcontentLayout above.
		disAdress = (AutoCompleteTextView) view.findViewById(R.id.editText1);
		view.findViewById(R.id.currentaddress).setOnClickListener(ActivityLbsLocal.this);// 当前位置

		// 地址查询
		loadBar = view.findViewById(R.id.progressBar1);
		addressTextView = (TextView) view.findViewById(R.id.textView1);
		loadAddress(loadBar, addressTextView);

		Button okButton = (Button) view.findViewById(R.id.ok);
		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentGit == 0.0 || currentLat == 0.0) {
					Toast.makeText(ActivityLbsLocal.this, "未获得当前位置信息，无法导航！", Toast.LENGTH_SHORT).show();
				} else {
					// When authinfo holds an auth failure message, the dialog is dismissed without
					// planning a route.
					if (authinfo.length() == 0) {
						String address = disAdress.getText().toString().trim();
						if (address.length() == 0) {
							Toast.makeText(ActivityLbsLocal.this, "请输入有效的目的地地址！", Toast.LENGTH_SHORT).show();
							return;
						} else {
							routeplanToNavi();
						}
					}
					dialog.dismiss();
				}
			}
		});

		tView.setText("");

		dialog.show();
	}

	// Plans a driving route from the current fix to the destination held in disJW, with both nodes
	// labelled with the current address. The navigator's callback then opens the guide screen.
	private void routeplanToNavi() {
		LocationClient.getBDLocationInCoorType(currentLocation, "");

		BDLocation mcBdLocation = currentLocation;
		double l = mcBdLocation.getLatitude();
		double g = mcBdLocation.getLongitude();
		String address = mcBdLocation.getAddress().address;
		
		//获取目的地信息
		String disJWD=disJW.getText().toString();
		// Given "39.9,116.4", dl is 39.9 and dg is 116.4. The node constructor takes longitude
		// first, so eNode gets (116.4, 39.9), in the same order as sNode's (g, l).
		String []arrStrings=disJWD.split(",");
		double dl = Double.parseDouble(arrStrings[0]);
		double dg = Double.parseDouble(arrStrings[1]);
		
		BNRoutePlanNode sNode = new BNRoutePlanNode(g, l, address, null, CoordinateType.GCJ02);
		BNRoutePlanNode eNode = new BNRoutePlanNode(dg, dl, address, null, CoordinateType.GCJ02);
		
		if (sNode != null && eNode != null) {
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(sNode);
			list.add(eNode);
			BaiduNaviManager bnm = BaiduNaviManager.getInstance();
			// The listener keeps the start node, which onJumpToNavigator hands to the guide
			// screen.
			bnm.launchNavigator(this, list, 1, true, new DemoRoutePlanListener(sNode));
		}
	}

	// Initializes the navigator, with its native libraries and data under the storage root. A
	// non-zero auth status stores the message in authinfo and shows it through runOnUiThread,
	// since the callback may not run on the UI thread.
	private void initNavi() {
		authinfo = "";
		BaiduNaviManager.getInstance().setNativeLibraryPath(mSDCardPath + "/BaiduNaviSDK_SO");
		BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME,
				new BaiduNaviManager.NaviInitListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						if (0 != status) {
							authinfo = "" + msg;
							ActivityLbsLocal.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ActivityLbsLocal.this, authinfo, Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					public void initSuccess() {

					}

					public void initStart() {

					}

					public void initFailed() {
						Toast.makeText(ActivityLbsLocal.this, "", Toast.LENGTH_SHORT).show();
					}
				}, null /* mTTSCallback */);
	}

	// Empty while navigation is usable; the navigator's auth callback fills it with the failure
	// message, and that blocks both navigation OK handlers.
	String authinfo = "";
	// Folder name created under the storage root by initDirs and passed to the navigator's init.
	String APP_FOLDER_NAME = "dazhichelian";

	public class DemoRoutePlanListener implements RoutePlanListener {

		private BNRoutePlanNode mBNRoutePlanNode = null;

		public DemoRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
		}

		@Override
		public void onJumpToNavigator() {
			Intent intent = new Intent(ActivityLbsLocal.this, BNGuideActivity.class);
			Bundle bundle = new Bundle();
			// The start node travels to the guide screen under ROUTE_PLAN_NODE.
			bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@Override
		public void onRoutePlanFailed() {
			// Hides the "loading navigation map" dialog shown before routeplanToNavi and brings
			// back the toolbar.
			MyDialog2.Hide();
			bottomTooLayout.setVisibility(View.VISIBLE);
			Toast.makeText(ActivityLbsLocal.this, "", Toast.LENGTH_SHORT).show();
		}

	}

	// Bundle key for the route start node handed to the guide screen.
	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	// Storage root path, set by initDirs. It stays empty until then, and initNavi runs only after
	// initDirs succeeds.
	String mSDCardPath = "";

	// Returns false when external storage is not mounted or when creating the app folder throws.
	private boolean initDirs() {
		mSDCardPath = getSdcardDir();
		if (mSDCardPath == null) {
			return false;
		}
		File f = new File(mSDCardPath, APP_FOLDER_NAME);
		if (!f.exists()) {
			try {
				f.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	// Returns null unless external storage is mounted.
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	// Requests a fix through the baidu helper; the handler receives the location type in msg.what
	// and the BDLocation in msg.obj. A GPS, network or offline fix updates the shared location
	// fields, and a resolved address also creates the Poi search helper for the current city.
	void loadAddress(final View loadBar, final TextView addressTextView) {
		// 当前位置信息
		baidu bd = new baidu();
		bd.GetLocation(ActivityLbsLocal.this, 3000, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loadBar.setVisibility(View.GONE);
				if (msg.what == BDLocation.TypeGpsLocation || msg.what == BDLocation.TypeNetWorkLocation || msg.what == BDLocation.TypeOffLineLocation) {// 定位成功
					BDLocation local = (BDLocation) msg.obj;
					currentLocation = local;
					currentLat = local.getLatitude();
					currentGit = local.getLongitude();

					Address address = local.getAddress();
					if (address != null && address.address != null && address.address.length() != 0) {

						addressTextView.setText(address.address);
						// 百度地图处理
						poi = new Poi(ActivityLbsLocal.this, mBaiduMap, disAdress, currentLocation.getCity());
					} else {// 没有有效地址
						addressTextView.setText("");
					}
				} else {
					// For any other location type, the numeric type code is shown in place of an
					// address.
					addressTextView.setText("" + String.valueOf(msg.what) + "");
				}
			}
		});
	}

	// 更新路况信息
	private AsyncHttpResponseHandler ahandler_RoadCondition = new AsyncHttpResponseHandler() {
		// A failed road-condition request only hides the progress dialog; markers already on the
		// map stay.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			error.printStackTrace();
			MyDialog2.Hide();
		}

		@Override
		public void onSuccess(int statsCode, Header[] headers, byte[] responseBody) {
			MyDialog2.Hide();
			// Only HTTP 200 is parsed; any other status leaves the previous data and markers as
			// they are.
			if (statsCode == HttpStatus.SC_OK) {
				String result = new String(responseBody);
				// 显示路况地图详细信息
				Util.showPrintMsg("" + result);
				mRoadConditionData = new RoadConditionData().parseJson(result);
				generateMarker();
			}
		}

	};

	// Asks for road conditions around the current coordinates, sending the saved cookies. It is
	// called after a fix with an address and after a successful return from the publish screen.
	private void getRoadCondition() {
		LocalHelper helper = new LocalHelper();
		helper.GetRoadCondition(ahandler_RoadCondition, Global.GetCookies(), currentLat, currentGit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// After a successful publish, the old markers are cleared before the refreshed reports
			// add new ones.
			case LUK_CODE:
				// 清从上一次的所有覆盖物
				mBaiduMap.clear();
				// 上传成功之后
				getRoadCondition();// 刷新层
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// Stopping on every callback makes each start() give one fix; button1 restarts the
			// client for another.
			mLocClient.stop();

			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null) {
				// mMapView is null after onDestroy, so late fixes are ignored there.
				return;
			}
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(location.getDerect()).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			mBaiduMap.setMyLocationData(locData);

			// Only the first fix re-centres the map, so later fixes do not pull the view away from
			// where the user has panned.
			if (isFirstLoc) {
				isFirstLoc = false;

				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
			currentLocation = location;
			currentLat = location.getLatitude();// 纬度
			currentGit = location.getLongitude();// 经度

			// 判断地址是否有效
			Address address = location.getAddress();
			// 定位成功
			if (address != null && address.address != null && address.address.length() != 0) {
				// 加载路况
				getRoadCondition();
			}
		}

		/**
		 * Left empty; POI callbacks are not used here.
		 */
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出时销毁定位
		if (mLocClient != null) {
			mLocClient.stop();
			// Nulled so nothing reuses a stopped client after destruction.
			mLocClient = null;
		}
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		if (mMapView != null) {
			mMapView.onDestroy();
			// Nulled so the location listener's null check drops any fix that arrives after the
			// map is destroyed.
			mMapView = null;
		}
		
	}

	@Override
	protected void onPause() {
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		if (mMapView != null)
			mMapView.onPause();
		// The map view is paused before the activity itself, matching the map SDK's lifecycle
		// handling.
		super.onPause();
	}

}
