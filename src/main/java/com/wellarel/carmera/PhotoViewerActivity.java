/*
 * Displays one camera photo and lets the user pan it, pinch-zoom it, step through a list of names
 * and share it. The photo comes either from an HTTP download from the connected device (type 0) or
 * from the local image folder (any other type). onCreate reads the name, type and list extras and
 * chooses the source. loadimage downloads the bytes, writes them to a file through BitmapUtil and
 * shows that file with ImageLoader, while a background thread copies the shared progress value
 * onto the ring. In remote mode the previous and next buttons act only once progress reaches 100.
 * onTouch keeps two matrices so each gesture is measured from the image's position at touch-down.
 */
package com.wellarel.carmera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.onekeyshare.dazhishare;
import com.wellarel.utils.BitmapUtil;
import com.wellarel.view.BaseActivity;
import com.wellarel.widget.RoundProgressBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordevia.vlc.VLCApplication;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;

public class PhotoViewerActivity extends BaseActivity implements View.OnTouchListener {
	/** 没有触点 */
	private static final int NONE = 0;
	/** 一个触点 */
	private static final int DRAG = 1;
	/** 两个触点 */
	private static final int ZOOM = 2;
	/** 动画的矩阵 */
	private Matrix matrix = new Matrix();
	/** 触摸后的矩阵 */
	private Matrix savedMatrix = new Matrix();
	/** 屏幕的宽高 */
	private DisplayMetrics dm;
	/** 分享路径 */
	private String sharePath = "";
	/** 图片名称 */
	private String name, curName;
	/**
	 * One of NONE, DRAG or ZOOM; onTouch sets it on touch-down and pointer-down, and any lifted
	 * finger resets it to NONE.
	 */
	private int mode = NONE;
	/** 两个触点的距离 */
	private float dist = 1f;
	/** 前一个位置 */
	private PointF prev = new PointF();
	/** 中间位置 */
	private PointF mid = new PointF();
	private RoundProgressBar roundProgressBar2;
	private ProgressBar pb_look_pic;
	private RelativeLayout rl_button;
	private Button btn_front_pic, btn_next_pic;
	private ImageView imgView;
	private DisplayImageOptions options;
	/**
	 * 0 selects the remote camera source and any other value selects local files; it stays 0 when
	 * the "type" extra is absent.
	 */
	private int fromType = 0;
	/**
	 * Ordered names for previous and next; the current position is found each time by searching
	 * for name, not stored.
	 */
	private ArrayList<String> nameLists;
	private int index = 0;
	/**
	 * Percentage from 0 to 100; onProgress writes it, and the polling thread and the navigation
	 * buttons read it.
	 */
	private int progress = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any displayImage call, because every load passes the options field it
		// fills.
		initOption();
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		curName = name;
		fromType = intent.getIntExtra("type", fromType);
		nameLists = intent.getStringArrayListExtra("list");

		Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		Title.setText(name);
		RelativeLayout view = (RelativeLayout) View.inflate(this,
				R.layout.activity_carmera_photoview, null);
		// The layout ids looked up below resolve only after the inflated view has been added here.
		BaseContent.addView(view);

		Reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoViewerActivity.this.finish();
			}
		});

		roundProgressBar2 = (RoundProgressBar) this
				.findViewById(R.id.roundProgressBar2);
		pb_look_pic = (ProgressBar) this.findViewById(R.id.pb_look_pic);
		rl_button = (RelativeLayout) this.findViewById(R.id.rl_button);
		btn_front_pic = (Button) this.findViewById(R.id.btn_front_pic);
		btn_next_pic = (Button) this.findViewById(R.id.btn_next_pic);

		LinearLayout shareImageView = (LinearLayout) view
				.findViewById(R.id.photoshare);
		// Clicks go to this activity's onClick, which handles the share, previous and next ids.
		shareImageView.setOnClickListener(PhotoViewerActivity.this);

		imgView = (ImageView) findViewById(R.id.pimg_mult);
		imgView.setOnTouchListener(this);
		dm = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The remote URL joins the last connected IP, the fixed "/CARDV/PHOTO/" folder and the
		// name.
		if (fromType == 0) {
			String path = "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/" + name;
			loadimage(path, name);
		} else {
			// Local files need no download, so the navigation buttons are wired at once and the
			// ring is hidden.
			rl_button.setVisibility(View.VISIBLE);
			roundProgressBar2.setVisibility(View.INVISIBLE);

			btn_front_pic.setOnClickListener(this);
			btn_next_pic.setOnClickListener(this);
			// 本地文件
			sharePath = AppConfig.appCarmeraImagePath + name;
			File file = new File(sharePath);
			// A missing file shows a toast and closes the viewer.
			if (!file.exists()) {
				Toast.makeText(PhotoViewerActivity.this, "图片不存在！",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				imgView.setVisibility(View.VISIBLE);
				// The view shows the file BitmapUtil returns; a null result leaves the view
				// without an image.
				File newfile = BitmapUtil.getBitmapFile(sharePath);
				if (null == newfile) {
				} else {
					String newpath = newfile.getAbsolutePath();
					ImageLoader mImageLoader = ImageLoader.getInstance();
					String url = "file://" + newpath;
					mImageLoader.displayImage(url, imgView, options);
					// The listener is registered on the shared loader after the first display
					// call; it hides pb_look_pic when a load starts and removes it when a load
					// completes.
					mImageLoader
							.setDefaultLoadingListener(new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									pb_look_pic
											.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									pb_look_pic
											.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			}
		}
	}

	/**
	 * Memory and disk caching are off, so every display reads and decodes the file again. RGB_565
	 * uses 2 bytes per pixel instead of 4, IN_SAMPLE_INT downsamples by an integer factor,
	 * pic_error appears for an empty URI or a failed load, and images fade in over 1000 ms.
	 */
	private DisplayImageOptions initOption() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null)
				.showImageForEmptyUri(R.drawable.pic_error)
				.showImageOnFail(R.drawable.pic_error).cacheInMemory(false)
				.cacheOnDisk(false).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.displayer(new FadeInBitmapDisplayer(1000)) // 淡入
				.build();
		return options;
	}

	/**
	 * Resets progress to 0 and shows the ring before the request. The navigation buttons therefore
	 * block again until this download finishes.
	 */
	@SuppressWarnings("deprecation")
	private void loadimage(String url, final String fname) {
		roundProgressBar2.setVisibility(View.VISIBLE);
		progress = 0;
		// Pushes the shared progress value to the ring every 10 ms while the HTTP callbacks update
		// it, until the download completes or the viewer is finishing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (progress < 100 && !isFinishing()) {
					roundProgressBar2
							.setProgress(progress);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		// A new client is created for each download.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only status 200 is treated as success; any other code shows the download-failed
				// toast and finishes.
				if (statusCode == 200) {
					try {
						// The bytes are decoded, written to a file by BitmapUtil and displayed
						// from that file, so the view never shows the in-memory bitmap directly.
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								responseBody, 0, responseBody.length);
						File newfile = BitmapUtil.getBitmapFile(bitmap);
						if (null == newfile) {
						} else {
							String newpath = newfile.getAbsolutePath();
							ImageLoader.getInstance().displayImage(
									"file://" + newpath, imgView, options);
						}
						imgView.setVisibility(View.VISIBLE);
						// Sharing uses the file the downloaded bytes were written to.
						sharePath = null == newfile ? "" : newfile.getAbsolutePath();
					} catch (Exception e) {
						Toast.makeText(PhotoViewerActivity.this,
								R.string.photo_xia_zai_shi_bai,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(PhotoViewerActivity.this,
							R.string.photo_xia_zai_shi_bai, Toast.LENGTH_SHORT).show();
					finish();
				}
				// The ring is hidden after every outcome of the 200 check.
				roundProgressBar2.setVisibility(View.GONE);
			}

			@Override
			public void onProgress(long current, long count) {
				// Comparing the two longs as strings works like current == count; once every byte
				// has arrived, the buttons are shown and wired.
				if (String.valueOf(count).equals(String.valueOf(current))) {
					rl_button.setVisibility(View.VISIBLE);
					btn_front_pic.setOnClickListener(PhotoViewerActivity.this);
					btn_next_pic.setOnClickListener(PhotoViewerActivity.this);
				}
				// For example, 512 of 1024 bytes gives 0.5 × 100 = 50.
				double progress1 = (double) current / (double) count;
				progress1 = progress1 * 100;
				// intValue truncates, so 99.6 becomes 99.
				progress = new Double(progress1).intValue();
				// Values from 97 to 99 snap to 100. This stops the polling loop and unlocks
				// navigation; for example, 990 of 1000 bytes gives 99, which becomes 100.
				if (progress == 99 || progress == 98 || progress == 97) {
					progress = 100;
				}
			}

			// A network failure shows a toast, finishes the activity and hides the ring.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(PhotoViewerActivity.this,
						R.string.photo_xia_zai_shi_bai, Toast.LENGTH_SHORT)
						.show();
				finish();
				roundProgressBar2.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 上一张和下一张
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		int cid = v.getId();
		switch (cid) {
		// Sharing happens only when sharePath is non-empty. The remote path sets it after a
		// successful download; the local path sets it on opening and after each step.
		case R.id.photoshare:
			if (sharePath.length() != 0) {
				dazhishare share = new dazhishare();
				share.showShare(PhotoViewerActivity.this, false, "",
						"http://www.vendor.example", "", sharePath,
						"http://www.vendor.example", sharePath);
			}
			break;
		case R.id.btn_front_pic:
			// In remote mode a step is allowed only at progress 100, meaning the previous download
			// finished; otherwise the user is asked to wait.
			if (fromType == 0) {
				if (progress == 100) {
					// The first-entry check runs before any match, so a match always has i of at
					// least 1 and i - 1 is valid. With [a, b, c] and name b, the match at i = 1
					// loads a.
					for (int i = 0; i < nameLists.size(); i++) {
						if (name.equals(nameLists.get(0))) {
							Toast.makeText(PhotoViewerActivity.this,
									R.string.now_one_photo, Toast.LENGTH_SHORT)
									.show();
							break;
						} else {
							if (name.equals(nameLists.get(i))) {
								loadimage("http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/"
										+ nameLists.get(i - 1), nameLists.get(i - 1));
								Title.setText(nameLists.get(i - 1));
								// name changes only after loadimage starts. loadimage has reset
								// progress to 0, so further clicks wait for the new download.
								name = nameLists.get(i - 1);
								break;
							}
						}
					}
				} else {
					Toast.makeText(PhotoViewerActivity.this,
							R.string.wait_photo_xia_zai_finish,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// The local step reads the neighbour from the image folder through BitmapUtil and
				// displays it without any download.
				roundProgressBar2.setVisibility(View.INVISIBLE);
				for (int i = 0; i < nameLists.size(); i++) {
					if (name.equals(nameLists.get(0))) {
						Toast.makeText(PhotoViewerActivity.this,
								R.string.now_one_photo, Toast.LENGTH_SHORT)
								.show();
						break;
					} else {
						if (name.equals(nameLists.get(i))) {
							imgView.setVisibility(View.VISIBLE);
							File newfile = BitmapUtil
									.getBitmapFile(AppConfig.appCarmeraImagePath
											+ nameLists.get(i - 1));
							if (null == newfile) {
							} else {
								String newpath = newfile.getAbsolutePath();
								ImageLoader mImageLoader = ImageLoader
										.getInstance();
								String url = "file://" + newpath;
								mImageLoader.displayImage(url, imgView,
										options);
							}
							Title.setText(nameLists.get(i - 1));
							name = nameLists.get(i - 1);
							// For sharing, the path is rebuilt from the folder and the new name,
							// not taken from the BitmapUtil file.
							sharePath = AppConfig.appCarmeraImagePath + name;
							break;
						}
					}
				}
			}
			break;
		case R.id.btn_next_pic:
			if (fromType == 0) {
				if (progress == 100) {
					for (int i = 0; i < nameLists.size(); i++) {
						// The last entry is checked before any match, so i + 1 stays inside the
						// list. With [a, b, c] and name b, the match at i = 1 loads c.
						if (name.equals(nameLists.get(nameLists.size() - 1))) {
							Toast.makeText(PhotoViewerActivity.this,
									R.string.last_one_photo_le,
									Toast.LENGTH_SHORT).show();
							break;
						} else {
							if (name.equals(nameLists.get(i))) {
								loadimage("http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/"
										+ nameLists.get(i + 1), nameLists.get(i + 1));
								Title.setText(nameLists.get(i + 1));
								name = nameLists.get(i + 1);
								break;
							}
						}
					}
				} else {
					Toast.makeText(PhotoViewerActivity.this,
							R.string.wait_photo_xia_zai_finish,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				roundProgressBar2.setVisibility(View.INVISIBLE);
				for (int i = 0; i < nameLists.size(); i++) {
					if (name.equals(nameLists.get(nameLists.size() - 1))) {
						Toast.makeText(PhotoViewerActivity.this,
								R.string.last_one_photo_le, Toast.LENGTH_SHORT)
								.show();
						break;
					} else {
						if (name.equals(nameLists.get(i))) {
							imgView.setVisibility(View.VISIBLE);
							File newfile = BitmapUtil
									.getBitmapFile(AppConfig.appCarmeraImagePath
											+ nameLists.get(i + 1));
							if (null == newfile) {
							} else {
								String newpath = newfile.getAbsolutePath();
								ImageLoader mImageLoader = ImageLoader
										.getInstance();
								String url = "file://" + newpath;
								mImageLoader.displayImage(url, imgView,
										options);
							}
							Title.setText(nameLists.get(i + 1));
							name = nameLists.get(i + 1);
							sharePath = AppConfig.appCarmeraImagePath + name;
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}

	}

	public void SureOnClick(View v) {

	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking removes the pointer index so that the second-finger down and up actions match
		// their constants.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The starting matrix and finger position are saved; every move is applied relative to
			// these.
			savedMatrix.set(matrix);
			prev.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// dist is the baseline for the scale ratio. Zoom starts only if the fingers are more
			// than 10 px apart; otherwise the gesture stays in DRAG.
			dist = spacing(event);
			// 如果连续两点距离大于10，则判定为多点模式
			if (spacing(event) > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, and the remaining finger moves nothing until a
			// new touch-down.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Resetting to the saved matrix before translating by the total offset keeps the
				// movements from adding up twice.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - prev.x, event.getY()
						- prev.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				// Distances of 10 px or less are skipped so the ratio never comes from nearly
				// touching fingers. For example, a baseline of 100 and a current distance of 150
				// scale the image by 1.5 around mid.
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float tScale = newDist / dist;
					matrix.postScale(tScale, tScale, mid.x, mid.y);
				}
			}
			// The matrix changes the drawn image only when the ImageView uses the MATRIX scale
			// type.
			imgView.setImageMatrix(matrix);
			break;
		}
		// Returning true keeps the move and up events coming to this listener.
		return true;
	}

	/**
	 * 两点的距离
	 */
	private float spacing(MotionEvent event) {
		// Gives the straight-line distance between pointers 0 and 1, so the event must have at
		// least two pointers; for example, (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 两点的中点
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// Averages the two pointers; for example, (0,0) and (30,40) give (15,20).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 定义ImageViewOnClick类
	 */
	private class ImageViewOnClickListener implements View.OnClickListener {
		private String img_path;
		private Context context;

		public ImageViewOnClickListener(Context context, String img_path) {
			this.img_path = img_path;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// A null path starts no activity.
			if (this.img_path != null) {
				Intent intent = new Intent(context, PhotoViewerActivity.class);
				intent.putExtra("PhotoPath", img_path);
				// The path is passed under the "PhotoPath" extra.
				context.startActivity(intent);
			}
		}
	}
}
