/*
 * Shows a one-month expense summary for one account, grouped by category or by payment method, as
 * a list with a total, the account budget and their difference, and can write the same figures to
 * a CSV file on external storage. onCreate reads the account and two choice indexes from the
 * launching Intent, runs two grouped queries whose rows it merges by position into an array of
 * SummaryDetailDate rows, and fills the screen. That array is the shared state: the list adapter
 * renders it, onPrepareOptionsMenu offers export only when it has rows, and onMenuClicked writes
 * it out. The static SummaryDetailDate.type set in onCreate tells the adapter which icon table to
 * use.
 */
package com.garranex.expensemanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.adapter.ExpenseAdapter;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.Payment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ExpenseSummaryResultActivity extends SherlockActivity {
	/**
	 * Used both when adding the export item in onPrepareOptionsMenu and when matching it in
	 * onOptionsItemSelected.
	 */
	private static final int EXPORT_MENU_ID 	 = 1;
	private Context 		 mContext;
	/**
	 * One entry per grouped row, built in onCreate and read by the adapter, the menu and the
	 * export; it has no initializer, so it is null until onCreate assigns it.
	 */
	private SummaryDetailDate mSummaryDetailDates[];
	private double totalExpense = (double) 0;
	private double accountBudget = (double) 0;
	private String accountName;
	private int accountId;	
	/**
	 * Indexes from the Intent: 0 groups by category and 1 by payment method; for the period, 1
	 * means the previous month and any other value the current month.
	 */
	private int selectedSummaryByIndex;
	private int selectedSummaryForIndex;
	public static final String PREFS_NAME = "EMPrefsFile";
	//Folder for exported reports on external storage
	public static final String mOutputFolder = Environment.getExternalStorageDirectory().getPath() +  "/ExpenseManager/Reports";
	/**
	 * Read from shared preferences at the end of onCreate; when false, a banner ad is added to the
	 * layout.
	 */
	boolean _isPaidEdition = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Sets the process-wide default locale, so String.format calls without an explicit locale
		// use a period as decimal separator whatever the device setting is.
		Locale.setDefault(new Locale("en", "US"));  //use US locale
		
		this.mContext = this;
		setContentView(R.layout.expense_summary_detail_layout);
		
		// Missing extras fall back to 0, null and 0.0; a budget of 0.0 is later shown as not set.
		accountId = getIntent().getIntExtra("ID", 0);
		accountName = getIntent().getStringExtra("NAME");
		accountBudget = getIntent().getDoubleExtra("BUDGET", 0.0);
		selectedSummaryByIndex = getIntent().getIntExtra("SBY", 0);
		selectedSummaryForIndex = getIntent().getIntExtra("SFOR", 0);
		
		//Update title, account
		TextView account = (TextView)findViewById(R.id.expense_summary_detail_title_account_textview);
		account.setText(account.getText().toString() + " " + accountName);

		//update title, month
		TextView month =  (TextView)findViewById(R.id.expense_summary_detail_title_month_textview);
		String monthString = null;
		int _month, _year;
		Calendar _calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so the previous month in one-based form equals the raw
		// MONTH value: in March MONTH is 2, giving _month 2, February. January has MONTH 0, so it
		// wraps to 12 of the year before.
		if (selectedSummaryForIndex == 1) { //Previous month			
			if (_calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
				_month = 12;
				_year = _calendar.get(Calendar.YEAR) - 1;
			} else {
				_month = _calendar.get(Calendar.MONTH);				
				_year = _calendar.get(Calendar.YEAR);
			}
		} else {
			// For the current month the raw value plus one is used, e.g. MONTH 0 gives 1.
			_month = _calendar.get(Calendar.MONTH) + 1;
			_year = _calendar.get(Calendar.YEAR);
		}
		
		String mm = String.valueOf(_month);
		String yy = String.valueOf(_year);
		// Pads single-digit months so the queries get two characters, e.g. 7 becomes "07"; the
		// year is passed as its plain digits.
		if (mm.length() != 2) {
			mm = "0" + mm;
		}
		
		//_month is 1-based here
		if (_month == 1) {
			monthString = "January";			
		} else if (_month == 2) {
			monthString = "February";
		} else if (_month == 3) {
			monthString = "March";
		} else if (_month == 4) {
			monthString = "April";
		} else if (_month == 5) {
			monthString = "May";
		} else if (_month == 6) {
			monthString = "June";
		} else if (_month == 7) {
			monthString = "July";
		} else if (_month == 8) {
			monthString = "August";
		} else if (_month == 9) {
			monthString = "September";
		} else if (_month == 10) {
			monthString = "October";
		} else if (_month == 11) {
			monthString = "November";
		} else if (_month == 12) {
			monthString = "December";
		}
		month.setText(month.getText().toString() + " " + monthString);
		
		//Open database
		DBAdapter dbAdapter = new DBAdapter(mContext);		
		dbAdapter.open4read();
		
		Cursor c = null;
		int rowCount = 0;
		int i;
		String typeString = null;
		// The static type is set here because the adapter reads it for every row to choose between
		// the category and payment icon tables.
		if (selectedSummaryByIndex == 0) { //Group by Category
			c = dbAdapter.getMonthlyExpensesGroupByCategory(accountId, mm, yy);
			typeString = "Category";
			SummaryDetailDate.type = SummaryDetailDate.TYPE_CATEGORY;
		} else if (selectedSummaryByIndex == 1) { //Group by Payment Method
			c = dbAdapter.getMonthlyExpensesGroupByPaymentMethod(accountId, mm, yy);
			typeString = "PaymentMethod";
			SummaryDetailDate.type = SummaryDetailDate.TYPE_PAYMENTMETHOD;
		}
		
		//Make type, budget and difference
		startManagingCursor(c);				
		// The row count of this first cursor fixes the array size. rowCount of 0 skips both loops and
		// leaves an empty array, which hides the export menu.
		rowCount = c.getCount();		
		mSummaryDetailDates = new SummaryDetailDate[rowCount];		
		c.moveToFirst();
		i = 0;
		totalExpense = (double) 0;
		// The loop breaks on the last row instead of testing i, so i never passes rowCount - 1.
		while (rowCount != 0) {			
			mSummaryDetailDates[i] = new SummaryDetailDate();
			// Columns are looked up by name, so a missing column throws; typeString picks the name
			// column that matches the chosen grouping.
			mSummaryDetailDates[i].iconId = c.getInt(c.getColumnIndexOrThrow("IconId"));
			mSummaryDetailDates[i].typeStr = c.getString(c.getColumnIndexOrThrow(typeString));
			// Budget is read as a float and then widened, so it carries only float precision.
			mSummaryDetailDates[i].budget  = (double)c.getFloat(c.getColumnIndexOrThrow("Budget"));
			if (c.isLast()) {
				break;
			}			
			c.moveToNext();
			i++;
		}		
		stopManagingCursor(c);
		c.close();
		
		//Get summary
		if (selectedSummaryByIndex == 0) { //Group by Category
			// This query supplies amounts only; its rows are written into the array by position,
			// so it must return the same groups in the same order as the first query, and the loop
			// below reuses rowCount from that first query.
			c = dbAdapter.getSumExpensesGroupByCategory(accountId, mm, yy);			
		} else if (selectedSummaryByIndex == 1) { //Group by Payment Method
			c = dbAdapter.getSumExpensesGroupByPaymentMethod(accountId, mm, yy);
		}
		
		//Make actual and difference
		startManagingCursor(c);
		c.moveToFirst();
		i = 0;
		// Reset again here because only this loop adds to the total.
		totalExpense = (double) 0;
		while (rowCount != 0) {
			mSummaryDetailDates[i].actual =(double)c.getFloat(c.getColumnIndexOrThrow("Amount"));
			totalExpense += mSummaryDetailDates[i].actual;
			// Positive means under budget and negative means over: budget 100.00 with actual
			// 120.00 gives -20.00.
			mSummaryDetailDates[i].difference = mSummaryDetailDates[i].budget - mSummaryDetailDates[i].actual;
			if (c.isLast()) {
				break;
			}
			c.moveToNext();
			i++;
		}
		stopManagingCursor(c);
		c.close();			
		
		dbAdapter.close();

		ListView list = (ListView)findViewById(R.id.expense_summary_detail_listview);
		// With an empty array the list shows the empty-view text instead of rows.
		list.setEmptyView(findViewById(R.id.empty_common_detail_report_textview));
		list.setAdapter(new SummaryDetailListAdapter());
		
		//Update total item
		TextView total = (TextView)findViewById(R.id.total_expense_summary_detail_number);
		// "%10.2f" pads to ten characters with leading spaces, e.g. 1234.5 becomes "   1234.50".
		total.setText(String.format("%10.2f", totalExpense));
		
		//update budget item
		TextView budget =  (TextView)findViewById(R.id.budget_expense_summary_detail_number);
		
		//update difference item
		TextView difflabel =  (TextView)findViewById(R.id.differenceLabel);
		TextView differ =  (TextView)findViewById(R.id.difference_expense_summary_detail_number);
		// Exact comparison with 0.0: only a budget of exactly zero counts as not set, and then no
		// difference is shown.
		if (Double.compare(accountBudget, 0.0) == 0) {
			budget.setText(this.getResources().getString(R.string.not_set_expense_sum_detail_item_text));
			differ.setText(this.getResources().getString(R.string.na_expense_sum_detail_item_text));
			difflabel.setTextColor(Color.GRAY);
			differ.setTextColor(Color.GRAY);
		} else {
			budget.setText(String.format("%10.2f", accountBudget));
			// The difference uses the account budget, not the sum of the row budgets; zero or more
			// gets one color, below zero the other.
			differ.setText(String.format("%10.2f", accountBudget - totalExpense));
			if ((accountBudget - totalExpense) >= 0) {						
				difflabel.setTextColor(Color.parseColor("#669900"));
				differ.setTextColor(Color.parseColor("#669900"));
			} else {						
				difflabel.setTextColor(Color.parseColor("#CC0000"));
				differ.setTextColor(Color.parseColor("#CC0000"));
			}
		}
		
		// Mode 0 is the private mode; a missing key counts as not paid, so the ad is shown.
		_isPaidEdition = getSharedPreferences(PREFS_NAME, 0).getBoolean("isPaidEdition", false);
		if (!_isPaidEdition) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
			AdView adView = new AdView(mContext);
			adView.setAdSize(AdSize.BANNER);		
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			layout.addView(adView);
			// The request marks the emulator as a test device.
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();		
			adView.loadAd(adRequest);
		}		
	}

	//create report output folder
	private void createReportOutputFolder() {
		// mkdirs also creates missing parent folders and leaves an existing folder as is; if the
		// folder cannot be made, the FileWriter in onMenuClicked throws and its IOException branch
		// reports it.
		File outputFolder = new File(mOutputFolder);
		outputFolder.mkdirs();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);		
		// Cleared first because this runs each time the menu is prepared, so the export item is
		// never added twice.
		menu.clear();
		if (mSummaryDetailDates.length > 0) {
			menu.add(0, EXPORT_MENU_ID, 0, R.string.export_reports_to_csv)
			.setIcon(android.R.drawable.ic_menu_save)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		switch (item.getItemId()) {
		case EXPORT_MENU_ID:			
			// Export goes to onMenuClicked; home, enabled as the up arrow in onCreate, closes the
			// activity.
			onMenuClicked(); break;
		case android.R.id.home:
			finish();
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}
	
	/**
	 * Writes the screen's figures in the same order as they appear: title, account, month, header,
	 * one line per row, then total, budget and difference, and shows a toast for every outcome.
	 */
	public void onMenuClicked() {
		//Check is memory card available
		String memoryCardStatus = Environment.getExternalStorageState();

		//If memory card is missing, ask user to insert it
		if (memoryCardStatus.equals(Environment.MEDIA_REMOVED)) {
			Toast.makeText(mContext,
					"Memory card is missing. Please insert a memory card and try again.", Toast.LENGTH_LONG).show();
			//if memory card is not available, information to user
		} else if (memoryCardStatus.equals(Environment.MEDIA_UNMOUNTED)) {
			Toast.makeText(mContext, "Memory card is not available.",
					Toast.LENGTH_LONG).show();
		//Generate csv reports if there is memory card
		} else {			
			// Any storage state other than removed or unmounted reaches this branch, including
			// read-only media; a failed write then lands in the IOException branch below.
			createReportOutputFolder();
			FileWriter fw = null;
			try {
				// The name holds month, day, 12-hour hour, minute and second but no year, e.g.
				// ExpenseSummary03-15-02-30-45.csv.
				String file = mOutputFolder + "/ExpenseSummary" + DateFormat.format("MM-dd-hh-mm-ss", new java.util.Date()) + ".csv";
				fw = new FileWriter(file);
				//Update title
				fw.write(mContext.getResources().getString(R.string.expense_summary_detail_title_text)+"\n");
				//Update account
				fw.write(mContext.getResources().getString(R.string.expense_summary_detail_title_account_text) + " " + accountName+"\n");							
				//Update month
				SimpleDateFormat df = new SimpleDateFormat ("MMMM", Locale.ENGLISH);
				Date date = new Date();
				// Calendar.add rolls January back to December of the year before, which matches
				// the month shown on screen by onCreate.
				if (selectedSummaryForIndex == 1) { //Previous month
					Calendar c = Calendar.getInstance();
					c.add(Calendar.MONTH, -1);
					date = c.getTime();
				} 
				String monthString = df.format(date); 
				//Write to file
				fw.write(mContext.getResources().getString(R.string.expense_summary_detail_title_month_text) + " " + monthString+"\n");
				
				//Update header
				String headerStr = null;
				// Uses the same grouping index as onCreate so the header matches the row names.
				if (selectedSummaryByIndex == 0) { //Group by Category
					headerStr = "Category";
				} else if (selectedSummaryByIndex == 1) {
					headerStr = "Payment Method";
				}
				//Write to file
				fw.write(headerStr + ", Actual, Budget, Difference\n");
				
				//Update list
				for (int i=0; i<mSummaryDetailDates.length; i++) {
					StringBuffer tempStr = new StringBuffer();
					// The name is quoted with inner quotes doubled, so commas inside it stay in
					// one field: Food "out" becomes "Food ""out""". The numbers keep the leading
					// spaces from "%10.2f".
					tempStr.append("\"").append(mSummaryDetailDates[i].typeStr.replace("\"", "\"\"")).append("\",")
							.append(String.format("%10.2f", mSummaryDetailDates[i].actual)).append(",")
							.append(String.format("%10.2f", mSummaryDetailDates[i].budget)).append(",")
							.append(String.format("%10.2f", mSummaryDetailDates[i].difference)).append("\n");						
					fw.write(tempStr.toString());
				}
				//Update total item
				fw.write(mContext.getResources().getString(R.string.total_expense_summary_detail_text) + "," + String.format("%10.2f", totalExpense) + "\n");
				
				//update budget item
				fw.write(mContext.getResources().getString(R.string.budget_expense_summary_detail_text) + "," + String.format("%10.2f", accountBudget) + "\n");				
				
				//update difference item
				fw.write(mContext.getResources().getString(R.string.difference_expense_summary_detail_text) + "," + String.format("%10.2f", accountBudget - totalExpense) + "\n");				
				Toast.makeText(mContext, mContext.getResources().getString(R.string.file_is_saved) + " " + file, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(mContext, getResources().getString(R.string.file_is_saved_fail), Toast.LENGTH_LONG).show();
			} finally {
				try {
					// fw stays null when the FileWriter constructor throws, so close runs only on
					// an opened writer; this block runs after both success and failure.
					if (fw != null) {
						fw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * One list row: grouped name, icon index, budget, actual sum and budget minus actual. The
	 * static type is shared by all rows and set once per onCreate.
	 */
	private static class SummaryDetailDate {
		static int type;
		static final int TYPE_CATEGORY = 0;
		static final int TYPE_PAYMENTMETHOD = 1;
		int iconId;
		String typeStr;
		double budget;
		double actual;
		double difference;
	}
	
	/**
	 * Adapter over mSummaryDetailDates; a position is the array index and also serves as the item
	 * id.
	 */
	private class SummaryDetailListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSummaryDetailDates.length;
		}

		@Override
		public Object getItem(int position) {
			return mSummaryDetailDates[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			ViewHolder holder;
			
			// Inflates only when no recycled view is given; a recycled view brings its ViewHolder
			// in its tag, so the child lookups run once per row view.
			if (convertView == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.expense_summary_detail_item, null);
				holder = new ViewHolder();
				
				holder.icon = (ImageView)view.findViewById(R.id.some_type_icon_expense_sum_detail_item);
				holder.diffAlertIcon = (ImageView)view.findViewById(R.id.diff_alert_icon_expense_sum_detail_item);
				holder.typeTextView = (TextView)view.findViewById(R.id.some_type_name_expense_sum_detail_item_textview);
				holder.actualTextView = (TextView)view.findViewById(R.id.actual_text_expense_sum_detail_item_textview);
				holder.budgetTextView = (TextView)view.findViewById(R.id.budget_number_expense_sum_detail_item_textview);
				holder.differenceTextView = (TextView)view.findViewById(R.id.diff_expense_sum_detail_item_textview); 
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			//change background of list item by position
			ExpenseAdapter.updateListItemBkGround(view, position);
			
			Drawable iconDrawable = null;			
			if (SummaryDetailDate.type == SummaryDetailDate.TYPE_CATEGORY) {
				// iconId indexes straight into the default icon table of the chosen type, so it
				// must lie within that array's bounds.
				int res = Category.sDefaultIconResourceIds[mSummaryDetailDates[position].iconId];
				iconDrawable = getResources().getDrawable(res); 					
			} else if (SummaryDetailDate.type == SummaryDetailDate.TYPE_PAYMENTMETHOD) {
				int res = Payment.sDefaultIconResourceIds[mSummaryDetailDates[position].iconId];
				iconDrawable = getResources().getDrawable(res);
			}
			
			holder.icon.setImageDrawable(iconDrawable);
			holder.typeTextView.setText(mSummaryDetailDates[position].typeStr);
			holder.actualTextView.setText(getResources().getString(R.string.actual_expense_sum_detail_item_text) + " " + String.format("%10.2f", mSummaryDetailDates[position].actual).trim());
			
			// A row budget of exactly zero shows not set and N/A; the alert icon is cleared
			// because a recycled view may still carry it from an over-budget row.
			if (Double.compare(mSummaryDetailDates[position].budget, 0.0) == 0) {				
				holder.budgetTextView.setText(getResources().getString(R.string.budget_nubmer_expense_sum_detail_item_text) + " " + getResources().getString(R.string.not_set_expense_sum_detail_item_text));				
				holder.differenceTextView.setText(getResources().getString(R.string.diff_nubmer_expense_sum_detail_item_text) + " " +  getResources().getString(R.string.na_expense_sum_detail_item_text));
				holder.differenceTextView.setTextColor(Color.GRAY);
				holder.diffAlertIcon.setImageDrawable(null);
			} else {
				// "%1.2f" adds no padding, so no trim is needed, unlike the other values here that
				// use "%10.2f" and then trim.
				holder.budgetTextView.setText(getResources().getString(R.string.budget_nubmer_expense_sum_detail_item_text) + " " + String.format("%1.2f", mSummaryDetailDates[position].budget));
				if (mSummaryDetailDates[position].difference >= 0) {
					holder.differenceTextView.setText(getResources().getString(R.string.diff_nubmer_expense_sum_detail_item_text) + " " + String.format("%10.2f", mSummaryDetailDates[position].difference).trim());						
					holder.differenceTextView.setTextColor(Color.parseColor("#669900"));
					// The alert icon shows only when the row is over its budget.
					holder.diffAlertIcon.setImageDrawable(null);
				} else {					
					holder.differenceTextView.setText(getResources().getString(R.string.diff_nubmer_expense_sum_detail_item_text) + " " + String.format("%10.2f", mSummaryDetailDates[position].difference).trim());						
					holder.differenceTextView.setTextColor(Color.parseColor("#CC0000"));
					holder.diffAlertIcon.setImageResource(android.R.drawable.ic_dialog_alert);
				}
			}
			return view;
		}	
		
		/**
		 * Holds the child views found once at inflation and stored in the row view's tag.
		 */
		private class ViewHolder {
			ImageView icon;
			ImageView diffAlertIcon;
			TextView typeTextView;
			TextView actualTextView;
			TextView budgetTextView;
			TextView differenceTextView;
		}
	}
}
