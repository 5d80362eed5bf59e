/*
 * Drives the Reports tab under Robolectric. Each test seeds expense rows with
 * TestSupport.addExpense, starts the app, opens the Reports tab and follows the screen that a
 * tapped row starts. Assertions read the rows that the list adapters build, the on-screen totals,
 * the chart models reached by reflection and the CSV files that the export menus write. The export
 * folders are static paths shared by every test, so clean() empties them first and written() can
 * expect exactly one matching file. Storage stays unmounted until a test calls
 * ShadowEnvironment.setExternalStorageState, which is why the first export attempt gets the memory
 * card toast.
 */
package com.garranex.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.holographlibrary.BarGraph;
import com.garranex.expensemanager.data.DBAdapter;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** Reports tab: spending by, details, expense summary, customized report. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Main screen of the current test, set by open().
	 */
	private ApplicationActivity app;
	/**
	 * Reports list: as these tests use it, rows 0 to 4 open spending by account, by category, by
	 * payment method, expense summary and customized report.
	 */
	private ListView reports;

	@Before
	public void clean() {
		// Runs before each test so a CSV left by an earlier test cannot make written() see two
		// files, and so the spending-by folder is absent when the first test checks that a failed
		// export creates nothing.
		deleteAll(new File(SpendingByActivity.mOutputFolder));
		deleteAll(new File(GenerateReportActivity.mOutputFolder));
	}

	/**
	 * Deletes children before their folder because File.delete does not remove a folder that still
	 * has entries. listFiles gives null for a missing path or a plain file, which ends the
	 * recursion; deleting a missing path just returns false.
	 */
	private static void deleteAll(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) deleteAll(c);
		f.delete();
	}

	/** Two accounts, three categories, two payment methods. */
	private void seedAndOpen() {
		// Arguments are account id, date, amount, payment id, category id and description. Totals:
		// account 1 gets 30 and account 2 gets 10 (40 in all); categories 10, 7 and 16 get 20, 10
		// and 10; payments 1 and 3 get 30 and 10.
		TestSupport.addExpense(1, "01-15-2025", 20, 1, 10, "Lunch");
		TestSupport.addExpense(1, "01-16-2025", 10, 3, 7, "Groceries");
		TestSupport.addExpense(2, "01-17-2025", 10, 1, 16, "Taxi");
		open();
	}

	private void open() {
		app = TestSupport.startApp();
		// Tab 1 is Reports; TestSupport.tab selects it and looks the fragment up by the pager's
		// tag.
		Fragment tab = TestSupport.tab(app, 1);
		reports = (ListView) tab.getView().findViewById(R.id.reports_home_list);
	}

	/**
	 * Builds the row through the adapter with no recycled view, so it does not depend on which
	 * rows the ListView has laid out. The text is trimmed because amounts carry leading padding.
	 */
	private static String row(ListView list, int position, int id) {
		return TestSupport.text(list.getAdapter().getView(position, null, list), id).trim();
	}

	/** The one file written under folder whose name starts with prefix. */
	private static List<String> written(String folder, String prefix) throws Exception {
		// Matches only CSV files starting with prefix. If the folder was never created, listFiles
		// returns null and the next line throws instead of failing the count.
		File[] files = new File(folder).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".csv"));
		assertEquals(1, files.length);
		return Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a private field declared on the object's own class only, not on its superclasses. The
	 * tests use it to reach the bar graph's bars list and the pie chart's dataset.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void spendingByListsEntriesChartsAndExports() throws Exception {
		seedAndOpen();
		// Row 0 opens spending by account; follow builds the activity from the intent the main
		// screen started.
		TestSupport.click(reports, 0);
		SpendingByActivity byAccount = (SpendingByActivity) TestSupport.follow(app);
		ListView list = (ListView) byAccount.findViewById(R.id.spending_by_some_type_listview);

		// Only the two accounts that have expenses are listed. Business has 30 of 40, which is
		// 75.00%, and Family has 10, which is 25.00%.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Business", row(list, 0, R.id.some_type_name_spendingby_some_type));
		assertEquals("30.00", row(list, 0, R.id.some_type_expense_number));
		assertEquals("75.00%", row(list, 0, R.id.some_type_expense_percentage));
		assertEquals("25.00%", row(list, 1, R.id.some_type_expense_percentage));
		assertEquals("40.00", TestSupport.text(byAccount, R.id.total_spending_by_some_type_number).trim());
		assertEquals("100%", TestSupport.text(byAccount, R.id.total_spending_by_some_type_percentage));
		// The bar graph and the pie chart each get one entry per listed account.
		assertEquals(2, ((List<?>) field(byAccount.findViewById(R.id.graph), "bars")).size());
		LinearLayout graphLayout = (LinearLayout) byAccount.findViewById(R.id.graphLayout);
		// Child 1 of graphLayout is the pie chart view, the GraphicalView whose dataset field
		// holds the CategorySeries.
		assertEquals(2, ((CategorySeries) field(graphLayout.getChildAt(1), "dataset")).getItemCount());

		// Menu item 1 exports. With storage unmounted it only shows a toast and must not create
		// the output folder.
		TestSupport.selectMenuItem(byAccount, 1);
		assertEquals("Memory card is missing. Please insert a memory card and try again.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(new File(SpendingByActivity.mOutputFolder).exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.selectMenuItem(byAccount, 1);
		// The total row's label is not checked; only the 40.00 total and 100% at its end are.
		List<String> csv = written(SpendingByActivity.mOutputFolder, "SpendingBy");
		assertEquals("Business,     30.00,     75.00%", csv.get(2));
		assertEquals("Family,     10.00,     25.00%", csv.get(3));
		assertTrue(csv.get(4), csv.get(4).endsWith(",     40.00,100%"));

		// The category and payment method reports list their own entries.
		TestSupport.click(reports, 1);
		ListView byCategory = (ListView) TestSupport.follow(app).findViewById(R.id.spending_by_some_type_listview);
		assertEquals(3, byCategory.getAdapter().getCount());
		assertEquals("Meals", row(byCategory, 0, R.id.some_type_name_spendingby_some_type));
		TestSupport.click(reports, 2);
		ListView byPayment = (ListView) TestSupport.follow(app).findViewById(R.id.spending_by_some_type_listview);
		assertEquals(2, byPayment.getAdapter().getCount());
		assertEquals("Cash", row(byPayment, 0, R.id.some_type_name_spendingby_some_type));
		assertEquals("Credit Card", row(byPayment, 1, R.id.some_type_name_spendingby_some_type));
	}

	@Test
	public void chartsSumTheEntriesBeyondTheTenth() throws Exception {
		// Twelve categories, the largest first: 120, 110, ... 10.
		for (int i = 0; i < 12; i++) {
			// Category i + 1 gets 120 - 10 * i, so category 1 gets 120 and category 12 gets 10.
			TestSupport.addExpense(1, "01-15-2025", 120 - 10 * i, 1, i + 1, "c" + i);
		}
		open();
		TestSupport.click(reports, 1);
		SpendingByActivity byCategory = (SpendingByActivity) TestSupport.follow(app);

		// The ten largest categories keep their own slice, and an eleventh, "All Others", holds
		// the rest: 20 + 10 = 30 from the two smallest.
		CategorySeries pie = byCategory.buildCategoryDataset("title");
		assertEquals(11, pie.getItemCount());
		assertEquals("All Others", pie.getCategory(10));
		assertEquals(20 + 10, pie.getValue(10), 1e-9);
		// The bar graph and the drawn pie are capped at the same 11 entries.
		assertEquals(11, ((List<?>) field(byCategory.findViewById(R.id.graph), "bars")).size());
		GraphicalView chart = (GraphicalView) ((LinearLayout) byCategory.findViewById(R.id.graphLayout)).getChildAt(1);
		assertEquals(11, ((CategorySeries) field(chart, "dataset")).getItemCount());
	}

	/**
	 * Row 0 of spending by account is Business, so the details screen lists its two expenses,
	 * Lunch and Groceries, for a total of 30.00.
	 */
	@Test
	public void detailsListTheEntryAndOpenItsExpensesViewOnly() throws Exception {
		seedAndOpen();
		TestSupport.click(reports, 0);
		SpendingByActivity byAccount = (SpendingByActivity) TestSupport.follow(app);
		TestSupport.click((ListView) byAccount.findViewById(R.id.spending_by_some_type_listview), 0);
		SpendingByDetailsActivity details = (SpendingByDetailsActivity) TestSupport.follow(byAccount);
		ListView list = (ListView) details.findViewById(R.id.common_detail_report_listview);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Groceries", row(list, 1, R.id.expense_desc));
		assertEquals("30.00", TestSupport.text(details, R.id.total_common_detail_report_number).trim());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.selectMenuItem(details, 1);
		List<String> csv = written(SpendingByDetailsActivity.mOutputFolder, "DetailSpendingBy");
		// Detail CSV rows quote the category and description but not the date or the padded
		// amount; the rows begin at index 3.
		assertEquals("\"Meals\",01-15-2025,     20.00,\"Lunch\"", csv.get(3));
		assertEquals("\"Groceries\",01-16-2025,     10.00,\"Groceries\"", csv.get(4));

		// Tapping a detail row opens AddActivity in view-only mode: the amount field is disabled
		// and the save, edit and view-to-edit buttons are all gone.
		TestSupport.click(list, 0);
		AddActivity view = (AddActivity) TestSupport.follow(details);
		assertEquals("Lunch", TestSupport.text(view, R.id.description_editor));
		assertFalse(view.findViewById(R.id.amountpaid_editor).isEnabled());
		for (int id : new int[] {R.id.save_button_creation, R.id.edit_button_creation, R.id.view2edit_button_creation}) {
			assertEquals(View.GONE, view.findViewById(id).getVisibility());
		}
	}

	/**
	 * Builds a date relative to today in the default MM-dd-yyyy format. The day is set first and
	 * the month shifted after, so date(-1, 3) is the third of the previous month.
	 */
	private static String date(int monthOffset, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.add(Calendar.MONTH, monthOffset);
		return DateFormat.format("MM-dd-yyyy", c.getTime()).toString();
	}

	/**
	 * Spinner positions as these tests use them: account 0 is Business and 1 is Family; "by" 0
	 * groups by category and 1 by payment method; month 0 is the current month and 1 the previous
	 * one.
	 */
	private ExpenseSummaryResultActivity summary(int account, int by, int month) {
		TestSupport.click(reports, 3);
		ExpenseSummaryActivity form = (ExpenseSummaryActivity) TestSupport.follow(app);
		((Spinner) form.findViewById(R.id.account_spinner_expense_summary)).setSelection(account);
		((Spinner) form.findViewById(R.id.summary_by_spinner)).setSelection(by);
		((Spinner) form.findViewById(R.id.summary_for_spinner)).setSelection(month);
		// OK starts the result screen, which follow then builds from the started intent.
		form.findViewById(R.id.ok_button_expense_summary).performClick();
		return (ExpenseSummaryResultActivity) TestSupport.follow(form);
	}

	@Test
	public void expenseSummaryComparesActualWithBudgets() throws Exception {
		// Account 1 gets 20 (category 10, Cash) and 5 (category 7, Credit Card) this month, and 7
		// last month. The 50 on account 2 must not show in Business summaries.
		TestSupport.addExpense(1, date(0, 2), 20, 1, 10, "Lunch");
		TestSupport.addExpense(1, date(0, 3), 5, 3, 7, "Milk");
		TestSupport.addExpense(1, date(-1, 3), 7, 1, 7, "Bread");
		TestSupport.addExpense(2, date(0, 3), 50, 1, 10, "Other account");
		open();
		DBAdapter db = new DBAdapter(app);
		db.open4write();
		// Sets a budget of 100 on Business and 15 on Meals, category 10. These writes come after
		// open(), so they change stored rows.
		db.updateAccount(1, 0, "Business", 100);
		db.updateCategory(10, 18, "Meals", 15);
		db.close();

		// Business by category this month: Groceries is 5, and Meals is 20 against a budget of 15,
		// so its difference is -5 in red. The totals are 25 spent against the account budget of
		// 100, leaving 75.
		ExpenseSummaryResultActivity result = summary(0, 0, 0);
		ListView list = (ListView) result.findViewById(R.id.expense_summary_detail_listview);
		assertEquals(2, list.getAdapter().getCount());
		View groceries = list.getAdapter().getView(0, null, list);
		assertEquals("Groceries", TestSupport.text(groceries, R.id.some_type_name_expense_sum_detail_item_textview));
		assertTrue(TestSupport.text(groceries, R.id.actual_text_expense_sum_detail_item_textview).endsWith(" 5.00"));
		TextView meals = (TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.diff_expense_sum_detail_item_textview);
		assertTrue(meals.getText().toString().endsWith(" -5.00"));
		assertEquals(Color.parseColor("#CC0000"), meals.getCurrentTextColor());
		assertEquals("25.00", TestSupport.text(result, R.id.total_expense_summary_detail_number).trim());
		assertEquals("100.00", TestSupport.text(result, R.id.budget_expense_summary_detail_number).trim());
		assertEquals("75.00", TestSupport.text(result, R.id.difference_expense_summary_detail_number).trim());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.selectMenuItem(result, 1);
		List<String> csv = written(ExpenseSummaryResultActivity.mOutputFolder, "ExpenseSummary");
		// Row 5 of the summary CSV is Meals: actual 20, budget 15, difference -5.
		assertEquals("\"Meals\",     20.00,     15.00,     -5.00", csv.get(5));

		// Business by payment method last month holds only Bread, paid in Cash, so the total is
		// 7.00.
		ExpenseSummaryResultActivity previous = summary(0, 1, 1);
		ListView byPayment = (ListView) previous.findViewById(R.id.expense_summary_detail_listview);
		assertEquals(1, byPayment.getAdapter().getCount());
		assertEquals("Cash", TestSupport.text(byPayment.getAdapter().getView(0, null, byPayment),
				R.id.some_type_name_expense_sum_detail_item_textview));
		assertEquals("7.00", TestSupport.text(previous, R.id.total_expense_summary_detail_number).trim());

		// Family has no budget, so the budget shows the "not set" text and the difference shows
		// the N/A text.
		ExpenseSummaryResultActivity noBudget = summary(1, 0, 0);
		assertEquals(noBudget.getString(R.string.not_set_expense_sum_detail_item_text),
				TestSupport.text(noBudget, R.id.budget_expense_summary_detail_number));
		assertEquals(noBudget.getString(R.string.na_expense_sum_detail_item_text),
				TestSupport.text(noBudget, R.id.difference_expense_summary_detail_number));

		// With no accounts stored, OK opens nothing.
		db.open4write();
		// Empties the account table directly through DBAdapter's db field, so the form has no
		// account to submit.
		db.db.execSQL("DELETE FROM account_table");
		db.close();
		TestSupport.click(reports, 3);
		ExpenseSummaryActivity empty = (ExpenseSummaryActivity) TestSupport.follow(app);
		empty.findViewById(R.id.ok_button_expense_summary).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	/**
	 * month is zero-based as in Calendar, so 0 is January. Idling runs the callback that writes
	 * the picked date into the field.
	 */
	private static void pickDate(GenerateReportActivity form, int id, int year, int month, int day) {
		form.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	@Test
	public void customizedReportFiltersDatesColumnsAndCategories() throws Exception {
		// Seeded dates are 01-15, 01-16 and 01-17 of 2025.
		seedAndOpen();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.click(reports, 4);
		GenerateReportActivity form = (GenerateReportActivity) TestSupport.follow(app);
		String folder = GenerateReportActivity.mOutputFolder;

		((Spinner) form.findViewById(R.id.data_option_spinner)).setSelection(1);
		TestSupport.idle();
		pickDate(form, R.id.date_from_editor, 2025, 0, 1);
		pickDate(form, R.id.date_to_editor, 2025, 0, 15);
		// A From date after the To date (16th after 15th) is refused with a toast, and the field
		// keeps 1-1-2025. The range stays 1 to 15 January, which holds only Lunch.
		pickDate(form, R.id.date_from_editor, 2025, 0, 16);
		assertEquals(form.getString(R.string.time_setting_invalid_gcr), ShadowToast.getTextOfLatestToast());
		assertEquals("1-1-2025", TestSupport.text(form, R.id.date_from_editor));
		((CheckBox) form.findViewById(R.id.include_category_info_gcr)).setChecked(true);
		form.findViewById(R.id.generate_report_grc_buttom).performClick();
		List<String> csv = written(folder, "CustomizedReport-");
		assertEquals("Account, Date, Amount, Category, Description", csv.get(1));
		// A title line, the header and the single Lunch row make 3 lines. The category column
		// appears because its checkbox is checked.
		assertEquals(3, csv.size());
		assertEquals("\"Business\",01-15-2025,20.0,\"Meals\",\"Lunch\"", csv.get(2));

		// Emptied so the next written() call finds only the second report.
		deleteAll(new File(folder));
		((Spinner) form.findViewById(R.id.categories_include_gcr_spinner)).setSelection(1);
		TestSupport.idle();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		form.findViewById(R.id.generate_report_grc_buttom).performClick();
		assertEquals("Please select at least one Category to generate a report.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(folder).listFiles().length);

		TestSupport.idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Checks item 6 of the chooser, the category of the Groceries expense, so Lunch (category
		// 10) and Taxi (category 16) are left out.
		shadowOf(again).clickOnItem(6);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) form.findViewById(R.id.data_option_spinner)).setSelection(0);
		((CheckBox) form.findViewById(R.id.include_category_info_gcr)).setChecked(false);
		((CheckBox) form.findViewById(R.id.include_amount_paid_exchange_rate_gcr)).setChecked(true);
		((CheckBox) form.findViewById(R.id.include_payment_info_gcr)).setChecked(true);
		TestSupport.idle();
		form.findViewById(R.id.generate_report_grc_buttom).performClick();
		csv = written(folder, "CustomizedReport-");
		// With all dates and the exchange and payment columns on but no category column, only
		// Groceries remains, paid in USD at rate 1.0 by Credit Card.
		assertEquals("Account, Date, Amount, Payment Currency, Amount Paid, Exchange Rate, Payment Method, Description",
				csv.get(1));
		assertEquals(3, csv.size());
		assertEquals("\"Business\",01-16-2025,10.0,USD,10.0,1.0,\"Credit Card\",\"Groceries\"", csv.get(2));
	}

	@Test
	public void customizedReportRangeFollowsTheDayFirstSetting() throws Exception {
		// Dates are stored day first, matching the date format chosen below.
		TestSupport.addExpense(1, "15-01-2025", 20, 1, 10, "Lunch");
		TestSupport.addExpense(1, "16-01-2025", 10, 3, 7, "Groceries");
		TestSupport.addExpense(2, "20-02-2025", 10, 1, 16, "Taxi");
		open();
		// Tools row 0 opens preferences. Item 1 of the date format list is the day-first format.
		TestSupport.click((ListView) TestSupport.tab(app, 2).getView().findViewById(R.id.tools_list_home), 0);
		Activity prefs = TestSupport.follow(app);
		prefs.findViewById(R.id.default_date_format).performClick();
		TestSupport.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.idle();
		prefs.finish();
		// The Reports list is looked up again after switching from the Tools tab back to tab 1.
		reports = (ListView) TestSupport.tab(app, 1).getView().findViewById(R.id.reports_home_list);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.click(reports, 4);
		GenerateReportActivity form = (GenerateReportActivity) TestSupport.follow(app);
		((Spinner) form.findViewById(R.id.data_option_spinner)).setSelection(1);
		TestSupport.idle();
		pickDate(form, R.id.date_from_editor, 2025, 0, 16);
		pickDate(form, R.id.date_to_editor, 2025, 0, 31);
		// Fields show day-first dates without zero padding.
		assertEquals("16-1-2025", TestSupport.text(form, R.id.date_from_editor));
		assertEquals("31-1-2025", TestSupport.text(form, R.id.date_to_editor));
		form.findViewById(R.id.generate_report_grc_buttom).performClick();
		List<String> csv = written(GenerateReportActivity.mOutputFolder, "CustomizedReport-");
		// From 16 to 31 January keeps only Groceries: Lunch on the 15th and Taxi in February fall
		// outside the range.
		assertEquals(3, csv.size());
		assertEquals("\"Business\",16-01-2025,10.0,\"Groceries\"", csv.get(2));
	}
}
