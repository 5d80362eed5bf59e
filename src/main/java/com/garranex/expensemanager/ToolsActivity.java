/*
 * Fragment that shows a list of six tool entries, each with an icon; tapping one starts a
 * preferences, settings, exchange-rate or delete-records screen. In the free edition a banner ad
 * is added below the list. The labels and icons sit in static arrays that are filled on the first
 * build and read directly by the adapter. Their order must match the positions in the click
 * switch. The action bar has a "more" submenu for upgrade, contact and about. onPrepareOptionsMenu
 * rebuilds it on every preparation, and selecting "more" repopulates it through createSubMenu,
 * which leaves out Upgrade in the paid edition.
 */
package com.garranex.expensemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Locale;

public class ToolsActivity extends SherlockFragment 
{
    private LinearLayout toolsLayout;
    /**
     * Root view inflated in onCreateView; the list screen is swapped into toolsLayout inside it.
     */
    private View view;
    
    boolean _isPaidEdition = false;
    
    public static final String PREFS_NAME = "EMPrefsFile";
    
    /**
     * Static, so it is filled once per process and shared by every instance and by the static
     * adapter. getCount uses this array's length while getView also indexes toolsIcon, so the
     * string resource must match the six icons one to one.
     */
    private static String [] toolsStr  = null;
    private static int [] toolsIcon  = null;
    
