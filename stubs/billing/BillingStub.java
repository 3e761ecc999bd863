// Stand-in for the store's billing service, which can't be had here. It answers unpaid: purchase
// gives null. Only a test's own call to answerPaid makes it hand back a purchase id.
package billing;

public final class BillingStub {
    private static String paidPurchaseId = null;

    private BillingStub() {
    }

    /** Asks to buy productId; returns the purchase id, or null when the purchase is not paid. */
    public static String purchase(String productId) {
        return paidPurchaseId;
    }

    /** For tests only: later purchases answer paid with this id (null answers unpaid again). */
    public static void answerPaid(String purchaseId) {
        paidPurchaseId = purchaseId;
    }
}
