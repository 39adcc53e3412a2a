/*
 * Part of the API stand-in (see ApiServer): the coupons, their user states, retailers and categories.
 * Lists are built from the seed with the server's rules: coupons of a group collapse into one group
 * card, filters and paging are applied, amounts are summed, and a coupon's state follows from its
 * days left and stock. User states move through the methods that the step, receipt and pocket
 * parts call; each change raises a revision counter that "coupon/userstate?from=" compares with.
 * The images are one plain solid placeholder, drawn here in a colour taken from the image's name.
 * Seed keys: "retailers", "categories", "couponGroups", "coupons", "userStates"
 * (see /work/coord/coupon-api.md for their shape).
 */
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class CouponApi {

    static final int NEW_DAYS = 14;
    static final int LAST_CHANCE_DAYS = 7;
    static final int LAST_CHANCE_STOCK = 10;
    static final int DEFAULT_LIMIT = 20;
    static final long DAY = 24 * 60 * 60;

    public static class Coupon {
        public String id;
        public String groupId;
        public String name;
        public String brandName;
        public String description;
        public String imageUrl;
        public String thumbUrl;
        public int receiptAmount;
        public int questionAmount;
        public int reviewAmount;
        public int stockPercentage;
        public long expirationDate;
        public int addedDaysAgo;
        public List<String> retailerIdList = new ArrayList<>();
        public List<String> categoryIdList = new ArrayList<>();
        public List<String> barcodes = new ArrayList<>();
        public JSONObject question;

        public String state() {
            long now = System.currentTimeMillis() / 1000;
            if (expirationDate < now || stockPercentage <= 0)
                return "ended";
            if (expirationDate - now <= LAST_CHANCE_DAYS * DAY || stockPercentage <= LAST_CHANCE_STOCK)
                return "lastChance";
            return "available";
        }

        public int totalAmount() {
            return receiptAmount + questionAmount + reviewAmount;
        }
    }

    public static class UserState {
        public final String userName;
        public final String couponId;
        public String state;
        public boolean questionDone;
        public boolean reviewDone;
        public int claimedAmount;
        public String unapprovedReason = "";
        public int revision;

        UserState(String userName, String couponId) {
            this.userName = userName;
            this.couponId = couponId;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("couponId", couponId).put("state", state)
                    .put("reviewDone", reviewDone).put("questionDone", questionDone)
                    .put("claimedAmount", claimedAmount).put("unapprovedReason", unapprovedReason);
        }
    }

    private static class Named {
        String id;
        String name;
        String imageUrl;
    }

    private final ApiServer mServer;
    private final Map<String, Named> mRetailers = new LinkedHashMap<>();
    private final Map<String, Named> mCategories = new LinkedHashMap<>();
    private final Map<String, Named> mGroups = new LinkedHashMap<>();
    private final Map<String, Coupon> mCoupons = new LinkedHashMap<>();
    private final List<UserState> mUserStates = new ArrayList<>();
    private final Map<String, Integer> mViews = new HashMap<>();
    /** The retailer and category choices each account sent. */
    public final Map<String, List<String>> chosenRetailers = new HashMap<>();
    public final Map<String, List<String>> chosenCategories = new HashMap<>();
    private int mRevision = 1;

    public CouponApi(ApiServer server) {
        mServer = server;
        try {
            load(server.seed);
        } catch (JSONException e) {
            throw new IllegalArgumentException("seed: coupons", e);
        }
        server.route("GET", "/coupon", this::getCoupons);
        server.route("GET", "/coupon/userstate", this::getUserStates);
        server.route("GET", "/coupon/([^/]+)", this::getCoupon);
        server.route("POST", "/coupon/([^/]+)/viewed", this::viewed);
        server.route("GET", "/retailer", this::getRetailers);
        server.route("POST", "/retailer", this::postRetailers);
        server.route("GET", "/category", this::getCategories);
        server.route("POST", "/category", this::postCategories);
        server.route("GET", "/image/([A-Za-z0-9_\\-]+)\\.png", this::image);
    }

    private void load(JSONObject seed) throws JSONException {
        loadNamed(seed.optJSONArray("retailers"), mRetailers);
        loadNamed(seed.optJSONArray("categories"), mCategories);
        loadNamed(seed.optJSONArray("couponGroups"), mGroups);
        long now = System.currentTimeMillis() / 1000;
        JSONArray coupons = seed.optJSONArray("coupons");
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            JSONObject item = coupons.getJSONObject(i);
            Coupon coupon = new Coupon();
            coupon.id = item.getString("id");
            coupon.groupId = item.optString("groupId", null);
            coupon.name = item.getString("name");
            coupon.brandName = item.optString("brandName", "");
            coupon.description = item.optString("description", "");
            coupon.imageUrl = item.getString("imageUrl");
            coupon.thumbUrl = item.optString("thumbUrl", coupon.imageUrl);
            coupon.receiptAmount = item.getInt("receiptAmount");
            coupon.questionAmount = item.getInt("questionAmount");
            coupon.reviewAmount = item.getInt("reviewAmount");
            coupon.stockPercentage = item.getInt("stockPercentage");
            coupon.expirationDate = now + item.getInt("daysLeft") * DAY;
            coupon.addedDaysAgo = item.optInt("addedDaysAgo", 365);
            addAll(item.optJSONArray("retailerIdList"), coupon.retailerIdList);
            addAll(item.optJSONArray("categoryIdList"), coupon.categoryIdList);
            addAll(item.optJSONArray("barcodes"), coupon.barcodes);
            coupon.question = item.optJSONObject("question");
            mCoupons.put(coupon.id, coupon);
        }
        JSONArray states = seed.optJSONArray("userStates");
        for (int i = 0; states != null && i < states.length(); i++) {
            JSONObject item = states.getJSONObject(i);
            Coupon coupon = mCoupons.get(item.getString("couponId"));
            UserState userState = new UserState(item.getString("userName"), coupon.id);
            userState.state = item.getString("state");
            userState.questionDone = item.optBoolean("questionDone");
            userState.reviewDone = item.optBoolean("reviewDone");
            userState.unapprovedReason = item.optString("unapprovedReason", "");
            int claimed = 0;
            if (isApproved(userState.state))
                claimed += coupon.receiptAmount;
            if (userState.questionDone)
                claimed += coupon.questionAmount;
            if (userState.reviewDone)
                claimed += coupon.reviewAmount;
            userState.claimedAmount = item.optInt("claimedAmount", claimed);
            userState.revision = mRevision;
            mUserStates.add(userState);
        }
    }

    private static void loadNamed(JSONArray array, Map<String, Named> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Named named = new Named();
            named.id = item.getString("id");
            named.name = item.getString("name");
            named.imageUrl = item.optString("imageUrl", "");
            into.put(named.id, named);
        }
    }

    private static void addAll(JSONArray array, List<String> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++)
            into.add(array.getString(i));
    }

    private static boolean isApproved(String state) {
        return "receiptApproved".equals(state) || "queuedForPayment".equals(state) || "paid".equals(state);
    }

    // Methods for the other parts of the stand-in

    public synchronized Coupon coupon(String couponId) {
        return mCoupons.get(couponId);
    }

    public synchronized UserState userState(String userName, String couponId) {
        for (UserState userState : mUserStates)
            if (userState.userName.equalsIgnoreCase(userName) && userState.couponId.equals(couponId))
                return userState;
        return null;
    }

    public synchronized List<UserState> userStates(String userName) {
        List<UserState> result = new ArrayList<>();
        for (UserState userState : mUserStates)
            if (userState.userName.equalsIgnoreCase(userName))
                result.add(userState);
        return result;
    }

    public synchronized UserState setState(String userName, String couponId, String state, String unapprovedReason) {
        UserState userState = userState(userName, couponId);
        if (userState == null) {
            userState = new UserState(userName, couponId);
            mUserStates.add(userState);
        }
        // Approving the receipt credits its amount once.
        if ("receiptApproved".equals(state) && !isApproved(userState.state))
            userState.claimedAmount += mCoupons.get(couponId).receiptAmount;
        userState.state = state;
        userState.unapprovedReason = unapprovedReason == null ? "" : unapprovedReason;
        userState.revision = ++mRevision;
        return userState;
    }

    public synchronized UserState stepDone(String userName, String couponId, String step) {
        UserState userState = userState(userName, couponId);
        if (userState == null)
            return null;
        Coupon coupon = mCoupons.get(couponId);
        if ("question".equals(step) && !userState.questionDone) {
            userState.questionDone = true;
            userState.claimedAmount += coupon.questionAmount;
        } else if ("review".equals(step) && !userState.reviewDone) {
            userState.reviewDone = true;
            userState.claimedAmount += coupon.reviewAmount;
        }
        userState.revision = ++mRevision;
        return userState;
    }

    public synchronized UserState addClaimed(String userName, String couponId, int cents) {
        UserState userState = userState(userName, couponId);
        if (userState == null)
            return null;
        userState.claimedAmount += cents;
        userState.revision = ++mRevision;
        return userState;
    }

    public synchronized boolean removeUserState(String userName, String couponId) {
        UserState userState = userState(userName, couponId);
        ++mRevision;
        return userState != null && mUserStates.remove(userState);
    }

    public synchronized int views(String couponId) {
        Integer views = mViews.get(couponId);
        return views == null ? 0 : views;
    }

    // Coupons

    private synchronized ApiServer.Reply getCoupons(ApiServer.Call call) throws JSONException {
        String group = call.param("group");
        String userName = mServer.accounts.accountOf(call);
        List<String> retailerIds;
        List<String> categoryIds;
        try {
            retailerIds = idList(call.param("retailerIdList"));
            categoryIds = idList(call.param("categoryIdList"));
        } catch (JSONException e) {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        List<Coupon> matches = new ArrayList<>();
        boolean collapse = true;
        if ("pocket".equals(group)) {
            if (userName == null)
                return AccountApi.unauthorized(call);
            collapse = false;
            for (Coupon coupon : mCoupons.values()) {
                UserState userState = userState(userName, coupon.id);
                if (userState != null && inPocket(userState.state))
                    matches.add(coupon);
            }
        } else if ("group".equals(group)) {
            String groupId = call.param("groupId");
            if (groupId == null || !mGroups.containsKey(groupId))
                return ApiServer.Reply.error(404, "Group not found");
            collapse = false;
            for (Coupon coupon : mCoupons.values())
                if (groupId.equals(coupon.groupId) && !"ended".equals(coupon.state()))
                    matches.add(coupon);
        } else if ("all".equals(group) || "new".equals(group) || "lastChance".equals(group) || "filter".equals(group)) {
            for (Coupon coupon : mCoupons.values()) {
                String state = coupon.state();
                if ("ended".equals(state))
                    continue;
                if ("new".equals(group) && coupon.addedDaysAgo > NEW_DAYS)
                    continue;
                if ("lastChance".equals(group) && !"lastChance".equals(state))
                    continue;
                if ("filter".equals(group) && (!matchesAny(coupon.retailerIdList, retailerIds) || !matchesAny(coupon.categoryIdList, categoryIds)))
                    continue;
                matches.add(coupon);
            }
        } else {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }

        // Products and groups in one list: a group with two or more matches becomes one card at
        // the place of its first product.
        List<JSONObject> items = new ArrayList<>();
        Map<String, List<Coupon>> byGroup = new HashMap<>();
        for (Coupon coupon : matches)
            if (collapse && coupon.groupId != null) {
                if (!byGroup.containsKey(coupon.groupId))
                    byGroup.put(coupon.groupId, new ArrayList<Coupon>());
                byGroup.get(coupon.groupId).add(coupon);
            }
        Set<String> groupsDone = new LinkedHashSet<>();
        for (Coupon coupon : matches) {
            List<Coupon> members = coupon.groupId == null ? null : byGroup.get(coupon.groupId);
            if (members == null || members.size() < 2)
                items.add(couponJson(coupon).put("type", "product"));
            else if (groupsDone.add(coupon.groupId))
                items.add(groupJson(mGroups.get(coupon.groupId), members));
        }

        // Paging: the page starts after the item named by _after and holds at most _limit items.
        int start = 0;
        String after = call.param("_after");
        if (after != null && !after.isEmpty()) {
            start = -1;
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).getString("id").equals(after))
                    start = i + 1;
            if (start < 0)
                return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        int limit = DEFAULT_LIMIT;
        try {
            if (call.param("_limit") != null)
                limit = Integer.parseInt(call.param("_limit"));
        } catch (NumberFormatException e) {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        if (limit < 1)
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        int end = Math.min(items.size(), start + limit);
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++)
            page.put(items.get(i));
        String last = end < items.size() ? items.get(end - 1).getString("id") : "";
        return ApiServer.Reply.ok(new JSONObject().put("coupons", page).put("_last", last));
    }

    private static boolean inPocket(String state) {
        return "barcodeScanned".equals(state) || "receiptScanned".equals(state)
                || "receiptApproved".equals(state) || "receiptUnapproved".equals(state);
    }

    /** A JSON array text of ids, or null when the parameter is missing or empty. */
    private static List<String> idList(String text) throws JSONException {
        if (text == null || text.isEmpty())
            return null;
        List<String> ids = new ArrayList<>();
        addAll(new JSONArray(text), ids);
        return ids;
    }

    /** No filter (null or empty) matches everything; otherwise one id in common is needed. */
    private static boolean matchesAny(List<String> ids, List<String> filter) {
        if (filter == null || filter.isEmpty())
            return true;
        for (String id : ids)
            if (filter.contains(id))
                return true;
        return false;
    }

    private synchronized ApiServer.Reply getCoupon(ApiServer.Call call) throws JSONException {
        Coupon coupon = mCoupons.get(call.group(1));
        if (coupon == null)
            return ApiServer.Reply.error(404, "Coupon not found");
        return ApiServer.Reply.ok(new JSONObject().put("coupon", couponJson(coupon)));
    }

    private synchronized ApiServer.Reply viewed(ApiServer.Call call) {
        String couponId = call.group(1);
        if (!mCoupons.containsKey(couponId))
            return ApiServer.Reply.error(404, "Coupon not found");
        mViews.put(couponId, views(couponId) + 1);
        return ApiServer.Reply.envelope(200, "OK", null);
    }

    private synchronized ApiServer.Reply getUserStates(ApiServer.Call call) throws JSONException {
        String userName = mServer.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        int from = 0;
        try {
            if (call.param("from") != null)
                from = Integer.parseInt(call.param("from"));
        } catch (NumberFormatException e) {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        JSONArray states = new JSONArray();
        for (UserState userState : userStates(userName))
            if (userState.revision > from)
                states.put(userState.toJson());
        return ApiServer.Reply.ok(new JSONObject().put("userState", states).put("timestamp", mRevision));
    }

    private JSONObject couponJson(Coupon coupon) throws JSONException {
        Named group = coupon.groupId == null ? null : mGroups.get(coupon.groupId);
        return new JSONObject()
                .put("id", coupon.id)
                .put("state", coupon.state())
                .put("expirationDate", coupon.expirationDate)
                .put("stockPercentage", coupon.stockPercentage)
                .put("thumbUrl", url(coupon.thumbUrl))
                .put("imageUrl", url(coupon.imageUrl))
                .put("name", coupon.name)
                .put("description", coupon.description)
                .put("totalAmount", coupon.totalAmount())
                .put("receiptAmount", coupon.receiptAmount)
                .put("reviewAmount", coupon.reviewAmount)
                .put("questionAmount", coupon.questionAmount)
                .put("retailerIdList", new JSONArray(coupon.retailerIdList))
                .put("groupName", group == null ? "" : group.name)
                .put("brandName", coupon.brandName);
    }

    private JSONObject groupJson(Named group, List<Coupon> members) throws JSONException {
        int totalAmount = 0;
        Set<String> retailerIds = new LinkedHashSet<>();
        for (Coupon coupon : members) {
            totalAmount = Math.max(totalAmount, coupon.totalAmount());
            retailerIds.addAll(coupon.retailerIdList);
        }
        return new JSONObject()
                .put("type", "group")
                .put("id", group.id)
                .put("imageUrl", url(group.imageUrl))
                .put("name", group.name)
                .put("totalAmount", totalAmount)
                .put("nrProducts", members.size())
                .put("retailerIdList", new JSONArray(retailerIds));
    }

    /** Paths of the seed become addresses of this stand-in. */
    private String url(String path) {
        return path.startsWith("/") ? "http://127.0.0.1:" + mServer.port() + path : path;
    }

    // Retailers and categories

    private synchronized ApiServer.Reply getRetailers(ApiServer.Call call) throws JSONException {
        JSONArray retailers = new JSONArray();
        for (Named retailer : mRetailers.values())
            retailers.put(new JSONObject().put("id", retailer.id).put("name", retailer.name)
                    .put("imageUrl", url(retailer.imageUrl)).put("nrCoupons", countCoupons(retailer.id, true)));
        return ApiServer.Reply.ok(new JSONObject().put("retailers", retailers));
    }

    private synchronized ApiServer.Reply getCategories(ApiServer.Call call) throws JSONException {
        JSONArray categories = new JSONArray();
        for (Named category : mCategories.values())
            categories.put(new JSONObject().put("id", category.id).put("name", category.name)
                    .put("nrCoupons", countCoupons(category.id, false)));
        return ApiServer.Reply.ok(new JSONObject().put("categories", categories));
    }

    private int countCoupons(String id, boolean retailer) {
        int count = 0;
        for (Coupon coupon : mCoupons.values())
            if (!"ended".equals(coupon.state()) && (retailer ? coupon.retailerIdList : coupon.categoryIdList).contains(id))
                count++;
        return count;
    }

    private ApiServer.Reply postRetailers(ApiServer.Call call) {
        return storeChoice(call, "retailerIdList", mRetailers, chosenRetailers);
    }

    private ApiServer.Reply postCategories(ApiServer.Call call) {
        return storeChoice(call, "categoryIdList", mCategories, chosenCategories);
    }

    private synchronized ApiServer.Reply storeChoice(ApiServer.Call call, String param, Map<String, Named> known, Map<String, List<String>> into) {
        String userName = mServer.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        List<String> ids = new ArrayList<>();
        try {
            addAll(new JSONArray(call.param(param)), ids);
        } catch (JSONException | NullPointerException e) {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        if (!known.keySet().containsAll(ids))
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        into.put(userName.toLowerCase(), ids);
        return ApiServer.Reply.envelope(200, "OK", null);
    }

    // The placeholder image

    private ApiServer.Reply image(ApiServer.Call call) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // One solid colour per name, light enough to tell the cards apart behind dark text.
        float hue = (call.group(1).hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.35f, 0.9f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return ApiServer.Reply.raw(200, out.toByteArray(), "image/png");
    }
}
