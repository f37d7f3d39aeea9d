/*
 * A Handler that only keeps the constructor's Context and handles no messages itself.
 */
package com.wellarel.core;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler {
	Context context;
	
	public CycleViewPagerHandler(Context context){
		this.context = context;
	}
}
