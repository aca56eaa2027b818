/*
 * Holds one user's review of a setup, made of a star rating, title, comment, author, e-mail and
 * date, tied to its setup by mSetupId. Setters return this so calls can be chained. Parceling
 * writes and reads the fields in one fixed order. Two reviews are equal when their id and setup id
 * match. Sorting groups reviews by setup id and puts the newest first within a setup.
 */
package ru.daltalia.nfsworldperfparts.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.util.DateTime;
import ru.daltalia.util.Text;

/**
 * Setup's user review.
 */
public class Review implements Comparable<Review>, Parcelable {

    /**
     * Resolves to the simple class name "Review".
     */
    public static final String KEY = Review.class.getSimpleName();

    /**
     * Field-name keys; no code in this class reads them.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_USER = "user";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_STARS = "stars";
    public static final String KEY_TITLE = "title";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_DATE = "date";
    public static final String KEY_SETUP_ID = "setupId";

    /**
     * Each constant's ordinal is both its id and its parcel value, running from UNRATED = 0 to
     * EXCELLENT = 5, so reordering the constants changes every stored or parcelled rating.
     */
    public enum Stars implements Parcelable {
        UNRATED, POOR, BELOW_AVERAGE, AVERAGE, ABOVE_AVERAGE, EXCELLENT;

        public static final Creator<Stars> CREATOR = new Creator<Stars>() {
            @Override
            public Stars createFromParcel(Parcel in) {
                // The int read here indexes values() directly, so a value outside 0..5 throws
                // ArrayIndexOutOfBoundsException.
                return values()[in.readInt()];
            }
            @Override
            public Stars[] newArray(int size) {
                return new Stars[size];
            }
        };

        public int getId() { return ordinal(); }
        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        /**
         * Scans the constants in order; for example get(3) gives AVERAGE, and any id outside 0..5
         * gives null.
         */
        public static Stars get(int id) {
            for (Stars stars : values()) {
                if (stars.getId() == id) {
                    return stars;
                }
            }
            return null;
        }

        /**
         * The list is fixed-size and wraps a fresh copy of values(), so add or remove throws
         * UnsupportedOperationException.
         */
        public static List<Stars> getAll() {
            return Arrays.asList(values());
        }

    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }
        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    /* Fields */
    private long mId = 0;
    private String mUser = null;
    private String mEmail = null;
    /**
     * Starts as UNRATED rather than null because toString calls mStars.getId().
     */
    private Stars mStars = Stars.UNRATED;
    private String mTitle = null;
    private String mComment = null;
    private String mDate = null;
    private long mSetupId = 0;

    /**
     * Stub constructor.
     */
    public Review() {}

    /**
     * Full constructor.
     */
    public Review(long id, String user, String email, Stars stars, String title, String comment, String date, long setupId) {
        mId = id;
        mUser = user;
        mEmail = email;
        mStars = stars;
        mTitle = title;
        mComment = comment;
        mDate = date;
        mSetupId = setupId;
    }

    /**
     * Leaves the id at 0.
     */
    public Review(String user, String email, Stars stars, String title, String comment, String date, long setupId) {
        this(0, user, email, stars, title, comment, date, setupId);
    }

    /**
     * Leaves the id at 0 and user, e-mail and date null.
     */
    public Review(Stars stars, String title, String comment, long setupId) {
        this(0, null, null, stars, title, comment, null, setupId);
    }

    /**
     * Parcelable constructor.
     */
    public Review(Parcel in) {
        // Reads must follow exactly the order writeToParcel uses, or each field picks up its
        // neighbour's value.
        mId = in.readLong();
        mUser = in.readString();
        mEmail = in.readString();
        mStars = in.readParcelable(Stars.class.getClassLoader());
        mTitle = in.readString();
        mComment = in.readString();
        mDate = in.readString();
        mSetupId = in.readLong();
    }

    /* id */
    public long getId() {
        return mId;
    }
    public Review setId(long id) {
        mId = id;
        return this;
    }

    /* user */
    public String getUser() {
        return mUser;
    }
    /**
     * When Text.isEmailValid accepts the user, only the text before the first '@' is kept; any
     * other value is returned as stored.
     */
    public String getUserSmart() {
        /*
         * Returns saved value if user is not e-mail,
         * otherwise shortens the one.
         */
        return Text.isEmailValid(mUser) ? mUser.split("@")[0] : mUser;
    }
    public Review setUser(String user) {
        mUser = user;
        return this;
    }

