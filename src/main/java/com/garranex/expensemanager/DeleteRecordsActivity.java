/*
 * Shows a tools screen with two rows. Each row opens a confirmation dialog that, on OK, deletes
 * either all expense records or all but the current month's, using a DBAdapter opened for writing.
 * The action-bar home button finishes the activity. A banner ad is added to adLayout unless the
 * isPaidEdition flag in EMPrefsFile is true.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.data.DBAdapter;

import java.util.Locale;

public class DeleteRecordsActivity extends SherlockActivity{
	
	/**
	 * Activity reference for the listener classes, where this refers to the listener instead of
	 * the activity.
	 */
	private Context mContext;
	private boolean _isPaidEdition=false;
	/**
	 * These dialog ids only need to be distinct keys for the switch in onCreateActivityDialog.
	 */
	private static final int DLG_ID_DELETE_ALL_RECORD 						= 7;
	private static final int DLG_ID_DELETE_ALL_RECORD_EXCEPT_CURRENT_MONTH 	= 8;
	public static final String PREFS_NAME="EMPrefsFile";
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Locale.setDefault(new Locale("en", "US"));
		setContentView(R.layout.tools_delete_database_layout);
		
		mContext = this;
		
		// Tapping either row only opens a dialog; nothing is deleted until OK is pressed.
		LinearLayout deleteAllRecordsRow = (LinearLayout) findViewById(R.id. delete_all_records_tools);
		deleteAllRecordsRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showActivityDialog(DLG_ID_DELETE_ALL_RECORD);			
			}
		});
		
		LinearLayout deleteRecordsExceptCurrMonthRow = (LinearLayout) findViewById(R.id. delte_all_expcept_current_month);
		deleteRecordsExceptCurrMonthRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showActivityDialog(DLG_ID_DELETE_ALL_RECORD_EXCEPT_CURRENT_MONTH);			
			}
		});
		
		
		//Ads
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		_isPaidEdition = settings.getBoolean("isPaidEdition",false);
			    
		// The flag defaults to false, so the ad is shown until the paid flag has been stored as
		// true.
		if (!_isPaidEdition){
			LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
			AdView adView = new AdView(mContext);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			layout.addView(adView);				
			// The emulator is registered as a test device, so ad requests made from it receive
			// test ads.
			AdRequest adRequest = new AdRequest.Builder()
		        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)		        
		        .build();
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Builds a new dialog on every tap. Only the two DLG_ID constants have cases; any other id
	 * gets null back from onCreateActivityDialog.
	 */
	private void showActivityDialog(int id) {
	     
		   onCreateActivityDialog(id).show();
	    }

	    /**
	     * Builds the confirmation dialog for the given dialog id.
	     */
	    private AlertDialog onCreateActivityDialog( int id) {
	        AlertDialog retVal=null;

	        switch (id) {
	            case DLG_ID_DELETE_ALL_RECORD:
	                retVal = new AlertDialog.Builder(this)
	                    .setTitle(R.string.delete_all_records_header)
	                    .setMessage(R.string.delete_all_records_confirm_text)
	                    .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Each confirmation opens its own adapter, deletes and closes it
							// again, so no connection is held while the screen is idle.
							DBAdapter tmpDb = new DBAdapter(mContext);
							tmpDb.open4write();				
							tmpDb.deleteAllExpenses();
							tmpDb.close();
						}
	    			})
	                    .setNegativeButton(R.string.cancel_dialog, null)
	                    .create();

	                break;	         
	                
	            case DLG_ID_DELETE_ALL_RECORD_EXCEPT_CURRENT_MONTH:
	                retVal = new AlertDialog.Builder(this)
	                    .setTitle(R.string.delete_all_records_header)
	                    .setMessage(R.string.delete_all_records_except_confirm)
	                    .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							DBAdapter tmpDb = new DBAdapter(mContext);
							tmpDb.open4write();				
							// DBAdapter decides which rows belong to the current month.
							tmpDb.deleteAllExpensesExceptCurrentMonth();
							tmpDb.close();							
						}
			        
	    			})
	    			.setNegativeButton(R.string.cancel_dialog, null)
	    			.create();
	                break;
	        }
	        return retVal;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Home finishes the activity and reports the item as handled; other items go to the
	        // superclass.
	        boolean retVal = true;
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finish();
	            break;	          
	            default: 
	                retVal = super.onOptionsItemSelected(item);
	            break;
	        }
	        return retVal;
	    }	  	   
}