	/**
	 * A static nested class cannot reach the fragment's fields, so it reads only the static
	 * arrays.
	 */
	private static class ToolsListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public ToolsListAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);
		}
		
		static class ViewHolder 
		{
			TextView text;
			ImageView icon;
		} 

		public int getCount() 
		{
			return toolsStr.length;
		}

		public Object getItem(int position) 
		{
			return toolsStr[position];
		}

		public long getItemId(int position) 
		{
			return position;
		}
		 
		/**
		 * Row views are reused: a recycled row keeps its ViewHolder in its tag, so only newly
		 * inflated rows call findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;

			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.tools_home_list_item, null);
				holder = new ViewHolder();

				holder.text = (TextView)convertView.findViewById(R.id.tools_text_tools_page);
				holder.icon = (ImageView)convertView.findViewById(R.id.type_icon_tools_page);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.text.setText(toolsStr[position]);
			holder.icon.setImageResource(toolsIcon[position]);

			return convertView;
		}
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		view  = inflater.inflate(R.layout.tools_layout, container, false);

    	toolsLayout = (LinearLayout)view.findViewById(R.id.toolsLayout);
       
        setHasOptionsMenu(true);
        // The fragment instance survives activity recreation, but onCreateView still runs again
        // and rebuilds the whole screen.
        setRetainInstance(true);
        
        Locale.setDefault(new Locale("en", "US")); //force US English locale. 
        
        _isPaidEdition = getSherlockActivity().getBaseContext().getSharedPreferences(PREFS_NAME, 0).getBoolean("isPaidEdition", false);
        
        switch2ToolsHomeScreen();
        return view;
	}

	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
    }
	
    @Override
	public void onResume() 
    {
        super.onResume();
    }
    
    /**
     * MORE_MENU_ID is the parent submenu; the other three are its items.
     */
    private static final int MORE_MENU_ID = 2;
    private static final int UPGRADE_MENU_ID = 3;
    private static final int CONTACT_MENU_ID = 4;
    private static final int ABOUT_MENU_ID = 5;
	
    /**
     * Sent as the "MODE" extra to ThingsSettingActivity. These values are separate from the menu
     * IDs even though 4 and 5 appear in both sets.
     */
    private static final int MODE_ACCOUNT_SETTING = 4;
    private static final int MODE_CATEGORIES_SETTING = 5;
    private static final int MODE_PAYMENTMETHOD_SETTING = 6;
    
    private void switch2ToolsHomeScreen() 
    {
    	// The null check loads the arrays only on the first call in the process.
    	if(toolsStr == null)
    	{
		    toolsStr = getSherlockActivity().getResources().getStringArray(R.array.tools_titles_text);
		    toolsIcon = new int[]{R.drawable.preference_icon,
									R.drawable.accounts_icon, R.drawable.categories_icon,
									R.drawable.paymentmethod_icon, R.drawable.exchangerates_icon,
									R.drawable.deletedatabases_icon};
    	}
	    
	    View homeView = LayoutInflater.from(getActivity()).inflate(R.layout.tools_home_layout,null);
	        ListView toolsList = (ListView) homeView.findViewById(R.id.tools_list_home);
	
	        ToolsListAdapter adapter = new ToolsListAdapter(getSherlockActivity());
	        toolsList.setAdapter(adapter);
	        toolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) 
				{
					// Positions follow the array order; for example, the third row (position 2)
					// starts ThingsSettingActivity with MODE 5.
					switch(position)
					{
						case 0: //Preferences
							showPreferencesActivity();
							break;
							
						case 1: //Account setting
							showThingsSettingActivity(MODE_ACCOUNT_SETTING);
							break;
							
						case 2: //Categories setting
							showThingsSettingActivity(MODE_CATEGORIES_SETTING);
							break;
						
						case 3: //PaymentMethods setting
							showThingsSettingActivity(MODE_PAYMENTMETHOD_SETTING);
							break;
							
						case 4: //Exchange rate
							showExchangeRateActivity();
							break;
							
						case 5: //Delete Records
							showDeleteRecordsActivity();
							break;
							
						default:
							break;
					}
				}
			});
	        
	        //Advert
	        if(!_isPaidEdition)
	    	{
		        // The ad is added only in the free edition; in the paid edition adLayout stays
		        // empty.
		        LinearLayout layout = (LinearLayout)homeView.findViewById(R.id.adLayout);
	    		
	            // Create the adView
	            AdView adView = new AdView(getSherlockActivity());
	            adView.setAdSize(AdSize.BANNER);
	            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	            
	    		layout.addView(adView);
	            
	    		// Requests from the emulator are marked as test requests.
	    		AdRequest adRequest = new AdRequest.Builder()
	    									.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    									.build();
	    		
	    		adView.loadAd(adRequest);
	    	}
	       
	        // Clearing first means a rebuild replaces the old list screen rather than stacking a
	        // second one under it.
	        toolsLayout.removeAllViews();
	        toolsLayout.addView(homeView);
    }
    
  	private void showPreferencesActivity() 
	{
		Intent i = new Intent(getActivity().getBaseContext(), PreferencesActivity.class);
		startActivity(i);
	}
    
	private void showThingsSettingActivity(int mode) 
	{
		Intent i = new Intent(getActivity().getBaseContext(), ThingsSettingActivity.class);
		i.putExtra("MODE", mode);
		
		startActivity(i);
	}
	
	private void showExchangeRateActivity() 
	{
		Intent i = new Intent(getActivity().getBaseContext(), ExchangeRateActivity.class);
		startActivity(i);
	}
	
	private void showDeleteRecordsActivity() 
	{
		Intent i = new Intent(getActivity().getBaseContext(), DeleteRecordsActivity.class);
		startActivity(i);
	}
	     
	 @Override
	 public void onPrepareOptionsMenu(Menu menu) 
	 {
		 super.onPrepareOptionsMenu(menu);

		 // Clearing the menu stops items from piling up, since this runs each time the menu is
		 // prepared. Upgrade is always added here; createSubMenu drops it for the paid edition.
		 menu.clear();
			
		 SubMenu moreSubMenu = menu.addSubMenu(0, MORE_MENU_ID, 0, R.string.menu_more);
		 moreSubMenu.add(0, UPGRADE_MENU_ID, 0, "Upgrade")
			 	   			   .setIcon(R.drawable.ic_coins);

	     moreSubMenu.add(0, CONTACT_MENU_ID, 1, R.string.contact_expensemanager)
			 	   			   .setIcon(R.drawable.ic_email);
		 moreSubMenu.add(0, ABOUT_MENU_ID, 1, R.string.about_expensemanager)
			 	   			   .setIcon(android.R.drawable.ic_menu_info_details);
		 
		 // add a more button to the action bar
		 MenuItem moreMenuItem = moreSubMenu.getItem();
		 moreMenuItem.setIcon(R.drawable.ic_menu_overflow);
		 // The "more" entry always shows in the action bar, with its text if there is room.
		 moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
				 MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	 }
	 
	 public void createSubMenu(MenuItem item)
	 {
			SubMenu subMenu = item.getSubMenu();
			// Clearing and then re-adding keeps a second selection of "more" from duplicating
			// items. Upgrade has order 0, so it comes before contact and about.
			subMenu.clear();
			
			if(!_isPaidEdition)
				subMenu.add(0, UPGRADE_MENU_ID, 0, "Upgrade")
						.setIcon(R.drawable.ic_coins);
			
			subMenu.add(0, CONTACT_MENU_ID, 1, R.string.contact_expensemanager)
					.setIcon(R.drawable.ic_email);
			subMenu.add(0, ABOUT_MENU_ID, 1, R.string.about_expensemanager)
					.setIcon(android.R.drawable.ic_menu_info_details);
	 }
	 
	 /* Handles item selections */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
	        switch (item.getItemId()) 
	        {
	        	case UPGRADE_MENU_ID:
	        		showUpgradeDialog();
	        		break;
	        		
	        	case CONTACT_MENU_ID:
	        		showEmailDialog();
	        		break;
	        		
	        	case ABOUT_MENU_ID: //ABOUT US
	        		showAboutDialog();
	        		break;
		
	        	case MORE_MENU_ID: //More
	        		createSubMenu(item);
	        		break;
		
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	        
	        // Every ID handled above returns true; other items go to the superclass.
	        return true;
	 }
	 
	public void showUpgradeDialog() 
	{
		Intent intent = new Intent(getSherlockActivity(), GetPremium.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	 
	 private void showEmailDialog() 
	 {
		 // Stays 0 when the package lookup fails, so the email is still sent with build 0.
		 int appBuild = 0;
		 try
		 {
		 	appBuild = getActivity().getPackageManager().getPackageInfo("com.garranex.expensemanager", 0).versionCode;
		 } 
		 catch (Exception e) 
		 {
			 // build number stays 0 if unavailable
		 }
		 		 
		 // ACTION_SENDTO with a mailto URI targets only apps that handle that scheme.
		 Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mail.example", null));
		 emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ExpenseManager for Android");
		 // The body starts with blank lines so the user writes above the separator, followed by
		 // the build number, version name and API level.
		 emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n----------------\n" + 
				 						"Application Build: " + appBuild + "\n" + 
				 						"Android Platform: " + getSDKCodeName() + "\n" +
				 						"API Level: " + Build.VERSION.SDK_INT);
		 startActivity(Intent.createChooser(emailIntent, "Select"));
	 }
	 
	 public String getSDKCodeName()
	 {
		 String codeName = "";
		 
		 // Goes through the public static int constants of Build.VERSION_CODES by reflection and
		 // keeps the name whose value equals SDK_INT. For example, on API 19 it returns "KITKAT".
		 // If no constant matches, the empty string is returned.
		 for (Field field : Build.VERSION_CODES.class.getFields()) 
		 {
			 String fieldName = field.getName();
			 int fieldValue = -1;
				
			 try 
			 {
				 // For a static field the object argument is ignored. On an exception fieldValue
				 // stays -1, which never equals SDK_INT.
				 fieldValue = field.getInt(new Object());
			 } 
			 catch (IllegalArgumentException e) 
			 {
				 e.printStackTrace();
			 } 
			 catch (IllegalAccessException e) 
			 {
				 e.printStackTrace();
			 } 
			 catch (NullPointerException e) 
			 {
				 e.printStackTrace();
			 }
			 
			 if (fieldValue == Build.VERSION.SDK_INT) 
			 {
				 // If several names share the value, the last one visited wins, and getFields does
				 // not promise any order.
				 codeName = fieldName;
			 }
		 }
		 
		 return codeName;
	 }
	 
    public void showAboutDialog()
	{
	   Intent i = new Intent(getActivity(), AboutActivity.class);
	   startActivity(i);
	}

 }
