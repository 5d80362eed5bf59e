package com.garranex.expensemanager.data;

import android.database.Cursor;

import com.garranex.expensemanager.R;

/**
 * Payment methods with a budget and an icon index into sDefaultIconResourceIds.
 */
public class Payment extends CommonSpinnerDate{

	public final static double sDefaultMonthlyBudget = 0;
	public final static String[] sDefaultPaymentMethod = { "Cash", "Check",
		"Credit Card", "Debit Card", "Bank Transfer" };
	/**
	 * Parallel to sDefaultPaymentMethod by position. Every value must stay within 0..5, the
	 * drawable table's range.
	 */
	public final static int[] sDefaultIconIds = {0, 1, 2, 3, 4};
	public final static int[] sDefaultIconResourceIds =
		{R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6};

	/**
	 * One entry per drawable (6), used as icon choices. Here the int becomes the icon index, not
	 * the payment id.
	 */
	public static final CommonSpinnerDate[] PaymentIconArray = {
		new Payment(0), new Payment(1), new Payment(2),
		new Payment(3), new Payment(4), new Payment(5)
	};

	private String payment;
	private int id;

	public Payment() {}

	public Payment(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public int getIconResourcesId(int id) {
		// id must be 0..5, otherwise the array lookup throws.
		return sDefaultIconResourceIds[id];
	}

	@Override
	public String toString() {
		return payment;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public int getId() {
		return id;
	}

	public void setId(int Id) {
		this.id = Id;
	}

	/**
	 * The cursor must be on a row and must have the Id, Payment, MonthlyBudget and IconId columns.
	 */
	public static Payment getPaymentByCursor(Cursor c) {
		Payment payment = new Payment();
		payment.setId(c.getInt(c.getColumnIndexOrThrow("Id")));
		payment.setPayment(c.getString(c.getColumnIndexOrThrow("Payment")));
		payment.setMonthlyBudget(c.getDouble(c.getColumnIndexOrThrow("MonthlyBudget")));
		payment.setIconId(c.getInt(c.getColumnIndexOrThrow("IconId")));
		return payment;
	}
}
