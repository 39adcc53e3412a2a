package com.evvorix.couponclub.question;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.GATrackedActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

/**
 * Step 3 of a coupon. Opened by CouponDetailFragment once the question is reserved for the user,
 * with the "couponId" extra: shows the question with one button an answer. A chosen answer is sent
 * and, once accepted, the screen finishes with RESULT_OK. Leaving without an answer releases the
 * reservation.
 */
public class QuestionActivity extends GATrackedActivity {

    protected static final String TAG = "QuestionActivity";

    protected CouponController mCouponController;

    protected ProgressBar mProgressBar;
    protected View mContentView;
    protected TextView mTitleTextView;
    protected TextView mQuestionTextView;
    protected LinearLayout mAnswersView;

    protected String mCouponId;
    protected CouponQuestionModel mQuestion;

    /**
     * Set only once the answer is accepted. onPause reads it to decide whether to release the
     * reservation.
     */
    protected boolean isCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The saved id comes first, then the intent extra.
        if (savedInstanceState != null && savedInstanceState.containsKey("couponId")) {
            mCouponId = savedInstanceState.getString("couponId");
        }
        else if (getIntent().hasExtra("couponId")) {
            mCouponId = getIntent().getStringExtra("couponId");
        }
        else {
            Log.e(TAG, "no couponId set");
            // finish() does not stop onCreate. The views below are still set up with mCouponId
            // null, and onResume and onPause check for that before using it.
            finish();
        }

        mProgressBar = (ProgressBar) findViewById(R.id.question_progressbar);
        mContentView = findViewById(R.id.question_content_view);
        mTitleTextView = (TextView) findViewById(R.id.question_title);
        mQuestionTextView = (TextView) findViewById(R.id.question_text);
        mAnswersView = (LinearLayout) findViewById(R.id.question_answers);

        mTitleTextView.setTypeface(FontUtil.LatoLight(this));
        mQuestionTextView.setTypeface(FontUtil.Lato(this));
        // Hidden until showQuestion fills it, so no empty question shows. INVISIBLE keeps its
        // space in the layout.
        mContentView.setVisibility(View.INVISIBLE);

        mCouponController = new CouponController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.createGAScreenView(this, "coupon_detail_question");

        // onPause cancels a question request still under way, so it is asked again until it has
        // arrived.
        if (mQuestion == null && mCouponId != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mCouponController.getQuestion(mCouponId, new QuestionListener());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCouponController.stop();

        // The reservation is released when the screen is left without an accepted answer. A pause
        // that only interrupts the screen (another app, rotation) keeps it.
        if (!isCompleted && isFinishing() && mCouponId != null) {
            mCouponController.deleteQuestionReservation(mCouponId, new DeleteReservationListener());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("couponId", mCouponId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One button an answer, in the order the server gives them.
     */
    protected void showQuestion() {
        mQuestionTextView.setText(mQuestion.question);
        // Cleared first so that a second call does not add the buttons twice.
        mAnswersView.removeAllViews();
        for (final CouponQuestionAnswerModel answer : mQuestion.answers) {
            // Inflated against the parent for its layout params, but not attached. addView below
            // attaches it.
            Button button = (Button) LayoutInflater.from(this).inflate(R.layout.question_answer_item, mAnswersView, false);
            button.setText(answer.answer);
            button.setTypeface(FontUtil.Lato(this));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendAnswer(answer);
                }
            });
            mAnswersView.addView(button);
        }
        mContentView.setVisibility(View.VISIBLE);
    }

    protected void sendAnswer(CouponQuestionAnswerModel answer) {
        // Touch stays off until the answer has been refused, so it is sent only once.
        Utils.disableUserInteraction((ViewGroup) mContentView, true);
        mProgressBar.setVisibility(View.VISIBLE);
        mCouponController.addQuestionAnswer(mCouponId, answer.id, new AnswerListener());
    }

    /**
     * With finishOnOk, OK closes the screen. Without it, the user stays and can pick another
     * answer.
     */
    protected void showError(String errorString, final boolean finishOnOk) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                if (finishOnOk) {
                    finish();
                }
            }
        });
        dialog.setMessage(errorString);
        dialog.setTitle(getResources().getString(R.string.alerttitle));
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    protected class QuestionListener implements CouponController.GetQuestionListener {

        @Override
        public void onCompleted(CouponQuestionModel question) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mQuestion = question;
            showQuestion();
        }

        @Override
        public void onFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // Without a question there is nothing to answer: OK closes the screen.
            showError(errorString, true);
        }
    }

    protected class AnswerListener implements CouponController.QuestionAnswerListener {

        @Override
        public void onCompleted() {
            mProgressBar.setVisibility(View.INVISIBLE);
            // Set before finishing so that the onPause that follows keeps the answered question.
            isCompleted = true;

            // RESULT_OK tells the opener the step is done. Leaving by Back or Up keeps the default
            // RESULT_CANCELED.
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // Touch is turned back on so another answer can be picked, and the reservation is
            // kept.
            Utils.disableUserInteraction((ViewGroup) mContentView, false);
            showError(errorString, false);
        }
    }

    /**
     * The controller is stopped once the delete has answered either way. Nothing is shown, as the
     * screen is already finishing.
     */
    protected class DeleteReservationListener implements CouponController.DeleteQuestionReservationListener {

        @Override
        public void onCompleted() {
            mCouponController.stop();
        }

        @Override
        public void onFailed(String errorString) {
            mCouponController.stop();
        }
    }
}
