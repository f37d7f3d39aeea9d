/*
 * Shows one of several device settings screens, chosen by the "uitype" extra, and connects its
 * rows either to onClick or, through setChildClick, to a shared listener keyed by each child's
 * numeric tag. Picking an option looks up a URL that onCreate built from
 * VLCApplication.LastConnectIP and sends it with AsyncHttpClient in sendCMD2Device. If the XML
 * reply has a Status of "0", the new value is written to DvrSetting and LocalConfig and the check
 * marks are updated. Rows that open a sub-screen start this same class again through Huazhi with a
 * different uitype. switchControl keeps each toggle's on/off state in the view's tag, and setback
 * returns the latest picks through setResult.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.Dvr;
import com.wellarel.bll.DvrSetting;
import com.wellarel.bll.Photo;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.db.LocalConfig;
import com.wellarel.view.BaseActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The lint suppression covers the anonymous Handler subclass that onClick creates for the audio
 * toggle.
 */
@SuppressLint("HandlerLeak")
public class Huazhi_Setting extends BaseActivity implements View.OnClickListener {

	LinearLayout helpView;
	TextView txtValue;
	/**
	 * Picks the layout that onCreate inflates; it stays 0 unless the launching intent carries
	 * "uitype".
	 */
	int UIType = 0;
	/**
	 * Read from the "rcode" extra and stays -1 when that extra is absent.
	 */
	int requestcode = -1;
	/**
	 * Index of the last option the device confirmed in sendCMD2Device, handed back to the caller
	 * by setback; it stays 0 until such a confirmation arrives.
	 */
	int tag_huazhi = 0;
	int tag_videolength = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		requestcode = intent.getIntExtra("rcode", requestcode);
		String title = intent.getStringExtra("title");
		Title.setText(title);
		UIType = intent.getIntExtra("uitype", UIType);
		View view = null;
		// Each case inflates one layout and wires its clickable rows; cases 3 to 5 also show the
		// check mark for the value stored in DvrSetting.
		switch (UIType) {
		case 0:
			view = View.inflate(this, R.layout.view_cphoto_setting, null);
			view.findViewById(R.id.linearphototype).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.cphoto_positionlabel).setOnClickListener(
					Huazhi_Setting.this);

			break;
		case 1:
			view = View.inflate(this, R.layout.view_crecord_setting, null);
			setChildClick(view);

