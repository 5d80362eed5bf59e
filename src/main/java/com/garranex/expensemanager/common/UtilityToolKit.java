package com.garranex.expensemanager.common;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.Payment;

/**
 * Static helpers that open a DBAdapter, read a cursor and close both before returning.
 */
public class UtilityToolKit {

	public static final int BKCOLOR_SELECTED_ROW = Color.argb(255, 0, 0, 255);
	public static final int BKCOLOR_EVEN_ROW = Color.argb(0, 0, 0, 0);
	public static final int BKCOLOR_ODD_ROW = Color.argb(0, 0, 0, 0);

	public static void updateListItemBkGround(View v, int position) {
		if (position % 2 == 0)
			v.setBackgroundColor(BKCOLOR_ODD_ROW);
		else
			v.setBackgroundColor(BKCOLOR_EVEN_ROW);
	}

	/**
	 * Get Account by ID
	 * 
	 * @param a
	 * @param id
	 * @return Account
	 */
	public static Account getAccountById(Activity a, int id) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getAccountById(id);
		// The cursor is managed only while it is read, and stopManagingCursor comes before close.
		// That way the activity no longer holds a cursor that has already been closed.
		a.startManagingCursor(cCursor);
		// Assumes a row with this id exists, because the result of moveToFirst is not checked.
		cCursor.moveToFirst();
		Account ac = Account.getAccountByCursor(cCursor);
		a.stopManagingCursor(cCursor);
		cCursor.close();
		dbAdapter.close();
		return ac;
	}

	/**
	 * Get Payment Method by ID
	 * 
	 * @param a
	 * @param id
	 * @return Payment
	 */
	public static Payment getPaymentMethodById(Activity a, int id) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getPaymentById(id);
		a.startManagingCursor(cCursor);
		cCursor.moveToFirst();
		Payment p = Payment.getPaymentByCursor(cCursor);
		a.stopManagingCursor(cCursor);
		cCursor.close();
		dbAdapter.close();
		return p;
	}

	/**
	 * Get Exchange Rate by ID
	 * 
	 * @param a
	 * @param id
	 * @return ExchangeRate
	 */
	public static ExchangeRate getExchangeRateById(Activity a, int id) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getExchangeRateById(id);
		a.startManagingCursor(cCursor);
		cCursor.moveToFirst();
		ExchangeRate er = ExchangeRate.getExchangeRateByCursor(cCursor);
		a.stopManagingCursor(cCursor);
		cCursor.close();
		dbAdapter.close();
		return er;
	}

	/**
	 * @param a
	 * @param id
	 * @return Category
	 */
	public static Category getCategoryById(Activity a, int id) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		// Create Cursor Object
		Cursor cCursor = dbAdapter.getCategoryById(id);
		// Start managing the Cursor
		a.startManagingCursor(cCursor);
		// Move to First Row in Cursor
		cCursor.moveToFirst();
		Category c = Category.getCategoryByCursor(cCursor);
		// Stop managing the Cursor
		a.stopManagingCursor(cCursor);
		// Close the Cursor
		cCursor.close();
		dbAdapter.close();
		return c;
	}

	/**
	 * Get all currency display names and values.
	 * 
	 * @param a
	 * @return ExchangeRate
	 */

	public static ExchangeRate[] getExchangeRateFromDatabase(Activity a) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getAllExchangeRates();
		// Start managing the Cursor
		a.startManagingCursor(cCursor);
		// Create Array for List
		ExchangeRate[] eArray = new ExchangeRate[cCursor.getCount()];
		// Move to First Row in Cursor
		cCursor.moveToFirst();
		// The loop condition only guards the empty case. The loop actually ends through isLast,
		// which fills exactly getCount() slots.
		for (int i = 0; cCursor.getCount() != 0; i++) {
			// Retrieve Data From Cursor
			eArray[i] = ExchangeRate.getExchangeRateByCursor(cCursor);
			if (cCursor.isLast()) {
				break;
			}
			cCursor.moveToNext();
		}
		// Stop managing the Cursor
		a.stopManagingCursor(cCursor);
		// Close the Cursor
		cCursor.close();
		dbAdapter.close();
		return eArray;
	}

	/**
	 * Get Payment Method List
	 * 
	 * @param a
	 * @return Payment
	 */
	public static Payment[] getPaymentMethodsFromDatabase(Activity a) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getAllPayments();
		a.startManagingCursor(cCursor);
		// Same row-copy pattern as getExchangeRateFromDatabase. Zero rows give an empty array.
		Payment[] pArray = new Payment[cCursor.getCount()];
		cCursor.moveToFirst();
		for (int i = 0; cCursor.getCount() != 0; i++) {
			pArray[i] = Payment.getPaymentByCursor(cCursor);
			if (cCursor.isLast()) {
				break;
			}
			cCursor.moveToNext();
		}
		a.stopManagingCursor(cCursor);
		cCursor.close();
		dbAdapter.close();
		return pArray;
	}

	/**
	 * Get Category List
	 * 
	 * @param a
	 * @return Category
	 */
	public static Category[] getCategoriesFromDatabase(Activity a) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getAllCategories();
		a.startManagingCursor(cCursor);
		// Same row-copy pattern. Zero rows give an empty array, so callers such as ExpenseAdapter
		// then find no icon.
		Category[] cArray = new Category[cCursor.getCount()];
		cCursor.moveToFirst();
		for (int i = 0; cCursor.getCount() != 0; i++) {
			cArray[i] = Category.getCategoryByCursor(cCursor);
			if (cCursor.isLast()) {
				break;
			}
			cCursor.moveToNext();
		}
		a.stopManagingCursor(cCursor);
		cCursor.close();
		dbAdapter.close();
		return cArray;
	}

	/**
	 * Get Accounts List
	 * 
	 * @param a
	 * @return Account
	 */
	public static Account[] getAccountsFromDatabase(Activity a) {
		DBAdapter dbAdapter = new DBAdapter(a);
		dbAdapter.open4read();
		Cursor cCursor = dbAdapter.getAllAccounts();
		a.startManagingCursor(cCursor);
		// Same row-copy pattern. Zero rows give an empty array.
		Account[] aArray = new Account[cCursor.getCount()];
		cCursor.moveToFirst();
		for (int i = 0; cCursor.getCount() != 0; i++) {
			// Retrieve Data From Cursor
			aArray[i] = Account.getAccountByCursor(cCursor);
			// Move to Next Row or Close Loop
			if (cCursor.isLast()) {
				break;
			}
			cCursor.moveToNext();
		}
		// Stop managing the Cursor
		a.stopManagingCursor(cCursor);
		// Close the Cursor
		cCursor.close();
		dbAdapter.close();
		return aArray;
	}

}
