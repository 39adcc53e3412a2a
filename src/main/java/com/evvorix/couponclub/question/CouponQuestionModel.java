package com.evvorix.couponclub.question;

import java.util.ArrayList;

/**
 * The question of a coupon's third step with the answers to choose from, as CouponController
 * parses it from GET coupon/{id}/question.
 */
public class CouponQuestionModel {
    public String question;
    /**
     * One button each, in this order. An empty list gives no buttons.
     */
    public ArrayList<CouponQuestionAnswerModel> answers;

    public CouponQuestionModel() {
    }
}
