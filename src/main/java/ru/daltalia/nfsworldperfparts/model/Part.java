/*
 * Models a performance part by color, type and quality, optionally bound to the ImageView, Button,
 * icon and title that show it. It also supplies static lookups from the nested enums to localized
 * strings, colors and drawables. Each enum parcels as its ordinal, so ordinals serve as ids both
 * in parcels and in asset file names. A Part parcels only its enums, icon and title; the view and
 * button references come back null. loadImage builds an asset path from localized folder names and
 * enum ids, decodes the JPEG, optionally crops it to a preview, and falls back to a shared
 * placeholder when loading fails.
 */
package ru.daltalia.nfsworldperfparts.model;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.daltalia.nfsworldperfparts.R;

public class Part implements Parcelable {

   private static final String LOG_TAG = Part.class.getSimpleName();

   /**
    * Fixed pieces of the asset path assembled in loadImage; BASE_PATH is relative to the assets
    * root, which is why the error log prefixes it with assets/.
    */
   private static final String BASE_PATH = "Images/Parts/";
   private static final String SLASH = "/";
   private static final String FILE_PRE = "P";
   private static final String FILE_EXTENSION = ".jpg";

   /**
    * Cached cropped placeholder shared by every preview caller; it is read and written only inside
    * the synchronized loadImageNotAvailable and rebuilt when found recycled.
    */
   private static Bitmap sPreviewNotAvailable = null;

   /**
    * The ordinal is the id written to parcels and the second digit of the asset file name, so
    * reordering or inserting constants changes both.
    */
   public enum Type implements Parcelable {

      ENGINE,
      FORCED_INDUCTION,
      TRANSMISSION,
      SUSPENSION,
      BRAKES,
      TIRES;

      public static final String KEY = Type.class.getSimpleName();

      public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {

         public Type createFromParcel(final Parcel in) {
            // Reads back the ordinal written by writeToParcel; an int outside 0..5 throws
            // ArrayIndexOutOfBoundsException rather than yielding null.
            return Type.values()[in.readInt()];
         }

         public Type[] newArray(final int size) {
            return new Type[size];
         }
      };

      /**
       * Same as ordinal, so ids run from 0 to 5 in declaration order: ENGINE is 0 and TIRES is 5.
       */
      public int getId() {
         return ordinal();
      }

      public int describeContents() {
         return 0;
      }

      public void writeToParcel(final Parcel dest, final int flags) {
         dest.writeInt(ordinal());
      }

      /**
       * Returns a fixed-size list view over a fresh values() array; add and remove throw
       * UnsupportedOperationException.
       */
      public static List<Type> getAll() {
         return Arrays.asList(values());
      }
   }

   /**
    * The series id supplies the third digit of the asset file name, and getSeries supplies the
    * series folder name.
    */
   public enum Series implements Parcelable {

      STREET,
      RACE,
      PRO,
      ULTRA;

      public static final String KEY = Series.class.getSimpleName();

      public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {

         public Series createFromParcel(final Parcel in) {
            // An int outside 0..3 throws ArrayIndexOutOfBoundsException, unlike Series.get, which
            // returns null.
            return Series.values()[in.readInt()];
         }

         public Series[] newArray(final int size) {
            return new Series[size];
         }
      };

      public int getId() {
         return ordinal();
      }

      public int describeContents() {
         return 0;
      }

      public void writeToParcel(final Parcel dest, final int flags) {
         dest.writeInt(ordinal());
      }

      /**
       * Linear search by id; any id outside 0..3 returns null instead of throwing.
       */
      public static Series get(final int id) {
         for (Series series : values()) {
            if (series.getId() == id) {
               return series;
            }
         }
         return null;
      }

      public static List<Series> getAll() {
         return Arrays.asList(values());
      }

   }

   /**
    * The color id is the first digit of the asset file name, and getName gives the letters Y, B, R
    * and G, which are distinct for the four constants, as get(char) requires.
    */
   public enum Color implements Parcelable {

      YELLOW,
      BLUE,
      RED,
      GREEN;

      public static final String KEY = Color.class.getSimpleName();

      public static final Parcelable.Creator<Color> CREATOR = new Parcelable.Creator<Color>() {

         public Color createFromParcel(final Parcel in) {
            return Color.values()[in.readInt()];
         }

         public Color[] newArray(final int size) {
            return new Color[size];
         }
      };

