/*
 * Shows a paged list of history entries read from a local SQLite file: either the rows whose M and
 * D match a chosen month and day, or, when started with the "fav" extra set, the rows flagged as
 * favorites. Each page is queried on a background thread by MyThread, which leaves the open cursor
 * and database in shared fields and posts a message. MyHandler then reads the cursor into the list
 * on the UI thread through showData, or drops it and queries again if the date changed meanwhile.
 * The loadingMore flag keeps one query in flight at a time: scrolling to the end asks for the next
 * page, and load() restarts paging for a new date. If the database file is absent, the screen is
 * not built; the "first" preference is reset and a restart is offered.
 */
package com.leo.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.AQuery;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DefaultDateSlider;
import com.leo.adapter.HistoryAdapter;
import com.leo.model.History;
import com.leo.util.Misc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HomeActivity extends AppActivity implements AbsListView.OnScrollListener {

	public static final String TAG = "HOME ";
	public Calendar cal;
	public int day, month;
	public ListView lv;
	public boolean loadingMore = false;
	public View footerView = null;
	/**
	 * One past the index of the last visible row, set in onScroll; it equals homeTotalItemCount,
	 * which counts the footer too, when the end of the list is on screen.
	 */
	int homeLastInScreen = 0;
	int homeFirstVisibleItem = 0;
	int homeTotalItemCount = 0;
	MyHandler myHandler = new MyHandler();
	/**
	 * One-based page the next query fetches; MyThread turns it into a row offset and increments it
	 * after each query.
	 */
	private int page = 1;
	/**
	 * Running number of rows shown for the current date or favorites list, displayed in tv_num.
	 */
	private int totalNum = 0;
	// Counts load() calls, so a query started for an earlier date can be told apart.
	private int loadCount = 0;
	private boolean fav = false;
	private ArrayList<History> data = new ArrayList<History>();
	private HistoryAdapter adapter;
	protected Intent intent;
	private long mLastBackTime = 0;
	/**
	 * Milliseconds allowed between two back presses for the second one to exit.
	 */
	private long TIME_DIFF = 2000;
	private Date date;
	private String curDate;
	private SimpleDateFormat formatter;
	/**
	 * The cursor and db fields are set by MyThread on its worker thread and closed on the UI
	 * thread by showData or the stale-result branch of MyHandler.
	 */
	private Cursor cursor;
    static final int DEFAULTDATESELECTOR_ID = 0;
    SQLiteDatabase db;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File f = new File(AppConfig.dbfile);
        if (!f.exists()) {
        	SharedPreferences.Editor mEditor = perferences.edit();
        	// A "first" value below 2 makes SplashScreen extract the database again on the next
        	// start.
        	mEditor.putInt("first", 1);  
        	mEditor.commit();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("数据文件丢失,应用将重新启动?").setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									HomeActivity.this.finish();
									Misc.restartApplication();
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
		}else{
	        this.getWindow().setFlags(
	                 WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                 WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	
	        setContentView(R.layout.home);
	        
	        Bundle bundle = getIntent().getExtras();
	        if (bundle != null) {
	        	fav = bundle.getBoolean("fav", false);
			}
	        lv = (ListView)findViewById(R.id.lv);
	        
	        footerView=((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listfooter, null, false);    
	        footerView.setTag(R.string.temp_tag2, null);    
	        // The footer is added before setAdapter, which older Android list views require.
	        lv.addFooterView(footerView);    
	        
	        adapter = new HistoryAdapter(this, data);
	        if (fav) {
	        	adapter.home = false;
			}
	        lv.setAdapter(adapter);
	        lv.setOnScrollListener(this);
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	// The loading footer has id -1 and no row behind it.
	            	if (id < 0) {
	            		return;
	            	}
	            	intent = new Intent(HomeActivity.this, ContentActivity.class);
	            	intent.putExtra("id",data.get((int) id).id);
	            	intent.putExtra("m",data.get((int) id).m);
	            	intent.putExtra("d",data.get((int) id).d);
	            	startActivity(intent);
	            	overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	            }
	        });
	        
	        cal = Calendar.getInstance();
	        aq = new AQuery(this);
	        
	        if (fav) {
	        	aq.id(R.id.bottom).visibility(View.GONE);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        	getSupportActionBar().setSubtitle("收藏");
			} else {
				// The formatter exists only outside favorites mode, and load(), loadPre and
				// loadNext are reached only from here, so load() is never called in favorites
				// mode.
				formatter = new SimpleDateFormat("yyyy-MM-dd");
				load();
				aq.id(R.id.tv_pre).clicked(this, "loadPre");
				aq.id(R.id.tv_next).clicked(this, "loadNext");
			}
	        // In date mode load() has already started a query and set loadingMore, so this call
	        // does nothing; in favorites mode it starts the only initial query.
	        loadHistory();
	        adInit();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The submenu exists only in date mode; its ids 3, 4 and 5 are the cases handled in
    	// onOptionsItemSelected.
    	if (!fav) {
        	SubMenu subMenu = menu.addSubMenu("操作");
            subMenu.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
        	subMenu.add(0, 5, 0, "搜索");
        	subMenu.add(0, 3, 0, "收藏");
        	subMenu.add(0, 4, 0, "关于");
            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case 3:
	        	// Favorites open a second HomeActivity on top with fav set to true, so this
	        	// screen's back handling applies only to the date list.
	        	intent = new Intent(HomeActivity.this, HomeActivity.class);
	        	intent.putExtra("fav",true);
	        	startActivity(intent);
	        	overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	        	break;
	        case 4:
				showAbout();
	        	break;
	        case 5:
	            // Shows the dialog built in onCreateDialog; the chosen date reaches searchByDate
	            // through mDateSetListener.
	            showDialog(DEFAULTDATESELECTOR_ID);
	        	break;
	        }
		return super.onOptionsItemSelected(item);
	}
    
	public void loadPre(final View v) {
		// Calendar is lenient by default, so stepping back from day 1 of the year gives the last
		// day of the previous year; only month and day reach the query, so the year does not
		// matter.
		cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)-1);
		load();
	}
	
	public void loadNext(final View v) {
		cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)+1);
		load();
	}
    
    private DateSlider.OnDateSetListener mDateSetListener =
            new DateSlider.OnDateSetListener() {
                public void onDateSet(DateSlider view, Calendar selectedDate) {
                	searchByDate(selectedDate);
                }
    };
    
	public void searchByDate(final Calendar selDate) {
		// The selected Calendar itself is kept, so later loadPre and loadNext calls change that
		// object.
		cal = selDate;
		load();
	}
	
	public void load() {
        day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so one is added to match the stored M column.
        month = cal.get(Calendar.MONTH)+1;
        date = cal.getTime();
        curDate = formatter.format(date);
        getSupportActionBar().setSubtitle(curDate);
        // Starting a new date resets paging and the list. If a query is already running,
        // loadHistory() does nothing; that query's rows are dropped and this date is queried then.
        data.clear();
        adapter = new HistoryAdapter(this, data);
        lv.setAdapter(adapter);
        page = 1;
        totalNum = 0;
        // Any query still running now carries an older count, which MyHandler uses to drop its
        // result.
        loadCount++;
        loadHistory();
	}
    
	private void showAbout() {
		String versionName = "1.1";
		try {  
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);  
			// Falls back to "1.1" when the package lookup fails.
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(); 
		}
		final Dialog alertDialog = new AlertDialog.Builder(this).setTitle("关于").setMessage(getText(R.string.app_name)+"\n版本："+versionName+"\n新浪微博:示例用户").setIcon(R.drawable.book_icon).setPositiveButton("确定",
			new	DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		}).create();
		alertDialog.show();
	}
    
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 此处可以更新UI
			switch (msg.what) {
			case 1:
				// Stale result: if the user taps next while a page for the old date is loading,
				// load() raises loadCount from 1 to 2 and its own loadHistory() is skipped; the
				// result arrives with arg1 1, so its cursor is closed, page goes back to 1
				// (MyThread had advanced it), and the new date is queried.
				if (msg.arg1 != loadCount) {
					cursor.close();
					db.close();
					page = 1;
					loadingMore = false;
					loadHistory();
					break;
				}
				showData();
			break;
			default:
				break;
			}
		}
	}

	class MyThread implements Runnable {
		/**
		 * Captured on the UI thread when the Runnable is created, before the thread starts, so it
		 * identifies the date this query belongs to.
		 */
		private final int load = loadCount;

		public void run() {
			Message msg = new Message();
			// Row offset of the requested page; for example page 3 with a page size of 20 gives
			// LIMIT 40,20.
			int start = (page-1)*AppConfig.pageSize;
			Log.i(TAG, TAG + month + "-" + day);
			// A new connection is opened for every page and closed once the result is handled.
			db = SQLiteDatabase.openOrCreateDatabase(AppConfig.dbfile, null);
			String sql;
			String[] params;
			if (fav) {
				sql = "SELECT * FROM history WHERE fav=1 LIMIT ?,?";
				params = new String[] { start+"", AppConfig.pageSize+""} ;
			}else{
				sql = "SELECT * FROM history WHERE M=? and D=? LIMIT ?,?";
				params = new String[] { month+"", day+"", start+"", AppConfig.pageSize+""};
			}
			cursor = db.rawQuery(sql, params); 
			msg.what = 1;
			msg.arg1 = load;
			// Advanced here, on the worker thread, so the next query fetches the following page.
			page++;
			myHandler.sendMessage(msg);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling starts or stops with the last item, the footer included, on screen and no
		// query running, the next page is requested.
		if(homeLastInScreen == homeTotalItemCount && !loadingMore){  
			loadHistory();
        }
	}

	private void loadHistory() {
		if(!loadingMore){
			loadingMore = true;
			Log.i(TAG,TAG + "Start loadHistory");
			new Thread(new MyThread()).start();
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		homeLastInScreen = firstVisibleItem + visibleItemCount;  
        homeTotalItemCount = totalItemCount;
        homeFirstVisibleItem = firstVisibleItem;
	}

	private void showData() {
		// The page's row count is added before the rows are read, so the shown total includes this
		// page.
		totalNum += cursor.getCount();
		aq.id(R.id.tv_num).text(totalNum+"条");
        if (cursor.getCount() > 0) {
            // The cursor starts before its first row, so moveToNext visits every row; the columns
            // are read by fixed index and column 2 is not read.
            while (cursor.moveToNext()) {
            	History item = new History();
            	item.id = cursor.getString(0);
            	item.title = cursor.getString(1);
            	item.date = cursor.getString(3);
            	item.y = cursor.getString(4);
            	item.m = cursor.getString(5);
            	item.d = cursor.getString(6);
            	item.fav = cursor.getInt(7);
            	data.add(item);
            }
            // A short page means no more rows; for example 7 rows with a page size of 20 removes
            // the loading footer.
            if (cursor.getCount() < AppConfig.pageSize) {
            	lv.removeFooterView(footerView);
			}
		} else {
			lv.removeFooterView(footerView);
		}
        cursor.close();
		db.close();
		// loadingMore is cleared only here and for a dropped result, so no new query starts until
		// the previous result has been handled.
		loadingMore = false;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In date mode the first back press shows a toast and records the time; a second press
		// within TIME_DIFF goes to the default handling. In favorites mode back always goes
		// straight to it.
		if (keyCode == KeyEvent.KEYCODE_BACK && !fav) {
			long curTime = new Date().getTime();
			if (curTime - mLastBackTime < TIME_DIFF) {
				Log.d(TAG, "back, finish");
				return super.onKeyDown(keyCode, event);
			} else {
				Log.d(TAG, "after 2s, toast");
				mLastBackTime = curTime;
				Toast.makeText(this, "再点一次将退出程序", 2000).show();
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The picker starts at today's date, not at the date currently shown.
        Calendar date = Calendar.getInstance();
        switch(id) {
        case DEFAULTDATESELECTOR_ID:
            dialog = new DefaultDateSlider(this, mDateSetListener, date);
            break;
        default:
        	// Any other dialog id yields null.
        	dialog = null;
            break;
        }
        return dialog;
    }

}
