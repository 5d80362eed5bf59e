/*
 * Shows the splash layout for a fixed delay and then opens ApplicationActivity and finishes
 * itself. In the free edition it first checks for an active network, and if there is none it shows
 * a dialog that cannot be cancelled and whose OK button closes the app instead. onCreate reads the
 * edition flag and builds the intent. Each onResume posts one of two Runnables on the shared
 * Handler, and onPause removes them.
 */
package com.garranex.expensemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Locale;

public class SplashScreen extends Activity 
{ 
    public static final String PREFS_NAME = "EMPrefsFile";
    /**
     * Delay in milliseconds for postDelayed, so the splash stays up for two seconds after each
     * resume.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private Intent mainIntent;
    /**
     * Built without a Looper argument during field initialisation, so it uses the main thread and
     * both Runnables run on the UI thread.
     */
    private Handler splashHandler = new Handler();
    private AlertDialog mConnectionErrorDialog;
    /**
     * Stays false when the preference is missing, so an install with no stored flag is treated as
     * the free edition.
     */
    boolean _isPaidEdition = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Changes the JVM-wide default locale, which affects formatting in every later screen of
        // the process and not only this one.
        Locale.setDefault(new Locale("en", "US")); //force US English locale. 
        
        mainIntent = new Intent(this, ApplicationActivity.class);
        // If ApplicationActivity is already in the task, activities above it are cleared and that
        // instance gets the intent through onNewIntent instead of being created again.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences  shPref = getBaseContext().getSharedPreferences(PREFS_NAME, 0);
        _isPaidEdition = shPref.getBoolean("isPaidEdition", false);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates the splash layout again so the new configuration's resources are used when the
        // activity handles the change itself.
        setContentView(R.layout.splash);
     }  
    
    protected void onPause() 
    {
    	super.onPause();

		// Drops pending callbacks so leaving within the delay neither opens the next screen nor
		// shows the dialog, and closes a dialog already shown. onResume posts again, so the full
		// delay restarts and the dialog comes back.
		splashHandler.removeCallbacks(startNextActivity);
		splashHandler.removeCallbacks(showConnectionError);
		if (mConnectionErrorDialog != null)
			mConnectionErrorDialog.dismiss();
    }
 
    protected void onResume() 
    {
    	super.onResume();
    	
    	// Only the free edition depends on connectivity; the paid edition always moves on after
    	// the delay.
    	if(!_isPaidEdition)
    	{
	    	if(isConnected())
	    		splashHandler.postDelayed(startNextActivity, SPLASH_DISPLAY_LENGTH);
	    	else
	    		splashHandler.postDelayed(showConnectionError, SPLASH_DISPLAY_LENGTH);
    	}
    	else
    		splashHandler.postDelayed(startNextActivity, SPLASH_DISPLAY_LENGTH);
    }    
    
    protected void onStop() 
    {
         super.onStop();
    }
       
    private Runnable startNextActivity = new Runnable()
    {  
    	public void run()
    	{
    		startActivity(mainIntent);
    		// Removes the splash from the back stack so Back from the next screen does not return
    		// here.
    		finish();    		
    	}  
    };
    
    public boolean isConnected()
	{
		boolean bConnected = false;
		
		try
		{
			ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is up, and the catch below turns
			// that NullPointerException into false.
			if (conMgr.getActiveNetworkInfo().isConnectedOrConnecting())
				bConnected = true;
		}
		catch(Exception e)
		{
			bConnected = false;			
		}
			
		return bConnected;
	}
	
	private Runnable showConnectionError = new Runnable()
    {  
    	public void run()
    	{
    		showActivityDialog();
    	}  
    };
	
	private void showActivityDialog()
	{
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle("No Internet Connection").setIcon(R.drawable.icon)
			.setMessage("ExpenseManager requires an Internet connection. Please check your network settings and try again.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					finish();
				}
			})
			.create();
		
		// Kept so onPause can dismiss the dialog.
		mConnectionErrorDialog = dlg;
		dlg.show();	
	}
}
