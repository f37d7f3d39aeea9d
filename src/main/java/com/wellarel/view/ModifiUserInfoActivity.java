/*
 * Shows the signed-in user's profile and lets it be edited and sent to the server. Creation fills
 * the labels from Global.global_UserInfo, or opens the login screen when there is no such user.
 * Tapping the edit toggle turns on edit mode, in which each row opens a small dialog that writes
 * the chosen value back into its label. A new avatar can be picked from the gallery or the camera
 * and then cropped. Tapping the toggle again sends the label values and any cropped image through
 * User.save_userinfo; the reply updates the global user, the local database and the cached avatar
 * file.
 */
package com.wellarel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.User;
import com.wellarel.bll.func;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.db.UserInfo;
import com.wellarel.utils.Util;
import com.wellarel.widget.CircularImage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.vov.vitamio.widget.FileUtil;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifiUserInfoActivity extends Activity implements
        View.OnClickListener
{

    private LinearLayout ll_back;
    private LinearLayout ll_bianji;
    private TextView tv_bianji;

    /**
     * Edit-mode flag flipped by enableEdit; edit() and the phone and sex rows do nothing while it
     * is false.
     */
    boolean b_edit = false;

    private CircularImage iv_header;
    private RelativeLayout rl_phone;
    private TextView tv_phone;
    private RelativeLayout rl_addr;
    private TextView tv_addr;
    private RelativeLayout rl_sex;
    private TextView tv_sex;
    private RelativeLayout rl_brith;
    private TextView tv_birth;
    private RelativeLayout rl_email;
    private TextView tv_email;
    private RelativeLayout rl_nickname;
    private TextView tv_nickname;
    private RelativeLayout rl_zhiye;
    private TextView tv_zhiye;
    private RelativeLayout rl_realname;
    private TextView tv_realname;
    private RelativeLayout rl_company;
    private TextView tv_company;
    private RelativeLayout rl_city;
    private TextView tv_city;
    private RelativeLayout rl_car;
    private TextView tv_car;
    private EditText et_desc;

    /**
     * Avatar file sent by save(): the cached profile image set in LoadUserInfo, replaced by
     * selectImageFile once a crop has produced one.
     */
    private File img;

    /**
     * The three request codes tell onActivityResult which of startActivityForResult's callers is
     * returning: the gallery, the camera or the crop screen.
     */
    private static final int CAMERA_REQUEST_CODE = 1; /* 用来标识请求照相功能的activity */
    private static final int IMAGE_REQUEST_CODE = 0; /* 用来标识请求gallery的activity */
    private static final int REQUESTCODE_CUTTING = 5; /* 用来标识裁剪图片的activity */
    /**
     * Camera output file name; the camera branch of onClick and onActivityResult both build the
     * same path from it in the external storage root, so the two must stay in step.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    /* 弹出choose选择界面 */
    private Button btn_from_photo;
    private Button btn_from_camera;
    /**
     * Holds the avatar source chooser so the gallery and camera button handlers in onClick can
     * dismiss it; edit() uses its own local dialog instead.
     */
    private AlertDialog dialog;

    /**
     * Path returned by FileUtil.saveFile for the cropped avatar; selectImageFile wraps it and
     * stays null until a crop succeeds.
     */
    private String urlpath;
    File selectImageFile;
    String selectImagePathString = "";// 当前选择的头像
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifi_user_info);
        
        // Without a signed-in user Init is skipped, so no view fields are bound and no listeners
        // are set; only the login screen is started.
        if (Global.global_UserInfo == null)
        {
            gotoLogin();
        }
        else
        {
            Init();
            
        }
    }
    
    private void Init()
    {
        // The image loader singleton is set up with default settings here, each time the screen is
        // built.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration
                .createDefault(this);
        ImageLoader.getInstance().init(configuration);
        
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        
        ll_bianji = (LinearLayout) findViewById(R.id.ll_bianji);
        ll_bianji.setOnClickListener(this);
        
        tv_bianji=(TextView)findViewById(R.id.tv_bianji);
        
        iv_header = (CircularImage) findViewById(R.id.iv_header);
        iv_header.setOnClickListener(this);
        
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        rl_phone.setOnClickListener(this);

        rl_addr = (RelativeLayout) findViewById(R.id.rl_addr);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        rl_addr.setOnClickListener(this);
        
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        rl_sex.setOnClickListener(this);

        rl_brith = (RelativeLayout) findViewById(R.id.rl_brith);
        tv_birth = (TextView) findViewById(R.id.tv_birth);
        rl_brith.setOnClickListener(this);
        
        rl_email = (RelativeLayout) findViewById(R.id.rl_email);
        tv_email = (TextView) findViewById(R.id.tv_email);
        rl_email.setOnClickListener(this);
        
        rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        rl_nickname.setOnClickListener(this);
        
        rl_zhiye = (RelativeLayout) findViewById(R.id.rl_zhiye);
        tv_zhiye = (TextView) findViewById(R.id.tv_zhiye);
        rl_zhiye.setOnClickListener(this);
        
        rl_realname = (RelativeLayout) findViewById(R.id.rl_realname);
        tv_realname = (TextView) findViewById(R.id.tv_realname);
        rl_realname.setOnClickListener(this);
        
        rl_company = (RelativeLayout) findViewById(R.id.rl_company);
        tv_company = (TextView) findViewById(R.id.tv_company);
        rl_company.setOnClickListener(this);
        
        rl_city = (RelativeLayout) findViewById(R.id.rl_city);
        tv_city = (TextView) findViewById(R.id.tv_city);
        rl_city.setOnClickListener(this);
        
        rl_car = (RelativeLayout) findViewById(R.id.rl_car);
        tv_car = (TextView) findViewById(R.id.tv_car);
        rl_car.setOnClickListener(this);
        
        et_desc = (EditText) findViewById(R.id.et_desc);
        
        // Must run after every label above is bound, because it writes into all of them.
        LoadUserInfo();
    }
    
    protected void LoadUserInfo()
    {
    	// The avatar is read from the app image folder under the profile file name; if decoding
    	// fails the bitmap is null and the header image is cleared. img points at the same file so
    	// save() has something to upload even without a new crop.
    	Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.appImagePath+ Global.global_UserInfo.profile); 
    	img=new File(AppConfig.appImagePath + Global.global_UserInfo.profile);
        iv_header.setImageBitmap(bitmap);
        tv_phone.setText( Global.global_UserInfo.phone);
        // The address row shows the user's city field, while the city row further down shows
        // hometown; save() and the reply handler keep the same pairing.
        tv_addr.setText( Global.global_UserInfo.city);
        // Only the exact string "1" shows the male label; any other value, null included, shows
        // female.
        tv_sex.setText( "1".equals(Global.global_UserInfo.sex)?R.string.sex_male:R.string.sex_female);
        tv_birth.setText( Global.global_UserInfo.birthday);
        tv_email.setText( Global.global_UserInfo.email);
        tv_nickname.setText( Global.global_UserInfo.nickname);
        tv_zhiye.setText( Global.global_UserInfo.job);
        tv_realname.setText( Global.global_UserInfo.realname);
        tv_company.setText( Global.global_UserInfo.company);
        tv_city.setText( Global.global_UserInfo.hometown);
        tv_car.setText( Global.global_UserInfo.car);
        et_desc.setText( Global.global_UserInfo.intro);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_bianji:
            	enableEdit();
                break;
            
            case R.id.iv_header:
            	// The chooser opens only while the toggle label reads the save text, which
            	// enableEdit sets exactly when edit mode turns on.
            	if (tv_bianji.getText().equals(getResources().getString(R.string.save)))
            	{
            		showChooseDialog();
            	}
                break;
            case R.id.rl_phone:
            	// Phone and sex can be set once: if the label already holds non-blank text a
            	// "can't modify" toast is shown and no dialog opens.
            	if (b_edit)
            	{
            		if (!TextUtils.isEmpty(tv_phone.getText().toString().trim())){
            			Util.showShortToast(this, getResources().getString(R.string.cant_modify));
            			break;
            		}
            		edit(R.id.tv_phone);
            	}
                break;
            case R.id.rl_addr:
            	// Most rows call edit() straight away; edit() itself returns at once when edit
            	// mode is off.
            	edit(R.id.tv_addr);
               
                break;
            case R.id.rl_sex:
            	if (b_edit)
            	{
            		if (!TextUtils.isEmpty(tv_sex.getText().toString().trim())){
            			Util.showShortToast(this, getResources().getString(R.string.cant_modify));
            			break;
            		}
            		edit(R.id.tv_sex);
            	}
                break;
            case R.id.rl_brith:
            	edit(R.id.tv_birth);
                break;
            case R.id.rl_email:
            	edit(R.id.tv_email);
                break;
            case R.id.rl_nickname:
            	edit(R.id.tv_nickname);
                break;
            case R.id.rl_zhiye:
            	edit(R.id.tv_zhiye);
                break;
            case R.id.rl_realname:
            	edit(R.id.tv_realname);
                break;
            case R.id.rl_company:
            	edit(R.id.tv_company);
                break;
            case R.id.rl_city:
            	edit(R.id.tv_city);
                break;
            case R.id.rl_car:
            	edit(R.id.tv_car);
                break;
            case R.id.et_desc:
            	edit(R.id.et_desc);
                break;
            
            case R.id.btn_from_photo:
                // The chooser is dismissed before leaving so it is not still showing when the
                // picker returns.
                dialog.dismiss();
                Intent intentFromGallery = new Intent();
                intentFromGallery.setType("image/*"); // 设置文件类型
                intentFromGallery
                        .setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intentFromGallery,
                        IMAGE_REQUEST_CODE);
                break;
            case R.id.btn_from_camera:
                dialog.dismiss();
                Intent intentFromCapture = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // 判断存储卡是否可以用，可用进行存储
                if (hasSdcard())
                {
                    intentFromCapture.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(),
                                    IMAGE_FILE_NAME)));
                }
                
                startActivityForResult(intentFromCapture,
                        CAMERA_REQUEST_CODE);
                break;
            
        }
        
    }

    /**
     * Builds a fresh dialog on every tap and fills it according to the target label's id. The text
     * box, the city and sex arrays and the date picker are all created up front, and each case
     * uses only the ones it needs. OK handlers copy the entry into the matching label but do not
     * touch Global.global_UserInfo; values only leave the screen when save() runs.
     */
    protected void edit(int id){
    	if (!b_edit)
    		return;
    	// A single EditText is shared by whichever text case runs; since a new one is made on each
    	// call, no old input carries over.
    	final EditText e=new EditText(this);
    	Resources res=getResources();
    	final String []cities= res.getStringArray(R.array.city_description_list);
    	String s_sex= getResources().getString(R.string.sex_male)+","+getResources().getString(R.string.sex_female) ;
        // Sex choices come from splitting the two joined labels on a comma, giving two entries as
        // long as neither label contains a comma itself.
        final String []sex= s_sex.split(",");
    	final DatePicker dp=new DatePicker(this);
    	// Hides the calendar so only the spinner part of the picker is shown.
    	dp.setCalendarViewShown(false);
    	
    	View view = LayoutInflater.from(this).inflate(
				R.layout.view_dialog2, null);
		// 初始化Dialog
		final Dialog dialog = new Dialog(this,
		R.style.dialog);
		dialog.setContentView(view);
		// 初始化控件
		TextView tView=(TextView) view.findViewById(R.id.tvdialogtitle);
		LinearLayout tcontentLayout=(LinearLayout) view.findViewById(R.id.dialogcontent);
		Button okButton=(Button) view.findViewById(R.id.ok);
		Button cancelButton=(Button) view.findViewById(R.id.cancel);
		// 弹出的dialog的取消事件
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();				
			}
		});
    	switch (id) {
		case R.id.tv_phone:
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_phone.setText(str);
					dialog.dismiss();				
				}
			});
			tView.setText(getResources().getString(R.string.input_contact_way));
			e.setTextSize(14);
			e.setFocusable(true); 
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	        dialog.show();
			break;
		case R.id.tv_addr:
			// For the address list OK just closes; the value is set when a row is tapped.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();				
				}
			});
			ListView listView=new ListView(this);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,cities);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg3 is the row id, which for an ArrayAdapter equals the row position, so
					// tapping the third row gives 2 and reads cities[2].
					tv_addr.setText(cities[(int)arg3]);
					dialog.dismiss();
				}
			});
			tcontentLayout.addView(listView);
			tView.setText(getResources().getString(R.string.input_area));
			dialog.show();
			break;
		// The sex list has no OK handler; choosing a row sets the label and closes the dialog.
		case R.id.tv_sex:
			ListView slistView=new ListView(this);
			ArrayAdapter<String> sadapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,sex);
			slistView.setAdapter(sadapter);
			slistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					tv_sex.setText(sex[(int)arg3]);
					dialog.dismiss();
				}
			});
			tcontentLayout.addView(slistView);
			tView.setText(getResources().getString(R.string.input_sex));
			dialog.show();
			break;
		case R.id.tv_birth:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// DatePicker months start at zero, hence the plus one; no zero padding is
					// added, so 5 March 1990 becomes "1990-3-5".
					String str=dp.getYear()+"-"+(dp.getMonth()+1)+"-"+dp.getDayOfMonth();
					tv_birth.setText(str);
					dialog.dismiss();
				}
			});
			// Only the date picker is placed in the dialog for this case; the text box settings
			// that follow are applied to a box that is never shown.
			tcontentLayout.addView(dp);
			tView.setText(getResources().getString(R.string.input_date));
			e.setTextSize(14);
			e.setFocusable(true); 
			e.setBackgroundResource(R.drawable.texteditselector);
	        dialog.show();
			break;
		case R.id.tv_email:
			okButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_email.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_email));
			e.setTextSize(14);
			// Single-line boxes are used for email, nickname, job, real name, company, city and
			// car; the phone box has no line limit.
			e.setMaxLines(1);
			e.setFocusable(true); 
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.tv_nickname:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_nickname.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_nickname));
			e.setTextSize(14);
			e.setMaxLines(1);
			e.setFocusable(true); 
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.tv_zhiye:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_zhiye.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_job));
			e.setTextSize(14);
			e.setMaxLines(1);
			e.setFocusable(true); 
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.tv_realname:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_realname.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_realname));
			e.setTextSize(14);		
			e.setFocusable(true); 
			e.setMaxLines(1);
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.tv_company:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_company.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_company));
			e.setTextSize(14);
			e.setMaxLines(1);
			e.setFocusable(true); 
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.tv_city:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_city.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_city));
			e.setTextSize(14);
			e.setFocusable(true); 
			e.setMaxLines(1);
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.tv_car:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String str= e.getText().toString();
					tv_car.setText(str);
					dialog.dismiss();
				}
			});
			tView.setText(getResources().getString(R.string.input_car));
			e.setTextSize(14);
			e.setFocusable(true); 
			e.setMaxLines(1);
			e.setBackgroundResource(R.drawable.texteditselector);
	    	tcontentLayout.addView(e);
	    	dialog.show();
			break;
		case R.id.et_desc:
			// The introduction uses a stock AlertDialog rather than the custom layout, with a
			// positive button only; going back leaves the text as it was.
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.input_introduction))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(e)
			.setPositiveButton(getResources().getString(R.string.enter), new DialogInterface.OnClickListener() {   
			    @Override
			    public void onClick(DialogInterface dialog, int i) {
			    	String str= e.getText().toString();
			    	et_desc.setText(str);
			    }
			})
			.show();
			break;
		default:
			break;
		}
    }

    private void showChooseDialog()
    {
        // The chooser buttons are routed back to this activity's onClick, which tells them apart
        // by view id.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.choice_image_dialog, null);
        dialog = builder.create();
        // Zero spacing on all sides so the custom layout fills the dialog.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        btn_from_photo = (Button) view.findViewById(R.id.btn_from_photo);
        btn_from_camera = (Button) view
                .findViewById(R.id.btn_from_camera);
        btn_from_photo.setOnClickListener(this);
        btn_from_camera.setOnClickListener(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked, so a cancelled gallery or camera pick still goes on to
        // the crop step with whatever data arrives.
        switch (requestCode)
        {
            case IMAGE_REQUEST_CODE:
            	try {
            	    // If the gallery returns no intent, data.getData() throws
            	    // NullPointerException; it is caught and printed, and no crop starts.
            	    startPhotoZoom(data.getData());
            	} catch (NullPointerException e) {
            	    e.printStackTrace();//输出错误信息 
            	}
                
                break;
            case CAMERA_REQUEST_CODE:
                // The photo is read from the same storage-root path the camera branch of onClick
                // asked the camera to write to.
                File temp = new File(Environment.getExternalStorageDirectory()
                        + "/" + IMAGE_FILE_NAME);
                startPhotoZoom(Uri.fromFile(temp));
                
                break;
            case REQUESTCODE_CUTTING:
                // A null intent from the crop screen skips setPicToView, so the earlier avatar is
                // kept.
                if (data != null)
                {
                    setPicToView(data);
                }
                break;
            
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void startPhotoZoom(Uri uri)
    {
        // Starts the system crop action with a 1:1 frame and a 150 by 150 output. Because
        // return-data is true, the cropped bitmap comes back inside the result extras under
        // "data", which is where setPicToView reads it, rather than as a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 输出是X方向的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);// 输出X方向的像素
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }
    
    private void setPicToView(Intent picdata)
    {
        Bundle extras = picdata.getExtras();
        if (extras != null)
        {
            /* 取得剪裁后的图片 */
            Bitmap photo = extras.getParcelable("data");
            // The drawable is built with no Resources, so no display density scaling is applied to
            // the 150-pixel bitmap.
            Drawable drawable = new BitmapDrawable(null, photo);
            // The crop is written to a file so save() can upload it; selectImageFile then takes
            // priority over the cached avatar.
            urlpath = FileUtil.saveFile(this, "temphead.jpg", photo);
            selectImageFile = new File(urlpath);
            
            /* 将剪裁后的图片作为头像传递给显示控件 */
            iv_header.setImageDrawable(drawable);
        }
    }
    
    public boolean hasSdcard()
    {
        String status = Environment.getExternalStorageState();
        // Only a fully mounted medium counts; read-only or absent storage returns false.
        if (status.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
        
    }
    
    private void gotoLogin()
    {
        Intent intent = new Intent();
        
        // The login screen is started on top of this one; this activity is not finished here.
        intent.setClass(this, LoginActivity.class);
        
        startActivity(intent);
    }
  //启用可编辑
    protected void enableEdit(){
    	// Leaving edit mode is what triggers the upload: the flag is cleared, the label reverts,
    	// the introduction box is locked, then save() runs. Entering edit mode only flips the
    	// flag, the label and the box.
    	if (b_edit)
    	{
    		b_edit=false;
    		tv_bianji.setText(getResources().getString(R.string.edit));
    		et_desc.setEnabled(false);
    		save();//保存用户信息
    	}
    	else{
    		b_edit=true;
    		tv_bianji.setText(getResources().getString(R.string.save));
    		et_desc.setEnabled(true);
    	}
    }
    
	/**
	 * 保存
	 */
	protected void save() {
		// The progress dialog stays up until one of ahandler_save's callbacks hides it.
		MyDialog2.Show(getResources().getString(R.string.is_synchronous_data), this, true);
		User bllUser = new User();
		// A freshly cropped image wins; otherwise the cached avatar file loaded at start is sent
		// again.
		img=selectImageFile==null?img:selectImageFile;
		// The arguments follow save_userinfo's parameter order, so the address label, which shows
		// the city field, goes first and the city label, which shows hometown, goes later. The
		// phone and sex labels are not among the values passed.
		bllUser.save_userinfo(img,
				tv_addr.getText().toString().trim(),
				tv_birth.getText().toString().trim(),
				tv_email.getText().toString().trim(),
				tv_nickname.getText().toString().trim(),
				tv_zhiye.getText().toString().trim(),
				tv_realname.getText().toString().trim(),
				tv_company.getText().toString().trim(),
				tv_city.getText().toString().trim(),
				tv_car.getText().toString().trim(),
				et_desc.getText().toString().trim(),"0",
				ahandler_save);
	}
   
	// 保存用户信息处理句柄

		AsyncHttpResponseHandler ahandler_save = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int httpstatus, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// Both callbacks hide the progress dialog first, so it never outlives the request.
				MyDialog2.Hide();
				Toast.makeText(ModifiUserInfoActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int httpstatus, Header[] arg1, byte[] arg2) {
				MyDialog2.Hide();
				// Only HTTP 200 bodies are parsed; any other success status leaves the screen
				// unchanged with no message.
				if (httpstatus == 200) {
					String a_status = new String(arg2);
					try {
						JSONObject json = new JSONObject(a_status);
						// The reply carries an error flag; "1" means the server refused and its
						// message is shown as is. Otherwise the message field is itself a JSON
						// string holding the saved user record.
						if (json.getString("error").equals("1")) {
							Toast.makeText(ModifiUserInfoActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ModifiUserInfoActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
							// 处理个人信息
							JSONObject json_userinfo = new JSONObject(
									json.getString("message"));
							// 更新整体变量
							Global.global_UserInfo.email = json_userinfo
									.getString("email");
							// Fields are copied in this order; if a key is missing a JSONException
							// stops the copying midway, leaving earlier fields updated in memory
							// and skipping the database write and the download. Phone and sex are
							// not copied.
							Global.global_UserInfo.city = json_userinfo
									.getString("city");
							Global.global_UserInfo.nickname = json_userinfo
									.getString("nickname");
							Global.global_UserInfo.job = json_userinfo
									.getString("job");
							Global.global_UserInfo.realname = json_userinfo
									.getString("realname");
							Global.global_UserInfo.company = json_userinfo
									.getString("company");
							Global.global_UserInfo.hometown = json_userinfo
									.getString("hometown");
							Global.global_UserInfo.car = json_userinfo
									.getString("car");
							Global.global_UserInfo.intro = json_userinfo
									.getString("intro");
							Global.global_UserInfo.birthday = json_userinfo
									.getString("birthday");
							Global.global_UserInfo.profile = json_userinfo.getString("profile");

							// 保存到数据库
							UserInfo db_userInfo = new UserInfo();
							// The database is written only after the in-memory user is fully
							// updated, so it stores the server's values.
							db_userInfo.Save(Global.global_UserInfo);
							User bllUser=new User();
							// The avatar is fetched again under the server's profile name so the
							// local cache matches what LoadUserInfo will decode next time.
							bllUser.downloadFile(1, Global.global_UserInfo.profile,Global.global_UserInfo.image_path, ahandler_downloadFile);
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		// 下载头像处理句柄

		AsyncHttpResponseHandler ahandler_downloadFile = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int httpstatus, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// A failed avatar download only shows a network toast; the profile data saved
				// above stays in place.
				Toast.makeText(ModifiUserInfoActivity.this, R.string.check_the_network, Toast.LENGTH_SHORT).show();
				
			}

			@Override
			public void onSuccess(int httpstatus, Header[] arg1, byte[] arg2) {
				if (httpstatus == 200) {
					int r_lenght=arg2.length;
					// An empty body is skipped; otherwise the bytes are decoded and handed to
					// func.saveBitmap under the profile file name, the same name LoadUserInfo
					// reads from the app image folder.
					if (r_lenght>0){					
						Bitmap b = BitmapFactory.decodeByteArray(arg2, 0, r_lenght);
						func fc=new func();
						fc.saveBitmap(Global.global_UserInfo.profile, b);
					}
				}
			}
		};
}
