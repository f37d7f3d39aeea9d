/*
 * Takes a RoadConditionModel and a URL prefix and adds one full-width ImageView per photo name to
 * the road_pictures layout. Loading is left to ImageLoader with the shared
 * VLCApplication.optionsPicture.
 */
package com.wellarel.lbs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.view.BaseActivity;

/** 路况大图: every photo of one road report (extras "model" and the URL "prefix"). */
public class RoadMorePictureActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_road_more_picture, null);
		BaseContent.addView(view);
		Title.setText(R.string.lbs_road_pictures);

		RoadConditionModel model = (RoadConditionModel) getIntent().getSerializableExtra("model");
		String prefix = getIntent().getStringExtra("prefix");
		LinearLayout pictures = (LinearLayout) view.findViewById(R.id.road_pictures);
		for (String media : model.getMediaList()) {
			ImageView image = new ImageView(this);
			// With adjustViewBounds and a wrap-content height, each image keeps its aspect ratio
			// at full width.
			image.setAdjustViewBounds(true);
			pictures.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The prefix and name are joined without a separator, so the prefix must end with one,
			// as image_path does in the reply.
			ImageLoader.getInstance().displayImage(prefix + media, image, VLCApplication.optionsPicture);
		}
	}
}
