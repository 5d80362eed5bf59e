/*
 * Models an expense category with a name, database id, monthly budget and icon index.
 * getCategoryByCursor builds one from the current cursor row. ExpenseAdapter matches an expense's
 * category id against getId, then turns getIconId into a drawable with getIconResourcesId. The
 * static tables give 20 default names with their icon indexes and 31 icon drawables.
 */
package com.garranex.expensemanager.data;

import android.database.Cursor;

import com.garranex.expensemanager.R;

/**
 * Expense categories with a budget and an icon index into sDefaultIconResourceIds.
 */
public class Category extends CommonSpinnerDate{
	
	public final static double sDefaultMonthlyBudget = 0;
	/**
	 * Parallel to sDefaultIconIds by index: "Laundry" at index 8 gets icon 3, which is
	 * R.drawable.c4, and "Others" at 19 gets icon 30, the last drawable.
	 */
	public final static String[] sDefaultCategories = { "Airfare", "Bus",
			"Car", "Entertainment", "Fax", "Fuel", "Groceries", "Hotel",
			"Laundry", "Meals", "Medical", "Mobile", "Newspaper", "Postage",
			"Repairs", "Taxi", "Telephone", "Tip", "Train", "Others" };

	public final static int[] sDefaultIconIds = 
		{ 0,6, 8, 12, 13, 14, 15, 16, 3, 18, 19, 20, 21, 23, 24, 26, 22, 27, 28, 30 };
	
	/**
	 * Has 31 drawables, so valid icon indexes run from 0 to 30.
	 */
	public final static int[] sDefaultIconResourceIds = 
		{R.drawable.c1,R.drawable.c2,R.drawable.c3,R.drawable.c4,R.drawable.c5,R.drawable.c6,R.drawable.c7,R.drawable.c8,R.drawable.c9,
		R.drawable.c10,R.drawable.c11,R.drawable.c12,R.drawable.c13,R.drawable.c14,R.drawable.c15,R.drawable.c16,R.drawable.c17,R.drawable.c18,
		R.drawable.c19,R.drawable.c20,R.drawable.c21,R.drawable.c22,R.drawable.c23,R.drawable.c24,R.drawable.c25,R.drawable.c26,R.drawable.c27,
		R.drawable.c28,R.drawable.c29,R.drawable.c30,R.drawable.c31};
	
	/**
	 * Holds one unnamed Category per icon index 0 to 30, matching sDefaultIconResourceIds one for
	 * one.
	 */
	public static final CommonSpinnerDate[] CategoryIconArray = {
		new Category(0), new Category(1), new Category(2), 
		new Category(3), new Category(4), new Category(5), 
		new Category(6), new Category(7), new Category(8), 
		new Category(9), new Category(10), new Category(11),
		new Category(12), new Category(13), new Category(14),
		new Category(15), new Category(16), new Category(17),
		new Category(18), new Category(19), new Category(20),
		new Category(21), new Category(22), new Category(23),
		new Category(24), new Category(25), new Category(26),
		new Category(27), new Category(28), new Category(29),
		new Category(30)
	};
	
	private String category;
	private int id;
	
	public Category() {}
	
	public Category(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public int getIconResourcesId(int id) {
		// Any index outside 0 to 30 throws ArrayIndexOutOfBoundsException; the id passed in is
		// used, not this object's own iconId.
		return sDefaultIconResourceIds[id];
	}
	
	@Override
	public String toString() {
		// The plain name is what views calling toString display.
		return category;
	}

	/** Category name */
	public void setCategory(String Category) {
		this.category = Category;
	}

	/** Category name */
	public String getCategory() {
		return category;
	}

	/** Category ID */
	public void setId(int Id) {
		this.id = Id;
	}

	/** Category ID */
	public int getId() {
		return id;
	}
	
	public static Category getCategoryByCursor(Cursor c) {
		Category category = new Category();
        // This id is what ExpenseAdapter compares with ExpenseRecord.getCategoryId when it looks
        // for a row's icon.
        category.setId(c.getInt(c.getColumnIndexOrThrow("Id")));
        category.setCategory(c.getString(c.getColumnIndexOrThrow("Category")));
        category.setMonthlyBudget(c.getDouble(c.getColumnIndexOrThrow("MonthlyBudget")));
        category.setIconId(c.getInt(c.getColumnIndexOrThrow("IconId")));
        return category;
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
