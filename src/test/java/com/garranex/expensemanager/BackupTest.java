/*
 * Drives the Backup tab of the running app under Robolectric: it seeds expenses, taps Back up or
 * Restore in the tab's list, presses buttons on the screen that opens, then checks the CSV in the
 * shared backup folder and the tables read back through DBAdapter. A backup holds one section per
 * table, each a title line, a column header and data lines, with a blank line between sections.
 * Restore is checked by snapshotting all five tables, answering its confirmation and waiting on
 * the screen's import thread.
 */
package com.garranex.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.garranex.expensemanager.data.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Backup tab: back up, restore, and the CSV rules restore rests on. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Backup lines for the three seed() expenses: Id, AccountId, Date, currency id 30, AmountPaid,
	 * ExchangeRate, Amount, PaymentMethodId, CategoryId and the quoted Description. Ids follow
	 * insertion order, so Groceries is 3 though it is first by date.
	 */
	private static final String LUNCH = "1,1,01-15-2025,30,20.5,1.0,20.5,1,10,\"Lunch\"";
	private static final String TAXI = "2,2,02-01-2025,30,5.25,1.0,5.25,2,16,\"Taxi\"";
	private static final String GROCERIES = "3,1,12-31-2024,30,30.0,1.0,30.0,3,7,\"Groceries\"";

	private File folder;
	private ActivityController<ApplicationActivity> app;
	private ListView jobs;

	/** Both screens fix the folder at class load, so it outlives a test: old files go first. */
	@Before
	public void emptyTheBackupFolder() {
		// Back up and Restore must use one folder, or restore would never list what backup wrote.
		assertEquals(ExportActivity.mOutputFolder, ImportActivity.mOutputFolder);
		folder = new File(ExportActivity.mOutputFolder);
		File[] old = folder.listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		// Only an empty folder can be deleted, hence the files first; when a plain file sits at
		// this path, listFiles gives null and this removes the file.
		folder.delete();
	}

	/** Starts the app with a memory card in and shows the Backup tab. */
	private void open() {
		ShadowEnvironment.setExternalStorageState("mounted");
		app = TestSupport.startAppController();
		jobs = (ListView) TestSupport.tab(app.get(), 3).getView().findViewById(R.id.import_export_home_list);
	}

	/** Row 0 opens Back up, row 1 Restore. */
	@SuppressWarnings("unchecked")
	private <T> T openJob(int row) {
		TestSupport.click(jobs, row);
		return (T) TestSupport.follow(app.get());
	}

	private File backUpAll() {
		ExportActivity backUp = openJob(0);
		backUp.findViewById(R.id.all_record_checkbox_export).performClick();
		backUp.findViewById(R.id.export_button_exportion).performClick();
		// Exactly one CSV is expected, so no other backup may be in the folder when this is
		// called.
		return onlyBackup();
	}

	private File[] csvs() {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".csv"));
		return files == null ? new File[0] : files;
	}

	private File onlyBackup() {
		File[] files = csvs();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.csv"));
		assertEquals("Data backed up to " + files[0].getPath(), ShadowToast.getTextOfLatestToast());
		return files[0];
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Data lines of each section, by section title; the column header line is dropped. */
	private static Map<String, List<String>> sections(File f) throws Exception {
		Map<String, List<String>> out = new LinkedHashMap<>();
		// Holds only for files with no empty data line, since each blank line ends a section here.
		for (String block : read(f).split("\n\n")) {
			List<String> lines = List.of(block.split("\n"));
			out.put(lines.get(0), lines.subList(2, lines.size()));
		}
		return out;
	}

	private static DBAdapter db() {
		return new DBAdapter(RuntimeEnvironment.getApplication()).open4write();
	}

	private static List<String> rows(String sql) {
		DBAdapter db = db();
		Cursor c = db.db.rawQuery(sql, null);
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i)).append('|');
			out.add(row.toString());
		}
		c.close();
		db.close();
		return out;
	}

	/** The five tables; restore renumbers expenses and writes a missing rate date as " ". */
	private static List<String> tables() {
		List<String> all = new ArrayList<>();
		for (String t : new String[] {"account_table", "payment_table", "category_table"})
			all.addAll(rows("SELECT * FROM " + t + " ORDER BY Id"));
		// trim turns the single space restore writes for a missing date into an empty string, so
		// that padding does not affect the comparison.
		all.addAll(rows("SELECT Id, currencyname, exchangerate, trim(updatedDate) FROM exchange_rate_table ORDER BY Id"));
		// Expenses are compared without their Id, which restore renumbers, and are ordered by Date
		// and Description as text instead.
		for (String r : rows("SELECT * FROM expense_table ORDER BY Date, Description"))
			all.add(r.substring(r.indexOf('|')));
		return all;
	}

	private static void change(String... sql) {
		DBAdapter db = db();
		for (String s : sql) db.db.execSQL(s);
		db.close();
	}

	private static void seed() {
		TestSupport.addExpense(1, "01-15-2025", 20.5, 1, 10, "Lunch");
		TestSupport.addExpense(2, "02-01-2025", 5.25, 2, 16, "Taxi");
		TestSupport.addExpense(1, "12-31-2024", 30, 3, 7, "Groceries");
	}

	/** Taps row 0 of the restore list, answers the question, waits for ImportThread; gives the question. */
	private static String restoreFirst(ImportActivity restore, int button) throws Exception {
		TestSupport.click((ListView) restore.findViewById(R.id.import_list), 0);
		var ask = ShadowAlertDialog.getLatestAlertDialog();
		String question = shadowOf(ask).getMessage().toString();
		ask.getButton(button).performClick();
		TestSupport.idle();
		Field f = ImportActivity.class.getDeclaredField("importThread");
		f.setAccessible(true);
		Thread thread = (Thread) f.get(restore);
		assertEquals(button == DialogInterface.BUTTON_POSITIVE, thread != null);
		if (thread == null) return question;
		// Waits up to ten seconds, then idles the main looper again; the thread must have ended
		// and the progress dialog be gone before tables are read.
		thread.join(10000);
		assertFalse(thread.isAlive());
		TestSupport.idle();
		assertFalse(restore.mProgressDialog.isShowing());
		return question;
	}

	@Test
	public void backUpAllRecordsWritesEveryTableToATimedCsv() throws Exception {
		seed();
		open();
		var s = sections(backUpAll());

		assertEquals(List.of("account_table", "payment_table", "category_table", "exchange_rate_table",
				"expense_table"), new ArrayList<>(s.keySet()));
		// Besides the seeded expenses the tables hold their initial rows: 9 accounts, 5 payment
		// methods, 20 categories and 32 rates; rate row 29 has Id 30 and a date written as one
		// space.
		assertEquals(9, s.get("account_table").size());
		assertEquals("1,Business,0.0,0", s.get("account_table").get(0));
		assertEquals(5, s.get("payment_table").size());
		assertEquals(20, s.get("category_table").size());
		assertEquals(32, s.get("exchange_rate_table").size());
		assertEquals("30,USD,1.0, ", s.get("exchange_rate_table").get(29));
		// Expenses come out in date order, so Groceries of 12-31-2024 leads though its Id is 3.
		assertEquals(List.of(GROCERIES, LUNCH, TAXI), s.get("expense_table"));
	}

	@Test
	public void backUpFilteredByAccountKeepsOnlyItsExpenses() throws Exception {
		seed();
		open();
		ExportActivity backUp = openJob(0);
		Spinner account = (Spinner) backUp.findViewById(R.id.account_spinner_export);
		// Spinner position 2 reads Family, and only Taxi, seeded with AccountId 2, is backed up.
		account.setSelection(2);
		TestSupport.idle();
		assertEquals("Family", account.getSelectedItem().toString());
		backUp.findViewById(R.id.export_button_exportion).performClick();

		var s = sections(onlyBackup());
		// The account filter narrows expense_table only; all 32 rates are still written.
		assertEquals(32, s.get("exchange_rate_table").size());
		assertEquals(List.of(TAXI), s.get("expense_table"));

		// With every filter back on "all", the backup holds every expense.
		onlyBackup().delete();
		// The first file was deleted above because onlyBackup insists on a single CSV.
		account.setSelection(0);
		backUp.findViewById(R.id.export_button_exportion).performClick();
		assertEquals(3, sections(onlyBackup()).get("expense_table").size());
	}

	@Test
	public void backUpWithoutAWritableCardWarnsAndWritesNothing() throws Exception {
		seed();
		open();
		ShadowEnvironment.setExternalStorageState("removed");
		ExportActivity backUp = openJob(0);
		View button = backUp.findViewById(R.id.export_button_exportion);
		button.performClick();
		assertEquals("Memory card is missing. Please insert a memory card and try again.",
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("unmounted");
		button.performClick();
		assertEquals("Memory card is not available.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, csvs().length);

		// A file where the folder should be makes the write fail.
		ShadowEnvironment.setExternalStorageState("mounted");
		// The parent is made so createNewFile can put a plain file at the folder's path; the next
		// @Before removes it.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		backUp.findViewById(R.id.all_record_checkbox_export).performClick();
		button.performClick();
		assertEquals("The backup could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreListsBackupFilesOrTheEmptyView() throws Exception {
		open();
		ImportActivity restore = openJob(1);
		assertEquals(View.VISIBLE, restore.findViewById(R.id.empty_import_view).getVisibility());
		assertEquals(View.GONE, restore.findViewById(R.id.import_list).getVisibility());

		File backup = backUpAll();
		Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		restore = openJob(1);
		ListView list = (ListView) restore.findViewById(R.id.import_list);
		assertEquals(View.GONE, restore.findViewById(R.id.empty_import_view).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(backup.getName(), TestSupport.text(list.getAdapter().getView(0, null, list), R.id.import_file_name));
	}

	@Test
	public void restoreReplacesEveryTableWithTheBackupAfterOkOnly() throws Exception {
		seed();
		// This description holds a comma, double quotes and a newline, and the names changed next
		// hold commas.
		TestSupport.addExpense(3, "03-01-2025", 12.75, 4, 4, "Show, \"Cats\"\nand dinner");
		open();
		change("UPDATE exchange_rate_table SET exchangerate = 1.5, updatedDate = '03-14-2025' WHERE Id = 12",
				"UPDATE account_table SET Account = 'Home, Office' WHERE Id = 2",
				"UPDATE category_table SET Category = 'Food, drinks' WHERE Id = 10",
				"UPDATE payment_table SET Payment = 'Cash, coins' WHERE Id = 1");
		File backup = backUpAll();
		// Quoted field with inner quotes doubled and the newline kept inside the quotes.
		assertTrue(read(backup).contains(",\"Show, \"\"Cats\"\"\nand dinner\"\n"));
		List<String> backedUp = tables();

		// Every table differs after this: rows removed and added, and all rates set to 2.
		change("DELETE FROM expense_table WHERE Id = 2", "DELETE FROM account_table WHERE Id = 9",
				"INSERT INTO category_table VALUES (21, 'Pets', 0, 1)", "UPDATE exchange_rate_table SET exchangerate = 2");
		TestSupport.addExpense(1, "04-01-2025", 9, 1, 10, "Later");
		List<String> changed = tables();
		assertNotEquals(backedUp, changed);

		ImportActivity restore = openJob(1);
		restoreFirst(restore, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(changed, tables());

		assertTrue(restoreFirst(restore, DialogInterface.BUTTON_POSITIVE).contains(backup.getName()));
		// After OK every table matches the snapshot taken right after backing up, expense Ids
		// aside.
		assertEquals(backedUp, tables());
	}

	@Test
	public void restoreOfAMissingOrCutFileKeepsTheDataAndSaysSo() throws Exception {
		seed();
		folder.mkdirs();
		File cut = new File(folder, "cut.csv");
		// A cut backup: one account row and none of the other sections.
		Files.write(cut.toPath(), "account_table\nh\n1,Only,0.0,0\n\n".getBytes(StandardCharsets.UTF_8));
		open();
		List<String> before = tables();
		ImportActivity restore = openJob(1);
		restoreFirst(restore, DialogInterface.BUTTON_POSITIVE);
		// A failed restore leaves every table as before, even account_table, whose section the
		// file does hold.
		assertEquals(before, tables());
		assertEquals("The data could not be restored.", ShadowToast.getTextOfLatestToast());

		// The listed file is gone by the time it is restored.
		int toasts = ShadowToast.shownToastCount();
		// The file is deleted while the screen still lists it; only a new toast is checked, not
		// its text.
		assertTrue(cut.delete());
		restoreFirst(restore, DialogInterface.BUTTON_POSITIVE);
		assertEquals(before, tables());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void restoreReadsQuotedMultiLineRowsAndSkipsBrokenOnes() throws Exception {
		folder.mkdirs();
		// One flaw per row: a non-numeric Id or amount, too few fields, a stray line between
		// sections, an unclosed quote, and descriptions missing, empty, unquoted with a comma, or
		// quoted with doubled quotes and a blank line.
		Files.write(new File(folder, "edited.csv").toPath(), ("account_table\nh\n1,Business,0.0,0\nx,Bad id,0.0,0\n3,Short\n\n"
				+ "stray line\npayment_table\nh\n1,Cash,0.0,0\n\ncategory_table\nh\n10,Meals,0.0,18\n\n"
				+ "exchange_rate_table\nh\n30,USD,1.0, \n12,EUR,1.5,03-14-2025\n\nexpense_table\nh\n"
				+ "5,1,01-02-2025,30,10.0,1.0,10.0,1,10,\"a, \"\"b\"\"\n\nc\"\n"
				+ "6,1,01-03-2025,30,11.0,1.0,11.0,1,10\n"
				+ "7,1,01-04-2025,30,12.0,1.0,12.0,1,10,\"\"\n"
				+ "8,1,01-05-2025,30,oops,1.0,12.0,1,10,\"bad number\"\n"
				+ "9,1,01-06\n"
				+ "10,1,01-07-2025,30,13.0,1.0,13.0,1,10,plain, text\n"
				+ "11,1,01-08-2025,30,14.0,1.0,14.0,1,10,\"never closed\n").getBytes(StandardCharsets.UTF_8));
		open();
		restoreFirst((ImportActivity) openJob(1), DialogInterface.BUTTON_POSITIVE);

		// Only good rows survive, so each table was replaced whole. SELECT * puts updatedDate
		// before exchangerate, the reverse of the CSV order, and the USD date stays a space.
		assertEquals(List.of("1|Business|0.0|0|", "1|Cash|0.0|0|", "10|Meals|0.0|18|", "12|EUR|03-14-2025|1.5|",
				"30|USD| |1.0|"), rows("SELECT * FROM account_table UNION ALL SELECT * FROM payment_table UNION ALL"
				+ " SELECT * FROM category_table UNION ALL SELECT * FROM exchange_rate_table"));
		// Expenses with Ids 5, 6, 7 and 10 are kept: the quoted blank line stays in the text, a
		// missing or empty description becomes empty, and plain, text is kept whole.
		assertEquals(List.of("01-02-2025|a, \"b\"\n\nc|10.0|", "01-03-2025||11.0|", "01-04-2025||12.0|",
				"01-07-2025|plain, text|13.0|"), rows("SELECT Date, Description, Amount FROM expense_table ORDER BY Date"));
	}
}
