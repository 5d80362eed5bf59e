/*
 * Shows a spending report grouped by account, category or payment method, chosen by the "MODE"
 * intent extra. onCreate reads per-group totals from DBAdapter into records4SpendingBySomeType and
 * works out each group's share of the total. That one array then feeds the list adapter, the bar
 * graph, the pie chart, the CSV export and the row click that opens the details screen. A
 * ViewSwitcher flips between the list and the charts through two tabs or a horizontal fling, and
 * isListShown keeps both paths in step. onResume loads accounts, categories and payment methods so
 * the adapter can find each row's icon, and the static SpendingBySomeType.typeName tells the
 * adapter which of those arrays to search.
 */
package com.garranex.expensemanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.Payment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Implements the gesture listener itself, so the GestureDetector built in onCreate calls back into
 * this activity's onFling.
 */
public class SpendingByActivity extends SherlockActivity implements GestureDetector.OnGestureListener{

	/**
	 * Mode values arrive in the "MODE" extra, with account as the default, and are passed on
	 * unchanged to SpendingByDetailsActivity.
	 */
	private static final int MODE_SPENDINGBY_ACCOUNT = 1;
	private static final int MODE_SPENDINGBY_CATEGORY = 3;
	private static final int MODE_SPENDINGBY_PAYMENT = 4;

	private Context mContext;
	public static final String PREFS_NAME = "EMPrefsFile";
	/**
	 * Built once when the class loads, from the external storage root; onMenuClicked writes every
	 * CSV under this folder.
	 */
	public static final String mOutputFolder = Environment.getExternalStorageDirectory().getPath() + "/ExpenseManager/Reports";
	private static final int EXPORT_MENU_ID = Menu.FIRST;
	// Report mode: account, category or payment method.
	private int mMode;

	private BarGraph barGraph;
	private TextView listTab;
	private TextView chartsTab;
	private TextView graphPlaceholder;

	private ViewSwitcher switcher;
	private GestureDetector gestureDetector;

	private DisplayMetrics metrics;
	private float density;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    /**
     * Sum of every group's amount, filled in onCreate and used for the percentages, the total row
     * and the CSV footer.
     */
    double	totalExpense 	= 0;
	private Account[] 	mAccounts;
	private Payment[]	mPayments;
	private Category[]	mCategories;
	private Animation in;
	private Animation out;
	
	/**
	 * One color per chart slot, eleven in all: indexes 0 to 9 for the first ten entries and index
	 * 10 for the last slot, which is either the eleventh entry or the "All Others" group.
	 */
	private int[] colors = new int[] { 
			-3407872, -30720, -10053376, -6736948, -16737844,
			-2621325, -1849344, -16733271, -9019254, -757040, -10193273}; 

	private LinearLayout graphLayout;
	/**
	 * True while the switcher shows the list (its first child); the tab clicks and onFling read
	 * and flip it so showNext and showPrevious alternate.
	 */
	private boolean isListShown = true;
	/**
	 * One entry per database row, in cursor order; list positions, chart order and CSV rows all
	 * use these same indexes.
	 */
	private SpendingBySomeType[] records4SpendingBySomeType;
	
	 boolean _isPaidEdition = false; 

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Force the default locale to en_US
        // String.format below uses the default locale, so this keeps a dot as the decimal
        // separator in the on-screen amounts and in the CSV.
        Locale.setDefault(new Locale("en","US"));

        mContext = this;
        // Set content view
        setContentView(R.layout.spending_by_some_type_layout);
        // Set up metrics
        metrics = new DisplayMetrics();     
        getWindowManager().getDefaultDisplay().getMetrics(metrics);     
        density  = metrics.density;

        switcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        gestureDetector = new GestureDetector(this, this);
        // Init textViews
        listTab = (TextView) findViewById(R.id.one);
        chartsTab = (TextView) findViewById(R.id.two);
        graphPlaceholder = (TextView) findViewById(R.id.graphPlaceholder);

