/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.garranex.expensemanager.data;

public class GeneralToolkits {
}
