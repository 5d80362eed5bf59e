/*
 * Checks the More menu that each of the four tabs puts on the action bar, and the upgrade path
 * behind it. The menu is built on a MenuBuilder and passed through the tab fragment's own prepare
 * and select handlers, and started activities are read from the shadow of the main activity. The
 * purchase answer is driven through the static BillingStandIn.paid flag.
 */
package com.garranex.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import store.billing.BillingStandIn;

/** The More menu of the four tabs, and Upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Menu item ids: More, then Upgrade, Contact and About in its submenu.
	 */
	private static final int MORE = 2, UPGRADE = 3, CONTACT = 4, ABOUT = 5;

	@After
	public void unpaid() {
		// paid is static and outlives a test, so each test ends back in the free edition.
		BillingStandIn.paid = false;
	}

	/** Taps More on the tab's action bar and returns its submenu as the user sees it. */
	private static Menu more(Fragment tab) {
		Menu menu = new MenuBuilder(tab.getActivity());
		((SherlockFragment) tab).onPrepareOptionsMenu(menu);
		MenuItem more = menu.findItem(MORE);
		((SherlockFragment) tab).onOptionsItemSelected(more);
		// The submenu is read after More is selected.
		return more.getSubMenu();
	}

	private static void select(Fragment tab, Menu more, int id) {
		((SherlockFragment) tab).onOptionsItemSelected(more.findItem(id));
		TestSupport.idle();
	}

	@Test
	public void moreMenuOfEveryTabOffersUpgradeContactAndAbout() {
		ApplicationActivity app = TestSupport.startApp();
		for (int i = 0; i < 4; i++) {
			Fragment tab = TestSupport.tab(app, i);
			Menu more = more(tab);

			select(tab, more, UPGRADE);
			assertEquals(GetPremium.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

			// Contact starts a chooser around a message whose text carries the build and platform
			// details.
			select(tab, more, CONTACT);
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.contains("Application Build: 1"));
			assertTrue(text, text.contains("Android Platform: VANILLA_ICE_CREAM"));
			assertTrue(text, text.contains("API Level: " + Build.VERSION.SDK_INT));

			select(tab, more, ABOUT);
			AboutActivity about = (AboutActivity) TestSupport.follow(app);
			// In the free edition About hides its pro text.
			assertEquals(View.GONE, about.findViewById(R.id.proText).getVisibility());
		}
	}

	@Test
	public void upgradeStaysFreeUntilTheStoreAnswersPaid() {
		ApplicationActivity app = TestSupport.startApp();
		Fragment expenses = TestSupport.tab(app, 0);
		select(expenses, more(expenses), UPGRADE);
		GetPremium premium = (GetPremium) TestSupport.follow(app);

		premium.findViewById(R.id.buy_button).performClick();
		assertEquals("The purchase did not complete. ExpenseManager stays the free edition.",
				ShadowToast.getTextOfLatestToast());
		// A failed purchase stores nothing, keeps the screen open and keeps the ad.
		assertFalse(premium.getSharedPreferences("EMPrefsFile", 0).getBoolean("isPaidEdition", false));
		assertFalse(premium.isFinishing());
		assertTrue(((LinearLayout) expenses.getView().findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);

		// With the flag set the same button stores isPaidEdition and closes the screen.
		BillingStandIn.paid = true;
		premium.findViewById(R.id.buy_button).performClick();
		assertTrue(premium.getSharedPreferences("EMPrefsFile", 0).getBoolean("isPaidEdition", false));
		assertTrue(premium.isFinishing());

		// A second app start after the purchase shows no ad on tab 2, drops Upgrade from More but
		// keeps Contact, and shows About's pro text.
		ApplicationActivity paid = TestSupport.startApp();
		Fragment tools = TestSupport.tab(paid, 2);
		assertEquals(0, ((LinearLayout) tools.getView().findViewById(R.id.adLayout)).getChildCount());
		Menu more = more(tools);
		assertNull(more.findItem(UPGRADE));
		assertNotNull(more.findItem(CONTACT));
		select(tools, more, ABOUT);
		AboutActivity about = (AboutActivity) TestSupport.follow(paid);
		assertEquals(View.VISIBLE, about.findViewById(R.id.proText).getVisibility());

		// Row 3 of the Reports tab opens the expense summary form; its result screen also comes
		// without an ad.
		TestSupport.click((ListView) TestSupport.tab(paid, 1).getView().findViewById(R.id.reports_home_list), 3);
		ExpenseSummaryActivity form = (ExpenseSummaryActivity) TestSupport.follow(paid);
		form.findViewById(R.id.ok_button_expense_summary).performClick();
		ExpenseSummaryResultActivity summary = (ExpenseSummaryResultActivity) TestSupport.follow(form);
		assertEquals(0, ((LinearLayout) summary.findViewById(R.id.adLayout)).getChildCount());
	}
}
