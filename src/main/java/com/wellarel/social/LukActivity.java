/*
 * Lets the user compose a post from pictures, text and the current location, then uploads it as a
 * multipart request. onCreate reads the "tid" and "from" extras, builds the layout, fills the
 * picture grid through loadImageOrVideo and starts a location lookup through loadAddress. Pictures
 * come back through onActivityResult, which appends an entry to selectList and a bitmap to
 * bitmapList together, and the grid adapter draws its cells from bitmapList. The right label calls
 * publish, which checks login, pictures and text, then posts a message to publishHandler. The
 * handler uploads each existing file path in selectList with the text, coordinates and tag, and
 * finishes with RESULT_OK when the JSON "error" field is 0.
 */
package com.wellarel.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.Utils;
import com.wellarel.lbs.PopWindowUtil;
import com.wellarel.lbs.baidu;
import com.wellarel.utils.Util;
import com.wellarel.view.BaseActivity;
import com.wellarel.view.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.vov.vitamio.widget.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "ShowToast" })
public class LukActivity extends BaseActivity {

	// Sent as the "tag" form field; parsed from the "tid" extra in onCreate and left at 0 when
	// that extra is absent.
	int communityTag = 0;
	
	// Chooses the title and hint in onCreate; only "social", "lbs" and "camera" change them, and
	// any other value keeps the layout defaults.
	String comFrom = "";
	
	/** 选择照片的List */
	List<Map<String, Object>> selectList = new ArrayList<Map<String, Object>>();
	/** 条目间的adapter */
	SimpleAdapter adapter;
	/** 当前经纬度 */
	double currentLat, currentGit;

	
	/** 返回图片资源标记 */
	private static final int IMAGE_REQUEST_CODE = 0;
	/** 返回剪切图片标记 */
	private static final int REQUESTCODE_CUTTING = 5;
	/** 发表内容编辑框 */
	EditText artTextView;
	/** 地址显示框 */
	TextView addressTextView;
	/** 定位加载进度条 */
	ProgressBar loadBar;
	/** 加载地址图标 */
	ImageView localImageView;
	
	// Picture-source popup, set up once in onCreate and shown when an add cell is tapped; onClick
	// handles its photo item by opening the image picker.
	private PopWindowUtil pUtil;
	
	// Path of the last bitmap written to a file; each path is also stored in its own selectList
	// entry, so this field only ever holds the most recent one.
	private String urlpath;
	
	// Looked up from the same id as gView; this reference is only used to set the camera photo as
	// the grid background.
	private GridView gridView;

	// Has one element, so loadImageOrVideo adds exactly one add-cell placeholder entry.
	int[] imageArr = new int[] { R.drawable.pluk };
	
	// Bitmaps shown in the grid, in pick order; its size caps picks at 9, gates publish and
	// numbers the cropped files.
	List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	
	
	
	
	GridView gView;
	ImageView addImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		

		
		super.onCreate(savedInstanceState);
		
		
		
		Intent intent = getIntent();
		if (intent.getStringExtra("tid") != null)
		{
			// A "tid" that is not an integer throws NumberFormatException here and stops onCreate.
			communityTag = Integer.parseInt(intent.getStringExtra("tid"));
		}
		
		if (intent.getStringExtra("from") != null)
		{
			comFrom = intent.getStringExtra("from");
		}
		
		
		
