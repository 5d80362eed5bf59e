/*
 * Lets the user choose an account, a grouping (by category or by payment method) and a period (the
 * current or the previous month). It then opens ExpenseSummaryResultActivity with these choices as
 * intent extras. Accounts are read from the database into an Account array that backs the account
 * spinner. The chosen spinner positions are stored in fields, and onCreate applies them again when
 * it builds the spinners.
 */
package com.garranex.expensemanager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.DBAdapter;

import java.util.Locale;

public class ExpenseSummaryActivity extends SherlockActivity {
	
	public static final String PREFS_NAME = "EMPrefsFile";
	
	private Account[] mAccounts;
	
	private Context mContext;
	
	/**
	 * -1 means no position has been recorded, and then onCreate skips restoring that spinner.
	 */
	private int selectedAccount = -1;
	private int selectedSummaryBy = -1;
	private int selectedSummaryFor = -1;
	
	boolean _isPaidEdition = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Locale.setDefault(new Locale("en", "US"));
        
        mContext = this;
        
        setContentView(R.layout.expense_summery_layout);
        
        final Spinner accountsSpinner = (Spinner) findViewById(R.id.account_spinner_expense_summary);
        
        // The array is still null on first creation, so it is loaded here before the adapter needs
        // it.
        if (mAccounts == null) {
        	mAccounts = getAccountsFromDatabase();
        }
        
        ArrayAdapter<Account> accountAdapter = new ArrayAdapter<Account>(mContext,
                android.R.layout.simple_spinner_item, mAccounts);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountsSpinner.setAdapter(accountAdapter);
        
        if (selectedAccount != -1) try {
        	accountsSpinner.setSelection(selectedAccount);
        } catch (Exception e) {
        	
        }
        
        final Spinner summaryBySpinner = (Spinner) findViewById(R.id.summary_by_spinner);
        
        // Position 0 is by category and 1 is by payment method; this position is sent as SBY.
        ArrayAdapter<String> summaryByAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, new String[]{mContext.getResources().getString(R.string.summary_by_category_text),
        		mContext.getResources().getString(R.string.summary_by_paymentmethod_text)});
        summaryByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        summaryBySpinner.setAdapter(summaryByAdapter);
        
        if (selectedSummaryBy != -1) try {
        	summaryBySpinner.setSelection(selectedSummaryBy);
        } catch (Exception e) {
        	
        }
        
        final Spinner summaryForSpinner = (Spinner) findViewById(R.id.summary_for_spinner);
        
        // Position 0 is the current month and 1 is the previous month; this position is sent as
        // SFOR.
        ArrayAdapter<String> summaryForAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, new String[]{mContext.getResources().getString(R.string.summary_for_current_month_text),
        		mContext.getResources().getString(R.string.summary_for_previous_month_text)});
        summaryForAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        summaryForSpinner.setAdapter(summaryForAdapter);
        
        if (selectedSummaryFor != -1) try {
        	summaryForSpinner.setSelection(selectedSummaryFor);
        } catch (Exception e) {
        	
        }
        
        Button okButton = (Button) findViewById(R.id.ok_button_expense_summary);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
    		// Saves the three positions so that the spinners can be restored.
    		selectedAccount = accountsSpinner.getSelectedItemPosition();
    		selectedSummaryBy = summaryBySpinner.getSelectedItemPosition();
    		selectedSummaryFor = summaryForSpinner.getSelectedItemPosition();
            Account account = (Account) accountsSpinner.getSelectedItem(); 
            // With no accounts stored the spinner is empty and there is nothing to summarise.
            if (account == null) return;
            showExpenseSummaryResult(
              account.getId(), account.getAccount(), account.getMonthlyBudget(),
              summaryBySpinner.getSelectedItemPosition(), summaryForSpinner.getSelectedItemPosition());
          }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel_button_expense_summary);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });
    }
    
    /**
     * ID, NAME and BUDGET come from the chosen account; SBY and SFOR are the raw spinner
     * positions.
     */
    private void showExpenseSummaryResult(int id, String name, double budget, int sBy, int sFor) {
    	Intent i = new Intent(getBaseContext(), ExpenseSummaryResultActivity.class);
    	
	    i.putExtra("ID", id);
	    i.putExtra("NAME", name);
	    i.putExtra("BUDGET", budget);
	    i.putExtra("SBY", sBy);
	    i.putExtra("SFOR", sFor);
	    
	    startActivity(i);
    }
    
    /**
     * Reloads the account array each time the activity comes to the front, including just after
     * onCreate.
     */
    @Override
    public void onResume(){
    	mAccounts = getAccountsFromDatabase();
    	
    	super.onResume();
    }
    
    //Handles the action bar home button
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
    
    /**
     * The cursor count sets the array size. The loop starts on the first row and copies rows until
     * isLast is true. For example, 3 rows fill indices 0, 1 and 2, then the loop breaks. With no
     * rows the loop never runs, and an empty array is returned.
     */
    private Account[] getAccountsFromDatabase(){
    	DBAdapter dbAdapter = new DBAdapter(this);
		dbAdapter.open4read();
		Cursor c = dbAdapter.getAllAccounts();
		startManagingCursor(c);
		
		Account[] a = new Account[c.getCount()];
		
		c.moveToFirst();
		int count = 0;
		while (c.getCount() != 0) {
			a[count++] = Account.getAccountByCursor(c);
			
			if (c.isLast()) break;
			c.moveToNext();
		}
		
		// Stops managing the cursor before it is closed by hand, together with the adapter.
		stopManagingCursor(c);
		c.close();
		
		dbAdapter.close();
		
		return a;
    }
	
}
