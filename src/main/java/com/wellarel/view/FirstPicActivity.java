/*
 * A splash screen that shows its layout for 1500 ms, then opens the next screen and finishes
 * itself, so back does not return to it.
 */
package com.wellarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alririx.dzgz.R;
import com.wellarel.carmera.CarmeraActivity;

public class FirstPicActivity extends Activity {


	/**
	 * Declared false, so as written the delayed task opens SecondPicActivity rather than the
	 * camera screen.
	 */
	private boolean isOne = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_pic);
		
		Handler mHandler = new Handler();
		
		// The Handler is created on the main thread in onCreate, so run executes there after the
		// delay.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent mIntent = new Intent();
				if(isOne)
				{
					mIntent.setClass(FirstPicActivity.this, CarmeraActivity.class);//相机界面
				}else{
					mIntent.setClass(FirstPicActivity.this, SecondPicActivity.class);
				}
				
				FirstPicActivity.this.startActivity(mIntent);
				
				FirstPicActivity.this.finish();
			}
		}, 1500);
	}
}
