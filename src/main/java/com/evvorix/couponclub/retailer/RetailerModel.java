/*
 * Plain data holder for one retailer, as read from the API and table.
 */
package com.evvorix.couponclub.retailer;

public class RetailerModel {
    public String id;
    public String name;
    public String imageUrl;
    public int nrCoupons;
}
