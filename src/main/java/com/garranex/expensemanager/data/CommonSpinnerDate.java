/*
 * Shared base for Account and Category that holds a monthly budget and an icon index; each
 * subclass maps an icon index to its own drawable table through getIconResourcesId.
 */
package com.garranex.expensemanager.data;

public abstract class CommonSpinnerDate {
	
	protected double monthlyBudget; 
	protected int iconId; 
	
	public abstract int getIconResourcesId(int id);
	
	public double getMonthlyBudget() {
		return monthlyBudget;
	}
	
	public void setMonthlyBudget(double monthlyBudget) {
		this.monthlyBudget = monthlyBudget;
	}
	
	public int getIconId () {
		return iconId;
	}
	
	public void setIconId(int id) {
		iconId = id;
	}
}
