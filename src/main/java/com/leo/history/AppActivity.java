/*
 * Base activity for the app's screens. In onCreate it sets process-wide AQuery network and bitmap
 * cache limits before super.onCreate, then stores the application context and the default shared
 * preferences in static fields that other classes read. Subclasses call adInit after
 * setContentView to attach this class as the banner layout's listener, whose callbacks here only
 * log. Resume and pause are forwarded to the analytics agent, and when the task's root activity is
 * destroyed the AQuery file cache is trimmed.
 */
package com.leo.history;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoCustomEventPlatformEnum;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.listener.AdsMogoListener;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class AppActivity extends SherlockActivity implements AdsMogoListener{
	protected ActionBar actionBar;
	protected AQuery aq;
	private static Context aContext;
	/**
	 * Static and reassigned on each onCreate; ContentActivity reads it as AppActivity.perferences,
	 * so it is null until some AppActivity has been created.
	 */
	public static SharedPreferences perferences;
	AdsMogoLayout adsMogoLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These limits are static settings of the library, so they apply to every AQuery instance
		// in the process and are simply reapplied for each new activity.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		// Bitmaps are limited to 400 * 400 = 160,000 pixels each, while the next line sets
		// 2,000,000 as the maximum pixel limit.
		BitmapAjaxCallback.setPixelLimit(400 * 400);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		super.onCreate(savedInstanceState);
		actionBar = getActionBar();
		aContext=getApplicationContext();
		aq = new AQuery(aContext);
		AQUtility.setDebug(true);
		// Puts the AQuery cache in a "myapp" folder at the external storage root.
		File cacheDir = new File(Environment.getExternalStorageDirectory(),"myapp");		
		AQUtility.setCacheDir(cacheDir);
		
		perferences = PreferenceManager.getDefaultSharedPreferences(aContext);
	}
	
	/**
	 * Must run after setContentView with a layout that contains R.id.adsMogoView; otherwise
	 * findViewById returns null and the listener call throws.
	 */
	public void adInit() {
		adsMogoLayout = (AdsMogoLayout) findViewById(R.id.adsMogoView);
		adsMogoLayout.setAdsMogoListener(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home item closes this screen, and the item still goes on to the
		// superclass.
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns null until the first AppActivity has run onCreate.
	 */
	public static Context getContext() {
		return aContext;
	}
	
	@Override
	protected void onDestroy() {
		// The layout is set only by adInit, so screens that never called it skip this step.
		if (adsMogoLayout!=null) {
			adsMogoLayout.clearThread();
		}
		super.onDestroy();

		// Only the task's root activity trims the cache, so closing a screen stacked above it does
		// not.
		if (!isTaskRoot()) {
			return;
		}
		// Cleaning runs only when the cache is over 3,000,000 bytes, and then shrinks it toward
		// 2,000,000 bytes.
		long triggerSize = 3000000;

		long targetSize = 2000000;

		AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
	}
	
	@Override
	public void onClickAd(String adInfo) {
		Log.d("AdsMOGO SDK", "-=onClickAd=-");
	}
	
	@Override
	public boolean onCloseAd() {
		Log.d("AdsMOGO SDK", "-=onCloseAd=-");

		return false;
	}
	
	@Override
	public void onCloseMogoDialog() {
		Log.d("AdsMOGO SDK", "-=onCloseMogoDialog=-");

	}

	@Override
	public void onFailedReceiveAd() {
		Log.d("AdsMOGO SDK", "-=onFailedReceiveAd=-");

	}
	
	@Override
	public void onRealClickAd() {
		Log.d("AdsMOGO SDK", "-=onRealClickAd=-");

	}
	
	@Override
	public void onReceiveAd(ViewGroup adView, String adInfo) {
		Log.d("AdsMOGO SDK", "-=onReceiveAd=-");

	}
	
	@Override
	public void onRequestAd(String adInfo) {
		Log.d("AdsMOGO SDK", "-=onRequestAd=-");

	}

	@Override
	public Class<? extends AdsMogoAdapter> getCustomEvemtPlatformAdapterClass(
			AdsMogoCustomEventPlatformEnum platformEnum) {
		// No custom event adapter class is supplied for any platform.
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计功能
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//友盟统计功能
		MobclickAgent.onPause(this);
	}
}
