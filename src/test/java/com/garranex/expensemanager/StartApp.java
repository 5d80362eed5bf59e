/*
 * Prints what the main screen shows after a normal start instead of asserting it: the action bar
 * tab titles, then each row of the Expenses tab list with its date, description and trimmed
 * amount, then the total. It fails only if a start, lookup or cast throws.
 */
package com.garranex.expensemanager;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what the main screen shows. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ApplicationActivity app = TestSupport.startApp();
		StringBuilder out = new StringBuilder("Tabs:");
		for (int i = 0; i < app.getSupportActionBar().getTabCount(); i++) {
			out.append(" [").append(app.getSupportActionBar().getTabAt(i).getText()).append("]");
		}
		Fragment expenses = TestSupport.tab(app, 0);
		ListAdapter rows = ((ListView) expenses.getView().findViewById(R.id.expenseList)).getAdapter();
		out.append("\nExpenses: ").append(rows.getCount()).append(" rows");
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are built through the adapter with no recycled view and no parent.
			android.view.View row = rows.getView(i, null, null);
			out.append("\n  ").append(TestSupport.text(row, R.id.expense_data)).append("  ")
					.append(TestSupport.text(row, R.id.expense_desc)).append("  ")
					.append(TestSupport.text(row, R.id.expense_amount).trim());
		}
		out.append("\nTotal: ").append(TestSupport.text(expenses.getView(), R.id.total_expenses_number).trim());
		System.out.println(out);
	}
}
