/*
 * Stand-in for the app store's billing service, written for this project. No store is reached:
 * every purchase answers unpaid, so the app stays the free edition. Only a test sets paid.
 */
package store.billing;

public class BillingStandIn {

	/** What the store answers for a purchase. Only tests set it to true. */
	public static boolean paid = false;

	/** Asks the store to buy productId and returns whether it is paid. */
	public static boolean purchase(String productId) {
		return paid;
	}
}
