/*
 * Part of the API stand-in (see ApiServer): the coupon steps: barcode, question and review.
 * Step 1, PUT coupon/{id}/barcode, checks the scanned code against the coupon's barcodes (seed key
 * "barcodes" of a coupon) and moves the caller's state to barcodeScanned; a wrong code is HTTP 412.
 * Steps 3 and 4 are open once the receipt is approved: the app first reserves the step
 * (POST .../reserve), then reads the question (seed key "question" of a coupon: its text and
 * answers) and sends an answer, or sends its review; the answer or review marks the step done and
 * adds the step's amount to claimedAmount (through CouponApi), and ends the reservation. Leaving
 * without finishing releases it (DELETE .../reserve).
 * A step that the caller's user state does not open answers 409, the server's "your user state is
 * out of date", after which the app syncs its states anew.
 */
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StepApi {

    static final String NOT_FOUND = "Not found";
    static final String ACCESS_DENIED = "Access denied";
    static final String INVALID_REVIEW = "InvalidReview";
    static final String QUESTION = "question";
    static final String REVIEW = "review";

    /** A review the app sent. */
    public static class Review {
        public final int rating;
        public final String text;

        Review(int rating, String text) {
            this.rating = rating;
            this.text = text;
        }
    }

    private final ApiServer server;
    /** Reservations held: userName, couponId and step, joined by "|". */
    private final Set<String> mReservations = new HashSet<>();
    /** The answer id each user chose, and each user's review, by userName|couponId. */
    private final Map<String, String> mAnswers = new HashMap<>();
    private final Map<String, Review> mReviews = new HashMap<>();

    public StepApi(ApiServer server) {
        this.server = server;
        server.route("PUT", "/coupon/([^/]+)/barcode", this::barcode);
        server.route("POST", "/coupon/([^/]+)/(question|review)/reserve", this::reserve);
        server.route("DELETE", "/coupon/([^/]+)/(question|review)/reserve", this::release);
        server.route("GET", "/coupon/([^/]+)/question", this::getQuestion);
        server.route("PUT", "/coupon/([^/]+)/question", this::answer);
        server.route("PUT", "/coupon/([^/]+)/review", this::review);
    }

    // Methods for tests

    public synchronized boolean isReserved(String userName, String couponId, String step) {
        return mReservations.contains(key(userName, couponId, step));
    }

    public synchronized String answerOf(String userName, String couponId) {
        return mAnswers.get(key(userName, couponId));
    }

    public synchronized Review reviewOf(String userName, String couponId) {
        return mReviews.get(key(userName, couponId));
    }

    // Step 1

    private synchronized ApiServer.Reply barcode(ApiServer.Call call) {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        CouponApi.Coupon coupon = server.coupons.coupon(call.group(1));
        if (coupon == null)
            return ApiServer.Reply.error(404, NOT_FOUND);
        String barcode = call.param("barcode");
        if (barcode == null || barcode.isEmpty())
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        CouponApi.UserState userState = server.coupons.userState(userName, coupon.id);
        // Scanning again is harmless until the receipt is sent; after that the app's view is stale.
        if (userState != null && !"unclaimed".equals(userState.state) && !"barcodeScanned".equals(userState.state))
            return ApiServer.Reply.error(409, ACCESS_DENIED);
        if ("ended".equals(coupon.state()))
            return ApiServer.Reply.error(403, ACCESS_DENIED);
        if (!coupon.barcodes.contains(barcode.trim()))
            return ApiServer.Reply.error(412, "Wrong barcode");
        if (userState == null || !"barcodeScanned".equals(userState.state))
            server.coupons.setState(userName, coupon.id, "barcodeScanned", null);
        return ApiServer.Reply.ok(new JSONObject());
    }

    // Steps 3 and 4: reservations

    private synchronized ApiServer.Reply reserve(ApiServer.Call call) {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        CouponApi.Coupon coupon = server.coupons.coupon(call.group(1));
        if (coupon == null)
            return ApiServer.Reply.error(404, NOT_FOUND);
        String step = call.group(2);
        if (!isOpen(server.coupons.userState(userName, coupon.id), step))
            return ApiServer.Reply.error(409, ACCESS_DENIED);
        mReservations.add(key(userName, coupon.id, step));
        return ApiServer.Reply.ok(new JSONObject());
    }

    private synchronized ApiServer.Reply release(ApiServer.Call call) {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        if (!mReservations.remove(key(userName, call.group(1), call.group(2))))
            return ApiServer.Reply.error(404, NOT_FOUND);
        return ApiServer.Reply.ok(new JSONObject());
    }

    // Step 3

    private synchronized ApiServer.Reply getQuestion(ApiServer.Call call) throws JSONException {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        CouponApi.Coupon coupon = server.coupons.coupon(call.group(1));
        if (coupon == null || coupon.question == null)
            return ApiServer.Reply.error(404, NOT_FOUND);
        if (!mReservations.contains(key(userName, coupon.id, QUESTION)))
            return ApiServer.Reply.error(403, ACCESS_DENIED);
        return ApiServer.Reply.ok(new JSONObject().put("question", coupon.question));
    }

    private synchronized ApiServer.Reply answer(ApiServer.Call call) throws JSONException {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        CouponApi.Coupon coupon = server.coupons.coupon(call.group(1));
        if (coupon == null || coupon.question == null)
            return ApiServer.Reply.error(404, NOT_FOUND);
        String answerId = call.param("answerId");
        if (!isAnswer(coupon.question, answerId))
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        if (!isOpen(server.coupons.userState(userName, coupon.id), QUESTION))
            return ApiServer.Reply.error(409, ACCESS_DENIED);
        if (!mReservations.remove(key(userName, coupon.id, QUESTION)))
            return ApiServer.Reply.error(403, ACCESS_DENIED);
        mAnswers.put(key(userName, coupon.id), answerId);
        server.coupons.stepDone(userName, coupon.id, QUESTION);
        return ApiServer.Reply.ok(new JSONObject());
    }

    // Step 4

    private synchronized ApiServer.Reply review(ApiServer.Call call) {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        CouponApi.Coupon coupon = server.coupons.coupon(call.group(1));
        if (coupon == null)
            return ApiServer.Reply.error(404, NOT_FOUND);
        int rating;
        try {
            rating = Integer.parseInt(call.param("rating"));
        } catch (NumberFormatException e) {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        String text = call.param("review") == null ? "" : call.param("review").trim();
        if (rating < 1 || rating > 5 || text.length() < 10 || text.length() > 250)
            return ApiServer.Reply.error(412, INVALID_REVIEW);
        if (!isOpen(server.coupons.userState(userName, coupon.id), REVIEW))
            return ApiServer.Reply.error(409, ACCESS_DENIED);
        if (!mReservations.remove(key(userName, coupon.id, REVIEW)))
            return ApiServer.Reply.error(403, ACCESS_DENIED);
        mReviews.put(key(userName, coupon.id), new Review(rating, text));
        server.coupons.stepDone(userName, coupon.id, REVIEW);
        return ApiServer.Reply.ok(new JSONObject());
    }

    /** The question and the review open once the receipt is approved, each until it is done. */
    private static boolean isOpen(CouponApi.UserState userState, String step) {
        if (userState == null || !"receiptApproved".equals(userState.state))
            return false;
        return QUESTION.equals(step) ? !userState.questionDone : !userState.reviewDone;
    }

    private static boolean isAnswer(JSONObject question, String answerId) throws JSONException {
        JSONArray answers = question.optJSONArray("answers");
        for (int i = 0; answerId != null && answers != null && i < answers.length(); i++)
            if (answerId.equals(answers.getJSONObject(i).optString("id")))
                return true;
        return false;
    }

    private static String key(String... parts) {
        return String.join("|", parts).toLowerCase();
    }
}
