/*
 * Holds one car's catalogue data (class, make, model, style, engine, drivetrain and two setup ids)
 * and lets it be passed between Android components as a Parcelable. Four nested enums supply fixed
 * value sets. Each enum parcels itself as its ordinal and can look up a constant from a display
 * string or letter. Car writes its fields in a fixed order in writeToParcel and reads them back in
 * that same order in its Parcel constructor, which CREATOR calls. Two orderings are offered, the
 * natural one led by make and ORDER_CLASS led by class; both put the Default style ahead of other
 * styles. Static helpers map a class to its string resources.
 */
package ru.daltalia.nfsworldperfparts.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.daltalia.nfsworldperfparts.R;

@SuppressWarnings("UnusedDeclaration")
public class Car implements Comparable<Car>, Parcelable {

    /**
     * Class letters in declaration order E to S. Car's comparisons use this order, and the ordinal
     * is the parcel format, so reordering the constants changes both the sort order and the
     * meaning of values already parceled.
     */
    public enum Class implements Parcelable {

        E, D, C, B, A, S;

        /**
         * Equals "Class", the enum's simple name.
         */
        public static final String KEY = Class.class.getSimpleName();

        public static final Parcelable.Creator<Class> CREATOR = new Parcelable.Creator<Class>() {

            @Override
            public Class createFromParcel(Parcel source) {
                // Rebuilds the constant from the ordinal written by writeToParcel. An int outside
                // 0..5 throws ArrayIndexOutOfBoundsException rather than giving null.
                return Class.values()[source.readInt()];
            }

            @Override
            public Class[] newArray(int size) {
                return new Class[size];
            }

        };

        public int getId() {
            return ordinal();
        }

