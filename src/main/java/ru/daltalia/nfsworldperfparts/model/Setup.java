/*
 * Models a car setup: one Part for each Part.Type, stored at that type's id, plus a title, car id
 * and a local-or-remote flag. The remote constructors also fill in author, e-mail, date, ratings
 * and vote and review counts, and set the flag that equals, hashCode, compareTo, toString and
 * getRatingHint all read. Parceling writes and reads the fields in one fixed order, with the flag
 * as a byte. The static helpers turn a build into a string of one color char per type and back,
 * and check that every part and color is set.
 */
package ru.daltalia.nfsworldperfparts.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.util.Text;

/**
 * Perfect car setup composed of Parts(type, color).
 */
public class Setup implements Comparable<Setup>, Parcelable {

    /**
     * Resolves to the simple class name "Setup".
     */
    public static final String KEY = Setup.class.getSimpleName();

    /**
     * Field-name keys; no code in this class reads them.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_CAR_ID = "carId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_BUILD = "build";
    public static final String KEY_INFO = "info";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DATE = "date";
    public static final String KEY_WEIGHTED_RATING = "weightedRating";
    public static final String KEY_RATING = "rating";
    public static final String KEY_VOTE_COUNT = "voteCount";
    public static final String KEY_REVIEW_COUNT = "reviewCount";

    /**
     * Holds Setup's Title type and corresponding color.
     */
    private enum Title {
        BALANCED(R.color.yellow),
        ROAD_RUNNER(R.color.blue),
        HIGHWAY_RACER(R.color.green),
        DRIFT_RALLY(R.color.red),
        SINGLE_MANUFACTURER(R.color.magenta),
        SOLID(R.color.violet),
        DRAG(R.color.violet),
        TE_COP_KILLER(R.color.cyan);

        private int mColor = 0;
        Title(int color) { mColor = color; }
        public int getColor() { return mColor; }

        /**
         * Returns the first constant, in declaration order, whose lowercase name has the same
         * first two and last two characters as name, ignoring case. For example "Highway Racer"
         * starts with "hi" and ends with "er", so it gives HIGHWAY_RACER. A name shorter than two
         * characters gives a negative offset, which fails regionMatches, so the result is null.
         */
        public static Title get(String name) {
            if (!TextUtils.isEmpty(name)) {
                for (Title title : values()) {
                    String titleName = title.name().toLowerCase(Locale.ENGLISH);
                    if (titleName.regionMatches(true, 0, name, 0, 2)
                            && titleName.regionMatches(true, titleName.length()-2, name, name.length()-2, 2)) {
                        return title;
                    }
                }
            }
            return null;
        }
    }

    public static final Creator<Setup> CREATOR = new Creator<Setup>() {
        @Override
        public Setup createFromParcel(Parcel in) {
            return new Setup(in);
        }
        @Override
        public Setup[] newArray(int size) {
            return new Setup[size];
        }
    };

    private static final String LOG_TAG = Setup.class.getSimpleName();

    /* Fields */
    private long mId = 0;
    private String mTitle = null;
    private Part[] mBuild = null;
    private String mInfo = null;
    private String mAuthor = null;
    private String mEmail = null;
    private String mDate = null;
    private float mWeightedRating = 0.f;
    private float mRating = 0.f;
    private int mVoteCount = 0;
    private int mReviewCount = 0;
    private long mCarId = 0;
    /**
     * The two local constructors set this false and every remote one sets it true; only
     * setIsRemote changes it afterwards.
     */
    private boolean mIsRemote = false;

    /**
     * Stub constructor.
     */
    public Setup() {}

