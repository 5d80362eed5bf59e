/*
 * Shows and edits the app's defaults: currency, account, payment method, date format, sort field
 * and sort order. Each row opens a single-choice dialog built by onCreateActivityDialog. A pick
 * updates the shared UserSettings statics, the row's label and the "emPreferences" store. onResume
 * reloads accounts, payment methods and exchange rates from the database, rebuilds the list
 * labels, then refreshes UserSettings from the store. Picking a different currency also starts
 * UpdateExchangeRateThread, which rewrites every loaded rate relative to the new default while a
 * progress dialog is shown.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.Payment;

import java.util.Locale;

public class PreferencesActivity extends SherlockActivity	{

	/**
	 * Name of the preference file read here only for the isPaidEdition flag; the chosen defaults
	 * are kept in the separate "emPreferences" file.
	 */
	public static final String PREFS_NAME = "EMPrefsFile";


	/**
	 * Ids passed to showActivityDialog and switched on in onCreateActivityDialog; they only need
	 * to be distinct, because dialogs are built fresh on each call rather than kept by the
	 * activity.
	 */
	private static final int DLG_ID_CURRENCY_SELECTION = 0; 
	private static final int DLG_ID_ACCOUNT_SELECTION = 1;
	private static final int DLG_ID_PAYMENTMETHOD_SELECTION = 2;
	private static final int DLG_ID_DATE_FORMAT_SELECTION = 3;
	private static final int DLG_ID_SORT_RECORDS_BY_SELECTION = 4;
	private static final int DLG_ID_SORT_ORDER_SELECTION = 5;
	private static final int DLG_ID_EXCHANGERATE_UPDATING = 6;
	
	
	/**
	 * Value labels of each row, kept as fields so the dialog click handlers can rewrite them right
	 * after a pick.
	 */
	private TextView defaultCurrencyValueTextView;
	private TextView defaultAccountValueTextView;
	private TextView defaultPaymentMethodValueTextView;
	private TextView defaultDateFormatValueTextView;
	private TextView defaultSortByValueTextView;
	private TextView defaultSortOrderValueTextView;
	

	/**
	 * Labels for the currency, account and payment dialogs, where position i names element i of
	 * mExchangeRates, mAccounts or mPayments, so a clicked index maps straight back to the object.
	 */
	private CharSequence[] mCurrencyNames;
	private Account[] mAccounts;
	private CharSequence[] mAccountNames;
	private Payment[] mPayments;
	private CharSequence[] mPaymentMethodNames;

	
	/**
	 * Set when the updating dialog is built and read by UpdateExchangeRateThread, which dismisses
	 * it once the rates are rewritten.
	 */
	private ProgressDialog mProgressDialog;
    private ExchangeRate[] mExchangeRates;

	/**
	 * Used by UpdateExchangeRateThread for its DBAdapter and by initPreferences, where the
	 * anonymous and inner classes cannot use a bare this.
	 */
	private Context mContext;
	
	
	/**
	 * Read from PREFS_NAME in onCreate; while it stays false a banner ad is added to the layout.
	 */
	private boolean _isPaidEdition=false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
 	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Replaces the process-wide default locale, so later default-locale formatting anywhere in
		// the process uses en_US.
		Locale.setDefault(new Locale("en","US"));
		mContext = this;
		setContentView(R.layout.tools_preference_layout);
		
		LinearLayout defaultCurrency = (LinearLayout	)findViewById(R.id.default_currency);
		defaultCurrency.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showActivityDialog(DLG_ID_CURRENCY_SELECTION);
		    }
		});
		defaultCurrencyValueTextView	= (TextView	)findViewById(R.id.default_currency_tp_value);
		// UserSettings fields must already be non-null here, since onCreate runs before onResume,
		// which is where initPreferences reloads them.
		defaultCurrencyValueTextView.setText(UserSettings.defaultCurrency .getCurrency());
		
		LinearLayout defaultAccount = (LinearLayout	)findViewById(R.id.default_account);
		defaultAccount.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showActivityDialog(DLG_ID_ACCOUNT_SELECTION);
		    }
		});
		defaultAccountValueTextView	= (TextView	)findViewById(R.id.default_account_tp_value);
		defaultAccountValueTextView.setText(UserSettings.defaultAccount .getAccount());		
		
		LinearLayout defaultPaymentMethod= (LinearLayout	)findViewById(R.id.default_paymentmethod);
		defaultPaymentMethod.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showActivityDialog(DLG_ID_PAYMENTMETHOD_SELECTION);
		    }
		});
		defaultPaymentMethodValueTextView	= (TextView	)findViewById(R.id.default_paymentmethod_tp_value);
		defaultPaymentMethodValueTextView.setText(UserSettings.defaultPaymentMethod .getPayment());		

		LinearLayout defaultDateFormat= (LinearLayout	)findViewById(R.id.default_date_format);
		defaultDateFormat.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showActivityDialog(DLG_ID_DATE_FORMAT_SELECTION);
		    }
		});
		defaultDateFormatValueTextView	= (TextView	)findViewById(R.id.default_data_format_tp_value);
		defaultDateFormatValueTextView.setText(UserSettings.defaultDateFormat);		
		
		LinearLayout defaultSortBy= (LinearLayout	)findViewById(R.id.default_sort_records_by);
		defaultSortBy.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showActivityDialog(DLG_ID_SORT_RECORDS_BY_SELECTION);
		    }
		});
		defaultSortByValueTextView	= (TextView	)findViewById(R.id.default_sort_records_by_tp_value);
		// defaultSortRecordsBy is used directly as an index into the string array, so it must lie
		// between 0 and the array length minus one; the same holds for defaultSortOrder below.
		defaultSortByValueTextView
				.setText(getResources().getStringArray(
						R.array.sort_records_by_array_text)[UserSettings.defaultSortRecordsBy]);		
		
		LinearLayout defaultSortOrder= (LinearLayout	)findViewById(R.id.default_sort_order);
		defaultSortOrder.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showActivityDialog(DLG_ID_SORT_ORDER_SELECTION);
		    }
		});
		defaultSortOrderValueTextView	= (TextView	)findViewById(R.id.default_sort_order_tp_value);
		defaultSortOrderValueTextView
				.setText(getResources().getStringArray(
						R.array.sort_order_array_text)[UserSettings.defaultSortOrder]);
		
		// Restore preferences
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	_isPaidEdition = preferences.getBoolean("isPaidEdition", false);
    	// Only unpaid editions get the banner; the ad view is created in code and appended to the
    	// adLayout container.
    	if ( !_isPaidEdition )
    	{
    		LinearLayout layout = (LinearLayout) this.findViewById(R.id.adLayout);
    		AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();
			adView.loadAd(adRequest);
    	}
    	
 	}
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Reloaded on each resume, so rows added or changed while this screen was paused appear in
    	// the dialogs.
    	mAccounts = UtilityToolKit.getAccountsFromDatabase(this);
        mPayments = UtilityToolKit.getPaymentMethodsFromDatabase(this);
        mExchangeRates = UtilityToolKit.getExchangeRateFromDatabase(this);
        
        mAccountNames = new CharSequence[mAccounts.length];
        for (int i=0; i < mAccountNames.length; i++) {
			mAccountNames[i] = mAccounts[i].getAccount();
		}
        mPaymentMethodNames = new CharSequence[mPayments.length];
        for (int i=0; i < mPaymentMethodNames.length; i++) {
			mPaymentMethodNames[i] = mPayments[i].getPayment();
		}
        // Currency labels come from CURRENCIES_DETAIL by position rather than from the loaded
        // rates, so it needs at least mExchangeRates.length entries, with entry i describing rate
        // i.
        mCurrencyNames = new CharSequence[mExchangeRates.length];
        for (int i=0; i < mCurrencyNames.length; i++) {
			mCurrencyNames[i] = ExchangeRate.CURRENCIES_DETAIL[i];
		}
        
    	mAccountNames=new CharSequence[mAccounts.length];
        for (int i=0; i<mAccountNames.length; i++)
        {
        	mAccountNames[i]= mAccounts[i].getAccount();
        }        
        
    	mPaymentMethodNames=new CharSequence[mPayments.length];
        for (int i=0; i<mPaymentMethodNames.length; i++)
        {
        	mPaymentMethodNames[i]= mPayments[i].getPayment();
        }
        // Runs on every resume, so UserSettings is overwritten with the stored values each time
        // this screen returns to the foreground.
        initPreferences();
    }
    
	/**
	 * Builds a new dialog on each call and shows it immediately, so its list reflects the arrays
	 * loaded on the latest resume.
	 */
	private void showActivityDialog(int id) 
	 {
	        onCreateActivityDialog(id).show();
	}
	
	private Dialog onCreateActivityDialog(int id) 
	{
		Dialog dialog = null;
		switch(id) {
		case DLG_ID_CURRENCY_SELECTION :
			// Stays 0 when no default is set or its id is not among the loaded rates; for example,
			// rates with ids 5, 7, 9 and a default id of 7 give index 1.
			int indexDefaultCurrency = 0;
			if ( UserSettings.defaultCurrency != null )
			{
				for ( int i = 0 ; i < mExchangeRates.length; i++)
				{
					if ( mExchangeRates[i].getId() == UserSettings.defaultCurrency .getId())
					{
						indexDefaultCurrency = i;
						break;
					}
				}
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_default_currency_txt)
			.setSingleChoiceItems(mCurrencyNames, indexDefaultCurrency,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The previous selection is kept so the code below can tell whether
							// the rates need rebasing.
							ExchangeRate oldExchangeRate=UserSettings.defaultCurrency ;
							UserSettings.defaultCurrency = mExchangeRates[whichButton];
							defaultCurrencyValueTextView.setText(UserSettings.defaultCurrency .getCurrency());
							// Store values between instances here
							SharedPreferences preferenceDB = getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
							SharedPreferences.Editor editor = preferenceDB.edit();
							// Stored by id; initPreferences later resolves the id back to an
							// ExchangeRate from the database.
							editor.putInt("default_currency", UserSettings.defaultCurrency .getId());
							editor.commit();
							// Picking the current currency again leaves every rate as it is, so
							// the list simply closes.
							if (oldExchangeRate.getId() == UserSettings.defaultCurrency.getId())
							{
								dialog.dismiss();
							}
							else
							{
								Log.d("TAG","show processing");
								showActivityDialog(DLG_ID_EXCHANGERATE_UPDATING);
								Log.d("TAG","show processing2");
								// The list dialog is handed to the thread, which closes it after
								// the update, so it stays open behind the spinner until then.
								UpdateExchangeRateThread thread = new UpdateExchangeRateThread(dialog);
								// The rebase runs on its own thread, so the progress dialog shows
								// until the thread dismisses it and the list.
								thread.start();
							}
							
						}
					}).create();
			break;
			case DLG_ID_ACCOUNT_SELECTION	:
				// Stays 0 when no default account is set or its id is missing from mAccounts,
				// which preselects the first row.
				int indexDefaultAcc = 0;
				if ( UserSettings.defaultAccount != null )
				{
					for ( int i = 0 ; i < mAccounts.length; i++)
					{
						if ( mAccounts[i].getId() == UserSettings.defaultAccount .getId())
						{
							indexDefaultAcc = i;
							break;
						}
					}
				}
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select_default_account_txt)
				.setSingleChoiceItems(mAccountNames, indexDefaultAcc, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {	
		            	// whichButton is a row position, and it matches mAccounts because
		            	// mAccountNames was filled from it in the same order.
		            	UserSettings.defaultAccount = mAccounts[whichButton];
		            	defaultAccountValueTextView.setText(UserSettings.defaultAccount .getAccount());
		            	dialog.dismiss();
		            	// Store values between instances here
						SharedPreferences preferenceDB = getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
						SharedPreferences.Editor editor = preferenceDB.edit();
						editor.putInt("default_account", UserSettings.defaultAccount .getId());
						editor.commit();
		            }
		        }).create();
			break;			
			case DLG_ID_PAYMENTMETHOD_SELECTION	:
				// Same lookup as for accounts: the stored payment method's id picks the
				// preselected row, with 0 as the fallback.
				int indexDefaultPM = 0;
				if ( UserSettings.defaultPaymentMethod != null )
				{
					for ( int i = 0 ; i < mPayments.length; i++)
					{
						if ( mPayments[i].getId() == UserSettings.defaultPaymentMethod .getId())
						{
							indexDefaultPM = i;
							break;
						}
					}
				}
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select_default_payment_method_txt)
				.setSingleChoiceItems(mPaymentMethodNames, indexDefaultPM, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {	
		            	UserSettings.defaultPaymentMethod = mPayments[whichButton];
		            	defaultPaymentMethodValueTextView.setText(UserSettings.defaultPaymentMethod .getPayment());
		            	dialog.dismiss();
		            	// Store values between instances here
						SharedPreferences preferenceDB = getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
						SharedPreferences.Editor editor = preferenceDB.edit();
						editor.putInt("default_payment", UserSettings.defaultPaymentMethod .getId());
						editor.commit();
		            }
		        }).create();
			break;				
			case DLG_ID_DATE_FORMAT_SELECTION	:
				int indexDefaultDF = 0;
				// Date formats are matched by string equality against DATE_FORMATS, so a stored
				// string that is no longer in the list preselects the first format.
				if ( UserSettings.defaultDateFormat != null )
				{
					for ( int i = 0 ; i < UserSettings.DATE_FORMATS.length; i++)
					{
						if ( UserSettings.DATE_FORMATS[i].equals(UserSettings.defaultDateFormat) )
						{
							indexDefaultDF = i;
							break;
						}
					}
				}

				dialog =new AlertDialog.Builder(this)
				.setTitle(R.string.select_default_date_format_txt)
				.setSingleChoiceItems(UserSettings.DATE_FORMATS, indexDefaultDF, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	UserSettings.defaultDateFormat = UserSettings.DATE_FORMATS[which];
		            	defaultDateFormatValueTextView.setText(UserSettings.defaultDateFormat);
		            	dialog.dismiss();
		            	
		            	// Store values between instances here
						SharedPreferences preferenceDB = getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
						SharedPreferences.Editor editor = preferenceDB.edit();
						// Saved as the format string itself rather than its position, which is why
						// the lookup above compares strings.
						editor.putString("default_date_format", UserSettings.defaultDateFormat );
						editor.commit();
		            }
		        }).create();
			break;
			case DLG_ID_SORT_RECORDS_BY_SELECTION	:
				// The stored setting is the chosen row position itself, so it indexes the same
				// resource array both here as the preselection and when the row label is set.
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select_default_sort_records_by_txt)
				.setSingleChoiceItems(R.array.sort_records_by_array_text, 
						UserSettings.defaultSortRecordsBy, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	UserSettings.defaultSortRecordsBy = whichButton;
		            	defaultSortByValueTextView.setText(getResources().getStringArray(
		        				R.array.sort_records_by_array_text)[UserSettings.defaultSortRecordsBy]);
		            	dialog.dismiss();
		            	SharedPreferences preferenceDB = getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
						SharedPreferences.Editor editor = preferenceDB.edit();
						editor.putInt("sort_records_by", UserSettings.defaultSortRecordsBy );
						editor.commit();
		            }
		        }).create();
			break;
			case DLG_ID_SORT_ORDER_SELECTION	:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select_default_sort_order_txt)
				.setSingleChoiceItems(R.array.sort_order_array_text, 
						UserSettings.defaultSortOrder, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	UserSettings.defaultSortOrder = whichButton;
		            	defaultSortOrderValueTextView.setText(getResources().getStringArray(
		        				R.array.sort_order_array_text)[UserSettings.defaultSortOrder]);
		            	dialog.dismiss();
		            	SharedPreferences preferenceDB = getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
						SharedPreferences.Editor editor = preferenceDB.edit();
						editor.putInt("order_by", UserSettings.defaultSortOrder );
						editor.commit();
		            }
		        }).create();
			break;
		

			
			case DLG_ID_EXCHANGERATE_UPDATING	:
				// Only builds the spinner; showActivityDialog shows it, and the field keeps it so
				// the thread can dismiss it.
				mProgressDialog = new ProgressDialog(this);
		        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        mProgressDialog.setMessage(getResources().getString(R.string.updating_database_text));
				dialog = mProgressDialog;
			break;
		}
	
		return dialog;
	}
	/**
	 * Rewrites the rates off the main thread and holds the currency list dialog so it can close it
	 * when done.
	 */
	private class UpdateExchangeRateThread extends Thread
	{
		private DialogInterface dialog;

		public UpdateExchangeRateThread(DialogInterface dialog)
		{
			this.dialog = dialog;
		}
		
		// Rebases all stored exchange rates on the newly selected default currency
		public void run()
		{	double oldRate = UserSettings.defaultCurrency.getExchangeRate();
			// oldRate is read after the click handler has already set the new default, so it is
			// the new currency's rate; for example, a new default at 2.0 turns a rate of 4.0 into
			// 2.0 and itself into 1.0.
			DBAdapter	dbAdapter = new DBAdapter(mContext);
			dbAdapter.open4write();
			for ( int i = 0 ; i < mExchangeRates.length ; i++)
			{
				// Uses the rates loaded on the last resume rather than rereading them, and each is
				// written back by its id.
				dbAdapter.updateExchangeRate(mExchangeRates[i].getId(), mExchangeRates[i].getExchangeRate()/oldRate , false);
			}
			dbAdapter.close();
			// The spinner is only dismissed if the updating dialog was actually built and stored
			// in the field.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			dialog.dismiss();
		}
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reached through the up arrow enabled in onCreate; it closes this screen and returns
            // to the previous one.
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
	
	
	/**
	 * Fills UserSettings from "emPreferences", falling back when a key has never been written to
	 * currency id 30, account and payment id 1, the first date format, and sorting by date in
	 * ascending order.
	 */
	public void initPreferences()
	{
		// Restore values from previous instances here

		SharedPreferences preferenceDB = mContext.getSharedPreferences("emPreferences", MODE_PRIVATE);  // 0 - for private mode
		// Currency
		int defaultCurrencyId = preferenceDB.getInt("default_currency", 30);
		// The stored ids are turned back into objects through UtilityToolKit lookups, replacing
		// whatever UserSettings held before.
		UserSettings.defaultCurrency  = UtilityToolKit.getExchangeRateById(this, defaultCurrencyId);
		// Account
		int defaultAccountId = preferenceDB.getInt("default_account", 1);
		UserSettings.defaultAccount  = UtilityToolKit.getAccountById(this, defaultAccountId);
		// Payment
		int defPaymentId = preferenceDB.getInt("default_payment", 1);
		UserSettings.defaultPaymentMethod  = UtilityToolKit.getPaymentMethodById(this, defPaymentId);
		// Date Format
		UserSettings.defaultDateFormat = preferenceDB.getString("default_date_format", UserSettings.DATE_FORMATS[0]);
		// sort records by
		UserSettings.defaultSortRecordsBy = preferenceDB.getInt("sort_records_by", UserSettings.SORT_RECORDS_BY_DATE);
		// Order by
		UserSettings.defaultSortOrder = preferenceDB.getInt("order_by", UserSettings.SORT_ORDER_ASC);
		
		
		
	}
}
