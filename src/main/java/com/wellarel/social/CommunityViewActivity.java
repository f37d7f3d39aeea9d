/*
 * Displays one community post passed in by the launching intent: its text, author, thumbnail, an
 * optional video and a comment list, with actions to comment, like, favorite, report and share.
 * Server calls go through loopj AsyncHttpClient, whose callbacks come back on the main thread, and
 * several Handler fields chain the comment work: mHandler fetches comments, loaduserHandler then
 * walks the built rows, getUserInfoHandler fetches each commenter's profile, and imageHandler
 * places avatars decoded on a thread pool. The fields cid, dataString and serverpath are set once
 * in onCreate and read by many later steps. The like and favorite state is refreshed from the
 * server on every onResume. The share button needs either a video entry or the thumbnail file
 * written by saveCroppedImage.
 */
package com.wellarel.social;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.alririx.dzgz.R;
import com.wellarel.bll.func;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.utils.Util;
import com.wellarel.view.BaseActivity;
import com.wellarel.view.LoginActivity;
import com.wellarel.widget.CircularImage;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for its buttons and the video completion listener; the
 * handlers and response handlers are fields built while the activity is constructed, so they are
 * bound to the main looper.
 */
@SuppressLint({ "DefaultLocale", "ShowToast", "HandlerLeak" })
public class CommunityViewActivity extends BaseActivity implements
		OnCompletionListener {

	// JSON text of the post from the "data" extra; playVideo and the share branch parse it again
	// to read its pipe-separated media list.
	private String dataString = "";
	// Post id that keys the comment, view-count, item-data, favorite and report requests.
	private String cid = "";
	private String tid = "";
	private String serverpath = "";
	// True when the post belongs to the current user; favorite and report taps are ignored then.
	private boolean isMyPosting = false;
	// Records one view of the post id in msg.obj for the logged-in user; the reply's error field
	// is parsed but changes nothing on screen.
	Handler viewCountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both the user id and the post id travel in the query string, and the cookies from
			// Global carry the login session.
			String urlString = AppConfig.serverString + "demo_app/php/user/getUserInfo.php?language=zh_cn&user_id=" + Global.global_UserInfo.user_id + "&action=viewed&share_id=" + msg.obj.toString();
			AsyncHttpClient client = new AsyncHttpClient();
			BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			client.get(urlString, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						String result = new String(responseBody);
						try {
							JSONObject object = new JSONObject(result);
							object.getInt("error");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
				}
			});
		}
	};
	// Runs on the main thread to place a bitmap decoded by a loadimage worker; msg.obj must be a
	// map with "imageview" and "bitmap" keys, and a null bitmap clears the image.
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> map = (Map<String, Object>) msg.obj;
			ImageView img = (ImageView) map.get("imageview");
			Bitmap bmp = (Bitmap) map.get("bitmap");
			img.setImageBitmap(bmp);
		}
	};
	/* 评论 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		// Loads the comments of the post id in msg.obj and rebuilds the list; used for the first
		// load in onCreate and for the reload after a successful reply.
		@Override
		public void handleMessage(Message msg) {
			String cidString = msg.obj.toString();
			Util.showPrintMsg("cidString:" + cidString);
			String urlString = AppConfig.serverString + "demo_app/php/community/index.php?language=zh_cn&action=getComments&share_id=" + cidString;
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(urlString, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// A non-OK status that still reaches onSuccess is shown like an empty list.
					if (statusCode != 200) {
						progressBar1.setVisibility(View.GONE);
						textView6.setText(getResources().getString(R.string.no_comments));
					} else {
						String result = new String(responseBody);
						Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + result);
						try {
							JSONObject object = new JSONObject(result);
							// Error 1 from the server removes any rows shown earlier but leaves
							// the spinner and placeholder as they are.
							if (object.getInt("error") == 1) {
								commetLayout.removeAllViews();
							} else {
								JSONArray objArray = object.getJSONArray("message");
								// The comment count goes into textView3, the view held as
								// tv_read_num.
								tv_read_num.setText(objArray.length() + "");
								if (objArray.length() == 0) {
									progressBar1.setVisibility(View.INVISIBLE);
									textView6.setText(getResources().getString(R.string.no_comments));
								} else {
									// Each load builds a new ListView and removes the old one
									// first, so a reload after posting never stacks two lists.
									mdataList = getComments(objArray);
									SimpleAdapter adapter = new MySimpleAdapter(CommunityViewActivity.this, mdataList, R.layout.listview_communitycomment, new String[]{}, new int[]{});
									commentlistView = new ListView(CommunityViewActivity.this);
									commentlistView.setAdapter(adapter);
									commetLayout.removeAllViews();
									commetLayout.addView(commentlistView);
									// Sizes the list to the summed height of every row plus the
									// dividers between them, so all comments are laid out at once.
									// With 3 rows of 120 px and a 2 px divider: 3*120 + 2*(3-1) =
									// 364 px. Each row is measured at the width the list gets, so a
									// long comment reports the height of all its wrapped lines.
									int totalHeight = 0;
									// The layout's inner width, as an EXACTLY spec, makes each row
									// wrap its text as it will on screen.
									int width = View.MeasureSpec.makeMeasureSpec(commetLayout.getWidth() - commetLayout.getPaddingLeft() - commetLayout.getPaddingRight(), View.MeasureSpec.EXACTLY);
									for (int i = 0; i < adapter.getCount(); i++) {
										View listItem = adapter.getView(i, null, commentlistView);
										// A height spec of 0 is UNSPECIFIED with size 0, so each
										// row reports its natural height.
										listItem.measure(width, 0);
										totalHeight += listItem.getMeasuredHeight();
									}
									// addView above gave the list default LinearLayout params, so
									// this is not null.
									ViewGroup.LayoutParams params = commentlistView.getLayoutParams();
									params.width = LayoutParams.MATCH_PARENT;
									params.height = totalHeight + commentlistView.getDividerHeight() * (adapter.getCount() - 1);
									commentlistView.setLayoutParams(params);
									// The 100 ms delay gives the list time to lay out its rows
									// before setUserCommentList reads them by child index.
									loaduserHandler.postDelayed(new Runnable() {
										public void run() {
											loaduserHandler.sendEmptyMessage(0);
										}
									}, 100);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// A network failure shows the no_comment string, while the empty case above
					// uses no_comments.
					progressBar1.setVisibility(View.GONE);
					textView6.setText(R.string.no_comment);
				}
			});
		}
	};

	// Second step of the comment chain; runs setUserCommentList on the main thread.
	Handler loaduserHandler = new Handler() {
		public void handleMessage(Message msg) {
			setUserCommentList();
		};
	};
	// Video address handed to the player by playVideo.
	private Uri uri;
	// Temporary JPEG written by saveCroppedImage; null until the thumbnail has loaded and been
	// saved, and null again after a failed write, and showShare needs it.
	private File file;
	private FrameLayout ll_container;
	// Expects a map with "uid", "nkname" and "uimg" and fills that row's nickname and avatar
	// through loadUserInfo.
	Handler getUserInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			Map<String, Object> map = (Map<String, Object>) msg.obj;
			loadUserInfo(map.get("uid").toString(), (TextView) map.get("nkname"), (ImageView) map.get("uimg"));
		};
	};
	// Sends the comment text in msg.obj as a reply to cid. Every outcome hides the progress dialog
	// opened by commentArt, and every failure shows the same toast.
	Handler commentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Uri.encode keeps spaces, ampersands and non-ASCII text in the comment from breaking
			// the query string.
			String urlString = AppConfig.serverString + "demo_app/php/community/index.php?language=zh_cn&txt="+Uri.encode(msg.obj.toString())+"&action=comment&replyToId="+ cid;

			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.GetCookies());
			client.get(urlString, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					MyDialog2.Hide();
					if (statusCode != 200) {
						Toast.makeText(CommunityViewActivity.this, "回帖失败，请检查网络连接是否正常！", Toast.LENGTH_SHORT).show();
					}else{
						String result = new String(responseBody);
						try {
							JSONObject object = new JSONObject(result);
							// Error 0 means the reply was stored: the input is cleared and the
							// comments are fetched again.
							if (object.getInt("error") == 0) {
								((TextView) findViewById(R.id.edtcomment)).setText("");
								Message message=new Message();
								message.obj=cid;
								// The 500 ms delay lets the server list the new reply before the
								// reload.
								mHandler.sendMessageDelayed(message, 500);
							} else {
								Toast.makeText(CommunityViewActivity.this, "回帖失败，请检查网络连接是否正常！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(CommunityViewActivity.this, "回帖失败，请检查网络连接是否正常！", Toast.LENGTH_SHORT).show();
						}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Toast.makeText(CommunityViewActivity.this, "回帖失败，请检查网络连接是否正常！", Toast.LENGTH_SHORT).show();
					MyDialog2.Hide();
				}
			});
		}
	};
	// Shows the like count from onResume or from a successful like.
	private TextView supportTextView;
	ListView commentlistView;
	private LinearLayout commetLayout;
	Dialog scdialog;
	// Row data of the current comment list, in the same order as the adapter rows; rebuilt on
	// every comment load.
	List<Map<String, Object>> mdataList;
	private String iv_header;
	private String tv_name;
	private String tv_create_time;
	// Created on the first avatar download with five workers and kept for the activity's lifetime.
	ExecutorService threadpool;
	private ProgressBar progressBar1;
	private TextView textView6;
	private TextView tv_read_num;
	private TextView tv_read_counts;
	// File name under which the background thread saves the thumbnail, taken from the last path
	// segment of its URL, so a/b/c1.jpg gives c1.jpg.
	private String share_imagepath;
	private ImageView dosuperted2;
	private ImageView iv_collect;
	private LinearLayout collect;
	// 1 when the post is in the user's favorites and 0 otherwise; set by onResume and by the
	// favorite calls. It starts at 0, so a tap before onResume's reply arrives sends an add.
	private int favorited;
	private String root_imagepathString;
	// Reads the post from the intent extras, inflates the detail layout into the base content
	// area, starts the thumbnail, comment, author and view-count loads, and wires the video
	// player; nothing plays until the play button is tapped.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Vitamio.isInitialized(getApplicationContext());
		Intent intent = getIntent();
		cid = intent.getStringExtra("cid");
		tid = intent.getStringExtra("tid");
		dataString = intent.getStringExtra("data");
		serverpath = intent.getStringExtra("imagepath");
		iv_header = intent.getStringExtra("iv_header");
		tv_name = intent.getStringExtra("tv_name");
		tv_create_time = intent.getStringExtra("tv_create_time");
		root_imagepathString = intent.getStringExtra("root_imagepathString");
		isMyPosting = intent.getBooleanExtra("isMyPosting", false);
		Util.showPrintMsg("isMyPosting:" + isMyPosting);
		Title.setText(R.string.detail);

		View view = View.inflate(this, R.layout.view_communityview, null);
		BaseContent.addView(view);
		supportTextView = (TextView) view.findViewById(R.id.TextView01);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		textView6 = (TextView) view.findViewById(R.id.textView6);
		tv_read_counts = (TextView) view.findViewById(R.id.tv_read_counts);
		dosuperted2 = (ImageView) view.findViewById(R.id.dosuperted2);
		collect = (LinearLayout) view.findViewById(R.id.collect);
		iv_collect = (ImageView) view.findViewById(R.id.iv_collect);
		collect.setOnClickListener(this);
		view.findViewById(R.id.btncomment).setOnClickListener(this);
		ImageView pimg_mult = (ImageView) view.findViewById(R.id.pimg_mult);
		CircularImage imageView5=(CircularImage)view.findViewById(R.id.imageView5);
		TextView nickname = (TextView) view.findViewById(R.id.nickname);
		TextView textView2 = (TextView) view.findViewById(R.id.textView2);
		tv_read_num = (TextView) view.findViewById(R.id.textView3);
		ll_container=(FrameLayout) view.findViewById(R.id.ll_container);
		
		// Disk-only caching, RGB_565 and power-of-two downsampling keep the decoded thumbnails
		// small in memory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		
		// A stream playlist has its thumbnail beside it with a jpg extension; replace swaps every
		// occurrence, so a path ending in clip.m3u8 becomes clip.jpg.
		if (serverpath.contains("m3u8")) {
			ImageLoader.getInstance().displayImage(serverpath.replace("m3u8", "jpg"), pimg_mult,options);
		} else {
			ImageLoader.getInstance().displayImage(serverpath, pimg_mult,options);
		}

		// Loads the unchanged serverpath again to keep the bitmap for sharing; saveCroppedImage
		// runs only when that load succeeds.
		ImageLoader.getInstance().loadImage(serverpath, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view){}
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {}
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				saveCroppedImage(loadedImage);
			}
			@Override
			public void onLoadingCancelled(String imageUri,View view) {}
		});

		// Author fields from the intent show at once; loadUserInfo below may later overwrite the
		// name and avatar with the server's values.
		if (iv_header != null) {
			ImageLoader.getInstance().displayImage(iv_header, imageView5,options);
		}
		if (tv_name != null) {
			nickname.setText(tv_name);
		}
		if (tv_create_time != null) {
			textView2.setText(tv_create_time);
		}
		pb = (ProgressBar) findViewById(R.id.probar);
		downloadRateView = (TextView) findViewById(R.id.download_rate);
		loadRateView = (TextView) findViewById(R.id.load_rate);
		mVideoView = (VideoView) findViewById(R.id.mediaplaybuffer);
		loadRateView.setVisibility(View.VISIBLE);
		// The controller is anchored to the video container and stays hidden.
		MediaController mc = new MediaController(this, true, ll_container);
		mVideoView.setMediaController(mc);
		mc.setVisibility(View.INVISIBLE);

		// Tapping the error overlay only swaps back to the loading view; it does not restart the
		// video.
		reconnectdeviceLayout = (RelativeLayout) findViewById(R.id.reconnectdevice);
		reconnectdeviceLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						videoloadLayout.setVisibility(View.VISIBLE);
						reconnectdeviceLayout.setVisibility(View.GONE);
					}
				});
		videoloadLayout = (LinearLayout) findViewById(R.id.video_loading);
		// On a playback error the loading view gives way to the reconnect overlay.
		mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoloadLayout.setVisibility(View.GONE);
				reconnectdeviceLayout.setVisibility(View.VISIBLE);
				return false;
			}
		});
		mVideoView.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Buffering start pauses and shows the spinner and rates, and buffering end
				// resumes and hides them; a rate change writes extra as kb/s, so 320 shows
				// "320kb/s". Returning true marks each info event as handled.
				switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					if (mVideoView.isPlaying()) {
						mVideoView.pause();
						pb.setVisibility(View.VISIBLE);
						downloadRateView.setText("");
						loadRateView.setText("");
						downloadRateView.setVisibility(View.VISIBLE);
						loadRateView.setVisibility(View.VISIBLE);

					}
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					mVideoView.start();
					pb.setVisibility(View.GONE);
					downloadRateView.setVisibility(View.GONE);
					loadRateView.setVisibility(View.GONE);
					break;
				case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
					downloadRateView.setText("" + extra + "kb/s" + "  ");
					break;
				}
				return true;
			}
		});
		// percent is shown as given, so 45 shows "45%".
		mVideoView.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				loadRateView.setText(percent + "%");

			}
		});

		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setPlaybackSpeed(1.0f);
			}
		});
		commetLayout = (LinearLayout) findViewById(R.id.commentlist);
		// Starts the first comment load straight away with the post id.
		Message message=new Message();
		message.obj=cid;
		mHandler.sendMessage(message);
		view.findViewById(R.id.dosuperted).setOnClickListener(this);
		view.findViewById(R.id.shoucang).setOnClickListener(this);
		view.findViewById(R.id.btnshare).setOnClickListener(this);
		try {
			JSONObject object = new JSONObject(dataString);
			// The owner id from the post JSON drives a fresh author lookup for the header.
			String uid = object.optString("owner");
			loadUserInfo(uid, (TextView) findViewById(R.id.nickname),(CircularImage) findViewById(R.id.imageView5));
			String title = object.optString("text_content");
			Util.showPrintMsg("title:" + title);
			((TextView) findViewById(R.id.textView4)).setText(title);
			((TextView) findViewById(R.id.TextView01)).setText(object.optString("community"));
			tv_read_counts.setText(object.optString("read_count"));
			((TextView) findViewById(R.id.textView2)).setText(object.optString("create_date"));
			// media is pipe-separated and only the first entry is used. An entry starting with
			// "movie" in any case is a video: its thumbnail is the text before the first dot plus
			// .jpg, so movie/a1.mp4 gives movie/a1.jpg, and the play button is shown.
			String[] arr = object.optString("media").split("\\|");
			String imagepath = arr[0];
			if (arr[0].toLowerCase().startsWith("movie")) {
				imagepath = arr[0].split("\\.")[0] + ".jpg";
				// btn_mediaplay is assigned only for video posts, and onClick uses that to choose
				// video sharing.
				btn_mediaplay = (ImageView) findViewById(R.id.btn_mediaplay);
				btn_mediaplay.setVisibility(View.VISIBLE);
			}
			final String path = imagepath;
			// Downloads the thumbnail off the main thread and stores it through func.saveBitmap;
			// any failure, including a path that is not a full URL, is printed and dropped.
			new Thread(){
				@Override
				public void run() {
					try {
						URL url = new URL(path); 
						InputStream is = url.openStream(); 
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close(); 
						func fc=new func();
						// The last segment after the final slash becomes the saved file name.
						String[] split = path.split("/");
						if (split.length>0) {
							share_imagepath = split[split.length-1];
						}
						fc.saveBitmap(share_imagepath, bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			// The listener is attached for every post, but the button is visible only for video
			// posts.
			ImageView imageView=(ImageView) findViewById(R.id.btn_mediaplay);
			imageView.setOnClickListener(this);

		} catch (JSONException e) {
			e.printStackTrace();
			Util.showPrintMsg("json\ufffd\ufffd\u077d\ufffd\ufffd\ufffd\ufffd\ucce3");
		}
		// Counted only when a user is logged in; see addViewCount.
		addViewCount(cid);
		
	}
	// Swaps the thumbnail for the player and starts loading the video, only for a movie entry.
	private void playVideo() {
		try {
			String [] arr = new JSONObject(dataString).getString("media").split("\\|");
			if (arr[0].toLowerCase().startsWith("movie")) {
				findViewById(R.id.pimg_mult).setVisibility(View.GONE);
				findViewById(R.id.btn_mediaplay).setVisibility(View.GONE);
				findViewById(R.id.mediaplaycontent).setVisibility(View.VISIBLE);
				// Without a root path the intent's serverpath is played; otherwise root plus
				// entry, so a root R and movie/a1.mp4 give R followed by movie/a1.mp4.
				if (root_imagepathString==null) {
					uri = Uri.parse(serverpath);
					mVideoView.setVideoURI(uri);
				}else {
					uri = Uri.parse(root_imagepathString+arr[0]);
					mVideoView.setVideoURI(uri);
				}
				mVideoView.requestFocus();
				mVideoView.setOnCompletionListener(this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/***
	 * 统计阅读量
	 */
	private void addViewCount(final String cid) {
		// Skipped when nobody is logged in, since the request carries the user id; posting through
		// a new main-thread Handler defers the send until after onCreate has returned.
		if (Global.global_UserInfo!=null) {
			new Handler().post(new Runnable() {
				public void run() {
					Message msg=new Message();
					msg.obj=cid;
					viewCountHandler.sendMessage(msg);
				}
			});
		}
	}
	// Fetches a user's profile by id and fills the given name view and avatar; used for the post
	// author and for each commenter row. A non-OK status, an error code other than 0 or a network
	// failure leaves the views as they were.
	private void loadUserInfo(String uid,final TextView tView,final ImageView userImageView) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(AppConfig.serverString + "demo_app/php/user/getUserInfo.php?language=zh_cn&user_id="+uid,new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						if (statusCode == 200) {
							String resultString = new String(responseBody);
							try {
								JSONObject object = new JSONObject(resultString);
								if (object.getInt("error") == 0) {
									object = object.getJSONObject("message");
									// An empty nickname shows the no_nickname placeholder.
									if (TextUtils.isEmpty(object.getString("nickname"))) {
										tView.setText(R.string.no_nickname);
									}else {
										tView.setText(object.getString("nickname"));
									}
									// The avatar address is image_path followed by profile,
									// downloaded by loadimage.
									String imageString=object.getString("image_path")+object.getString("profile");
									loadimage(imageString, userImageView);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					}
				});
	}

	// Downloads image bytes, decodes them on the pool, and hands view and bitmap to imageHandler,
	// since views may be changed only on the main thread.
	private void loadimage(String urlString, final ImageView img) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,final byte[] binaryData) {
				if (statusCode == 200) {
					// The pool is made lazily on the first successful download and shared by all
					// later ones.
					if (threadpool==null) {
						threadpool=Executors.newFixedThreadPool(5);
					}
					// The Thread object serves only as a Runnable; a pool worker runs it and no
					// extra thread is started.
					final Thread t=new Thread(new Runnable() {
						public void run() {
							Map<String, Object> mmapMap = new HashMap<String, Object>();
							mmapMap.put("imageview", img);
							mmapMap.put("bitmap", byteToBitmap(binaryData));
							Message msMessage = new Message();
							msMessage.obj = mmapMap;
							imageHandler.sendMessage(msMessage);
						}
					});
					threadpool.execute(t);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}
	// Decodes the bytes at full size, since inSampleSize 1 means no downsampling; bytes that are
	// not an image give null.
	public static Bitmap byteToBitmap(byte[] imgByte) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		InputStream input = null;
		Bitmap bitmap = null;
		input = new ByteArrayInputStream(imgByte);
		// The bitmap is read back from its soft reference straight after decoding and returned as
		// a normal reference.
		SoftReference softRef = new SoftReference(BitmapFactory.decodeStream(input, null, options));
		bitmap = (Bitmap) softRef.get();
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	// Pairs each list row, by child index, with the comment at the same position and queues, after
	// 100 ms, a profile lookup that fills that row's avatar and nickname. It relies on the list
	// being tall enough for every row to be a child, which the height set in mHandler provides.
	private void setUserCommentList() {
		int len = commentlistView.getCount();
		for (int i = 0; i < len; i++) {
			final Map<String, Object> map = mdataList.get(i);
			// getChildAt counts only rows the list has created, so the index matches mdataList
			// only while all rows are on screen.
			View convertView = commentlistView.getChildAt(i);
			final CircularImage uImageView = (CircularImage) convertView.findViewById(R.id.pimg_mult);
			final TextView nicknameTextView=(TextView) convertView.findViewById(R.id.username);
			getUserInfoHandler.postDelayed(new Runnable() {
				public void run() {
					Message msg=new Message();
					Map<String, Object> umap=new HashMap<String, Object>();
					umap.put("nkname",nicknameTextView);
					umap.put("uimg", uImageView);
					umap.put("uid", map.get("uid").toString());
					msg.obj=umap;
					getUserInfoHandler.sendMessage(msg);
					Log.i("test", "" + msg);
				};
			}, 100);
		}
	}

	// Maps each comment to the keys uid, send_date and comment, which getView and
	// setUserCommentList read.
	List<Map<String, Object>> getComments(JSONArray objArray) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < objArray.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			JSONObject object;
			try {
				object = objArray.getJSONObject(i);
				map.put("uid", object.getString("sender_id"));
				map.put("send_date", object.getString("send_date"));
				map.put("comment", object.getString("comment_text"));
				// The map is added only after all three fields are read, so an entry missing any
				// of them is skipped whole and the result can be shorter than the array.
				dataList.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dataList;
	}
	// Returns a round crop of the source's top-left min×min area without scaling it.
	Bitmap createCircleImage(Bitmap source, int min) {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap target = Bitmap.createBitmap(min, min, Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		// Integer halves are used, so min 101 gives a center at 50,50 and a radius of 50.
		canvas.drawCircle(min / 2, min / 2, min / 2, paint);
		// SRC_IN keeps the source pixels only where the circle was drawn, leaving the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return target;
	}

	// Cases that break go on to BaseActivity.onClick after their own work; cases that return skip
	// it.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightLabel:
			Intent intent2 = new Intent();
			intent2.putExtra("tid", tid);
			intent2.putExtra("from", "social");
			intent2.setClass(this, LukActivity.class);
			startActivity(intent2);
			break;
		// Favorite chosen from the more-actions dialog; SC sends the add and schandler reports the
		// outcome.
		case R.id.view_commutitymoreaction_collect:// 收藏
			scdialog.hide();
			String itemCid = getIntent().getStringExtra("cid");
			SC(itemCid, schandler);
			break;
		case R.id.view_commutitymoreaction_cancel:// 取消
			scdialog.hide();
			break;
		case R.id.btncomment:
			commentArt();
			break;
		case R.id.btn_mediaplay:
			playVideo();
			return;
		// The like goes through doSupport with ahandler, which updates the count and icon.
		case R.id.dosuperted:// 点赞
			
			String itemCid2 = getIntent().getStringExtra("cid");
			doSupport(itemCid2, ahandler);
			break;
		case R.id.btnshare:// 分享
			// A video post shares the video address, built as in playVideo; other posts need the
			// saved thumbnail file and otherwise show a wait toast.
			if (btn_mediaplay!=null) {
				try {
					String [] arr = new JSONObject(dataString).getString("media").split("\\|");
					showShareVideo(root_imagepathString==null ? serverpath : root_imagepathString+arr[0]);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}else {
				if (file!=null) {
					showShare();
				}else {
					Toast.makeText(this, R.string.photo_finish_share, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			break;
		case R.id.collect:// 收藏
			// Favoriting one's own post is ignored.
			if (isMyPosting) {
				return;
			}
			String cid4 = getIntent().getStringExtra("cid");
			// favorited 1 removes the favorite, 0 adds it, and any other value does nothing.
			if ("1".equals(""+favorited)) {
				cancelCollect(cid4);
			}else if ("0".equals(""+favorited)) {
				Collect(cid4);
			}
			break;

		// Reporting applies only to others' posts, and the return skips the base handler.
		case R.id.shoucang:// 举报
			if (!isMyPosting) {
				report(cid);
			}
			return;
		}
		super.onClick(v);
	}

	// Opens the one-key share dialog with the video address as the link and the app name as title
	// and text.
	private void showShareVideo(final String videoUrl) {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		oks.setImageUrl("http://f1.sharesdk.cn/imgs/2014/02/26/owWpLZo_638x960.jpg");
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback(){
			@Override
			public void onShare(Platform platform, ShareParams paramsToShare) {
				// Wechat and WechatMoments get the bundled video icon bitmap as the image; other
				// platforms keep the fixed remote image set above.
				if ("Wechat".equals(platform.getName())) {
                    Bitmap imageData =BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_default_video);
                    paramsToShare.setImageData(imageData);
                }
                if ("WechatMoments".equals(platform.getName())) {
                    Bitmap imageData =BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_default_video);
                    paramsToShare.setImageData(imageData);
                }
			}
		});
		oks.setTitle(getResources().getString(R.string.app_name));
		oks.setText(getResources().getString(R.string.app_name));
		oks.setUrl(videoUrl);
		
		// 启动分享GUI
		oks.show(this);
		
	}

	/** 举报 */
	private void report(String cid) {
		// Posts the post id as txt to the feedback endpoint with type 2; any successful HTTP reply
		// shows the success toast without reading the body.
		AsyncHttpClient client = new AsyncHttpClient();
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		String url = AppConfig.serverString + "demo_app/php/feedback.php?language=zh_cn&type=2";
		RequestParams params = new RequestParams();
		params.put("txt", cid);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Toast.makeText(CommunityViewActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				Toast.makeText(CommunityViewActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 收藏 */
	private void Collect(String cid) {
		// Adds the post to favorites; failures change nothing on screen.
		AsyncHttpClient client = new AsyncHttpClient();
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		String url = AppConfig.serverString + "demo_app/php/fav/favorites.php?action=add&language=zh-cn&item_id="
				+ cid;
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The reply only has to parse as JSON; its fields are not read before the icon
					// and flag switch to collected.
					JSONObject object = new JSONObject(new String(responseBody));
					iv_collect.setBackgroundResource(R.drawable.collected3x);
					favorited=1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});

	}
	/** 取消收藏 */
	private void cancelCollect(String cid) {
		// Removes the favorite by id; any successful reply switches the icon back and sets
		// favorited to 0.
		AsyncHttpClient client = new AsyncHttpClient();
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		String url = AppConfig.serverString + "demo_app/php/fav/favorites.php?action=delete&language=zh-cn&id="
				+ cid;
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				iv_collect.setBackgroundResource(R.drawable.collect3x);
				favorited=0;
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}

	// Sends the user to login when nobody is logged in; otherwise validates the input and hands it
	// to commentHandler.
	private void commentArt() {
		if (Global.global_UserInfo == null) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else {
			// Whitespace-only text has a nonzero length and is sent.
			final String commentV = ((TextView) findViewById(R.id.edtcomment)).getText().toString();
			if (commentV.length() == 0) {
				Toast.makeText(CommunityViewActivity.this, "回复内容不允许为空！", Toast.LENGTH_SHORT).show();
			} else {
				MyDialog2.Show("请稍后，正在发表评论...", this, true);
				
				// The progress dialog is shown first, and the 10 ms post lets it appear before the
				// request starts.
				commentHandler.postDelayed(new Runnable() {
					public void run() {
						Message msg=new Message();
						msg.obj=commentV;
						commentHandler.sendMessage(msg);
					};
				}, 10);
			}
		}

	}
	/** 点赞 */
	public void doSupport(String cid, AsyncHttpResponseHandler handler) {
		// Opens the login screen when nobody is logged in; otherwise likes the post with the
		// session cookies and lets the caller's handler read the reply.
		if (Global.global_UserInfo == null) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else {
			AsyncHttpClient client = new AsyncHttpClient();
			BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			String url = AppConfig.serverString + "demo_app/php/community/index.php?language=zh_cn&action=doSupport&share_id="+ cid;
			client.get(url, handler);
		}
	}
	// Reports the favorite outcome from the error field: 0 is success, and any other value or an
	// unreadable body is failure; a non-OK status that reaches onSuccess shows nothing.
	AsyncHttpResponseHandler schandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			if (statusCode == 200) {
				String result = new String(responseBody);
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("error") == 0) {
						Toast.makeText(CommunityViewActivity.this, "帖子收藏成功！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CommunityViewActivity.this, "帖子收藏失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CommunityViewActivity.this, "帖子收藏失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			error.printStackTrace();
			Toast.makeText(CommunityViewActivity.this, "帖子收藏失败！", Toast.LENGTH_SHORT).show();
		}

	};

	/** 点赞 */
	AsyncHttpResponseHandler ahandler = new AsyncHttpResponseHandler() {
		// On error 0 shows the new supported count from message and switches the icon to liked;
		// other error values show nothing unless they match the case below.
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			 
			if (statusCode == 200) {
				String result = new String(responseBody);
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("error") == 0) {
						json=json.getJSONObject("message");
						supportTextView.setText(String.valueOf(json.getInt("supported")));
						Toast.makeText(CommunityViewActivity.this, "顶贴成功！", Toast.LENGTH_SHORT).show();
						dosuperted2.setImageResource(R.drawable.communityr3x);//点赞成功后更换图标
					} else if (json.getInt("error")==1) {
						// Error 1 with the description "Commented!" means the user already liked
						// the post.
						if ("Commented!".equals(json.getJSONObject("message").get("description"))) {
							Toast.makeText(CommunityViewActivity.this, "你已经点过赞了", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CommunityViewActivity.this, "点赞失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			Toast.makeText(CommunityViewActivity.this, "点赞失败", Toast.LENGTH_SHORT).show();
		}
	};

	// Passes empty from/to arrays so SimpleAdapter binds nothing itself; getView fills the date
	// and text and reuses convertView through ViewHolder. Avatar and nickname are left for
	// setUserCommentList.
	class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context,List<? extends Map<String, ?>> data, int resource,String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(CommunityViewActivity.this, R.layout.listview_communitycomment, null);
				viewHolder = new ViewHolder();
				viewHolder.sendtimeTextView = (TextView) convertView.findViewById(R.id.textView2);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.textView3);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Reads mdataList by position, the same list the adapter was built on.
			Map<String, Object> map=mdataList.get(position);
			viewHolder.sendtimeTextView.setText(map.get("send_date").toString());
			viewHolder.contentTextView.setText(map.get("comment").toString());
			return convertView;
		}
	}

	// Caches a row's two text views in its tag so a reused row skips findViewById.
	private static class ViewHolder {
		TextView sendtimeTextView;
		TextView contentTextView;
	}
	private ProgressBar pb;
	private TextView downloadRateView, loadRateView;

	VideoView mVideoView;
	private RelativeLayout reconnectdeviceLayout;
	private LinearLayout videoloadLayout;
	private ImageView btn_mediaplay;

	@Override
	public void onCompletion(MediaPlayer mp) {}
	
	// Adds the post to favorites, using the cid extra of the launching intent, after the same
	// login check as doSupport; handler receives the reply.
	@SuppressLint("InflateParams")
	void SC(String cid, AsyncHttpResponseHandler handler){
		String itemCid = getIntent().getStringExtra("cid");
		if (Global.global_UserInfo == null) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else {
			AsyncHttpClient client = new AsyncHttpClient();
			BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			String url = AppConfig.serverString + "demo_app/php/fav/favorites.php" + "?action="
					+ "add" + "&language=" + "zh-cn"
					+ "&item_id=" + itemCid;
			client.get(url, handler);
		}
	}
	// Clears the memory cache of the shared ImageLoader singleton, which also drops images other
	// screens had cached.
	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}
	// Re-reads the post's like count and favorite state on every resume, so coming back from the
	// login screen refreshes them. Parse errors are ignored.
	@Override
	protected void onResume() {
		AsyncHttpClient client = new AsyncHttpClient();
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		String url = AppConfig.serverString + "demo_app/php/community/index.php?language=zh_cn&action=getItemDataById&item_id=" + cid;
		client.get(url, new AsyncHttpResponseHandler() {

			
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				if (statusCode==200) {
					String result=new String(responseBody);
					try {
						JSONObject jsonObject=new JSONObject(result);
						JSONObject message = jsonObject.getJSONObject("message");
						int supported = message.getInt("supported");
						supportTextView.setText(supported+"");
						// A supported value of exactly 1 also shows the liked icon; other values
						// leave the icon as it was.
						if ("1".equals(""+supported)) {
							dosuperted2.setBackgroundResource(R.drawable.communityr3x);
						}
						// favorited decides whether the next favorite tap adds or removes; a value
						// of 0 does not reset the icon.
						favorited = message.getInt("favorited");
						if ("1".equals(""+favorited)) {
							iv_collect.setBackgroundResource(R.drawable.collected3x);
						}
					} catch (JSONException e) {
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(CommunityViewActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
			}
		});
		super.onResume();
	}
	/**
	 * 分享
	 */
	private void showShare() {
		// Shares the post text as the title, the app name as the text, the saved thumbnail as the
		// image and the media address as the link; the caller checks that file is not null.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		oks.setTitle(((TextView)findViewById(R.id.textView4)).getText().toString());
		oks.setTitleUrl("http://www.demo.example");
		
		oks.setText(getResources().getString(R.string.app_name));

		// file was set by saveCroppedImage, which also holds this path until the next thumbnail
		// load.
		oks.setImagePath(file.getAbsolutePath());
		
		// A playlist address is shared as its jpg thumbnail, the same swap as in onCreate.
		if (serverpath.contains("m3u8")) {
			oks.setUrl(serverpath.replace("m3u8", "jpg"));
		}else {
			oks.setUrl(serverpath);
		}

		// 启动分享GUI
		oks.show(this);
	}
	/** 保存截图 */
	private void saveCroppedImage(Bitmap bmp) {
		// Builds the dz/cropped folder on external storage; file first points at the folder so it
		// can be created.
		String extDir=Environment.getExternalStorageDirectory().getAbsoluteFile()+File.separator+"dz"+File.separator+"cropped"+File.separator;
		file=new File(extDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The same name is reused, so only the latest thumbnail is kept and an older copy is
		// deleted first.
		String filePath=extDir+"temp_cropped.jpg";
		file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			if (fos != null) {
				// JPEG at quality 50 keeps the shared file small.
				bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write sets file to null, so the share button shows the wait toast instead
			// of sharing.
			file = null;
		}
	}
}
