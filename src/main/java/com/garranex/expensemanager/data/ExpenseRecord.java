package com.garranex.expensemanager.data;

import android.database.Cursor;

import com.garranex.expensemanager.common.UserSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of expense_table. The ids point at the account, exchange rate, payment and category
 * tables.
 */
public class ExpenseRecord {

	protected int id;
	protected int accountId;
	protected Date date;
	protected String description;
	protected int currencyId;
	protected double amountPaid;
	protected double exchangeRate;
	protected double amount;
	protected int paymentMethodId;
	protected int categoryId;

	public int getId() {
		return id;
	}

	public int getAccountId() {
		return accountId;
	}

	public Date getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public int getCurrencyId() {
		return currencyId;
	}

	public double getAmountPaid() {
		return amountPaid;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public double getAmount() {
		return amount;
	}

	public int getPaymentMethodId() {
		return paymentMethodId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * The cursor must be on a row with the expense_table columns. The Date text is parsed with the current
	 * date-format setting, as AddActivity stored it.
	 */
	public static ExpenseRecord getExpenseRecordByCursor(Cursor c) {
		ExpenseRecord record = new ExpenseRecord();
		record.id = c.getInt(c.getColumnIndexOrThrow("Id"));
		record.accountId = c.getInt(c.getColumnIndexOrThrow("AccountId"));
		record.description = c.getString(c.getColumnIndexOrThrow("Description"));
		record.currencyId = c.getInt(c.getColumnIndexOrThrow("PaymentCurrencyId"));
		record.amountPaid = c.getDouble(c.getColumnIndexOrThrow("AmountPaid"));
		// DBAdapter's export query has no ExchangeRate or Amount column; they then stay 0.
		int rateIndex = c.getColumnIndex("ExchangeRate");
		if(rateIndex != -1)
			record.exchangeRate = c.getDouble(rateIndex);
		int amountIndex = c.getColumnIndex("Amount");
		if(amountIndex != -1)
			record.amount = c.getDouble(amountIndex);
		record.paymentMethodId = c.getInt(c.getColumnIndexOrThrow("PaymentMethodId"));
		record.categoryId = c.getInt(c.getColumnIndexOrThrow("CategoryId"));

		String s = c.getString(c.getColumnIndexOrThrow("Date"));
		SimpleDateFormat dateFormat = null;
		if(UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
			dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		else
			dateFormat = new SimpleDateFormat("dd-MM-yyyy");

		// A date that does not parse leaves date null, as in ExchangeRate.
		try {
			record.date = dateFormat.parse(s);
		} catch (ParseException e) {}

		return record;
	}
}