    /**
     * Full local constructor.
     */
    public Setup(long id, String title,
                 Part.Color engine, Part.Color forcedInduction,
                 Part.Color transmission, Part.Color suspension,
                 Part.Color brakes, Part.Color tires, long carId) {
        // Sized by the number of part types, with each Part stored at the index given by its
        // type's id.
        Part[] build = new Part[Part.Type.getAll().size()];

        build[Part.Type.ENGINE.getId()] = new Part(engine, Part.Type.ENGINE);
        build[Part.Type.FORCED_INDUCTION.getId()] = new Part(forcedInduction, Part.Type.FORCED_INDUCTION);
        build[Part.Type.TRANSMISSION.getId()] = new Part(transmission, Part.Type.TRANSMISSION);
        build[Part.Type.SUSPENSION.getId()] = new Part(suspension, Part.Type.SUSPENSION);
        build[Part.Type.BRAKES.getId()] = new Part(brakes, Part.Type.BRAKES);
        build[Part.Type.TIRES.getId()] = new Part(tires, Part.Type.TIRES);

        mId = id;
        mBuild = build;
        mTitle = title;
        mCarId = carId;
        mIsRemote = false;
    }

    /**
     * Full remote constructor.
     */
    public Setup(long id, String title, Part[] build,
                 String info, String author, String email, String date,
                 float weightedRating, float rating, int voteCount, int reviewCount, long carId) {
        mId = id;
        mTitle = title;
        // Goes through setBuild, so a build array of the wrong length is stored as null rather
        // than kept.
        setBuild(build);
        mInfo = info;
        mAuthor = author;
        mEmail = email;
        mDate = date;
        mWeightedRating = weightedRating;
        mRating = rating;
        mVoteCount = voteCount;
        mReviewCount = reviewCount;
        mCarId = carId;
        mIsRemote = true;
    }

    public Setup(String title, Part[] build, String info,
                 String author, String email, String date, float weightedRating, float rating, int voteCount, int reviewCount, long carId) {
        // Delegates to the remote constructor with id 0.
        this(0, title, build, info, author, email, date, weightedRating, rating, voteCount, reviewCount, carId);
    }

    public Setup(String title, Part[] build, String info, long carId) {
        // Still marks the setup remote, even though author, e-mail and date are null and ratings
        // and counts are zero.
        this(0, title, build, info, null, null, null, 0.f, 0.f, 0, 0, carId);
    }

    public Setup(String title,
                 Part.Color engine, Part.Color forcedInduction,
                 Part.Color transmission, Part.Color suspension,
                 Part.Color brakes, Part.Color tires, long carId) {
        this(0, title, engine, forcedInduction, transmission, suspension, brakes, tires, carId);
    }

    /**
     * Parcelable constructor.
     */
    public Setup(Parcel in) {
        // Reads must follow exactly the order writeToParcel uses; the last byte holds the remote
        // flag.
        mId = in.readLong();
        mTitle = in.readString();
        mBuild = Part.arrayCopyOf(in.readParcelableArray(Part.class.getClassLoader()));
        mInfo = in.readString();
        mAuthor = in.readString();
        mEmail = in.readString();
        mDate = in.readString();
        mWeightedRating = in.readFloat();
        mRating = in.readFloat();
        mVoteCount = in.readInt();
        mReviewCount = in.readInt();
        mCarId = in.readLong();
        // Only the byte 1, which writeToParcel writes for a remote setup, restores mIsRemote as
        // true.
        mIsRemote = (in.readByte() == 1);
    }

    /* id */
    public long getId() {
        return mId;
    }
    public Setup setId(long id) {
        mId = id;
        return this;
    }

    /* title */
    public String getTitle() {
        return mTitle;
    }
    public Setup setTitle(String title) {
        mTitle = title;
        return this;
    }

    /* build */
    public Part[] getBuild() {
        return mBuild;
    }
    public Setup setBuild(Part[] build) {
        /*
         * Discards the build unless it holds one Part per type.
         */
        if (build.length == Part.Type.getAll().size()) {
            mBuild = build;
        } else {
            mBuild = null;
        }
        return this;
    }