		// Inflated without a parent, so explicit layout params are set before it is added to
		// BaseContent.
		LinearLayout lukLayout = (LinearLayout) View.inflate(this,
				R.layout.activity_roadcondition, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lukLayout.setLayoutParams(params);
		gridView = (GridView)lukLayout.findViewById(R.id.gridView1);
		
		// comFrom cannot be null here, since it starts as an empty string and only a non-null
		// extra replaces it.
		if (comFrom.equals("social"))
		{
			Title.setText("\ufffd\ufffd\ufffd\ufffd");
			EditText editText = (EditText) lukLayout.findViewById(R.id.editText1);
			editText.setHint("\ufffd\ufffd\ufffd\ufffd\u0434\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
		}
		else if (comFrom.equals("lbs"))
		{
			Title.setText("\u00b7\ufffd\ufffd");
		}
		else if (comFrom.equals("camera"))
		{
			Title.setText("\ufffd\ufffd\ufffd\ufffd");
			EditText editText = (EditText) lukLayout.findViewById(R.id.editText1);
			editText.setHint("\ufffd\ufffd\ufffd\ufffd\u0434\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
			
			// Camera entry expects the captured bitmap inside a Bundle extra named "data"; without
			// it the grid keeps no background. The bitmap is also the first picked picture.
			Bundle extras = intent.getBundleExtra("data");
			if (extras != null) {
				Bitmap photo = (Bitmap) extras.getParcelable("data");
				Drawable drawable = new BitmapDrawable(null, photo);
				
				
				
				// The saved file path, not the bitmap, is what publish later attaches; the bitmap
				// only feeds the grid.
				urlpath = FileUtil.saveFile(this, "temphead.jpg", photo);

				Uri uri = intent.getData();
				String filepath = Utils.getRealFilePath(this, uri);
				Utils.getimage(filepath);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pimage", R.drawable.pluk);
				map.put("imagepath", urlpath);
				// Added before loadImageOrVideo runs, so this picture stays ahead of the add-cell
				// placeholder and matches bitmapList index 0.
				selectList.add(map);
				bitmapList.add(photo);

				gridView.setBackgroundDrawable(drawable);
			}
		}
		
		BaseContent.addView(lukLayout);

		// The right label acts as the publish button: onClick sends its id to publish.
		RightLabel.setVisibility(View.VISIBLE);
		RightLabel.setText("\ufffd\ufffd\ufffd\ufffd");
		RightLabel.setOnClickListener(this);

		artTextView = (EditText) findViewById(R.id.editText1);
		addressTextView = (TextView) lukLayout.findViewById(R.id.address);
		loadBar = (ProgressBar) lukLayout.findViewById(R.id.progressBar1);
		localImageView = (ImageView) lukLayout.findViewById(R.id.imageView2);
		LinearLayout ll = (LinearLayout) lukLayout.findViewById(R.id.reloadlocal);
		// Tapping the address row shows the progress bar and reruns the lookup; the loadAddress
		// callback hides the bar again.
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBar.setVisibility(View.VISIBLE);
				localImageView.setVisibility(View.GONE);
				addressTextView.setText("\ufffd\ufffd\ufffd\u06bb\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\u03bb\ufffd\ufffd...");
				loadAddress();
			}
		});
		
		gView = (GridView) lukLayout
				.findViewById(R.id.gridView1);
		
		pUtil = new PopWindowUtil(LukActivity.this);
		pUtil.initPopWindow(LukActivity.this);
		// Must run after gView is looked up, because it sets the adapter on gView.
		loadImageOrVideo();
		