    /* e-mail */
    public String getEmail() {
        return mEmail;
    }
    public Review setEmail(String email) {
        mEmail = email;
        return this;
    }

    /* stars */
    public Stars getStars() {
        return mStars;
    }
    public Review setStars(Stars stars) {
        mStars = stars;
        return this;
    }

    /* title */
    public String getTitle() {
        return mTitle;
    }
    public Review setTitle(String title) {
        mTitle = title;
        return this;
    }

    /* comment */
    public String getComment() {
        return mComment;
    }
    public Review setComment(String comment) {
        mComment = comment;
        return this;
    }

    /* date */
    public String getDate() {
        return mDate;
    }
    public String getDateSmart() {
        /*
         * Keeps the trimmed part of the date before '@'; a review without a date gives null.
         */
        return (mDate != null) ? mDate.split("@")[0].trim() : null;
    }
    public Review setDate(String date) {
        mDate = date;
        return this;
    }

    /* setupId */
    public long getSetupId() {
        return mSetupId;
    }
    public Review setSetupId(long setupid) {
        mSetupId = setupid;
        return this;
    }

    /**
     * Returns hint to describe the given {@code stars}.
     *
     * @param stars rating.
     */
    public static String getStarsHint(Resources res, Stars stars) {
        // Gives a null stars value a null hint instead of switching on it, which would throw.
        if (null != stars) {
            switch (stars) {
                case UNRATED : return res.getString(R.string.review_stars_unrated);
                case POOR : return res.getString(R.string.review_stars_poor);
                case BELOW_AVERAGE : return res.getString(R.string.review_stars_below_average);
                case AVERAGE : return res.getString(R.string.review_stars_average);
                case ABOVE_AVERAGE : return res.getString(R.string.review_stars_above_average);
                case EXCELLENT : return res.getString(R.string.review_stars_excellent);
                default : return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Review)) return false;
        Review rhs = (Review) obj;
        // Only the id and setup id are compared, so two reviews of one setup that both still have
        // id 0 are equal whatever they contain.
        return this.mId == rhs.mId && this.mSetupId == rhs.mSetupId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal reviews always get equal
        // hashes.
        int result = 17;
        result = 31 * result + Long.valueOf(this.mId).hashCode();
        result = 31 * result + Long.valueOf(this.mSetupId).hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Example: an AVERAGE review with no user, title "Fast" and an empty comment gives "3 by [
        // N/A ] :: Fast :: [ N/A ]".
        sb.append(mStars.getId());
        sb.append(" by ");
        sb.append(!TextUtils.isEmpty(getUserSmart()) ? getUserSmart() : "[ N/A ]");
        sb.append(" :: ");
        sb.append(!TextUtils.isEmpty(mTitle) ? mTitle : "[ N/A ]");
        sb.append(" :: ");
        sb.append(!TextUtils.isEmpty(mComment) ? mComment : "[ N/A ]");

        return sb.toString();
    }

    @Override
    public int compareTo(Review rhs) {

        // Compares explicitly instead of subtracting, because a long difference cannot be returned
        // as an int without overflow.
        int result = this.mSetupId < rhs.mSetupId ? -1 :
                     this.mSetupId == rhs.mSetupId ? 0 : 1;

        /**
         * If Setup IDs are equal, compares dates (newest first).
         */
        if (0 == result) {
            Date date1 = DateTime.parse(this.getDateSmart());
            Date date2 = DateTime.parse(rhs.getDateSmart());

            // Reviews whose date DateTime.parse cannot read sort after those it can.
            // date2.compareTo(date1) reverses the usual order, so a later date gives a negative
            // result and comes first.
            if (null == date1) {
                result = (null == date2) ? 0 : 1;
            } else {
                result = (null == date2) ? -1 : date2.compareTo(date1);
            }
        }

        return result;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mUser);
        dest.writeString(mEmail);
        // Stars is written as a nested Parcelable, matching readParcelable in the Parcel
        // constructor.
        dest.writeParcelable(mStars, flags);
        dest.writeString(mTitle);
        dest.writeString(mComment);
        dest.writeString(mDate);
        dest.writeLong(mSetupId);
    }

}
