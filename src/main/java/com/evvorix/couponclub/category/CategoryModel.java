/*
 * Holds one category's id, name and coupon count, as parsed from the category list reply.
 */
package com.evvorix.couponclub.category;

public class CategoryModel {
    public String id;
    public String name;
    public int nrCoupons;
}
