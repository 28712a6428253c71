/*
 * Stands in for the operator's SMS billing service. It sends nothing (no network, no messaging
 * API) and always answers unpaid. Only tests switch it to paid, through reflection on paidForTests;
 * nothing in the game does.
 */
package unnamed;

final class SmsBilling {
    /** When true, send() answers paid. Set only by tests, through reflection. */
    private static boolean paidForTests = false;

    private SmsBilling() {
    }

    /**
     * Sends the purchase request for tank3_sms record 5+savePhase, whose bytes 0 and 1 are passed
     * as b0 and b1. Returns true if the purchase was paid.
     */
    static boolean send(int savePhase, byte b0, byte b1) {
        System.out.println("SmsBilling stand-in: purchase " + savePhase
                + (paidForTests ? " paid (test)" : " unpaid"));
        return paidForTests;
    }
}
