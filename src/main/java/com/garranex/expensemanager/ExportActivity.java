/*
 * Exports the expense database to a comma-separated file on external storage, with optional
 * filtering of expense rows by account, category and payment method. onCreate builds the screen:
 * three filter spinners, each filled from DBAdapter with an "all" entry at position 0, a checkbox
 * that disables them, and a banner ad unless the stored isPaidEdition flag is set. The export
 * button checks the storage state, turns the spinner choices into ids where -1 means "no filter",
 * and calls createOutFile. createOutFile writes the account, payment, category and exchange-rate
 * tables in full and then the expense table. Each table section is a name line, a header line and
 * one row per cursor row.
 */
package com.garranex.expensemanager;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.ExpenseRecord;
import com.garranex.expensemanager.data.Payment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class ExportActivity extends SherlockActivity 
{
	public static final String PREFS_NAME = "EMPrefsFile";
	/**
	 * Computed once when the class loads; createOutputFolder makes this directory before every
	 * export.
	 */
	public static final String mOutputFolder = Environment.getExternalStorageDirectory().getPath() + "/ExpenseManager";

	private Button mCancelExportionButton;
	private Button mExportExportionButton;
	private Spinner mAccountSpinner;
	private Spinner mCategorySpinner;
	private Spinner mPaymentSpinner;
	private CheckBox mAllRecordCheckBox;
	/**
	 * Set from the "isPaidEdition" preference in onCreate; while false, onCreate adds a banner ad
	 * to adLayout.
	 */
	private boolean _isPaidEdition = false;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//SetUp Date format default is USA 
		Locale.setDefault(new Locale("en", "US"));
		
		setContentView(R.layout.export);
		
		mAllRecordCheckBox = (CheckBox)this.findViewById(R.id.all_record_checkbox_export);
		// Checking "all records" makes the export ignore the three filters, so they are disabled;
		// unchecking enables them again.
		mAllRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mAccountSpinner.setEnabled(!isChecked);
				mCategorySpinner.setEnabled(!isChecked);
				mPaymentSpinner.setEnabled(!isChecked);
			}
		});
		
		// Each spinner field must be assigned before its initializer runs, because the initializer
		// sets the adapter on that field.
		mAccountSpinner = (Spinner)this.findViewById(R.id.account_spinner_export);
   		initialAccountSpinner();
   		mCategorySpinner = (Spinner)this.findViewById(R.id.category_spinner_export);
   		initialCategorySpinner();
   		mPaymentSpinner = (Spinner)this.findViewById(R.id.payment_spinner_export);
   		initialPaymentSpinner();		
		
		mExportExportionButton = (Button)this.findViewById(R.id.export_button_exportion);
		mExportExportionButton.setOnClickListener(mExportButtonListener);
		
		mCancelExportionButton = (Button)this.findViewById(R.id.cancel_button_exportion);
		mCancelExportionButton.setOnClickListener(mCancelExportionButtonListener);
		
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		this._isPaidEdition = settings.getBoolean("isPaidEdition", false);
		
		if(!_isPaidEdition){					
			// Create an ad.
		    LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
	
		    AdView adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    layout.addView(adView);
		    
		    // Initiate a generic request to load it with an ad.
		    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		    // Load the adView with the ad request.
		    adView.loadAd(adRequest);
		}
	}
	
	private View.OnClickListener mCancelExportionButtonListener = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			finish();
		}
	};
	
	private View.OnClickListener mExportButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Only MEDIA_REMOVED and MEDIA_UNMOUNTED stop the export here; any other state goes on
			// to createOutFile.
			String sdcardStatus = Environment.getExternalStorageState();
			int accountId, categoryId,paymentId;
			
			if(sdcardStatus.equals(Environment.MEDIA_REMOVED))
			{
				Toast.makeText(getApplicationContext(), "Memory card is missing. Please insert a memory card and try again.", Toast.LENGTH_LONG).show();
			}
			else if(sdcardStatus.equals(Environment.MEDIA_UNMOUNTED))
			{
				Toast.makeText(getApplicationContext(), "Memory card is not available.", Toast.LENGTH_LONG).show();
			}
			else
			{					
				if(mAllRecordCheckBox.isChecked()){
					try {
						// With isAll true, createOutFile ignores the three ids, so -1 is passed
						// for each.
						createOutFile(true ,-1 ,-1 ,-1);
					} catch (Exception e) {
						Toast.makeText(ExportActivity.this, getResources().getString(R.string.file_is_backup_fail), Toast.LENGTH_LONG).show();
					}
				}else{
					// Position 0 is the "all" entry
					if(mAccountSpinner.getSelectedItemPosition() == 0) {
						accountId = -1;
					} else {
						// Positions above 0 hold Account objects read from the database by
						// initialAccountSpinner, so the cast and id match a real row.
						accountId = ((Account)mAccountSpinner.getSelectedItem()).getId();
					}
					
					if(mCategorySpinner.getSelectedItemPosition() == 0) {
						categoryId = -1;
					} else {
						categoryId = ((Category)mCategorySpinner.getSelectedItem()).getId();
					}
					
					if(mPaymentSpinner.getSelectedItemPosition() == 0) {
						paymentId = -1;
					} else {
						paymentId = ((Payment)mPaymentSpinner.getSelectedItem()).getId();
					}
					
					try {
						// With every filter on "all" the filtered query has no condition, so all records are written.
						createOutFile(accountId == -1 && categoryId == -1 && paymentId == -1, accountId, categoryId, paymentId);
					} catch (Exception e) {
						Toast.makeText(ExportActivity.this, getResources().getString(R.string.file_is_backup_fail), Toast.LENGTH_LONG).show();
					}
				}				
			}
		}
	};
	
	/**
	 * One DBAdapter is opened for reading and reused for all five queries. An IOException is
	 * reported by a toast here. Any other exception propagates to the button handler, which shows
	 * the same failure toast. The finally block closes the adapter and the writer on every path.
	 */
	protected void createOutFile(boolean isAll, int accountId, int categoryId, int paymentId)
	{
		createOutputFolder();
		
		DBAdapter dbAdapter = null;
		FileWriter targetWriter = null;
		Cursor cursor;
		
		try {
			// The name has month, day, 12-hour hour, minute and second but no year. The
			// one-argument FileWriter truncates an existing file of the same name.
			String outputFileName = mOutputFolder + "/" + DateFormat.format("MM-dd-hh-mm-ss", new Date()) + ".csv";
			targetWriter = new FileWriter(outputFileName);
			
			//Write account_table
			targetWriter.write("account_table\n");
			targetWriter.write("Id, Account, MonthlyBudget, IconId\n");					
			dbAdapter = new DBAdapter(ExportActivity.this);
			dbAdapter.open4read();
			cursor = dbAdapter.getAllAccounts();
			// The activity manages the cursor only while it is in use. stopManagingCursor runs
			// before close so the activity keeps no reference to a closed cursor.
			startManagingCursor(cursor);							
			cursor.moveToFirst();
			
			// The getCount check means an empty table writes only its header. The isLast break
			// ends the loop after the final row is written. The same pattern repeats for every
			// table below.
			while (cursor.getCount() != 0)
			{
				StringBuffer tempStr = new StringBuffer();
				Account accountObj = Account.getAccountByCursor(cursor);
				
				tempStr.append(accountObj.getId()).append(",");					
				// Names are written unquoted; only the expense description is quoted.
				tempStr.append(accountObj.getAccount()).append(","); 
				tempStr.append(accountObj.getMonthlyBudget()).append(",");
				tempStr.append(accountObj.getIconId()).append("\n");
				
				targetWriter.write(tempStr.toString());
				if (cursor.isLast()) break;
				cursor.moveToNext();
			}
			
			stopManagingCursor(cursor);				
			cursor.close();
			
			//Write payment_table 
			targetWriter.write("\npayment_table\n");
			// The payment section uses the same four columns as accounts.
			targetWriter.write("Id, Payment, MonthlyBudget, IconId\n");
			cursor = dbAdapter.getAllPayments();
			startManagingCursor(cursor);
			cursor.moveToFirst();
			
			while (cursor.getCount() != 0) 
			{
				StringBuffer tempStr = new StringBuffer();
				Payment paymentObj = Payment.getPaymentByCursor(cursor);
				
				tempStr.append(paymentObj.getId()).append(",");
				tempStr.append(paymentObj.getPayment()).append(",");
				tempStr.append(paymentObj.getMonthlyBudget()).append(",");
				tempStr.append(paymentObj.getIconId()).append("\n");
				
				targetWriter.write(tempStr.toString());
				if (cursor.isLast()) break;
				cursor.moveToNext();
			}
			
			stopManagingCursor(cursor);
			cursor.close();
			
			//Write category_table
			targetWriter.write("\ncategory_table\n");
			targetWriter.write("Id, Category, MonthlyBudget, IconId\n");
			cursor = dbAdapter.getAllCategories();
			startManagingCursor(cursor);
			cursor.moveToFirst();
			
			while (cursor.getCount() != 0) 
			{
				StringBuffer tempStr = new StringBuffer();
				Category categoryObj = Category.getCategoryByCursor(cursor);
				
				tempStr.append(categoryObj.getId()).append(",");
				tempStr.append(categoryObj.getCategory()).append(",");
				tempStr.append(categoryObj.getMonthlyBudget()).append(",");
				tempStr.append(categoryObj.getIconId()).append("\n");
				
				targetWriter.write(tempStr.toString());
				if (cursor.isLast()) break;
				cursor.moveToNext();
			}
			
			stopManagingCursor(cursor);
			cursor.close();
			
			//Write exchangerate_table
			targetWriter.write("\nexchange_rate_table\n");
			targetWriter.write("Id, currencyname, exchangerate, updatedDate\n");
			cursor = dbAdapter.getAllExchangeRates();
			startManagingCursor(cursor);
			cursor.moveToFirst();
			
			while (cursor.getCount() != 0) 
			{
				StringBuffer tempStr = new StringBuffer();
				ExchangeRate exchangeRateObj = ExchangeRate.getExchangeRateByCursor(cursor);		
				
				tempStr.append(exchangeRateObj.getId()).append(",");
				tempStr.append(exchangeRateObj.getCurrency()).append(",");
				tempStr.append(exchangeRateObj.getExchangeRate()).append(",");
				
				// A missing update date becomes a single space, so the row still has four columns.
				if(exchangeRateObj.getUpdatedDate() == null)
					tempStr.append(" ").append("\n");
				else{
					// Any setting other than "MM-DD-YYYY" writes the date day-first.
					if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))
						tempStr.append(DateFormat.format("MM-dd-yyyy", exchangeRateObj.getUpdatedDate())).append("\n");
					else
						tempStr.append(DateFormat.format("dd-MM-yyyy", exchangeRateObj.getUpdatedDate())).append("\n");
				}
				
				targetWriter.write(tempStr.toString());
				if (cursor.isLast()) break;
				cursor.moveToNext();
			}
			
			stopManagingCursor(cursor);
			cursor.close();
			
			//Write expense_table
			targetWriter.write("\nexpense_table\n");
			targetWriter.write("Id, AccountId,Date, PaymentCurrencyId,AmountPaid, ExchangeRate, Amount, PaymentMethodId, CategoryId,Description\n");
			
			// The filtered query receives -1 for each dimension left on "all".
			if(isAll){
				cursor = dbAdapter.getAllExpenses();
			}else{
				cursor = dbAdapter.getExpenses(accountId, categoryId, paymentId);
			}
			
			startManagingCursor(cursor);
			cursor.moveToFirst();
			
			while (cursor.getCount() != 0)
			{
				StringBuffer tempStr = new StringBuffer();
				ExpenseRecord record = ExpenseRecord.getExpenseRecordByCursor(cursor);
				
				tempStr.append(record.getId()).append(",");
				tempStr.append(record.getAccountId()).append(",");
				
				// The same month-first or day-first rule as the exchange-rate dates applies here.
				if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))
					tempStr.append(DateFormat.format("MM-dd-yyyy", record.getDate())).append(",");
				else
					tempStr.append(DateFormat.format("dd-MM-yyyy", record.getDate())).append(",");
					
				tempStr.append(record.getCurrencyId()).append(",");
				tempStr.append(record.getAmountPaid()).append(",");
				tempStr.append(record.getExchangeRate()).append(",");
				tempStr.append(record.getAmount()).append(",");
				tempStr.append(record.getPaymentMethodId()).append(",");
				tempStr.append(record.getCategoryId()).append(",");
				// Quote the description and escape embedded quotes for CSV
				tempStr.append("\"").append(record.getDescription().replace("\"", "\"\"")).append("\"").append("\n");
				
				targetWriter.write(tempStr.toString());						
				if (cursor.isLast()) break;
				cursor.moveToNext();
			}							
			stopManagingCursor(cursor);
			cursor.close();
			
			// The toast shows the full path of the written file.
			Toast.makeText(ExportActivity.this, getResources().getString(R.string.file_is_backup) + outputFileName, Toast.LENGTH_LONG).show();
		} catch (IOException exception) 
		{
			exception.printStackTrace();
			Toast.makeText(ExportActivity.this, getResources().getString(R.string.file_is_backup_fail), Toast.LENGTH_LONG).show();
		} finally 
		{
			// The adapter and writer are checked for null because either constructor may not have
			// run before an exception.
			if(dbAdapter != null)
				dbAdapter.close();
			if(targetWriter != null)
			{
				try 
				{
					targetWriter.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The array is sized count + 1 so that slot 0 holds a placeholder Category named with
	 * R.string.all_categories, and rows fill slots 1 to count. Example: 4 categories give an array
	 * of 5; an empty table gives only the placeholder. The export handler treats position 0 as
	 * "all" and never reads the placeholder's id.
	 */
	private void initialCategorySpinner()
	{
		DBAdapter dbAdapter = new DBAdapter(this);
		dbAdapter.open4read();
		Cursor c = dbAdapter.getAllCategories();
		this.startManagingCursor(c);
		
		Category[] categories = new Category[c.getCount() + 1];
		
		int indexCategories = 0;
		
		categories[indexCategories] = new Category();
		categories[indexCategories++].setCategory(this.getResources().getString(R.string.all_categories));
		c.moveToFirst();
		
		while(c.getCount() != 0)
		{
			categories[indexCategories] = Category.getCategoryByCursor(c);
			
			if(c.isLast()) break;
			
			c.moveToNext();
			// The index advances after the cursor moves, so slot n always holds cursor row n - 1.
			indexCategories++;
		}
		
		this.stopManagingCursor(c);
		c.close();
		dbAdapter.close();
		
		ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<Category>(this,
				android.R.layout.simple_spinner_item, categories);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySpinner.setAdapter(categoryAdapter);
	}
	
	/**
	 * Same layout as initialCategorySpinner: slot 0 is the "all accounts" placeholder and slots 1
	 * to count hold the cursor rows in order.
	 */
	private void initialAccountSpinner()
   	{
   		DBAdapter dbAdapter = new DBAdapter(this);
		dbAdapter.open4read();
		Cursor c = dbAdapter.getAllAccounts();
		this.startManagingCursor(c);
		Account[] accounts = new Account[c.getCount() + 1];
		int indexAccount = 0;
		accounts[indexAccount] = new Account();
		accounts[indexAccount++].setAccount(this.getResources().getString(R.string.all_account));
		c.moveToFirst();
		while(c.getCount() != 0)
		{
			accounts[indexAccount] = Account.getAccountByCursor(c);
			if(c.isLast())
				break;
			c.moveToNext();
			indexAccount++;
		}
		this.stopManagingCursor(c);
		c.close();
		dbAdapter.close();
		ArrayAdapter<Account> accountAdapter = new ArrayAdapter<Account>(this,
				android.R.layout.simple_spinner_item, accounts);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccountSpinner.setAdapter(accountAdapter);
   	}
	
	/**
	 * Same layout as initialCategorySpinner, with the "all payments" placeholder at position 0.
	 */
	private void initialPaymentSpinner()
	{
		DBAdapter dbAdapter = new DBAdapter(this);
		dbAdapter.open4read();
		Cursor c = dbAdapter.getAllPayments();
		this.startManagingCursor(c);
		
		Payment[] payments = new Payment[c.getCount() + 1];
		
		int indexPayment = 0;
		
		payments[indexPayment] = new Payment();
		payments[indexPayment++].setPayment(this.getResources().getString(R.string.all_payments));
		
		c.moveToFirst();
		
		while(c.getCount() != 0)
		{
			payments[indexPayment] = Payment.getPaymentByCursor(c);
			if(c.isLast())
				break;
			c.moveToNext();
			indexPayment++;
		}
		
		this.stopManagingCursor(c);
		c.close();
		dbAdapter.close();
		
		ArrayAdapter<Payment> paymentAdapter = new ArrayAdapter<Payment>(this,
				android.R.layout.simple_spinner_item, payments);
		paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPaymentSpinner.setAdapter(paymentAdapter);
	}
	
	private void createOutputFolder()
	{
		// The mkdirs result is ignored. If the directory cannot be made, the FileWriter in
		// createOutFile fails with an IOException that is reported there.
		File f = new File(mOutputFolder);
		f.mkdirs();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // setDisplayHomeAsUpEnabled in onCreate shows this button; it closes the screen the
	        // same way Cancel does.
	        case android.R.id.home:
	        	// app icon in action bar clicked; go home
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
