/*
 * Stores and queries the app's expenses, accounts, categories, payment methods and exchange rates
 * in one SQLite database, with a nested SQLiteOpenHelper that creates the tables and migrates
 * them. Callers first call open4read or open4write, which set the shared db field that every other
 * query and write method uses, and release the database with close. Expense rows refer to the
 * other four tables by their integer Id, and the report and export queries join on those ids. Date
 * sorting and month filters read the stored Date text by character position, chosen from
 * UserSettings.defaultDateFormat, and list queries also follow the UserSettings sort fields. The
 * insertDefault methods open and close the database on their own.
 */
package com.garranex.expensemanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import com.garranex.expensemanager.common.UserSettings;

import java.util.Calendar;
import java.util.Date;

/**
 * An instance owns one helper and at most one open database handle in db; only _context, newRates
 * and CURRENCIES are static and shared by all instances.
 */
public class DBAdapter {

	public static final String DATABASE_EXPENSE_TABLE = "expense_table";

	public static final String DATABASE_EXCHANGE_RATE_TABLE = "exchange_rate_table";

	public static final String DATABASE_ACCOUNT_TABLE = "account_table";

	public static final String DATABASE_CATEGORY_TABLE = "category_table";

	public static final String DATABASE_PAYMENT_TABLE = "payment_table";

	/**
	 * Each DatabaseHelper construction overwrites this, so it holds the context of the most
	 * recently created adapter; onUpgrade reads SharedPreferences through it.
	 */
	public static Context _context;

	/**
	 * AccountId, PaymentCurrencyId, PaymentMethodId and CategoryId hold Id values of the account,
	 * exchange-rate, payment and category tables, with no foreign keys declared, so deleting a
	 * referenced row leaves these values in place unless the matching deleteExpensesBy method also
	 * runs. Date is text whose layout must follow the current date setting for sorting and month
	 * filters to work.
	 */
	private static final String CREATE_EXPENSE_TABLE = "create table if not exists expense_table " + 
		"(Id integer not null  PRIMARY KEY," +
		"AccountId integer not null," + 
		"Date text not null," + 
		"Description text," + 
		"PaymentCurrencyId integer not null," +
		"AmountPaid float not null," + 
		"ExchangeRate double not null," + 
		"Amount float not null," + 
		"PaymentMethodId integer not null," + 
		"CategoryId integer not null)";

	/**
	 * Each row's Id is the currency id stored in an expense's PaymentCurrencyId, as the export
	 * join shows.
	 */
	private static final String CREATE_EXCHANGE_RATE_TABLE_STRING = "create table if not exists exchange_rate_table " +
		"(Id integer not null PRIMARY KEY, " +
		" currencyname text not null, " +
		" updatedDate text not null, " +
	    " exchangerate double not null)";

	/**
	 * The account, category and payment tables share one shape: Id, a name column, MonthlyBudget
	 * and IconId.
	 */
	private static final String CREATE_ACCOUNT_TABLE = "create table if not exists account_table " +
		"(Id integer not null  PRIMARY KEY, Account text not null, MonthlyBudget " +
		" float not null , IconId " +
		" int not null)";

	private static final String CREATE_CATEGORY_TABLE = "create table if not exists category_table " +
		"(Id integer not null  PRIMARY KEY, Category text not null, MonthlyBudget " +
		" float not null , IconId " +
		" int not null)";

	private static final String CREATE_PAYMENT_TABLE = "create table if not exists payment_table " +
		"(Id integer not null  PRIMARY KEY,Payment " +
		" text not null, " +
		" MonthlyBudget " +
		" float not null , IconId " +
		" int not null)";

	private static final String DATABASE_NAME = "expense_manager";

	/**
	 * Raising this makes the helper run onUpgrade, whose whole migration runs for any increase,
	 * not only the step from version 1.
	 */
	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper DBHelper;

	/**
	 * Null until open4read or open4write runs; the insertDefault methods close it, leaving a
	 * closed handle here until the next open call.
	 */
	public SQLiteDatabase db;

	private final Context mContext;

	/**
	 * Parallel to CURRENCIES: entry j is the rate written for CURRENCIES[j] during onUpgrade,
	 * after dividing by the entry of the new default currency. Both arrays have 32 entries, and
	 * the upgrade loop indexes CURRENCIES with the newRates index, so their lengths must stay
	 * equal.
	 */
	public static double[] newRates = new double[]{
0.27227,
0.20682,
1.03405,
0.46809, 
0.9988,
1.07846,	
0.00208,
0.16057,
0.00055,
0.17408,
0.16408,
1.27445,
1.58845, 
0.12899,
0.00461,
0.0001,
0.26211,
0.01842,
0.01212,
0.07715,
0.32911,
0.17621,
0.03442,
0.8206,
0.0245, 
0.03239,
0.15017,
0.81937,
0.03255,
1,
5.0E-5,
0.11248};
	/**
	 * During onUpgrade the entry at index j becomes the rate row with Id j+1, because the
	 * recreated table is empty and SQLite numbers new rows from 1. insertDefaultExchangeRates
	 * reads ExchangeRate.CURRENCIES, not this array.
	 */
	public static final String[] CURRENCIES = new String[] {             "AED", "ARS",  
		"AUD",     "BRL",     "CAD",     "CHF",     "CLP",						  
		"CNY",     "COP",     "DKK",     "EGP",     "EUR",     "GBP",     
		"HKD",     "HUF",     "IDR",     "ILS",    "INR",     "JPY",     
		"MXN", "MYR",     "NOK",     "NTD",  "NZD",    "PHP",     
		"RUB",     "SEK",     "SGD",     "THB",     "USD",     "VND",     
		"ZAR"};

		/**
		 * Only builds the helper; no database file is opened until open4read or open4write is
		 * called.
		 */
		public DBAdapter(Context ctx) 
		{
			this.mContext = ctx;
			DBHelper = new DatabaseHelper(mContext);
		}

		private static class DatabaseHelper extends SQLiteOpenHelper 
		{
			DatabaseHelper(Context context) 
			{
				// With DATABASE_VERSION passed here, the helper calls onCreate for a new file and
				// onUpgrade when the stored version is lower.
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
				_context = context; 
			}

