/*
 * Records one user's status for one coupon: its state, using the State strings, the amount
 * claimed, any unapproved reason, and flags for the notification, review and question steps.
 */
package com.evvorix.couponclub.coupon;

public class CouponUserState {
    public String couponId;
    public String state;
    public int claimedAmount;
    public String unapprovedReason;
    public boolean showNotification;
    public boolean reviewDone;
    public boolean questionDone;

    public class State {
        public static final String UNCLAIMED = "unclaimed";
        public static final String PAID = "paid";
        public static final String QUEUED_FOR_PAYMENT = "queuedForPayment";
        public static final String RECEIPT_SCANNED = "receiptScanned";
        public static final String RECEIPT_APPROVED = "receiptApproved";
        public static final String RECEIPT_UNAPPROVED = "receiptUnapproved";
        public static final String BARCODE_SCANNED = "barcodeScanned";
        public static final String ENDED = "ended";
    }
}