      public int getId() {
         return ordinal();
      }

      // first letter of the constant name
      public char getName() {
         return name().charAt(0);
      }

      public int describeContents() {
         return 0;
      }

      public void writeToParcel(final Parcel dest, final int flags) {
         dest.writeInt(ordinal());
      }

      /**
       * Matches the letter case-sensitively, so 'B' returns BLUE while 'b' or any unknown letter
       * returns null.
       */
      public static Color get(final char name) {
         for (Color color : values()) {
            if (color.getName() == name) {
               return color;
            }
         }
         return null;
      }

      public static List<Color> getAll() {
         return Arrays.asList(values());
      }
   }

   /**
    * The quality id is the last digit of the asset file name.
    */
   public enum Quality implements Parcelable {

      IMPROVED,
      SPORT,
      TUNED;

      public static final String KEY = Quality.class.getSimpleName();

      public static final Parcelable.Creator<Quality> CREATOR = new Parcelable.Creator<Quality>() {

         public Quality createFromParcel(final Parcel in) {
            return Quality.values()[in.readInt()];
         }

         public Quality[] newArray(final int size) {
            return new Quality[size];
         }
      };

      public int getId() {
         return ordinal();
      }

      public int describeContents() {
         return 0;
      }

      public void writeToParcel(final Parcel dest, final int flags) {
         dest.writeInt(ordinal());
      }

      /**
       * Linear search by id; any id outside 0..2 returns null.
       */
      public static Quality get(final int id) {
         for (Quality quality : values()) {
            if (quality.getId() == id) {
               return quality;
            }
         }
         return null;
      }

      public static List<Quality> getAll() {
         return Arrays.asList(values());
      }

   }


   /**
    * Crop window for previews: a 60x60 square whose top-left corner is at (10, 74), so a source
    * image must be at least 70 pixels wide and 134 tall.
    */
   private static final int PREVIEW_START_X = 10;
   private static final int PREVIEW_START_Y = 74;
   private static final int PREVIEW_SIZE = 60;

   public static final String KEY = Part.class.getSimpleName();

   /**
    * Delegates to the Parcel constructor, which reads fields in the same order that writeToParcel
    * writes them.
    */
   public static final Parcelable.Creator<Part> CREATOR = new Parcelable.Creator<Part>() {

      public Part createFromParcel(final Parcel in) {
         return new Part(in);
      }

      public Part[] newArray(final int size) {
         return new Part[size];
      }
   };

   /**
    * Any field may be null; constructors leave the fields they do not take as null, and every
    * setter returns this so calls can be chained.
    */
   private Part.Color mColor = null;
   private Part.Type mType = null;
   private Part.Quality mQuality = null;

   /**
    * These view references live only in memory, and writeToParcel does not write them.
    */
   private ImageView mImageView = null;
   private Button mButton = null;

   private Bitmap mTypeIcon = null;
   private String mTypeTitle = null;

   /**
    * All fields start null and are filled through the chained setters.
    */
   public Part() {
   }

   /**
    * Every other value constructor delegates here, passing null for each value it does not take.
    */
   public Part(final Part.Color color, final Part.Type type,
               final Part.Quality quality, final ImageView imageView,
               final Button button, final Bitmap typeIcon, final String typeTitle) {
      mColor = color;
      mType = type;
      mQuality = quality;
      mImageView = imageView;
      mButton = button;
      mTypeIcon = typeIcon;
      mTypeTitle = typeTitle;
   }

   public Part(final Part.Color color, final Part.Type type) {
      this(color, type, null, null, null, null, null);
   }

   public Part(final Part.Color color, final Part.Type type,
               final ImageView imageView, final Button button,
               final Bitmap typeIcon) {
      this(color, type, null, imageView, button, typeIcon, null);
   }

   public Part(final Part.Color color, final Part.Type type,
               final ImageView imageView, final Button button,
               final Bitmap typeIcon, final String typeTitle) {
      this(color, type, null, imageView, button, typeIcon, typeTitle);
   }

   /**
    * Only constructor that takes a quality without a type, so mType stays null.
    */
   public Part(final Part.Color color, final Part.Quality quality,
               final ImageView imageView, final Bitmap typeIcon) {
      this(color, null, quality, imageView, null, typeIcon, null);
   }

