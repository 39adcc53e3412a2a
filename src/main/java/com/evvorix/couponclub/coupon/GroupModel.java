package com.evvorix.couponclub.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable group of coupons (the variants of one product) passed to CouponGroupActivity; as a
 * CouponUnion entry it always reports GROUP.
 */
public class GroupModel implements CouponUnionInterface, Parcelable {
    public String id;
    public String imageUrl;
    public String name;
    public int totalAmount;
    public int nrProducts;
    public ArrayList<String> retailerIdList;

    @Override
    public int getType() {
        return CouponUnion.GROUP;
    }

    //////////// Initializers ////////////
    public GroupModel() {

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    public GroupModel(Parcel in) {
        id = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        totalAmount = in.readInt();
        nrProducts = in.readInt();
        // createStringArrayList pairs with writeStringList, so a null list is read back as null.
        retailerIdList = in.createStringArrayList();
    }

    //////////// Parcelable implementation ////////////
    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing the order or the types here needs the same change in GroupModel(Parcel).
        dest.writeString(id);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeInt(totalAmount);
        dest.writeInt(nrProducts);
        dest.writeStringList(retailerIdList);
    }

    /**
     * Android finds this creator by the public static field name CREATOR when it unparcels the
     * object.
     */
    public static final Parcelable.Creator<GroupModel> CREATOR = new Parcelable.Creator<GroupModel>() {
        @Override
        public GroupModel createFromParcel(Parcel in) {
            return new GroupModel(in);
        }

        @Override
        public GroupModel[] newArray(int size) {
            return new GroupModel[size];
        }
    };
}
