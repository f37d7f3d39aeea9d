/*
 * Passes the message and two nulls to CustomMyDialog's constructor and leaves all showing and
 * dismissing to that class.
 */
package com.wellarel.carmera;

import android.content.Context;

import com.wellarel.view.CustomMyDialog;

/**
 * The loading dialog with a message, as CustomMyDialog shows it, with no key or cancel handling.
 */
public class LoadingDialog extends CustomMyDialog {

	public LoadingDialog(Context context, String message) {
		super(context, message, null, null);
	}
}
