/*
 * Holds a pocket's balance, unclaimed balance and cashback flag as parsed by PocketController.
 */
package com.evvorix.couponclub.pocket;

public class PocketModel {

    public int balance;
    public int unclaimedBalance;
    public boolean canCashback;

}
