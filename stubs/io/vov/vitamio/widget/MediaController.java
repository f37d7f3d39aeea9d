package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Stand-in for Vitamio's MediaController (video player SDK, not served): an empty panel; the app drives playback itself. */
public class MediaController extends FrameLayout {
	public MediaController(Context context, boolean fromXml, View container) {
		super(context);
	}
}