    /* info */
    public String getInfo() {
        return mInfo;
    }
    public Setup setInfo(String info) {
        mInfo = info;
        return this;
    }

    /* author */
    public String getAuthor() {
        return mAuthor;
    }
    public String getAuthorSmart() {
        /*
         * Returns saved value if author is not e-mail,
         * otherwise shortens the one.
         */
        return Text.isEmailValid(mAuthor) ? mAuthor.split("@")[0] : mAuthor;
    }
    public Setup setAuthor(String author) {
        mAuthor = author;
        return this;
    }

    /* e-mail */
    public String getEmail() {
        return mEmail;
    }
    public Setup setEmail(String email) {
        mEmail = email;
        return this;
    }

    /* date */
    public String getDate() {
        return mDate;
    }
    public String getDateSmart() {
        /*
         * Keeps the trimmed part of the date before '@'.
         */
        return mDate.split("@")[0].trim();
    }
    public Setup setDate(String date) {
        mDate = date;
        return this;
    }

    /* weightedRating */
    public float getWeightedRating() {
        return mWeightedRating;
    }
    public Setup setWeightedRating(float weightedrating) {
        mWeightedRating = weightedrating;
        return this;
    }

    /* rating */
    public float getRating() {
        return mRating;
    }
    public Setup setRating(float rating) {
        mRating = rating;
        return this;
    }

    /* voteCount */
    public int getVoteCount() {
        return mVoteCount;
    }
    public Setup setVoteCount(int votecount) {
        mVoteCount = votecount;
        return this;
    }

    /* reviewCount */
    public int getReviewCount() {
        return mReviewCount;
    }
    public Setup setReviewCount(int reviewcount) {
        mReviewCount = reviewcount;
        return this;
    }

    /* carId */
    public long getCarId() {
        return mCarId;
    }
    public Setup setCarId(long carId) {
        mCarId = carId;
        return this;
    }

    /* isRemote */
    public boolean getIsRemote() {
        return mIsRemote;
    }
    public Setup setIsRemote(boolean isremote) {
        mIsRemote = isremote;
        return this;
    }

    /**
     * Returns hint with counts of votes and reviews for a remote setup,
     * a "no reviews" notice if it has no reviews, or null if it is local.
     */
    public String getRatingHint(Resources res) {
        String result = null;

        // Local setups get null. Remote ones with reviews get the vote plural, chosen by the vote
        // count, formatted with that count and with the review plural chosen by the review count.
        // For example 5 votes and 2 reviews gives quantity 5, arguments 5 and the review phrase
        // for 2.
        if (mIsRemote) {
            if (0 != mReviewCount) {
                result = res.getQuantityString(R.plurals.select_setup_remote_rating_hint, mVoteCount, mVoteCount,
                        res.getQuantityString(R.plurals.select_setup_remote_rating_hint_reviews, mReviewCount, mReviewCount));
            } else {
                result = res.getString(R.string.select_setup_remote_rating_hint_no_reviews);
            }
        }

        return result;
    }

    /**
     * Returns color defined for Setup's title.
     */
    public int getTitleColor() {
        // Returns a color resource id, not a color value. It falls back to R.color.main only when
        // the title is empty.
        int result = R.color.main;

        if (!TextUtils.isEmpty(mTitle)) {
            result = Title.get(mTitle).getColor();
        } else {
            Log.w(LOG_TAG, "No Title defined for Setup.");
        }

        return result;
    }

