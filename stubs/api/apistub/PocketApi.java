/*
 * Part of the API stand-in (see ApiServer): the pocket, the payout and the payments.
 * The pocket is worked out from the caller's coupon user states (see CouponApi): the balance is
 * the claimed amount of the coupons whose receipt is approved and that are not paid out yet, the
 * unclaimed balance what the coupons in the pocket can still bring in, and a payout is possible
 * from a threshold on. A payout checks the password hash, creates a payment to be paid on the
 * user's IBAN and moves the paid coupons to queuedForPayment. Paying a payment out (toBePaid to
 * paid) is the back office's work, outside the app: the seed can hold payments in either state.
 * Seed keys: "payoutSettings" ({"threshold": cents, "paymentDays": days until the expected
 * payment date}) and "payments" ([{"userName", "state", "amount" (cents), "IBAN",
 * "paymentDays" (days from the start of the stand-in, negative for the past), "couponIds"}]).
 */
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PocketApi {

    static final long DAY = 24 * 60 * 60;
    /** The states of a coupon in the pocket: started and not yet paid out. */
    static final List<String> IN_POCKET = Arrays.asList("barcodeScanned", "receiptScanned", "receiptApproved", "receiptUnapproved");
    /** The states in which a coupon can still be taken out of the pocket. */
    static final List<String> REMOVABLE = Arrays.asList("barcodeScanned", "receiptUnapproved");

    public static class Payment {
        public String userName;
        public String state;
        public int amount;
        public String IBAN;
        public long paymentDate;
        public List<String> couponIds = new ArrayList<>();

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("state", state).put("amount", amount).put("IBAN", IBAN).put("paymentDate", paymentDate);
        }
    }

    private final ApiServer server;
    private final List<Payment> mPayments = new ArrayList<>();
    private final int mThreshold;
    private final int mPaymentDays;

    public PocketApi(ApiServer server) {
        this.server = server;
        JSONObject settings = server.seed.optJSONObject("payoutSettings");
        mThreshold = settings == null ? 500 : settings.optInt("threshold", 500);
        mPaymentDays = settings == null ? 5 : settings.optInt("paymentDays", 5);
        try {
            load(server.seed);
        } catch (JSONException e) {
            throw new IllegalArgumentException("seed: payments", e);
        }

        server.route("GET", "/pocket", this::getPocket);
        server.route("POST", "/pocket/pay", this::pay);
        server.route("GET", "/payment", this::getPayments);
        server.route("DELETE", "/coupon/([^/]+)", this::removeCoupon);
    }

    private void load(JSONObject seed) throws JSONException {
        long start = System.currentTimeMillis() / 1000;
        JSONArray payments = seed.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject item = payments.getJSONObject(i);
            Payment payment = new Payment();
            payment.userName = item.getString("userName");
            payment.state = item.getString("state");
            payment.amount = item.getInt("amount");
            payment.IBAN = item.getString("IBAN");
            payment.paymentDate = start + item.getInt("paymentDays") * DAY;
            JSONArray couponIds = item.optJSONArray("couponIds");
            for (int j = 0; couponIds != null && j < couponIds.length(); j++)
                payment.couponIds.add(couponIds.getString(j));
            mPayments.add(payment);
        }
    }

    // Rules

    /** The claimed amounts of the coupons whose receipt is approved and that are not paid out. */
    public synchronized int balance(String userName) {
        int balance = 0;
        for (CouponApi.UserState userState : server.coupons.userStates(userName))
            if ("receiptApproved".equals(userState.state))
                balance += userState.claimedAmount;
        return balance;
    }

    /** What the coupons in the pocket can still bring in; an ended coupon brings in nothing more. */
    public synchronized int unclaimedBalance(String userName) {
        int unclaimed = 0;
        for (CouponApi.UserState userState : server.coupons.userStates(userName)) {
            CouponApi.Coupon coupon = server.coupons.coupon(userState.couponId);
            if (IN_POCKET.contains(userState.state) && !"ended".equals(coupon.state()))
                unclaimed += Math.max(0, coupon.totalAmount() - userState.claimedAmount);
        }
        return unclaimed;
    }

    public synchronized boolean canCashback(String userName) {
        return balance(userName) >= mThreshold;
    }

    public synchronized List<Payment> payments(String userName) {
        List<Payment> result = new ArrayList<>();
        for (Payment payment : mPayments)
            if (payment.userName.equalsIgnoreCase(userName))
                result.add(payment);
        return result;
    }

    private JSONObject pocket(String userName) throws JSONException {
        return new JSONObject().put("balance", balance(userName)).put("unclaimedBalance", unclaimedBalance(userName))
                .put("canCashback", canCashback(userName));
    }

    // Endpoints

    private synchronized ApiServer.Reply getPocket(ApiServer.Call call) throws JSONException {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        return ApiServer.Reply.ok(new JSONObject().put("pocket", pocket(userName)));
    }

    private synchronized ApiServer.Reply pay(ApiServer.Call call) throws JSONException {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        if (!server.accounts.passwordHashMatches(userName, call.param("passwordHash")))
            return ApiServer.Reply.error(400, "Invalid Password");
        if (!canCashback(userName))
            return ApiServer.Reply.error(409, "Balance below the payout threshold");

        Payment payment = new Payment();
        payment.userName = userName;
        payment.state = "toBePaid";
        payment.amount = balance(userName);
        payment.IBAN = server.accounts.ibanOf(userName);
        payment.paymentDate = System.currentTimeMillis() / 1000 + mPaymentDays * DAY;
        for (CouponApi.UserState userState : server.coupons.userStates(userName)) {
            if ("receiptApproved".equals(userState.state)) {
                server.coupons.setState(userName, userState.couponId, "queuedForPayment", null);
                payment.couponIds.add(userState.couponId);
            }
        }
        mPayments.add(payment);
        ApiServer.log("payout of " + payment.amount + " cents to " + payment.IBAN + " for " + userName + ", coupons " + payment.couponIds);

        return ApiServer.Reply.ok(new JSONObject().put("pocket", pocket(userName)).put("expectedPaymentDate", payment.paymentDate));
    }

    private synchronized ApiServer.Reply getPayments(ApiServer.Call call) throws JSONException {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        // Newest first
        List<Payment> payments = payments(userName);
        payments.sort((a, b) -> Long.compare(b.paymentDate, a.paymentDate));
        JSONArray result = new JSONArray();
        for (Payment payment : payments)
            result.put(payment.toJson());
        return ApiServer.Reply.ok(new JSONObject().put("payments", result));
    }

    /** Takes a coupon out of the caller's pocket, as long as no money is earned or awaited with it. */
    private synchronized ApiServer.Reply removeCoupon(ApiServer.Call call) {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        CouponApi.UserState userState = server.coupons.userState(userName, call.group(1));
        if (userState == null)
            return ApiServer.Reply.error(404, "Not found");
        // The app's view of the state is out of date: 409 makes it fetch all states again.
        if (!REMOVABLE.contains(userState.state))
            return ApiServer.Reply.error(409, "Coupon can not be removed in state " + userState.state);
        server.coupons.removeUserState(userName, userState.couponId);
        return ApiServer.Reply.envelope(200, "OK", null);
    }
}
