/*
 * Holds one purchase record: a type and a signature passed in by the caller, plus an order id,
 * package name, SKU, time, state, developer payload and token parsed from a JSON string, with the
 * raw JSON kept as well. A purchase can be written to an Android Parcel and rebuilt from one; the
 * Parcel constructor reads values in the order writeToParcel writes them. equals and hashCode
 * cover every field except the raw JSON. compareTo orders by those same fields, putting nulls last
 * and later purchase times first.
 */
package ru.daltalia.util.iab.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase implements Comparable<Purchase>, Parcelable {

    /**
     * Same JSON key as Product.KEY_SKU; together with the other keys it is read only by the string
     * constructor.
     */
    public static final String KEY_SKU = "productId";

    public static final String KEY_ORDER_ID = "orderId";

    public static final String KEY_PACKAGE_NAME = "packageName";

    public static final String KEY_STATE = "purchaseState";

    public static final String KEY_TIME = "purchaseTime";

    public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";

    public static final String KEY_TOKEN = "purchaseToken";

    /**
     * Passed in by the caller rather than read from the JSON; it is the first field checked by
     * equals, hashCode and compareTo.
     */
    private String mType = null;

    private String mJson = null;

    /**
     * Stored as given and never checked in this class; it still takes part in equality, hashing
     * and ordering.
     */
    private String mSignature = null;

    private String mOrderId = null;

    private String mPackageName = null;

    private String mSku = null;

    /**
     * Read with optLong, so it stays 0 when the key is missing; compareTo sorts on it numerically.
     */
    private long mTime = 0;

    /**
     * Read with optInt, so it stays 0 when the key is missing; unlike the time, it sorts in
     * ascending order.
     */
    private int mState = 0;

    private String mDeveloperPayload = null;

    private String mToken = null;

    public Purchase() {
    }

    /**
     * Reads in writeToParcel's order, using readLong and readInt at the exact positions of the
     * time and state; a mismatch in either order or type misreads every value after it.
     */
    public Purchase(final Parcel parcel) {
        mType = parcel.readString();
        mJson = parcel.readString();
        mSignature = parcel.readString();
        mOrderId = parcel.readString();
        mPackageName = parcel.readString();
        mSku = parcel.readString();
        mTime = parcel.readLong();
        mState = parcel.readInt();
        mDeveloperPayload = parcel.readString();
        mToken = parcel.readString();
    }

    /**
     * The type and signature are stored unchanged. json must parse as a JSON object, or
     * JSONException is thrown. Missing string keys give empty strings and missing numeric keys
     * give 0. The token is empty when neither token key is present.
     */
    public Purchase(final String type, final String json, final String signature) throws JSONException {
        mType = type;
        mJson = json;
        mSignature = signature;

        final JSONObject jsonObject = new JSONObject(json);
        mOrderId = jsonObject.optString(KEY_ORDER_ID);
        mPackageName = jsonObject.optString(KEY_PACKAGE_NAME);
        mSku = jsonObject.optString(KEY_SKU);
        mTime = jsonObject.optLong(KEY_TIME);
        mState = jsonObject.optInt(KEY_STATE);
        mDeveloperPayload = jsonObject.optString(KEY_DEVELOPER_PAYLOAD);
        // Prefer "token", fall back to "purchaseToken"
        mToken = jsonObject.optString("token", jsonObject.optString(KEY_TOKEN));
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        this.mType = type;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(final String json) {
        this.mJson = json;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(final String signature) {
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(final String orderId) {
        mOrderId = orderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(final String packageName) {
        mPackageName = packageName;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(final String sku) {
        mSku = sku;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(final long time) {
        mTime = time;
    }

    public int getState() {
        return mState;
    }

    public void setState(final int state) {
        mState = state;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public void setDeveloperPayload(final String developerPayload) {
        mDeveloperPayload = developerPayload;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(final String token) {
        mToken = token;
    }

    @Override
    public boolean equals(final Object o) {
        // Starts true so that comparing an instance with itself needs no checks; the first field
        // that differs sets it false and skips the rest. Strings are compared null-safely, and the
        // time and state are compared with !=. mJson is not checked, so purchases with equal
        // fields but differently formatted JSON are equal.
        boolean equals = true;
        if (this != o) {
            if (!(o instanceof Purchase)) {
                equals = false;
            } else {
                final Purchase purchase = (Purchase) o;

                if (!((mType == null) ? (purchase.mType == null) : mType.equals(purchase.mType))) {
                    equals = false;
                } else if (!((mSignature == null) ? (purchase.mSignature == null) : mSignature.equals(purchase.mSignature))) {
                    equals = false;
                } else if (!((mOrderId == null) ? (purchase.mOrderId == null) : mOrderId.equals(purchase.mOrderId))) {
                    equals = false;
                } else if (!((mPackageName == null) ? (purchase.mPackageName == null) : mPackageName.equals(purchase.mPackageName))) {
                    equals = false;
                } else if (!((mSku == null) ? (purchase.mSku == null) : mSku.equals(purchase.mSku))) {
                    equals = false;
                } else if (mTime != purchase.mTime) {
                    equals = false;
                } else if (mState != purchase.mState) {
                    equals = false;
                } else if (!((mDeveloperPayload == null) ? (purchase.mDeveloperPayload == null) : mDeveloperPayload.equals(purchase.mDeveloperPayload))) {
                    equals = false;
                } else if (!((mToken == null) ? (purchase.mToken == null) : mToken.equals(purchase.mToken))) {
                    equals = false;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Mixes the nine fields equals checks, in the same order, so equal purchases hash equally.
        // Long's hash folds the time's high and low 32 bits with XOR, so a time of 0 adds 0, and
        // Integer's hash is the state value itself.
        int hash = 17;
        hash = (31 * hash) + ((mType == null) ? 0 : mType.hashCode());
        hash = (31 * hash) + ((mSignature == null) ? 0 : mSignature.hashCode());
        hash = (31 * hash) + ((mOrderId == null) ? 0 : mOrderId.hashCode());
        hash = (31 * hash) + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        hash = (31 * hash) + ((mSku == null) ? 0 : mSku.hashCode());
        hash = (31 * hash) + Long.valueOf(mTime).hashCode();
        hash = (31 * hash) + Integer.valueOf(mState).hashCode();
        hash = (31 * hash) + ((mDeveloperPayload == null) ? 0 : mDeveloperPayload.hashCode());
        hash = (31 * hash) + ((mToken == null) ? 0 : mToken.hashCode());
        return hash;
    }

    public String toString() {
        // A purchase from the no-argument constructor prints "Purchase(Type :: null): null".
        return "Purchase(Type :: " + mType + "): " + mJson;
    }

    @Override
    public int compareTo(final Purchase purchase) {
        int compare;
        if (mType == null) {
            if (purchase.mType == null) {
                compare = 0;
            } else {
                compare = 1;
            }
        } else {
            if (purchase.mType == null) {
                compare = -1;
            } else {
                compare = mType.compareTo(purchase.mType);
            }
        }
        // Each empty branch in this chain keeps a result that is already decided; only a 0 falls
        // through to the next field.
        if (compare != 0) {

        } else {
            if (mSignature == null) {
                if (purchase.mSignature == null) {
                    compare = 0;
                } else {
                    compare = 1;
                }
            } else {
                if (purchase.mSignature == null) {
                    compare = -1;
                } else {
                    compare = mSignature.compareTo(purchase.mSignature);
                }
            }
            if (compare != 0) {

            } else {
                if (mOrderId == null) {
                    if (purchase.mOrderId == null) {
                        compare = 0;
                    } else {
                        compare = 1;
                    }
                } else {
                    if (purchase.mOrderId == null) {
                        compare = -1;
                    } else {
                        compare = mOrderId.compareTo(purchase.mOrderId);
                    }
                }
                if (compare != 0) {

                } else {
                    if (mPackageName == null) {
                        if (purchase.mPackageName == null) {
                            compare = 0;
                        } else {
                            compare = 1;
                        }
                    } else {
                        if (purchase.mPackageName == null) {
                            compare = -1;
                        } else {
                            compare = mPackageName.compareTo(purchase.mPackageName);
                        }
                    }
                    if (compare != 0) {

                    } else {
                        if (mSku == null) {
                            if (purchase.mSku == null) {
                                compare = 0;
                            } else {
                                compare = 1;
                            }
                        } else {
                            if (purchase.mSku == null) {
                                compare = -1;
                            } else {
                                compare = mSku.compareTo(purchase.mSku);
                            }
                        }
                        if (compare != 0) {

                        } else {
                            // Newer purchases come first
                            if (mTime < purchase.mTime) {
                                // A smaller time means this purchase happened earlier, so it sorts
                                // after the other one.
                                compare = 1;
                            } else if (mTime == purchase.mTime) {
                                compare = 0;
                            } else {
                                compare = -1;
                            }
                            if (compare != 0) {

                            } else {
                                // The state sorts ascending: with equal times, state 0 comes
                                // before state 1.
                                if (mState < purchase.mState) {
                                    compare = -1;
                                } else if (mState == purchase.mState) {
                                    compare = 0;
                                } else {
                                    compare = 1;
                                }
                                if (compare != 0) {

                                } else {
                                    // The payload and token follow the same null-last rule as the
                                    // other string fields; two nulls tie at 0.
                                    if (mDeveloperPayload == null) {
                                        if (purchase.mDeveloperPayload == null) {
                                            compare = 0;
                                        } else {
                                            compare = 1;
                                        }
                                    } else {
                                        if (purchase.mDeveloperPayload == null) {
                                            compare = -1;
                                        } else {
                                            compare = mDeveloperPayload.compareTo(purchase.mDeveloperPayload);
                                        }
                                    }
                                    if (compare != 0) {

                                    } else {
                                        if (mToken == null) {
                                            if (purchase.mToken == null) {
                                                compare = 0;
                                            } else {
                                                compare = 1;
                                            }
                                        } else {
                                            if (purchase.mToken == null) {
                                                compare = -1;
                                            } else {
                                                compare = mToken.compareTo(purchase.mToken);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return compare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Wire order for the Parcel constructor: six strings, then the time as a long and the
        // state as an int, then two more strings.
        dest.writeString(mType);
        dest.writeString(mJson);
        dest.writeString(mSignature);
        dest.writeString(mOrderId);
        dest.writeString(mPackageName);
        dest.writeString(mSku);
        dest.writeLong(mTime);
        dest.writeInt(mState);
        dest.writeString(mDeveloperPayload);
        dest.writeString(mToken);
    }

    /**
     * Lets Android rebuild purchases through the Parcel constructor and allocate arrays of them
     * when they are parcelled as lists.
     */
    public static final Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(final Parcel parcel) {
            return new Purchase(parcel);
        }

        @Override
        public Purchase[] newArray(final int size) {
            return new Purchase[size];
        }
    };
}
