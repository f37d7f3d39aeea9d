/*
 * Lets the user post a video whose file path arrives as the "url" intent extra. A frame of that
 * video is shown as a preview, the spinner picks a category number, and a location lookup fills in
 * latitude and longitude in the background. Tapping publish with a non-empty title opens a loading
 * dialog and sends a multipart POST with the file, title, coordinates and category, using the
 * shared cookie store. The response callbacks close the dialog, and a 200 reply whose JSON "error"
 * is 0 sets RESULT_OK and finishes. The coordinates stay 0.0 if no location fix arrives before
 * publishing.
 */
package com.wellarel.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.lbs.baidu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class PostVideoActivity extends Activity implements View.OnClickListener {
	private LinearLayout ll_back;
	private LinearLayout ll_publish;
	private Spinner sp_spinner;
	private EditText et_title;
	private ImageView iv_picture;
	private ArrayAdapter<String> adapter;
	private String [] communityTypes;
	/**
	 * Category number sent as "tag". It starts at 1, which matches the default spinner position 0,
	 * and the listener maps positions 0 to 4 onto 1 to 5.
	 */
	private int tag = 1;
	/***当前纬度*/
	private double currentLat;
	/***当前经度*/
	private double currentGit;
	/**
	 * A new client is created on each publish, so this is null until the first one; onKeyDown
	 * checks for null before cancelling.
	 */
	private AsyncHttpClient client;
	/**
	 * Created by showLoadingDialog before the request is sent, because both response callbacks
	 * dismiss it.
	 */
	private Dialog dialog;
	/**
	 * The same path feeds both the preview frame and the uploaded file.
	 */
	private String path;
	private Bitmap photo;
	private File post_pic_file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		communityTypes = getResources().getStringArray(R.array.community_type);
		init();	
	}

	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_publish = (LinearLayout) findViewById(R.id.ll_publish);
		ll_back.setOnClickListener(this);
		ll_publish.setOnClickListener(this);
		
		et_title = (EditText) findViewById(R.id.et_title);
		iv_picture = (ImageView) findViewById(R.id.iv_picture);
		sp_spinner = (Spinner) findViewById(R.id.sp_spinner);

		// The path is passed straight into new File(...) in downloadBitmap and below, so callers
		// must supply this extra.
		path = getIntent().getStringExtra("url");
		// downloadBitmap runs twice here: once for the null check and again to get the bitmap that
		// is displayed.
		if (downloadBitmap(path) != null){
			iv_picture.setImageBitmap(downloadBitmap(path));
		}
		// The File is built whether or not the path exists; a missing file only shows up when the
		// upload adds it as a parameter.
		post_pic_file = new File(path);
		// 定义arrayAdapter适配器
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, communityTypes);
		// 下拉菜单的样式
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_spinner.setAdapter(adapter);
		sp_spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		sp_spinner.setVisibility(View.VISIBLE);
		//设置默认选择
		sp_spinner.setSelection(0, true);
		
		loadAddress();
	}

	/**
	 * Returns null when nothing exists at the path, and init then leaves the image view unchanged.
	 * getFrameAtTime() with no argument lets the retriever choose a representative frame.
	 */
	private Bitmap downloadBitmap(String url) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		Bitmap bt = null;
		File file = new File(url);
		if (file.exists()) {
			mmr.setDataSource(file.getAbsolutePath());
			bt = mmr.getFrameAtTime();	//获得视频中的一帧作为预览图
		}
		return bt;
	}

	/**
	 * Positions outside 0 to 4 leave tag at its previous value. Example: choosing position 2 sets
	 * tag to 3.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			switch(position){
			case 0:
				tag = 1;
				break;
			case 1:
				tag = 2;
				break;
			case 2:
				tag = 3;
				break;
			case 3:
				tag = 4;
				break;
			case 4:
				tag = 5;
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_publish:
			// The trimmed title must be non-empty, so a title of only spaces shows the prompt and
			// sends nothing. The untrimmed text is what gets uploaded.
			if (TextUtils.isEmpty(et_title.getText().toString().trim())) {
				Toast.makeText(this, R.string.input_title, Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is created before the request so that the callbacks' dismiss() has a
				// dialog to close.
				showLoadingDialog();
				// 上传数据到服务器
				reqestForInternet();
			}
			break;
		}

	}
	
	/**
	 * The handler receives the location type in msg.what and a BDLocation in msg.obj. Only GPS,
	 * network and offline fixes update the coordinates; other types are ignored. Later fixes
	 * overwrite earlier ones.
	 */
	private void loadAddress() {
		// 开启定位
		baidu bd = new baidu();
		bd.GetLocation(PostVideoActivity.this, 3000, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == BDLocation.TypeGpsLocation || msg.what == BDLocation.TypeNetWorkLocation
								|| msg.what == BDLocation.TypeOffLineLocation) {
							BDLocation local = (BDLocation) msg.obj;
							currentLat = local.getLatitude();
							currentGit = local.getLongitude();
						}
					}
				});
	}
	
	private void reqestForInternet() {
		String api = AppConfig.serverString + "daza_app/php/community/share.php?language=zh_cn&community=1";  
    	client = new AsyncHttpClient();
    	// Reuses the session cookies held in Global, so the server sees the same session as the
    	// rest of the app.
    	BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		RequestParams params = new RequestParams();
		try {
			// The upload is always labelled video/quicktime, whatever the file's actual format.
			params.put("profile", post_pic_file, "video/quicktime");
			params.put("share_text", et_title.getText().toString());
			// gps_x carries latitude and gps_y carries longitude.
			params.put("gps_x", currentLat);
			params.put("gps_y", currentGit);
			params.put("tag", tag);
			
			// Passing this activity as the context ties the request to it, which lets
			// cancelRequests(PostVideoActivity.this, true) find and stop it.
			client.post(this, api, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					dialog.dismiss();
					if (statusCode != 200) {
						Toast.makeText(PostVideoActivity.this,
								R.string.posting_fail, Toast.LENGTH_SHORT)
								.show();
					} else {
						String resultString = new String(responseBody);
						JSONObject object;
						try {
							object = new JSONObject(resultString);
							// A reply without an integer "error", or one that is not JSON, lands
							// in the catch and shows the failure toast.
							if (object.getInt("error") != 0) {
								Toast.makeText(PostVideoActivity.this,
										R.string.posting_fail, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(PostVideoActivity.this,
										R.string.posting_success, Toast.LENGTH_SHORT)
										.show();
								setResult(Activity.RESULT_OK);
								finish();
							}
						} catch (JSONException e) {
							Toast.makeText(PostVideoActivity.this,
									R.string.posting_fail, Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}
						
					}
				}
				
				// Network failures and cancelled requests only close the dialog. No toast is
				// shown, and the activity stays open so the user can retry.
				@Override
                public void onFailure(int statusCode,
                        Header[] headers, byte[] responseBody,
                        Throwable error) {
					dialog.dismiss();
				}
			});
		} catch (FileNotFoundException e) {
			
		}
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * The back key can cancel the dialog but a touch outside cannot. Its cancel button stops this
	 * activity's requests and closes the dialog.
	 */
	private void showLoadingDialog() {
		dialog = new Dialog(this, R.style.dialog);
		// 获取布局填充器
		LayoutInflater inflater = LayoutInflater.from(this);
		// 布局填充器把隐藏的视图实例化，返回View对象
		View view = inflater.inflate(R.layout.loading_post_video, null);
		// 指定自定义对话框视图
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		LinearLayout bt_cancel = (LinearLayout) view.findViewById(R.id.btncancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				client.cancelRequests(PostVideoActivity.this, true);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * On the back key, any request still in flight is cancelled before the default handling
	 * finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (client != null) {
				client.cancelRequests(PostVideoActivity.this, true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
