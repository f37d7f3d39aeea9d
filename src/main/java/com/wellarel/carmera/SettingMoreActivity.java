/*
 * Shows the recorder settings screen and keeps three things in step: the toggle and label views,
 * the values saved through LocalConfig, and the recorder, which is reached by HTTP GET requests to
 * VLCApplication.LastConnectIP. onCreate inflates three setting panels and sends their clicks to
 * onClick. onResume then asks the recorder for its current values, saves each one under a
 * DVR_SETTING_CMD(n) key, calls DvrSetting.Init and repaints the views from DvrSetting's static
 * fields. A recorder toggle changes only after the recorder answers with Status 0. Reset, SD
 * format and Wi-Fi password changes each ask for confirmation first.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.Dvr;
import com.wellarel.bll.DvrSetting;
import com.wellarel.bluetooth.ble.DVRHttp;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.db.LocalConfig;
import com.wellarel.utils.HttpUtils;
import com.wellarel.utils.SPUtils;
import com.wellarel.utils.SpUtil;
import com.wellarel.utils.Util;
import com.wellarel.view.BaseActivity;
import com.wellarel.view.LanguageSwitchActivity;
import com.wellarel.view.PhotoSizeSetting;
import com.wellarel.view.TakePhotoSetting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * The activity itself is the click listener for most rows, so the clicked view's id picks the
 * action in onClick, and ids not matched there go on to BaseActivity.onClick.
 */
public class SettingMoreActivity extends BaseActivity {

    /**
     * Sent with the photo-type and video-size screens; onActivityResult does not look at the
     * request code and switches on the result code instead.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Holds the inflated view_carmera_setting panel, which is added under BaseActivity's
     * baseContent container and contains the three sub-panel containers.
     */
    LinearLayout helpView;
    /**
     * Container for the common settings panel that loadCommSetting inflates.
     */
    LinearLayout commviewLayout;

    /**
     * Set to 1 while the warning dialog from showWarmDialog is up and back to 0 by its OK button,
     * so repeated "dvr_close" broadcasts do not stack several dialogs.
     */
    private int isShowDialog = 0;// 是否正在显示提示对话框
    /**
     * The recording-sound, motion and parking rows below are drawn as toggles: the enabled
     * background with right gravity means on, and the disabled background with left gravity means
     * off.
     */
    private LinearLayout video_sound;
    private LinearLayout move_check;
    private LinearLayout ll_park_monitoring;
    private LinearLayout ll_auto_record;
    /**
     * The language row has its own listener and is not handled in onClick.
     */
    private LinearLayout language;

    /**
     * Filled by showDefultSetting from DvrSetting.VideoSize, and by onActivityResult from the size
     * picked in PhotoSizeSetting.
     */
    private TextView tv_video_size;
    /**
     * Filled with the version text the recorder returns for cmd=3012.
     */
    private TextView tv_dvr_ver;
    /**
     * Filled by getVersionNumber with "Ver " and the app's versionName.
     */
    private TextView tv_app_ver;
    /**
     * Shows the capture mode label, set from DvrSetting.CaptureMode in onResume and forced to
     * single photo by startReset.
     */
    private TextView tv_type;

    /**
     * On and off URLs for the toggles, keyed by command number followed by the wanted value:
     * "20061" sends cmd=2006 with par=1 and "20060" sends par=0. The strings are built once in
     * onCreate with the IP known at that moment.
     */
    Map<String, String> apiUrl = new HashMap<String, String>();

    /**
     * Runs after onCreate, so every view found by the load methods is set when it is used here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Auto record has no recorder request in this screen and is read from DvrSetting alone;
        // values other than 0 or 1 leave the row as it was drawn.
        if (DvrSetting.AUTO_REC == 1) {
            ll_auto_record.setBackgroundResource(R.layout.slipercornerenable);
            ll_auto_record.setGravity(Gravity.RIGHT);
        } else if (DvrSetting.AUTO_REC == 0) {
            ll_auto_record.setBackgroundResource(R.layout.slipercornerdisenable);
            ll_auto_record.setGravity(Gravity.LEFT);
        }
        // Only capture modes 1 and 2 have labels; any other value leaves tv_type's text unchanged.
        if (DvrSetting.CaptureMode == 1) {
            tv_type.setText(getResources().getString(R.string.single_photo));
        } else if (DvrSetting.CaptureMode == 2) {
            tv_type.setText(getResources().getString(R.string.two_photo));

        }
        // Asked on every resume, so returning from a sub screen such as PhotoSizeSetting or
        // Huazhi_Setting reloads the recorder's values and repaints the toggles.
        getDvrDefaultSettings();
    }

    /**
     * Fetches the recorder's current values with cmd=3014 and expects XML in which Cmd and Status
     * elements come in pairs. The two lists are matched by index, so the i-th Cmd takes the i-th
     * Status. After saving, DvrSetting is reloaded and the screen is repainted.
     */
    private void getDvrDefaultSettings() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // 获取默认设置
        asyncHttpClient.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3014", new AsyncHttpResponseHandler() {