    /**
     * Returns color of setup's part with the given {@code type}.
     */
    public Part.Color getPartColor(Part.Type type) {
        // Indexes mBuild by the type's id, so the build must be set and hold that slot.
        return mBuild[type.getId()].getColor();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Setup)) return false;
        Setup rhs = (Setup) obj;
        // Includes the remote flag, so a local and a remote setup with the same id and car id are
        // not equal.
        return this.mIsRemote == rhs.mIsRemote && this.mId == rhs.mId && this.mCarId == rhs.mCarId;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Boolean.valueOf(this.mIsRemote).hashCode();
        result = 31 * result + Long.valueOf(this.mId).hashCode();
        result = 31 * result + Long.valueOf(this.mCarId).hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(!TextUtils.isEmpty(mTitle) ? mTitle : "[ N/A ]");
        if (mIsRemote) {
            sb.append(" by ").append(getAuthorSmart());
        }

        return sb.toString();
    }

    @Override
    public int compareTo(Setup rhs) {

        // Orders by car id ascending first, with an explicit comparison so no long subtraction can
        // overflow.
        int result = this.mCarId < rhs.mCarId ? -1 :
                     this.mCarId == rhs.mCarId ? 0 : 1;

        /**
         * If car IDs are equal and we have remote setups,
         * orders the higher rated setup first.
         */
        if (mIsRemote && rhs.mIsRemote && 0 == result) {
            if (mVoteCount != 0 || rhs.mVoteCount != 0) {
                // Higher weighted rating comes first. For example 4.5 against 3.0 gives !(4.5 <
                // 3.0), which is true, and the values differ, so the result is -1.
                result = !(mWeightedRating < rhs.mWeightedRating)
                        ? ((mWeightedRating == rhs.mWeightedRating) ? 0 : -1) : 1;
            } else {
                // When neither setup has votes, the one with more reviews comes first; for example
                // 3 against 1 gives -1.
                result = mReviewCount >= rhs.mReviewCount
                        ? ((mReviewCount == rhs.mReviewCount) ? 0 : -1) : 1;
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
        dest.writeString(mTitle);
        // Writes the Part array with the caller's flags; the Parcel constructor reads it back with
        // Part's class loader.
        dest.writeParcelableArray(mBuild, flags);
        dest.writeString(mInfo);
        dest.writeString(mAuthor);
        dest.writeString(mEmail);
        dest.writeString(mDate);
        dest.writeFloat(mWeightedRating);
        dest.writeFloat(mRating);
        dest.writeInt(mVoteCount);
        dest.writeInt(mReviewCount);
        dest.writeLong(mCarId);
        // The boolean goes out as a byte, 1 or 0, because it is read back with readByte.
        dest.writeByte((byte)(mIsRemote ? 1 : 0));
    }

    /**
     * Returns build's string representation.
     *
     * @param build to be converted.
     */
    public static String buildToString(Part[] build) {
        String result = null;

        // Each part puts its color's name char at its own type's id, so string positions follow
        // type ids and not array order. A build of any other length gives null.
        if (build.length == Part.Type.getAll().size()) {
            char[] colors = new char[Part.Type.getAll().size()];

            for (Part part : build) {
                colors[part.getType().getId()] = part.getColor().getName();
            }

            result = new String(colors);
        }

        return result;
    }

    /**
     * Converts string representation of {@code build}
     * into an array.
     *
     * @param build string containing color codes.
     */
    public static Part[] stringToBuild(String build) {
        Part[] result = null;

        // Works as the reverse of buildToString: the char at each type's id is passed to
        // Part.Color.get to build that type's Part. A string of any other length gives null.
        if (build.length() == Part.Type.getAll().size()) {
            result = new Part[Part.Type.getAll().size()];

            for (Part.Type type : Part.Type.getAll()) {
                result[type.getId()] = new Part(Part.Color.get(build.charAt(type.getId())), type);
            }
        }

        return result;
    }

    /**
     * Checks {@code build} is fully assembled, i.e. all parts
     * are defined and there's no place for improvement.
     */
    public static boolean isBuildAssembled(Part[] build) {
        // True only if the length matches the type count and no part, and no part's color, is
        // null; it stops at the first gap it finds.
        boolean result = false;

        if (build.length == Part.Type.getAll().size()) {
            result = true;
            for (Part part : build) {
                if (null == part || null == part.getColor()) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

}
