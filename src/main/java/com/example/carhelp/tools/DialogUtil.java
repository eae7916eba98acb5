/*
 * Shows a progress dialog kept in a static field so another class can cancel it later. It also
 * shows a one-button prompt that can close its page.
 */
package com.example.carhelp.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
	public static ProgressDialog progressdialog;

	public static void showProgressDialog(Context context, String msg) {
		// Each call replaces the field, so only the most recent dialog can be cancelled through
		// it.
		progressdialog = new ProgressDialog(context);
		progressdialog.setMessage(msg);
		progressdialog.show();
	}

	// closeActivity 为 true 时, 点"确定"后关闭当前页面
	public static void showDialog(final Context context, String msg, boolean closeActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(msg);
		if (closeActivity) {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((Activity) context).finish();
				}
			});
		} else {
			// With a null listener, the button just dismisses the dialog.
			builder.setPositiveButton("确定", null);
		}
		builder.create().show();
	}
}
