/*
 * Shows the second splash picture and posts one delayed task to a handler on the main thread.
 */
package com.wellarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alririx.dzgz.R;

/** The second splash page: after 1500 ms it opens the login screen as coming from the splash. */
public class SecondPicActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_pic);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent mIntent = new Intent(SecondPicActivity.this, LoginActivity.class);
				// LoginActivity goes on to the main screen after a login only when it came from here
				mIntent.putExtra("from", "splash");
				SecondPicActivity.this.startActivity(mIntent);
				// Finishing takes the splash off the back stack, so Back on the login screen does
				// not return to it.
				SecondPicActivity.this.finish();
			}
		}, 1500);
	}
}