			view.findViewById(R.id.linearcommsetting).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.linearhuazhisetting).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.linearmoviesplicesettting)
					.setOnClickListener(Huazhi_Setting.this);

			view.findViewById(R.id.linearwgsetting).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.lineardatesettting).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.move_check).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.video_sound).setOnClickListener(
					Huazhi_Setting.this);
			
			

			break;
		case 2:
			view = View.inflate(this, R.layout.activity_common_setting, null);

			view.findViewById(R.id.trunon_h).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.auto_tb)
					.setOnClickListener(Huazhi_Setting.this);
			setChildClick(view);
			break;
		case 3:
			view = View.inflate(this, R.layout.listview_select_huazhi, null);

			// Exactly one check image is made visible; any VideoSize other than 0 to 3 falls into
			// the last branch, so a stored 7 marks pimg_898.
			if (DvrSetting.VideoSize == 0) {
				view.findViewById(R.id.pimg_894).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoSize == 1) {
				view.findViewById(R.id.pimg_895).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoSize == 2) {
				view.findViewById(R.id.pimg_896).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoSize == 3) {
				view.findViewById(R.id.pimg_897).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.pimg_898).setVisibility(View.VISIBLE);
			}

			setChildClick(view);

			break;
		case 4:
			view = View.inflate(this, R.layout.listview_select_videosec, null);
			setChildClick(view);

			// Same pattern as the size screen: indexes 0 to 3 mark their own image, and any other
			// value marks pimg_794.
			if (DvrSetting.VideoTimeSize == 0) {
				view.findViewById(R.id.pimg_790).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoTimeSize == 1) {
				view.findViewById(R.id.pimg_791).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoTimeSize == 2) {
				view.findViewById(R.id.pimg_792).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoTimeSize == 3) {
				view.findViewById(R.id.pimg_793).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.pimg_794).setVisibility(View.VISIBLE);
			}

			Global.ShowPrintMsg("" + DvrSetting.VideoTimeSize);
			break;
		case 5:
			view = View.inflate(this, R.layout.listview_select_wg, null);
			// VideoGs 0 to 3 mark pimg_400 to pimg_403, and every other value marks pimg_404.
			if (DvrSetting.VideoGs == 0) {
				view.findViewById(R.id.pimg_400).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoGs == 1) {
				view.findViewById(R.id.pimg_401).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoGs == 2) {
				view.findViewById(R.id.pimg_402).setVisibility(View.VISIBLE);
			} else if (DvrSetting.VideoGs == 3) {
				view.findViewById(R.id.pimg_403).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.pimg_404).setVisibility(View.VISIBLE);
			}

			setChildClick(view);

			break;
		case 6:
			view = View.inflate(this, R.layout.listview_select_date, null);

			// Both date rows go to onClick and not to setChildClick, because they are toggles
			// rather than one-of-five lists.
			view.findViewById(R.id.date_label).setOnClickListener(
					Huazhi_Setting.this);

			view.findViewById(R.id.auto_update_date).setOnClickListener(
					Huazhi_Setting.this);

			// switchControl flips the tag before painting, so it is given the opposite state.
			view.findViewById(R.id.date_label).setTag(1 - DvrSetting.DataLabel);
			switchControl(view.findViewById(R.id.date_label));

			view.findViewById(R.id.auto_update_date).setTag(
					1 - DvrSetting.AutoSyncDate);
			switchControl(view.findViewById(R.id.auto_update_date));

			break;
		case 7:
			view = View.inflate(this, R.layout.listview_select_phototype, null);
			break;
		default:
			break;
		}
		// The chosen layout is put into the base class's content container and stretched to fill
		// it.
		super.BaseContent.addView(view);
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(paraLayoutParams);

		// The URL table has to be filled before any option is clicked, since the setters and
		// onClick only look keys up here. Keys are the same numbers used as view tags, so tag 896
		// maps to cmd=2002&par=2. LastConnectIP is read once, so a later change of address reaches
		// these URLs only when the screen is created again.
		apiUrl.put("894", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=0");
		apiUrl.put("895", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=1");
		apiUrl.put("896", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=2");
		apiUrl.put("897", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=3");
		apiUrl.put("898", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2002&par=4");

		apiUrl.put("790", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2003&par=0");
		apiUrl.put("791", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2003&par=1");
		apiUrl.put("792", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2003&par=2");
		apiUrl.put("793", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2003&par=3");
		apiUrl.put("794", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2003&par=4");

		apiUrl.put("400", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=0");
		apiUrl.put("401", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=1");
		apiUrl.put("402", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=2");
		apiUrl.put("403", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=3");
		apiUrl.put("404", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=4");

		// The two date label URLs are keyed by the command number followed by the par value, so
		// "20081" is cmd=2008&par=1.
		apiUrl.put("20081", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2008&par=1");
		apiUrl.put("20080", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2008&par=0");

	}

	/**
	 * Gives every direct child of the layout one shared listener; children nested deeper get none.
	 * The view must be a LinearLayout or the cast throws, and a child's tag must parse as an int
	 * or the click throws NumberFormatException. A child with no tag ignores clicks.
	 */
	void setChildClick(View view) {

		LinearLayout layout = (LinearLayout) view;
		int len = layout.getChildCount();
		for (int i = 0; i < len; i++) {
			View lview = layout.getChildAt(i);
			lview.setOnClickListener(new View.OnClickListener() {

				public void onClick(View cView) {
					if (cView.getTag() != null) {
						String vString = cView.getTag().toString();
						int tag = Integer.parseInt(vString);

						// Tags 894 to 898 call setVideSize with index 0 to 4, tags 790 to 794 call
						// setVideTimeSize, and tags 400 to 404 call setVideGS. 990 and 991 only
						// swap two check images on screen without contacting the device, and 996
						// opens the FormatSD dialog.
						switch (tag) {
						case 894:

							setVideSize(tag, layout, 0);
							break;
						case 895:
							setVideSize(tag, layout, 1);
							break;
						case 896:
							setVideSize(tag, layout, 2);
							break;
						case 897:
							setVideSize(tag, layout, 3);
							break;
						case 898:
							setVideSize(tag, layout, 4);
							break;
						case 790:
							setVideTimeSize(tag, layout, 0);
							break;
						case 791:
							setVideTimeSize(tag, layout, 1);
							break;
						case 792:
							setVideTimeSize(tag, layout, 2);
							break;
						case 793:
							setVideTimeSize(tag, layout, 3);
							break;
						case 794:
							setVideTimeSize(tag, layout, 4);
							break;
						case 400:
							setVideGS(tag, layout, 0);
							break;
						case 401:
							setVideGS(tag, layout, 1);
							break;
						case 402:
							setVideGS(tag, layout, 2);
							break;
						case 403:
							setVideGS(tag, layout, 3);
							break;
						case 404:
							setVideGS(tag, layout, 4);
							break;
						case 990:
							layout.findViewById(R.id.pimg_single).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_mult).setVisibility(
									View.GONE);
							break;
						case 991:
							layout.findViewById(R.id.pimg_single).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_mult).setVisibility(
									View.VISIBLE);
							break;
						case 996:
							FormatSD();
							break;

						default:
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Each setter looks up the URL for its tag and passes the tag and the option index to
	 * sendCMD2Device. The three setters do the same work; only the caller's tag range differs.
	 */
	void setVideSize(int tag, LinearLayout layout, int setting) {

		String apiString = apiUrl.get("" + tag);
		sendCMD2Device(tag, setting, apiString, layout);
	}

	void setVideTimeSize(int tag, LinearLayout layout, int setting) {

		String apiString = apiUrl.get("" + tag);
		sendCMD2Device(tag, setting, apiString, layout);
	}

	void setVideGS(int tag, LinearLayout layout, int setting) {
		String apiString = apiUrl.get("" + tag);
		sendCMD2Device(tag, setting, apiString, layout);
	}

	/**
	 * Maps a tag string to a device URL; it is filled in onCreate and read by the setters and by
	 * the date_label branch of onClick. A tag with no entry gives a null URL.
	 */
	Map<String, String> apiUrl = new HashMap<String, String>();

	/**
	 * Shows the busy dialog, then issues an asynchronous GET to urlString. tag chooses both the
	 * settings slot and the screen update, and status is the value stored when the device accepts
	 * it.
	 */
	void sendCMD2Device(final int tag, final int status,
			final String urlString, final LinearLayout layout) {

		MyDialog2.Show(
				getResources().getString(R.string.is_setting),
				this, true);

		AsyncHttpClient client = new AsyncHttpClient();

		client.get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The dialog is hidden before anything else, so it also closes when parsing fails
				// below.
				MyDialog2.Hide();
				try {
					String result = new String(responseBody);
					// The reply body is parsed as XML and the root's Status child is read.
					// Malformed XML, or a missing Status element, throws and ends in the catch as
					// a failure.
					Document document = DocumentHelper.parseText(result);
					Element element = document.getRootElement()
							.element("Status");

					// Only the text "0", after trimming, counts as success; any other value shows
					// setting_fail and changes nothing.
					if (element.getText().trim().equals("0")) {
						int stag = tag;
						LocalConfig lcConfig = new LocalConfig();

						// The command number comes from the tag's leading digits. For example, tag
						// 793 starts with "79", so stag becomes 2003 and VideoTimeSize becomes 3.
						// Tag 2008 matches none of the prefixes, so it is saved under its own
						// number and no DvrSetting field is set here.
						if (String.valueOf(tag).startsWith("79")) {
							stag = 2003;
							DvrSetting.VideoTimeSize = status;
						} else if (String.valueOf(tag).startsWith("89")) {
							stag = 2002;
							DvrSetting.VideoSize = status;
						} else if (String.valueOf(tag).startsWith("40")) {
							stag = 2011;
							DvrSetting.VideoGs = status;
						}

						// The storage key includes the command number, for example
						// DVR_SETTING_CMD(2002). The status is stored as a string together with
						// the current time.
						lcConfig.Save("DVR_SETTING_CMD(" + stag + ")", ""
								+ status, System.currentTimeMillis());
						DvrSetting.Init();
						// finish() only schedules the activity to close, so the view updates and
						// the toast below still run during this callback.
						finish();
						// Shows the check image of the chosen option and hides its four siblings.
						// Size and time tags also record the index that setback returns.
						switch (tag) {
						case 894:
							layout.findViewById(R.id.pimg_894).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_895).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_896).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_897).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_898).setVisibility(
									View.GONE);
							tag_huazhi = 0;
							break;
						case 895:
							layout.findViewById(R.id.pimg_894).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_895).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_896).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_897).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_898).setVisibility(
									View.GONE);

							tag_huazhi = 1;
							break;
						case 896:
							layout.findViewById(R.id.pimg_894).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_895).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_896).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_897).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_898).setVisibility(
									View.GONE);
							tag_huazhi = 2;
							break;
						case 897:
							layout.findViewById(R.id.pimg_894).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_895).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_896).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_897).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_898).setVisibility(
									View.GONE);
							tag_huazhi = 3;
							break;
						case 898:
							layout.findViewById(R.id.pimg_894).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_895).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_896).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_897).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_898).setVisibility(
									View.VISIBLE);
							tag_huazhi = 4;
							break;

						case 790:
							layout.findViewById(R.id.pimg_790).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_791).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_792).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_793).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_794).setVisibility(
									View.GONE);
							tag_videolength = 0;
							break;
						case 791:
							layout.findViewById(R.id.pimg_790).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_791).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_792).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_793).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_794).setVisibility(
									View.GONE);
							tag_videolength = 1;
							break;
						case 792:
							layout.findViewById(R.id.pimg_790).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_791).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_792).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_793).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_794).setVisibility(
									View.GONE);
							tag_videolength = 2;
							break;
						case 793:
							layout.findViewById(R.id.pimg_790).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_791).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_792).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_793).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_794).setVisibility(
									View.GONE);
							tag_videolength = 3;
							break;
						case 794:
							layout.findViewById(R.id.pimg_790).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_791).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_792).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_793).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_794).setVisibility(
									View.VISIBLE);
							tag_videolength = 4;
							break;

						case 400:
							layout.findViewById(R.id.pimg_400).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_401).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_402).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_403).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_404).setVisibility(
									View.GONE);
							break;

						case 401:
							layout.findViewById(R.id.pimg_400).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_401).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_402).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_403).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_404).setVisibility(
									View.GONE);
							break;
						case 402:
							layout.findViewById(R.id.pimg_400).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_401).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_402).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_403).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_404).setVisibility(
									View.GONE);
							break;
						case 403:
							layout.findViewById(R.id.pimg_400).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_401).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_402).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_403).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_404).setVisibility(
									View.GONE);
							break;
						case 404:
							layout.findViewById(R.id.pimg_400).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_401).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_402).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_403).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_404).setVisibility(
									View.VISIBLE);
							break;

						case 990:
							layout.findViewById(R.id.pimg_single).setVisibility(
									View.VISIBLE);
							layout.findViewById(R.id.pimg_mult).setVisibility(
									View.GONE);
							break;
						case 991:
							layout.findViewById(R.id.pimg_single).setVisibility(
									View.GONE);
							layout.findViewById(R.id.pimg_mult).setVisibility(
									View.VISIBLE);
							break;
						// Tag 2008 comes from the date_label row in onClick, which passes the
						// clicked row itself as layout. The row takes status as its tag and is
						// then redrawn by switchControl.
						case 2008:
							layout.setTag(status);
							switchControl(layout);
							break;
						default:
							break;
						}
						Toast.makeText(Huazhi_Setting.this,
								R.string.setting_success, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(Huazhi_Setting.this,
								R.string.setting_fail, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					// Any exception from decoding, parsing or the view lookups lands here and is
					// shown to the user as setting_fail.
					Log.e("wellarel.Mode.ChangeMode", e.getMessage());
					Toast.makeText(Huazhi_Setting.this, R.string.setting_fail,
							Toast.LENGTH_SHORT).show();
				}
			}

			// Called for connection errors and for non-2xx responses. It hides the dialog and
			// reports the device as disconnected.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(Huazhi_Setting.this,
						R.string.device_disconnected, Toast.LENGTH_SHORT)
						.show();
			}

		});

	}

	/**
	 * Builds a dialog from view_dialog using the dialog style; the cancel button hides it.
	 */
	@SuppressLint("InflateParams")
	void FormatSD() {
		View view_dialog = LayoutInflater.from(this).inflate(
				R.layout.view_dialog, null);

		// 创建自定义样式dialog
		final Dialog dialog = new Dialog(this, R.style.dialog);
		view_dialog.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		view_dialog.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.hide();
					}
				});
		dialog.setContentView(view_dialog);
		dialog.show();
	}

	/**
	 * Opens a new instance of this activity with the given uitype, title and request code, so each
	 * sub-screen stacks on top of the current one and sends its result back to it.
	 */
	void Huazhi(int type, String title, int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("uitype", type);
		intent.putExtra("title", title);
		intent.putExtra("rcode", requestCode);
		intent.setClass(this, Huazhi_Setting.class);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The toggle state lives in the view's tag. A missing tag or a tag of 0 becomes 1, with the
	 * enabled background and right gravity; any other tag becomes 0, with the disabled background
	 * and left gravity. For example, tag 1 becomes 0 and its content aligns left. The view must be
	 * a LinearLayout.
	 */
	void switchControl(View view) {

		LinearLayout llLayout = (LinearLayout) view;
		int tag = 0;
		if (view.getTag() != null) {
			tag = Integer.parseInt(view.getTag().toString());
		}

		if (tag == 0) {
			view.setTag(1);
			view.setBackgroundResource(R.layout.slipercornerenable);
			llLayout.setGravity(Gravity.RIGHT);
		} else {
			view.setTag(0);
			view.setBackgroundResource(R.layout.slipercornerdisenable);
			llLayout.setGravity(Gravity.LEFT);
		}
	}

	@Override
	public void onClick(final View v) {

		int cid = v.getId();

		// The tag is read before the switch, so the auto_update_date branch sees the state as it
		// was before switchControl flips it.
		int tag = 0;
		if (v.getTag() != null) {
			tag = Integer.parseInt(v.getTag().toString());
		}
		switch (cid) {
		case R.id.trunon_h:
			switchControl(v);
			break;
		case R.id.auto_tb:
			switchControl(v);
			break;
		// The URL and the new status both come from the stored DataLabel. A DataLabel of 0 sends
		// the par=1 URL with status 1, and a DataLabel of 1 sends the par=0 URL with status 0.
		case R.id.date_label: {
			String apiString;
			if (DvrSetting.DataLabel == 0) {
				apiString = apiUrl.get("20081");
			} else {
				apiString = apiUrl.get("20080");
			}

			int DateLabelStatus = 0;
			if (DvrSetting.DataLabel == 1) {
				DateLabelStatus = 0;
			} else {
				DateLabelStatus = 1;
			}
			// The clicked row is passed as the layout so that the 2008 case in sendCMD2Device can
			// redraw it; this cast requires the row to be a LinearLayout.
			sendCMD2Device(2008, DateLabelStatus, apiString, (LinearLayout) v);

			break;
		}

		case R.id.auto_update_date: {

			// This toggle changes only local storage, not the device. It is flipped at once, and
			// the saved value comes from the tag read before the flip, so a switch that was at 0
			// saves "1".
			switchControl(v);

			String strKey = "1";

			if (tag == 0) {
				strKey = "1";
			} else {
				strKey = "0";
			}

			LocalConfig lcConfig = new LocalConfig();
			lcConfig.Save("auto_setting_date", strKey,
					System.currentTimeMillis());
			break;
		}

		case R.id.cphoto_positionlabel:
			switchControl(v);
			break;
		case R.id.linearphototype:
			// Each sub-screen row starts a new instance of this class with the uitype listed first
			// and the title from resources.
			Huazhi(7, getResources().getString(R.string.take_photo_way), 7);
			break;

		case R.id.linearcommsetting:
			Huazhi(2, getResources().getString(R.string.general_settings), 2);
			break;
		case R.id.move_check:
			switchControl(v);
			break;
		case R.id.video_sound: {
			// Unlike the local toggles, this row flips only after the device answers. tag2 is the
			// current state passed to Dvr.Audio, and a reply whose what is 1 is treated as
			// success.
			MyDialog2.Show(getResources().getString(R.string.is_setting), this, true);
			int tag2 = 0;
			if (v.getTag() != null) {
				tag2 = Integer.parseInt(v.getTag().toString());
			}

			final int audioswitch = tag2;

			// The Handler is created inside the click on the main thread, so handleMessage runs on
			// that thread and can touch views and show toasts.
			new Dvr().Audio(tag2, new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					Handler postHandler = new Handler();
					// The busy dialog closes 2 seconds after any reply, whatever its outcome.
					postHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MyDialog2.Hide();
						}
					}, 2000);

					Photo.showmsg("" + msg.what);
					if (msg.what == 1) {

						switchControl(v);
						LocalConfig lcConfig = new LocalConfig();
						// On success, the value saved under DVR_SETTING_CMD(2007) is audioswitch,
						// the state before the flip.
						lcConfig.Save("DVR_SETTING_CMD(2007)",
								String.valueOf(audioswitch),
								System.currentTimeMillis());

					} else {
						Toast.makeText(Huazhi_Setting.this,
								R.string.check_connect_dvr, Toast.LENGTH_SHORT)
								.show();
					}

				}
			});
			break;
		}
		case R.id.linearhuazhisetting:
			Huazhi(3, getResources().getString(R.string.picture_quality_settings), 3);
			break;
		case R.id.linearmoviesplicesettting:
			Huazhi(4, getResources().getString(R.string.video_segmentation), 3);
			break;
		case R.id.linearwgsetting:
			Huazhi(5, getResources().getString(R.string.gravity_induction), 5);
			break;
		case R.id.lineardatesettting:
			Huazhi(6, getResources().getString(R.string.date_time), 6);
			break;
		// Any id not matched above first sets the result through setback, which also finishes the
		// activity, and then hands the click to the base class.
		default:

			setback();

			super.onClick(v);
			break;
		}
	}

	/**
	 * Returns tag_huazhi and tag_videolength with RESULT_OK and closes the screen. Both stay 0
	 * unless a size or time option succeeded in this instance.
	 */
	void setback() {

		Intent intent = new Intent();
		intent.putExtra("", tag_huazhi);
		intent.putExtra("videolength", tag_videolength);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	protected static final int RESULT_1080P = 1;
	protected static final int RESULT_720P = 2;
}
