/*
 * Shows the upgrade screen and, on a tap of the buy button, asks BillingStandIn.purchase for the
 * premium product. A true answer stores isPaidEdition as true in the private EMPrefsFile
 * preferences and closes the screen; a false answer leaves the preferences as they were, shows a
 * long toast and keeps the screen open. The action bar's up arrow just finishes the activity.
 */
package com.garranex.expensemanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import store.billing.BillingStandIn;

/**
 * Offers the paid edition, which has no ads. A completed purchase stores isPaidEdition in
 * EMPrefsFile, the flag that every screen reads.
 */
public class GetPremium extends SherlockActivity {

	public static final String PREFS_NAME = "EMPrefsFile";
	private static final String PREMIUM_PRODUCT_ID = "premium";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.premium_title);
		setContentView(R.layout.get_premium);

		Button buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buyPremium();
			}
		});
	}

	private void buyPremium() {
		if (BillingStandIn.purchase(PREMIUM_PRODUCT_ID)) {
			SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			editor.putBoolean("isPaidEdition", true);
			// commit writes synchronously, so the flag is stored before finish closes the screen.
			editor.commit();
			finish();
		} else {
			Toast.makeText(this, "The purchase did not complete. ExpenseManager stays the free edition.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
