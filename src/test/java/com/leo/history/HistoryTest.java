/*
 * Robolectric tests that drive the app from its launcher through the splash screen's unpacking
 * into the day list, the favourites list, its dialogs and the reading screen, checking views,
 * toasts, started intents, preferences and the SQLite file. Before each test the database file is
 * deleted, so tests that need data call unpack first, and sql and fav open that file directly to
 * seed or read rows behind the app's back. Loading finishes on other threads and reaches the UI
 * through the main looper, so waitFor polls a condition while idling that looper, and home, homeOn
 * and reading build on it.
 */
package com.leo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Runs before every test, so no test sees rows another added or starred; the mounted card lets
	 * the splash screen unpack, and firstStartUnpacksTheDataOnceAndOpensHome removes it to check
	 * the other path.
	 */
	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(AppConfig.dbfile).delete();
	}

	/** Idles the main looper while the app's worker threads run, until done holds. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// The condition is checked first, then each round asserts, sleeps 20 ms and idles, so it
		// gets 250 rounds, about five seconds of sleep, before failing; idling is what delivers
		// results posted to the paused main looper.
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 250);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent nextStarted(Activity from) throws Exception {
		// A one-slot array because the lambda may only capture effectively final locals; each poll
		// removes the intent it returns from Robolectric's queue, so it must be kept once found.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// The class comes from the intent's component; with the unchecked cast, a caller expecting
		// the wrong type fails with ClassCastException at its assignment, and setup() takes the
		// activity through create, start and resume first.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent launcher() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the app from its launcher; SplashScreen unpacks the data and hands on to home. */
	static Intent unpack() throws Exception {
		// The intent for home is returned, not opened, so a caller can change the database before
		// home loads, as dayListPagesTodaysRowsAndShowsEmptyDays does.
		return nextStarted(open(launcher()));
	}

	static HomeActivity home(Intent intent) throws Exception {
		HomeActivity home = open(intent);
		// Waits until the first page has loaded, so rows and counts are read from finished data.
		waitFor(() -> !home.loadingMore);
		return home;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> rows(HomeActivity home) {
		List<String> rows = new ArrayList<String>();
		// Footer views sit after the data rows in the adapter, so subtracting them leaves only
		// entries; each row is built fresh with a null convert view and read as year, space and
		// title, e.g. "1901年 事件1".
		for (int i = 0; i < home.lv.getAdapter().getCount() - home.lv.getFooterViewsCount(); i++) {
			View row = home.lv.getAdapter().getView(i, null, home.lv);
			rows.add(((TextView) row.findViewById(R.id.tv_y)).getText() + " "
					+ ((TextView) row.findViewById(R.id.question)).getText());
		}
		return rows;
	}

	static void sql(String sql, Object... args) {
		// Flags 0 is OPEN_READWRITE without CREATE_IF_NECESSARY, so the file must already exist,
		// which unpack ensures; each call opens and closes its own connection.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dbfile, null, 0);
		db.execSQL(sql, args);
		db.close();
	}

	static int fav(String id) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dbfile, null, 0);
		// Reads the first column of the first row; an id with no row throws rather than giving 0.
		int fav = (int) DatabaseUtils.longForQuery(db, "SELECT fav FROM history WHERE id=?", new String[] { id });
		db.close();
		return fav;
	}

	static int image(Activity activity, int id) {
		// The resource id the drawable was made from, so tests can tell R.drawable.fav from
		// R.drawable.fav_blank.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static HomeActivity homeOn(int year, int month, int day) throws Exception {
		HomeActivity home = home(unpack());
		// Only year, month and day change, so the time of day stays the current one; months are
		// zero-based, hence callers pass Calendar constants.
		Calendar date = Calendar.getInstance();
		date.set(year, month, day);
		home.searchByDate(date);
		// A second wait, since searchByDate starts another load after the one home waited for.
		waitFor(() -> !home.loadingMore);
		return home;
	}

	/** The reading screen on Apollo 11, between the 1944 and 1976 entries of July 20. */
	static ContentActivity reading() throws Exception {
		unpack();
		// The extras are strings, the form a row tap sends (see rowTapOpensTheEntry); home is
		// never opened here.
		ContentActivity content = open(new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
				.putExtra("id", "8").putExtra("m", "7").putExtra("d", "20"));
		waitFor(() -> text(content, R.id.tv_next).equals("“海盗1号”在火星着陆"));
		return content;
	}

	static TextView page(ContentActivity content, int id) {
		// Reads from the flipper's current child so title and text come from the page on screen
		// rather than the first match in the hierarchy.
		return (TextView) ((ViewFlipper) content.findViewById(R.id.vf)).getCurrentView().findViewById(id);
	}

	@Test
	public void firstStartUnpacksTheDataOnceAndOpensHome() throws Exception {
		SplashScreen splash = open(launcher());
		Intent home = nextStarted(splash);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		ProgressBar bar = (ProgressBar) splash.findViewById(R.id.progressBar1);
		// Progress counts bytes: at the end it equals both the unpacked file's length and the
		// bar's max, and the preference first reads 2.
		assertEquals(new File(AppConfig.dbfile).length(), bar.getProgress());
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals(2, AppActivity.perferences.getInt("first", 0));

		// With first at 2, a missing database is not unpacked again and home is started at once,
		// so no wait is needed.
		new File(AppConfig.dbfile).delete();
		SplashScreen again = open(launcher());
		assertEquals(HomeActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(AppConfig.dbfile).exists());

		// With first reset to 1 and the card removed, the splash still moves on but first stays 1.
		// The data directory delete succeeds only because the database file was removed above.
		AppActivity.perferences.edit().putInt("first", 1).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(new File(AppConfig.path).delete());
		nextStarted(open(launcher()));
		assertEquals(1, AppActivity.perferences.getInt("first", 0));
	}

	@Test
	public void dayListPagesTodaysRowsAndShowsEmptyDays() throws Exception {
		Intent intent = unpack();
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		for (Calendar day : new Calendar[] { today, tomorrow }) {
			// Months are stored 1 to 12 while Calendar counts from 0, hence the +1; clearing
			// tomorrow leaves that day empty for the last step.
			sql("DELETE FROM history WHERE m=? AND d=?", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		}
		// 25 rows, years 1901 to 1925, five more than the 20 the first page shows.
		for (int i = 1; i <= 25; i++) {
			sql("INSERT INTO history (title, content, date, y, m, d) VALUES (?, '', '', ?, ?, ?)", "事件" + i,
					1900 + i, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		}
		HomeActivity home = home(intent);
		assertEquals(String.format("%tF", today), home.getSupportActionBar().getSubtitle());
		assertEquals("20条", text(home, R.id.tv_num));
		assertEquals("1901年 事件1", rows(home).get(0));
		assertEquals(20, rows(home).size());
		// Position 20 is the footer, past the last row; tapping it must start no activity.
		home.lv.performItemClick(home.footerView, 20, home.lv.getItemIdAtPosition(20));
		assertNull(shadowOf(home).getNextStartedActivity());

		int total = home.lv.getAdapter().getCount();
		// Reports the last 8 of total items as visible, i.e. scrolled to the end, then state 0
		// (SCROLL_STATE_IDLE) to load the remaining 5; with all 25 shown the footer is removed.
		home.onScroll(home.lv, total - 8, 8, total);
		home.onScrollStateChanged(home.lv, 0);
		waitFor(() -> !home.loadingMore);
		assertEquals("25条", text(home, R.id.tv_num));
		assertEquals("1925年 事件25", rows(home).get(24));
		assertEquals(0, home.lv.getFooterViewsCount());

		home.findViewById(R.id.tv_next).performClick();
		waitFor(() -> !home.loadingMore);
		assertEquals("0条", text(home, R.id.tv_num));
		assertEquals(0, rows(home).size());
	}

	@Test
	public void dayButtonsStepAcrossTheYearsEnd() throws Exception {
		// From 2025-01-01 the previous-day button must roll back into 2024; the expected rows come
		// from the shipped data.
		HomeActivity home = homeOn(2025, Calendar.JANUARY, 1);
		home.findViewById(R.id.tv_pre).performClick();
		waitFor(() -> !home.loadingMore);
		assertEquals("2024-12-31", home.getSupportActionBar().getSubtitle());
		assertEquals("[1999年 巴拿马运河交还巴拿马]", rows(home).toString());

		home.findViewById(R.id.tv_next).performClick();
		waitFor(() -> !home.loadingMore);
		assertEquals("2025-01-01", home.getSupportActionBar().getSubtitle());
		assertEquals("[1912年 中华民国成立, 1999年 欧元诞生]", rows(home).toString());

		// Presses previous, then spins 5 ms at a time without idling until message 1 is queued on
		// myHandler, so that result is still undelivered when next is pressed; the end state must
		// be January 1 again.
		home.findViewById(R.id.tv_pre).performClick();
		for (int i = 0; !home.myHandler.hasMessages(1); i++) {
			assertTrue("timed out", i < 1000);
			Thread.sleep(5);
		}
		home.findViewById(R.id.tv_next).performClick();
		waitFor(() -> !home.loadingMore);
		assertEquals("2025-01-01", home.getSupportActionBar().getSubtitle());
		assertEquals("[1912年 中华民国成立, 1999年 欧元诞生]", rows(home).toString());
	}

	@Test
	public void dateSearchListsTheChosenDay() throws Exception {
		HomeActivity home = home(unpack());
		// Menu item 5 opens the DateSlider dialog; the picker is the first child of the OK
		// button's parent, matching the stub's layout of picker then button.
		shadowOf(home).clickMenuItem(5);
		Dialog slider = ShadowDialog.getLatestDialog();
		View ok = slider.findViewById(android.R.id.button1);
		DatePicker picker = (DatePicker) ((android.view.ViewGroup) ok.getParent()).getChildAt(0);
		Calendar today = Calendar.getInstance();
		assertEquals(String.format("%tF", today), String.format("%d-%02d-%02d", picker.getYear(),
				picker.getMonth() + 1, picker.getDayOfMonth()));
		picker.updateDate(2025, Calendar.JULY, 20);
		ok.performClick();
		waitFor(() -> !home.loadingMore);
		assertFalse(slider.isShowing());
		assertEquals("2025-07-20", home.getSupportActionBar().getSubtitle());
		assertEquals("3条", text(home, R.id.tv_num));
	}

	@Test
	public void favouritesListStarredRowsWithTheirDates() throws Exception {
		HomeActivity home = home(unpack());
		// Stars entry 8 directly in the database; menu item 3 then starts a second HomeActivity
		// with the fav extra.
		sql("UPDATE history SET fav=1 WHERE id=8");
		shadowOf(home).clickMenuItem(3);
		Intent intent = nextStarted(home);
		assertTrue(intent.getBooleanExtra("fav", false));
		HomeActivity favs = home(intent);
		// Favourite rows show the full date instead of just the year, and the day navigation bar
		// is hidden.
		assertEquals("[1969年07月20日 阿波罗11号登月]", rows(favs).toString());
		assertEquals(View.GONE, favs.findViewById(R.id.bottom).getVisibility());
		assertEquals("收藏", favs.getSupportActionBar().getSubtitle());
		shadowOf(favs).clickMenuItem(android.R.id.home);
		assertTrue(favs.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		HomeActivity home = home(unpack());
		shadowOf(home).clickMenuItem(4);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(about).getMessage().toString();
		assertTrue(message, message.startsWith("历史上的今天\n版本：1.1"));
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's dismiss goes through a message on the main looper, so it is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}

	static void back(Activity activity) {
		// A full press, down then up, so back is seen whichever event handles it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTwiceLeavesHomeButOnceLeavesFavourites() throws Exception {
		HomeActivity home = home(unpack());
		// The first back only shows the confirm toast and the second finishes home; favourites,
		// opened with the fav extra, finish on the first back.
		back(home);
		assertEquals("再点一次将退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());

		HomeActivity favs = home(new Intent(home, HomeActivity.class).putExtra("fav", true));
		back(favs);
		assertTrue(favs.isFinishing());
	}

	@Test
	public void lostDataRestartsTheAppWhichUnpacksAgain() throws Exception {
		// The database was deleted and unpack skipped, so home finds its data missing and offers
		// to restart; first is already 1, which sends the next splash screen through unpacking.
		HomeActivity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("数据文件丢失,应用将重新启动?", shadowOf(lost).getMessage().toString());
		assertEquals(1, AppActivity.perferences.getInt("first", 0));
		lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());

		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
		nextStarted(open(restart));
		assertTrue(new File(AppConfig.dbfile).exists());
	}

	@Test
	public void rowStarFlipsFavourite() throws Exception {
		HomeActivity home = homeOn(2025, Calendar.JULY, 20);
		// On 2025-07-20 position 1 is entry 8, between the 1944 and 1976 entries; each star tap
		// flips fav in the database, 0 to 1 and back, and swaps the icon.
		View row = home.lv.getAdapter().getView(1, null, home.lv);
		ImageView star = row.findViewById(R.id.img_fav);
		star.performClick();
		assertEquals(1, fav("8"));
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.fav, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(0, fav("8"));
		assertEquals(R.drawable.fav_blank, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void rowTapOpensTheEntry() throws Exception {
		HomeActivity home = homeOn(2025, Calendar.JULY, 20);
		home.lv.performItemClick(null, 1, home.lv.getAdapter().getItemId(1));
		Intent intent = nextStarted(home);
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("8", intent.getStringExtra("id"));
		assertEquals("7", intent.getStringExtra("m"));
		assertEquals("20", intent.getStringExtra("d"));
	}

	static void fling(Activity activity, float fromX, float toX) {
		// Three events sharing one down time over 40 ms at a fixed y of 300, moving horizontally
		// from fromX to toX.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void readingMovesAmongTheDaysEntries() throws Exception {
		ContentActivity content = reading();
		assertTrue(ShadowToast.showedToast("左右滑动可以切换哦！"));
		assertEquals("1969年07月20日", content.getTitle());
		assertEquals("阿波罗11号登月", page(content, R.id.title).getText().toString());
		assertTrue(page(content, R.id.textView).getText().toString().contains("静海"));
		assertEquals("刺杀希特勒的“七月密谋”", text(content, R.id.tv_pre));
		assertEquals(R.drawable.fav_blank, image(content, R.id.img_fav));

		// A right-to-left fling from x 400 to 100 moves to the 1976 entry, the day's last, so the
		// next label becomes the end marker and a tap there only toasts.
		fling(content, 400, 100);
		waitFor(() -> text(content, R.id.tv_next).equals("没有了"));
		assertEquals("“海盗1号”在火星着陆", page(content, R.id.title).getText().toString());
		content.findViewById(R.id.tv_next).performClick();
		assertEquals("已经是最后一篇了", ShadowToast.getTextOfLatestToast());

		// The first previous tap returns to 1969, the second reaches 1944, the day's first, where
		// another previous tap only toasts.
		content.findViewById(R.id.tv_pre).performClick();
		waitFor(() -> text(content, R.id.tv_next).equals("“海盗1号”在火星着陆"));
		content.findViewById(R.id.tv_pre).performClick();
		waitFor(() -> text(content, R.id.tv_pre).equals("没有了"));
		assertEquals("1944年07月20日", content.getTitle());
		content.findViewById(R.id.tv_pre).performClick();
		assertEquals("没有上一篇了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readingStarFlipsFavourite() throws Exception {
		ContentActivity content = reading();
		content.findViewById(R.id.ll_fav).performClick();
		assertEquals(1, fav("8"));
		assertEquals(R.drawable.fav, image(content, R.id.img_fav));
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fontSizeIsStoredForLaterVisits() throws Exception {
		ContentActivity content = reading();
		float size = page(content, R.id.textView).getTextSize();
		// Menu item 1 enlarges text by 2 and stores it under textSize, which a newly opened
		// reading screen applies; menu item 2 shrinks it by 2.
		shadowOf(content).clickMenuItem(1);
		assertEquals(size + 2, page(content, R.id.textView).getTextSize(), 0.01);
		assertEquals(size + 2, AppActivity.perferences.getFloat("textSize", 0), 0.01);
		assertEquals(size + 2, page(reading(), R.id.textView).getTextSize(), 0.01);
		shadowOf(content).clickMenuItem(2);
		assertEquals(size, page(content, R.id.textView).getTextSize(), 0.01);
	}

	@Test
	public void shareCarriesTheEntry() throws Exception {
		ContentActivity content = reading();
		// Moves to the 1976 entry first, so the check shows the share intent follows the page on
		// screen.
		content.findViewById(R.id.tv_next).performClick();
		waitFor(() -> text(content, R.id.tv_next).equals("没有了"));
		// ActionBarSherlock's chooser model is reached by reflection, with setAccessible, since
		// the test can't name it; get is static, so it is invoked on null with share_history.xml
		// as the history file name.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class);
		Method getIntent = model.getMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		Intent share = (Intent) getIntent.invoke(get.invoke(null, content, "share_history.xml"));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("“海盗1号”在火星着陆", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("克里斯平原"));
	}
}
