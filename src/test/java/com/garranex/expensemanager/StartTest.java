/*
 * Checks start-up and the main screen. It covers what a first start stores in the database and in
 * UserSettings, the splash screen's no-network dialog, the two-way link between action bar tabs
 * and ViewPager pages, and the confirmation shown before Back closes the app. Each test starts
 * fresh through TestSupport or Robolectric.buildActivity and reads the results from the database,
 * static settings, dialogs and activity state.
 */
package com.garranex.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Start and main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartSeedsTablesAndLoadsPreferences() {
		// A first start seeds 9 accounts, 20 categories, payment methods and 32 exchange rates,
		// and loads the defaults USD, Business, payment id 1 and MM-DD-YYYY into UserSettings'
		// static fields.
		ApplicationActivity app = TestSupport.startApp();

		assertEquals(9, UtilityToolKit.getAccountsFromDatabase(app).length);
		assertEquals(20, UtilityToolKit.getCategoriesFromDatabase(app).length);
		assertTrue(UtilityToolKit.getPaymentMethodsFromDatabase(app).length > 0);
		assertEquals(32, UtilityToolKit.getExchangeRateFromDatabase(app).length);
		assertEquals("USD", UserSettings.defaultCurrency.getCurrency());
		assertEquals("Business", UserSettings.defaultAccount.getAccount());
		assertEquals(1, UserSettings.defaultPaymentMethod.getId());
		assertEquals("MM-DD-YYYY", UserSettings.defaultDateFormat);
	}

	@Test
	public void withoutNetworkTheSplashAsksAndOkClosesIt() {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the splash see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Advancing the main looper by 2 seconds runs the splash's delayed step, which here shows
		// the dialog instead of starting the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertNull(shadowOf(splash).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
		// OK on the dialog finishes the splash.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tabsAndPagesFollowEachOther() {
		ApplicationActivity app = TestSupport.startApp();
		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);

		assertEquals(4, app.getSupportActionBar().getTabCount());
		String[] titles = {"Expenses", "Reports", "Tools", "Backup"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], app.getSupportActionBar().getTabAt(i).getText());
		}
		// Selecting tab 2 moves the pager to page 2, which holds ToolsActivity.
		TestSupport.tab(app, 2);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(TestSupport.tab(app, 2) instanceof ToolsActivity);

		// The link works both ways: moving the pager to page 3 selects action bar tab 3.
		pager.setCurrentItem(3);
		TestSupport.idle();
		assertEquals(3, app.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void backAsksBeforeClosing() {
		ApplicationActivity app = TestSupport.startApp();

		// Back shows a confirmation first. Negative keeps the app and dismisses the dialog;
		// positive finishes the activity.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to close the application?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(app.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(app.isFinishing());
	}
}
