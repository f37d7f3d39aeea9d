/*
 * Lists the locked video files on the camera. On create it requests an HTML listing through
 * Carmera and pulls file names and sizes out of the page with two regular expressions. It pairs
 * them by position into VideoPhotoModel items, sorts them, and shows either the list or an empty
 * view. Tapping a row asks for confirmation before opening the player screen for that file. The
 * right label opens the download screen only when the list has items.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.Carmera;
import com.wellarel.core.MyDialog2;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class LockVideoActivity extends Activity implements View.OnClickListener {
	private ImageView imageView04;
	private LinearLayout rightLabel;
	public static final int DVR_VIDEO = 0;
	private LinearLayout loading;
	private RelativeLayout rl_empty;
	private ListView dvr_video_listview;
	private LockVideoAdapter dvrVideoAdapter;
	private List<VideoPhotoModel> dvrVideoList = new ArrayList<VideoPhotoModel>();
	private Carmera carmera = new Carmera();
	private AlertDialog dialog;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_video);
		init();
		// Stays visible until the listing reply arrives; onSuccess hides it for a 200 reply and
		// onFailure hides it on error.
		loading.setVisibility(View.VISIBLE);
	}

	@SuppressLint("InflateParams")
	private void init() {
		imageView04 = (ImageView) findViewById(R.id.ImageView04);
		rightLabel = (LinearLayout) findViewById(R.id.rightLabel);
		imageView04.setOnClickListener(this);
		rightLabel.setOnClickListener(this);
		loading = (LinearLayout) findViewById(R.id.loading);
		rl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
		dvr_video_listview = (ListView) findViewById(R.id.dvr_video_listview);
		dvrVideoAdapter = new LockVideoAdapter(LockVideoActivity.this,
				dvrVideoList);
		dvr_video_listview.setAdapter(dvrVideoAdapter);
		getData();
		dvr_video_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				showWarningDialog(dvrVideoList, position);
			}
		});
	}

	private void getData() {
		carmera.ReadMovieHTMLLock(dvrVideohandler);
	}

	AsyncHttpResponseHandler dvrVideohandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				if (statusCode == 200) {
					// Clearing first keeps a repeated reply from doubling the rows.
					dvrVideoList.clear();
					String result = new String(responseBody);
					List<String> list = match(result);
					List<String> list_size = matchFloat(result);
					int count = list.size();
					// Names and sizes are paired only by index, so the row count is the length of
					// the shorter list. With three names and two sizes, only the first two names
					// get rows.
					for (int i = 0; i < count && i < list_size.size(); i++) {
						VideoPhotoModel model = new VideoPhotoModel(
								list.get(i), "", list_size.get(i));
						dvrVideoList.add(model);
					}
					if (dvrVideoList.size() == 0) {
						rl_empty.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
						dvr_video_listview.setVisibility(View.GONE);

					} else {
						// The sorted list from FileManager replaces the field before the adapter
						// is told to refresh.
						dvrVideoList = FileManager.sortList(dvrVideoList,
								DVR_VIDEO);
						dvrVideoAdapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						dvr_video_listview.setVisibility(View.VISIBLE);
					}

				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// A failed request hides the loading views but does not show the empty view.
			MyDialog2.Hide();
			loading.setVisibility(View.GONE);
		}
	};

	/**
	 * Returns the text inside each <b> tag whose content has no further '<'. Only names ending in
	 * .MOV or .JPG, in any letter case, are kept. For example "<b class=x>a.mov</b>" gives
	 * "a.mov", while "<b>notes.txt</b>" is dropped.
	 */
	public static List<String> match(String res) {
		List<String> l = new ArrayList<String>();

		String restr = "<b[^>]*>([^<]*)</b>";
		Pattern p = Pattern.compile(restr);
		Matcher m = p.matcher(res);
		while (m.find()) {
			String r = m.group(1);
			if (r.toUpperCase().endsWith(".MOV") || r.toUpperCase().endsWith(".JPG")) {
				l.add(r);
			}
		}
		return l;
	}

	/**
	 * Returns every size-like token in page order. A token is up to four digits, a dot, up to four
	 * digits, an optional space and two letters, so "12.5 MB" and "1.25GB" match but "512 KB" does
	 * not. Any such token anywhere on the page counts, so pairing with match relies on sizes
	 * appearing in the same order as names.
	 */
	public static List<String> matchFloat(String res) {
		List<String> l = new ArrayList<String>();

		String restr = "[0-9]{1,4}\\.[0-9]{1,4} ?[A-Za-z][A-Za-z]";
		Pattern p = Pattern.compile(restr);
		Matcher m = p.matcher(res);
		while (m.find()) {
			String r = m.group();
			l.add(r);
		}
		return l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageView04:
			finish();
			break;
		case R.id.rightLabel:
			// The download screen is opened only when at least one locked file was listed;
			// otherwise a short toast is shown.
			if (dvrVideoList.size() == 0) {
				Toast.makeText(this, "\u6682\u65e0\u52a0\u9501\u6587\u4ef6", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("currentSelectFileType", DVR_VIDEO);
				intent.putExtra("currentSelectDir", DVR_VIDEO);
				intent.setClass(this, LockVideoDownloadActivity.class);
				startActivity(intent);
				
			}
			
			break;
		default:
			break;
		}
	}
	/**
	 * Each call replaces the single dialog field. Confirming opens CarmerMoiveViewActivity with
	 * the chosen file's name and type 3, then dismisses the dialog.
	 */
	@SuppressLint("InflateParams")
	private void showWarningDialog(
			final List<VideoPhotoModel> dvrVideoList2, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_warning_play1, null);
		dialog = builder.create();
		// Zero spacing lets the inflated layout fill the dialog.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
		Button bt_cancel = (Button) view.findViewById(R.id.btn_quxiao);
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("name", dvrVideoList2.get(position).getName());
				intent.putExtra("type", 3);
				intent.setClass(LockVideoActivity.this,
						CarmerMoiveViewActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
}
