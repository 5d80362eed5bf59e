/*
 * Shows a two-row list of backup and restore actions that open ExportActivity or ImportActivity,
 * plus a "More" options submenu with upgrade, contact and about entries. onCreateView reads the
 * isPaidEdition flag from shared preferences. While it is false, a banner ad is added, and the
 * Upgrade entry stays in the submenu when createSubMenu rebuilds it. The row order in IMPEXPLIST,
 * the positions in the click switch and the icons in IconicAdapter must stay aligned. The contact
 * entry opens an email chooser whose body holds the app version code, the platform code name found
 * by reflection, and the API level.
 */
package com.garranex.expensemanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

public class ExportImportActivity extends SherlockFragment {
	private View view;
	/**
	 * Set only in onCreateView, so it keeps the value stored when the view was created; later
	 * preference changes are not seen until the view is rebuilt.
	 */
	boolean _isPaidEdition = false;
	/**
	 * Index 0 is backup and index 1 is restore; the click listener and IconicAdapter.getView both
	 * depend on this order.
	 */
	private String [] IMPEXPLIST;
	
	public static final String PREFS_NAME = "EMPrefsFile";
	/**
	 * Offsets from Menu.FIRST keep the four ids distinct, so onOptionsItemSelected can tell them
	 * apart with a switch.
	 */
	private static final int MORE_MENU_ID = Menu.FIRST + 1;
	private static final int UPGRADE_MENU_ID = Menu.FIRST + 2;
	private static final int CONTACT_MENU_ID = Menu.FIRST + 3;
	private static final int ABOUT_MENU_ID = Menu.FIRST + 4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.import_export, container, false);
		setHasOptionsMenu(true);
		
		SharedPreferences pref = getSherlockActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	_isPaidEdition = pref.getBoolean("isPaidEdition", false);
    	
    	IMPEXPLIST = new String[]{getResources().getString(R.string.back_up_data),
    			getResources().getString(R.string.restore_data)};
    	ListView expListView = (ListView) view.findViewById(R.id.import_export_home_list);
    	expListView.setAdapter(new IconicAdapter());
		expListView.setItemsCanFocus(true);
		expListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		expListView.setClickable(true);
		expListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the clicked row position, so 0 matches IMPEXPLIST[0] (backup) and 1
				// matches IMPEXPLIST[1] (restore); any other position does nothing.
				switch(arg2)
				{
				case 0:
					showExportActivity();
					break;
					
				case 1:
					showImportActivity();
					break;
				}
			}
		});
    	
    	// Free users get a banner inserted into the adLayout container; paid users get no AdView
    	// at all.
    	if(!_isPaidEdition)
		{
		    LinearLayout layout;
			AdView adView;
            
            // Lookup the LinearLayout that holds the ad
            layout = (LinearLayout)view.findViewById(R.id.adLayout);

            // Create the adView
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            // Add the adView to it
            layout.addView(adView);

            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(adRequest);
		}
		
		return view;		
		
	}
	
	@Override
	public void onResume() {		
		super.onResume();
	}
	
	private void showExportActivity()
	{
		// Both launchers start a separate activity rather than swapping fragments, so returning
		// from it leaves this list as it was.
		Intent i = new Intent(this.getActivity().
                getBaseContext(), ExportActivity.class);         
        startActivity(i);
	}
	
	private void showImportActivity()
	{
		Intent i = new Intent(this.getActivity().
                getBaseContext(), ImportActivity.class);         
        startActivity(i);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// onPrepareOptionsMenu can run each time the menu is shown, and clearing first stops the
		// submenu from being added again on every call.
		menu.clear();
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, MORE_MENU_ID, Menu.NONE, R.string.menu_more);
		
		// Added here whatever the edition; for paid users it goes away only once createSubMenu
		// rebuilds the submenu after "More" is tapped.
		subMenu.add(0, UPGRADE_MENU_ID, 0, "Upgrade").setIcon(R.drawable.ic_coins); 
		subMenu.add(0, CONTACT_MENU_ID, 1, R.string.contact_expensemanager).setIcon(R.drawable.ic_email);
		subMenu.add(0, ABOUT_MENU_ID, 1, R.string.about_expensemanager).setIcon(android.R.drawable.ic_menu_info_details);
		
		MenuItem item = subMenu.getItem();
		item.setIcon(R.drawable.ic_menu_overflow);
		// Keeps the overflow-style "More" button in the action bar instead of hiding it in the
		// system overflow.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Rebuilds the "More" submenu from scratch, so the Upgrade entry appears only when
	 * _isPaidEdition is false; contact and about are always added.
	 */
	public void createSubMenu(MenuItem mi) {
		
		SubMenu sub = mi.getSubMenu();
		sub.clear();
		if(!_isPaidEdition)
		{
			sub.add(0, UPGRADE_MENU_ID, 0, "Upgrade").setIcon(R.drawable.ic_coins); 
		}
		sub.add(0, CONTACT_MENU_ID, 1, R.string.contact_expensemanager).setIcon(R.drawable.ic_email);
		sub.add(0, ABOUT_MENU_ID, 1, R.string.about_expensemanager).setIcon(android.R.drawable.ic_menu_info_details);
	}
	
	// Menu item clicks handled here.
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            
        	// Tapping "More" does not open a screen; it only refreshes the submenu items, and
        	// result stays true.
        	case MORE_MENU_ID:
        		createSubMenu(item);
        		break;
        		
       		case UPGRADE_MENU_ID:
                showUpgradeDialog();
                break;
                        	
	       	case CONTACT_MENU_ID:
	       		showEmailDialog();
        		break; 
        		
        	case ABOUT_MENU_ID:
    			showAboutDialog();
    			break;		

        	default:
                result = super.onOptionsItemSelected(item);
                break;               
        }
        return result;
    }
    
    // Open the upgrade screen when a user selects the upgrade menu.
 	public void showUpgradeDialog() {
 		Intent intent = new Intent(getSherlockActivity(), GetPremium.class);
        // With CLEAR_TOP, an existing GetPremium instance in the task is brought forward and the
        // activities above it are closed, rather than a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 		startActivity(intent);
 	}
    
    private void showEmailDialog()
	{
		int versionNumber;
    	
    	try{
    	    // Any failure while looking up the package leaves the version as 0, so the email can
    	    // still be sent.
    	    versionNumber = getActivity().getPackageManager().getPackageInfo("com.garranex.expensemanager", 0).versionCode;
    	} catch (Exception ex){
    	    versionNumber = 0;
    	}
		
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO
				, Uri.fromParts("mailto","support@company.example", null));
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ExpenseManager for Android");
		// The blank lines and dashed rule put the diagnostic block below the space where the user
		// types.
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n----------------\n" +
				"Application Build: "+versionNumber+"\n" +
				"Android Platform: "+getSDKCodeName()+"\n" +
				"API Level: "+Build.VERSION.SDK_INT);
		
		startActivity(Intent.createChooser(emailIntent, "Select"));
	}

    /**
     * Scans the public fields of Build.VERSION_CODES for one whose int value equals the running
     * API level and returns that field's name, or "" when none matches.
     */
    public String getSDKCodeName() {
    	String codename = "";    	
    	Field[] fields = Build.VERSION_CODES.class.getFields();
    	for (Field field : fields) {
			String fieldName = field.getName();
			int fieldValue = -1;
			
			try {
				// The fields are static, so the object argument is ignored. A field that cannot be
				// read as an int keeps -1, which never matches a real API level.
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
    		// There is no break, so if several names share the running level, the last matching
    		// field in getFields order is returned.
    		if (fieldValue == Build.VERSION.SDK_INT) {
    			codename = fieldName;
    		}
    	}
    	
    	return codename;
    }
	   	
	public void showAboutDialog() {
		Intent i = new Intent(getActivity(), AboutActivity.class);
		startActivity(i);
	}
	
	/**
	 * Backs the list with IMPEXPLIST and the shared row layout; getView replaces the default row
	 * so each entry gets its own icon.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
	    IconicAdapter() {
	      super(getActivity(), R.layout.row, IMPEXPLIST);
	    }

	    @Override
	    public View getView(int position, View convertView,
	                        ViewGroup parent) {
	    	// A new row is inflated on each call and convertView is not reused; with two rows this
	    	// costs little.
	    	LayoutInflater inflater = LayoutInflater.from(ExportImportActivity.this.getActivity());
	    	View row = inflater.inflate(R.layout.row, parent, false);
	      
	      TextView label = (TextView)row.findViewById(R.id.label);
	      label.setText(IMPEXPLIST[position]);
	     
          ImageView icon = (ImageView) row.findViewById(R.id.icon);
          // Icons are chosen by position only; positions other than 0 and 1 keep the layout's
          // default image.
          if(position == 0)
        	  icon.setImageResource(R.drawable.backup_data);
          else if(position == 1)
        	  icon.setImageResource(R.drawable.restore_data);
          
	 
	      return(row);
	    }
	  }
}
