/*
 * Models an account with a name, database id, monthly budget and icon index. getAccountByCursor
 * fills one from the cursor's current row using the columns Id, Account, MonthlyBudget and IconId.
 * Icon indexes select entries in sDefaultIconResourceIds, and AccountIconArray holds one unnamed
 * Account for each of the 12 indexes.
 */
package com.garranex.expensemanager.data;

import android.database.Cursor;

import com.garranex.expensemanager.R;

/**
 * Account names with a budget and an icon index into sDefaultIconResourceIds.
 */
public class Account extends CommonSpinnerDate{
	// Default Accounts List
	public final static double sDefaultMonthlyBudget = 0;
	/**
	 * Parallel to sDefaultIconIds: "Family" at index 1 gets icon index 2, which maps to
	 * R.drawable.a3.
	 */
	public final static String[] sDefaultAccounts = { "Business", "Family",
		"Friends", "Home", "Kids", "Personal", "Spouse", "Work",
		"Miscellaneous" };
	public final static int[] sDefaultIconIds = {0, 2, 4, 5, 6, 8, 9, 10, 11};
	public final static int[] sDefaultIconResourceIds = 
		{R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4, R.drawable.a5, R.drawable.a6, 
		R.drawable.a7, R.drawable.a8, R.drawable.a9,
		R.drawable.a10, R.drawable.a11, R.drawable.a12};
	
	/**
	 * These entries carry only an icon index, so their toString returns null.
	 */
	public static final CommonSpinnerDate[] AccountIconArray = {
 		new Account(0), new Account(1), new Account(2), 
 		new Account(3), new Account(4), new Account(5), 
 		new Account(6), new Account(7), new Account(8), 
 		new Account(9), new Account(10), new Account(11)
 	};

	private String account;
	private int id;

	public Account() {}
	
	public Account(int iconId) {
		this.iconId = iconId;
	}
	
	@Override
	public int getIconResourcesId(int id) {
		// The id must be an icon index from 0 to 11; any other value throws
		// ArrayIndexOutOfBoundsException.
		return sDefaultIconResourceIds[id];
	}
	
	@Override
	public String toString() {
		return account;
	}

	// return Account
	public String getAccount() {
		return account;
	}

	public int getId() {
		return id;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setId(int Id) {
		this.id = Id;
	}
	

	public static Account getAccountByCursor(Cursor c) {
		Account account = new Account();
        // The cursor must already be on a row; a missing column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        account.setId(c.getInt(c.getColumnIndexOrThrow("Id")));
        account.setAccount(c.getString(c.getColumnIndexOrThrow("Account")));
        account.setMonthlyBudget(c.getDouble(c.getColumnIndexOrThrow("MonthlyBudget")));
        account.setIconId(c.getInt(c.getColumnIndexOrThrow("IconId")));
        return account;
	}
	
	@Override
	public void setMonthlyBudget(double monthlyBudget) {
		this.monthlyBudget = monthlyBudget;
	}

	@Override
	public double getMonthlyBudget() {
		return monthlyBudget;
	}
	
	@Override
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public int getIconId() {
		return iconId;
	}

}