		// 查询地理位置
		loadAddress();
		
		
	
	}
	
	
	// The list keeps the camera entry's picture, if any, then gets imageArr.length placeholder
	// entries (one), whose imagepath is empty, and picked images are appended after them.
	void loadImageOrVideo(){
		
		// The copy keeps any camera entry from onCreate, and the adapter is bound to this new
		// list, so every later add goes to the same object the grid reads.
		selectList = new ArrayList<Map<String, Object>>(selectList);

		// 加入图片资源
		for (int i = 0; i < imageArr.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pimage", R.drawable.pluk);
			map.put("imagepath", "");
			selectList.add(map);
		}
		
		


		// GridView中的图片用simpleadapter
		adapter = new MySimpleAdapter(this, selectList,
				R.layout.view_image_list, new String[] { "pimage"},
				new int[] { R.id.pimg_mult });
		
		
		gView.setAdapter(adapter);
		
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// At most 9 pictures are taken; once bitmapList holds 9, taps on the grid do nothing.
				if (bitmapList.size() < 9)
				{
					ImageView imageView = (ImageView) arg1
							.findViewById(R.id.pimg_mult);
					// getView sets this tag on every cell: 1 marks an add cell and 0 a picture, so
					// only add cells open the popup.
					int tag = Integer.parseInt(imageView.getTag().toString());
					if (tag == 1) {
						// 图片选择
						pUtil.showPopWindow(BaseContent);
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker or crop, add nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case 1001:
				// 拍照返回，剪切拍得的图片
				try {
					// The crop input is the static URI kept by PopWindowUtil, not anything in
					// data; a null pointer is only logged.
					startPhotoZoom(PopWindowUtil.imageUri);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;

			// Gallery result: the picked content URI goes to the crop step, and the cropped bitmap
			// arrives later under REQUESTCODE_CUTTING.
			case IMAGE_REQUEST_CODE:

				try {
					startPhotoZoom(data.getData());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				break;
			// Takes the picked file without cropping: the URI is turned into a file path, which is
			// stored for upload, and the loaded bitmap is shown.
			case 88:
				
				Uri uri_b = data.getData();
				String filepath = Utils.getRealFilePath(this, uri_b);
				Bitmap b = Utils.getimage(filepath);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pimage", R.drawable.pluk);
				map.put("imagepath", filepath);
				// Adding to both lists keeps selectList exactly one entry longer than bitmapList,
				// so the grid always ends with one add cell.
				selectList.add(map);
				bitmapList.add(b);
				
				// Redraws the grid so the new picture appears, followed by the add cell.
				adapter.notifyDataSetChanged();
				break;
			case REQUESTCODE_CUTTING:

				// Because startPhotoZoom sets return-data, the cropped picture comes back as a
				// "data" parcelable; without extras nothing is added.
				Bundle extras = data.getExtras();
				if (extras != null) {

					Bitmap photo = (Bitmap) extras.getParcelable("data");

					// The name includes the current picture count, so the third pick is saved as
					// temphead2.jpg and earlier crops are not overwritten.
					urlpath = FileUtil.saveFile(this, "temphead" + bitmapList.size() + ".jpg", photo);

					Map<String, Object> map2 = new HashMap<String, Object>();
					map2.put("pimage", R.drawable.pluk);
					map2.put("imagepath", urlpath);
					selectList.add(map2);
					
					bitmapList.add(photo);

					adapter.notifyDataSetChanged();
					
				}

				break;
			}
		}
	}
	
	/**
	 * 剪切图片
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Requests a square 300 by 300 crop; the result returns to onActivityResult under
		// REQUESTCODE_CUTTING.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪切图片的宽高
		
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// Makes the crop activity put the bitmap itself in the result extras, where the
		// REQUESTCODE_CUTTING case reads it.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUESTCODE_CUTTING);
	}
	
	@Override
	public void onClick(View v) {
		// Handles the publish label and the popup's photo item; every other id goes to
		// BaseActivity.
		switch (v.getId()) {
		case R.id.rightLabel:

			// 发布文章
			publish();
			break;
		case R.id.item_popupwindows_Photo:			
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			// The chosen image returns under IMAGE_REQUEST_CODE and is then sent through the crop
			// step.
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
			pUtil.hidePopWindow();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 发表图片路况
	 */
	void publish() {
		
		
		// 发表文章
		if (Global.global_UserInfo == null) {

			// Without a logged-in user the login screen opens and nothing is posted; publish must
			// be tapped again afterwards.
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);

		} else {
			// 检测图片是否填写
			if (this.bitmapList.size() == 0) {
				// Checks run in order, pictures first and then text, so an empty form only reports
				// the missing picture.
				Toast.makeText(this, "请至少添加一张图片！", Toast.LENGTH_SHORT).show();
				// 检测内容是否填写
			} else if (this.artTextView.getText().toString().length() == 0) {
				Toast.makeText(this, "请填写帖子内容！", Toast.LENGTH_SHORT).show();
			} else {
				// 内容检测无误
				MyDialog2.Show("请稍后，正在发表帖子...",this,true);
				
				// The runnable only sends an empty message; handleMessage ignores its contents and
				// performs the whole upload.
				publishHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						android.os.Message msg = new android.os.Message();
						publishHandler.sendMessage(msg);
					}
				}, 10);
			}
		}
	}
	
	// Builds and sends the upload on any message; exceptions thrown while building the request are
	// only logged.
	Handler publishHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			String api = AppConfig.serverString
					+ "daza_app/php/community/share.php?language=zh_cn&community=0";
			try {
				AsyncHttpClient client = new AsyncHttpClient();
				// 通过cookie访问登录后相关内容
				BasicCookieStore bcs = Global.GetCookies();
				client.setCookieStore(bcs);
				RequestParams params = new RequestParams();
				
				
				// Fields are numbered by list position plus one and added only for paths that
				// exist, so the empty placeholder is skipped and numbers can have gaps: camera
				// picture, placeholder, then one pick gives photo1 and photo3.
				int len = selectList.size();
				for (int i = 0; i < len; i++)
				{
					String _p = selectList.get(i).get("imagepath").toString();
					
					File file = new File(_p); 
					if (file.exists())
					{
						params.put("photo" + (i+1), file,"image/jpeg");
					}
				}

				// 加入文本
				params.put("share_text", artTextView.getText().toString());
				// 经纬度应该为最后确定位置
				params.put("gps_x", Double.valueOf(currentLat));
				// The coordinates come from the latest successful location callback and stay 0.0
				// if there was none.
				params.put("gps_y", Double.valueOf(currentGit));
				params.put("tag", communityTag);
				Util.showPrintMsg("api:" + api);

				Util.showPrintMsg("params:" + params.toString());

				// The response handler runs asynchronously; both outcomes hide the dialog, but
				// only onSuccess shows a toast.
				client.post(api, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						MyDialog2.Hide();
						// A status other than 200 counts as failure even when it reaches
						// onSuccess.
						if (statusCode != 200) {

							Toast.makeText(LukActivity.this, "发表帖子失败！",
									Toast.LENGTH_SHORT).show();
						} else {

							String resultString = new String(responseBody);
							Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04fd\ufffd\ufffd:" + resultString);
							try {
								JSONObject resultJson = new JSONObject(
										resultString);
								// The body must be JSON with an integer "error"; 0 means posted,
								// while any other value or a parse error shows the failure toast.
								int err = resultJson.getInt("error");
								if (err != 0) {
									Toast.makeText(LukActivity.this,
											"发表帖子失败！", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(LukActivity.this,
											"发表帖子成功！", Toast.LENGTH_SHORT).show();
									// 成功后应刷新上一级页面
									LukActivity.this.setResult(RESULT_OK);
									finish();
								}

							} catch (JSONException e) {
								Toast.makeText(LukActivity.this,
										"发表帖子失败！", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A network failure only hides the dialog; the screen stays open so
						// publish can be tapped again.
						MyDialog2.Hide();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	void loadAddress() {
		// GetAddress
		baidu bd = new baidu();
		// Starts a lookup through the location helper; the Handler is created on the calling
		// thread, so its callback can update the views directly.
		bd.GetLocation(this, 3000, new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				loadBar.setVisibility(View.GONE);
				localImageView.setVisibility(View.VISIBLE);
				
				// msg.what holds the location type; only GPS, network and offline fixes count,
				// other codes are shown in brackets in the text, and the old coordinates are kept.
				if (msg.what != BDLocation.TypeGpsLocation
						&& msg.what != BDLocation.TypeNetWorkLocation
						&& msg.what != BDLocation.TypeOffLineLocation) {

					addressTextView.setText("\ufffd\ufffd\u03bb\u02a7\ufffd\u0723\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd[" + String.valueOf(msg.what)
							+ "]\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bb\ufffd\u0221\ufffd\ufffd");
				} else {
					// 经纬度修改
					BDLocation local = (BDLocation) msg.obj;
					// These are the only writes to the coordinates that publish sends.
					currentLat = local.getLatitude();
					currentGit = local.getLongitude();

					Util.showPrintMsg("currentLat=" + currentLat);
					Util.showPrintMsg("currentGit=" + currentGit);

					Address address = local.getAddress();
					addressTextView.setText(address.address);
				}

			}
		});
	}
	
	// Cells are drawn from bitmapList, not from the map's "pimage" value.
	class MySimpleAdapter extends SimpleAdapter{

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled view may come in, so every branch below resets both the image and the
			// tag.
			if (convertView == null) {
				convertView = View.inflate(LukActivity.this, R.layout.view_image_list, null); 
            }  
            ImageView imageView = (ImageView) convertView.findViewById(R.id.pimg_mult);
            
            // Positions below bitmapList.size() show a picked bitmap (tag 0), all later ones the add
            // icon (tag 1). Example: after two picks selectList has 3 entries and bitmapList has 2, so
            // cells 0 and 1 show pictures and cell 2 is the add cell.
            int len = bitmapList.size();
            
            if (len == 0)
            {
            	// No picture picked yet: every cell is an add cell.
            	imageView.setImageResource(R.drawable.pluk);
            	imageView.setTag(1);
            }
            else
            {
            	if (position < len)
            	{
            		imageView.setImageBitmap(bitmapList.get(position));
            		imageView.setTag(0);
            	}
            	else
            	{
            		imageView.setImageResource(R.drawable.pluk);
            		imageView.setTag(1);
            	}
            }
            
            
            return convertView;
		}
	}
}
