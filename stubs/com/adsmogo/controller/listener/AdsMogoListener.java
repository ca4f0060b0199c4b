// Stand-in for the AdsMogo ad SDK: the callbacks the app implements.
package com.adsmogo.controller.listener;

import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoCustomEventPlatformEnum;

public interface AdsMogoListener {
	void onClickAd(String adInfo);

	boolean onCloseAd();

	void onCloseMogoDialog();

	void onFailedReceiveAd();

	void onRealClickAd();

	void onReceiveAd(ViewGroup adView, String adInfo);

	void onRequestAd(String adInfo);

	Class<? extends AdsMogoAdapter> getCustomEvemtPlatformAdapterClass(AdsMogoCustomEventPlatformEnum platformEnum);
}
