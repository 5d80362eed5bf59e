/*
 * Shows the about screen with an up button in the action bar, and shows or hides the proText view
 * according to the isPaidEdition flag in the EMPrefsFile preferences; pressing home finishes the
 * activity.
 */
package com.garranex.expensemanager;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class AboutActivity extends SherlockActivity {
	
	boolean _isPaidEdition=false;
	public static final String PREFS_NAME="EMPrefsFile";
	private TextView proText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
       	setContentView(R.layout.about);    	
       	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       	// Sets the default locale to en-US for the whole app process, so any later
       	// locale-dependent formatting uses it.
       	Locale.setDefault(new Locale("en", "US"));
       	proText = (TextView)findViewById(R.id.proText);
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    // A missing key reads as false, so the pro text stays hidden until the flag has been
	    // stored as true.
	    _isPaidEdition =  settings.getBoolean("isPaidEdition",false);
	    
	    if (!_isPaidEdition)
	    {
	    	proText.setVisibility(View.GONE);
	    }
	    else
	    {
	    	proText.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.about);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
