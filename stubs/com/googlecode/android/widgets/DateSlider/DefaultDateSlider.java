// Stand-in for the DateSlider widget: the day picker dialog HomeActivity opens.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class DefaultDateSlider extends DateSlider {

	public DefaultDateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
		setTitle("选择日期");
	}
}
