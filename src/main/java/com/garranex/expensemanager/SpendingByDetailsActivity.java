/*
 * Lists the expense records for one account, category or payment method and lets the user export
 * them to a CSV file. onCreate reads the mode and the chosen name from the intent, or from saved
 * state after recreation. It then queries the database, copies the rows into mExpenseRecords and
 * sums their amounts into the total. onResume loads categories into mCategories, which the export
 * uses to turn category ids into names. The export menu item appears only when at least one record
 * exists, and tapping a row opens that record in AddActivity in view-only mode.
 */
package com.garranex.expensemanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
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
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExpenseRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class SpendingByDetailsActivity extends SherlockActivity {
	
	/**
	 * Filled once in onCreate in cursor order; list positions index straight into it in the click
	 * listener, and the export walks it in the same order.
	 */
	private ExpenseRecord[] mExpenseRecords;
	/**
	 * Loaded in onResume, which runs after onCreate, so it is set before any menu action reaches
	 * getCategoryNameById.
	 */
	private Category[] mCategories;
	private Context mContext;
	
	private static final int EXPORT_MENU_ID = Menu.FIRST ;
	
	/**
	 * Same MODE values as in ReportsActivity; the title switch, the query switch and the export
	 * switch each handle only these three.
	 */
	private static final int MODE_SPENDINGBY_ACCOUNT = 1;	
	private static final int MODE_SPENDINGBY_CATEGORY = 3;
	private static final int MODE_SPENDINGBY_PAYMENT = 4;
	
	private int mMode;
	/**
	 * contentString is what gets saved across recreation; mContentString is the copy used in the
	 * CSV header.
	 */
	private String contentString;
	
	private String mContentString;
	/**
	 * Sum of getAmount over all loaded records, rebuilt in onCreate and reused as the export
	 * total.
	 */
	double totalExpense = 0.0d;
	
	public static final String PREFS_NAME = "EMPrefsFile";
	public static final String mOutputFolder = Environment.getExternalStorageDirectory().getPath() + "/ExpenseManager/Reports";


    boolean _isPaidEdition = false;

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Process-wide default locale, so each %10.2f here writes a dot as decimal separator; a
        // comma separator would split a CSV field.
        Locale.setDefault(new Locale("en", "US"));

        mContext = this;
        
        setContentView(R.layout.common_detail_expense_list_layout);
        
        mMode = getIntent().getIntExtra("MODE", MODE_SPENDINGBY_ACCOUNT);
        contentString = getIntent().getStringExtra("CONTENT_STRING");

        // On first creation savedInstanceState is null, so the call throws and the catch keeps the
        // intent values; after recreation the saved values replace them.
        try {
			mMode = savedInstanceState.getInt("MODE");
			contentString = savedInstanceState.getString("CONTENT_STRING");
		}
		catch (Exception e) {
		}

        String parentAreaString = null;
        String currentTypeString = null;

        TextView titleTextView = (TextView) findViewById(R.id.spending_list_title_textview);
		TextView subtitleTextView = (TextView) findViewById(R.id.common_detail_report_title_textview);
		
        // The title shows the area label; the subtitle joins the type label and the chosen name
        // with a space.
        switch (mMode) {
			case MODE_SPENDINGBY_ACCOUNT:
				parentAreaString = getResources().getString(R.string.spending_by_account_text);
				currentTypeString = getResources().getString(R.string.common_detail_title_type_account_text);
				break;
			case MODE_SPENDINGBY_CATEGORY:
				parentAreaString = getResources().getString(R.string.spending_by_category_text);
				currentTypeString = getResources().getString(R.string.common_detail_title_type_category_text);
				break;
			case MODE_SPENDINGBY_PAYMENT:
				parentAreaString = getResources().getString(R.string.spending_by_payment_text);
				currentTypeString = getResources().getString(R.string.common_detail_title_type_payment_text);
				break;
			default:
	        	break;
		}

        titleTextView.setText(parentAreaString);
        subtitleTextView.setText(currentTypeString + " " + contentString);
        
        mContentString = contentString;
    	
        ListView commonDetailListView = (ListView) findViewById(R.id.common_detail_report_listview);
        commonDetailListView.setEmptyView(findViewById(R.id.empty_common_detail_report_textview));
        
     // create/open database
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open4read();
        
        Cursor c = null;

		// get all <records> by type
	    switch (mMode) {
			case MODE_SPENDINGBY_ACCOUNT:
				// Each query filters by the name passed in as CONTENT_STRING.
				c = dbAdapter.findExpenseByAccount(contentString);
				break;
			case MODE_SPENDINGBY_CATEGORY:
				c = dbAdapter.findExpenseByCategory(contentString);
				break;
			case MODE_SPENDINGBY_PAYMENT:
				c = dbAdapter.findExpenseByPayment(contentString);
				break;
			default:
        		break;
    	}

        startManagingCursor(c);
        
        // count all expense
        totalExpense = 0.0d;
        
        // assign expenses to array
        int cntrec = 0;
        // Rows are copied in order and the loop stops right after storing the last row. With 3
        // rows it fills indices 0, 1 and 2, and cntrec ends at 2. With no rows the condition fails
        // at once, and the array stays empty.
        mExpenseRecords = new ExpenseRecord[c.getCount()];
        for (c.moveToFirst(); c.getCount()!=0; c.moveToNext()) {
        	ExpenseRecord r = ExpenseRecord.getExpenseRecordByCursor(c);
        	mExpenseRecords[cntrec] = r;
        	totalExpense += r.getAmount();
        	
        	if (c.isLast()) {
        		break;
        	}
        	cntrec++;
        }
        // The cursor has been fully copied, so it and the database are closed before the adapter
        // is built.
        c.close();
        
        stopManagingCursor(c);
        dbAdapter.close();

        // The adapter gets its own category array, read here, separate from mCategories.
        commonDetailListView.setAdapter(new ExpenseAdapter(mContext, mExpenseRecords, getCategoriesFromDatabase()));
        
        commonDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 matches the array index because the adapter was built from mExpenseRecords
				// in the same order.
				Intent i = new Intent(mContext, AddActivity.class);
		     	i.putExtra("ADDACTIVITY_RUNNING_MODE", AddActivity.VIEW_ONLY_MODE);
		     	i.putExtra("ADDACTIVITY_RECORD_ID", mExpenseRecords[arg2].getId());
		     	startActivity(i);
			}        	
        });
        
        TextView totalNumberTextView = (TextView) findViewById(R.id.total_common_detail_report_number);
        // Width 10 with two decimals, so 1234.5 shows as three spaces followed by 1234.50.
        totalNumberTextView.setText(String.format("%10.2f",totalExpense));
        
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);       
		_isPaidEdition = settings.getBoolean("isPaidEdition", false);
    	
 	    // Only the free edition gets a banner, added to the adLayout container and loaded with the
 	    // emulator registered as a test device.
 	    if (!_isPaidEdition) {
 			LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
 			/**
 			 * Creating AdMob Banner View
 			 */
 			final AdView adView = new AdView(mContext);
 	        adView.setAdSize(AdSize.BANNER);
 	        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
 	        layout.addView(adView);
 	       
 	        /**
 	         * Create Ad Request
 	         */
 	       AdRequest adRequest = new AdRequest.Builder()
 	         .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
 	         .build();
 		 
 			
 	        /**
 	         * load Ad
 	         */
 	        adView.loadAd(adRequest);
 		}
    }
	
	@Override
	public void onResume() {

		// Reloaded on every resume, so categories changed in another screen are current for the
		// next export.
		mCategories = getCategoriesFromDatabase();

	    super.onResume();
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same keys that onCreate reads back.
		outState.putInt("MODE", mMode);
		outState.putString("CONTENT_STRING", contentString);
	}
	
    private void createReportOutputFolder() {
   		File outputFolder = new File(mOutputFolder);
   		// The mkdirs result is not checked; if the folder cannot be made, the FileWriter below
   		// throws and the failure toast is shown.
   		outputFolder.mkdirs();
   	}
	
	protected String getCategoryNameById(int categoryId) {
		// Linear scan by id; an unknown id gives an empty name, which the export writes as an
		// empty quoted field.
		for (int i=0; i < mCategories.length; i++) {
			if (categoryId == mCategories[i].getId()) {
				return mCategories[i].getCategory();
			}
		}
		return "";
	}
	
	private Category[] getCategoriesFromDatabase() {
        // create/open database
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open4read();
        
        Category[] category;
        
        Cursor c = dbAdapter.getAllCategories();
        startManagingCursor(c);
        
        // assign categories to array
        int cntrec = 0;
        // Same copy loop as in onCreate: each row goes to the next index, and an empty cursor
        // gives an empty array.
        category = new Category[c.getCount()];
        for (c.moveToFirst(); c.getCount()!=0; c.moveToNext()) {
        	category[cntrec] = Category.getCategoryByCursor(c);
        	
        	if (c.isLast()) {
        		break;
        	}
        	
        	cntrec++;
        }
        
        stopManagingCursor(c);
        c.close();
        dbAdapter.close();
        
        return category;

	}
	
	public void onMenuClicked() {
		// Export Expenses to .csv file
    	FileWriter fileWriter = null;
    	String parentAreaString = null;
    	String currentTypeString = null;			
    	
		String Sdcard_status = Environment.getExternalStorageState();
		// Only the removed and unmounted states stop here. Any other state goes on to the write,
		// and a write failure ends in the failure toast.
		if (Sdcard_status.equals(Environment.MEDIA_REMOVED)) {
			Toast.makeText(mContext, "Memory card is missing. Please insert a memory card and try again.", Toast.LENGTH_LONG).show();
		}
		else if (Sdcard_status.equals(Environment.MEDIA_UNMOUNTED)) {
			Toast.makeText(mContext, "Memory card is not available.", Toast.LENGTH_LONG).show();
		}
		else {
			createReportOutputFolder();
			
	    	switch (mMode) {
				case MODE_SPENDINGBY_ACCOUNT:
					parentAreaString = getResources().getString(R.string.spending_by_account_text);
					currentTypeString = getResources().getString(R.string.common_detail_title_type_account_text);
					break;
				case MODE_SPENDINGBY_CATEGORY:
					parentAreaString = getResources().getString(R.string.spending_by_category_text);
					currentTypeString = getResources().getString(R.string.common_detail_title_type_category_text);
					break;
				case MODE_SPENDINGBY_PAYMENT:
					parentAreaString = getResources().getString(R.string.spending_by_payment_text);
					currentTypeString = getResources().getString(R.string.common_detail_title_type_payment_text);
					break;
				default:
		        	break;
			}
	    	
	    	try {
	    		// The file name carries month, day, 12-hour hour, minute and second, and
	    		// FileWriter replaces any file already at that path.
	    		String outputFileName = mOutputFolder + "/DetailSpendingBy" + DateFormat.format("MM-dd-hh-mm-ss", new Date())+ ".csv";
	    		fileWriter = new FileWriter(outputFileName);
	    		// The header is the area title, then the type label with the chosen name, then the
	    		// column names.
	    		fileWriter.write(parentAreaString + "\n");
	    		fileWriter.write(currentTypeString + " " + mContentString + "\n");
	    		fileWriter.write("Category, Date,  Expenses, Description\n");
	    		
	    		String _dateFormat;
	    		// Only the exact value MM-DD-YYYY puts the month first; any other setting writes
	    		// the day first.
	    		if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY")) {
	    			_dateFormat = "MM-dd-yyyy";
	    		}
	    		else {
	    			_dateFormat = "dd-MM-yyyy";
	    		}
	    		
	    		for (int i=0; i < mExpenseRecords.length; i++) {
	    			StringBuffer tempStr = new StringBuffer();
	    			// The category and the description are quoted, with inner quotes doubled: He said
	    			// "hi" becomes "He said ""hi""". The date is written bare, and the amount keeps its
	    			// left padding.
	    			tempStr.append("\"").append(getCategoryNameById(mExpenseRecords[i].getCategoryId()).replace("\"", "\"\"")).append("\",").append(
	    			DateFormat.format(_dateFormat, mExpenseRecords[i].getDate())).append(",").append(
	    			String.format("%10.2f",mExpenseRecords[i].getAmount())).append(",").append(
	    			"\"").append(mExpenseRecords[i].getDescription().replace("\"", "\"\"")).append("\"").append("\n");
		     		fileWriter.write(tempStr.toString());
	        	}

	    		// The two commas place the total under Expenses, in the same %10.2f as the rows.
	    		fileWriter.write(mContext.getResources().getString(R.string.total_common_detail_report_text) + ",," + String.format("%10.2f", totalExpense));
	        	
	    		Toast.makeText(mContext, mContext.getResources().getString(R.string.file_is_saved) + " " + outputFileName, Toast.LENGTH_LONG).show();
	     	} catch (IOException ioe) {
	     		ioe.printStackTrace();
	     		Toast.makeText(mContext, 
	     				this.getResources().getString(R.string.file_is_saved_fail), Toast.LENGTH_LONG).show();
	     	} finally {
	     		// Closing in finally flushes and releases the file on both the success and the
	     		// failure path; an error on close is only logged.
	     		if (fileWriter != null) {
	     			try {
	     				fileWriter.close();
	     			} catch (IOException ioe) {
	     				ioe.printStackTrace();
	     			}
	     		}
	     	}
		}
	}

	/*============================== Menu =================================*/
    /**
     * Prepare for RightHand menu
     */
    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu){
    	super.onPrepareOptionsMenu(menu);
		menu.clear();
		
		// Export is offered only when records were loaded; returning true keeps the menu shown.
		if (mExpenseRecords.length > 0) {
			menu.add(Menu.NONE, EXPORT_MENU_ID, Menu.NONE, R.string.export_reports_to_csv)
				.setIcon(android.R.drawable.ic_menu_save)
	        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
    	 return true;
   	 }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case EXPORT_MENU_ID:
			onMenuClicked();
			break;
		// The up button ends this activity and returns to the screen below it.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
