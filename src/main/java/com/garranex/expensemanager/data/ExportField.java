/*
 * Extends an expense record with the account, category, payment currency and payment method names
 * used for export. getExportFieldByCursor builds the base record with getExpenseRecordByCursor,
 * copies it through the copy constructor, then reads the four names from the same cursor row. The
 * query behind that cursor must therefore return both the record columns and the Account,
 * Category, PaymentCurrency and PaymentMethod columns.
 */
package com.garranex.expensemanager.data;

import android.database.Cursor;

public class ExportField extends ExpenseRecord {

        /**
         * These stay null until the setters run, for example when an object is built with the
         * no-argument constructor.
         */
        protected String account;
        protected String category;
        protected String paymentCurrency;
        protected String paymentMethod;
        
        public ExportField(){}
        
        /**
         * Copies only the eight listed fields; any other field keeps the default from super().
         */
        public ExportField(ExpenseRecord record){
                super();
                this.id = record.id;
                this.categoryId = record.categoryId;
                this.date = record.date;
                this.description = record.description;
                this.accountId = record.accountId;
                this.currencyId = record.currencyId;
                this.amountPaid = record.amountPaid;
                this.paymentMethodId = record.paymentMethodId;
        }
        
        /**
         * Reads the row the cursor is on, so the caller must position it first; a missing column
         * throws IllegalArgumentException.
         */
        public static ExportField getExportFieldByCursor(Cursor c) {
        	ExpenseRecord record = getExpenseRecordByCursor(c);
        	ExportField exportField = new ExportField(record);
        	exportField.setAccount(c.getString(c.getColumnIndexOrThrow("Account")));
        	exportField.setCategory(c.getString(c.getColumnIndexOrThrow("Category")));
        	exportField.setPaymentCurrency(c.getString(c.getColumnIndexOrThrow("PaymentCurrency")));
        	exportField.setPaymentMethod(c.getString(c.getColumnIndexOrThrow("PaymentMethod")));
        	return exportField;
        }

        // Getters
        public String getAccount() {
			return account;
		}

		public String getCategory() {
			return category;
		}

		public String getPaymentCurrency() {
			return paymentCurrency;
		}

		public String getPaymentMethod() {
			return paymentMethod;
		}

		// Setters
        public void setAccount(String account) {
			this.account = account;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public void setPaymentCurrency(String paymentCurrency) {
			this.paymentCurrency = paymentCurrency;
		}

		public void setPaymentMethod(String paymentMethod) {
			this.paymentMethod = paymentMethod;
		}
}
