/*
 * Publishes a community share. It shows the image stored at SystemTools.HEAD_PATH, takes a title
 * and a category from a spinner, and keeps the latest location reported by the baidu helper.
 * Publishing uploads the image, text, coordinates and category tag as a multipart POST with the
 * cookies from Global. A JSON error of 0 sets RESULT_OK and closes the screen. Leaving by back or
 * by destruction posts a ShareCommunityOverEvent on the default EventBus, and destruction also
 * stops location updates.
 */
package com.wellarel.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.wellarel.carmera.ShareCommunityOverEvent;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.lbs.baidu;
import com.wellarel.utils.SystemTools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends Activity implements View.OnClickListener {

	private File post_pic_file;

	private LinearLayout ll_back;

	private LinearLayout ll_publish;

	private ImageView iv_picture;

	private EditText et_title;

	/**
	 * Decoded once in init only for display; the upload sends post_pic_file, read from the same
	 * path, rather than this bitmap.
	 */
	private Bitmap photo;

	private baidu bd;

	/**
	 * Latest coordinates from the location handler, sent as gps_x and gps_y. They stay 0.0 until a
	 * first GPS, network or offline fix arrives.
	 */
	private double currentLat;
	private double currentGit;

	private ArrayAdapter<String> adapter;

	private Spinner sp_spinner;

	/**
	 * Category sent with the post, equal to the spinner position plus one. It starts at 1 to match
	 * the default first item.
	 */
	private int tag = 1;

	private String[] communityTypes;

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

		photo = BitmapFactory.decodeFile(SystemTools.HEAD_PATH);
		post_pic_file = new File(SystemTools.HEAD_PATH);

		iv_picture.setImageBitmap(photo);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, communityTypes);

		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		sp_spinner.setAdapter(adapter);

		// 添加Spinner事件监听
		sp_spinner.setOnItemSelectedListener(new SpinnerSelectedListener());

		// 设置默认值
		sp_spinner.setVisibility(View.VISIBLE);
		// tag already starts at 1, matching this default selection, so the post carries a category
		// even if the listener has not fired yet.
		sp_spinner.setSelection(0, true);

		// Location updates start as soon as the screen is built, so a fix has time to arrive
		// before the user publishes.
		loadAddress();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_publish:
			// A title made only of whitespace is rejected here. The progress dialog shown for a
			// valid title is hidden by the request's success and failure callbacks.
			if (TextUtils.isEmpty(et_title.getText().toString().trim())) {
				Toast.makeText(PostActivity.this, R.string.input_title, Toast.LENGTH_SHORT).show();
			} else {
				MyDialog2.Show(getResources().getString(R.string.is_posting), this, false);
				reqestForInternet();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获得后台定位信息
	 */
	void loadAddress() {
		bd = new baidu();
		// 开始定位,3000毫秒更新一次
		bd.GetLocation(this, 3000, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BDLocation.TypeGpsLocation:
				case BDLocation.TypeNetWorkLocation:
				case BDLocation.TypeOffLineLocation:
					BDLocation loc = (BDLocation) msg.obj;
					// 保存好当前位置
					currentLat = loc.getLatitude();
					currentGit = loc.getLongitude();
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * 提交信息
	 */
	private void reqestForInternet() {
		String requestString = AppConfig.serverString + "daza_app/php/community/share.php?language=zh_cn&community=1";
		AsyncHttpClient client = new AsyncHttpClient();
		
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);

		RequestParams params = new RequestParams();
		
		try {
			// The image is sent as a file part typed image/jpeg. put with a File declares
			// FileNotFoundException, which is why the whole request sits inside the try.
			params.put("profile", post_pic_file, "image/jpeg");
			params.put("share_text", et_title.getText().toString());
			params.put("gps_x", currentLat);
			params.put("gps_y", currentGit);
			params.put("tag", tag);

			client.post(requestString, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					MyDialog2.Hide();

					// Any 2xx status reaches onSuccess, so the code requires exactly 200 before
					// reading the body.
					if (statusCode != 200) {
						Toast.makeText(PostActivity.this, R.string.posting_fail, Toast.LENGTH_SHORT).show();
					} else {
						String resultString = new String(responseBody);
						try {
							JSONObject resultJson = new JSONObject(resultString);
							// Success needs an integer error field equal to 0. A non-zero value
							// shows the failure toast, and so does a missing or non-numeric field,
							// which throws JSONException.
							int error = resultJson.getInt("error");
							if (error != 0) {
								Toast.makeText(PostActivity.this, R.string.posting_fail, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(PostActivity.this, R.string.posting_success, Toast.LENGTH_SHORT).show();
								// RESULT_OK tells the caller that the share was published.
								setResult(Activity.RESULT_OK);
								finish();
							}
						} catch (JSONException e) {
							Toast.makeText(PostActivity.this, R.string.posting_fail, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
					MyDialog2.Hide();
				}
			});
		} catch (FileNotFoundException e) {
		}

	}

	/**
	 * Fires the end-of-share event before the default back handling closes the screen. onDestroy
	 * fires it again, so subscribers can receive it twice.
	 */
	@Override
	public void onBackPressed() {
		closeShareCommunicateOver();
		super.onBackPressed();
	}

	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The location helper is closed and cleared here so updates stop once the screen is gone.
		closeShareCommunicateOver();
		if (bd != null) {
			bd.close();
			bd = null;
		}
		System.gc();
		super.onDestroy();
	}

	private void closeShareCommunicateOver() {
		EventBus.getDefault().post(new ShareCommunityOverEvent());
	}

	/**
	 * Maps spinner positions 0–4 to tag values 1–5. Any other position leaves the previous tag
	 * unchanged.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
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

}
