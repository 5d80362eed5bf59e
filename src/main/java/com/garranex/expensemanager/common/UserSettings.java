/*
 * Holds app-wide settings as mutable static fields: the default account, currency, payment method
 * and email address, plus the preference key names and the option tables for date format, sort
 * field, sort order and export format. Each setting starts at the first entry of its table.
 * ExpenseAdapter and ExchangeRate read defaultDateFormat to choose between month-first and
 * day-first patterns.
 */
package com.garranex.expensemanager.common;

import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.Payment;

public class UserSettings {
	
	// Default account and currency
	public static Account defaultAccount;
	/**
	 * Never assigned here, so these stay null until other code sets them.
	 */
	public static ExchangeRate defaultCurrency;
	public static Payment defaultPaymentMethod;
	
	// Email Adress
	public static String emailAddress;

	// Preference key-value
	public static final String DEFAULT_ACCOUNT_ID = "default_account";
	/**
	 * Saved values are read back under these exact key strings, so renaming a key loses what was
	 * stored under the old name.
	 */
	public static final String DEF_PAYMENT_ID = "default_payment";
	public static final String DEF_CURRENCY_ID = "default_currency";
	public static final String DEF_DATE_FORMAT = "default_date_format";
	public static final String DEF_SORT_RECORDS_BY = "sort_records_by";
	public static final String DEF_ORDER_BY = "order_by";
	public static final String PREFERRED_EXPORT_FORMAT = "perfere_export_format";
	public static final String EMAIL_ADDRESS = "email_adress_";

	// Date Format
	public static final String[] DATE_FORMATS = { "MM-DD-YYYY", "DD-MM-YYYY" };
	
	// Sort the expense records
	public static final int SORT_RECORDS_BY_DATE = 0;
	public static final int SORT_RECORDS_BY_AMOUNT = 1;
	/**
	 * Each table lists its constants in order, so a constant's value equals its index in the
	 * table.
	 */
	public static final int[] SORT_RECORDS_BY = {SORT_RECORDS_BY_DATE, SORT_RECORDS_BY_AMOUNT};
	

	public final static int CSV_FORMAT = 0;
	public final static int HTML_FORMAT = 1;
	public static final int[] EXPORT_FORMATS = {CSV_FORMAT, HTML_FORMAT};
	
	public final static int SORT_ORDER_ASC = 0;
	public final static int SORT_ORDER_DESC = 1;
	public static final int[] SORT_ORDERS = {SORT_ORDER_ASC, SORT_ORDER_DESC};
	
	/**
	 * Readers compare this against "MM-DD-YYYY" only; any other value gives day-first formatting
	 * and parsing.
	 */
	public static String defaultDateFormat = DATE_FORMATS[0];
	public static int defaultSortRecordsBy = SORT_RECORDS_BY[0];
	public static int defaultSortOrder = SORT_ORDERS[0];
	public static int preferredExportFormat = EXPORT_FORMATS[0];

}