	        @Override
	        public void onCreate(SQLiteDatabase db) 
	        {
	        	// Every statement uses create if not exists, so onUpgrade can run this again over
	        	// existing tables without error.
	        	db.execSQL(CREATE_EXPENSE_TABLE);
	        	db.execSQL(CREATE_EXCHANGE_RATE_TABLE_STRING);
	        	db.execSQL(CREATE_ACCOUNT_TABLE);
	        	db.execSQL(CREATE_CATEGORY_TABLE);
	        	db.execSQL(CREATE_PAYMENT_TABLE);
	        }

	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	        {
	        	// SQLiteOpenHelper calls onUpgrade only when the version rises, so this guard
	        	// always holds there and the migration body runs every time.
	        	if(newVersion > oldVersion)
	        	{
		        	// Dropping the table discards all stored rates and update dates; the loop
		        	// below refills it, and because the table is then empty the new rows take Ids
		        	// 1 to 32 in CURRENCIES order.
		        	db.execSQL("DROP TABLE IF EXISTS exchange_rate_table");
		        	db.execSQL(CREATE_EXCHANGE_RATE_TABLE_STRING);

		   							// The static _context is used
		   							// because this nested class is static and cannot reach the
		   							// adapter's mContext.
		   							SharedPreferences preferenceDB = _context.getSharedPreferences("emPreferences", Context.MODE_PRIVATE);

		   							// 26 is used when no default currency was ever saved.
		   							int defaultCurrencyId = preferenceDB.getInt("default_currency",26);

		   							// Map the stored currency id onto the extended currency list
		   							int newDefaultCurrencyId = 0;
		   							// Each old id moves by the number of currencies inserted
		   							// before it: ids up to 5 gain 1, 6 gains 2, 7 to 13 gain 3 and
		   							// 14 upward gain 4. The fallback 26 becomes 30, whose
		   							// CURRENCIES entry is at index 29. The UPDATE statements below
		   							// apply the same shifts to expense rows.
		   							if(defaultCurrencyId <= 5)
		   								newDefaultCurrencyId = defaultCurrencyId+1;
		   							else if(defaultCurrencyId == 6)
		   								newDefaultCurrencyId = defaultCurrencyId+2;
		   							else if(defaultCurrencyId >= 7 && defaultCurrencyId<=13) 
		   								newDefaultCurrencyId = defaultCurrencyId+3;
		   							else if(defaultCurrencyId > 13)
		   								newDefaultCurrencyId = defaultCurrencyId+4;
		   								// The editor writes the remapped id back, so later reads
		   								// of the preference use the new numbering.
		   								SharedPreferences.Editor editor = preferenceDB.edit();

		   								editor.putInt("default_currency", newDefaultCurrencyId);
		   								// commit writes synchronously, before the migration goes
		   								// on.
		   								editor.commit();
		   						// Rates are stored relative to the default currency
		   						for(int j=0;j<newRates.length;j++)
		   						{
		   						// Each rate is divided by the rate of the new default currency,
		   						// found at index newDefaultCurrencyId-1, so the default's own row
		   						// stores 1. With the fallback 30 the divisor is newRates[29],
		   						// which is 1, so every value is stored as listed. updatedDate gets
		   						// a single space, where insertDefaultExchangeRates uses an empty
		   						// string.
		   						String query = "INSERT INTO " + "exchange_rate_table" + " (currencyname, exchangerate, updatedDate) VALUES('"+CURRENCIES[j]+"', "+  (newRates[j]/newRates[newDefaultCurrencyId-1]) + ", ' ')";
		   						db.execSQL(query);
		   						}
		   						// Shift existing expense currency ids, highest first so no row is moved twice
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=32 WHERE PaymentCurrencyId=28");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=31 WHERE PaymentCurrencyId=27");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=30 WHERE PaymentCurrencyId=26");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=29 WHERE PaymentCurrencyId=25");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=28 WHERE PaymentCurrencyId=24");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=27 WHERE PaymentCurrencyId=23");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=26 WHERE PaymentCurrencyId=22");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=25 WHERE PaymentCurrencyId=21");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=24 WHERE PaymentCurrencyId=20");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=23 WHERE PaymentCurrencyId=19");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=22 WHERE PaymentCurrencyId=18");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=21 WHERE PaymentCurrencyId=17");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=20 WHERE PaymentCurrencyId=16");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=19 WHERE PaymentCurrencyId=15");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=18 WHERE PaymentCurrencyId=14");
		   						// From here the shift is 3 rather than 4: old 13 goes to 16 and
		   						// old 14 to 18, so no expense lands on 17.
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=16 WHERE PaymentCurrencyId=13");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=15 WHERE PaymentCurrencyId=12");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=14 WHERE PaymentCurrencyId=11");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=13 WHERE PaymentCurrencyId=10");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=12 WHERE PaymentCurrencyId=9");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=11 WHERE PaymentCurrencyId=8");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=10 WHERE PaymentCurrencyId=7");
		   						// Old 6 goes to 8 and old 7 to 10, leaving 7 and 9 with no expense
		   						// rows.
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=8 WHERE PaymentCurrencyId=6");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=6 WHERE PaymentCurrencyId=5");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=5 WHERE PaymentCurrencyId=4");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=4 WHERE PaymentCurrencyId=3");
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=3 WHERE PaymentCurrencyId=2");
		   						// After this step no expense row holds 1, since old 1 has moved to
		   						// 2.
		   						db.execSQL("UPDATE expense_table SET PaymentCurrencyId=2 WHERE PaymentCurrencyId=1");
	        	}
	        	// Runs after the migration and outside the guard; because of create if not exists
	        	// it only adds tables that are absent.
	        	onCreate(db);
		        }
	    	}

	/**
	 * Opens for writing and inserts one row per default name, with budget 0 and the icon at the
	 * same index, so Account.sDefaultIconIds needs at least as many entries as
	 * Account.sDefaultAccounts. SQLite assigns the Ids. db is closed at the end, so callers must
	 * open again before calling other methods.
	 */
	public void insertDefaultAccounts() 
	{
		this.open4write();
		for (int i = 0; i < Account.sDefaultAccounts.length; i++)
		{
			ContentValues args = new ContentValues();
			args.put("Account", Account.sDefaultAccounts[i]);
			args.put("MonthlyBudget", (double) 0);
			args.put("IconId", Account.sDefaultIconIds[i]);
			db.insert(DATABASE_ACCOUNT_TABLE, null, args);
		}
		db.close();
	}

	/**
	 * Same pattern as insertDefaultAccounts for Category.sDefaultCategories and
	 * Category.sDefaultIconIds, including closing db at the end.
	 */
	public void insertDefaultCategories() 
	{
		this.open4write();
		for (int i = 0; i < Category.sDefaultCategories.length; i++)
		{
			ContentValues args = new ContentValues();
			args.put("Category", Category.sDefaultCategories[i]);
			args.put("MonthlyBudget", (double) 0);
			args.put("IconId", Category.sDefaultIconIds[i]);
			db.insert(DATABASE_CATEGORY_TABLE, null, args);
		}
		db.close();
	}

	/**
	 * Rates come from ExchangeRate.defaultExchangeRates at the same index as the name, with an
	 * empty updatedDate. The Ids follow insertion order only when the table starts empty, and
	 * expenses rely on those Ids as currency ids.
	 */
	public void insertDefaultExchangeRates() 
	{
		this.open4write();

		for (int i = 0; i < ExchangeRate.CURRENCIES.length; i++)
		{
			ContentValues args = new ContentValues();
			args.put("currencyname", ExchangeRate.CURRENCIES[i]);
			args.put("exchangerate", ExchangeRate.defaultExchangeRates[i]);
			args.put("updatedDate", "");
			db.insert(DATABASE_EXCHANGE_RATE_TABLE, null, args);
		}
		db.close();
	}

	/**
	 * Same pattern for Payment.sDefaultPaymentMethod and Payment.sDefaultIconIds; db is closed
	 * afterwards.
	 */
	public void insertDefaultPayments() 
	{
		this.open4write();
		for (int i = 0; i < Payment.sDefaultPaymentMethod.length; i++)
		{
			ContentValues args = new ContentValues();
			args.put("Payment", Payment.sDefaultPaymentMethod[i]);
			args.put("MonthlyBudget", (double) 0);
			args.put("IconId", Payment.sDefaultIconIds[i]);
			db.insert(DATABASE_PAYMENT_TABLE, null, args);
		}
		db.close();
	}

	/**
	 * Closes the helper and the database it opened; db still holds the reference, so open4read or
	 * open4write must run again before reuse.
	 */
	public void close() 
	{
		DBHelper.close();
	}

	/**
	 * Needs an open writable db; with a null clause it removes every expense row.
	 */
	public void deleteAllExpenses()
	{
		db.delete(DATABASE_EXPENSE_TABLE, null, null);
	}

	 /**
	  * The Id is quoted as text; SQLite converts the literal to an integer for the integer Id
	  * column before comparing, so id 5 still matches row 5.
	  */
	 public void delete(int Id)
	 {
		 db.delete(DATABASE_EXPENSE_TABLE, "Id"
					    + " = '" + Id + "'", null);
	 }

	/**
	 * Returns how many expense rows were removed; the account row itself stays, and
	 * deleteAccountById removes it.
	 */
	public int deleteExpensesByAccountId(int accountId)
	{
		return  db.delete(DATABASE_EXPENSE_TABLE, "AccountId"
			       + " = '" + accountId+ "'", null);
	}

	/**
	 * Expenses that point at this account remain unless deleteExpensesByAccountId is also called.
	 */
	public void deleteAccountById(int id)
	{
		db.delete(DATABASE_ACCOUNT_TABLE, "Id"
				    + " = '" + id + "'", null);
	}

	/**
	 * Each getAll method returns every column of every row with no ORDER BY; the caller owns the
	 * Cursor and closes it.
	 */
	public Cursor getAllAccounts()
	{
		return db.query(DATABASE_ACCOUNT_TABLE, null, null, null, null, null, null);
	}

	public Cursor getAllCategories()
	{
		return db.query(DATABASE_CATEGORY_TABLE, null, null, null, null, null, null);
	}

	public Cursor getAllPayments()
	{
		return db.query(DATABASE_PAYMENT_TABLE, null, null, null, null, null, null);
	}

	public Cursor getAllExchangeRates()
	{
		return db.query(DATABASE_EXCHANGE_RATE_TABLE, null, null, null, null, null, null);
	}

	/**
	 * ORDER BY comes from UserSettings: the converted Amount column, or a proper_date column
	 * computed in the SELECT, ascending unless defaultSortOrder is SORT_ORDER_DESC.
	 */
	public Cursor getAllExpenses()
	{   
		String orderByStr = "";
		String properDate = "";
		// A stored value in MM-DD-YYYY layout read by the first branch yields characters 7-10,
		// then 1-2, then 4-5, joined by dashes into YYYY-MM-DD, whose text order equals date
		// order.
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			orderByStr="Amount";
		}else{
			// The rebuild takes the year from characters 7-10. For the first DATE_FORMATS entry
			// the first two characters are read as month, otherwise as day. Every stored date must
			// have two-digit day and month in the current setting's order.
			orderByStr = "proper_date";
			// Rearrange the stored date into YYYY-MM-DD so it sorts correctly
			if (UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 1, 2)|| '-' || substr(Date, 4, 2) as proper_date"; 				
			else 
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 4, 2)|| '-' || substr(Date, 1, 2) as proper_date";							
		}

		// DESC is appended after the column is chosen, so one flag reverses either ordering.
		if(UserSettings.defaultSortOrder == UserSettings.SORT_ORDER_DESC)
			orderByStr+= " DESC";							

		String str ="";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			str = "SELECT * FROM " + DATABASE_EXPENSE_TABLE + " ORDER BY " + orderByStr;
		}else{
			 // SELECT * plus proper_date keeps every expense column and adds the computed one, so
			 // cursors from this branch carry one extra column.
			 str = "SELECT *, " + properDate + " FROM " + DATABASE_EXPENSE_TABLE + " ORDER BY " + orderByStr;		
		}
		return db.rawQuery(str, null);
	}

	/**
	 * An id of -1 leaves that column unfiltered; the others are joined by AND, e.g. accountId 2,
	 * categoryId -1 and paymentId 5 give AccountId = 2 AND PaymentMethodId = 5. Sorting follows
	 * the same settings as getAllExpenses.
	 */
	public Cursor getExpenses(int accountId, int categoryId, int paymentId)
	{	
		StringBuffer selectionStr = new StringBuffer();
		if(accountId!=-1){
			selectionStr.append("AccountId = " + accountId);
		}
		if(categoryId!=-1){
			// Any appended clause is longer than one character, so this test only asks whether an
			// earlier clause is already there.
			if(selectionStr.length()>1){
				selectionStr.append(" AND ");
			}
			selectionStr.append("CategoryId = " + categoryId);
		}
		if(paymentId!=-1){
			if(selectionStr.length()>1){
				selectionStr.append(" AND ");
			}
			selectionStr.append("PaymentMethodId = " + paymentId);
		}
		String orderByStr = "";
		String properDate ="";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			orderByStr="Amount";
		}else{
			orderByStr = "proper_date";
			if (UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 1, 2)|| '-' || substr(Date, 4, 2) as proper_date"; 				
			else 
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 4, 2)|| '-' || substr(Date, 1, 2) as proper_date";							
		}

		if(UserSettings.defaultSortOrder == UserSettings.SORT_ORDER_DESC)
			orderByStr+= " DESC";							

		String str ="";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			str = "SELECT * FROM " + DATABASE_EXPENSE_TABLE + " WHERE " + selectionStr + " ORDER BY " + orderByStr;
		}else{
			 str = "SELECT *, " + properDate + " FROM "  + DATABASE_EXPENSE_TABLE + " WHERE " + selectionStr + " ORDER BY " + orderByStr;		
		}

		return db.rawQuery(str, null);
	}

	/**
	 * Uses the same -1 convention as getExpenses. The base query already ends in join conditions,
	 * so filters are added with AND, and nothing is added when all three ids are -1.
	 */
	public Cursor getExport(int accountId, int categoryId, int paymentId)
	{    
		StringBuffer selectionStr = new StringBuffer();
		if(accountId!=-1){
			selectionStr.append(" " + DATABASE_EXPENSE_TABLE + ".AccountId == " + accountId);
		}
		if(categoryId!=-1){
			if(selectionStr.length()>1){
				selectionStr.append(" AND ");
			}
			selectionStr.append(" "+ DATABASE_EXPENSE_TABLE + ".CategoryId == " + categoryId);
		}
		if(paymentId!=-1){
			if(selectionStr.length()>1){
				selectionStr.append(" AND ");
			}
			selectionStr.append(" "+ DATABASE_EXPENSE_TABLE + ".PaymentMethodId == " + paymentId);
		}

		StringBuffer sql = new StringBuffer();
		sql.append(generateExportSQLString());
		if(selectionStr.length()>1){
			sql.append(" AND ").append(selectionStr);
		}

		return db.rawQuery(sql.toString(), null);
	}

	/**
	 * Joins each expense to its account, currency, payment and category rows through conditions in
	 * the WHERE clause, so these act as inner joins and an expense whose referenced row is missing
	 * is left out of the export. Aliases give the cursor both names and ids, e.g. PaymentCurrency
	 * next to PaymentCurrencyId. No ORDER BY is given.
	 */
	private String generateExportSQLString(){
		String sql = "SELECT " + DATABASE_EXPENSE_TABLE + ".Id as Id, "
		+ DATABASE_ACCOUNT_TABLE + ".Account as Account, "
		+ DATABASE_EXPENSE_TABLE + ".AccountId as AccountId, "
		+ DATABASE_EXPENSE_TABLE + ".Date as Date, "
		+ DATABASE_EXPENSE_TABLE + ".Description as Description, "
		+ DATABASE_EXCHANGE_RATE_TABLE + ".currencyname as PaymentCurrency, "
		+ DATABASE_EXPENSE_TABLE + ".PaymentCurrencyId as PaymentCurrencyId, "
		+ DATABASE_EXPENSE_TABLE + ".AmountPaid as AmountPaid, "
		+ DATABASE_PAYMENT_TABLE + ".Payment as PaymentMethod, "
		+ DATABASE_EXPENSE_TABLE + ".PaymentMethodId as PaymentMethodId, "
		+ DATABASE_CATEGORY_TABLE + ".Category as Category, "
		+ DATABASE_EXPENSE_TABLE + ".CategoryId as CategoryId"
		+" "
		+" from expense_table , account_table , exchange_rate_table , payment_table , category_table where expense_table.AccountId == account_table.Id  AND"
		+" expense_table.PaymentCurrencyId == exchange_rate_table.Id AND"
		+" expense_table.PaymentMethodId == payment_table.Id AND"
		+" expense_table.CategoryId ==category_table.Id ";
		// Logs the full statement at debug level on every call.
		Log.d("DBAdapter", sql);
		return sql;
	}

	public Cursor getExport()
	{
		return db.rawQuery(generateExportSQLString(), null);
	}

  /**
   * Needs a writable db. No Id column is put into the values, so SQLite assigns the row's Id.
   */
  public void insert(int Id, int AccountId, String Date, int PaymentCurrencyId, double amountPaid, 
		  double exchangeRate, double amount, int PaymentMethodId, int CategoryId, String Description) 
  {
      ContentValues values = new ContentValues();
      values.put("AccountId", AccountId);
      values.put("Date", Date);
      values.put("Description", Description);
      values.put("PaymentCurrencyId", PaymentCurrencyId);
      values.put("AmountPaid", amountPaid);
      values.put("ExchangeRate", exchangeRate);
      values.put("Amount", amount);
      values.put("PaymentMethodId", PaymentMethodId);
      values.put("CategoryId", CategoryId);
      db.insert(DATABASE_EXPENSE_TABLE, null, values);
  }

  /**
   * getReadableDatabase may still return a writable database. Both open methods store the handle
   * in db and return this, so a call can be chained onto construction.
   */
  public DBAdapter open4read() throws SQLException
  {
      db = DBHelper.getReadableDatabase();
      return this;
  }

  public DBAdapter open4write() throws SQLException
  {
      db = DBHelper.getWritableDatabase();
      return this;
  }

  /**
   * Id is the primary key, so the cursor holds zero or one row; the quoted Id is converted as in
   * delete.
   */
  public Cursor query(int Id)
  {
      return
              db.query(DATABASE_EXPENSE_TABLE, null, "Id" +
              " = '" + Id + "'", null,
                      null, null, null);
  }

	/**
	 * Overwrites every column except Id and returns true when at least one row changed, so false
	 * means no row has that Id. SQLite reads the double-quoted value as a string literal because
	 * it names no column, then converts it for the integer Id.
	 */
	public boolean update(int Id, int AccountId, String Date, String Description, int PaymentCurrencyId, double AmountPaid,
			double exchangeRate, double amount, int PaymentMethodId, int CategoryId)
	{
	  ContentValues args = new ContentValues();
	  args.put("AccountId", AccountId);
	  args.put("Date", Date);
	  args.put("Description", Description);
	  args.put("PaymentCurrencyId", PaymentCurrencyId);
	  args.put("AmountPaid", AmountPaid);
	  args.put("ExchangeRate", exchangeRate);
	  args.put("Amount", amount);
	  args.put("PaymentMethodId", PaymentMethodId);
	  args.put("CategoryId", CategoryId);    

	  return db.update(DATABASE_EXPENSE_TABLE, args, "Id" +
	                   " = \"" + Id + "\"", null) > 0;
	}

	/**
	 * The deleteAll methods for the lookup tables clear one table and leave expense rows that
	 * reference it untouched.
	 */
	public void deleteAllAccounts()
	{
		db.delete(DATABASE_ACCOUNT_TABLE, null, null);
	}

	public void deleteAllCategories()
	{
		db.delete(DATABASE_CATEGORY_TABLE, null, null);
	}

	public void deleteAllPaymentMethods()
	{
		db.delete(DATABASE_PAYMENT_TABLE, null, null);
	}

	/**
	 * Clears the rows that expense PaymentCurrencyId values and the export join point to.
	 */
	public void deleteAllExchangeRates()
	{
		db.delete(DATABASE_EXCHANGE_RATE_TABLE, null, null);
	}

	  /**
	   * Stores the caller's Id instead of a generated one, so expense rows holding that id refer
	   * to this account. If the Id already exists, the primary key rejects the row and it is not
	   * inserted.
	   */
	  public void insertAccount(int id, String account, float monthlyBudget, int iconId) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Id", id);
	      values.put("Account", account);
	      values.put("MonthlyBudget", monthlyBudget);
	      values.put("IconId", iconId);
	      db.insert(DATABASE_ACCOUNT_TABLE, null, values);
	  }

	  /**
	   * SQLite assigns the Id here. This overload takes the budget as double, while the Id
	   * overload takes float.
	   */
	  public void insertAccount(String account, double monthlyBudget, int iconId) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Account", account);
	      values.put("MonthlyBudget", monthlyBudget);
	      values.put("IconId", iconId);
	      db.insert(DATABASE_ACCOUNT_TABLE, null, values);
	  }

	  /**
	   * Same explicit-Id rule as insertAccount, applied to the category table.
	   */
	  public void insertCategory(int id, String category, double monthlyBudget, int iconId) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Id", id);
	      values.put("Category", category);
	      values.put("MonthlyBudget", monthlyBudget);
	      values.put("IconId", iconId);
	      db.insert(DATABASE_CATEGORY_TABLE, null, values);
	  }

	  public void insertCategory(String category, double monthlyBudget, int iconId) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Category", category);
	      values.put("MonthlyBudget", monthlyBudget);
	      values.put("IconId", iconId);
	      db.insert(DATABASE_CATEGORY_TABLE, null, values);
	  }

	  /**
	   * The explicit Id is the currency id that expenses store; dateStr goes into updatedDate as
	   * given.
	   */
	  public void insertExchangeRate(int id, String currency, double rate, String dateStr) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Id", id);
	      values.put("currencyname", currency);
	      values.put("exchangerate", rate);
	      values.put("updatedDate", dateStr);

	      db.insert(DATABASE_EXCHANGE_RATE_TABLE, null, values);
	  }

	  /**
	   * Same explicit-Id rule for payment methods, with the budget passed as float.
	   */
	  public void insertPaymentMethod(int id, String paymentMethod, float monthlyBudget, int iconId) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Id", id);
	      values.put("Payment", paymentMethod);
	      values.put("MonthlyBudget", monthlyBudget);
	      values.put("IconId", iconId);
	      db.insert(DATABASE_PAYMENT_TABLE, null, values);
	  }

	  public void insertPaymentMethod(String paymentMethod, double monthlyBudget, int iconId) 
	  {
	      ContentValues values = new ContentValues();
	      values.put("Payment", paymentMethod);
	      values.put("MonthlyBudget",  monthlyBudget);
	      values.put("IconId", iconId);
	      db.insert(DATABASE_PAYMENT_TABLE, null, values);
	  }

	/**
	 * Always writes the new rate. When ifUpdateTime is true it also stamps today's date, month
	 * first when the setting equals MM-DD-YYYY and day first otherwise, matching the layout the
	 * month filters expect. Returns true only when a row with that Id changed.
	 */
	public boolean updateExchangeRate(int id, double exchangeRate, boolean ifUpdateTime)
	{
	  ContentValues args = new ContentValues();
	  args.put("exchangerate", exchangeRate);
	  if (ifUpdateTime)
	  {
			  if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))
			  {
			   	  args.put("updatedDate", DateFormat.format("MM-dd-yyyy", new Date()).toString());
			  }
			  else 
			  {
			   	  args.put("updatedDate", DateFormat.format("dd-MM-yyyy", new Date()).toString());
			  }
	  }

	  return db.update(DATABASE_EXCHANGE_RATE_TABLE, args, "Id = \"" + id + "\"", null) > 0;
	}

  /**
   * Replaces the name, budget and icon of the account with this Id; returns false when no row
   * matched.
   */
  public boolean updateAccount(int id, int iconId, String account, double monthlyBudget)
  {
      ContentValues args = new ContentValues();
      args.put("Account", account);
      args.put("MonthlyBudget", monthlyBudget);
      args.put("IconId", iconId);

      return db.update(DATABASE_ACCOUNT_TABLE, args, "Id = \"" + id + "\"", null) > 0;
  }

	/**
	 * Sums the Amount of each account's expenses over an inner join, so accounts without expenses
	 * are absent, with the largest total first. ID and Id name the same column because SQLite
	 * ignores case in identifiers.
	 */
	public Cursor findSpendingByAccount()
	{
	    String str = "Select "
	    		+ DATABASE_ACCOUNT_TABLE + ".IconId as IconId"
	    			+ ", " + DATABASE_ACCOUNT_TABLE + ".Account as Account, "
	    			+ "SUM(" + DATABASE_EXPENSE_TABLE + ".Amount)" + " as Amount" 
	    			+ " FROM " + DATABASE_ACCOUNT_TABLE + ", " + DATABASE_EXPENSE_TABLE
	    			+ "  WHERE " + DATABASE_ACCOUNT_TABLE + ".ID" 
	    			+ "=" + DATABASE_EXPENSE_TABLE + ".AccountId" 
	    			+ "  GROUP BY " + DATABASE_EXPENSE_TABLE + ".AccountId"
	    			+ " ORDER BY Amount DESC";
		return db.rawQuery(str, null);
	}

	/**
	 * Same totals per category, joined through CategoryId.
	 */
	public Cursor findSpendingByCategory()
	{
		    String str = "Select "
		    		+ DATABASE_CATEGORY_TABLE + ".IconId as IconId, "
			    			+ DATABASE_CATEGORY_TABLE + ".Category as Category, "
			    			+ "SUM(" + DATABASE_EXPENSE_TABLE + ".Amount)" + " as Amount" 
			    			+ " FROM " + DATABASE_CATEGORY_TABLE + ", " + DATABASE_EXPENSE_TABLE
			    			+ "  WHERE " + DATABASE_CATEGORY_TABLE+ ".ID" 
			    			+ "=" + DATABASE_EXPENSE_TABLE + ".CategoryId" 
			    			+ "  GROUP BY " + DATABASE_EXPENSE_TABLE + ".CategoryId"
			    			+ " ORDER BY Amount DESC";
		return db.rawQuery(str, null);
	}

	/**
	 * Same totals per payment method, joined through PaymentMethodId.
	 */
	public Cursor findSpendingByPayment()
	{
		    String str = "Select "
		    		+ DATABASE_PAYMENT_TABLE + ".IconId as IconId, "
			    			+ DATABASE_PAYMENT_TABLE + ".Payment as Payment, "
			    			+ "SUM(" + DATABASE_EXPENSE_TABLE + ".Amount)" + " as Amount" 
			    			+ " FROM " + DATABASE_PAYMENT_TABLE + ", " + DATABASE_EXPENSE_TABLE
			    			+ "  WHERE " + DATABASE_PAYMENT_TABLE + ".ID" 
			    			+ "=" + DATABASE_EXPENSE_TABLE + ".PaymentMethodId" 
			    			+ "  GROUP BY " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
			    			+ " ORDER BY Amount DESC";
		return db.rawQuery(str, null);
	}

	/**
	 * Returns expense rows whose account has exactly this name, bound as a query parameter, sorted
	 * by the same UserSettings rules as getAllExpenses. When two accounts share a name, expenses
	 * of both come back. String.valueOf turns a null name into the text null.
	 */
	public Cursor findExpenseByAccount(String account)
	{
		String orderByStr = "";
		String properDate = "";

		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			orderByStr="Amount";
		}else{
			orderByStr = "proper_date";
			if (UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 1, 2)|| '-' || substr(Date, 4, 2) as proper_date"; 				
			else 
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 4, 2)|| '-' || substr(Date, 1, 2) as proper_date";							
		}

		if(UserSettings.defaultSortOrder == UserSettings.SORT_ORDER_DESC)
			orderByStr+= " DESC";							

		String str ="";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			str = "Select " + DATABASE_EXPENSE_TABLE + ".*" 
					+ " FROM " + DATABASE_ACCOUNT_TABLE
					+ " AS " + DATABASE_ACCOUNT_TABLE
					+ ", " + DATABASE_EXPENSE_TABLE
					+ " AS " + DATABASE_EXPENSE_TABLE
					+ " " + " WHERE " + DATABASE_ACCOUNT_TABLE + ".ID" 
					+ " = " + DATABASE_EXPENSE_TABLE  + ".AccountId" 
					+ " " + " AND " + DATABASE_ACCOUNT_TABLE + ".Account" 
					+ " = ?" + " ORDER BY " + orderByStr;
		}else{
			 str = "SELECT " + DATABASE_EXPENSE_TABLE + ".*, " + properDate 
					+" FROM " + DATABASE_ACCOUNT_TABLE
					+" AS " + DATABASE_ACCOUNT_TABLE
					+ ", " + DATABASE_EXPENSE_TABLE
					+" AS " + DATABASE_EXPENSE_TABLE
					+" " + " WHERE " + DATABASE_ACCOUNT_TABLE + ".ID" 
					+ " = " + DATABASE_EXPENSE_TABLE  + ".AccountId" 
					+ " " + " AND " + DATABASE_ACCOUNT_TABLE + ".Account" 
					+ " = ?" + " ORDER BY " + orderByStr;		
		}
    	return db.rawQuery(str, new String[] { String.valueOf(account) });
	}

	/**
	 * Same as findExpenseByAccount, but matches the category name.
	 */
	public Cursor findExpenseByCategory(String contentString)
	{
		String orderByStr ="";
		String properDate = "";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			orderByStr="Amount";
		}else{
			orderByStr = "proper_date";
			if (UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 1, 2)|| '-' || substr(Date, 4, 2) as proper_date"; 				
			else 
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 4, 2)|| '-' || substr(Date, 1, 2) as proper_date";							
		}

		if(UserSettings.defaultSortOrder == UserSettings.SORT_ORDER_DESC)
			orderByStr+= " DESC";							

		String str ="";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			str ="Select "
				+ DATABASE_EXPENSE_TABLE + ".*" 
				+ " FROM " + DATABASE_CATEGORY_TABLE+ " AS " + DATABASE_CATEGORY_TABLE
				+ ", " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE
				+ " " + " WHERE " + DATABASE_CATEGORY_TABLE+ ".ID" 
				+ " = " + DATABASE_EXPENSE_TABLE  + ".CategoryId" 
				+ " " + " AND " + DATABASE_CATEGORY_TABLE+ ".Category" 
				+ " = ?" + " ORDER BY " + orderByStr;
		}else{
			 str = "Select " + DATABASE_EXPENSE_TABLE + ".*, " + properDate +
				" FROM " + DATABASE_CATEGORY_TABLE+ " AS " + DATABASE_CATEGORY_TABLE
				+ ", " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE
				+ " " + " WHERE " + DATABASE_CATEGORY_TABLE+ ".ID" 
				+ " = " + DATABASE_EXPENSE_TABLE  + ".CategoryId" 
				+ " " + " AND " + DATABASE_CATEGORY_TABLE+ ".Category" 
				+ " = ?" + " ORDER BY " + orderByStr;		
		}

    	return db.rawQuery(str, new String[] { String.valueOf(contentString) });
	}

	/**
	 * Same as findExpenseByAccount, but matches the payment method name.
	 */
	public Cursor findExpenseByPayment(String contentString)
	{
		String orderByStr="";
		String properDate = "";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			orderByStr="Amount";
		}else{
			orderByStr = "proper_date";
			if (UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 1, 2)|| '-' || substr(Date, 4, 2) as proper_date"; 				
			else 
				properDate = "substr(Date, 7,4) || '-' || substr(Date, 4, 2)|| '-' || substr(Date, 1, 2) as proper_date";							
		}

		if(UserSettings.defaultSortOrder == UserSettings.SORT_ORDER_DESC)
			orderByStr+= " DESC";							

		String str ="";
		if(UserSettings.defaultSortRecordsBy == UserSettings.SORT_RECORDS_BY_AMOUNT){
			str="Select "
					+ DATABASE_EXPENSE_TABLE + ".*" 
					+ " FROM " + DATABASE_PAYMENT_TABLE + " AS " + DATABASE_PAYMENT_TABLE
					+ ", " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE
					+ " " + " WHERE " + DATABASE_PAYMENT_TABLE + ".ID" 
					+ " = " + DATABASE_EXPENSE_TABLE  + ".PaymentMethodId" 
					+ " AND " + DATABASE_PAYMENT_TABLE + ".Payment"
					+ " = ?" + " ORDER BY " + orderByStr;
		}else{
			 str="Select "
					+ DATABASE_EXPENSE_TABLE + ".*, " + properDate
					+ " FROM " + DATABASE_PAYMENT_TABLE + " AS " + DATABASE_PAYMENT_TABLE
					+ ", " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE
					+ " " + " WHERE " + DATABASE_PAYMENT_TABLE + ".ID" 
					+ " = " + DATABASE_EXPENSE_TABLE  + ".PaymentMethodId" 
					+ " AND " + DATABASE_PAYMENT_TABLE + ".Payment"
					+ " = ?" + " ORDER BY " + orderByStr;		
		}

    	return db.rawQuery(str, new String[] { String.valueOf(contentString) });
	}

	/**
	 * No join condition is given, so each expense row repeats once per category-account pair; AVG
	 * is unaffected by that repetition while COUNT grows with it. Groups are ordered by
	 * CategoryId.
	 */
	public Cursor getMonthlyExpensesGroupByCategory1()
	{
		String str = "SELECT " 
			+ "  (AVG(" + DATABASE_EXPENSE_TABLE + ".Amount)/COUNT(" + DATABASE_EXPENSE_TABLE + ".Amount))" 
			+ " AS Amount" 
			+ "  FROM " + DATABASE_EXPENSE_TABLE
			+ " AS " + DATABASE_EXPENSE_TABLE
			+ ", " + DATABASE_CATEGORY_TABLE
			+ " AS " + DATABASE_CATEGORY_TABLE
			+ ", " + DATABASE_ACCOUNT_TABLE
			+ " AS " + DATABASE_ACCOUNT_TABLE
			+ " GROUP BY " + DATABASE_EXPENSE_TABLE + ".CategoryId"
			+ " ORDER BY " + DATABASE_EXPENSE_TABLE + ".CategoryId";

    	return db.rawQuery(str, null);
	}

	/**
	 * Returns one row per CategoryId among this account's expenses in the given month and year,
	 * with category icon, name and budget and the account budget, ordered by CategoryId; it holds
	 * no amount. The month must be written as stored, e.g. 03 rather than 3, because the dashes in
	 * the pattern fix its position.
	 */
	public Cursor getMonthlyExpensesGroupByCategory(int accountId, String month, String selectedYear)
	{
    	String str = "";
    	if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))
    	{
	    	// Month-first pattern: month 03 and year Y give '%03-__-Y%', where each _ matches any
	    	// one character, so any day passes. The accountId test sits in the ON clause of an
	    	// inner join, where it filters like a WHERE term.
	    	str = "SELECT " + DATABASE_EXPENSE_TABLE + ".CategoryId AS CategoryId, " 
	   		+ DATABASE_ACCOUNT_TABLE + ".MonthlyBudget as AccountBudget, " 
	    	+ DATABASE_CATEGORY_TABLE + ".IconId AS IconId, "
	    	+ DATABASE_CATEGORY_TABLE + ".Category AS Category, "
	    	+ " " + DATABASE_CATEGORY_TABLE + ".MonthlyBudget AS Budget" 
	    	+ " " + " FROM " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " " 
	    	+ " INNER JOIN " + DATABASE_CATEGORY_TABLE 
	    	+ " AS " + DATABASE_CATEGORY_TABLE  
	    	+ " ON " + DATABASE_CATEGORY_TABLE + ".ID=" + DATABASE_EXPENSE_TABLE + ".CategoryId"
	    	+ " INNER JOIN " + DATABASE_ACCOUNT_TABLE 
	    	+ " AS " + DATABASE_ACCOUNT_TABLE 
	    	+ " ON " + DATABASE_ACCOUNT_TABLE + ".Id=" + DATABASE_EXPENSE_TABLE + ".AccountId AND " + DATABASE_EXPENSE_TABLE + ".AccountId = " + accountId 
	    	+ " WHERE " + "(" + DATABASE_EXPENSE_TABLE + ".Date" 
	    	+ " LIKE '%"
	    	+ month
	    	+ "-__-"
	    	+ selectedYear + "%') GROUP BY " + DATABASE_EXPENSE_TABLE + ".CategoryId"
	    	+ " Order By " + " " + DATABASE_EXPENSE_TABLE + ".CategoryId"
	    	;
    	}else 
    	{
	    	// Day-first pattern: the same inputs give '%__-03-Y%'.
	    	str = "SELECT " + DATABASE_EXPENSE_TABLE + ".CategoryId AS CategoryId, " 
	   		+ DATABASE_ACCOUNT_TABLE + ".MonthlyBudget as AccountBudget, " 
	    	+ DATABASE_CATEGORY_TABLE + ".IconId AS IconId, "
	    	+ DATABASE_CATEGORY_TABLE + ".Category AS Category, "
	    	+ " " + DATABASE_CATEGORY_TABLE + ".MonthlyBudget AS Budget" 
	    	+ " " + " FROM " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " " 
	    	+ " INNER JOIN " + DATABASE_CATEGORY_TABLE 
	    	+ " AS " + DATABASE_CATEGORY_TABLE  
	    	+ " ON " + DATABASE_CATEGORY_TABLE + ".ID=" + DATABASE_EXPENSE_TABLE + ".CategoryId"
	    	+ " INNER JOIN " + DATABASE_ACCOUNT_TABLE 
	    	+ " AS " + DATABASE_ACCOUNT_TABLE 
	    	+ " ON " + DATABASE_ACCOUNT_TABLE + ".Id=" + DATABASE_EXPENSE_TABLE + ".AccountId AND " + DATABASE_EXPENSE_TABLE + ".AccountId = " + accountId 
	    	+ " WHERE " + "(" + DATABASE_EXPENSE_TABLE + ".Date" 
	    	+ " LIKE '%__-" 
	    	+ month
	    	+ "-"
	    	+ selectedYear + "%') GROUP BY " + DATABASE_EXPENSE_TABLE + ".CategoryId"
	    	+ " Order By " + " " + DATABASE_EXPENSE_TABLE + ".CategoryId"
	    	;    		
    	}

    	return db.rawQuery(str, null);
	}

	/**
	 * Sums Amount per CategoryId for the same account, month and year, in the same CategoryId
	 * order as getMonthlyExpensesGroupByCategory, but without joining the category table.
	 */
	public Cursor getSumExpensesGroupByCategory(int accountId, String month, String selectedYear)
	{
    	String str = "";
    	if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))    	
    	{
    		str = "SELECT  SUM(" + DATABASE_EXPENSE_TABLE + ".Amount) " 
    		+ " as Amount  FROM " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " " 
    				+ " WHERE " + "(" + DATABASE_EXPENSE_TABLE + ".AccountId = " + accountId 
    		+ " AND " + DATABASE_EXPENSE_TABLE + ".Date" 
    		+ " LIKE '%"
    		+ month
    		+ "-__-" 
    		+ selectedYear + "%') GROUP BY " + DATABASE_EXPENSE_TABLE + ".CategoryId"
    		+ " Order By " + " " + DATABASE_EXPENSE_TABLE + ".CategoryId"
    		;
    	}else 
    	{
    		str = "SELECT  SUM(" + DATABASE_EXPENSE_TABLE + ".Amount) " 
    		+ " as Amount  FROM " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " " 
    				+ " WHERE " + "(" + DATABASE_EXPENSE_TABLE + ".AccountId = " + accountId 
    		+ " AND " + DATABASE_EXPENSE_TABLE + ".Date" 
    		+ " LIKE '%__-" 
    		+ month 
    		+ "-" 
    		+ selectedYear + "%') GROUP BY " + DATABASE_EXPENSE_TABLE + ".CategoryId"
    		+ " Order By " + " " + DATABASE_EXPENSE_TABLE + ".CategoryId"
    		;    		
    	}

    	return db.rawQuery(str, null);
	}

	/**
	 * Payment-method counterpart of getMonthlyExpensesGroupByCategory: no amount, grouped and
	 * ordered by PaymentMethodId. Its LIKE pattern has no trailing %, so Date must end with the
	 * year.
	 */
	public Cursor getMonthlyExpensesGroupByPaymentMethod(int accountId, String month, String selectedYear)
	{
    	String str = "";
    	if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))    	
    	{
    	str = "SELECT " + DATABASE_ACCOUNT_TABLE + ".MonthlyBudget as AccountBudget, " + DATABASE_PAYMENT_TABLE + ".IconId AS IconId" 
    	+ ", " + DATABASE_PAYMENT_TABLE + ".Payment AS PaymentMethod"
    	+ ",  "
    	+ " " + DATABASE_PAYMENT_TABLE + ".MonthlyBudget AS Budget  "
    			+ " FROM " + DATABASE_PAYMENT_TABLE 
    	+ " AS " + DATABASE_PAYMENT_TABLE + ", " + DATABASE_ACCOUNT_TABLE +" AS " + DATABASE_ACCOUNT_TABLE + ", " 
    			+ "  " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " "
    			+ " WHERE " + "(" + DATABASE_PAYMENT_TABLE + ".Id=" + DATABASE_EXPENSE_TABLE + ".PaymentMethodId AND " + DATABASE_ACCOUNT_TABLE + ".Id=" + DATABASE_EXPENSE_TABLE + ".AccountId"
    	+ " AND " + DATABASE_EXPENSE_TABLE + ".AccountId =" + accountId + " AND " + DATABASE_EXPENSE_TABLE + ".Date LIKE '%" + month + "-__-" + selectedYear + "')"
    			+ " GROUP BY " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
    			    	+ " Order By " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
    			    	;
    	}else 
    	{
        	str = "SELECT " + DATABASE_ACCOUNT_TABLE + ".MonthlyBudget as AccountBudget, " + DATABASE_PAYMENT_TABLE + ".IconId AS IconId" 
        	+ ", " + DATABASE_PAYMENT_TABLE + ".Payment AS PaymentMethod"
        	+ ",  "
        	+ " " + DATABASE_PAYMENT_TABLE + ".MonthlyBudget AS Budget  "
        			+ " FROM " + DATABASE_PAYMENT_TABLE 
        	+ " AS " + DATABASE_PAYMENT_TABLE + ", " + DATABASE_ACCOUNT_TABLE +" AS " + DATABASE_ACCOUNT_TABLE + ", " 
        			+ "  " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " "
        			+ " WHERE " + "(" + DATABASE_PAYMENT_TABLE + ".Id=" + DATABASE_EXPENSE_TABLE + ".PaymentMethodId AND " + DATABASE_ACCOUNT_TABLE + ".Id=" + DATABASE_EXPENSE_TABLE + ".AccountId"
        	+ " AND " + DATABASE_EXPENSE_TABLE + ".AccountId =" + accountId + " AND " + DATABASE_EXPENSE_TABLE + ".Date LIKE '%__-" + month + "-" + selectedYear + "')"
        			+ " GROUP BY " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
        			    	+ " Order By " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
        			    	;
    	}

    	return db.rawQuery(str, null);
	}

	/**
	 * Sums Amount per PaymentMethodId in the same order as getMonthlyExpensesGroupByPaymentMethod;
	 * this pattern keeps the trailing %.
	 */
	public Cursor getSumExpensesGroupByPaymentMethod(int accountId, String month, String selectedYear)
	{
    	String str = "";
    	if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))    	
    	{
    		str = "SELECT  SUM(" + DATABASE_EXPENSE_TABLE + ".Amount) " 
    		+ " as Amount  FROM " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " " 
    				+ " WHERE " + "(" + DATABASE_EXPENSE_TABLE + ".AccountId = " + accountId 
    		+ " AND " + DATABASE_EXPENSE_TABLE + ".Date" 
    		+ " LIKE '%"
    		+ month
    		+ "-__-" 
    		+ selectedYear + "%') GROUP BY " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
    		+ " Order By " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
    		;
    	}else 
    	{
    		str = "SELECT  SUM(" + DATABASE_EXPENSE_TABLE + ".Amount) " 
    		+ " as Amount  FROM " + DATABASE_EXPENSE_TABLE + " AS " + DATABASE_EXPENSE_TABLE + " " 
    				+ " WHERE " + "(" + DATABASE_EXPENSE_TABLE + ".AccountId = " + accountId 
    		+ " AND " + DATABASE_EXPENSE_TABLE + ".Date" 
    		+ " LIKE '%__-" 
    		+ month 
    		+ "-" 
    		+ selectedYear + "%') GROUP BY " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
    		+ " Order By " + DATABASE_EXPENSE_TABLE + ".PaymentMethodId"
    		;    		
    	}

    	return db.rawQuery(str, null);
	}

	/**
	 * accountId 2 with categories whose ids are 1 and 4 gives AccountId = 2 AND ( CategoryId = 1
	 * OR CategoryId = 4 ); the parentheses keep the OR terms under the account test. An empty
	 * array leaves only the account filter. No order is requested.
	 */
	public Cursor getExpensesByCustomizedFilter(int accountId, Category[] checkedCategories)
	{
		StringBuffer whereStr = new StringBuffer();
		whereStr.append(" AccountId = ");
		whereStr.append(accountId);
		if (checkedCategories.length > 0)
		{
			whereStr.append(" AND ( ");
		}

		for(int i=0;i<checkedCategories.length;i++)
		{
			whereStr.append(" CategoryId = ");
			whereStr.append(checkedCategories[i].getId());
			if(i!=(checkedCategories.length-1)){
				whereStr.append(" OR ");
			}
		}

		if (checkedCategories.length > 0)
		{
			whereStr.append(" ) ");
		}

		return db.query(DATABASE_EXPENSE_TABLE, null, whereStr.toString(), null, null, null, null);
	}

	public void deleteAllExpensesExceptCurrentMonth()
	{   
		  // Calendar.MONTH counts from 0, hence the +1; a single-digit month gets a leading zero
		  // to match the two-digit stored form.
		  Calendar calendar = Calendar.getInstance();
	      int month = calendar.get(Calendar.MONTH) + 1; 
	      int year = calendar.get(Calendar.YEAR);

	      String monthnowStr = String.valueOf(month);
	      String yearnowStr = String.valueOf(year);
	      if (monthnowStr.length() != 2)
	    	  monthnowStr = "0" + monthnowStr;

		   // Month-first, month 03 and year Y give NOT LIKE '%03-__-Y%', removing every expense
		   // outside that month, including rows whose Date fits neither layout. This method and
		   // the monthly queries compare the setting with the literal MM-DD-YYYY, while the
		   // sorting methods compare it with DATE_FORMATS[0].
		   if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY"))
		    {
		      db.delete(
		    		  DATABASE_EXPENSE_TABLE, 
		    		  " Date NOT LIKE '%" + monthnowStr + "-__-" + yearnowStr + "%'", 
		    		  null);
		    }else
		    {
		      db.delete(
		    		  DATABASE_EXPENSE_TABLE, 
		    		  " Date NOT LIKE '%__-" + monthnowStr + "-" + yearnowStr + "%'", 
		    		  null);
		    }
	}

	/**
	 * Replaces the name, budget and icon of the category with this Id; returns false when no row
	 * matched.
	 */
	public boolean updateCategory(int id, int iconId, String category, double monthlyBudget)
	{
	    ContentValues args = new ContentValues();
	    args.put("Category", category);
	    args.put("MonthlyBudget", monthlyBudget);
	    args.put("IconId", iconId);

	    return db.update(DATABASE_CATEGORY_TABLE, args, 
	    		"Id = \"" + id + "\"", null) > 0;
	}

	/**
	 * Same for a payment method.
	 */
	public boolean updatePayment(int id, int iconId, String payment, double monthlyBudget)
	{
	    ContentValues args = new ContentValues();
	    args.put("Payment", payment);
	    args.put("MonthlyBudget", monthlyBudget);
	    args.put("IconId", iconId);

	    return db.update(DATABASE_PAYMENT_TABLE, args, "Id = \"" + id + "\"", null) > 0;
	}

	/**
	 * Expenses in this category stay unless deleteExpensesByCategoryId also runs.
	 */
	public void deleteCategoryById(int id)
	{
		db.delete(DATABASE_CATEGORY_TABLE, "Id"
				    + " = '" + id + "'", null);
	}

	/**
	 * Returns how many expense rows were removed.
	 */
	public int deleteExpensesByCategoryId(int categoryId)
	{
		return  db.delete(DATABASE_EXPENSE_TABLE, "CategoryId"
			       + " = '" + categoryId+ "'", null);
	}

	/**
	 * Expenses using this payment method stay unless deleteExpensesByPaymentId also runs.
	 */
	public void deletePaymentById(int id)
	{
		db.delete(DATABASE_PAYMENT_TABLE, "Id"
				    + " = '" + id + "'", null);
	}

	/**
	 * Returns how many expense rows were removed.
	 */
	public int deleteExpensesByPaymentId(int paymentMethodId)
	{
		return  db.delete(DATABASE_EXPENSE_TABLE, "PaymentMethodId"
			       + " = '" + paymentMethodId + "'", null);
	}

	/**
	 * Primary-key lookup with zero or one row; the quoted id is converted to an integer by SQLite.
	 */
	public Cursor getAccountById(int accountId)
	{
	     return
	             db.query(DATABASE_ACCOUNT_TABLE, null, "Id" +
	             " = '" + accountId + "'", null,
	                     null, null, null);
	}

	/**
	 * Binds the id as a parameter instead of quoting it into the clause; the result is the same
	 * zero-or-one-row lookup.
	 */
	public Cursor getCategoryById(int categoryId)
	{
	     return
	             db.query(DATABASE_CATEGORY_TABLE, null, "Id = ?",
	                     new String[] { String.valueOf(categoryId) }, null, null, null);
	}

	/**
	 * Id here is the currency id that expenses store in PaymentCurrencyId.
	 */
	public Cursor getExchangeRateById(int exchangeRateId)
	{
	    return
	             db.query(DATABASE_EXCHANGE_RATE_TABLE, null, "Id" +
	             " = '" + exchangeRateId + "'", null,
	                     null, null, null);
	}

	/**
	 * Zero-or-one-row lookup of a payment method by Id.
	 */
	public Cursor getPaymentById(int paymentId)
	{
	     return
	             db.query(DATABASE_PAYMENT_TABLE, null, "Id" +  " = '" + paymentId + "'", null, null, null, null);
	}
}
