package com.evvorix.couponclub.receipt;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

/**
 * A sent receipt kept for reuse: named after the coupon it was sent for, with its photos.
 */
public class ReceiptModel {
    /**
     * The coupon's name, from the couponName extra.
     */
    public String name;
    /**
     * The time the receipt was sent.
     */
    public Date created;
    public ArrayList<Uri> uriList;
}