   public Part(final Part.Color color, final Part.Type type,
               final Part.Quality quality, final ImageView imageView,
               final Bitmap typeIcon) {
      this(color, type, quality, imageView, null, typeIcon, null);
   }

   /**
    * Must read in the exact order writeToParcel writes: color, type, quality, icon, title. A null
    * field written with writeParcelable reads back as null. mImageView and mButton are not
    * restored and stay null.
    */
   public Part(final Parcel in) {
      mColor = in.readParcelable(Part.Color.class.getClassLoader());
      mType = in.readParcelable(Part.Type.class.getClassLoader());
      mQuality = in.readParcelable(Part.Quality.class.getClassLoader());
      mTypeIcon = in.readParcelable(Bitmap.class.getClassLoader());
      mTypeTitle = in.readString();
   }

   public Part.Color getColor() {
      return mColor;
   }

   public Part setColor(final Part.Color color) {
      mColor = color;
      return this;
   }

   public Part.Type getType() {
      return mType;
   }

   public Part setType(final Part.Type type) {
      mType = type;
      return this;
   }

   public Part.Quality getQuality() {
      return mQuality;
   }

   public Part setQuality(final Part.Quality quality) {
      mQuality = quality;
      return this;
   }

   public ImageView getImageView() {
      return mImageView;
   }

   public Part setImageView(final ImageView imageView) {
      mImageView = imageView;
      return this;
   }

   public Button getButton() {
      return mButton;
   }

   public Part setButton(final Button button) {
      mButton = button;
      return this;
   }

   public Bitmap getTypeIcon() {
      return mTypeIcon;
   }

   public Part setTypeIcon(final Bitmap typeIcon) {
      mTypeIcon = typeIcon;
      return this;
   }

   public String getTypeTitle() {
      return mTypeTitle;
   }

   public Part setTypeTitle(final String typeTitle) {
      mTypeTitle = typeTitle;
      return this;
   }

   public int describeContents() {
      return 0;
   }

