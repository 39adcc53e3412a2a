/*
 * Holds a coupon's fields and passes them between screens as a Parcelable, for example as the
 * "coupon" extra read by CouponDescriptionActivity. As a CouponUnionInterface it reports PRODUCT,
 * so CouponUnion can tell it apart from group entries before casting. The nested State and Group
 * classes list the string values used for the state field and for list modes. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.evvorix.couponclub.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CouponModel implements CouponUnionInterface, Parcelable {
    /**
     * Values expected in the state field.
     */
    public class State {
        public static final String AVAILABLE = "available";
        public static final String LAST_CHANCE = "lastChance";
        public static final String ENDED = "ended";
    }

    /**
     * List mode names, such as the "group" mode CouponGroupActivity passes to its list fragment.
     */
    public class Group {
        public static final String POCKET = "pocket";
        public static final String FILTER = "filter";
        public static final String ALL = "all";
        public static final String GROUP = "group";
        public static final String NEW = "new";
        public static final String LAST_CHANCE = "lastChance";
    }

    public String id;
    public String state;
    public long expirationDate;
    public int stockPercentage;
    public String thumbUrl;
    public String imageUrl;
    public String name;
    public String description;
    public int totalAmount;
    public int receiptAmount;
    public int reviewAmount;
    public int questionAmount;
    public ArrayList<String> retailerIdList;
    public String groupName;
    public String brandName;

    @Override
    public int getType() {
        // CouponUnion.getType delegates here, and PRODUCT tells callers that getCoupon is the
        // valid cast.
        return CouponUnion.PRODUCT;
    }

    //////////// Initializers ////////////
    public CouponModel() {

    }

    /**
     * The read order must match writeToParcel field for field, so any new field has to be added at
     * the same position in both methods.
     */
    public CouponModel(Parcel in) {
        super();
        id = in.readString();
        state = in.readString();
        expirationDate = in.readLong();
        stockPercentage = in.readInt();
        thumbUrl = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        description = in.readString();
        totalAmount = in.readInt();
        receiptAmount = in.readInt();
        reviewAmount = in.readInt();
        questionAmount = in.readInt();
        // Paired with writeStringList, so a null list comes back as null rather than empty.
        retailerIdList = in.createStringArrayList();
        groupName = in.readString();
        brandName = in.readString();
    }

    //////////// Parcelable implementation ////////////
    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(state);
        dest.writeLong(expirationDate);
        dest.writeInt(stockPercentage);
        dest.writeString(thumbUrl);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(totalAmount);
        dest.writeInt(receiptAmount);
        dest.writeInt(reviewAmount);
        dest.writeInt(questionAmount);
        dest.writeStringList(retailerIdList);
        dest.writeString(groupName);
        dest.writeString(brandName);
    }

    /**
     * Used by getParcelable and getParcelableExtra to rebuild coupons through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CouponModel> CREATOR = new Parcelable.Creator<CouponModel>() {
        @Override
        public CouponModel createFromParcel(Parcel in) {
            return new CouponModel(in);
        }

        @Override
        public CouponModel[] newArray(int size) {
            return new CouponModel[size];
        }
    };
}
