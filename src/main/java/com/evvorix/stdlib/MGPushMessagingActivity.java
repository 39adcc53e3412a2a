/*
 * Handles a tap on a push notification by starting one follow-up screen. When the extras carry ilt
 * equal to couponDetail and a non-null il, il is passed as couponId to CouponDetailActivity; any
 * other push opens HomeActivity. Either screen starts in a new task that clears the existing one.
 */
package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.coupon.CouponDetailActivity;

public class MGPushMessagingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String internalLinkType = this.getIntent().getStringExtra("ilt");
        String internalLink = this.getIntent().getStringExtra("il");
        Intent intent;
        if(internalLinkType != null && internalLink != null && internalLinkType.equals("couponDetail")){
            intent = new Intent(this, CouponDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("couponId", internalLink);
            startActivity(intent);
        } else {
            intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
