/*
 * Lets CouponUnion ask a wrapped model for its type before casting it.
 */
package com.evvorix.couponclub.coupon;

public interface CouponUnionInterface {
    public int getType();
}
