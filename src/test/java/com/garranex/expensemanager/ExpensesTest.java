/*
 * Drives the Expenses tab of the running app: rows are seeded through TestSupport or DBAdapter,
 * the list is read through its adapter's row views, and the add, view, edit and delete paths are
 * followed through the screens and action mode they open. After a screen saves and finishes, the
 * app controller is resumed so the list and total can be read again. Amounts appear with two
 * decimals and the total sums every listed row.
 */
package com.garranex.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Expenses tab: list, add, view, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {

	private ActivityController<ApplicationActivity> app;
	private ExpensesActivity expenses;
	private ListView list;

	private void open() {
		app = TestSupport.startAppController();
		expenses = (ExpensesActivity) TestSupport.tab(app.get(), 0);
		list = (ListView) expenses.getView().findViewById(R.id.expenseList);
	}

	/**
	 * Builds a fresh row view at the position from the adapter and returns one field's text,
	 * trimmed.
	 */
	private String row(int position, int id) {
		return TestSupport.text(list.getAdapter().getView(position, null, list), id).trim();
	}

	private String total() {
		return TestSupport.text(expenses.getView(), R.id.total_expenses_number).trim();
	}

	private void seedThree() {
		// Arguments are account, date, amount paid, payment method, category and description;
		// Groceries is dated first though added second.
		TestSupport.addExpense(1, "01-15-2025", 20, 1, 10, "Lunch");
		TestSupport.addExpense(1, "12-31-2024", 30, 1, 7, "Groceries");
		TestSupport.addExpense(2, "02-01-2025", 5, 2, 16, "Taxi home");
	}

	@Test
	public void listShowsExpensesInDateOrderWithTotal() {
		seedThree();
		open();

		assertEquals(3, list.getAdapter().getCount());
		// Rows are in date order, so Groceries of 2024 is first; 55.00 is 30 + 20 + 5.
		assertEquals("12-31-2024", row(0, R.id.expense_data));
		assertEquals("Groceries", row(0, R.id.expense_desc));
		assertEquals("30.00", row(0, R.id.expense_amount));
		assertEquals("Lunch", row(1, R.id.expense_desc));
		assertEquals("Taxi home", row(2, R.id.expense_desc));
		assertEquals("55.00", total());
		// Category 7 (Groceries) has icon index 15.
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.category_icon);
		assertEquals(Category.sDefaultIconResourceIds[15], shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Without a paid edition an AdView is the ad layout's first child.
		LinearLayout ad = (LinearLayout) expenses.getView().findViewById(R.id.adLayout);
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}

	@Test
	public void emptyListShowsTheEmptyView() {
		open();
		assertEquals(View.VISIBLE, expenses.getView().findViewById(R.id.empty).getVisibility());
		assertEquals("0.00", total());
	}

	private AddActivity openAdd() {
		// Menu item 1 of the Expenses tab opens AddActivity.
		TestSupport.selectMenuItem(expenses, 1);
		return (AddActivity) TestSupport.follow(app.get());
	}

	private static void type(EditText field, String text) {
		// Focus comes first, as when the user types; the amount and rate fields are set this way
		// before the derived Amount is checked.
		field.requestFocus();
		field.setText(text);
	}

	@Test
	public void addSavesTheExpenseAndTheRateTyped() {
		open();
		AddActivity add = openAdd();
		Spinner account = (Spinner) add.findViewById(R.id.account_spinner);
		Spinner currency = (Spinner) add.findViewById(R.id.currency_spinner);
		assertEquals("Business", account.getSelectedItem().toString());
		assertEquals("USD", currency.getSelectedItem().toString());

		// Positions select the account, category, payment method and currency; currency position
		// 11 is the rate row read back below with Id 12.
		account.setSelection(1);
		((Spinner) add.findViewById(R.id.category_spinner)).setSelection(9);
		((Spinner) add.findViewById(R.id.payment_method_spinner)).setSelection(2);
		currency.setSelection(11);
		TestSupport.idle();
		// Picking a currency fills its stored rate, shown with eight decimals.
		assertEquals("1.27445000", TestSupport.text(add, R.id.exchange_rate_edit_text));
		add.findViewById(R.id.date_editor).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so 2 is March and the field shows 03-14-2025.
		picker.updateDate(2025, 2, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("03-14-2025", TestSupport.text(add, R.id.date_editor));
		((EditText) add.findViewById(R.id.description_editor)).setText("Dinner in Paris");
		type((EditText) add.findViewById(R.id.amountpaid_editor), "20");
		type((EditText) add.findViewById(R.id.exchange_rate_edit_text), "1.5");
		// Amount is AmountPaid times the rate: 20 × 1.5 = 30.00.
		assertEquals("30.00", TestSupport.text(add, R.id.amount_edit_view));

		add.findViewById(R.id.save_button_creation).performClick();
		assertTrue(add.isFinishing());
		// The tab is resumed before its list is read again.
		TestSupport.resume(app);

		assertEquals(1, list.getAdapter().getCount());
		assertEquals("03-14-2025", row(0, R.id.expense_data));
		assertEquals("Dinner in Paris", row(0, R.id.expense_desc));
		assertEquals("30.00", total());
		// The rate typed on save replaced the stored one for currency Id 12, and its updated date
		// is today's.
		ExchangeRate eur = UtilityToolKit.getExchangeRateById(app.get(), 12);
		assertEquals(1.5, eur.getExchangeRate(), 1e-9);
		assertEquals(DateFormat.format("MM-dd-yyyy", new Date()).toString(),
				DateFormat.format("MM-dd-yyyy", eur.getUpdatedDate()).toString());
	}

	@Test
	public void addWithAnEmptyFieldSavesNothing() {
		open();
		AddActivity add = openAdd();
		((EditText) add.findViewById(R.id.amountpaid_editor)).setText("");
		// Each empty field blocks saving with its own toast, checked in the order Amount Paid,
		// Exchange Rate, Amount.
		add.findViewById(R.id.save_button_creation).performClick();
		assertEquals("Please enter the 'Amount Paid' for the expense.", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.amountpaid_editor)).setText("5");
		((EditText) add.findViewById(R.id.exchange_rate_edit_text)).setText("");
		add.findViewById(R.id.save_button_creation).performClick();
		assertEquals("Please enter the 'Exchange Rate' for the expense.", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.exchange_rate_edit_text)).setText("1");
		((EditText) add.findViewById(R.id.amount_edit_view)).setText("");
		add.findViewById(R.id.save_button_creation).performClick();
		assertEquals("Please enter the 'Amount' for the expense.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		TestSupport.resume(app);
		// The screen stays open and nothing was saved.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tapOpensTheExpenseReadOnlyUntilUnlocked() {
		seedThree();
		open();
		// Position 1 is Lunch once the list is in date order.
		TestSupport.click(list, 1);
		AddActivity view = (AddActivity) TestSupport.follow(app.get());

		assertEquals("Lunch", TestSupport.text(view, R.id.description_editor));
		assertEquals("20.00", TestSupport.text(view, R.id.amountpaid_editor));
		assertEquals("Meals", ((Spinner) view.findViewById(R.id.category_spinner)).getSelectedItem().toString());
		// Opened by a tap the screen is read-only: fields and spinners disabled, neither save nor
		// edit button shown.
		assertFalse(view.findViewById(R.id.amountpaid_editor).isEnabled());
		assertFalse(view.findViewById(R.id.account_spinner).isEnabled());
		assertEquals(View.GONE, view.findViewById(R.id.save_button_creation).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.edit_button_creation).getVisibility());

		view.findViewById(R.id.view2edit_button_creation).performClick();
		assertTrue(view.findViewById(R.id.amountpaid_editor).isEnabled());
		assertEquals(View.VISIBLE, view.findViewById(R.id.edit_button_creation).getVisibility());
	}

	@Test
	public void longPressEditUpdatesTheRowAtTheRecordsRate() {
		seedThree();
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open4write();
		// Written straight to the database with rate 1.1 and an Amount of 44 for 40 paid, dated
		// 12-30-2024 so that it is row 0.
		db.insert(0, 1, "12-30-2024", 12, 40, 1.1, 44, 1, 10, "Dinner in Paris");
		db.close();
		open();
		TestSupport.longPress(list, 0);
		// A long press starts the action mode titled OPTIONS, whose menu holds the edit and delete
		// actions.
		assertEquals("OPTIONS", expenses.mActionMode.getTitle().toString());
		expenses.mActionMode.getMenu().performIdentifierAction(R.id.edit, 0);
		TestSupport.idle();
		AddActivity edit = (AddActivity) TestSupport.follow(app.get());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_button_creation).getVisibility());

		// The rate comes from the record, 1.1, not from the currency table.
		assertEquals("1.10000000", TestSupport.text(edit, R.id.exchange_rate_edit_text));
		type((EditText) edit.findViewById(R.id.amountpaid_editor), "50");
		// 50 × 1.1 = 55.00.
		assertEquals("55.00", TestSupport.text(edit, R.id.amount_edit_view));
		edit.findViewById(R.id.edit_button_creation).performClick();
		assertTrue(edit.isFinishing());
		TestSupport.resume(app);

		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Dinner in Paris", row(0, R.id.expense_desc));
		assertEquals("55.00", row(0, R.id.expense_amount));
		// Total: 30 + 20 + 5 + 55 = 110.00.
		assertEquals("110.00", total());
	}

	@Test
	public void longPressDeleteAsksAndRemovesTheRow() {
		seedThree();
		open();
		// Row 0 is Groceries.
		TestSupport.longPress(list, 0);
		expenses.mActionMode.getMenu().performIdentifierAction(R.id.delete, 0);
		TestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		// Cancel keeps all three rows; the action mode stays open, so delete is chosen again.
		assertEquals(3, list.getAdapter().getCount());

		expenses.mActionMode.getMenu().performIdentifierAction(R.id.delete, 0);
		TestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Lunch", row(0, R.id.expense_desc));
		// Groceries is gone, Lunch leads and 20 + 5 = 25.00.
		assertEquals("25.00", total());
	}
}
