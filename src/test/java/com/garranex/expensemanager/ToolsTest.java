/*
 * Tests the Tools tab screens, reached by row: 0 preferences, 1 accounts, 2 categories, 3 payment
 * methods, 4 exchange rates, 5 delete records. One ActivityController for the main screen lives
 * across a test, so close() can finish a tool screen and then pause and resume the main screen as
 * if it came back to the front. Results are read from the screens' list adapters, from the expense
 * table through stored(), from SharedPreferences through prefs() and from exchange rates through
 * UtilityToolKit.
 */
package com.garranex.expensemanager;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;
import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

/** Tools tab: preferences, accounts, categories, payment methods, rates, delete records. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Created by the first openTool call, so each test seeds its expenses before that call.
	 */
	private ActivityController<ApplicationActivity> app;

	/**
	 * Switches to tab 2, Tools, taps row and builds the screen that the tap started.
	 */
	private Activity openTool(int row) {
		if (app == null) app = TestSupport.startAppController();
		View tools = TestSupport.tab(app.get(), 2).getView();
		TestSupport.click((ListView) tools.findViewById(R.id.tools_list_home), row);
		return TestSupport.follow(app.get());
	}

	/**
	 * Finishing alone does not bring the main screen back under Robolectric, so its controller is
	 * paused and resumed.
	 */
	private void close(Activity screen) {
		screen.finish();
		TestSupport.resume(app);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		TestSupport.idle();
	}

	private static void ok() {
		press(dialog(), BUTTON_POSITIVE);
	}

	private static int count(ListView list) {
		return list.getAdapter().getCount();
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/** Clicks a preference row and picks index in its list; a currency change waits for its rebase thread. */
	private static void choose(Activity prefs, int rowId, int index) {
		// Picking a currency shows a ProgressDialog while a background thread rebases the rates.
		// The loop waits up to 1000 times 10 ms, idling the main looper each time so the thread's
		// posted dismissal can run.
		prefs.findViewById(rowId).performClick();
		TestSupport.idle();
		shadowOf(dialog()).clickOnItem(index);
		TestSupport.idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 1000 && latest instanceof ProgressDialog && latest.isShowing(); i++) {
			LockSupport.parkNanos(10_000_000);
			TestSupport.idle();
		}
	}

	/** Taps a row, types into the one-field dialog it opens, presses OK. */
	private static void tapAndEnter(ListView list, int position, String text) {
		// The dialog's whole custom view is the EditText.
		TestSupport.click(list, position);
		((EditText) shadowOf(dialog()).getView()).setText(text);
		ok();
	}

	private static String cell(ListView list, int position, int id) {
		return TestSupport.text(list.getAdapter().getView(position, null, list), id).trim();
	}

	private static int icon(ListView list, int position, int id) {
		// Returns 0 when the ImageView has no drawable or a BitmapDrawable without a bitmap.
		// Otherwise it returns the resource id the drawable was loaded from.
		Drawable d = ((ImageView) list.getAdapter().getView(position, null, list).findViewById(id)).getDrawable();
		boolean none = d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null;
		return none ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static void delete(ThingsSettingActivity screen, ListView list, int position) {
		// The long press starts the action mode; its delete item then asks for confirmation, which
		// ok() accepts.
		TestSupport.longPress(list, position);
		((ActionMode) screen.mActionMode).getMenu().performIdentifierAction(R.id.delete, 0);
		TestSupport.idle();
		ok();
	}

	private static void create(ThingsSettingActivity screen, int iconPos, String name, String budget) {
		// Menu item 1 opens the new-item dialog. iconPos is the icon spinner position, and budget
		// is typed as text.
		TestSupport.selectMenuItem(screen, 1);
		AlertDialog d = dialog();
		((Spinner) d.findViewById(R.id.icon_selection_spinner)).setSelection(iconPos);
		((EditText) d.findViewById(R.id.setting_name_edit_text)).setText(name);
		((EditText) d.findViewById(R.id.monthly_budget_editor)).setText(budget);
		ok();
	}

	/** Column col of every stored expense, by Id. */
	private static List<String> stored(String col) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open4read();
		// Ordered by Id so the list follows insertion order.
		Cursor c = db.db.query(DBAdapter.DATABASE_EXPENSE_TABLE, null, null, null, null, null, "Id");
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(col)));
		c.close();
		db.close();
		return out;
	}

	private static SharedPreferences prefs() {
		// The app's preference file, opened in mode 0, which is private.
		return RuntimeEnvironment.getApplication().getSharedPreferences("emPreferences", 0);
	}

	/**
	 * Rate ids run from 1 to 32, one more than the index in ExchangeRate.CURRENCIES, so id 30 is
	 * row 29.
	 */
	private double rate(int id) {
		return UtilityToolKit.getExchangeRateById(app.get(), id).getExchangeRate();
	}

	@Test
	public void preferencesRebaseTheCurrencyAndShapeNewExpensesAndTheList() {
		TestSupport.addExpense(1, "02-03-2025", 30, 1, 1, "Big");
		TestSupport.addExpense(1, "01-02-2025", 5, 1, 1, "Small");
		Activity p = openTool(0);
		// Currency position 11 is EUR, stored as id 12. Account 4 is Kids, payment method 2 is
		// Credit Card and date format 1 is day first.
		choose(p, R.id.default_currency, 11);
		choose(p, R.id.default_account, 4);
		choose(p, R.id.default_paymentmethod, 2);
		choose(p, R.id.default_date_format, 1);
		choose(p, R.id.default_sort_records_by, 1);
		choose(p, R.id.default_sort_order, 1);
		assertEquals("EUR", TestSupport.text(p, R.id.default_currency_tp_value));
		assertEquals(12, prefs().getInt("default_currency", -1));
		// The rebase divides each default rate by EUR's default of 1.27445, so EUR becomes 1 and
		// every rate is now relative to EUR.
		for (int i = 0; i < 32; i++)
			assertEquals(ExchangeRate.defaultExchangeRates[i] / 1.27445, rate(i + 1), 1e-9);
		close(p);

		TestSupport.selectMenuItem(TestSupport.tab(app.get(), 0), 1);
		AddActivity add = (AddActivity) TestSupport.follow(app.get());
		assertEquals("Kids", ((Spinner) add.findViewById(R.id.account_spinner)).getSelectedItem().toString());
		assertEquals("Credit Card", ((Spinner) add.findViewById(R.id.payment_method_spinner)).getSelectedItem().toString());
		// A new expense starts with today's date in the day-first format, plus the chosen account
		// and payment method.
		assertEquals(DateFormat.format("dd-MM-yyyy", new Date()).toString(), TestSupport.text(add, R.id.date_editor));
		add.findViewById(R.id.date_editor).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 2 is March; the picked date is written as 14-03-2025 and stored the same way.
		picker.updateDate(2025, 2, 14);
		press(picker, BUTTON_POSITIVE);
		assertEquals("14-03-2025", TestSupport.text(add, R.id.date_editor));
		((EditText) add.findViewById(R.id.description_editor)).setText("New");
		EditText paid = (EditText) add.findViewById(R.id.amountpaid_editor);
		paid.requestFocus();
		paid.setText("20");
		add.findViewById(R.id.save_button_creation).performClick();
		TestSupport.resume(app);

		assertEquals("14-03-2025", stored("Date").get(2));
		ListView list = (ListView) TestSupport.tab(app.get(), 0).getView().findViewById(R.id.expenseList);
		// The list shows Big, New, Small under the chosen sort field and order.
		assertEquals(3, count(list));
		assertEquals("Big", cell(list, 0, R.id.expense_desc));
		assertEquals("New", cell(list, 1, R.id.expense_desc));
		assertEquals("14-03-2025", cell(list, 1, R.id.expense_data));
		assertEquals("Small", cell(list, 2, R.id.expense_desc));
	}

	@Test
	public void thingsScreensAddEditBudgetAndDeleteWithTheirExpenses() {
		TestSupport.addExpense(2, "01-15-2025", 1, 1, 1, "Family trip");
		TestSupport.addExpense(1, "01-15-2025", 2, 1, 2, "Bus ride");
		TestSupport.addExpense(1, "01-15-2025", 3, 2, 1, "By check");
		TestSupport.addExpense(1, "01-15-2025", 4, 1, 1, "Keep");
		// Each pass handles accounts, categories and payment methods in turn, and the stored
		// expenses carry over from pass to pass.
		int[][] icons = { Account.sDefaultIconResourceIds, Category.sDefaultIconResourceIds, Payment.sDefaultIconResourceIds };
		String[] nextAfterDeleted = { "Friends", "Car", "Credit Card" };
		String[][] left = { { "Bus ride", "By check", "Keep" }, { "By check", "Keep" }, { "Keep" } };
		for (int m = 0; m < 3; m++) {
			ThingsSettingActivity s = (ThingsSettingActivity) openTool(m + 1);
			ListView list = list(s, R.id.tools_setting_list);
			int n = count(list);

			// The new item goes to the end of the list at position n, with the icon at position 3
			// of that kind's defaults and its budget shown to two decimals.
			create(s, 3, "Boat", "250");
			assertEquals(n + 1, count(list));
			assertEquals("Boat", cell(list, n, R.id.things_name_text_tools_page));
			assertEquals("250.00", cell(list, n, R.id.monthly_budget_text_tools_page));
			assertEquals(icons[m][3], icon(list, n, R.id.icon_things_tools_page));

			// Tapping a row edits its budget: 99.5 shows as 99.50.
			tapAndEnter(list, n, "99.5");
			assertEquals("99.50", cell(list, n, R.id.monthly_budget_text_tools_page));

			// Row 1 holds the item with id 2. Deleting it also deletes the expenses that use it:
			// account 2 removes Family trip, category 2 removes Bus ride and payment 2 removes By
			// check.
			delete(s, list, 1);
			assertEquals(n, count(list));
			assertEquals(nextAfterDeleted[m], cell(list, 1, R.id.things_name_text_tools_page));
			assertEquals(Arrays.asList(left[m]), stored("Description"));
			close(s);
		}
	}

	@Test
	public void exchangeRatesListEveryCurrencyAndEditOne() {
		ExchangeRateActivity er = (ExchangeRateActivity) openTool(4);
		ListView list = list(er, R.id.tools_exchange_rate_list);
		assertEquals(32, count(list));
		for (int i = 0; i < 32; i++) {
			assertEquals(ExchangeRate.CURRENCIES[i], cell(list, i, R.id.currency_name_er_tools));
			assertEquals(String.format(Locale.US, "%.6f", ExchangeRate.defaultExchangeRates[i]),
					cell(list, i, R.id.rate_currency_name_er_tools));
			assertEquals("USD", cell(list, i, R.id.home_currency_name_er_tools));
			// Row 29 is USD, the home currency: it shows the checker icon and a blank date, while
			// every other row shows "---".
			assertEquals(i == 29 ? "" : "---", cell(list, i, R.id.currency_updated_date_er_tools));
			assertEquals(i == 29, icon(list, i, R.id.home_currency_checker) == R.drawable.checker_current_currency);
		}

		TestSupport.click(list, 11);
		EditText field = (EditText) shadowOf(dialog()).getView();
		// Row 11, EUR, opens with its rate to six decimals. Saving 1.25 shows 1.250000 and today's
		// date as MM/dd/yyyy.
		assertEquals("1.274450", field.getText().toString());
		field.setText("1.25");
		ok();
		assertEquals("1.250000", cell(list, 11, R.id.rate_currency_name_er_tools));
		assertEquals(DateFormat.format("MM/dd/yyyy", new Date()).toString(), cell(list, 11, R.id.currency_updated_date_er_tools));

		for (String bad : new String[] { "", "  ", "abc" }) {
			// Reset before each bad value, so the toast checked comes from that value and not from
			// the previous one.
			ShadowToast.reset();
			tapAndEnter(list, 11, bad);
			assertEquals("Please enter a valid value for Exchange Rate.", ShadowToast.getTextOfLatestToast());
			assertEquals("1.250000", cell(list, 11, R.id.rate_currency_name_er_tools));
		}
	}

	@Test
	public void deleteRecordsCancelKeepsAllThenCurrentMonthThenNothing() {
		// One expense today and one in 2020.
		TestSupport.addExpense(1, DateFormat.format("MM-dd-yyyy", new Date()).toString(), 1, 1, 1, "Now");
		TestSupport.addExpense(1, "01-15-2020", 2, 1, 1, "Old");
		Activity d = openTool(5);
		d.findViewById(R.id.delete_all_records_tools).performClick();
		// Negative cancels, so both rows remain.
		press(dialog(), BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Now", "Old"), stored("Description"));

		// Keeps only expenses from the current month, which removes Old.
		d.findViewById(R.id.delte_all_expcept_current_month).performClick();
		ok();
		assertEquals(Arrays.asList("Now"), stored("Description"));

		d.findViewById(R.id.delete_all_records_tools).performClick();
		ok();
		// After everything is deleted and the main screen resumes, the expense list is empty.
		close(d);
		ListView list = (ListView) TestSupport.tab(app.get(), 0).getView().findViewById(R.id.expenseList);
		assertEquals(0, count(list));
	}

	// ---- rules and error paths ----

	@Test
	public void deleteGuardFollowsTheStoredDefaultsOnly() {
		// Stores defaults directly: account id 4, payment id 2 and currency id 12.
		prefs().edit().putInt("default_account", 4).putInt("default_payment", 2).putInt("default_currency", 12).commit();
		ThingsSettingActivity s = (ThingsSettingActivity) openTool(1);
		ListView list = list(s, R.id.tools_setting_list);
		// Account row 3 has id 4, the stored default, so the delete is refused and 9 accounts
		// remain. Row 0 is not the default, so it goes and Family moves to the top.
		delete(s, list, 3);
		assertEquals("The default account cannot be deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(9, count(list));
		delete(s, list, 0);
		assertEquals(8, count(list));
		assertEquals("Family", cell(list, 0, R.id.things_name_text_tools_page));
		close(s);

		s = (ThingsSettingActivity) openTool(3);
		list = list(s, R.id.tools_setting_list);
		// Payment row 1 has id 2, the default, so it is refused. Deleting row 0 leaves 4 with
		// Check first.
		delete(s, list, 1);
		assertEquals("The default payment method cannot be deleted.", ShadowToast.getTextOfLatestToast());
		delete(s, list, 0);
		assertEquals(4, count(list));
		assertEquals("Check", cell(list, 0, R.id.things_name_text_tools_page));
		close(s);

		// Categories have no default: Mobile shares its id 12 with the stored default currency, EUR.
		s = (ThingsSettingActivity) openTool(2);
		list = list(s, R.id.tools_setting_list);
		// Row 11 is category id 12; it is deleted and 20 categories become 19.
		delete(s, list, 11);
		assertEquals(19, count(list));
	}

	@Test
	public void thingsDialogsRejectBadInputAndCapTheName() {
		ThingsSettingActivity s = (ThingsSettingActivity) openTool(1);
		ListView list = list(s, R.id.tools_setting_list);
		// An empty or blank name and a budget that is not a number are all refused with a toast,
		// so no row is added and 9 remain.
		create(s, 0, "", "5");
		assertEquals("Please enter an account name.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		create(s, 0, "   ", "5");
		assertEquals("Please enter an account name.", ShadowToast.getTextOfLatestToast());
		create(s, 0, "Boat", "12x");
		assertEquals("Please enter a valid monthly budget.", ShadowToast.getTextOfLatestToast());
		assertEquals(9, count(list));

		String forty = "abcdefghijklmnopqrstuvwxyz0123456789ABCD";
		// A 40-character name is stored cut to its first 32 characters, and an empty budget
		// becomes 0.00.
		create(s, 0, forty, "");
		assertEquals(10, count(list));
		assertEquals(forty.substring(0, 32), cell(list, 9, R.id.things_name_text_tools_page));
		assertEquals("0.00", cell(list, 9, R.id.monthly_budget_text_tools_page));

		// Editing a budget: blank input gets a validation toast, "abc" gets "Update failed.", and
		// the budget stays 0.00.
		tapAndEnter(list, 0, " ");
		assertEquals("Please enter a valid value for Monthly Budget.", ShadowToast.getTextOfLatestToast());
		tapAndEnter(list, 0, "abc");
		assertEquals("Update failed.", ShadowToast.getTextOfLatestToast());
		assertEquals("0.00", cell(list, 0, R.id.monthly_budget_text_tools_page));
	}

	@Test
	public void currencyChangeRebasesFromTheRateTypedOnExchangeRates() {
		ExchangeRateActivity er = (ExchangeRateActivity) openTool(4);
		// Sets EUR's rate to 2 before making EUR the default currency, so the rebase divides by 2
		// and not by the default 1.27445.
		tapAndEnter(list(er, R.id.tools_exchange_rate_list), 11, "2");
		close(er);
		Activity p = openTool(0);
		choose(p, R.id.default_currency, 11);
		close(p);
		// USD, id 30, goes from 1 to 1 / 2 = 0.5.
		assertEquals(0.5, rate(30), 1e-12);

		er = (ExchangeRateActivity) openTool(4);
		ListView list = list(er, R.id.tools_exchange_rate_list);
		// EUR's own rate becomes 1, EUR shows as the home currency on every row and its row gets
		// the checker.
		assertEquals("1.000000", cell(list, 11, R.id.rate_currency_name_er_tools));
		assertEquals("EUR", cell(list, 0, R.id.home_currency_name_er_tools));
		assertEquals(R.drawable.checker_current_currency, icon(list, 11, R.id.home_currency_checker));
	}
}
