/*
 * Shows every stored expense record as a list with a running total, and sends list taps, long
 * presses and menu choices to other screens or to deletion. onResume reloads records and
 * categories from DBAdapter into mExpenseRecordArray and mCategories. ExpenseListAdapter reads
 * those arrays by position to draw each row's icon, date, description and amount. A long press
 * opens a contextual action mode whose callback uses mSelectedItemIndex to view, edit or delete
 * the chosen record, while a plain tap opens the view screen only when no action mode is active.
 * The paid-edition flag from shared preferences decides whether an ad banner is added and whether
 * Upgrade is kept when the More submenu is rebuilt.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExpenseRecord;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Random;

public class ExpensesActivity extends SherlockFragment {

	/**
	 * Name of the shared-preferences file that onCreateView reads the isPaidEdition flag from,
	 * opened there with mode 0, which is private mode.
	 */
	public final static String PREFS_NAME = "EMPrefsFile";
	/**
	 * Stays false until onCreateView restores it; while false, an ad banner is added and
	 * createSubMenu keeps the Upgrade entry.
	 */
	boolean _isPaidEdition = false; //global flag to determine if paid edition is running
	
	/**
	 * Returns null when length is below 1. Otherwise each char is drawn from the whole table.
	 * Digits appear twice in it, so they come up more often than any single letter.
	 */
	public static final String randomString(int length) {
	    Random randGen = null;
	 
	    char[] numbersAndLetters = null;
	 
	    int i = 0;
	 
	    String str = null;
	 
	    if (length < 1){
	    	str = null;
	    }else{
	    	if (i == 0) {
	            randGen = new Random();
	            numbersAndLetters = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	    	}
	    	
	    	// One draw per requested char, each over the 72-entry table: nextInt(72) gives 0 to
	    	// 71, so index 10 yields 'a' and index 36 yields '0'.
	    	char[] randBuffer = new char[length];
	    	for (int j = 0; j < randBuffer.length; j++)
	    		randBuffer[j] = numbersAndLetters[randGen.nextInt(
	    				numbersAndLetters.length)];
	    	str = new String(randBuffer);
	    }
	 
	 
	    return str;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	      // attachToRoot is false because the fragment machinery adds the returned view to the
	      // container itself; attaching here would add it twice.
	      View view = inflater.inflate(R.layout.expenses_layout, container, false);
	      
	      // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
	      // fragment.
	      setHasOptionsMenu(true);
	      
	      // Sets the default locale for the whole process, so later String.format calls, such as
	      // the amount and total formatting, use a dot as the decimal separator whatever the
	      // device locale.
	      Locale.setDefault(new Locale("en", "US"));
	      
	      //#### restore value of paid edition flag
	      SharedPreferences settings = this.getActivity().getSharedPreferences(PREFS_NAME, 0);
	      // A missing key gives false, so a fresh install runs as the free edition.
	      _isPaidEdition = settings.getBoolean("isPaidEdition", false);
	       
	        // Starts empty so that getCount returns 0 before onResume first loads records, instead
	        // of reading a null array.
	        mExpenseRecordArray = new ExpenseRecord[0];
	        
	        // get reference to ListView
	        mExpenseListView = (ListView) view.findViewById(R.id.expenseList);
	        mExpenseListView.setClickable(true);
	        mExpenseListView.setLongClickable(true);
	        mExpenseListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        mExpenseListView.setFocusableInTouchMode(true);
	        
	        // add handler to ListView
	        mExpenseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	 
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, View view,
	    				int position, long id) {
	    			if(mActionMode == null){
			    		// The position indexes mExpenseRecordArray directly, because the adapter's
			    		// getItemId returns only the position; AddActivity gets the record's
			    		// database id.
			    		mSelectedItemIndex=position;
			    		//start detailed view
			    		Intent intent = new Intent(getActivity().getBaseContext(), AddActivity.class);               
						//pass running mode to activity
						intent.putExtra("ADDACTIVITY_RUNNING_MODE", AddActivity.VIEW_MODE);
						//pass for preloading record id
						intent.putExtra("ADDACTIVITY_RECORD_ID",mExpenseRecordArray[mSelectedItemIndex].getId());
		            	startActivity(intent);
	    			}
	    		}
	        });
	        
	        mExpenseListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {    
	    		@Override
	    		public boolean onItemLongClick(AdapterView parent, View view,
	    				int position, long id) {
	    			// While a mode is open, a second long press returns false, so the event is not
	    			// consumed and no second mode is started.
	    			if (mActionMode != null){
	    				return false;
	    			}
	    				// This is the fragment's selectedItem, not the adapter's field of the same
	    				// name; onCreateActionMode copies it into the adapter, so it must be set
	    				// before startActionMode.
	    				selectedItem=position; //mark selected list item
	    				mSelectedItemIndex=position; //position numeration starts from 0
	    	    		// Start the CAB using the ActionMode.Callback defined below
	    				mActionMode = getSherlockActivity().startActionMode(modeCallBack);
	    				view.setSelected(true);
	    				return true;
	    			}
	    	});
	        
	        
	        // Shown in place of the list whenever getCount returns 0.
	        mExpenseListView.setEmptyView(view.findViewById(R.id.empty));
	        //set ListAdapter
	        mAdapter = new ExpenseListAdapter(getActivity());
	        mExpenseListView.setAdapter(mAdapter); 
	        
	        // needed for search in the list
	        mExpenseListView.setTextFilterEnabled(true);
	        
	        // The text view that updateTotalArea writes the formatted sum into.
	        mTotalExpensesTextView = (TextView)view.findViewById(R.id.total_expenses_number);
	        registerForContextMenu(mExpenseListView);
	        
	        // Create the adView
			if(!_isPaidEdition){
				// The banner is built at runtime and appended to adLayout only in the free
				// edition; in the paid edition the layout stays as inflated.
				LinearLayout layout = (LinearLayout)view.findViewById(R.id.adLayout);
				AdView adView= new AdView(getActivity());
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				layout.addView(adView);
				
				// Create an ad request; test ads are served on the emulator.
				AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();

				// Start loading the ad.
				adView.loadAd(adRequest);
			}
			
	        return view;
	}
	
	private void deleteExpense(){
		// Relies on mSelectedItemIndex still holding the long-pressed position; the dialog's OK
		// handler calls this before finishing the mode, and the mode's destroy callback resets the
		// index to -1.
		int _id = mExpenseRecordArray[mSelectedItemIndex].getId();
		DBAdapter dbAdapter = new DBAdapter(this.getActivity());
		// The write connection is closed before updateList opens its own read connection.
		dbAdapter.open4write();
		//delete record from database
		dbAdapter.delete(_id);
		dbAdapter.close();
		
		//update list view
		updateList();
		
		//update total amount
		updateTotalArea();
	}
	
    // #### expense list related variables
    private ListView mExpenseListView;
    private ExpenseListAdapter mAdapter;
    /**
     * Filled in onResume after the records; getView matches each record's category id against it
     * to pick an icon.
     */
    private Category[] mCategories;
    /**
     * Records in cursor order; adapter positions, mSelectedItemIndex and the total all index into
     * this array.
     */
    private ExpenseRecord[] mExpenseRecordArray;
    private TextView mTotalExpensesTextView;
    /**
     * The fragment's record of the highlighted row, -1 for none; it reaches the adapter only
     * through highlightListItem.
     */
    public int selectedItem = -1; //remember last selected item from list, no selection set as default
    /**
     * Index of the record that view, edit and delete act on; onDestroyActionMode resets it to -1.
     */
    private int mSelectedItemIndex = -1;
    
    //code related to menu
    private static final int ADD_MENU_ID = 1;
    /**
     * Ids 1 to 5 are matched in onOptionsItemSelected; MORE_MENU_ID belongs to the submenu holder
     * item itself.
     */
    private static final int MORE_MENU_ID = 2;
    private static final int UPGRADE_MENU_ID = 3;
    private static final int CONTACT_MENU_ID = 4;
    private static final int ABOUT_MENU_ID = 5;


	public class ExpenseListAdapter extends BaseAdapter{
		
		private Context mContext;
	 
	    public ExpenseListAdapter(Context c){
	    	mContext = c;
	    }
		
		
		@Override
		public int getCount() {
			// One row per loaded record, so the count changes only when updateList replaces the
			// array.
			return mExpenseRecordArray.length;
		}

		@Override
		public Object getItem(int position) {
			// Both getItem and getItemId return the position. Record ids come from
			// mExpenseRecordArray instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * The adapter's own selection, separate from the fragment's selectedItem; it changes only
		 * through setSelectedItem.
		 */
		private int selectedItem = -1;
		
		//this class is used to speed up list view
		class ViewHolder {
			ImageView icon;
			TextView date_text;
			TextView desc_text;
			TextView amount_text;
		}
		
		//we reuse view
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Inflates and looks up child views only when no recycled row is given; a recycled row
			// brings its holder back from the tag, which saves findViewById calls per row.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.expense_list_item, null);
						
				// define all elements
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.category_icon);
				holder.date_text = (TextView) convertView.findViewById(R.id.expense_data);
				holder.desc_text = (TextView) convertView.findViewById(R.id.expense_desc);
				holder.amount_text = (TextView) convertView.findViewById(R.id.expense_amount);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

	        // Stays null when no category id matches, so setImageDrawable clears any icon left on
	        // a recycled row.
	        Drawable icon_img = null;
	        
	        //find the proper category        
	        for(int i=0; i<mCategories.length; i++){
	        	// The loop does not stop at a match, so if several categories share an id, the
	        	// last one's icon is used.
	        	if(mExpenseRecordArray[position].getCategoryId() == mCategories[i].getId()){
	        		icon_img = getResources().getDrawable(mCategories[i].getIconResourcesId(mCategories[i].getIconId()));
	        	}
	        }
		        
	        holder.icon.setImageDrawable(icon_img);
	        // Any setting other than exactly "MM-DD-YYYY" falls through to the day-first pattern.
	        if(UserSettings.defaultDateFormat.equals("MM-DD-YYYY")){
	        	holder.date_text.setText(DateFormat.format("MM-dd-yyyy",mExpenseRecordArray[position].getDate()));
	        }else{
	        	holder.date_text.setText(DateFormat.format("dd-MM-yyyy",mExpenseRecordArray[position].getDate()));
	        }
	        holder.desc_text.setText(mExpenseRecordArray[position].getDescription());
	        // "%10.2f" pads to width 10 with two decimals: an amount of 12.5 becomes five spaces
	        // followed by "12.50".
	        holder.amount_text.setText(String.format("%10.2f", mExpenseRecordArray[position].getAmount()));
	         
	        // Both branches of highlightItem set a color, so a recycled row that was gray is
	        // cleared when it shows another position.
	        highlightItem(position,convertView);
	        return convertView;
		}
		
		// selector for listview rows
		private void highlightItem(int position, View result)
		{
			  if (position==selectedItem)
				  result.setBackgroundColor(Color.LTGRAY);
			  else
				  result.setBackgroundColor(Color.TRANSPARENT);
		}
		
	    /**
	     * Takes effect only when rows are next drawn; highlightListItem forces that by setting the
	     * adapter again.
	     */
	    public void setSelectedItem(int item) {
	        selectedItem = item;
		}
	}
		
	//listener for contextual action bar
	protected ActionMode mActionMode;
    private ActionMode.Callback modeCallBack = new ActionMode.Callback() {
  	  
		@Override
  	  	public void onDestroyActionMode(ActionMode mode) {		
  	  		// Clearing the mode lets row taps open the view screen again and lets a new long press
  	  		// start a mode.
  	  		mActionMode = null;
  	  		selectedItem = -1; //clean selected list item
  	  		mSelectedItemIndex = -1;
  	  		// With selectedItem now -1, no position matches, and every row is redrawn transparent.
  	  		highlightListItem(selectedItem); //mark enabled list item
  	  	}

  	  	@Override
  	  	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
  	  		mode.setTitle("OPTIONS");
  	  		MenuInflater inflater = mode.getMenuInflater();
	  	  		inflater.inflate(R.menu.menu_expense, menu);
  	  		// Runs from startActionMode, after the long-press handler has stored the position, so
  	  		// the pressed row turns gray.
  	  		highlightListItem(selectedItem); //mark enabled list item
  	  		return true;
  	  	}

  	  	@Override
  	  	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	  	  	// Each intent reads mSelectedItemIndex before mode.finish(), because finishing the
	  	  	// mode resets the index to -1.
	  	  	switch (item.getItemId()) {
	  	  		case R.id.view:
		  	  		Intent intent = new Intent(getActivity().getBaseContext(), AddActivity.class);               
					//pass running mode to activity
					intent.putExtra("ADDACTIVITY_RUNNING_MODE", AddActivity.VIEW_MODE);
					//pass for preloading record id
					intent.putExtra("ADDACTIVITY_RECORD_ID",mExpenseRecordArray[mSelectedItemIndex].getId());
	            	startActivity(intent);
		            mode.finish();
		            return true;
	                                                        
		  	  	case R.id.edit: 
		  	  		Intent editIntent = new Intent(getActivity().getBaseContext(), AddActivity.class);               
					//pass running mode to activity
					editIntent.putExtra("ADDACTIVITY_RUNNING_MODE", AddActivity.EDIT_MODE);
					//pass for preloading record id
					editIntent.putExtra("ADDACTIVITY_RECORD_ID",mExpenseRecordArray[mSelectedItemIndex].getId());
	            	startActivity(editIntent);
		            mode.finish();
		            return true;	
	                                                        
	  	  		// The mode stays open while the dialog shows, which keeps the index valid until
	  	  		// OK; Cancel only dismisses the dialog and leaves the mode open.
	  	  		case R.id.delete:
	  	  			AlertDialog dlg = new AlertDialog.Builder(getActivity())
	                .setTitle("Delete Record?")
	                .setMessage("Are you sure you want to delete the Record?")
	                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) {
	                		deleteExpense();
	                		// Finishing the mode runs onDestroyActionMode, which clears the
	                		// selection and the highlight.
	                		mActionMode.finish();
	                	}
                	})
                	.setNegativeButton(R.string.cancel_dialog, null)
	                .create();

	  	  			dlg.show();	
	  	  			return true;
	  	  	
	  	  	}
	  	  		 // Ids not handled here return false, so the action is not treated as consumed.
	  	  		 return false;
  	  	}

  	  	@Override
  	  	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
  	  		// Returning false tells the mode that the menu was not changed.
  	  		return false;
  	  	}
    };

    private void highlightListItem(int position) {
        // Setting the same adapter again makes the ListView rebuild its rows, so getView applies
        // the new highlight at once.
        mAdapter = (ExpenseListAdapter) mExpenseListView.getAdapter();
        mAdapter.setSelectedItem(position);
        mExpenseListView.setAdapter(mAdapter);
    }

	
	@Override
	//method will be called each time the menu is shown
	public void onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);			

		// This runs each time the menu is shown, so without clearing, every showing would add
		// another copy of each item.
		menu.clear();
		//create Menu item (add expense)
		menu.add(0, ADD_MENU_ID, 0, R.string.add_expense).setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
			
		//create SubMenu
		SubMenu moreSubMenu = menu.addSubMenu(0, MORE_MENU_ID, 0, R.string.menu_more);
            
		//next items are in the second level menu
		moreSubMenu.add(0, UPGRADE_MENU_ID, 0, "Upgrade").setIcon(R.drawable.ic_coins);
		moreSubMenu.add(0, CONTACT_MENU_ID, 1, R.string.contact_expensemanager).setIcon(R.drawable.ic_email);
		moreSubMenu.add(0, ABOUT_MENU_ID, 2, R.string.about_expensemanager).setIcon(android.R.drawable.ic_menu_info_details);
        
		//reassign default icon
		MenuItem moreMenuItem = moreSubMenu.getItem();
		moreMenuItem.setIcon(R.drawable.ic_menu_overflow);
		moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	/**
	 * Clears and refills the More submenu; unlike onPrepareOptionsMenu, it adds Upgrade only in
	 * the free edition.
	 */
	public void createSubMenu(MenuItem item) {
		SubMenu subMenu = item.getSubMenu();
		subMenu.clear();
			
		if (!_isPaidEdition){
			subMenu.add(0, UPGRADE_MENU_ID, 0, "Upgrade").setIcon(R.drawable.ic_coins);
		}
			
        subMenu.add(0, CONTACT_MENU_ID, 1, R.string.contact_expensemanager).setIcon(R.drawable.ic_email);
		subMenu.add(0, ABOUT_MENU_ID, 2, R.string.about_expensemanager).setIcon(android.R.drawable.ic_menu_info_details);

	}
		
		
		//handles the menu item selection
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                    // handle item selection
                    case ADD_MENU_ID:                                
                    	Intent intent = new Intent(getActivity().getBaseContext(), AddActivity.class);               
            			//pass running mode to activity
            			intent.putExtra("ADDACTIVITY_RUNNING_MODE", AddActivity.SAVE_MODE);
    	            	startActivity(intent);
    	            	return true;
                                     
                    // Choosing More rebuilds the submenu's items through createSubMenu, which
                    // applies the paid-edition check.
                    case MORE_MENU_ID:
                    	createSubMenu(item);
                    	return true;
                                                        
                    case UPGRADE_MENU_ID:
                    	showUpgradeDialog();
                    	return true;
                                                        
                    case CONTACT_MENU_ID:
                    	showEmailDialog();
                    	return true;
                                    
                    case ABOUT_MENU_ID:
                    	showAboutDialog();
                    	return true;
                                                        
                    // Ids not handled here go to the superclass.
                    default:
                    	return super.onOptionsItemSelected(item);
            }
		}
	    
	    
	    public void showUpgradeDialog(){
	    	Intent intent = new Intent(this.getActivity().getApplicationContext(), GetPremium.class);
		   
	    	// FLAG_ACTIVITY_CLEAR_TOP: if GetPremium is already in the task, the activities above
	    	// it are finished instead of a second copy being stacked.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    }
	    
		private void showEmailDialog() {

			// Stays 0 if the package lookup throws, so the email is still composed and reports
			// build 0.
			int verCode = 0;
			try {
				verCode = getActivity().getPackageManager().getPackageInfo("com.garranex.expensemanager",0).versionCode;
			} catch(Exception e) {
			}
		    	    
		    // ACTION_SENDTO with a mailto URI limits matching apps to those that handle email
		    // addresses.
		    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		              "mailto","support@expensemanager.example", null));
		    i.putExtra(Intent.EXTRA_SUBJECT, "ExpenseManager for Android");
		    // The body starts with blank lines so the user's text goes above the device details.
		    i.putExtra(Intent.EXTRA_TEXT, "\n\n----------------\nApplication Build: " + verCode + 
		    		"\nAndroid Platform: " + getSDKCodeName() +
		    		"\nAPI Level: " + Build.VERSION.SDK_INT
		    		); 
		    
		    // A chooser is shown so the user picks the mail app each time.
		    startActivity(Intent.createChooser(i, "Select"));
		    
	   }
	   
	   //finds the VERSION_CODES name of the running API level via reflection
	   public String getSDKCodeName() {
		   
		   // Stays empty when no constant matches the running API level.
		   String codeName="";
		   
		   for (Field f : Build.VERSION_CODES.class.getFields())
		   {
			   String name = f.getName();
			   int value = -1;
			    try {
			         // The fields are static, so the object passed in is ignored; if reading
			         // fails, value stays -1, which cannot match SDK_INT.
			         value = f.getInt(new Object());
			    } catch (IllegalArgumentException e) {
			         e.printStackTrace();
			    } catch (IllegalAccessException e) {
			         e.printStackTrace();
			    }
			    catch (NullPointerException e) {
			         e.printStackTrace();
			    }
			    // The loop has no break, so if several constants share the running level, the last
			    // field returned wins.
			    if (value == Build.VERSION.SDK_INT)
			         codeName=name;
			    }
		   
		   return codeName;
		}
	   
	   public void showAboutDialog() {

            Intent i = new Intent(getActivity(),AboutActivity.class);
            startActivity(i);
    }
	
	//we need to refresh list view if we somehow modified expenses or categories 
	@Override
	public void onResume()
	{
		// updateList runs before updateTotalArea because the total sums the freshly loaded array.
		super.onResume();
		//refresh list view
		updateList();
		
		updateTotalArea();
		
		//get categories from database
		mCategories = getCategoriesFromDatabase();

	}
	
	//internal function to read categories from database
	private Category[] getCategoriesFromDatabase(){
		DBAdapter dbAdapter = new DBAdapter(this.getActivity());
		dbAdapter.open4read();
		Cursor c = dbAdapter.getAllCategories();
		// Ties the cursor to the activity lifecycle while rows are read; it is unmanaged before
		// close so the activity does not touch a closed cursor.
		this.getActivity().startManagingCursor(c);
		Category[] category = new Category[c.getCount()];
		
		c.moveToFirst();
		for (int i=0;;i++){
			// An empty cursor has no first row to read, so the loop exits at once and a
			// zero-length array is returned.
			if (c.getCount() == 0)
	        	break;
	
			category[i] = Category.getCategoryByCursor(c);
	        
	        // Stops after reading the last row, so i never goes past count minus one: with 3 rows
	        // it reads i = 0, 1 and 2 and breaks at i = 2.
	        if (c.isLast())
	        	break;
	        
	        c.moveToNext();
		}
		this.getActivity().stopManagingCursor(c);
		c.close();
		dbAdapter.close();
		
		return category;
	
	}
	
    
    
  //updates ListView
    private void updateList()
    {
    	DBAdapter dbAdapter = new DBAdapter(this.getActivity());
    	dbAdapter.open4read();
	    Cursor c = dbAdapter.getAllExpenses();
		this.getActivity().startManagingCursor(c);
		
		// Sized from the cursor count, so every index filled by the loop below is in range.
		mExpenseRecordArray = new ExpenseRecord[c.getCount()];
		
		c.moveToFirst();
		for (int i=0;;i++){
			if (c.getCount() == 0)
	        	break;
	
			// Same row loop as getCategoriesFromDatabase: an empty cursor skips reading, and
			// isLast stops after the final row.
			mExpenseRecordArray[i] = ExpenseRecord.getExpenseRecordByCursor(c);
	        
	        if (c.isLast())
	        	break;
	        
	        c.moveToNext();
		}
		this.getActivity().stopManagingCursor(c);
		c.close();
		dbAdapter.close();
		
		// Notifying and then setting the adapter again makes the list redraw rows from the new
		// array.
		mAdapter.notifyDataSetChanged();
        mExpenseListView.setAdapter(mAdapter); 
	    
    }
    
    //adds up total expenses
    private void updateTotalArea(){
    	// Sums every loaded amount: records of 12.5 and 7.25 show "     19.75", padded to width
    	// 10; with no records it shows 0.00.
    	double total = 0;
        
    	for(int i=0; i<mExpenseRecordArray.length; i++){
    		total = total + mExpenseRecordArray[i].getAmount();
        }
    	
    	mTotalExpensesTextView.setText(String.format("%10.2f", total));
    }

}
