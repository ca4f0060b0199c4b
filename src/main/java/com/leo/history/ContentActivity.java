/*
 * Shows one history entry at a time in a ViewFlipper, with previous and next links limited to
 * entries that share the same month and day. onCreate sets nextId to the incoming id and simulates
 * a next click, so the first entry loads through the same path as later ones. Each move inflates a
 * fresh page, swaps it in and starts a worker that reads the row into the shared history field.
 * MyHandler then fills the page, rebuilds the share menu and starts a second worker that finds the
 * neighbour ids and titles. Swipes reach the same click handlers, and menu items change the text
 * size and save it.
 */
package com.leo.history;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.androidquery.AQuery;
import com.leo.model.History;
import com.leo.util.Misc;

import java.io.InputStream;

public class ContentActivity extends AppActivity implements GestureDetector.OnGestureListener {

	/**
	 * A fling counts as a swipe only when its horizontal travel exceeds 150 pixels either way.
	 */
	private static final float FLING_MIN_DISTANCE = 150;
	private static final String TAG = "CONTENT ";
	private MyThread thread;
	LayoutInflater inflater;
	private ImageView fav;
	private ScrollView sv;
	private TextView pre, next;
	private TextView tv_title;
	private TextView tv;
	private DisplayMetrics dm;
	private float scaledDensity;
	private float textSize;
	/**
	 * preId and nextId are filled by loadPreNext; the string "0" marks that there is no neighbour
	 * in that direction.
	 */
	private String month, day, id, nextId, preId, nextTitle, preTitle;
	SQLiteDatabase db;
	private int page = 1;
	InputStream inputStream = null;
	private GestureDetector detector;
	private ViewFlipper vf;
	private History history;
	MyHandler myHandler = new MyHandler();
	SharedPreferences.Editor mEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.content);
		actionBar.setDisplayHomeAsUpEnabled(true);
		dm = getResources().getDisplayMetrics();
		scaledDensity = dm.scaledDensity;
		// The launching intent must carry string extras "id", "m" and "d"; without extras,
		// getExtras returns null and this line throws.
		id = getIntent().getExtras().getString("id");
		month = getIntent().getExtras().getString("m");
		day = getIntent().getExtras().getString("d");

		Log.i(TAG, TAG + "id " + id + " size "
				+ getText(R.string.fontSize).toString());
		// textSize holds pixels once the user has changed it; until then the default is the
		// fontSize string resource parsed as an int, which throws if that resource is not an
		// integer.
		textSize = AppActivity.perferences.getFloat("textSize", Integer
				.parseInt(getText(R.string.fontSize).toString()));
		vf = (ViewFlipper) findViewById(R.id.vf);
		sv = (ScrollView) this.findViewById(R.id.scrollView1);
		detector = new GestureDetector(this);
		inflater = getLayoutInflater();
		aq = new AQuery(this);

		pre = (TextView) this.findViewById(R.id.tv_pre);
		next = (TextView) this.findViewById(R.id.tv_next);
		fav = (ImageView) this.findViewById(R.id.img_fav);

		aq.id(pre).clicked(this, "tvPreClicked");
		aq.id(next).clicked(this, "tvNextClicked");
		aq.id(R.id.ll_fav).clicked(this, "favClicked");

		// The swipe hint is shown only while "detail.first" is unset or 1, and the flag is then
		// saved as 0, so it appears once.
		int first = AppActivity.perferences.getInt("detail.first", 1);
		if (first == 1) {
			Misc.showToast("左右滑动可以切换哦！");
			SharedPreferences.Editor mEditor = AppActivity.perferences.edit();
			mEditor.putInt("detail.first", 0);
			mEditor.commit();
		}

		// Sending the incoming id through nextId lets tvNextClicked load the first entry.
		nextId = id;
		aq.id(R.id.tv_next).click();
		adInit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Action provider
		getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);
		//Find the menu item
		MenuItem amenu = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
		// The share intent reads history when the menu is created; the handler rebuilds the menu
		// each time an entry loads.
		ShareActionProvider provider = (ShareActionProvider) amenu.getActionProvider();
		// Builds the intent from history as it is now; during onCreate it was already filled
		// synchronously by tvNextClicked, and it must be non-null here.
		provider.setShareHistoryFileName("share_history.xml");
		provider.setShareIntent(createShareIntent());
		// These ids, Menu.FIRST and Menu.FIRST + 1, are matched in onOptionsItemSelected to grow
		// or shrink the text.
		menu.add(0, Menu.FIRST, 0, "增大字体");
		menu.add(0, Menu.FIRST + 1, 0, "减小字体");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// getTextSize returns pixels, so 2 pixels are added and the sum is divided by
			// scaledDensity to get dip; at scaledDensity 2, 32 px becomes 34 / 2 = 17 dip, which
			// shows as 34 px, and that pixel value is saved.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(tv.getTextSize() + 2) / scaledDensity);
			textSize = tv.getTextSize();
			mEditor = AppActivity.perferences.edit();
			mEditor.putFloat("textSize", textSize);
			mEditor.commit();
			break;
		case Menu.FIRST + 1:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(tv.getTextSize() - 2) / scaledDensity);
			textSize = tv.getTextSize();
			mEditor = AppActivity.perferences.edit();
			mEditor.putFloat("textSize", textSize);
			mEditor.commit();
			break;
		}

		// The superclass still handles the home item by finishing the screen.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs loadContent on a new thread with work 1; MyHandler receives the result on the main
	 * thread.
	 */
	private void load() {
		thread = new MyThread();
		thread.setWork(1);
		// 启动线程
		new Thread(thread).start();
	}

	/**
	 * Runs both on the main thread and on worker threads, each with its own db and cursor.
	 * Column indexes 0 to 3 and 7 depend on the history table's column order. When no row matches,
	 * history keeps its previous value.
	 */
	private void loadContent() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
		Cursor cursor = db.rawQuery("SELECT * FROM history WHERE id=?",
				new String[] { id });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			history = new History();
			history.id = cursor.getString(0);
			history.title = cursor.getString(1);
			history.content = cursor.getString(2);
			history.date = cursor.getString(3);
			history.fav = cursor.getInt(7);
		}
		cursor.close();
		db.close();
	}

	private void loadPreNext() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
		// The previous entry is the largest lower id for the same month and day; the next query
		// has no ORDER BY, so it takes whichever higher-id row SQLite returns first.
		Cursor cursor = db
				.rawQuery(
						"SELECT * FROM history WHERE id<? and m=? and d=? ORDER BY id DESC LIMIT 1",
						new String[] { id, month, day });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			preId = cursor.getString(0);
			preTitle = cursor.getString(1);
		} else {
			// The "0" sentinel and a placeholder title are stored when a direction has no entry,
			// so the link text still updates.
			preId = "0";
			preTitle = "没有了";
		}
		cursor.close();
		cursor = db.rawQuery(
				"SELECT * FROM history WHERE id>? and m=? and d=? LIMIT 1",
				new String[] { id, month, day });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			nextId = cursor.getString(0);
			nextTitle = cursor.getString(1);
		} else {
			nextId = "0";
			nextTitle = "没有了";
		}
		cursor.close();
		db.close();
	}

	/**
	 * Unlike tvNextClicked, no synchronous load happens here; the new page stays empty until the
	 * worker's message arrives.
	 */
	public void tvPreClicked(View v) {
		View layout = inflater.inflate(R.layout.page_content, null);
		if (preId.equals("0")) {
			Misc.showToast("没有上一篇了");
		} else {
			id = preId;
			page -= 2;
			tv_title = (TextView) layout.findViewById(R.id.title);
			tv = (TextView) layout.findViewById(R.id.textView);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize / scaledDensity);
			// FILL_PARENT is -1, which appends the page; with the current page at index 0,
			// showPrevious wraps to it and removeViewAt(0) drops the old page, leaving one child.
			vf.addView(layout, ViewGroup.LayoutParams.FILL_PARENT);
			vf.setInAnimation(ContentActivity.this, R.anim.push_right_in);
			vf.setOutAnimation(ContentActivity.this, R.anim.push_right_out);
			vf.showPrevious();
			vf.removeViewAt(0);
			load();

		}
	}

	public void tvNextClicked(View v) {
		if (nextId.equals("0")) {
			Misc.showToast("已经是最后一篇了");
		} else {
			id = nextId;
			View layout = inflater.inflate(R.layout.page_content, null);
			// Loading synchronously here means history is set before the share menu is first
			// built; load() below then reads the row again on a worker and drives the handler.
			loadContent();
			tv_title = (TextView) layout.findViewById(R.id.title);
			tv = (TextView) layout.findViewById(R.id.textView);
			tv.setTextSize(textSize / scaledDensity);
			// The new page goes in at index 1, showNext moves to it and removing index 0 drops the
			// old one, so the flipper holds a single page between moves.
			vf.addView(layout, 1);
			vf.setInAnimation(ContentActivity.this, R.anim.push_left_in);
			vf.setOutAnimation(ContentActivity.this, R.anim.push_left_out);
			vf.showNext();
			vf.removeViewAt(0);
			// Only forward moves reset the scroll position to the top.
			sv.scrollTo(0, 0);
			load();

		}
	}

	public void favClicked(View v) {
		db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
		// A fav of 0 becomes 1 and any other value becomes 0; history must already hold the entry
		// shown for the current id.
		history.fav = history.fav == 0 ? 1 : 0;
		db.execSQL("UPDATE history SET fav=? WHERE id=?", new String[] {
				history.fav + "", id });
		db.close();
		if (history.fav == 1) {
			fav.setImageResource(R.drawable.fav);
		} else {
			fav.setImageResource(R.drawable.fav_blank);
		}
		Misc.showToast("操作成功!", Toast.LENGTH_LONG);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean b = false;
		// A positive difference means the finger moved left: going from x=400 to x=200 gives 200 >
		// 150, which triggers next, while a rightward move of the same length triggers previous.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			aq.id(R.id.tv_next).click();
			b = true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			aq.id(R.id.tv_pre).click();
			b = true;
		}

		return b;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return detector.onTouchEvent(me);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeding the detector before the children see the event lets swipes register over the
		// ScrollView, which would otherwise consume them.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Work 1 loads the current row and work 2 loads its neighbours; each run reports its work
	 * value as msg.what.
	 */
	class MyThread implements Runnable {

		private int work = 0;

		public void setWork(int work) {
			this.work = work;
		}

		public void run() {
			// 设置返回消息。
			Message msg = new Message();
			switch (work) {
			case 1:
				loadContent();
				break;
			case 2:
				loadPreNext();
			}

			msg.what = work;
			// myHandler is created while the activity is constructed on the main thread, so
			// handleMessage runs there and can safely touch the views.
			myHandler.sendMessage(msg);
		}
	}

	class MyHandler extends Handler {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Fills the page most recently inflated by a click handler, since tv_title and tv
				// always point at the newest page.
				setTitle(history.date);
				tv_title.setText(Html.fromHtml(history.title));
				tv.setText(Html.fromHtml(history.content));
				if (history.fav == 1) {
					fav.setImageResource(R.drawable.fav);
				} else {
					fav.setImageResource(R.drawable.fav_blank);
				}
				supportInvalidateOptionsMenu();
				// Neighbour lookup starts only after the content is shown, so it uses the id of
				// the entry just loaded.
				thread = new MyThread();
				thread.setWork(2);
				// 启动线程
				new Thread(thread).start();

				break;
			// Case 2 has no break and falls through to default, which only breaks.
			case 2:
				pre.setText(preTitle);
				next.setText(nextTitle);
			default:
				break;
			}
		}
	}
	
	/** Returns a share intent */
	private Intent createShareIntent() {
	    // Shares plain text, with the title as subject and the stored content string as body, both
	    // taken from history as it was when the menu was built.
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, history.title);
	    shareIntent.putExtra(Intent.EXTRA_TEXT, history.content);
	    return shareIntent;
	}
}
