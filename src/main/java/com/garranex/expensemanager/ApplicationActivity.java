/*
 * Hosts the main screen: a ViewPager of four fragments (expenses, reports, tools, backup) kept in
 * step with action-bar tabs, so swiping selects the matching tab and tapping a tab moves the
 * pager. On creation, initTable fills the accounts, categories, payments and exchange-rate tables
 * with default rows when a table is empty. initPreferences then loads the default currency,
 * account, payment method, date format and sort settings into static UserSettings fields. The back
 * key asks for confirmation before the activity finishes.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.DBAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApplicationActivity extends SherlockFragmentActivity implements ActionBar.TabListener {
	CollectionPagerAdapter mCollectionPagerAdapter;
	ViewPager mViewPager;
	List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();
	/**
	 * Bundle key under which onSaveInstanceState stores the selected tab index.
	 */
	public static String ACTIVE_TAB = "activeTab";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);
		Locale.setDefault(new Locale("en", "US"));
		// The adapter is built before the tab loop because the tab count, titles and tags all come
		// from it.
		mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());
		final ActionBar actionBar = getSupportActionBar();		
	    actionBar.setHomeButtonEnabled(false);		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mCollectionPagerAdapter);
		// Mirrors a swipe onto the action bar; the other direction, from tab to page, is handled
		// by onTabSelected.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			 @Override
	     public void onPageSelected(int position) {
	    	 actionBar.setSelectedNavigationItem(position);
	     }
		});
		// Adds one tab per page in the adapter's position order, so tab position i is page i,
		// which onTabSelected relies on.
		for (int i = 0; i < mCollectionPagerAdapter.getCount(); i++) {
			actionBar.addTab(
              actionBar.newTab()
                       .setText(mCollectionPagerAdapter.getPageTitle(i))
                       .setTag(mCollectionPagerAdapter.getPageTag(i))
                       .setTabListener(this));
		}
		initTable();		
		initPreferences();
	}

	/**
	 * Maps page positions 0 to 3 to their fragments, titles and tags. The tag strings passed as
	 * the TAG argument in getItem match those returned by getPageTag, so the two must change
	 * together.
	 */
	public class CollectionPagerAdapter extends FragmentPagerAdapter {
		public CollectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
	      @Override
	      public Fragment getItem(int i) {
	         // FragmentPagerAdapter calls this only when the fragment manager does not already
	         // hold a fragment for the position, so each fragment gets its TAG argument once, when
	         // it is created. Positions outside 0 to 3 return null.
	         Fragment fragment = null;
	         Bundle args = null;
	         switch (i) {	         
	            case 0:
	               fragment = new ExpensesActivity();
	               args = new Bundle();  	               
	               args.putString("TAG", "expenseTab");
	               fragment.setArguments(args);
	               break;
	            case 1:
	               fragment = new ReportsActivity();
	               args = new Bundle();
	               args.putString("TAG", "reportsTab");
	               fragment.setArguments(args);
	               break;
	            case 2:
	               fragment = new ToolsActivity();
			       args = new Bundle();
			       args.putString("TAG", "toolsTab");
			       fragment.setArguments(args);
			       break;
	            case 3:
		            fragment = new ExportImportActivity();
			        args = new Bundle();
			        args.putString("TAG", "exportTab");
			        fragment.setArguments(args);
				    break;			       
	         }	         
	         return fragment;	         
	      }

	      @Override
	      public int getCount() {
		 // Must match the cases in getItem; the tab loop in onCreate also uses this count.
		 return 4;
	      }		

		/**
		 * Returns the drawable id for each page, and 0 for any other position.
		 */
		public int getPageIcon(int position) {
			return position == 0 ? R.drawable.ic_tab_expenses :
				   position == 1 ? R.drawable.ic_tab_reports : 
				   position == 2 ? R.drawable.ic_tab_tools :
				   position == 3 ? R.drawable.ic_tab_backup : 0;
		}

		/**
		 * Returns an empty string for positions outside 0 to 3; tab 1, for example, gets
		 * "reportsTab", the same value getItem passes as TAG for ReportsActivity.
		 */
		public String getPageTag(int position) {
			return position == 0 ? "expenseTab" :
			   position == 1 ? "reportsTab" : 
			   position == 2 ? "toolsTab" :
			   position == 3 ? "exportTab" : "";
		}
	      
	      @Override
	      public CharSequence getPageTitle(int position) {
	         return position == 0 ? "Expenses" : 
	        	   position == 1 ? "Reports" : 
	        	   position == 2 ? "Tools" :
	        	   position == 3 ? "Backup" : "";
	      }
	}
	
	 @Override
	  protected void onSaveInstanceState(Bundle outState) {
	    // Saves the selected tab index before the superclass saves the rest of the state.
	    outState.putInt(ACTIVE_TAB, getSupportActionBar().getSelectedNavigationIndex());
	    super.onSaveInstanceState(outState);
	  }

	 public void  onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	 public void   onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	    // The tab position can be used as the page index because tabs were added in page order.
	    mViewPager.setCurrentItem(tab.getPosition());	    
	 }

	 public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
	 
	 
	 /**
	  * Reads the emPreferences file and turns the stored ids into full objects through
	  * UtilityToolKit lookups. The results go into static UserSettings fields that are shared
	  * across the app. Missing keys fall back to id 30 for the currency, id 1 for the account and
	  * payment method, the first DATE_FORMATS entry, date sorting and ascending order.
	  */
	 public void  initPreferences() {
		 SharedPreferences settings = getSharedPreferences("emPreferences", MODE_PRIVATE);
		 int defaultCurrencyId = settings.getInt("default_currency", 30);
		 UserSettings.defaultCurrency = UtilityToolKit.getExchangeRateById(this, defaultCurrencyId);
		 
		 int defaultAccountId = settings.getInt("default_account", 1);
		 UserSettings.defaultAccount = UtilityToolKit.getAccountById(this, defaultAccountId);
			
		 int defPaymentId = settings.getInt("default_payment", 1);
		 UserSettings.defaultPaymentMethod = UtilityToolKit.getPaymentMethodById(this, defPaymentId);
			
		 UserSettings.defaultDateFormat = settings.getString("default_date_format", UserSettings.DATE_FORMATS[0]);
		 UserSettings.defaultSortRecordsBy = settings.getInt("sort_records_by", UserSettings.SORT_RECORDS_BY_DATE);
		 UserSettings.defaultSortOrder = settings.getInt("order_by", UserSettings.SORT_ORDER_ASC);	  
	 }
	
	 /**
	  * Handles the four tables one after another with the same steps: open the adapter, query all
	  * rows, insert defaults if there are none, then close. Each cursor is managed only while it
	  * is checked, then unmanaged and closed, so the activity does not try to requery or close it
	  * later.
	  */
	 private void initTable() {
	    //init accounts table with first run
		 DBAdapter tmpDb = new DBAdapter(this);		 
		 tmpDb.open4read();				
		 Cursor accCursor = tmpDb.getAllAccounts();
		 startManagingCursor(accCursor);
		 int accounts_count = accCursor.getCount();		 
		 // No rows in this table is treated as the first run, and the default rows are inserted.
		 if (accounts_count == 0) {			
			 tmpDb.insertDefaultAccounts();
		 }
		 else {
			// For a non-empty table the cursor is only moved to its last row; no rows are changed.
			accCursor.moveToFirst();			
			while ((accCursor.getCount() != 0) && !accCursor.isLast()) {
				accCursor.moveToNext();
			}
		}
		stopManagingCursor(accCursor);
		accCursor.close();
		tmpDb.close();
	
		// init categories table with first run
		tmpDb.open4read();				
		Cursor catCursor = tmpDb.getAllCategories();
		startManagingCursor(catCursor);
		int categories_count = catCursor.getCount();
	 
		if (categories_count == 0) {			
			 tmpDb.insertDefaultCategories();
		}
		else {
			catCursor.moveToFirst();			
	        while ((catCursor.getCount() != 0) && !catCursor.isLast()) {
	       	     catCursor.moveToNext();
	        }
		}
		stopManagingCursor(catCursor);
		catCursor.close();
		tmpDb.close();
	
		//init payments table with first run
		tmpDb.open4read();				
		Cursor payCursor = tmpDb.getAllPayments();
		startManagingCursor(payCursor);
		int payments_count = payCursor.getCount();
	 	 
		if (payments_count == 0) {			
		    tmpDb.insertDefaultPayments();
		}
		else {
		   payCursor.moveToFirst();			
		   while ((payCursor.getCount() != 0) && !payCursor.isLast()) {
		  	  payCursor.moveToNext();
		   }
		}
		stopManagingCursor(payCursor);
		payCursor.close();
		tmpDb.close();
		
		// init currencies table with first run
		tmpDb.open4read();				
		Cursor cursor = tmpDb.getAllExchangeRates();
		startManagingCursor(cursor);		
		int count = cursor.getCount();
			 	
	    if (count == 0) {
	    	tmpDb.insertDefaultExchangeRates();
	    }
	    else {
			cursor.moveToFirst();			
		    while ((cursor.getCount() != 0) && !cursor.isLast()) {
		   	    cursor.moveToNext();
		   }
		}
		stopManagingCursor(cursor);
		cursor.close();
		tmpDb.close();
	 }	
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Only the first key-down of a back press opens the dialog; repeats from holding the key
		// go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setIcon(getResources().getDrawable(R.drawable.icon));
			d.setTitle("ExpenseManager");
			d.setMessage("Are you sure you want to close the application?");
			d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();		            
			}								
			});
			d.setNegativeButton("Cancel",null);		    	
			d.show();  			
			// Returning true consumes the press, so the activity closes only through the OK
			// button; Cancel has a null listener and just dismisses the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	 }	 	 	 	
}
