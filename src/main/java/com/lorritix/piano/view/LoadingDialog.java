/*
 * Shows a non-cancelable progress dialog; each show call replaces the dialog kept in the public
 * field.
 */
package com.lorritix.piano.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载框
 */
public class LoadingDialog {

	public ProgressDialog dialog;

	public void show(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中…");
		dialog.setCancelable(false);
		dialog.show();
	}
}
