/*
 * Feeds a spinner with one icon per CommonSpinnerDate item, in both the closed spinner and its
 * drop-down list. Each row is an ImageView, reused when the recycled view already is one, padded
 * on every side and showing the drawable that the item's getIconResourcesId maps its own icon
 * index to; item ids are simply the positions.
 */
package com.garranex.expensemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garranex.expensemanager.data.CommonSpinnerDate;

/**
 * Shows the icon of each CommonSpinnerDate in a spinner and its drop-down list. The position is
 * the icon index, which ThingsSettingActivity stores as IconId.
 */
public class EMSpinnerAdapter extends BaseAdapter {

	private Context mContext;
	private CommonSpinnerDate[] mItems;

	public EMSpinnerAdapter(Context c, CommonSpinnerDate[] items) {
		mContext = c;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView icon = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(mContext);
		// 4 dp in pixels, cut to an int: a density of 1.5 gives 6 px.
		int padding = (int) (4 * mContext.getResources().getDisplayMetrics().density);
		icon.setPadding(padding, padding, padding, padding);
		icon.setImageResource(mItems[position].getIconResourcesId(mItems[position].getIconId()));
		return icon;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
