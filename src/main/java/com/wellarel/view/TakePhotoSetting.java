/*
 * Lets the user choose single or burst shooting. The "type" extra, defaulting to 1, decides which
 * of the two check images shows as the current choice. Tapping either row saves "1" or "2" under
 * DVR_SETTING_ONE_OR_TWO in LocalConfig, calls DvrSetting.Init, shows a success toast and closes
 * the screen.
 */
package com.wellarel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.DvrSetting;
import com.wellarel.core.db.LocalConfig;

/**
 * 单拍，连拍切换
 */
public class TakePhotoSetting extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_take_photo_setting);
		Init();
	}


	private void Init(){
		ImageView pimg_single = (ImageView) findViewById(R.id.pimg_single);
		ImageView pimg_mult = (ImageView) findViewById(R.id.pimg_mult);
		LinearLayout ll_danpai = (LinearLayout) findViewById(R.id.ll_danpai);
		LinearLayout ll_lianpai = (LinearLayout) findViewById(R.id.ll_lianpai);
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		
		ll_danpai.setOnClickListener(this);
		ll_lianpai.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		
		// Only 1 and 2 are handled. Any other value leaves both images as the layout sets them.
		int type = getIntent().getIntExtra("type", 1);
		if(type == 1){
			pimg_single.setVisibility(ImageView.VISIBLE);
			pimg_mult.setVisibility(ImageView.INVISIBLE);
		}
		else if(type == 2){
			pimg_single.setVisibility(ImageView.INVISIBLE);
			pimg_mult.setVisibility(ImageView.VISIBLE);
		}
	}



	@Override
	public void onClick(View v) {
		final LocalConfig config = new LocalConfig();
		switch(v.getId()){
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_danpai:
			// The choice is stored as a string with the current time in milliseconds, and
			// DvrSetting.Init is called only after the save.
			config.Save("DVR_SETTING_ONE_OR_TWO", "1", System.currentTimeMillis());
			DvrSetting.Init();
			Toast.makeText(this, getResources().getString(R.string.setting_success),
					Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.ll_lianpai:
			config.Save("DVR_SETTING_ONE_OR_TWO", "2", System.currentTimeMillis());
			DvrSetting.Init();
			Toast.makeText(this, getResources().getString(R.string.setting_success),
					Toast.LENGTH_SHORT).show();
			finish();
			break;
		}

	}
}
