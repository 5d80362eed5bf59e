/*
 * Shows the reports home screen as a retained fragment: onCreateView reads the paid flag from
 * shared preferences, then switch2ReportHomePage builds a five-row list and swaps it into the
 * reports layout. Tapping a row starts one of the report activities. The three spending-by rows
 * also pass a MODE extra. When the paid flag is false, a banner ad is added under the list. The
 * options menu puts Upgrade, contact by email and About under a More item, and each of them starts
 * an activity or a chooser.
 */
package com.garranex.expensemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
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
import java.util.Locale;

public class ReportsActivity extends SherlockFragment {
	
	/**
	 * Values 1, 3 and 4 go out as the MODE extra and equal the constants of the same names in
	 * SpendingByDetailsActivity, so a change here must be made there too.
	 */
	private static final int MODE_SPENDINGBY_ACCOUNT = 1;
	private static final int MODE_SPENDINGBY_CATEGORY = 3;
	private static final int MODE_SPENDINGBY_PAYMENT = 4;
	/**
	 * All menu ids are offset from Menu.FIRST, so onOptionsItemSelected can tell the More parent
	 * apart from its three children.
	 */
	private static final int MORE_MENU_ID = Menu.FIRST + 1;
	private static final int UPGRADE_MENU_ID = Menu.FIRST + 2;
	private static final int CONTACT_MENU_ID = Menu.FIRST + 3;
	private static final int ABOUT_MENU_ID = Menu.FIRST + 4;
	public static final String PREFS_NAME = "EMPrefsFile";
		
	/**
	 * Resolved once when the class loads, from the external storage root at that moment.
	 */
	public static final String mOutputFolder = Environment.getExternalStorageDirectory().getPath() + "/ExpenseManager/Reports";
	
	/**
	 * Row labels are filled by switch2ReportHomePage before IconicAdapter is built, because the
	 * adapter reads this array in its constructor and in getView.
	 */
	private String[]  REPORTSLIST;
	
	private LinearLayout reportsLayout;
	private View view;
    /**
     * Read from shared preferences in onCreateView; when false, it turns on the banner ad here and
     * the Upgrade entry in createSubMenu.
     */
    boolean _isPaidEdition = false;

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		view = inflater.inflate(R.layout.reports_layout, container, false);
		reportsLayout = (LinearLayout) view.findViewById(R.id.reportsLayout);
		// setHasOptionsMenu makes the host route menu callbacks to this fragment.
		// setRetainInstance keeps this instance and its fields across configuration changes, while
		// the view is still rebuilt through this method.
		setHasOptionsMenu(true);
		setRetainInstance(true);

		// Sets the process-wide default locale, so later default-locale formatting anywhere in the
		// app follows US conventions, such as a dot as decimal separator.
		Locale.setDefault(new Locale("en", "US"));
    	
