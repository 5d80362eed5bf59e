/*
 * Models a currency row and holds three static tables: currency codes, display labels and default
 * rates, all matched by index. getCurrencyIndex maps a code back to its index.
 * getExchangeRateByCursor reads the Id, currencyname, exchangerate and updatedDate columns. It
 * parses the date text with the pattern selected by UserSettings.defaultDateFormat at read time,
 * so stored dates only parse as intended while that setting matches the format they were written
 * in.
 */
package com.garranex.expensemanager.data;

import android.database.Cursor;

import com.garranex.expensemanager.common.UserSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExchangeRate {
	
	public final static String[] CURRENCIES = {
		"AED",
		"ARS",
		"AUD",
		"BRL",
		"CAD",
		"CHF",
		"CLP",
		"CNY",
		"COP",
		"DKK",
		"EGP",
		"EUR",
		"GBP",
		"HKD",
		"HUF",
		"IDR",
		"ILS",
		"INR",
		"JPY",
		"MXN",
		"MYR",
		"NOK",
		"NTD",
		"NZD",
		"PHP",
		"RUB",
		"SEK",
		"SGD",
		"THB",
		"USD",
		"VND",
		"ZAR"
	};
	
	/**
	 * Each label starts with the code at the same index, for example index 29 gives "USD, United
	 * States Dollar".
	 */
	public final static String[] CURRENCIES_DETAIL = {
		CURRENCIES[0] + ", UAE Dirham",
		CURRENCIES[1] + ", Argentina Pesos",
		CURRENCIES[2] + ", Australia Dollar",
		CURRENCIES[3] + ", Brazil Real",
		CURRENCIES[4] + ", Canada Dollar",
		CURRENCIES[5] + ", Switzerland Franc",
		CURRENCIES[6] + ", Chilean Peso",
		CURRENCIES[7] + ", China Yuan",
		CURRENCIES[8] + ", Colombian Peso",
		CURRENCIES[9] + ", Denmark Kroner",
		CURRENCIES[10] + ", Egypt Pounds",
		CURRENCIES[11] + ", European Union Euro",
		CURRENCIES[12] + ", United Kingdom Pound",
		CURRENCIES[13] + ", Hong Kong Dollar",
		CURRENCIES[14] + ", Hungary Forint",
		CURRENCIES[15] + ", Indonesia Rupiahs",
		CURRENCIES[16] + ", Israeli Shekel",
		CURRENCIES[17] + ", India Rupee",
		CURRENCIES[18] + ", Japan Yen",
		CURRENCIES[19] + ", Mexico New Peso",
		CURRENCIES[20] + ", Malaysia Ringgits",
		CURRENCIES[21] + ", Norway Kroner",
		CURRENCIES[22] + ", Taiwan Dollar",
		CURRENCIES[23] + ", New Zealand Dollar",
		CURRENCIES[24] + ", Philippines Pesos",
		CURRENCIES[25] + ", Russia Ruble",
		CURRENCIES[26] + ", Sweden Krona",
		CURRENCIES[27] + ", Singapore Dollar",
		CURRENCIES[28] + ", Thailand Baht",
		CURRENCIES[29] + ", United States Dollar",
		CURRENCIES[30] + ", Vietnam Dong",
		CURRENCIES[31] + ", South Africa Rand"
	};
	
	/**
	 * Matched to CURRENCIES by index, and the USD entry at index 29 is exactly 1. The array is not
	 * final, so its entries can be changed at run time.
	 */
	public static double[] defaultExchangeRates = {
		0.27227,
        0.20682,
        1.03405,
        0.46809,
        0.99880,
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
        0.00010,
        0.26211,
        0.01842,
        0.01212,
        0.07715,
        0.32911,
        0.17621,
        0.03442,
        0.82060,
        0.02450,
        0.03239,
        0.15017,
        0.81937,
        0.03255,
        1.00000,
        0.00005,
        0.11248
	};
	
	private int id;
	private String currency;
	private double exchangeRate;
	private Date updatedDate;
	/**
	 * Nothing in this class reads this field; every instance starts with "USD".
	 */
	public String homeCurrency = "USD";
	
	public static int getCurrencyIndex(String str) {
		// The search is an exact, case-sensitive match: "EUR" gives 11, while "eur" or null give
		// -1.
		int index = -1;
		for(int x = 0; x < CURRENCIES.length; x++) {
			if(CURRENCIES[x].equals(str)) {
				index = x;
				break;
			}
		}
		
		return index;
	}
	
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
	
	public Date getUpdatedDate() {
		return updatedDate;
	}

	@Override
	public String toString() {
		return currency;
	}

	/** Currency name */
	public void setCurrency(String Currency) {
		this.currency = Currency;
	}

	/** Currency name */
	public String getCurrency() {
		return currency;
	}

	/** Exchange Rate */
	public void setExchangeRate(double ExchangeRate) {
		this.exchangeRate = ExchangeRate;
	}

	/** Exchange Rate */
	public double getExchangeRate() {
		return exchangeRate;
	}

	/** ID */
	public void setId(int Id) {
		this.id = Id;
	}

	/** ID */
	public int getId() {
		return id;
	}
	
	public static ExchangeRate getExchangeRateByCursor(Cursor c) {
		ExchangeRate exchangeRate = new ExchangeRate();
        exchangeRate.setId(c.getInt(c.getColumnIndexOrThrow("Id")));
        exchangeRate.setCurrency(c.getString(c.getColumnIndexOrThrow("currencyname")));
        exchangeRate.setExchangeRate(c.getDouble
        		(c.getColumnIndexOrThrow("exchangerate")));
        
        String s = c.getString(c.getColumnIndexOrThrow("updatedDate"));
		
		SimpleDateFormat dateFormat = null;
		
		// Only the exact value "MM-DD-YYYY" selects month-first, so "03-04-2012" becomes March 4
		// under it and April 3 otherwise. SimpleDateFormat is lenient by default, so "13-01-2012"
		// read month-first rolls over to January 2013.
		if(UserSettings.defaultDateFormat.equals(UserSettings.DATE_FORMATS[0]))
			dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		else
			dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		
		// A ParseException is ignored, which leaves updatedDate null on the returned object.
		try {
			exchangeRate.setUpdatedDate(dateFormat.parse(s));
		} catch (ParseException e) {}
		
		return exchangeRate;
	}

}