        /**
         * First letter of the constant name, so S yields 'S'. get(char) matches against this.
         */
        public char getName() {
            return name().charAt(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        /**
         * Scans the six constants in order and is case-sensitive, so 'A' gives A while 'a' gives
         * null. Any unmatched letter gives null.
         */
        public static Car.Class get(char name) {
            for (Car.Class clazz: values())
                if (clazz.getName() == name)
                    return clazz;

            return null;
        }

        /**
         * Wraps a fresh values() copy with Arrays.asList, so the list has a fixed size. add or
         * remove throws UnsupportedOperationException, and set changes only this copy.
         */
        public static List<Car.Class> getAll() {
            return Arrays.asList(values());
        }

    }

    /**
     * Named car editions. Car stores the style as its display string rather than as this enum, so
     * text that matches no constant can still be held there.
     */
    public enum Style implements Parcelable {

        DEFAULT             ("Default"              ),
        C_SPEC              ("C-Spec"               ),
        B_SPEC              ("B-Spec"               ),
        A_SPEC              ("A-Spec"               ),
        TREASURE_HUNTER     ("Treasure Hunter"      ),
        JUGGERNAUT          ("Juggernaut"           ),
        COP_EDITION         ("Cop Edition"          ),
        LIMITED_EDITION     ("Limited Edition"      ),
        ACHIEVEMENT_EDITION ("Achievement Edition"  ),
        SPEEDHUNTERS        ("SpeedHunters"         ),
        ELITE               ("Elite"                );



        public static final String KEY = Style.class.getSimpleName();

        public static final Parcelable.Creator<Style> CREATOR = new Parcelable.Creator<Style>() {

            @Override
            public Style createFromParcel(Parcel source) {
                // Decodes an ordinal the same way as Class. Valid indexes are 0..10 for the eleven
                // constants.
                return Style.values()[source.readInt()];
            }

            @Override
            public Style[] newArray(int size) {
                return new Style[size];
            }

        };


        /**
         * Display text used both for showing and for get(String). It must stay unique among the
         * constants, because get returns the first match.
         */
        private String mName = null;


        Style(String name) {
            mName = name;
        }

        public int getId() {
            return ordinal();
        }

        public String getName() {
            return mName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        /**
         * Exact, case-sensitive match on the display text: "C-Spec" finds C_SPEC, but "c-spec" and
         * "C_SPEC" give null. A null name also gives null, because equals(null) is false.
         */
        public static Car.Style get(String name) {
            for (Car.Style style: values())
                if (style.getName().equals(name))
                    return style;

            return null;
        }

        public static List<Car.Style> getAll() {
            return Arrays.asList(values());
        }

    }

    /**
     * Car's comparisons order makes by this declaration order (the ordinal), not by the display
     * text.
     */
    public enum Make implements Parcelable {

        ALFA_ROMEO          ("Alfa Romeo"           ),
        ASTON_MARTIN        ("Aston Martin"         ),
        AUDI                ("Audi"                 ),
        BMW                 ("BMW"                  ),
        BENTLEY             ("Bentley"              ),
        BUGATTI             ("Bugatti"              ),
        CADILLAC            ("Cadillac"             ),
        CATERHAM            ("Caterham"             ),
        CHEVROLET           ("Chevrolet"            ),
        /**
         * The display text ends in U+00AE, the registered sign, so get(String) matches only input
         * that includes that character.
         */
        CHRYSLER            ("Chrysler\u00AE"       ),
        DODGE               ("Dodge"                ),
        FORD                ("Ford"                 ),
        FORD_SHELBY         ("Ford Shelby\u00AE"    ),
        HUMMER              ("Hummer"               ),
        INFINITI            ("Infiniti"             ),
        JAGUAR              ("Jaguar"               ),
        KOENIGSEGG          ("Koenigsegg"           ),
        LAMBORGHINI         ("Lamborghini"          ),
        LANCIA              ("Lancia"               ),
        LEXUS               ("Lexus"                ),
        LOTUS               ("Lotus"                ),
        MARUSSIA            ("Marussia"             ),
        MAZDA               ("Mazda"                ),
        MCLAREN             ("McLaren"              ),
        MERCEDES_BENZ       ("Mercedes-Benz"        ),
        MITSUBISHI          ("Mitsubishi"           ),
        NFS_WORLD           ("NFS World"            ),
        NISSAN              ("Nissan"               ),
        PAGANI              ("Pagani"               ),
        PLYMOUTH            ("Plymouth\u00AE"       ),
        PONTIAC             ("Pontiac"              ),
        PORSCHE             ("Porsche"              ),
        RENAULT_SPORT       ("Renault Sport"        ),
        SCION               ("Scion"                ),
        SHELBY              ("Shelby"               ),
        SUBARU              ("Subaru"               ),
        TOYOTA              ("Toyota"               ),
        VOLKSWAGEN          ("Volkswagen"           );

        public static final String KEY = Make.class.getSimpleName();

        public static final Parcelable.Creator<Make> CREATOR = new Parcelable.Creator<Make>() {

            @Override
            public Make createFromParcel(Parcel source) {
                // Decodes an ordinal. The int must lie within 0..37 for the thirty-eight
                // constants.
                return Make.values()[source.readInt()];
            }

            @Override
            public Make[] newArray(int size) {
                return new Make[size];
            }

        };


        private String mName = null;



        Make(String name) {
            mName = name;
        }

        public int getId() {
            return ordinal();
        }

        public String getName() {
            return mName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        /**
         * Exact, case-sensitive scan like Style.get. It returns null when nothing matches or when
         * name is null.
         */
        public static Car.Make get(String name) {
            for (Car.Make make: values())
                if (make.getName().equals(name))
                    return make;

            return null;
        }

        public static List<Car.Make> getAll() {
            return Arrays.asList(values());
        }

    }

    /**
     * Drive layouts whose constant names double as display text through getName.
     */
    public enum Drivetrain implements Parcelable {

        FWD, RWD, AWD;

        public static final Parcelable.Creator<Drivetrain> CREATOR = new Parcelable.Creator<Drivetrain>() {

            @Override
            public Drivetrain createFromParcel(Parcel source) {
                // Decodes an ordinal. Only 0, 1 and 2 are valid.
                return Drivetrain.values()[source.readInt()];
            }

            @Override
            public Drivetrain[] newArray(int size) {
                return new Drivetrain[size];
            }

        };

        public int getId() {
            return ordinal();
        }

        public String getName() {
            return name();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        /**
         * Unlike the other lookups this one ignores case, so "awd" and "AWD" both give AWD. Null
         * or unknown text gives null.
         */
        public static Drivetrain get(String name) {
            for (Drivetrain drivetrain: values())
                if (drivetrain.getName().equalsIgnoreCase(name))
                    return drivetrain;

            return null;
        }

        public static List<Drivetrain> getAll() {
            return Arrays.asList(values());
        }

    }

    /**
     * Equals "Car".
     */
    public static final String KEY = Car.class.getSimpleName();

    /**
     * The id-less constructor leaves this at 0. equals and hashCode depend on this field alone.
     */
    private long            mId                 = 0;
    private Car.Class       mClass              = null;
    private Car.Make        mMake               = null;
    private String          mModel              = null;
    /**
     * A plain string rather than a Style, so it may hold a Style display name or any other text.
     * Comparisons and toString test it against the Default display name.
     */
    private String          mStyle              = null;
    private String          mEngine             = null;
    private Car.Drivetrain  mDrivetrain         = null;
    /**
     * Two independent setup slots, selected by the boolean passed to getSetupId and setSetupId.
     * mIsRemote is a separate flag and does not choose between them.
     */
    private long            mLocalSetupId       = 0;
    private long            mRemoteSetupId      = 0;
    private boolean         mIsRemote           = false;

    /**
     * Leaves every field at its default: ids 0, references null, not remote.
     */
    public Car() {}

    public Car(long id, Car.Class clazz, Car.Make make, String model, String style, String engine,
               Car.Drivetrain drivetrain, long localSetupId, long remoteSetupId, boolean isRemote) {

        mId             = id            ;
        mClass          = clazz         ;
        mMake           = make          ;
        mModel          = model         ;   
        mStyle          = style         ;   
        mEngine         = engine        ;   
        mDrivetrain     = drivetrain    ;   
        mLocalSetupId   = localSetupId  ;
        mRemoteSetupId  = remoteSetupId ;
        mIsRemote       = isRemote      ;
    }

    /**
     * Delegates to the full constructor with id 0.
     */
    public Car(Car.Class clazz, Car.Make make, String model, String style, String engine,
               Car.Drivetrain drivetrain, long localSetupId, long remoteSetupId, boolean isRemote) {
        this(0, clazz, make, model, style, engine, drivetrain, localSetupId, remoteSetupId, isRemote);
    }

    public long getId() {
        return mId;
    }

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * Car().setId(3).setMake(Car.Make.AUDI).
     */
    public Car setId(long id) {
        mId = id;
        return this;
    }

    public Car.Class getClazz() {
        return mClass;
    }

    public Car setClazz(Car.Class clazz) {
        mClass = clazz;
        return this;
    }

    public Car.Make getMake() {
        return mMake;
    }

    public Car setMake(Car.Make make) {
        mMake = make;
        return this;
    }

    public String getModel() {
        return mModel;
    }

    public Car setModel(String model) {
        mModel = model;
        return this;
    }

    public String getStyle() {
        return mStyle;
    }

    public Car setStyle(String style) {
        mStyle = style;
        return this;
    }

    /**
     * Stores the style's display text, so C_SPEC becomes "C-Spec". A null style throws
     * NullPointerException at getName.
     */
    public Car setStyle(Car.Style style) {
        mStyle = style.getName();
        return this;
    }

    public String getEngine() {
        return mEngine;
    }

    public Car setEngine(String engine) {
        mEngine = engine;
        return this;
    }

    public Car.Drivetrain getDrivetrain() {
        return mDrivetrain;
    }

    public Car setDrivetrain(Car.Drivetrain drivetrain) {
        mDrivetrain = drivetrain;
        return this;
    }

    /**
     * false reads the local id and true reads the remote id. The object's own mIsRemote is not
     * consulted.
     */
    public long getSetupId(boolean isRemote) {
        return (!isRemote ? mLocalSetupId: mRemoteSetupId);
    }

    /**
     * Writes only the slot chosen by isRemote. For example, setSetupId(5, true) changes
     * mRemoteSetupId and leaves mLocalSetupId as it was.
     */
    public Car setSetupId(long id, boolean isRemote) {
        if (!isRemote)
            mLocalSetupId = id;
        else
            mRemoteSetupId = id;

        return this;
    }

    public boolean getIsRemote() {
        return mIsRemote;
    }

    public Car setIsRemote(boolean value) {
        mIsRemote = value;
        return this;
    }

    /**
     * Requires a non-null class, since getName is called on it. Class S with style "Elite" gives
     * "S :: Elite".
     */
    public String getClassAndStyle() {
        return mClass.getName() + " :: " + mStyle;
    }

    /**
     * Two cars are equal when their ids match, whatever the other fields hold. Because the test is
     * instanceof, subclass instances also qualify.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Car))
            return false;

        Car car = (Car)o;
        if (mId != car.mId)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only mId, in step with equals: 31 * 17 + Long.valueOf(mId).hashCode().
        int result = 17;
        result = 31 * result + Long.valueOf(mId).hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // A missing make or an empty or null model prints "[ N/A ]" in its place.
        result.append((mMake != null) ? mMake.getName() : "[ N/A ]");
        result.append(" :: ");
        result.append(!TextUtils.isEmpty(mModel) ? mModel : "[ N/A ]");

        // Style.get returns DEFAULT only for the exact text "Default", so only that text skips the
        // suffix. Make AUDI, model "X" and style "Elite" give "Audi :: X :: Elite".
        if (Style.get(mStyle) != Style.DEFAULT)
            result.append(" :: ").append(mStyle);

        return result.toString();
    }

    // Orders by make, model, default style first, class, then style name; nulls go last.
    @Override
    public int compareTo(Car car) {
        int result;

        // Every key uses the same null rule. Null against non-null gives 1, non-null against null
        // gives -1, and two nulls tie and pass to the next key. Make is compared by enum ordinal.
        if (mMake == null)               result = (car.mMake == null ? 0: 1);
        else {
            if (car.mMake == null)       result = -1;
            else result = mMake.compareTo(car.mMake);
        }

        if (result == 0) {
            if (mModel == null)          result = (car.mModel == null ? 0: 1);
            else {
                if (car.mModel == null)  result = -1;
                else result = mModel.compareTo(car.mModel);
            }

            if (result == 0) {
                // This step sorts only on whether a style is the Default text. Default comes
                // before any other style, and two non-default styles tie here, so class can decide
                // before the style names are compared.
                if (mStyle == null)          result = (car.mStyle == null ? 0: 1);
                else {
                    if (car.mStyle == null)  result = -1;
                    else {
                        if (mStyle.equals(Car.Style.DEFAULT.getName()))
                            result = (car.mStyle.equals(Car.Style.DEFAULT.getName()) ? 0 : -1);
                        else {
                            if (car.mStyle.equals(Car.Style.DEFAULT.getName()))
                                result = 1;
                            else
                                result = 0;
                        }
                    }
                }

                // Class decides only between cars whose make, model and Default status match. Two
                // cars of one make and model styled "Elite" in class A and "C-Spec" in class B put
                // class A first, while a "Default" class B car comes before both.
                if (result == 0) {
                    if (mClass == null)         result = (car.mClass == null ? 0: 1);
                    else {
                        if (car.mClass == null) result = -1;
                        else result = mClass.compareTo(car.mClass);
                    }

                    if (result == 0) {
                        // This is reached only when the style step tied, which rules out exactly
                        // one null style. So compareTo runs only on two non-null strings, in
                        // case-sensitive String order, e.g. "A-Spec" before "Elite".
                        if (mStyle == null && car.mStyle == null) result = 0;
                        else result = mStyle.compareTo(car.mStyle);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format and must match the Parcel constructor read
        // for read. Any new field has to be written and read at the same position in both.
        dest.writeLong          (mId                 );
        // writeParcelable records the enum's class name before its ordinal, and for null it writes
        // a null marker that readParcelable turns back into null.
        dest.writeParcelable    (mClass, flags       );
        dest.writeParcelable    (mMake, flags        );
        dest.writeString        (mModel              );
        dest.writeString        (mStyle              );
        dest.writeString        (mEngine             );
        dest.writeParcelable    (mDrivetrain, flags  );
        dest.writeLong          (mLocalSetupId       );
        dest.writeLong          (mRemoteSetupId      );
        // The boolean travels as one byte, 1 for true and 0 for false, and is read back by
        // comparing with 1.
        dest.writeByte          ((byte)(mIsRemote ? 1: 0));
    }

    @SuppressWarnings("NullableProblems")
    public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {

        @Override
        public Car createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which consumes exactly what writeToParcel
            // wrote.
            return new Car(source);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }

    };

    // Orders by class, make, model, default style first, then style name; nulls go last.
    public static final Comparator<Car> ORDER_CLASS = new Comparator<Car>() {

        // Unlike compareTo, class is settled before make, so a class A car comes before a class B
        // car whatever their makes. The closing style-name step is likewise reached only with two
        // non-null styles.
        @Override
        public int compare(Car lhs, Car rhs) {
            int result;

            if (lhs.mClass == null)         result = (rhs.mClass == null ? 0: 1);
            else {
                if (rhs.mClass == null)     result = -1;
                else result = lhs.mClass.compareTo(rhs.mClass);
            }

            if (result == 0) {
                if (lhs.mMake == null)          result = (rhs.mMake == null ? 0: 1);
                else {
                    if (rhs.mMake == null)      result = -1;
                    else result = lhs.mMake.compareTo(rhs.mMake);
                }

                if (result == 0) {
                    if (lhs.mModel == null)         result = (rhs.mModel == null ? 0: 1);
                    else {
                        if (rhs.mModel == null)     result = -1;
                        else result = lhs.mModel.compareTo(rhs.mModel);
                    }

                    if (result == 0) {
                        if (lhs.mStyle == null)         result = (rhs.mStyle == null ? 0: 1);
                        else {
                            if (rhs.mStyle == null)     result = -1;
                            else {
                                if (lhs.mStyle.equals(Car.Style.DEFAULT.getName()))
                                    result = (rhs.mStyle.equals(Car.Style.DEFAULT.getName()) ? 0 : -1);
                                else {
                                    if (rhs.mStyle.equals(Car.Style.DEFAULT.getName()))
                                        result = 1;
                                    else
                                        result = 0;
                                }
                            }
                        }

                        if (result == 0) {
                            if (lhs.mStyle == null && rhs.mStyle == null) result = 0;
                            else result = lhs.mStyle.compareTo(rhs.mStyle);
                        }
                    }
                }
            }

            return result;
        }

    };

    /**
     * Maps each class to its localized label. The switch covers all six constants, so null comes
     * back only for a null class.
     */
    public static String getClass(Resources res, Car.Class clazz) {
        if (clazz != null)
            switch (clazz) {
                case E:  return res.getString(R.string.car_class_e);
                case D:  return res.getString(R.string.car_class_d);
                case C:  return res.getString(R.string.car_class_c);
                case B:  return res.getString(R.string.car_class_b);
                case A:  return res.getString(R.string.car_class_a);
                case S:  return res.getString(R.string.car_class_s);
            }

        return null;
    }

    /**
     * Same mapping as getClass, but to the resource strings for the class tabs' tags. A null class
     * gives null.
     */
    public static String getClassTabTag(Resources res, Car.Class clazz) {
        if (clazz != null)
            switch (clazz) {
                case E:  return res.getString(R.string.select_car_tab_class_e_tag);
                case D:  return res.getString(R.string.select_car_tab_class_d_tag);
                case C:  return res.getString(R.string.select_car_tab_class_c_tag);
                case B:  return res.getString(R.string.select_car_tab_class_b_tag);
                case A:  return res.getString(R.string.select_car_tab_class_a_tag);
                case S:  return res.getString(R.string.select_car_tab_class_s_tag);
            }

        return null;
    }

    /**
     * Same mapping again, to the class tabs' title strings. A null class gives null.
     */
    public static String getClassTabTitle(Resources res, Car.Class clazz) {
        if (clazz != null)
            switch (clazz) {
                case E:  return res.getString(R.string.select_car_tab_class_e_title);
                case D:  return res.getString(R.string.select_car_tab_class_d_title);
                case C:  return res.getString(R.string.select_car_tab_class_c_title);
                case B:  return res.getString(R.string.select_car_tab_class_b_title);
                case A:  return res.getString(R.string.select_car_tab_class_a_title);
                case S:  return res.getString(R.string.select_car_tab_class_s_title);
            }

        return null;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each enum's class loader lets
     * readParcelable find that enum's CREATOR.
     */
    public Car(Parcel source) {
        mId                 = source.readLong(      );
        mClass              = source.readParcelable(Car.Class.class.getClassLoader()        );
        mMake               = source.readParcelable(Car.Make.class.getClassLoader()         );
        mModel              = source.readString(                                            );
        mStyle              = source.readString(                                            );
        mEngine             = source.readString(                                            );
        mDrivetrain         = source.readParcelable(Car.Drivetrain.class.getClassLoader()   );
        mLocalSetupId       = source.readLong(                                              );
        mRemoteSetupId      = source.readLong(                                              );
        mIsRemote           = (source.readByte() == 1                                       );
    }

}