            // Both lists belong to this one handler and are created fresh when a reply arrives.
            private ArrayList<String> status;
            private ArrayList<String> cmds;

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // 2002,2003,2006,2007,2011,2022
                ByteArrayInputStream in = new ByteArrayInputStream(responseBody);
                // A pull parser reads the reply once from start to end, which is enough for a flat
                // list of Cmd and Status elements.
                XmlPullParser pullParser = Xml.newPullParser();
                try {
                    pullParser.setInput(in, "UTF-8");
                    int event = pullParser.getEventType();
                    // The lists are created before the loop, so a reply with no pairs leaves them
                    // empty and nothing is saved below.
                    cmds = new ArrayList<String>();
                    status = new ArrayList<String>();
                    while (event != XmlPullParser.END_DOCUMENT) {

                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:

                                break;

                            case XmlPullParser.START_TAG:
                                // Tag names are matched ignoring case. nextText returns the
                                // element's text and moves the parser to its end tag, so the
                                // following next call continues after that element.
                                if (pullParser.getName().equalsIgnoreCase("Cmd")) {
                                    String cmd = pullParser.nextText();
                                    cmds.add(cmd);
                                } else if (pullParser.getName().equalsIgnoreCase("Status")) {
                                    String state = pullParser.nextText();
                                    status.add(state);
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                break;

                        }

                        event = pullParser.next();
                    }
                    // The stream is closed only on the success path; a parse exception returns
                    // before this line.
                    in.close();
                } catch (Exception e) {
                    // A reply that does not parse leaves the saved settings as they are.
                    return;
                }
                // Only the listed command numbers are stored, and any other Cmd in the reply is
                // read but ignored. For example, Cmd 2006 with Status 1 is saved as key
                // "DVR_SETTING_CMD(2006)" with value "1" and the current time.
                LocalConfig config = new LocalConfig();
                // Every branch saves in the same way; the chain of checks only limits which
                // command numbers are kept.
                for (int i = 0; i < cmds.size(); i++) {
                    if ("2002".equals(cmds.get(i))) {
                        config.Save("DVR_SETTING_CMD(" + cmds.get(i) + ")", status.get(i) + "",
                                System.currentTimeMillis());
                    } else if ("2003".equals(cmds.get(i))) {
                        config.Save("DVR_SETTING_CMD(" + cmds.get(i) + ")", status.get(i) + "",
                                System.currentTimeMillis());
                    } else if ("2006".equals(cmds.get(i))) {
                        // 移动侦测
                        config.Save("DVR_SETTING_CMD(" + cmds.get(i) + ")", status.get(i) + "",
                                System.currentTimeMillis());
                    } else if ("2007".equals(cmds.get(i))) {
                        // 录音
                        config.Save("DVR_SETTING_CMD(" + cmds.get(i) + ")", status.get(i) + "",
                                System.currentTimeMillis());
                    } else if ("2011".equals(cmds.get(i))) {
                        config.Save("DVR_SETTING_CMD(" + cmds.get(i) + ")", status.get(i) + "",
                                System.currentTimeMillis());
                    } else if ("2022".equals(cmds.get(i))) {
                        // 停车监控
                        config.Save("DVR_SETTING_CMD(" + cmds.get(i) + ")", status.get(i) + "",
                                System.currentTimeMillis());
                    }
                }
                // Reloads DvrSetting's static fields from the values just saved, and
                // showDefultSetting reads those fields on the next line.
                DvrSetting.Init();
                showDefultSetting();
            }

            // A failed request leaves the views and the saved values as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the life
     * of the activity.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog opens only when none is already showing; other actions are ignored.
            if (intent.getAction().equals("dvr_close") && isShowDialog == 0) {
                showWarmDialog();
            }
        }
    };
    int tag_huazhi = 0;

    /**
     * Paints the three recorder toggles and the size, segment-length and gravity labels from
     * DvrSetting. It first starts the version request, which runs on its own and does not hold up
     * the painting below.
     */
    private void showDefultSetting() {
        getDvrVersion();
        // A toggle value other than 0 or 1 leaves the row as it was drawn. The rows' tags are not
        // changed here; onClick reads DvrSetting, not the tag, for these rows.
        if (DvrSetting.MoveCatch == 0) {
            move_check.setBackgroundResource(R.layout.slipercornerdisenable);
            move_check.setGravity(Gravity.LEFT);
        } else if (DvrSetting.MoveCatch == 1) {
            move_check.setBackgroundResource(R.layout.slipercornerenable);
            move_check.setGravity(Gravity.RIGHT);
        }// 2006

        if (DvrSetting.ParkingMonitoring == 0) {
            ll_park_monitoring.setBackgroundResource(R.layout.slipercornerdisenable);
            ll_park_monitoring.setGravity(Gravity.LEFT);
        } else if (DvrSetting.ParkingMonitoring == 1) {
            ll_park_monitoring.setBackgroundResource(R.layout.slipercornerenable);
            ll_park_monitoring.setGravity(Gravity.RIGHT);
        }// 2022

        if (DvrSetting.RecordAudio == 0) {
            video_sound.setBackgroundResource(R.layout.slipercornerdisenable);
            video_sound.setGravity(Gravity.LEFT);
        } else if (DvrSetting.RecordAudio == 1) {
            video_sound.setBackgroundResource(R.layout.slipercornerenable);
            video_sound.setGravity(Gravity.RIGHT);
        }// 2007

        // Only VideoSize 0 and 1 have labels here, so any other value keeps the label's previous
        // text.
        if (DvrSetting.VideoSize == 0) {
            tv_video_size.setText("1920*1080");
        } else if (DvrSetting.VideoSize == 1) {
            tv_video_size.setText("1280*720");
        }

        // Values 0 to 3 have their own labels, and every other value, including negatives, falls
        // to the last label. For example, 7 shows the max label.
        if (DvrSetting.VideoTimeSize == 0) {
            videoTimeTextView.setText(getResources().getString(R.string.close));
        } else if (DvrSetting.VideoTimeSize == 1) {
            videoTimeTextView.setText(getResources().getString(R.string.three_min));
        } else if (DvrSetting.VideoTimeSize == 2) {
            videoTimeTextView.setText(getResources().getString(R.string.five_min));
        } else if (DvrSetting.VideoTimeSize == 3) {
            videoTimeTextView.setText(getResources().getString(R.string.ten_min));
        } else {
            videoTimeTextView.setText(getResources().getString(R.string.max));
        }

        // Uses the same scheme as the segment length: 0 to 3 are labelled, and anything else shows
        // the max sensitivity label.
        if (DvrSetting.VideoGs == 0) {
            videoGsTextView.setText(getResources().getString(R.string.close));
        } else if (DvrSetting.VideoGs == 1) {
            videoGsTextView.setText(getResources().getString(R.string.low_sensitivity));
        } else if (DvrSetting.VideoGs == 2) {
            videoGsTextView.setText(getResources().getString(R.string.medium_sensitivity));
        } else if (DvrSetting.VideoGs == 3) {
            videoGsTextView.setText(getResources().getString(R.string.high_sensitivity));
        } else {
            videoGsTextView.setText(getResources().getString(R.string.max_sensitivity));
        }

    }

    /**
     * Builds the screen inside BaseActivity's layout. The load methods must run here, before
     * onResume, because onResume and showDefultSetting use the views they find.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Title.setText(R.string.setting);
        // Makes the settings panel fill the base content area both ways.
        LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.baseContent);

        helpView = (LinearLayout) View.inflate(this,
                R.layout.view_carmera_setting, null);
        // helpView is added before the sub-panels are loaded, because the activity's findViewById
        // finds their containers only once helpView is part of the view tree.
        linearLayout.addView(helpView);
        helpView.setLayoutParams(paraLayoutParams);
        findViewById(R.id.linearphotosetting).setOnClickListener(this);
        findViewById(R.id.linearrecordsetting).setOnClickListener(this);

        // Each pair holds the on and off URL for one toggle. onClick uses the 2006 and 2022
        // entries, while audio builds its own URL in SwitchAudio.
        apiUrl.put("20061", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2006&par=1");
        apiUrl.put("20060", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2006&par=0");
        apiUrl.put("20221", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2022&par=1");
        apiUrl.put("20220", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2022&par=0");
        apiUrl.put("20071", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=1");
        apiUrl.put("20070", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=0");
        apiUrl.put("20111", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=1");
        apiUrl.put("20110", "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2011&par=0");

        // The order matters only in that all three panels must exist before the receiver can raise
        // a dialog and before onResume paints them.
        loadCommSetting();
        loadCarmeraSetting();
        loadPhotoSetting();
        registerBoradcastReceiver();
    }

    /**
     * Listens for the "dvr_close" action. The receiver must be unregistered exactly once, which
     * onDestroy does.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("dvr_close");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * The flag is set before the dialog is built, and only the OK button clears it back to 0.
     */
    private void showWarmDialog() {
        isShowDialog = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_warm, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);// 去掉系统的默认自带的布局样式
        Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
        bt_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        isShowDialog = 0;
                    }
                });
        dialog.show();
    }

    /**
     * The receiver is unregistered before the base class tears down, matching the registration
     * made in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Adds the common settings panel and sends its rows to onClick. auto_tb's tag starts from
     * DvrSetting.AutoSyncDate, so switchControl draws it in its saved state.
     */
    private void loadCommSetting() {
        commviewLayout = (LinearLayout) findViewById(R.id.viewcarmeracommsetting);
        View view = View.inflate(this, R.layout.activity_common_setting, null);

        commviewLayout.addView(view);
        // Layout params are read after addView, because a view inflated with a null root has none
        // until its parent assigns default ones when it is added.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
        View touchView = view.findViewById(R.id.trunon_h);
        View ll_change_psw = view.findViewById(R.id.ll_change_psw);
        ll_change_psw.setOnClickListener(this);
        // touchView has no tag set, so switchControl draws it in the off state.
        touchView.setOnClickListener(this);
        switchControl(touchView);
        view.findViewById(R.id.auto_tb).setOnClickListener(this);
        view.findViewById(R.id.auto_tb).setTag(DvrSetting.AutoSyncDate);
        switchControl(view.findViewById(R.id.auto_tb));
        view.findViewById(R.id.resetdefault).setOnClickListener(this);
    }

    /**
     * Adds the recording panel, keeps references to its labels and toggles, and seeds each
     * toggle's tag from DvrSetting before drawing it. The tags are only the starting state,
     * because onClick picks the next value for motion and parking from DvrSetting.
     */
    void loadCarmeraSetting() {
        LinearLayout carmeraLayout = (LinearLayout) findViewById(R.id.viewcarmerasetting);

        View view = View.inflate(this, R.layout.view_crecord_setting, null);

        carmeraLayout.addView(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
        view.findViewById(R.id.linearcommsetting).setOnClickListener(this);
        // tv_video_size and the two text views below are written later by showDefultSetting and
        // onActivityResult, so they must be assigned here first.
        tv_video_size = (TextView) view.findViewById(R.id.TextView05);
        view.findViewById(R.id.linearhuazhisetting).setOnClickListener(this);

        view.findViewById(R.id.linearmoviesplicesettting).setOnClickListener(
                this);
        view.findViewById(R.id.linearwgsetting).setOnClickListener(this);
        view.findViewById(R.id.lineardatesettting).setOnClickListener(this);

        video_sound = (LinearLayout) view.findViewById(R.id.video_sound);
        move_check = (LinearLayout) view.findViewById(R.id.move_check);
        ll_park_monitoring = (LinearLayout) view
                .findViewById(R.id.ll_park_monitoring);
        video_sound.setOnClickListener(this);
        move_check.setOnClickListener(this);
        ll_park_monitoring.setOnClickListener(this);
        view.findViewById(R.id.lineardelsd).setOnClickListener(this);
        videoTimeTextView = (TextView) view.findViewById(R.id.TextView051);
        videoGsTextView = (TextView) view.findViewById(R.id.TextView07);

        view.findViewById(R.id.move_check).setTag(
                DvrSetting.MoveCatch);
        switchControl(view.findViewById(R.id.move_check));
        view.findViewById(R.id.ll_park_monitoring).setTag(
                DvrSetting.ParkingMonitoring);
        switchControl(view.findViewById(R.id.ll_park_monitoring));
        view.findViewById(R.id.video_sound).setTag(
                DvrSetting.RecordAudio);
        switchControl(view.findViewById(R.id.video_sound));

    }

    /**
     * Adds the photo panel, which holds the capture-type row, the auto-record toggle, the two
     * version labels, the language row and the recorder upgrade row.
     */
    void loadPhotoSetting() {
        SpUtil.readSp(SettingMoreActivity.this, "type", "0");
        LinearLayout photoLayout = (LinearLayout) findViewById(R.id.viewcarmeraphotosetting);
        View view = View.inflate(this, R.layout.view_cphoto_setting, null);
        photoLayout.addView(view);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
        view.findViewById(R.id.linearphototype).setOnClickListener(this);

        ll_auto_record = (LinearLayout) view.findViewById(R.id.ll_auto_record);
        ll_auto_record.setOnClickListener(this);
        tv_dvr_ver = (TextView) view.findViewById(R.id.tv_dvr_ver);
        language = (LinearLayout) view.findViewById(R.id.language);
        // The language row opens LanguageSwitchActivity through its own listener and does not pass
        // through onClick.
        language.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SettingMoreActivity.this,
                        LanguageSwitchActivity.class);
                SettingMoreActivity.this.startActivity(intent);
            }
        });
        tv_app_ver = (TextView) view.findViewById(R.id.tv_app_ver);
        tv_type = (TextView) view.findViewById(R.id.maintitle);
        view.findViewById(R.id.upgradedvr).setOnClickListener(this);
    }

    /**
     * Opens Huazhi_Setting with the panel kind in "uitype" and the title in "title". Callers pass
     * the same number as the request code; for example, video segmentation uses 4 for both.
     */
    void Huazhi(int type, String title, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("uitype", type);
        intent.putExtra("title", title);
        intent.setClass(this, Huazhi_Setting.class);
        startActivityForResult(intent, requestCode);
    }

    TextView huazhiTextView;
    TextView videoTimeTextView;
    TextView videoGsTextView;
    int tag_videolength = 0;

    /**
     * Draws a toggle from its tag. Tag 1 means on, and anything else, including a missing tag,
     * means off. The tag's string form is parsed as an int, so a non-numeric tag throws
     * NumberFormatException, and the view must be a LinearLayout for the cast.
     */
    void switchControl(View view) {
        LinearLayout layout = (LinearLayout) view;

        int tag = 0;
        if (view.getTag() != null) {// 当前状态
            tag = Integer.parseInt(view.getTag().toString());
        }
        if (tag == 1) {
            view.setBackgroundResource(R.layout.slipercornerenable);
            layout.setGravity(Gravity.RIGHT);
        } else {
            view.setBackgroundResource(R.layout.slipercornerdisenable);
            layout.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Sends one toggle command. Only when the reply's Status is 0 does it store status as the
     * view's tag, redraw the view, save the value under DVR_SETTING_CMD(type) and reload
     * DvrSetting. For example, with move_check off a click gives type 2006, status 1 and a URL
     * with par=1; a reply of Status 0 turns the row on and saves "1".
     */
    void sendCMD2Device(final int type, final int status, String urlString, final View view) {
        // The progress dialog stays up until either callback hides it.
        MyDialog2.Show(getResources().getString(R.string.is_setting), this, true);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlString,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        MyDialog2.Hide();
                        try {
                            // A body that is not XML, or that has no Status element, throws here
                            // and ends in the fail toast.
                            String result = new String(responseBody);
                            Document document = DocumentHelper.parseText(result);
                            Element root = document.getRootElement();
                            Element statusElement = root.element("Status");
                            String state = statusElement.getText().trim();
                            if (state.equals("0")) {
                                view.setTag(status);
                                switchControl(view);
                                LocalConfig config = new LocalConfig();
                                config.Save("DVR_SETTING_CMD(" + type + ")", status + "", System.currentTimeMillis());
                                DvrSetting.Init();
                                Toast.makeText(SettingMoreActivity.this,
                                        R.string.setting_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingMoreActivity.this,
                                        R.string.setting_fail, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            Log.e("wellarel.Mode.ChangeMode",
                                    e.getMessage());
                            Toast.makeText(SettingMoreActivity.this,
                                    R.string.setting_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Covers the case where no usable HTTP reply arrived; the toggle, the saved
                    // values and DvrSetting stay unchanged.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        MyDialog2.Hide();
                        Toast.makeText(SettingMoreActivity.this,
                                R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows the restore-factory-settings confirmation. OK runs startReset. Cancel hides this
     * dialog and also the progress dialog that onClick showed before calling this method.
     */
    @SuppressLint("InflateParams")
    void ResetDefaultSetting() {
        View dv = LayoutInflater.from(this).inflate(R.layout.view_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        TextView textView = (TextView) dv.findViewById(R.id.textView2);
        textView.setText(getResources().getString(R.string.restore_factory_settings));
        dv.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.hide();
                // 重置默认值
                startReset();
            }
        });
        dv.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.hide();
                MyDialog2.Hide();
            }
        });
        dialog.setContentView(dv);
        dialog.show();
    }

    /**
     * Asks the recorder to reset with cmd=3011. On Status 0 it reads the recorder's values again,
     * so the toggles and labels show the restored state.
     */
    private void resetSetting() {
        MyDialog2.Show(getResources().getString(R.string.restoring_factory_settings), this, true);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3011",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        MyDialog2.Hide();
                        // DVRHttp.PraseXML supplies the Status element, and only the text "0"
                        // counts as success.
                        if ("0".equals(DVRHttp.PraseXML(responseBody, "Status").getText())) {
                            MyDialog2.Hide();
                            getDvrDefaultSettings();
                            Toast.makeText(SettingMoreActivity.this, R.string.restore_settings_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingMoreActivity.this, R.string.restore_settings_fail_retry, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        MyDialog2.Hide();
                        Toast.makeText(SettingMoreActivity.this, R.string.restore_settings_fail_retry, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sets auto record to on and capture mode to 1 locally, updates their views and saves both
     * under their LocalConfig keys. It then reloads DvrSetting and sends the recorder's reset
     * request, so the local part is applied even if that request fails.
     */
    private void startReset() {
        ll_auto_record.setBackgroundResource(R.layout.slipercornerenable);
        ll_auto_record.setGravity(Gravity.RIGHT);
        LocalConfig config = new LocalConfig();
        config.Save("DVR_SETTING_AUTO_REC", "1", System.currentTimeMillis());

        tv_type.setText(getResources().getString(R.string.single_photo));
        config.Save("DVR_SETTING_ONE_OR_TWO", "1", System.currentTimeMillis());
        DvrSetting.Init();
        resetSetting();
    }

    /**
     * Turns motion detection off on the recorder. On Status 0 it saves "0" for 2006, redraws
     * move_check as off and then calls setSoundOn. Any other Status, or a parse failure, stops the
     * chain with the fail toast.
     */
    protected void setMotionDetection() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2006&par=0", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody);
                    Document document;
                    document = DocumentHelper.parseText(result);
                    Element root = document.getRootElement();
                    Element statusElement = root.element("Status");
                    String state = statusElement.getText().trim();
                    if (state.equals("0")) {
                        LocalConfig config = new LocalConfig();
                        config.Save("DVR_SETTING_CMD(2006)", "0", System.currentTimeMillis());
                        DvrSetting.Init();
                        move_check.setBackgroundResource(R.layout.slipercornerdisenable);
                        move_check.setGravity(Gravity.LEFT);
                        setSoundOn();
                    } else {
                        Toast.makeText(SettingMoreActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("wellarel.Mode.ChangeMode", e.getMessage());
                    Toast.makeText(SettingMoreActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Turns recording sound on with cmd=2007&par=1. On Status 0 it saves "1", reloads DvrSetting
     * and draws video_sound as on. It also hides any progress dialog that is showing.
     */
    protected void setSoundOn() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=1", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                MyDialog2.Hide();
                try {
                    String result = new String(responseBody);
                    Document document = DocumentHelper.parseText(result);
                    Element root = document.getRootElement();
                    Element statusElement = root.element("Status");
                    String state = statusElement.getText().trim();
                    if (state.equals("0")) {
                        LocalConfig config = new LocalConfig();
                        config.Save("DVR_SETTING_CMD(2007)", "1", System.currentTimeMillis());
                        DvrSetting.Init();
                        video_sound.setBackgroundResource(R.layout.slipercornerenable);
                        video_sound.setGravity(Gravity.RIGHT);
                    } else {
                        Toast.makeText(SettingMoreActivity.this,
                                R.string.setting_fail, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Log.e("wellarel.Mode.ChangeMode", e.getMessage());
                    Toast.makeText(SettingMoreActivity.this,
                            R.string.setting_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Only the listed result codes carry a new video size. The "size" extra is shown as the label
     * and saved with SPUtils.setScreenQuality. A null intent, which is what arrives when a sub
     * screen returns no data, ends the method early, and other result codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        System.out.println("resultCode:" + resultCode);
        if (intent == null) {
            Util.showPrintMsg("onActivityResult null");
            return;
        }
        switch (resultCode) {
            // All five codes share one branch, so the size text itself comes from the extra and
            // not from the code.
            case 640:
            case 854:
            case 1280:
            case 1440:
            case 1920:
                String size = intent.getStringExtra("size");
                tv_video_size.setText(size);
                SPUtils.setScreenQuality(this, size);
                break;

        }
    }

    /**
     * Asks for confirmation before formatting. OK starts the format request and then hides the
     * dialog, and Cancel only hides it. The dialog's text is whatever the view_dialog layout
     * holds.
     */
    @SuppressLint("InflateParams")
    void FormatSD() {
        View dv = LayoutInflater.from(this).inflate(R.layout.view_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dv.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                formatSDCard();
                dialog.hide();
            }
        });
        dv.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.hide();
            }
        });
        dialog.setContentView(dv);
        dialog.show();

    }

    /**
     * Sends the format request with cmd=3010&par=1. The success or fail toast depends on whether
     * the reply's Status is "0".
     */
    protected void formatSDCard() {
        MyDialog2.Show(getResources().getString(R.string.is_formatting), this, true);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3010&par=1", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The progress dialog is hidden one second later, while the toast below shows at
                // once. new Handler() uses the looper of the thread that runs onSuccess.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyDialog2.Hide();
                    }
                }, 1000);
                try {
                    String result = new String(responseBody);
                    Document document = DocumentHelper.parseText(result);
                    Element root = document.getRootElement();
                    Element statusElement = root.element("Status");
                    String state = statusElement.getText().trim();
                    if (state.equals("0")) {
                        Toast.makeText(SettingMoreActivity.this, R.string.format_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SettingMoreActivity.this, R.string.format_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(SettingMoreActivity.this, R.string.format_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // With no reply, the progress dialog is hidden right away rather than after the
                // one-second delay.
                MyDialog2.Hide();
                Toast.makeText(SettingMoreActivity.this, R.string.format_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles clicks on every row registered with this activity. It first reads the clicked view's
     * tag as the current toggle state, using 0 when there is no tag, and then dispatches on the
     * view id.
     */
    @Override
    public void onClick(View view) {
        String apiString;
        int status;
        int tag = 0;
        if (view.getTag() != null) {// 当前状态
            tag = Integer.parseInt(view.getTag().toString());
        }
        int cid = view.getId();
        Intent intent = new Intent();
        switch (cid) {
            case R.id.resetdefault:// 恢复默认设置
                // The progress dialog is shown before the confirmation, and both buttons of
                // ResetDefaultSetting deal with hiding it.
                MyDialog2.Show(getResources().getString(R.string.is_setting), this, true);
                ResetDefaultSetting();

                break;
            case R.id.auto_tb:
                System.out.println(getResources().getString(R.string.auto_sync_switch));
                // Auto sync flips the tag between 0 and 1 with no recorder request. For example,
                // tag 0 becomes 1, the row is drawn on, and "1" is saved under "auto_setting_date"
                // before DvrSetting is reloaded.
                view.setTag(1 - tag);
                switchControl(view);
                new LocalConfig().Save("auto_setting_date", String.valueOf(1 - tag), System.currentTimeMillis());
                DvrSetting.Init();
                break;
            case R.id.ll_change_psw:
                ChangeWifiPsw();
                break;
            case R.id.linearphototype:
                // Passes the current capture mode as "type"; any mode other than 1 or 2 starts
                // TakePhotoSetting without that extra.
                if (DvrSetting.CaptureMode == 1) {
                    intent.putExtra("type", 1);
                } else if (DvrSetting.CaptureMode == 2) {
                    intent.putExtra("type", 2);
                }

                intent.setClass(this, TakePhotoSetting.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.ll_auto_record:
                autoRecord();
                break;
            // 行车记录仪升级
            case R.id.upgradedvr:
                Dvr dvr = new Dvr();
                dvr.UpgradeDvr(this);
                break;
            case R.id.linearcommsetting:
                Huazhi(2, getResources().getString(R.string.general_settings), 2);
                break;
            case R.id.move_check:
                // The URL is chosen from DvrSetting.MoveCatch, not from the tag, and status is the
                // opposite value that sendCMD2Device stores on success. For example, MoveCatch 0
                // picks "20061" and status 1.
                if (DvrSetting.MoveCatch == 0) {
                    apiString = apiUrl.get("20061");
                } else {
                    apiString = apiUrl.get("20060");
                }
                status = DvrSetting.MoveCatch == 0 ? 1 : 0;
                sendCMD2Device(2006, status, apiString, view);
                break;
            case R.id.ll_park_monitoring:
                if (DvrSetting.ParkingMonitoring == 0) {
                    apiString = apiUrl.get("20221");
                } else {
                    apiString = apiUrl.get("20220");
                }
                // Same rule as motion detection: ParkingMonitoring 0 picks "20221" with status 1,
                // and any other value picks "20220" with status 0.
                status = DvrSetting.ParkingMonitoring != 0 ? 0 : 1;
                sendCMD2Device(2022, status, apiString, view);
                break;
            case R.id.video_sound:
                SwitchAudio();
                break;
            case R.id.linearhuazhisetting:
                // Maps the label text to a size index from 1 to 5 by exact comparison; a label
                // matching none of these texts starts PhotoSizeSetting without a "size" extra.
                if (tv_video_size.getText().equals("1920*1080p")) {
                    intent.putExtra("size", 1);
                } else if (tv_video_size.getText().equals("1280*720p")) {
                    intent.putExtra("size", 2);
                } else if (tv_video_size.getText().equals("854*480p")) {
                    intent.putExtra("size", 3);
                } else if (tv_video_size.getText().equals("640*480p")) {
                    intent.putExtra("size", 4);
                } else if (tv_video_size.getText().equals("1440*1080p")) {
                    intent.putExtra("size", 5);
                }
                intent.setClass(this, PhotoSizeSetting.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.linearmoviesplicesettting:
                Huazhi(4,
                        getResources().getString(R.string.video_segmentation), 4);
                break;
            case R.id.linearwgsetting:
                Huazhi(5,
                        getResources().getString(R.string.gravity_induction), 5);
                break;
            case R.id.lineardatesettting:
                Huazhi(6, getResources().getString(R.string.date_time), 6);
                break;
            case R.id.lineardelsd:
                FormatSD();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Flips auto record in LocalConfig only, with no recorder request, based on
     * DvrSetting.AUTO_REC. A value other than 0 or 1 saves nothing, but the success toast still
     * shows.
     */
    private void autoRecord() {
        LocalConfig config = new LocalConfig();
        if (DvrSetting.AUTO_REC == 1) {// 开
            ll_auto_record
                    .setBackgroundResource(R.layout.slipercornerdisenable);
            ll_auto_record.setGravity(Gravity.LEFT);
            config.Save("DVR_SETTING_AUTO_REC", "0", System.currentTimeMillis());
        } else if (DvrSetting.AUTO_REC == 0) {
            ll_auto_record.setBackgroundResource(R.layout.slipercornerenable);
            ll_auto_record.setGravity(Gravity.RIGHT);
            config.Save("DVR_SETTING_AUTO_REC", "1", System.currentTimeMillis());
        }
        DvrSetting.Init();
        Toast.makeText(this, getResources().getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the cmd=2007 URL with par set to the opposite of RecordAudio; for example,
     * RecordAudio 1 gives par=0. The tip is chosen from the value at click time, before the
     * request is sent.
     */
    private void SwitchAudio() {
        String apiString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=";
        apiString += DvrSetting.RecordAudio == 1 ? 0 : 1;
        String tip = getResources().getString(R.string.open_record_success);
        if (DvrSetting.RecordAudio == 1) {
            tip = getResources().getString(R.string.close_record);
        }
        final String msg = tip;
        HttpUtils.getAsyncHttpClient().get(apiString,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        MyDialog2.Hide();
                        DvrSetting.RecordAudio = DvrSetting.RecordAudio == 0 ? 1 : 0;
                        if (DvrSetting.RecordAudio == 0) {
                            video_sound.setBackgroundResource(R.layout.slipercornerdisenable);
                            video_sound.setGravity(Gravity.LEFT);
                        } else if (DvrSetting.RecordAudio == 1) {
                            video_sound.setBackgroundResource(R.layout.slipercornerenable);
                            video_sound.setGravity(Gravity.RIGHT);
                        }
                        Toast.makeText(SettingMoreActivity.this, msg, Toast.LENGTH_SHORT).show();
                        LocalConfig config = new LocalConfig();
                        config.Save("DVR_SETTING_CMD(2007)", DvrSetting.RecordAudio + "", System.currentTimeMillis());
                        DvrSetting.Init();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        MyDialog2.Hide();
                        Toast.makeText(SettingMoreActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Asks the recorder for its version with cmd=3012. When Status is "0", the text of the String
     * element goes into tv_dvr_ver. Parse errors and failed requests are ignored, so the label
     * keeps its old text.
     */
    private void getDvrVersion() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // 获取记录仪版本
        asyncHttpClient.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3012", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    String result = new String(responseBody);
                    Document document = DocumentHelper.parseText(result);
                    Element root = document.getRootElement();
                    Element statusElement = root.element("Status");
                    Element ver_name = root.element("String");
                    String v = statusElement.getText().trim();
                    String version_name = ver_name.getText().trim();
                    if (v.equals("0")) {
                        tv_dvr_ver.setText(version_name);
                        // The app version is filled only after the recorder's version arrives, so
                        // tv_app_ver stays unset when the recorder does not answer.
                        getVersionNumber();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });

    }

    /**
     * Shows the Wi-Fi password dialog. OK sends whatever text is in the field, including an empty
     * one, and then hides the dialog; Cancel only hides it.
     */
    private void ChangeWifiPsw() {
        View dv = LayoutInflater.from(this).inflate(
                R.layout.dialog_change_wifi_psw, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        final TextView newPsw = (TextView) dv.findViewById(R.id.et_new_psw);
        dv.findViewById(R.id.ok).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        changeWIFIPsw(newPsw.getText().toString());
                        dialog.hide();
                    }
                });
        dv.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.hide();
                    }
                });
        dialog.setContentView(dv);
        dialog.show();

    }

    /**
     * Reads this app's versionName from PackageManager for its own package and shows it with a
     * "Ver " prefix; on an exception the label is left as it was.
     */
    private void getVersionNumber() {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            tv_app_ver.setText("Ver " + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new password with cmd=3004&par=0, appending the text to the URL as typed. Success
     * is shown only when the reply's Status is "0".
     */
    protected void changeWIFIPsw(final String psw) {
        MyDialog2.Show(getResources().getString(R.string.modifying_WiFi_password), this, true);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3004&par=0&passcode=" + psw,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // As with formatting, the progress dialog is hidden one second after the
                        // reply, while the result toast shows at once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyDialog2.Hide();
                            }
                        }, 1000);
                        try {
                            String result = new String(responseBody);
                            Document document = DocumentHelper.parseText(result);
                            Element root = document.getRootElement();
                            Element statusElement = root.element("Status");
                            String state = statusElement.getText().trim();
                            if (state.equals("0")) {
                                Toast.makeText(SettingMoreActivity.this,
                                        R.string.modify_WiFi_password_success,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingMoreActivity.this,
                                        R.string.modify_WiFi_password_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(SettingMoreActivity.this,
                                    R.string.modify_WiFi_password_fail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        MyDialog2.Hide();
                        Toast.makeText(SettingMoreActivity.this,
                                R.string.modify_WiFi_password_fail, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }
}
