package com.leo.history;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the app from its launcher activity, as a phone would, and prints what home shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = HistoryTest.home(HistoryTest.unpack());
		System.out.println(home.getSupportActionBar().getSubtitle());
		System.out.println(HistoryTest.text(home, R.id.tv_num));
		for (String row : HistoryTest.rows(home)) {
			System.out.println(row);
		}
	}
}
