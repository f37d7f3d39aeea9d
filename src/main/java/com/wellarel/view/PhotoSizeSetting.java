/*
 * Lets the user choose a resolution on the connected recorder. Each row sends an HTTP GET with cmd
 * 2002 and a par value from 0 to 4 to the device at VLCApplication.LastConnectIP. When the XML
 * reply's Status is "0", the choice is saved in LocalConfig and DvrSetting is re-initialised.
 * setBack then hands the size back to the caller as a result code plus a "size" extra and closes
 * the screen. On failure only the progress dialog is hidden and the screen stays open.
 */
package com.wellarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.wellarel.bll.DvrSetting;
import com.wellarel.bluetooth.ble.DVRHttp;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.db.LocalConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import org.apache.http.Header;

public class PhotoSizeSetting extends Activity implements View.OnClickListener {
	/**
	 * Each result code equals the horizontal pixel count of its size, so the caller can switch on
	 * it; e.g. choosing 1280 returns RESULT_1280, which is 1280.
	 */
	public static final int RESULT_640 = 640;
	public static final int RESULT_854 = 854;
	public static final int RESULT_1280 = 1280;
	public static final int RESULT_1920 = 1920;
	public static final int RESULT_1440 = 1440;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_size_setting);
		Init();
	}

	private void Init() {
		ImageView iv_1920 = (ImageView) findViewById(R.id.iv_1920);
		ImageView iv_1280 = (ImageView) findViewById(R.id.iv_1280);
		ImageView iv_854 = (ImageView) findViewById(R.id.iv_854);
		ImageView iv_640 = (ImageView) findViewById(R.id.iv_640);
		ImageView iv_1440 = (ImageView) findViewById(R.id.iv_1440);
		
		LinearLayout ll_1920 = (LinearLayout) findViewById(R.id.ll_1920);
		LinearLayout ll_1280 = (LinearLayout) findViewById(R.id.ll_1280);
		LinearLayout ll_854 = (LinearLayout) findViewById(R.id.ll_854);
		LinearLayout ll_640 = (LinearLayout) findViewById(R.id.ll_640);
		LinearLayout ll_1440 = (LinearLayout) findViewById(R.id.ll_1440);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);

		ll_1920.setOnClickListener(this);
		ll_1280.setOnClickListener(this);
		ll_854.setOnClickListener(this);
		ll_640.setOnClickListener(this);
		ll_1440.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		// Only two stored values get a check mark here: 0 marks 1920 and 1 marks 1280. Any other
		// value leaves the marks as the layout defines them.
		if (DvrSetting.VideoSize == 0) {
			iv_1920.setVisibility(View.VISIBLE);
			iv_1280.setVisibility(View.INVISIBLE);
			iv_854.setVisibility(View.INVISIBLE);
			iv_640.setVisibility(View.INVISIBLE);
			iv_1440.setVisibility(View.INVISIBLE);
		} else if (DvrSetting.VideoSize == 1) {
			iv_1920.setVisibility(View.INVISIBLE);
			iv_1280.setVisibility(View.VISIBLE);
			iv_854.setVisibility(View.INVISIBLE);
			iv_640.setVisibility(View.INVISIBLE);
			iv_1440.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		// Each row maps to the par value in the URL and a size label used when the reply arrives:
		// 1920 is 0, 1280 is 1, 854 is 2, 640 is 3 and 1440 is 4. The same number is what gets
		// saved on success.
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_1920:
			String URL1 = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=0";
			requestData(URL1, "1920");
			break;
		case R.id.ll_1280:
			String URL2 = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=1";
			requestData(URL2, "1280");
			break;
		case R.id.ll_854:
			String URL3 = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=2";
			requestData(URL3, "854");
			break;
		case R.id.ll_640:
			String URL4 = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=3";
			requestData(URL4, "640");
			break;
		case R.id.ll_1440:
			String URL5 = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=4";
			requestData(URL5, "1440");
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the progress dialog, then issues the GET. Both the success and failure callbacks hide
	 * the dialog, so it is cleared however the request ends.
	 */
	private void requestData(String API,final String size) {
		MyDialog2
				.Show(getResources().getString(R.string.is_setting), this, true);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(API, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				MyDialog2.Hide();
				LocalConfig config = new LocalConfig();
				// The body is parsed as XML, and the trimmed text of its Status element must be
				// exactly "0". Any other status leaves the stored setting, the result and the
				// screen untouched.
				if ("0".equals(DVRHttp.PraseXML(responseBody, "Status").getText().trim())) {
					// setBack calls finish(), but that only schedules the close, so the Save and
					// DvrSetting.Init after it still run. The saved value under
					// DVR_SETTING_CMD(2002) is the par sent to the device, stamped with the
					// current time.
					if (size.equals("1920")) {
						setBack("1920");
						config.Save("DVR_SETTING_CMD(2002)", "0", System.currentTimeMillis());
					} else if (size.equals("1280")) {
						setBack("1280");
						config.Save("DVR_SETTING_CMD(2002)", "1", System.currentTimeMillis());
					} else if (size.equals("854")) {
						setBack("854");
						config.Save("DVR_SETTING_CMD(2002)", "2", System.currentTimeMillis());
					} else if (size.equals("640")) {
						setBack("640");
						config.Save("DVR_SETTING_CMD(2002)", "3", System.currentTimeMillis());
					} else if (size.equals("1440")) {
						setBack("1440");
						config.Save("DVR_SETTING_CMD(2002)", "4", System.currentTimeMillis());
					}
					// Runs only after a "0" status and after the save, so DvrSetting is
					// re-initialised once the new value is stored.
					DvrSetting.Init();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable throwable) {
				MyDialog2.Hide();
			}
		});
	}

	/**
	 * Builds the result intent with a readable label under "size"; e.g. "854" gives RESULT_854
	 * with "854*480p". An unrecognised size sets no result but still finishes.
	 */
	private void setBack(String size) {
		if (size.equals("1920")) {
			Intent i = new Intent();
			i.putExtra("size", "1920*1080p");
			setResult(RESULT_1920, i);
		}else if(size.equals("1280")){
			Intent i = new Intent();
			i.putExtra("size", "1280*720p");
			setResult(RESULT_1280, i);
		}else if(size.equals("854")){
			Intent i = new Intent();
			i.putExtra("size", "854*480p");
			setResult(RESULT_854, i);
		}else if(size.equals("640")){
			Intent i = new Intent();
			i.putExtra("size", "640*480p");
			setResult(RESULT_640, i);
		}else if(size.equals("1440")){
			Intent i = new Intent();
			i.putExtra("size", "1440*1080p");
			setResult(RESULT_1440, i);
		}
		finish();
	}

}
