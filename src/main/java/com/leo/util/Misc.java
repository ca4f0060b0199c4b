/*
 * Static helpers that show toasts through the context AppActivity exposes, report whether external
 * storage is mounted, and relaunch the app's launcher activity.
 */
package com.leo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.leo.history.AppActivity;

public class Misc {

	public static void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	public static void showToast(String text, int duration) {
		Toast.makeText(AppActivity.getContext(), text, duration).show();
	}

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the launcher activity again in a new task; the process keeps running.
	 */
	public static void restartApplication() {
		Context context = AppActivity.getContext();
		// Needs a launcher activity declared for this package, since the lookup returns null
		// otherwise.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
