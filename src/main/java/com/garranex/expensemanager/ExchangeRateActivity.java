/*
 * Shows every stored exchange rate in a list and lets the user change one through a dialog.
 * onCreate fills the list through updateExchangeRateListView, which also finds the row of the
 * user's default currency. Tapping a row puts that rate into mSettingCurrency and opens the edit
 * dialog. The dialog's OK handler parses the text, writes the rate to the database and reloads the
 * list. mSettingCurrency is shared between the row listener and the dialog buttons, and is cleared
 * after a save or a cancel. A banner ad is added only when the stored preferences do not mark the
 * edition as paid.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;

import java.util.Locale;

public class ExchangeRateActivity extends SherlockActivity {
	
	/**
	 * Name of the shared preferences file that holds the paid-edition flag; ExpenseSummaryActivity
	 * declares the same string.
	 */
	public static final String PREFS_NAME = "EMPrefsFile";
	/**
	 * Dialog ids are only matched by the switch statements in showActivityDialog and
	 * onCreateActivityDialog.
	 */
	private static final int DLG_ID_CHANGE_EXCHANGE_RATE = 9;
	private static final int DLG_ID_EXCHANGERATE_UPDATING = 13;
	
	private Context mContext;
	
	private ListView mExchangeRateListView;
	
	private ExchangeRate[] mExchangeRates;
	/**
	 * Position in mExchangeRates of the default currency, set by updateExchangeRateListView; it
	 * equals the array length when no entry matches, so then no row is marked.
	 */
	private int mCurrentCurrencyIndex = 0;
	
	private EditText mExchangeRateEditText;
	
	/**
	 * The rate being edited; it is set by a row click and cleared after a successful save or a
	 * cancel.
	 */
	private ExchangeRate mSettingCurrency;
	
	private boolean _isPaidEdition = false;
	
	private ProgressDialog mProgressDialog;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // With US as the default locale, String.format calls that name no locale, such as the
        // adapter's rate text, print a period as the decimal separator.
        Locale.setDefault(new Locale("en", "US"));
        
        mContext = this;
        
        setContentView(R.layout.tools_exchange_rates_layout);
        
        mExchangeRateListView = (ListView) findViewById(R.id.tools_exchange_rate_list);
        
        // Must follow the findViewById above, because it sets the adapter on
        // mExchangeRateListView.
        updateExchangeRateListView();
        
        mExchangeRateListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// The list position is the array index, because the adapter maps positions
				// straight onto mExchangeRates.
				mSettingCurrency = mExchangeRates[index];
				showActivityDialog(DLG_ID_CHANGE_EXCHANGE_RATE);
			}
        	
        });
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        
        // A missing key counts as the free edition, which shows the banner below.
        _isPaidEdition = settings.getBoolean("isPaidEdition", false);
    	
    	if (!_isPaidEdition) {
	    	LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
    		AdView adView = new AdView(mContext);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            layout.addView(adView);
            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest.Builder()
            	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .build();
            adView.loadAd(adRequest);
    	}
    	
    }
    
    /**
     * Each call builds a new dialog, and onCreateActivityDialog also replaces
     * mExchangeRateEditText, so the field setup here must come after it. For example, a rate of
     * 1.5 becomes "1.500000", and all 8 characters are selected so that typing replaces them. The
     * end of the selection is capped at 14 to match the length filter.
     */
    private void showActivityDialog(int id){
		Dialog dialog = onCreateActivityDialog(id);
		switch (id){
			case DLG_ID_CHANGE_EXCHANGE_RATE:
				
				String rate = String.format(Locale.US, "%.6f", (mSettingCurrency.getExchangeRate()));
				
				mExchangeRateEditText.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(14)});
				mExchangeRateEditText.setText(rate);
				mExchangeRateEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				
				try{
					if (rate.length() < 14) {
						mExchangeRateEditText.setSelection(0, rate.length());
					} else {
						mExchangeRateEditText.setSelection(0, 14);
					}
				} catch (Exception e){
					
				}
				
				// Replaces the builder's plain title with one that ends in the currency being
				// edited.
				dialog.setTitle(mContext.getResources().getString(R.string.insert_new_exchange_rate_text) + " " + mSettingCurrency.getCurrency());
			break;
		}
		dialog.show();
	}
    
    /**
     * Returns null for an id it does not handle.
     */
    private Dialog onCreateActivityDialog(int id){
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id){
			case DLG_ID_CHANGE_EXCHANGE_RATE:
				mExchangeRateEditText = new EditText(this);
		        
				builder = new AlertDialog.Builder(this);
		        dialog = builder
		            	.setTitle(R.string.insert_new_exchange_rate_text)
		        	.setView(mExchangeRateEditText)
		        	.setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
		            /** Saves the entered exchange rate and refreshes the list */
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	// Blank or all-whitespace text only shows a toast. Text that fails to
		            	// parse, such as "1.2.3", shows the same toast and returns before
		            	// setExchangeRate is called. In both cases the database is unchanged and
		            	// mSettingCurrency stays set.
		            	if (mExchangeRateEditText.getText().toString() != null
		            			&& mExchangeRateEditText.getText().toString().trim().length() != 0) {
		            		try {
		            			mSettingCurrency.setExchangeRate(Double.parseDouble(mExchangeRateEditText.getText().toString())); 
		            		} catch (NumberFormatException e) {
		            			Toast.makeText(mContext, "Please enter a valid value for Exchange Rate.", Toast.LENGTH_SHORT).show();
		            			return;
		            		}
		            		
		            		DBAdapter dbAdapter = new DBAdapter(mContext);
		            		dbAdapter.open4write();
		            		
		            		// The rate is saved by row id. The list is then reloaded so that every
		            		// row shows the stored values.
		            		dbAdapter.updateExchangeRate(mSettingCurrency.getId(), mSettingCurrency.getExchangeRate(), true);
		            		dbAdapter.close();
		            		updateExchangeRateListView();
		            		
		            		mSettingCurrency = null;
		            	} else {
		            		Toast.makeText(mContext, "Please enter a valid value for Exchange Rate.", Toast.LENGTH_SHORT).show();
		            	}
		            }
		          })
		          .setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
		            /** Invoked when the cancel button is clicked */
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	mSettingCurrency = null;
		            }
		          })
		         .create();
	        break;
			case DLG_ID_EXCHANGERATE_UPDATING:
		          {
		                mProgressDialog = new ProgressDialog (this);
		                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		                mProgressDialog.setMessage(mContext.getResources().getString(R.string.updating_database_text));
		                dialog = mProgressDialog;
		          }
		          break;
		}
		return dialog;
	}
    
    /**
     * Reloads the array from the database and scans it for the entry whose id matches
     * UserSettings.defaultCurrency. On a match the global is replaced by the fresh object, so its
     * name and rate are current. The counter stops at the index of that entry: a match at the
     * third entry gives 2, and no match gives the array length.
     */
    private void updateExchangeRateListView() {
    	mExchangeRates = UtilityToolKit.getExchangeRateFromDatabase(this);
		
		mCurrentCurrencyIndex = 0;
		for (ExchangeRate e:mExchangeRates){
			if (UserSettings.defaultCurrency.getId() == e.getId()) {
				UserSettings.defaultCurrency = e;
				break;
			} else {
				mCurrentCurrencyIndex++;
			}
		}
		
		// A new adapter is set on each reload instead of notifying the old one.
		mExchangeRateListView.setAdapter(new ExchangeRateListAdapter(this));
    	
    }
    
    /**
     * Reads the outer mExchangeRates on every call, so it always shows the array loaded most
     * recently.
     */
    private class ExchangeRateListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		ExchangeRateListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return mExchangeRates.length;
		}

		@Override
		public Object getItem(int position) {
			return mExchangeRates[position];
		}

		@Override
		public long getItemId(int position) {
			return mExchangeRates[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tools_exchange_rates_list_item, null);

				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.checker = (ImageView) convertView.findViewById(R.id.home_currency_checker);
				holder.currency_name_er_tools = (TextView) convertView.findViewById(R.id.currency_name_er_tools);
				holder.rate_currency_name_er_tools = (TextView) convertView.findViewById(R.id.rate_currency_name_er_tools);
				holder.home_currency_name_er_tools = (TextView) convertView.findViewById(R.id.home_currency_name_er_tools);
				holder.currency_updated_date_er_tools = (TextView) convertView.findViewById(R.id.currency_updated_date_er_tools);
				
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are recycled, so rows that are not the home currency must clear the checker
			// image explicitly.
			if (mCurrentCurrencyIndex == position) {
				holder.checker.setImageResource(R.drawable.checker_current_currency);
			} else {
				holder.checker.setImageBitmap(null);
			}

			// Bind the data efficiently with the holder.
			holder.currency_name_er_tools.setText(mExchangeRates[position].getCurrency());
			// Shows six decimals, for example 0.85 becomes "0.850000", next to the home currency's
			// name.
			holder.rate_currency_name_er_tools.setText(String.format("%.6f", (mExchangeRates[position].getExchangeRate())));
			holder.home_currency_name_er_tools.setText(UserSettings.defaultCurrency.getCurrency());
			
			String updateDate = "---";
			
			try {
				if (mExchangeRates[position].getUpdatedDate() != null) {
					String _df = "dd-MM-yyyy";
					// Only the exact setting "MM-DD-YYYY" puts the month first; any other value
					// gives day-first order. The dashes then become slashes, giving "dd/MM/yyyy".
					// If formatting throws, the row keeps "---".
					if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY")) {
						_df = "MM-dd-yyyy";
					}
					updateDate = DateFormat.format(_df.replace("-", "/"), mExchangeRates[position].getUpdatedDate()).toString();
				}
			} catch (Exception e) {
				
			}
			
			// The home currency row shows no date, even when one is stored.
			if (mCurrentCurrencyIndex == position) {
				updateDate = "";
			}
			
			holder.currency_updated_date_er_tools.setText(updateDate);
			
			return convertView;
		}

		class ViewHolder {
			ImageView checker;
			TextView currency_name_er_tools;
			TextView rate_currency_name_er_tools;
			TextView home_currency_name_er_tools;
			TextView currency_updated_date_er_tools;
		}
	}
    
    /**
     * The action bar's home button closes the screen; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch(item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
    	return result;
    }
    
}
