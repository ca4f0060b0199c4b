/*
 * On first launch, or after HomeActivity has reset the "first" preference, extracts the bundled
 * database from a zip in the app assets to AppConfig.dbfile on a background thread while showing
 * progress, then opens HomeActivity; otherwise it opens HomeActivity at once. The "first"
 * preference holds this state: below 2 means extract, and unzipDb raises it to 2 only after the
 * whole archive has been read. MyThread runs unzipDb and posts message 1, which MyHandler handles
 * on the UI thread by switching screens. The message is posted whether or not extraction
 * succeeded; HomeActivity then checks that the file exists.
 */
package com.leo.history;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.leo.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashScreen extends AppActivity {

	private ProgressBar pBar;	
	MyHandler myHandler = new MyHandler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// An unset value reads as 1, so a fresh install extracts the database.
		int first = perferences.getInt("first", 1);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		if (first < 2) {
            // With an SD card present, the app directory is created if needed and any history.jpg
            // in it is deleted before extraction.
            if (Misc.checkSDCard()) {
                File appDirectory = new File(AppConfig.path);
                if (!appDirectory.exists()){
                    appDirectory.mkdirs();
                }
                File f = new File(AppConfig.path + "history.jpg");
				if (f.exists()) {
					f.delete();
				}
            }
			new Thread(new MyThread()).start();
		} else {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			overridePendingTransition(
					R.anim.in_rightleft,
					R.anim.out_rightleft);
		}
	}
	
	public void unzipDb(){
		try {
			String outFileName = AppConfig.dbfile;
			InputStream myInput = getAssets().open(AppConfig.dbZip);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(myInput));
			Log.v("Extract Data", "SSSWHILE");
			int size = 0;

			while (true) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null) {
					break;
				}
				int count;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// ZipEntry.getSize returns -1 when the size is not known from the stream.
				pBar.setMax((int) ze.getSize());
				// Every entry is written to the same output file, so if the archive holds several
				// entries, only the last one remains in it.
				OutputStream myOutput = new FileOutputStream(outFileName);

				while (true) {
					count = zis.read(buffer);
					if (count == -1) {
						break;
					}
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					myOutput.write(bytes);
					// Resetting keeps each write to only the bytes read in this pass.
					baos.reset();
					// The byte total runs across all entries, while the progress maximum is reset
					// for each entry.
					size = size + count;
					pBar.setProgress(size);
				}
				myOutput.close();
				zis.closeEntry();
			}
			zis.close();
			// Stored only once the file is whole, so a failed or cut-off extraction runs again.
			SharedPreferences.Editor mEditor = perferences.edit();
			mEditor.putInt("first", 2);
			mEditor.commit();
		} catch (IOException e) {
			Log.v("Extract Data", "Error EEEEE!" + e.getMessage());
			e.printStackTrace();
		}

	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 此处可以更新UI
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(
						R.anim.in_rightleft,
						R.anim.out_rightleft);
				break;
			default:
				break;
			}
		}
	}

	class MyThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// Runs on the background thread, so the copy does not block the UI thread.
			SplashScreen.this.unzipDb();
			msg.what = 1;
			myHandler.sendMessage(msg);
		}
	}
}
