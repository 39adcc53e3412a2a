/*
 * Exercises the coupon rules below the screens: CouponController parsing a page into groups,
 * products and a cursor, and a bad answer failing the whole page. It also covers
 * CouponListFragment.rebuildList dropping coupons by coupon and user state, and RetailerController
 * replacing its stored retailers on a reload. Answers come either from the ApiServer, waited for
 * with ApiStandIn.waitFor, or from JSON handed straight to the response listener, which needs no
 * waiting. Results land in the AtomicReference fields through one shared listener.
 */
package com.evvorix.couponclub.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.retailer.RetailerController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiServer;

/** The rules the coupon lists rest on: parsing a page, leaving out finished coupons, the retailer cache. */
@RunWith(RobolectricTestRunner.class)
public class CouponRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Written by the controller's callbacks and read by the test thread and its wait conditions;
     * null means no answer yet.
     */
    private final AtomicReference<ArrayList<CouponUnion>> mPage = new AtomicReference<>();
    private final AtomicReference<String> mLast = new AtomicReference<>();
    private final AtomicReference<String> mFailure = new AtomicReference<>();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // The retailer cache is static, so it is cleared before each test.
        RetailerController.mRetailers = null;
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aPageHoldsGroupsAndProductsAndItsCursor() throws Exception {
        // No cursor asks for the first page. A count of 3 ends the page at its third item (g1, g2,
        // c11), and c11 comes back as the cursor for the next page.
        new CouponController(mContext).getCoupons("all", null, 3, listener());
        ApiStandIn.waitFor(() -> mPage.get() != null);

        assertEquals("c11", mLast.get());
        GroupModel group = mPage.get().get(0).getGroup();
        assertEquals(CouponUnion.GROUP, mPage.get().get(0).getType());
        assertEquals("Douwe Egberts Aroma Rood", group.name);
        assertEquals(8, group.nrProducts);
        assertEquals(200, group.totalAmount);
        assertEquals(Arrays.asList("r1", "r2", "r3"), group.retailerIdList);
        CouponModel coupon = mPage.get().get(2).getCoupon();
        assertEquals(CouponUnion.PRODUCT, mPage.get().get(2).getType());
        assertEquals("Coca-Cola Zero 1,5 liter", coupon.name);
        assertEquals(125, coupon.totalAmount);
        // A coupon outside a group gets an empty group name.
        assertEquals("", coupon.groupName);
    }

    @Test
    public void anUnknownTypeOrAMissingFieldFailsTheWholePage() throws Exception {
        String offline = mContext.getString(R.string.the_internet_connection_appears_to_be_offline);
        // One entry of an unknown type fails the whole page: no list is delivered, only the
        // offline message.
        respond("{status:200,result:{coupons:[{type:'group',id:'g1',imageUrl:'x',name:'G',totalAmount:1,nrProducts:2},{type:'voucher',id:'v1'}],_last:''}}");
        assertNull(mPage.get());
        assertEquals(offline, mFailure.getAndSet(null));

        // A group without nrProducts fails the page the same way.
        respond("{status:200,result:{coupons:[{type:'group',id:'g1',imageUrl:'x',name:'G',totalAmount:1}]}}");
        assertEquals(offline, mFailure.getAndSet(null));

        // A status 400 maps the server message to its own string resource.
        respond("{status:400,message:'Invalid or missing input parameters'}");
        assertEquals(mContext.getString(R.string.invalid_or_missing_input_parameters), mFailure.get());

        // Cleared so that the next answer's success shows as no failure.
        mFailure.set(null);
        // A missing _last becomes an empty cursor, and a missing retailer list becomes an empty
        // list.
        respond("{status:200,result:{coupons:[{type:'group',id:'g1',imageUrl:'x',name:'G',totalAmount:1,nrProducts:2}]}}");
        assertNull(mFailure.get());
        assertEquals("", mLast.get());
        assertEquals(0, mPage.get().get(0).getGroup().retailerIdList.size());
    }

    @Test
    public void paidQueuedAndEndedCouponsAreLeftOut() {
        CouponListFragment list = new CouponListFragment();
        list.mCouponList = new ArrayList<>();
        list.mUserStateHashMap = new HashMap<>();
        add(list, "paid", "available", "paid");
        add(list, "queued", "available", "queuedForPayment");
        add(list, "userEnded", "available", "ended");
        add(list, "couponEnded", "ended", "barcodeScanned");
        add(list, "endedWithoutState", "ended", null);
        add(list, "approved", "lastChance", "receiptApproved");
        add(list, "free", "available", null);
        GroupModel group = new GroupModel();
        group.id = "g1";
        list.mCouponList.add(new CouponUnion<>(group));
        list.mCouponList.add(null);

        // Expected, in order: paid, queued and user-ended coupons are dropped by their user state.
        // A coupon that has ended is dropped when it has a user state and kept without one. The
        // lastChance and available coupons stay, as do the group and the loading row.
        list.rebuildList();

        List<String> ids = new ArrayList<>();
        for (CouponUnion union : list.mCouponList)
            ids.add(union == null ? "loader" : union.getType() == CouponUnion.PRODUCT ? union.getCoupon().id : union.getGroup().id);
        assertEquals(Arrays.asList("endedWithoutState", "approved", "free", "g1", "loader"), ids);
    }

    @Test
    public void theRetailerCacheIsRefilledNotAppended() throws Exception {
        final AtomicReference<Boolean> loaded = new AtomicReference<>();
        RetailerController.LoadListInterface done = new RetailerController.LoadListInterface() {
            public void onLoaded() {
                loaded.set(true);
            }

            public void onFailed(String message) {
                loaded.set(false);
            }
        };
        // Loads the retailers twice, waiting for each callback. loaded is reset in between so the
        // second wait sees the second answer.
        new RetailerController(mContext).loadRetailers(done);
        ApiStandIn.waitFor(() -> loaded.get() != null);
        loaded.set(null);
        new RetailerController(mContext).loadRetailers(done);
        ApiStandIn.waitFor(() -> loaded.get() != null);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("retailer.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The table holds six rows, not twelve, so a reload replaces the rows instead of appending
        // to them.
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "retailer"));
        db.close();
        assertEquals("Etos", RetailerController.getRetailer(mContext, "r5").name);
        assertEquals(6, RetailerController.getRetailers(mContext).size());
    }

    private CouponController.GetCouponsListener listener() {
        return new CouponController.GetCouponsListener() {
            public void onCompleted(ArrayList<CouponUnion> couponList, String last) {
                mPage.set(couponList);
                mLast.set(last);
            }

            public void onFailed(String message) {
                mFailure.set(message);
            }
        };
    }

    /** What the controller makes of a server answer. */
    private void respond(String json) throws Exception {
        // Sets the listener field directly and feeds the parsed JSON to the response listener, so
        // parsing runs synchronously without a request.
        CouponController controller = new CouponController(mContext);
        controller.mGetCouponsListener = listener();
        controller.new GetCouponsResponseListener().onResponse(new JSONObject(json));
    }

    /**
     * Adds a coupon with the given coupon state, and stores a user state only when one is given.
     */
    private static void add(CouponListFragment list, String id, String state, String userState) {
        CouponModel coupon = new CouponModel();
        coupon.id = id;
        coupon.state = state;
        list.mCouponList.add(new CouponUnion<>(coupon));
        if (userState != null) {
            CouponUserState value = new CouponUserState();
            value.couponId = id;
            value.state = userState;
            list.mUserStateHashMap.put(id, value);
        }
    }
}