        graphLayout = (LinearLayout) findViewById(R.id.graphLayout);

        
        listTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // isListShown tracks which view the switcher shows. Tapping the tab that is already
                // current does nothing, so showPrevious and showNext never run twice in a row.
                if (!isListShown) {
                    in = AnimationUtils.loadAnimation(mContext,android.R.anim.slide_in_left);
                    out = AnimationUtils.loadAnimation(mContext,android.R.anim.slide_out_right);
                    switcher.setInAnimation(in);
                    switcher.setOutAnimation(out);
                    switcher.showPrevious();

                    listTab.setTextColor(Color.parseColor("#000000"));
                    chartsTab.setTextColor(Color.parseColor("#959595"));
                    isListShown = true;
                }
            }
        });

        chartsTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (isListShown) {
                	in = AnimationUtils.loadAnimation(mContext,R.anim.slide_in_right);
                	out = AnimationUtils.loadAnimation(mContext,R.anim.slide_out_left);
                    switcher.setInAnimation(in);
                    switcher.setOutAnimation(out);
                    switcher.showNext();

                    listTab.setTextColor(Color.parseColor("#959595"));
                    chartsTab.setTextColor(Color.parseColor("#000000"));
                    isListShown = false;
                }
            }
        });
        // Check if this activity is run for Accounts, Categories, or Payment Methods report.
        mMode = getIntent().getIntExtra("MODE", MODE_SPENDINGBY_ACCOUNT);
        // Restore the mode saved before the activity was recreated.
        try {
        	// On a first launch savedInstanceState is null, so this call throws and the catch
        	// keeps the mode from the intent; after recreation the mode stored by
        	// onSaveInstanceState replaces it.
        	mMode = savedInstanceState.getInt("MODE");
        }
        catch (Exception e) {
        	// do nothing
        }
        // Set up the title text view.
        String spendingByWhat = null;
        TextView titleTextView = (TextView) findViewById(R.id.spending_by_some_type_title_textview);
        // Set the SpendingBySomeType.typeName to be the same as the current mode.
        switch(mMode) {
	        case MODE_SPENDINGBY_ACCOUNT: {
	        	// The static typeName is read later by the adapter's getView to choose which array
	        	// (accounts, categories or payments) holds the row icons.
	        	SpendingBySomeType.typeName = SpendingBySomeType.TYPE_ACCOUNT;
	        	break;
	        }
	        case MODE_SPENDINGBY_CATEGORY: {
	        	SpendingBySomeType.typeName = SpendingBySomeType.TYPE_CATEGORY;
	        	break;
	        }
	        case MODE_SPENDINGBY_PAYMENT: {
	        	SpendingBySomeType.typeName = SpendingBySomeType.TYPE_PAYMENTMETHOD;
	        	break;
	        }
        }	
        
        switch(mMode) {
        case MODE_SPENDINGBY_ACCOUNT:
	        spendingByWhat = mContext.getResources().getString(R.string.spending_by_account_text);
	    	break;
        case MODE_SPENDINGBY_CATEGORY:
        	spendingByWhat = mContext.getResources().getString(R.string.spending_by_category_text);
        	break;
        case MODE_SPENDINGBY_PAYMENT:
        	spendingByWhat = mContext.getResources().getString(R.string.spending_by_payment_text);
        	break;
        }
	        
        titleTextView.setText(spendingByWhat);
	    /*
	    ** 1. Get the spending by account/category/payment method records from DB.
	    ** 2. Get the account/category/payment method counts.
	    ** 3. Get the total expenses.
	    ** 4. Compute the percentage of each entry and populate the adapter.
	    */
        // Get the ListView instance and set empty view.
        ListView reportsList = (ListView) findViewById(R.id.spending_by_some_type_listview);
        reportsList.setEmptyView(findViewById(R.id.empty_spending_by_some_type_listview));
        // 1. Get the spending by account/category/payment method records from DB.
        DBAdapter dbAdapter = new DBAdapter(mContext);
        dbAdapter.open4read();
        // Get the cursor for accounts, categories, or payment methods specific report based on modes.
        Cursor c = null;
        switch(mMode) {
	        case MODE_SPENDINGBY_ACCOUNT: {
	        	// Each query's rows must carry the "IconId" and "Amount" columns plus a name
	        	// column titled as set in the typeName switch below.
	        	c = dbAdapter.findSpendingByAccount();
	        	break;
	        }
	        case MODE_SPENDINGBY_CATEGORY: {
	        	c = dbAdapter.findSpendingByCategory();
	        	break;
	        }
	        case MODE_SPENDINGBY_PAYMENT: {
	        	c = dbAdapter.findSpendingByPayment();
	        	break;
	        }
        }
        startManagingCursor(c);
        // 2. Get the account/category/payment method counts.
        // 3. Get the total expenses.
        totalExpense = 0;
        // Sized to the row count, so with no rows the array is empty, the list shows its empty
        // view, the charts get no data and no export item is offered.
        records4SpendingBySomeType = new SpendingBySomeType[c.getCount()];
        // This variable is used to populate member records4SpendingBySomeType.
        int index = 0;
        c.moveToFirst();
        String typeName = null;
        switch(mMode) {
	        case MODE_SPENDINGBY_ACCOUNT: {
	        	// These strings are cursor column names, used at the getString call below to read
	        	// each row's display name.
	        	typeName = "Account";
	        	break;
	        }
	        case MODE_SPENDINGBY_CATEGORY: {
	        	typeName = "Category";
	        	break;
	        }
	        case MODE_SPENDINGBY_PAYMENT: {
	        	typeName = "Payment";
	        	break;
	        }
        }
        if (c.getCount() == 0) {
        	/* No records: show the graph placeholder */
        	graphPlaceholder.setVisibility(TextView.VISIBLE);
        }
        // Reads one row per pass and leaves through the isLast break, so each row is read once;
        // the getCount test keeps an empty cursor from entering at all.
        while(c.getCount() != 0) {
        	/* There are records */
        	graphPlaceholder.setVisibility(TextView.GONE);
        	records4SpendingBySomeType[index] = new SpendingBySomeType();
        	records4SpendingBySomeType[index].iconId = c.getInt(c.getColumnIndexOrThrow("IconId"));
	        records4SpendingBySomeType[index].content_string = c.getString(c.getColumnIndexOrThrow(typeName));
            records4SpendingBySomeType[index].expenseBySomeType = c.getDouble(c.getColumnIndexOrThrow("Amount"));
            // 3. Update the total expenses.
            totalExpense += records4SpendingBySomeType[index].expenseBySomeType;
        	if(c.isLast()) {
        		break;
        	}
        	c.moveToNext();
        	index++;
        }
        // Everything needed has been copied into the records array, so the cursor and database are
        // released before building the views.
        c.close();
        stopManagingCursor(c);
        // Close the DB since the report data is fetched.
        dbAdapter.close();
        // 4. Populate an adapter object.
        for(SpendingBySomeType s : records4SpendingBySomeType){
        	// A zero amount is given 0 directly, which also avoids 0/0 giving NaN when the total
        	// is 0. Example: amounts 30 and 70 give a total of 100 and shares 0.3 and 0.7, later
        	// shown as 30.00% and 70.00%.
        	if (s.expenseBySomeType==0){
        	 s.percentage = 0;
        	}else{
        	 s.percentage = s.expenseBySomeType/totalExpense;
        	}
        }
        reportsList.setAdapter(new SpendingByListAdapter());
        TextView sumExpendsTextView = (TextView) findViewById(R.id.total_spending_by_some_type_number);
        // "%10.2f" pads to ten characters, e.g. 1234.5 becomes "   1234.50"; the forced en_US
        // locale keeps the dot separator.
        sumExpendsTextView.setText(String.format("%10.2f", totalExpense));
        TextView sumPercentageTextView = (TextView) findViewById(R.id.total_spending_by_some_type_percentage);
        sumPercentageTextView.setText("100%");
        // Open the expense list of the clicked entry.
        reportsList.setClickable(true);
        reportsList.setItemsCanFocus(true);
        reportsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the list position, which the adapter maps one to one onto the records
				// array index.
				showExpenseList(mMode, records4SpendingBySomeType[arg2]);
			}
        });

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // The ad banner is only added when the stored "isPaidEdition" flag is false; it defaults
        // to false when the preference was never written.
        _isPaidEdition=settings.getBoolean("isPaidEdition", false);
        if(!_isPaidEdition){

            /* Add a view that contains the admob ad banner */
            
            // Create the adView.
            LinearLayout layout =(LinearLayout)findViewById(R.id.adLayout);
            AdView adView = new AdView(mContext);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            layout.addView(adView);
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
            
        }
        // Generate the charts
        plotBarGraph();
        plotPieGraph(spendingByWhat);

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back in onCreate through the try block after the activity is recreated.
    	outState.putInt("MODE", mMode);
    }
    
    private void plotBarGraph() {
    	// Entries beyond the tenth are summed into one bar
    	double restAll = 0;
    	ArrayList<Bar> points = new ArrayList<Bar>();
    	// The first ten entries (k 0 to 9) get their own bar. With exactly 11 entries the eleventh
    	// also gets its own bar; with more, entries 10 onward are summed. Example with 13 entries:
    	// k=10 and k=11 add to restAll, and at k=12 (the last) its amount is added and one "All
    	// Others" bar is made, giving 11 bars.
    	for (int k=0;k<records4SpendingBySomeType.length;k++) {
    	       if(k>=10) {
    	    	    
    	        if(k==records4SpendingBySomeType.length-1) {
    	        	// check length. 
    	        	if (k==10){
    	            	Bar d = new Bar();
    	            	// k is 10 here only when it is the last index, so the color index never
    	            	// passes 10.
    	            	d.setColor(colors[k]);
    	            	d.setName(records4SpendingBySomeType[k].content_string);
    	            	d.setValue((float)records4SpendingBySomeType[k].expenseBySomeType);
    	            	points.add(d);	
    	        	}else{
    	        		restAll += records4SpendingBySomeType[k].expenseBySomeType;
    	            	Bar b = new Bar();
    	            	b.setColor(colors[10]);   // color grey
    	            	b.setName("All Others");
    	            	b.setValue((float)restAll);
    	            	points.add(b);	
    	        		
    	        	}
    	        	
    	        } else {
    	           restAll += records4SpendingBySomeType[k].expenseBySomeType;
    	        }
    	        continue;
    	       }
    	    	Bar d = new Bar();
    	    	d.setColor(colors[k]);
    	    	d.setName(records4SpendingBySomeType[k].content_string);
    	    	d.setValue((float)records4SpendingBySomeType[k].expenseBySomeType);
    	    	points.add(d);
    	}
    	barGraph = (BarGraph)findViewById(R.id.graph);
    	// Replaces whatever bars the graph had with the list built above.
    	barGraph.setBars(points);
    	return ;
    	
    }
    
    
    private void plotPieGraph(String spendingByWhat) {
    	
    	// The renderer holds one series renderer per pie slice, matching the slices
    	// buildCategoryDataset produces.
    	DefaultRenderer renderer = buildCategoryRenderer(colors);
    	renderer.setFitLegend(true);
    	renderer.setShowLabels(true);
    	renderer.setInScroll(true);
    	renderer.setZoomButtonsVisible(false);
    	renderer.setZoomEnabled(false);
    	renderer.setShowLegend(false);
    	renderer.setPanEnabled(false);;
    	renderer.setLegendHeight(0);
    	renderer.setMargins(new int[] {0,0,0,0});
    	
    	
    	  // With more than 11 entries slice 10 is the summed "All Others" group, so that slice is
    	  // the one highlighted.
    	  if(records4SpendingBySomeType.length>11) {
    	   renderer.getSeriesRendererAt(10).setHighlighted(true);
    	  }
    	
    	// The size bucket picks the label size: 12sp on large screens, 14sp on xlarge, 8sp on the
    	// rest, each converted to pixels.
    	if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
    		renderer.setLabelsTextSize(spToPixels(12)); 
    	} else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_XLARGE) {
    		renderer.setLabelsTextSize(spToPixels(14)); 	
    	} else {
    		renderer.setLabelsTextSize(spToPixels(8));
    	}
    			
    	GraphicalView chartView = ChartFactory.getPieChartView(this, buildCategoryDataset(spendingByWhat),renderer);
    	// Heights are in dp and scaled by density: normal screens 280dp, large screens 448dp when
    	// the smaller side is at least 600dp and 392dp otherwise, xlarge 532dp. Example: a normal
    	// screen with density 2.0 gets 560 pixels. Small screens keep 280 unscaled.
    	int height = 280;
    	if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
 			height = (int)(height*density);
 		} else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {

 	        float widthDp = metrics.widthPixels / metrics.density;

 	        float heightDp = metrics.heightPixels / metrics.density;
 	      
 			if (Math.min(widthDp, heightDp) >= 600) {
 	            height =  (int)(448*density); 
 			} else {
 				height = (int)(392*density);
 			}
 			
     	} else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_XLARGE) {
     		height = (int)(532*density);
     	}
     	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
    	lp.setMargins((int)(density*4), (int)(density*1), (int)(density*4), 0);
    	chartView.setLayoutParams(lp);
    	// Index 1 puts the pie chart right after the layout's first child instead of at the end.
    	graphLayout.addView(chartView,1);
    	 
    }
    
    /**
     * Converts scale-independent pixels with the user's font scale included, e.g. 12sp at a
     * scaledDensity of 2.0 gives 24 pixels.
     */
    public float spToPixels(float sp) {
        float scaledDensity = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }
	 
    protected DefaultRenderer buildCategoryRenderer(int[] colors) {
      DefaultRenderer renderer = new DefaultRenderer();
      renderer.setLabelsColor(0xAA353535);
      renderer.setLegendHeight(0);
      // Caps the renderers at 11 because the dataset never has more than 11 slices (ten entries
      // plus the eleventh or the "All Others" sum).
      if(records4SpendingBySomeType.length > 11) {
        for (int z=0;z<11;z++) {
          SimpleSeriesRenderer r = new SimpleSeriesRenderer();
          r.setColor(colors[z]);
          renderer.addSeriesRenderer(r);
        }
      } else {
    	  for (int z=0;z<records4SpendingBySomeType.length;z++) {
              SimpleSeriesRenderer r = new SimpleSeriesRenderer();
              r.setColor(colors[z]);
              renderer.addSeriesRenderer(r);
            }  
      }
      return renderer;
    }
    
    /**
     * Builds a category series of the report entries; entries beyond the
     * tenth are summed into "All Others".
     * 
     * @return the category series
     */
    protected CategorySeries buildCategoryDataset(String title) {	   
    	double restAll = 0;
      CategorySeries series = new CategorySeries(title);
      for (int k=0;k<records4SpendingBySomeType.length;k++) {
      if(k>=10) {
    	  if(k==records4SpendingBySomeType.length-1) {
    	        	// Deal with last one and others
    	        		if (k==10){
    	                	series.add(records4SpendingBySomeType[k].content_string, records4SpendingBySomeType[k].expenseBySomeType);	
    	            	}else{  // add others +length.
    	            		restAll += records4SpendingBySomeType[k].expenseBySomeType;
    	            		series.add("All Others", restAll);
    	            	}
  		
    	          	} else {

    	           restAll += records4SpendingBySomeType[k].expenseBySomeType;
    	          	}
    	        	continue;
    	      } 
        	 series.add(records4SpendingBySomeType[k].content_string, records4SpendingBySomeType[k].expenseBySomeType);
      }
      return series;
    }
  
    @Override
    public void onResume() {
    	/*
    	 * 0. Get Accounts/Payment Methods/Categories from Database.
    	 */
    	mAccounts = getAccountsFromDatabase();
    	// The list adapter matches each row's name against these arrays to find its icon, so they
    	// are reloaded whenever the activity resumes.
    	mCategories = getCategoriesFromDatabase();
    	mPayments = getPaymentMethodsFromDatabase();
    	super.onResume();
    }
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first keeps the export item from being added again each time the menu is
		// prepared; it is only offered when the report has rows.
		menu.clear();
		if(records4SpendingBySomeType.length > 0) {
			menu.add(0, EXPORT_MENU_ID, 0, R.string.export_reports_to_csv).setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
			case EXPORT_MENU_ID: {
				// Export the report to CSV.
				onMenuClicked();
				break;
			}
			// The up button enabled in onCreate simply closes this screen.
			case android.R.id.home: { 
				finish();
				break;
			}
			default: {
				retValue = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retValue;
	}

	private void showExpenseList(int mode, SpendingBySomeType spendingBy) {
  // Only the mode and the clicked entry's display name are passed; the details screen gets no id.
  Intent i = new Intent(getBaseContext(), SpendingByDetailsActivity.class);
  i.putExtra("MODE", mode);
  i.putExtra("CONTENT_STRING", spendingBy.content_string);
  startActivity(i);
 }
    
  /*
  ** Called by onMenuClicked() to create the report output folder on SDCARD.
  */
  private void createReportOutputFolder() {

      File outputFolder = new File(mOutputFolder);

      // mkdirs also creates any missing parent folders; when the folder already exists it does
      // nothing and the false result is ignored.
      outputFolder.mkdirs();
  }
    
  /*
  ** Called by onOptionsItemSelected(...) to handle the export menu
  ** item clicked event.  
  */
 	public void onMenuClicked() {
 			String Sdcard_status = Environment.getExternalStorageState();
 			// These strings match the storage states for a removed card and an unmounted card; any
 			// other state goes on to the export.
 			if (Sdcard_status.equals("removed")) {
 				Toast.makeText(mContext, "Memory card is missing. Please insert a memory card and try again.", Toast.LENGTH_LONG).show();
 				return;
 			} else if (Sdcard_status.equals("unmounted")) {
 				Toast.makeText(mContext, "Memory card is not available.", Toast.LENGTH_LONG).show();
 				return;
 			} 
 			// Create a new report output folder
	      createReportOutputFolder();
	      String spendingByWhat = null;
	      String typeString = "";
	      switch(mMode) {
	      case MODE_SPENDINGBY_ACCOUNT:
	        spendingByWhat = getResources().getString(R.string.spending_by_account_text);
	    	typeString = getResources().getString(R.string.export_type_name_account);
	    	break;
	      case MODE_SPENDINGBY_CATEGORY:
	      	spendingByWhat = getResources().getString(R.string.spending_by_category_text);
	      	typeString = getResources().getString(R.string.export_type_name_category);
	      	break;
	      case MODE_SPENDINGBY_PAYMENT:
	      	spendingByWhat = getResources().getString(R.string.spending_by_payment_text);
	      	typeString = getResources().getString(R.string.export_type_name_payment);
	      	break;
	      }
	      // Generate output file name
	      FileWriter fileWriter = null;
	      try {
	      	// The name carries the current month, day, hour, minute and second, e.g.
	      	// SpendingBy03-14-09-26-53.csv.
	      	String outputFileName = mOutputFolder + "/" + "SpendingBy" + DateFormat.format("MM-dd-hh-mm-ss", new Date()) +".csv";
	        fileWriter= new FileWriter(outputFileName);
	        // Write header: Report Title, Name, Expenses, Percentage
	        fileWriter.write(spendingByWhat+"\n");
	        // The CSV has the report title, a column header line, one line per record, then the
	        // total line, which has no trailing newline.
	        fileWriter.write(typeString + ", " + "Expenses" + ", " + "Percentage" + "\n");
	        // Write each record.
	        for(int i=0; i<records4SpendingBySomeType.length; i++) {
	      	  StringBuffer tempStr = new StringBuffer();
	      	  tempStr.append(records4SpendingBySomeType[i].content_string).
	      	          append(",").append(String.format("%10.2f", records4SpendingBySomeType[i].expenseBySomeType)).append(",").append(String.format("%10.2f", records4SpendingBySomeType[i].percentage * 100) + "%").append("\n");
	      	  fileWriter.write(tempStr.toString());
	        }
	        // Write total expenses.
	        fileWriter.write( mContext.getResources().getString(R.string.total_spending_by_some_type_text) + "," + String.format("%10.2f",totalExpense) + ",100%");
	        Toast.makeText(mContext, getResources().getString(R.string.file_is_saved)+" "+outputFileName, Toast.LENGTH_LONG).show();
	      } catch (IOException e) {
	        e.printStackTrace();
	        Toast.makeText(mContext, getResources().getString(R.string.file_is_saved_fail), Toast.LENGTH_LONG).show();
	      } finally {
	        // Closing in finally flushes and releases the file even when a write failed partway.
	        if(fileWriter != null) {
	          try {
				fileWriter.close();
		  	  } catch (IOException e) {
				e.printStackTrace();
		  	  }
	        }
	      }
		}
    
    /**
     * Loads every payment method into an array sized by the row count; an empty cursor gives an
     * empty array because the loop test fails at once.
     */
    private Payment[] getPaymentMethodsFromDatabase() {
   	 Payment[] payment;
   	 DBAdapter dbAdapter = new DBAdapter(mContext);
        dbAdapter.open4read();
        Cursor c = dbAdapter.getAllPayments();
        startManagingCursor(c);
        // Populate the payment method content array.
        payment = new Payment[c.getCount()];
        c.moveToFirst();
        
        for(int i=0;c.getCount() != 0;i++) {
        	// Payment.getPaymentByCursor builds an object from the cursor's current row, so the
        	// cursor is only moved after it returns.
        	payment[i] = Payment.getPaymentByCursor(c);
        	if(c.isLast()) {
        		break;
        	}
        	c.moveToNext();
        }    
        // Close the cursor and database since not needed now.
        stopManagingCursor(c);
        c.close();
        dbAdapter.close();
        return payment;
    }
    
    /**
     * Same cursor-to-array pattern as getPaymentMethodsFromDatabase, for categories.
     */
    private Category[] getCategoriesFromDatabase() {
    	 Category[] category;
    	 DBAdapter dbAdapter = new DBAdapter(mContext);
         dbAdapter.open4read();
         Cursor c = dbAdapter.getAllCategories();
         startManagingCursor(c);
         // Populate the category content array.
         category = new Category[c.getCount()];
         c.moveToFirst();
         for(int i=0;c.getCount() != 0;i++) {
         	category[i] = Category.getCategoryByCursor(c);
         	if(c.isLast()) {
         		break;
         	}
         	c.moveToNext();
         }    
         // Close the cursor and database since not needed now.
         stopManagingCursor(c);
         c.close();
         dbAdapter.close();
         return category;
     }
    
    /**
     * Same cursor-to-array pattern as getPaymentMethodsFromDatabase, for accounts.
     */
    private Account[] getAccountsFromDatabase() {
    	 Account[] accounts;
    	 DBAdapter dbAdapter = new DBAdapter(mContext);
         dbAdapter.open4read();
         Cursor c = dbAdapter.getAllAccounts();
         startManagingCursor(c);
         // Populate the account content array.
         accounts = new Account[c.getCount()];
         c.moveToFirst();
         for(int i=0;c.getCount() != 0;i++) {
        	 accounts[i] = Account.getAccountByCursor(c);
         	if(c.isLast()) {
         		break;
         	}
         	c.moveToNext();
         }    
         // Close the cursor and database since not needed now.
         stopManagingCursor(c);
         c.close();
         dbAdapter.close();
         return accounts;
     }
    
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches not used by child views are fed to the detector so onFling sees swipes; the
		// detector's result is ignored and the default handling still runs.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
            // A swipe that drifts more than SWIPE_MAX_OFF_PATH pixels vertically is not a
            // horizontal swipe and is ignored.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            // A right-to-left swipe needs more than 120 pixels of travel and more than 200 pixels
            // per second. Example: from x=400 to x=200 at 500 px/s shows the charts.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // right to left swipe
                 if(isListShown) {
    					in = AnimationUtils.loadAnimation(this,R.anim.slide_in_right);
    					out = AnimationUtils.loadAnimation(this,R.anim.slide_out_left);
					    switcher.setInAnimation(in);
					    switcher.setOutAnimation(out);
					    switcher.showNext();
    					
					    listTab.setTextColor(Color.parseColor("#959595"));
					    chartsTab.setTextColor(Color.parseColor("#000000"));
					    isListShown = false;
                 }
             }  else if (!isListShown) {
             // any other fling goes back to the first view
                 	in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
                 	out = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
                     switcher.setInAnimation(in);
                     switcher.setOutAnimation(out);
                     switcher.showPrevious();
                     listTab.setTextColor(Color.parseColor("#000000"));
                     chartsTab.setTextColor(Color.parseColor("#959595"));
                     isListShown = true;
             }
        } catch (Exception e) {
            // nothing
        }
		// Always false, so the fling is never reported as consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// do nothing
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		//do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// do nothing
		return false;
	}
    
    /**
     * Reads the records array directly, so list positions and array indexes are the same.
     */
    private class SpendingByListAdapter extends BaseAdapter {
     /* This adapter class is a customized adapter class for the reports
     ** ListView.
     */
     /* This ViewHolder class is for caching the views of the icon,
     ** type name, expense and percentage.
     */
     class ViewHolder {
          ImageView icon;
          TextView someType;
          TextView expenseBySomeType;
          TextView percentage;
     }
	
     public int getCount() {
             return records4SpendingBySomeType.length;
     }
     public Object getItem(int arg0) {
             return records4SpendingBySomeType[arg0];
          }
     public long getItemId(int arg0) {
          return arg0;
     }
     public View getView(int position, View contentView, ViewGroup arg2) {
          ViewHolder holder = null;
          View v = contentView;
       
          // A recycled row view keeps its ViewHolder in the tag, so findViewById only runs when a
          // new row is inflated.
          if (v == null) { // create a new view
              // Inflate the list reports and set it as the view.
                  v = LayoutInflater.from(mContext).inflate(R.layout.spending_by_some_type_list_item, null);
                  /* Set up the ViewHolder */
                  holder = new ViewHolder();
                  holder.icon = (ImageView) v.findViewById(R.id.some_type_icon_spendingby_some_type);
                  holder.someType = (TextView) v.findViewById(R.id.some_type_name_spendingby_some_type);
                  holder.expenseBySomeType = (TextView) v.findViewById(R.id.some_type_expense_number);
                  holder.percentage = (TextView) v.findViewById(R.id.some_type_expense_percentage);
                  v.setTag(holder);
          } else { // just use the content view passed
              /* Get the ViewHolder back to get fast access to the cached views.
               */
             holder = (ViewHolder)v.getTag();
          }
          SpendingBySomeType record = records4SpendingBySomeType[position];
          
         
          Drawable drawable = null;
          // The static typeName set in onCreate picks which resumed array is searched; the first
          // entry whose name equals the row's name supplies the icon lookup.
          switch(SpendingBySomeType.typeName) {
	          case SpendingBySomeType.TYPE_ACCOUNT: {
        		  Account currentAccount = null;
        		  for(Account account : mAccounts) {
        			  if(account.getAccount().equals(record.content_string)) {
        				  currentAccount = account;
        				  break;
        			  }
        		  }
        		  // getIconResourcesId turns the row's stored IconId into a drawable resource id
        		  // through the matched account.
        		  drawable = mContext.getResources().getDrawable(currentAccount.getIconResourcesId(record.iconId));
	        	  break;
	          } 
	          case SpendingBySomeType.TYPE_CATEGORY: {
	        	  Category currentCategory = null;
        		  for(Category category : mCategories) {
        			  if(category.getCategory().equals(record.content_string)) {
        				  currentCategory = category;
        				  break;
        			  }
        		  }
	        	  drawable = mContext.getResources().getDrawable(currentCategory.getIconResourcesId(record.iconId));
	        	 
	        	  break;
	          } 
	          case SpendingBySomeType.TYPE_PAYMENTMETHOD: {
	        	Payment currentPayment = null;
      		  for(Payment payment : mPayments) {
      			  if(payment.getPayment().equals(record.content_string)) {
      				currentPayment = payment;
      				  break;
      			  }
      		  }
	        	  drawable = mContext.getResources().getDrawable(currentPayment.getIconResourcesId(record.iconId));

	        	  
	        	  break;
	          }
          }
          holder.icon.setImageDrawable(drawable);
           		holder.someType.setText(record.content_string);
           		// "%8.2f" pads the amount to eight characters; "%1.2f" below adds no padding, so
           		// 0.3 is shown as "30.00%".
           		holder.expenseBySomeType.setText(String.format("%8.2f",record.expenseBySomeType));
           		holder.percentage.setText(String.format("%1.2f", record.percentage * 100 )+"%");
     

          return v;
     }
  }
    /**
     * Plain holder for one report row: the name, amount, share of the total as a fraction, and
     * icon id read from the cursor.
     */
    private static class SpendingBySomeType {
       static final int TYPE_ACCOUNT = 0;
       static final int TYPE_CATEGORY = 1;
       static final int TYPE_PAYMENTMETHOD = 2;
   	   /**
   	    * Static, so it is shared by every record and holds the last mode set in onCreate.
   	    */
   	   static int typeName = TYPE_ACCOUNT;
   	   String content_string;
       double expenseBySomeType = 0;
       double percentage = 0;
       int iconId;
    }
}
