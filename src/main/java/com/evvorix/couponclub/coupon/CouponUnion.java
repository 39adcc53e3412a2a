package com.evvorix.couponclub.coupon;

/**
 * Wraps either a CouponModel or a GroupModel so both can share one list; getType() tells which
 * getter is allowed.
 */
public class CouponUnion<T extends CouponUnionInterface> {
    /**
     * Values that getType() returns; CouponModel uses PRODUCT.
     */
    public static final int PRODUCT = 0;
    public static final int GROUP = 1;

    private T mModel;

    public CouponUnion(T model) {
        mModel = model;
    }

    public int getType() {
        return mModel.getType();
    }

    // Returns mModel if it is of the type CouponModel, otherwise crash with a ClassCastException
    public CouponModel getCoupon(){
        return (CouponModel) mModel;
    }

    // Returns mModel if it is of the type GroupModel, otherwise crash with a ClassCastException
    public GroupModel getGroup() {
        return (GroupModel) mModel;
    }
}
