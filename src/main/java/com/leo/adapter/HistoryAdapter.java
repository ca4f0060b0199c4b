/*
 * Binds a list of History rows to item views showing a year or date label, a title and a favourite
 * icon, reusing inflated views through a ViewHolder kept in each view's tag. Tapping the icon
 * flips that row's fav flag in memory, writes it to the history table in the SQLite file at
 * AppConfig.dbfile and swaps the icon.
 */
package com.leo.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.leo.history.AppConfig;
import com.leo.history.R;
import com.leo.model.History;
import com.leo.util.Misc;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<Object> {

	private static String TAG = "XHY ADP ";
	/**
	 * Chooses the label: true shows the y field with a suffix, false shows the stored date string;
	 * it is read on every getView, so only rows bound after a change pick it up.
	 */
	public boolean home = true;
	private Context context;
	private ArrayList<History> listHistory;
	private LayoutInflater inflater;

	public HistoryAdapter(Context context, ArrayList<History> listHistory) {
		super(context, R.layout.item_list);
		this.context = context;
		this.listHistory = listHistory;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Count and items come from listHistory, not from ArrayAdapter's own storage, which the
	 * constructor leaves empty, so changes to this list are what the list shows.
	 */
	public int getCount() {
		return listHistory.size();
	}

	public Object getItem(int position) {
		return listHistory.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final History data = listHistory.get(position);
		View view = convertView;
		// Inflation and the three findViewById lookups happen only for a new view; a recycled view
		// brings its holder back through getTag.
		if (view == null) {
			view = inflater.inflate(R.layout.item_list, null);

			holder = new ViewHolder();
			holder.year = (TextView) view.findViewById(R.id.tv_y);
			holder.question = (TextView) view.findViewById(R.id.question);
			holder.fav = (ImageView) view.findViewById(R.id.img_fav);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (home) {
			holder.year.setText(data.y + "年");
		} else {
			holder.year.setText(data.date);
		}
		holder.question.setText(data.title);
		if (data.fav == 1) {
			holder.fav.setImageResource(R.drawable.fav);
		} else {
			holder.fav.setImageResource(R.drawable.fav_blank);
		}

		// A new click listener is set on every bind, replacing the one from the row's earlier
		// item, so a recycled view toggles the History it now shows.
		final AQuery aq = new AQuery(view);
		aq.id(holder.fav).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						AppConfig.dbfile, null);
				int rsimg = R.drawable.fav;
				// A fav of 0 becomes 1 and any other value becomes 0; the initial rsimg is
				// overwritten in both branches.
				if (data.fav == 0) {
					data.fav = 1;
					rsimg = R.drawable.fav;
				} else {
					data.fav = 0;
					rsimg = R.drawable.fav_blank;
				}
				// Updates the row by id, with the new flag passed as a string, opening and closing
				// the database on each tap on the calling thread.
				db.execSQL("update history set fav=? where id=?", new String[] {
						data.fav + "", data.id });
				db.close();
				Misc.showToast("操作成功!");
				// aq was built on this row's view, so R.id.img_fav resolves to this row's icon.
				aq.id(R.id.img_fav).image(rsimg);
			}
		});
		return view;
	}

	static class ViewHolder {
		TextView year, question;
		ImageView fav;
	}

}
