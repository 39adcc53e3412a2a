/*
 * Holds one payout's amount, state, IBAN and payment date. The state string takes one of the
 * values in State.
 */
package com.evvorix.couponclub.payout;

public class PaymentModel
{
    public int amount;
    public String state;
    public String IBAN;
    public long paymentDate;

    public class State
    {
        public static final String TO_BE_PAID = "toBePaid";
        public static final String PAID = "paid";
    }
}
