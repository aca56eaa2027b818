/*
 * Holds one product's SKU, type, price, title and description, either parsed from a JSON string or
 * rebuilt from an Android Parcel, and keeps the raw JSON alongside them. equals, hashCode and
 * compareTo all use the five parsed fields in the same order and ignore the raw JSON. The Parcel
 * constructor and writeToParcel must agree on field order, and CREATOR connects them for Android's
 * parcel machinery.
 */
package ru.daltalia.util.iab.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Comparable<Product>, Parcelable {

    /**
     * JSON key names read by the string constructor; the SKU comes from the productId key.
     */
    public static final String KEY_SKU = "productId";

    public static final String KEY_TYPE = "type";

    public static final String KEY_PRICE = "price";

    public static final String KEY_TITLE = "title";

    public static final String KEY_DESCRIPTION = "description";

    /**
     * Raw JSON the product was parsed from; it is parcelled and printed by toString but left out
     * of equals, hashCode and compareTo.
     */
    private String mJson = null;

    private String mSku = null;

    private String mType = null;

    private String mPrice = null;

    private String mTitle = null;

    private String mDescription = null;

    public Product() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; reordering either side
     * shifts every value into the wrong field.
     */
    public Product(final Parcel parcel) {
        mJson = parcel.readString();
        mSku = parcel.readString();
        mType = parcel.readString();
        mPrice = parcel.readString();
        mTitle = parcel.readString();
        mDescription = parcel.readString();
    }

    /**
     * Throws JSONException when json is not a valid JSON object; a missing key yields an empty
     * string from optString rather than null.
     */
    public Product(final String json) throws JSONException {
        mJson = json;

        final JSONObject jsonObject = new JSONObject(json);
        mSku = jsonObject.optString(KEY_SKU);
        mType = jsonObject.optString(KEY_TYPE);
        mPrice = jsonObject.optString(KEY_PRICE);
        mTitle = jsonObject.optString(KEY_TITLE);
        mDescription = jsonObject.optString(KEY_DESCRIPTION);
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(final String json) {
        mJson = json;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(final String sku) {
        mSku = sku;
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        mType = type;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(final String price) {
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(final String description) {
        mDescription = description;
    }

    @Override
    public boolean equals(final Object o) {
        // Starts true so that comparing an instance with itself needs no field checks; each test
        // below can only turn it false, and the else-if chain stops at the first field that
        // differs.
        boolean equals = true;
        if (this != o) {
            if (!(o instanceof Product)) {
                equals = false;
            } else {
                final Product product = (Product) o;

                // Each field test treats two nulls as equal and a null against a non-null as
                // different.
                if (!((mSku == null) ? (product.mSku == null) : mSku.equals(product.mSku))) {
                    equals = false;
                } else if (!((mType == null) ? (product.mType == null) : mType.equals(product.mType))) {
                    equals = false;
                } else if (!((mPrice == null) ? (product.mPrice == null) : mPrice.equals(product.mPrice))) {
                    equals = false;
                } else if (!((mTitle == null) ? (product.mTitle == null) : mTitle.equals(product.mTitle))) {
                    equals = false;
                } else if (!((mDescription == null) ? (product.mDescription == null) : mDescription.equals(product.mDescription))) {
                    equals = false;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // A 17/31 polynomial over the same five fields equals uses, so equal products hash
        // equally. With every field null the result is 17·31^5 = 486695567; larger intermediate
        // values wrap on int overflow.
        int hash = 17;
        hash = (31 * hash) + ((mSku == null) ? 0 : mSku.hashCode());
        hash = (31 * hash) + ((mType == null) ? 0 : mType.hashCode());
        hash = (31 * hash) + ((mPrice == null) ? 0 : mPrice.hashCode());
        hash = (31 * hash) + ((mTitle == null) ? 0 : mTitle.hashCode());
        hash = (31 * hash) + ((mDescription == null) ? 0 : mDescription.hashCode());
        return hash;
    }

    public String toString() {
        // Shows only the raw JSON, so a product from the no-argument constructor prints "Product:
        // null".
        return "Product: " + mJson;
    }

    @Override
    public int compareTo(final Product product) {
        int compare;
        if (mSku == null) {
            if (product.mSku == null) {
                compare = 0;
            } else {
                compare = 1;
            }
        } else {
            if (product.mSku == null) {
                compare = -1;
            } else {
                compare = mSku.compareTo(product.mSku);
            }
        }
        // The empty branch keeps a result that is already decided; only a tie falls through to the
        // next field.
        if (compare != 0) {

        } else {
            if (mType == null) {
                if (product.mType == null) {
                    compare = 0;
                } else {
                    compare = 1;
                }
            } else {
                if (product.mType == null) {
                    compare = -1;
                } else {
                    compare = mType.compareTo(product.mType);
                }
            }
            if (compare != 0) {

            } else {
                if (mPrice == null) {
                    if (product.mPrice == null) {
                        compare = 0;
                    } else {
                        compare = 1;
                    }
                } else {
                    if (product.mPrice == null) {
                        compare = -1;
                    } else {
                        compare = mPrice.compareTo(product.mPrice);
                    }
                }
                if (compare != 0) {

                } else {
                    if (mTitle == null) {
                        if (product.mTitle == null) {
                            compare = 0;
                        } else {
                            compare = 1;
                        }
                    } else {
                        if (product.mTitle == null) {
                            compare = -1;
                        } else {
                            compare = mTitle.compareTo(product.mTitle);
                        }
                    }
                    if (compare != 0) {

                    } else {
                        if (mDescription == null) {
                            if (product.mDescription == null) {
                                compare = 0;
                            } else {
                                compare = 1;
                            }
                        } else {
                            if (product.mDescription == null) {
                                compare = -1;
                            } else {
                                compare = mDescription.compareTo(product.mDescription);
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
        // This write order is the wire format that the Parcel constructor reads back.
        dest.writeString(mJson);
        dest.writeString(mSku);
        dest.writeString(mType);
        dest.writeString(mPrice);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
    }

    /**
     * Lets Android rebuild products through the Parcel constructor and allocate typed arrays when
     * lists of products are parcelled.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(final Parcel parcel) {
            return new Product(parcel);
        }

        public Product[] newArray(final int size) {
            return new Product[size];
        }
    };
}
