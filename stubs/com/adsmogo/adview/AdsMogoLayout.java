// Stand-in for the AdsMogo ad SDK, which no registry serves: an empty layout; no ads are fetched or shown.
package com.adsmogo.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.adsmogo.controller.listener.AdsMogoListener;

public class AdsMogoLayout extends FrameLayout {

	public AdsMogoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdsMogoListener(AdsMogoListener listener) {
	}

	public void clearThread() {
	}
}