		/**
		 * Check weither or not this is a paid edition
		 */
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);       
		// A missing key reads as false, so a fresh install is treated as the free edition.
		_isPaidEdition = settings.getBoolean("isPaidEdition", false);
		
		switch2ReportHomePage();
        
        return view;
	}

	@Override
	  public void onResume() {
	    super.onResume();
	  }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	
	/**
	 * The order here fixes row positions 0 to 4. The click switch below and the icon chain in
	 * IconicAdapter rely on the same order, so a reorder must change all three together.
	 */
	private void switch2ReportHomePage() {
		// Show report Page
		// Initiate Reports List
		REPORTSLIST = new String[] {
				getActivity().getResources().getString(R.string.spending_by_accounts),
				getActivity().getResources().getString(R.string.spending_by_category),
				getActivity().getResources().getString(R.string.spending_by_payment_method),
				getActivity().getResources().getString(R.string.expense_summary),
				getActivity().getResources().getString(R.string.generate_customized_report) };
		
		View homeView = LayoutInflater.from(getActivity()).inflate(R.layout.reports_homepage_layout, null);
		ListView reportsList = (ListView) homeView.findViewById(R.id.reports_home_list);
		reportsList.setAdapter(new IconicAdapter());
		reportsList.setItemsCanFocus(true);
		reportsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		reportsList.setClickable(true);
		reportsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row position; with five labels only 0 to 4 occur, and
				// anything else falls to the default and does nothing.
				switch (arg2) {				
				case 0:
					showSpendingByActivity(MODE_SPENDINGBY_ACCOUNT);
					break;
				case 1:
					showSpendingByActivity(MODE_SPENDINGBY_CATEGORY);
					break;
				case 2:
					showSpendingByActivity(MODE_SPENDINGBY_PAYMENT);
					break;
				case 3:
					showExpenseSummaryActivity();
					break;
				case 4:
					showGenerateReportActivity();
					break;
				default:
					break;
				}
			}
		});

	    // Only the free edition gets a banner: a new AdView is added to the adLayout container and
	    // a request is loaded, with the emulator registered as a test device.
	    if (!_isPaidEdition) {
			LinearLayout layout = (LinearLayout)homeView.findViewById(R.id.adLayout);
			/**
			 * Creating AdMob Banner View
			 */
			final AdView adView = new AdView(getActivity());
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
		
		// Clearing first keeps a single home page in the container if this method runs again.
		reportsLayout.removeAllViews();
		reportsLayout.addView(homeView);
	}
	
	private void showSpendingByActivity(int mode) {
		// The intent is built from the host activity's base context, while startActivity goes
		// through the fragment.
		Intent i = new Intent(getActivity().getBaseContext(), SpendingByActivity.class);
    	i.putExtra("MODE", mode);
    	startActivity(i);
	}
	
	private void showExpenseSummaryActivity() {
		Intent i = new Intent(getActivity().getBaseContext(), ExpenseSummaryActivity.class);
    	startActivity(i);
	}
	
	private void showGenerateReportActivity() {
		Intent i = new Intent(getActivity().getBaseContext(), GenerateReportActivity.class);
    	startActivity(i);
	}

	/**
	 * Inflates a fresh row on every call without reusing convertView, then sets the label from
	 * REPORTSLIST and an icon chosen by position.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter() {
			super(getActivity(), R.layout.row, REPORTSLIST);
    	}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {

			View row = LayoutInflater.from(getActivity()).inflate(R.layout.row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.label);

			label.setText(REPORTSLIST[position]);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			// Icons follow the label order in REPORTSLIST; a position outside 0 to 4 would keep
			// the layout's default image.
			if (position == 0) {
				icon.setImageResource(R.drawable.spending_account_icon);
			} else if (position == 1) {
				icon.setImageResource(R.drawable.spending_category_icon);
			} else if (position == 2) {
				icon.setImageResource(R.drawable.spending_payment_icon);
			} else if (position == 3) {
				icon.setImageResource(R.drawable.expense_summary_icon);
			} else if (position == 4) {
				icon.setImageResource(R.drawable.expense_report_icon);
			}
			return (row);
		}
	}
	/*============================== Menu =================================*/
    /**
     * Prepare for RightHand menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
		// This runs each time the menu is shown, so clearing first prevents duplicate entries.
		menu.clear();
		
		SubMenu moreSubMenu = menu.addSubMenu(Menu.NONE, MORE_MENU_ID, Menu.NONE, R.string.menu_more);
   	 	moreSubMenu.add(Menu.NONE, UPGRADE_MENU_ID, Menu.NONE, "Upgrade").setIcon(R.drawable.ic_coins);
		moreSubMenu.add(Menu.NONE, CONTACT_MENU_ID, Menu.FIRST, R.string.contact_expensemanager).setIcon(R.drawable.ic_email);	
		moreSubMenu.add(Menu.NONE, ABOUT_MENU_ID, Menu.FIRST, R.string.about_expensemanager).setIcon(android.R.drawable.ic_menu_info_details);	
		// getItem returns the More item itself, which is pinned to the action bar with the
		// overflow icon and its text.
		MenuItem moreMenuItem = moreSubMenu.getItem();
   	 	moreMenuItem.setIcon(R.drawable.ic_menu_overflow);
   	 	moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
   	 }

    /**
     * Create sub menu
     * 
     * @param item
     */
    public void createSubMenu(MenuItem item){
		// Rebuilds the More sub menu when its parent is selected; here Upgrade is added only when
		// the paid flag is false.
		SubMenu subMenu = item.getSubMenu();
		subMenu.clear();
		
		if (!_isPaidEdition) {
			subMenu.add(Menu.NONE, UPGRADE_MENU_ID, Menu.NONE, "Upgrade").setIcon(R.drawable.ic_coins);
		}
		
		subMenu.add(Menu.NONE, CONTACT_MENU_ID, Menu.FIRST, R.string.contact_expensemanager).setIcon(R.drawable.ic_email);
		subMenu.add(Menu.NONE, ABOUT_MENU_ID, Menu.FIRST, R.string.about_expensemanager).setIcon(android.R.drawable.ic_menu_info_details);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handled ids return true to mark the event consumed; any other id goes to the superclass,
		// and its result is returned.
		boolean result = true;
		switch (item.getItemId()) {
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
		}
		return result;
	}
    
    public void showUpgradeDialog() {
		Intent intent = new Intent(getActivity(), GetPremium.class);
		// CLEAR_TOP brings an existing GetPremium instance in the task forward and closes the
		// activities above it, instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    
    private void showEmailDialog() {
    	PackageInfo pi = null;
		int versionCode = 0;
		try {
			// Any lookup failure is swallowed and leaves versionCode at 0, so the mail still opens
			// and reports build 0.
			pi = getActivity().getPackageManager().getPackageInfo("com.garranex.expensemanager", 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
	
		// SENDTO with a mailto URI limits the chooser to mail apps. The body starts with two blank
		// lines for the user's own text, followed by the build, the platform code name and the API
		// level.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                .fromParts("mailto", "support@mail.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ExpenseManager for Android");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n----------------\nApplication Build: " + versionCode +"\nAndroid Platform: " + getSDKCodeName() + "\nAPI Level: " + android.os.Build.VERSION.SDK_INT);
		startActivity(Intent.createChooser(emailIntent, "Select"));
		
	}
    
    public String getSDKCodeName() {
        String codeName = "";
        // Scans the public constants of Build.VERSION_CODES for one equal to the running SDK_INT
        // and returns its name, or an empty string if none match.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The fields are static, so the object argument is ignored. A non-int field
                // throws, the error is logged, and the value stays -1, which never equals SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // There is no break, so if several constants share the value, the last one in
            // getFields order wins.
            if (fieldValue == android.os.Build.VERSION.SDK_INT) {
                codeName = fieldName;
            }
        }
        return codeName;
    }
    
    public void showAboutDialog() {
    	Intent i = new Intent(getActivity(), AboutActivity.class);
    	startActivity(i);
	}

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After detach, sets the support Fragment's private child fragment manager field to
            // null through reflection. If the field is absent or inaccessible, the error is
            // rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
