/*
 * Robolectric tests that run DBAdapter against a real SQLite file under the test application
 * context. setUp seeds default accounts, categories, payments and exchange rates, then opens the
 * adapter for writing, and tearDown closes it. Date format and sort order are static fields on
 * UserSettings, so setUp resets them and the looping tests set them on each pass. The helpers turn
 * a cursor into its Description values in row order and build date text relative to today, so the
 * month-scoped queries see rows in the current month.
 */
package com.garranex.expensemanager.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Upgrade, export query and category lookup, and the DBAdapter rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private Context context;
	private DBAdapter db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// These static settings persist between tests in the same run, and some tests change them,
		// so each test starts from the first date format, sorted by date ascending.
		UserSettings.defaultDateFormat = UserSettings.DATE_FORMATS[0];
		UserSettings.defaultSortRecordsBy = UserSettings.SORT_RECORDS_BY_DATE;
		UserSettings.defaultSortOrder = UserSettings.SORT_ORDER_ASC;
		db = new DBAdapter(context);
		db.insertDefaultAccounts();
		db.insertDefaultCategories();
		db.insertDefaultPayments();
		db.insertDefaultExchangeRates();
		db.open4write();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Reads rows in cursor order and closes the cursor, so assertions check order as well as
	 * content.
	 */
	private static List<String> descriptions(Cursor c) {
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndexOrThrow("Description")));
		}
		c.close();
		return out;
	}

	private static List<String> list(String... s) {
		List<String> out = new ArrayList<String>();
		for (String x : s) out.add(x);
		return out;
	}

	/** Date text of the given month offset from today, in the current format. */
	private static String date(int monthOffset, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.add(Calendar.MONTH, monthOffset);
		// Any format other than "MM-DD-YYYY" is written day first. equals compares by value.
		String pattern = UserSettings.defaultDateFormat.equals("MM-DD-YYYY") ? "MM-dd-yyyy" : "dd-MM-yyyy";
		return DateFormat.format(pattern, c.getTime()).toString();
	}

	@Test
	public void upgradeFromVersionOneMovesCurrencyIdsAndRebasesRates() {
		// Closes the seeded adapter and deletes its file so the version-1 schema can be written
		// fresh under the same database name.
		db.close();
		context.deleteDatabase("expense_manager");
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("expense_manager"), null);
		v1.execSQL("create table expense_table (Id integer not null PRIMARY KEY, AccountId integer not null, "
				+ "Date text not null, Description text, PaymentCurrencyId integer not null, AmountPaid float not null, "
				+ "ExchangeRate double not null, Amount float not null, PaymentMethodId integer not null, "
				+ "CategoryId integer not null)");
		v1.execSQL("create table exchange_rate_table (Id integer not null PRIMARY KEY, currencyname text not null, "
				+ "updatedDate text not null, exchangerate double not null)");
		v1.execSQL("insert into exchange_rate_table (currencyname, updatedDate, exchangerate) values ('USD', '', 1)");
		int[] oldIds = {1, 5, 6, 7, 13, 14, 28};
		for (int i = 0; i < oldIds.length; i++) {
			v1.execSQL("insert into expense_table (AccountId, Date, Description, PaymentCurrencyId, AmountPaid, "
					+ "ExchangeRate, Amount, PaymentMethodId, CategoryId) values (1, '01-02-2012', ?, ?, 1, 1, 1, 1, 1)",
					new Object[] {"old" + oldIds[i], oldIds[i]});
		}
		// Stamps the file as schema version 1, so the next DBAdapter open must carry it forward.
		v1.setVersion(1);
		v1.close();
		// Old id 11 is the eleventh currency of the short list; after the upgrade it is HKD, id 14.
		context.getSharedPreferences("emPreferences", 0).edit().putInt("default_currency", 11).commit();

		// Opening the new adapter on the old file is what runs the migration checked below.
		db = new DBAdapter(context);
		db.open4read();

		assertEquals(14, context.getSharedPreferences("emPreferences", 0).getInt("default_currency", 0));
		Cursor rates = db.getAllExchangeRates();
		assertEquals(32, rates.getCount());
		rates.close();
		Cursor hkd = db.getExchangeRateById(14);
		hkd.moveToFirst();
		assertEquals("HKD", hkd.getString(hkd.getColumnIndexOrThrow("currencyname")));
		// After the upgrade, rates are stored against the default currency. HKD reads 1, and USD
		// reads 1/0.12899, about 7.75.
		assertEquals(1.0, hkd.getDouble(hkd.getColumnIndexOrThrow("exchangerate")), 1e-9);
		hkd.close();
		Cursor usd = db.getExchangeRateById(30);
		usd.moveToFirst();
		assertEquals(1 / 0.12899, usd.getDouble(usd.getColumnIndexOrThrow("exchangerate")), 1e-6);
		usd.close();

		// Pairs with oldIds by index: 1→2, 5→6, 6→8, 7→10, 13→16, 14→18, 28→32.
		int[] newIds = {2, 6, 8, 10, 16, 18, 32};
		for (int i = 0; i < oldIds.length; i++) {
			// Queries the table through the adapter's raw handle, because the check is on the
			// stored id rather than a joined name.
			Cursor c = db.db.rawQuery("select PaymentCurrencyId from expense_table where Description = ?",
					new String[] {"old" + oldIds[i]});
			c.moveToFirst();
			assertEquals("old id " + oldIds[i], newIds[i], c.getInt(0));
			c.close();
		}
		// The tables that version 1 lacked exist, empty.
		Cursor accounts = db.getAllAccounts();
		assertEquals(0, accounts.getCount());
		accounts.close();
	}

	@Test
	public void exportJoinsNamesAndFilters() {
		// From the assertions below: account 2 is Family, currency 12 is EUR, payment 3 is Credit
		// Card and category 7 is Groceries. The row's amount paid is 10.
		db.insert(0, 2, "03-04-2025", 12, 10, 1.27445, 12.74, 3, 7, "Groceries run");
		db.insert(0, 1, "03-05-2025", 30, 5, 1, 5, 1, 10, "Lunch");

		Cursor all = db.getExport();
		assertEquals(2, all.getCount());
		all.close();

		// -1 leaves a filter off, so this selects account 2 only.
		Cursor c = db.getExport(2, -1, -1);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ExportField f = ExportField.getExportFieldByCursor(c);
		c.close();
		assertEquals("Family", f.getAccount());
		assertEquals("EUR", f.getPaymentCurrency());
		assertEquals("Credit Card", f.getPaymentMethod());
		assertEquals("Groceries", f.getCategory());
		assertEquals("Groceries run", f.getDescription());
		assertEquals(10, f.getAmountPaid(), 1e-9);

		// The only account-2 row has payment 3 and category 7, so adding filters of 10 and 1
		// leaves nothing.
		Cursor none = db.getExport(2, 10, 1);
		assertEquals(0, none.getCount());
		none.close();

		// getCategoryById takes an Activity, so a bare one is built.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		assertEquals("Meals", UtilityToolKit.getCategoryById(activity, 10).getCategory());
	}

	@Test
	public void expensesSortByDateOrAmountInEitherFormat() {
		for (String format : UserSettings.DATE_FORMATS) {
			// A stored setting is read back as a new String, so the format must match by value.
			UserSettings.defaultDateFormat = new String(format);
			db.deleteAllExpenses();
			// The same three dates are used in each format. As text, "12-31-2024" sorts after
			// "02-01-2025", so "dec" coming first means the sort reads the year.
			db.insert(0, 1, format.startsWith("MM") ? "02-01-2025" : "01-02-2025", 30, 5, 1, 5, 1, 1, "feb");
			db.insert(0, 1, format.startsWith("MM") ? "12-31-2024" : "31-12-2024", 30, 30, 1, 30, 1, 1, "dec");
			db.insert(0, 1, format.startsWith("MM") ? "01-15-2025" : "15-01-2025", 30, 20, 1, 20, 1, 1, "jan");

			UserSettings.defaultSortRecordsBy = UserSettings.SORT_RECORDS_BY_DATE;
			UserSettings.defaultSortOrder = UserSettings.SORT_ORDER_ASC;
			assertEquals(format, list("dec", "jan", "feb"), descriptions(db.getAllExpenses()));
			UserSettings.defaultSortOrder = UserSettings.SORT_ORDER_DESC;
			assertEquals(format, list("feb", "jan", "dec"), descriptions(db.getAllExpenses()));
			assertEquals(format, list("feb", "jan", "dec"), descriptions(db.findExpenseByAccount("Business")));

			UserSettings.defaultSortRecordsBy = UserSettings.SORT_RECORDS_BY_AMOUNT;
			// Amounts are dec 30, jan 20 and feb 5, so descending by amount gives dec, jan, feb.
			assertEquals(list("dec", "jan", "feb"), descriptions(db.getAllExpenses()));
			UserSettings.defaultSortOrder = UserSettings.SORT_ORDER_ASC;
			assertEquals(list("feb", "jan", "dec"), descriptions(db.getAllExpenses()));
		}
	}

	@Test
	public void getExpensesFiltersCombine() {
		// Each description names the row's account (second argument), payment (eighth) and
		// category (ninth).
		db.insert(0, 1, "01-01-2025", 30, 1, 1, 1, 1, 1, "a1 p1 c1");
		db.insert(0, 1, "01-02-2025", 30, 2, 1, 2, 2, 1, "a1 p2 c1");
		db.insert(0, 2, "01-03-2025", 30, 3, 1, 3, 2, 3, "a2 p2 c3");

		assertEquals(list("a1 p1 c1", "a1 p2 c1"), descriptions(db.getExpenses(1, -1, -1)));
		// The third filter matches payment: both rows with payment 2, across accounts.
		assertEquals(list("a1 p2 c1", "a2 p2 c3"), descriptions(db.getExpenses(-1, -1, 2)));
		assertEquals(list("a2 p2 c3"), descriptions(db.getExpenses(-1, 3, -1)));
		// Filters combine with AND: account 1, category 1 and payment 2 match one row.
		assertEquals(list("a1 p2 c1"), descriptions(db.getExpenses(1, 1, 2)));
	}

	@Test
	public void summaryQueriesKeepTheMonthAndAccount() {
		for (String format : UserSettings.DATE_FORMATS) {
			UserSettings.defaultDateFormat = format;
			db.deleteAllExpenses();
			db.insert(0, 1, date(0, 3), 30, 10, 1, 10, 1, 7, "now groceries");
			db.insert(0, 1, date(0, 9), 30, 5, 1, 5, 1, 7, "now groceries 2");
			db.insert(0, 1, date(0, 4), 30, 8, 1, 8, 2, 10, "now meals");
			db.insert(0, 1, date(-1, 4), 30, 100, 1, 100, 1, 7, "last month");
			db.insert(0, 2, date(0, 4), 30, 50, 1, 50, 1, 7, "other account");
			Calendar now = Calendar.getInstance();
			// Month is zero-padded, for example March becomes "03", matching the stored date text.
			String mm = String.format("%02d", now.get(Calendar.MONTH) + 1);
			String yy = String.valueOf(now.get(Calendar.YEAR));

			// Sets budgets so AccountBudget can be checked per account. Account 2's budget of 50
			// appears below.
			db.updateAccount(1, 0, "Business", 100);
			db.updateAccount(2, 2, "Family", 50);

			// For account 1 this month, Groceries has 10+5 and Meals has 8. The last-month row and
			// the account-2 row are left out, which gives two groups with Groceries first.
			Cursor byCategory = db.getMonthlyExpensesGroupByCategory(1, mm, yy);
			assertEquals(format, 2, byCategory.getCount());
			byCategory.moveToFirst();
			assertEquals("Groceries", byCategory.getString(byCategory.getColumnIndexOrThrow("Category")));
			byCategory.close();
			byCategory = db.getMonthlyExpensesGroupByCategory(2, mm, yy);
			byCategory.moveToFirst();
			assertEquals(format, 50, byCategory.getDouble(byCategory.getColumnIndexOrThrow("AccountBudget")), 1e-9);
			byCategory.close();
			Cursor sums = db.getSumExpensesGroupByCategory(1, mm, yy);
			sums.moveToFirst();
			assertEquals(format, 15, sums.getDouble(0), 1e-9);
			sums.moveToNext();
			assertEquals(format, 8, sums.getDouble(0), 1e-9);
			sums.close();

			// Account 1 uses payment 1 (10+5) and payment 2 (8) this month, giving two groups. The
			// first sum below is 15.
			Cursor byPayment = db.getMonthlyExpensesGroupByPaymentMethod(1, mm, yy);
			assertEquals(format, 2, byPayment.getCount());
			byPayment.close();
			byPayment = db.getMonthlyExpensesGroupByPaymentMethod(2, mm, yy);
			byPayment.moveToFirst();
			assertEquals(format, 50, byPayment.getDouble(byPayment.getColumnIndexOrThrow("AccountBudget")), 1e-9);
			byPayment.close();
			Cursor paymentSums = db.getSumExpensesGroupByPaymentMethod(1, mm, yy);
			paymentSums.moveToFirst();
			assertEquals(format, 15, paymentSums.getDouble(0), 1e-9);
			paymentSums.close();
		}
	}

	@Test
	public void deleteAllButCurrentMonthKeepsThisMonthOnly() {
		for (String format : UserSettings.DATE_FORMATS) {
			UserSettings.defaultDateFormat = format;
			db.deleteAllExpenses();
			db.insert(0, 1, date(0, 1), 30, 1, 1, 1, 1, 1, "this month");
			db.insert(0, 1, date(-1, 1), 30, 1, 1, 1, 1, 1, "last month");
			// The same month a year back tests that the year is compared too, not only the month.
			db.insert(0, 1, date(-12, 1), 30, 1, 1, 1, 1, 1, "last year");

			db.deleteAllExpensesExceptCurrentMonth();
			assertEquals(format, list("this month"), descriptions(db.getAllExpenses()));
		}
	}
}
