/*
 * Binds an array of expense records to list rows that show a category icon, date, description and
 * amount. getView inflates expense_list_item only when no recycled row is passed, and keeps the
 * row's child views in a ViewHolder stored as its tag so later binds skip the lookups. Each bind
 * finds the icon by scanning the categories array for the record's category id. It reads
 * UserSettings.defaultDateFormat every time, so a changed setting shows on the next redraw.
 */
package com.garranex.expensemanager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garranex.expensemanager.R;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.ExpenseRecord;

public class ExpenseAdapter extends BaseAdapter {

	// row colors default is to keep same as background color
	private static final int BKCOLOR_EVEN_ROW = Color.argb(0, 0, 0, 0);
	/**
	 * Both row colors have alpha 0, so even and odd rows look alike; raising one alpha makes the
	 * alternation visible.
	 */
	private static final int BKCOLOR_ODD_ROW = Color.argb(0, 0, 0, 0);

	private Context mContext;
	/**
	 * Indexed directly by list position; getCount returns its length, so the list shows exactly
	 * these records in array order.
	 */
	private ExpenseRecord[] data;
	private Category[] mCategories;

	public ExpenseAdapter(Context c, ExpenseRecord[] expenses,
			Category[] categories) {
		mContext = c;
		data = expenses;
		mCategories = categories;
	}

	/**
	 * Caches the four child views of an inflated row so a reused row needs no findViewById calls.
	 */
	class ViewHolder {
		ImageView icon;
		TextView date_text;
		TextView desc_text;
		TextView amount_text;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, not the record's database id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no row can be reused, so one is inflated and its holder
		// attached; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.expense_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.category_icon);
			holder.date_text = (TextView) convertView
					.findViewById(R.id.expense_data);
			holder.desc_text = (TextView) convertView
					.findViewById(R.id.expense_desc);
			holder.amount_text = (TextView) convertView
					.findViewById(R.id.expense_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Update the single item row.
		updateListItemBkGround(convertView, position);

		// Set icon into this item
		Drawable d = null;
		// The loop does not stop at a match, so if two categories share an id the last one's icon
		// wins; with no match d stays null.
		for (int i = 0; i < mCategories.length; i++) {
			if (data[position].getCategoryId() == (mCategories[i].getId()))
				d = mContext.getResources().getDrawable(
						mCategories[i].getIconResourcesId(mCategories[i]
								.getIconId()));
		}

		// A null drawable clears the icon that a reused row may still show from its previous
		// record.
		holder.icon.setImageDrawable(d);

		// Date format
		if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))
			holder.date_text.setText(DateFormat.format("MM-dd-yyyy",
					data[position].getDate()));
		else
			holder.date_text.setText(DateFormat.format("dd-MM-yyyy",
					data[position].getDate()));

		// The amount below uses "%5.2f", which pads to width 5 and rounds to two decimals, so 3.5
		// shows as " 3.50" and 12345.678 as "12345.68".
		holder.desc_text.setText(data[position].getDescription());

		// Format the expense amount to 2 decimals
		holder.amount_text.setText(String.format("%5.2f",
				data[position].getAmount()));

		return convertView;
	}

	// Update the background based on the row position
	public static void updateListItemBkGround(View v, int position) {
		// Position 0 counts as even but gets BKCOLOR_ODD_ROW, so the first row takes the "odd"
		// color.
		if (position % 2 == 0)
			v.setBackgroundColor(BKCOLOR_ODD_ROW);
		else
			v.setBackgroundColor(BKCOLOR_EVEN_ROW);
	}

}