   /**
    * This order fixes the order the Parcel constructor reads. The view and button are not written.
    */
   public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeParcelable(mColor, flags);
      dest.writeParcelable(mType, flags);
      dest.writeParcelable(mQuality, flags);
      dest.writeParcelable(mTypeIcon, flags);
      dest.writeString(mTypeTitle);
   }

   /**
    * Turns a Parcelable[] into a Part[], where casting an array created as Parcelable[] would
    * throw ClassCastException. Every non-null element must be a Part, or System.arraycopy throws
    * ArrayStoreException. A null input returns null, and an empty one returns an empty array.
    */
   public static Part[] arrayCopyOf(final Parcelable[] build) {
      Part[] newBuild = null;
      if (build != null) {
         newBuild = new Part[build.length];
         System.arraycopy(build, 0, newBuild, 0, build.length);
      }
      return newBuild;
   }

   /**
    * Localized color name, which loadImage also uses as the color folder of the asset path; a null
    * color gives null.
    */
   public static String getColorTitle(final Resources res, final Color color) {

      if (color != null) {
         switch (color) {
         case YELLOW:
            return res.getString(R.string.part_color_yellow);
         case BLUE:
            return res.getString(R.string.part_color_blue);
         case RED:
            return res.getString(R.string.part_color_red);
         case GREEN:
            return res.getString(R.string.part_color_green);
         default:
            break;
         }
      }

      return null;
   }

   /**
    * Resolves the color resource to an ARGB int through Resources.getColor; a null color gives -1.
    */
   public static int getColor(final Resources res, final Color color) {

      if (color != null) {
         switch (color) {
         case YELLOW:
            return res.getColor(R.color.yellow);
         case BLUE:
            return res.getColor(R.color.blue_dodger);
         case RED:
            return res.getColor(R.color.red);
         case GREEN:
            return res.getColor(R.color.green);
         default:
            break;
         }
      }

      return -1;
   }

   /**
    * Unlike the other color lookups, a null color falls back to the black main button drawable
    * instead of a marker value.
    */
   public static int getColorResId(final Color color) {

      if (color != null) {
         switch (color) {
         case YELLOW:
            return R.drawable.button_main_yellow;
         case BLUE:
            return R.drawable.button_main_blue;
         case RED:
            return R.drawable.button_main_red;
         case GREEN:
            return R.drawable.button_main_green;
         default:
            break;
         }
      }

      return R.drawable.button_main_black;
   }

   /**
    * A null color gives -1, so callers must check the result before using it as a resource id.
    */
   public static int getDrawableResId(final Color color) {

      if (color != null) {
         switch (color) {
         case YELLOW:
            return R.drawable.button_info_yellow;
         case BLUE:
            return R.drawable.button_info_blue;
         case RED:
            return R.drawable.button_info_red;
         case GREEN:
            return R.drawable.button_info_green;
         default:
            break;
         }
      }
      return -1;
   }

   /**
    * Same mapping as getDrawableResId, but to the target variants; a null color gives -1.
    */
   public static int getTargetDrawableResId(final Color color) {

      if (color != null) {
         switch (color) {
         case YELLOW:
            return R.drawable.button_info_yellow_target;
         case BLUE:
            return R.drawable.button_info_blue_target;
         case RED:
            return R.drawable.button_info_red_target;
         case GREEN:
            return R.drawable.button_info_green_target;
         default:
            break;
         }
      }

      return -1;
   }
   
   /**
    * Shorthand for the plain localized type name with its spaces kept.
    */
   public static String getType(final Resources res, final Type type) {
      return getType(res, type, false);
   }
   
   /**
    * Looks up the localized type name. With isWithUnderscore, each space becomes an underscore, so
    * a name such as "A B" turns into "A_B", the form loadImage uses as a folder name. A null type
    * yields null and skips the replacement.
    */
   public static String getType(final Resources res, final Type type, final boolean isWithUnderscore) {

      String name = null;

      if (type != null) {
         switch (type) {
         case ENGINE:
            name = res.getString(R.string.part_type_engine);
            break;
         case FORCED_INDUCTION:
            name = res.getString(R.string.part_type_forced_induction);
            break;
         case TRANSMISSION:
            name = res.getString(R.string.part_type_transmission);
            break;
         case SUSPENSION:
            name = res.getString(R.string.part_type_suspension);
            break;
         case BRAKES:
            name = res.getString(R.string.part_type_brakes);
            break;
         case TIRES:
            name = res.getString(R.string.part_type_tires);
            break;
         default:
            break;
         }
      }

      if (name != null && isWithUnderscore) {
         name = name.replace(" ", "_");
      }

      return name;
   }

   /**
    * Prefixes the type name with car details joined by " :: ": ENGINE gets the engine's string
    * form and TRANSMISSION the drivetrain's name. For example, engine X gives "X :: " followed by
    * the engine title. car is dereferenced only for those two types and must be non-null then;
    * other types return the plain name, and a null type returns null without touching car.
    */
   public static String getTypeTitle(final Resources res, final Type type,
                                     final Car car) {

      String title = getType(res, type);

      if (title != null) {
         if (type == Part.Type.ENGINE) {
            if (car.getEngine() != null) {
               title = car.getEngine() + " :: " + title;
            }
         }
         else if (type == Part.Type.TRANSMISSION) {
            if (car.getDrivetrain() != null) {
               title = car.getDrivetrain().getName() + " :: " + title;
            }
         }
      }

      return title;
   }

   /**
    * Localized series name, which loadImage uses as the series folder; a null series gives null.
    */
   public static String getSeries(final Resources res, final Series series) {

      if (series != null) {
         switch (series) {
         case STREET:
            return res.getString(R.string.part_series_street);
         case RACE:
            return res.getString(R.string.part_series_race);
         case PRO:
            return res.getString(R.string.part_series_pro);
         case ULTRA:
            return res.getString(R.string.part_series_ultra);
         default:
            break;
         }
      }

      return null;
   }

   public static String getQuality(final Resources res, final Quality quality) {

      if (quality != null) {
         switch (quality) {
         case IMPROVED:
            return res.getString(R.string.part_quality_improved);
         case SPORT:
            return res.getString(R.string.part_quality_sport);
         case TUNED:
            return res.getString(R.string.part_quality_tuned);
         default:
            break;
         }
      }

      return null;
   }

   /**
    * Display color for each quality; a null quality gives -1. SPORT uses the same blue_dodger
    * resource as the BLUE part color.
    */
   public static int getQualityColor(final Resources res,
                                     final Quality quality) {

      if (quality != null) {
         switch (quality) {
         case IMPROVED:
            return res.getColor(R.color.silver);
         case SPORT:
            return res.getColor(R.color.blue_dodger);
         case TUNED:
            return res.getColor(R.color.main);
         default:
            break;
         }
      }

      return -1;
   }

   /**
    * Reuses the color info drawables: IMPROVED maps to silver, SPORT to blue and TUNED to yellow.
    */
   public static int getQualityResId(final Quality quality) {

      if (quality != null) {
         switch (quality) {
         case IMPROVED:
            return R.drawable.button_info_silver;
         case SPORT:
            return R.drawable.button_info_blue;
         case TUNED:
            return R.drawable.button_info_yellow;
         default:
            break;
         }
      }

      // -1 marks a null quality or one with no info drawable.
      return -1;
   }

   /**
    * Two-level lookup of the info text for a type and color pair. Each inner switch is guarded by
    * a color check and breaks out to the final return, so a null type or a null color gives null.
    */
   public static String getTypeColorInfo(final Resources res,
                                         final Color color, final Type type) {

      if (type != null) {
         switch (type) {
         case ENGINE:
            if (color != null) {
               switch (color) {
               case YELLOW:
                  return res.getString(R.string.part_yellow_engine_info);
               case BLUE:
                  return res.getString(R.string.part_blue_engine_info);
               case RED:
                  return res.getString(R.string.part_red_engine_info);
               case GREEN:
                  return res.getString(R.string.part_green_engine_info);
               default:
                  break;
               }
            }
            break;
         case FORCED_INDUCTION:
            if (color != null) {
               switch (color) {
               case YELLOW:
                  return res
                     .getString(R.string.part_yellow_forced_induction_info);
               case BLUE:
                  return res
                     .getString(R.string.part_blue_forced_induction_info);
               case RED:
                  return res.getString(R.string.part_red_forced_induction_info);
               case GREEN:
                  return res
                     .getString(R.string.part_green_forced_induction_info);
               default:
                  break;
               }
            }
            break;
         case TRANSMISSION:
            if (color != null) {
               switch (color) {
               case YELLOW:
                  return res.getString(R.string.part_yellow_transmission_info);
               case BLUE:
                  return res.getString(R.string.part_blue_transmission_info);
               case RED:
                  return res.getString(R.string.part_red_transmission_info);
               case GREEN:
                  return res.getString(R.string.part_green_transmission_info);
               default:
                  break;
               }
            }
            break;
         case SUSPENSION:
            if (color != null) {
               switch (color) {
               case YELLOW:
                  return res.getString(R.string.part_yellow_suspension_info);
               case BLUE:
                  return res.getString(R.string.part_blue_suspension_info);
               case RED:
                  return res.getString(R.string.part_red_suspension_info);
               case GREEN:
                  return res.getString(R.string.part_green_suspension_info);
               default:
                  break;
               }
            }
            break;
         case BRAKES:
            if (color != null) {
               switch (color) {
               case YELLOW:
                  return res.getString(R.string.part_yellow_brakes_info);
               case BLUE:
                  return res.getString(R.string.part_blue_brakes_info);
               case RED:
                  return res.getString(R.string.part_red_brakes_info);
               case GREEN:
                  return res.getString(R.string.part_green_brakes_info);
               default:
                  break;
               }
            }
            break;
         case TIRES:
            if (color != null) {
               switch (color) {
               case YELLOW:
                  return res.getString(R.string.part_yellow_tires_info);
               case BLUE:
                  return res.getString(R.string.part_blue_tires_info);
               case RED:
                  return res.getString(R.string.part_red_tires_info);
               case GREEN:
                  return res.getString(R.string.part_green_tires_info);
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }
      }

      return null;
   }

   /**
    * Crops the fixed preview window into a new bitmap and recycles the source, so the caller must
    * not use the original afterwards. Bitmap.createBitmap may return the source itself, which is
    * why the source is recycled only when a different object comes back. A source smaller than 70
    * by 134 pixels makes createBitmap throw IllegalArgumentException.
    */
   private static Bitmap convertToPreview(final Bitmap image) {

      final Bitmap preview = Bitmap.createBitmap(image, PREVIEW_START_X,
         PREVIEW_START_Y, PREVIEW_SIZE, PREVIEW_SIZE);

      if (preview != image) {
         image.recycle();
      }

      return preview;
   }

   /**
    * Full-size variant of the overload that takes isPreview.
    */
   public static Bitmap loadImage(final Resources res, final Locale locale,
                                  final Part.Color color, final Part.Type type,
                                  final Part.Series series,
                                  final Part.Quality quality) {
      return loadImage(res, locale, color, type, series, quality, false);
   }

   /**
    * Opens and decodes the built asset path, then crops the result when isPreview is set; a failed
    * open or decode yields the placeholder instead of null. color, type, series and quality must
    * all be non-null, since their ids are read directly. Example: language en, BLUE, TIRES, PRO
    * and SPORT give Images/Parts/en/ followed by the localized blue, tires and pro folders, then
    * P1521.jpg.
    */
   public static Bitmap loadImage(final Resources res, final Locale locale,
                                  final Part.Color color, final Part.Type type,
                                  final Part.Series series,
                                  final Part.Quality quality,
                                  final boolean isPreview) {

      Bitmap image = null;
      InputStream stream = null;
      boolean streamOpenResult = false;

      AssetManager assetManager = res.getAssets();
      // The language folder comes from locale, but the color, type and series folders come from
      // the strings of res, so both must describe the same language for the path to exist.
      StringBuilder path = new StringBuilder(BASE_PATH).append(locale.getLanguage()).append(SLASH);

      path.append(getColorTitle(res, color)).append(SLASH);
      path.append(getType(res, type, true)).append(SLASH);
      path.append(getSeries(res, series)).append(SLASH);
      // The file name joins the four ids without separators, which stays unambiguous only while
      // every enum has fewer than ten constants, as now.
      path.append(FILE_PRE).append(Integer.toString(color.getId()));
      path.append(Integer.toString(type.getId())).append(Integer.toString(series.getId()));
      path.append(Integer.toString(quality.getId())).append(FILE_EXTENSION);
      
      try {
         // AssetManager.open throws IOException for a missing file; the catch logs it and leaves
         // image null.
         stream = assetManager.open(path.toString());
         streamOpenResult = true;
      }
      catch (IOException e) {
         Log.e(LOG_TAG, "Error loading image from Assets >> assets/"
            + path.toString());
         Log.w(LOG_TAG, e);
      }
      finally {
         // if stream is open successfully then do image decoding
         if (streamOpenResult) {
            
            if (stream != null) {
               // decode image stream
               image = BitmapFactory.decodeStream(stream);

               // tidying up (closing) image stream
               try {
                  // A close failure is ignored, because the bitmap has already been decoded.
                  stream.close();
               }
               catch (IOException e) {
               }
            }

            // decodeStream returns null for data it cannot decode, and that case falls back to the
            // placeholder just like a missing file.
            if (image != null) {
               if (isPreview) {
                  image = convertToPreview(image);
               }
            }
            else {
               image = loadImageNotAvailable(res, isPreview);
            }
         }
         else {
            // Reached when the open failed, so image is still null here and the placeholder is
            // loaded.
            if (image != null) {
               if (isPreview) {
                  image = convertToPreview(image);
               }
            }
            else {
               image = loadImageNotAvailable(res, isPreview);
            }
         }
      }

      return image;
   }

   /**
    * Full-size placeholder, decoded afresh on each call.
    */
   public static Bitmap loadImageNotAvailable(final Resources res) {
      return loadImageNotAvailable(res, false);
   }

   /**
    * Synchronized so that concurrent preview callers share one cached crop. A full-size request
    * always decodes the drawable anew. A preview request returns the cached crop while it is not
    * recycled, and otherwise decodes, crops and caches it again. All preview callers get the same
    * Bitmap, so recycling it makes the next preview call rebuild it.
    */
   public static synchronized Bitmap loadImageNotAvailable(final Resources res,
                                                           final boolean isPreview) {

      Bitmap image;

      if (isPreview && sPreviewNotAvailable != null
          && sPreviewNotAvailable.isRecycled() == false) {
         image = sPreviewNotAvailable;
      }
      else {
         image = BitmapFactory.decodeResource(res, R.drawable.part_info_coming_soon);
         
         // If decoding fails, null is returned and the cache is left unchanged.
         if (image != null && isPreview) {
            image = convertToPreview(image);
            sPreviewNotAvailable = image;
         }
      }

      return image;
   }

}
