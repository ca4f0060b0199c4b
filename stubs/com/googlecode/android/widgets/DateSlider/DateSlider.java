// Stand-in for the DateSlider widget, which no registry serves: a small date dialog written
// from this app's calls. It shows a DatePicker and hands the confirmed day to the listener.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	public DateSlider(Context context, final OnDateSetListener listener, Calendar initialTime) {
		super(context);
		final DatePicker picker = new DatePicker(context);
		picker.updateDate(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH),
				initialTime.get(Calendar.DAY_OF_MONTH));
		Button ok = new Button(context);
		ok.setId(android.R.id.button1);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar selected = Calendar.getInstance();
				selected.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				listener.onDateSet(DateSlider.this, selected);
				dismiss();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(picker);
		layout.addView(ok);
		setContentView(layout);
	}
}
