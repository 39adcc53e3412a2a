package com.evvorix.couponclub.question;

/**
 * One answer to a coupon question; its id is what PUT coupon/{id}/question sends.
 */
public class CouponQuestionAnswerModel {
    /**
     * Sent as the answer's id. The answer field holds the button text.
     */
    public String id;
    public String answer;

    public CouponQuestionAnswerModel() {
    }
}
