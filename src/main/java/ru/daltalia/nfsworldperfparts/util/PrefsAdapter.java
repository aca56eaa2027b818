/*
 * Loads, saves and applies user preferences stored in a private SharedPreferences file: part
 * series and quality names, the part text locale, keep-screen-on, full-screen and free-rotation
 * flags, and the chosen account name. The shared instance caches these values in fields. getValues
 * fills them from the file, the setters change them, setValues writes them back, and useValues
 * applies the display options to an activity window. The same file also holds a version code and
 * an ask-for-account flag, which static methods read and write directly without the cache.
 */
package ru.daltalia.nfsworldperfparts.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.model.Part.Quality;

public class PrefsAdapter {

	private static final String LOG_TAG                         = PrefsAdapter.class.getSimpleName();
	
	/**
	 * Literal keys kept in the same file as the resource-keyed values, so clearValues also resets
	 * them to their defaults.
	 */
	private static final String KEY_VERSION_CODE                = "versionCode";
	private static final String KEY_IS_ASK_ACCOUNT              = "isAskAccount";
	private static final String KEY_ACCOUNT                     = "account";
	
	public static final int     DEFAULT_VALUE_VERSION_CODE      = 0;
	public static final boolean DEFAULT_VALUE_IS_ASK_ACCOUNT    = true;
	public static final String  DEFAULT_VALUE_ACCOUNT           = null;
	
	/**
	 * Orientation recorded from the first activity that applies preferences with orientation. It
	 * is static, so every later activity locks to that same value; this class never resets it.
	 */
	public static int           requestedOrientation            = Configuration.ORIENTATION_UNDEFINED;
	
	// fields section
	private String              mPartSeries                     = null;
	/**
	 * mPartQuality and mPartLocale are dereferenced by getQuality and setValues, so getValues or
	 * the setters must fill them first.
	 */
	private String              mPartQuality                    = null;
	private Locale              mPartLocale                     = null;
	private boolean             mIsKeepScreenOn                 = false;
	private boolean             mIsFullScreen                   = false;
	private boolean             mIsOrientation                  = true;
	private String              mAccountName                    = null;
	
	// class holder section
	private static class PrefsHolder {
		/**
		 * The JVM initializes this holder on the first getInstance call, so the single instance is
		 * created lazily and without explicit locking.
		 */
		private final static PrefsAdapter    INSTANCE        = new PrefsAdapter();
	}
	
	// constructor section
	private PrefsAdapter() {
	}
	
	// getters/setters section
	public static PrefsAdapter getInstance() {
		return PrefsHolder.INSTANCE;
	}
	
	public PrefsAdapter getValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "getValues() called");
		
		final SharedPreferences preferences = getSharedPreferences();
		final Resources res = NFSWorldPerfParts.getPackageContext().getResources();
		
        // Series and quality are stored as display strings, not ids. getQuality later maps the
        // quality string back to an enum constant.
        mPartSeries = preferences.getString(   res.getString(R.string.prefs_key_main_series), 
                                                res.getString(R.string.prefs_default_value_main_series));
        mPartQuality = preferences.getString(  res.getString(R.string.prefs_key_main_quality), 
                                                res.getString(R.string.prefs_default_value_main_quality));
        final String partLocale = preferences.getString( res.getString(R.string.prefs_key_localization_part_locale ), 
                                                res.getString(R.string.prefs_default_value_localization_part_locale ));
        
        // The stored language code is compared without regard to case against the English and
        // German codes, and anything else falls back to English. Example: "DE" gives Locale.GERMAN
        // and "fr" gives Locale.ENGLISH.
        if (partLocale.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
            mPartLocale = Locale.ENGLISH;
            
        } else if (partLocale.equalsIgnoreCase(Locale.GERMAN.getLanguage())) {
            mPartLocale = Locale.GERMAN;
            
        } else {
            mPartLocale = Locale.ENGLISH;
        }
        
        mIsKeepScreenOn = preferences.getBoolean(res.getString(R.string.prefs_key_display_is_keep_screen_on), 
                                                res.getBoolean(R.bool.prefs_default_value_display_is_keep_screen_on)); 
        mIsFullScreen = preferences.getBoolean(  res.getString(R.string.prefs_key_display_is_full_screen), 
                                                res.getBoolean(R.bool.prefs_default_value_display_is_full_screen));
        mIsOrientation = preferences.getBoolean(  res.getString(R.string.prefs_key_display_is_orientation), 
                                                res.getBoolean(R.bool.prefs_default_value_display_is_orientation)); 
        
        // The account name uses a literal key and has no resource default, so it stays null until
        // one is saved.
        mAccountName = preferences.getString(KEY_ACCOUNT, DEFAULT_VALUE_ACCOUNT);
		
		return this;
	}
	
	public PrefsAdapter setValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "setValues() called");
		
		final SharedPreferences preferences = getSharedPreferences();
		final Editor editor = preferences.edit();
		final Resources res = NFSWorldPerfParts.getPackageContext().getResources();
		
		editor.putString( res.getString(R.string.prefs_key_main_series), mPartSeries);
		editor.putString( res.getString(R.string.prefs_key_main_quality), mPartQuality);
		// The locale is saved as its language code, the same form getValues compares against.
		editor.putString( res.getString(R.string.prefs_key_localization_part_locale), mPartLocale.getLanguage());
		editor.putBoolean(res.getString(R.string.prefs_key_display_is_keep_screen_on), mIsKeepScreenOn); 
		editor.putBoolean(res.getString(R.string.prefs_key_display_is_full_screen), mIsFullScreen);
		editor.putBoolean(res.getString(R.string.prefs_key_display_is_orientation), mIsOrientation);
		editor.putString( KEY_ACCOUNT, mAccountName);
		
		// commit writes all seven values synchronously, and its result is not checked.
		editor.commit();
		
		return this;
	}
	
	public PrefsAdapter useValues(Activity activity) {
        // Applies the preferences including the orientation lock.
        return useValues(activity, true);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public PrefsAdapter useValues(Activity activity, boolean isWithOrientation) {
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useValues(...) called");
        
        // Each option is explicitly added or cleared, so turning it off undoes an earlier call on
        // the same window.
        if (mIsKeepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        // Full screen and forced-not-full-screen exclude each other, so one is set while the other
        // is cleared.
        if (mIsFullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        if (isWithOrientation) {
            // Only the first call records an orientation. Later calls reuse it even after the
            // device has been rotated.
            if (requestedOrientation == Configuration.ORIENTATION_UNDEFINED) {
                requestedOrientation = activity.getResources().getConfiguration().orientation;
            }
            
            if (mIsOrientation) {
                // let the system choose the orientation
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // lock to the orientation the activity was first shown in
                switch (requestedOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // The sensor variants, which also allow the upside-down direction, exist only
                    // from Gingerbread on, so older releases get the fixed orientation. The
                    // @TargetApi annotation keeps lint from flagging these constants.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    break;
                // For square or undefined configurations the orientation is chosen without the
                // sensor.
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    break;
                }
            }
        }
        
        return this;
    }

    public String getPartSeries() {
        return mPartSeries;
    }

    public PrefsAdapter setPartSeries(String partSeries) {
        this.mPartSeries = partSeries;
        return this;
    }

    public String getPartQuality() {
        return mPartQuality;
    }

    public PrefsAdapter setPartQuality(String partQuality) {
        this.mPartQuality = partQuality;
        return this;
    }

    public Locale getPartLocale() {
        return mPartLocale;
    }

    public PrefsAdapter setPartLocale(Locale partLocale) {
        this.mPartLocale = partLocale;
        return this;
    }

    public boolean getIsKeepScreenOn() {
        return mIsKeepScreenOn;
    }

    public PrefsAdapter setIsKeepScreenOn(boolean isKeepScreenOn) {
        this.mIsKeepScreenOn = isKeepScreenOn;
        return this;
    }

    public boolean getIsFullScreen() {
        return mIsFullScreen;
    }

    public PrefsAdapter setIsFullScreen(boolean isFullScreen) {
        this.mIsFullScreen = isFullScreen;
        return this;
    }
    
    public boolean getIsOrientation() {
        return mIsOrientation;
    }
    
    public PrefsAdapter setIsOrientation(boolean isOrientation) {
        this.mIsOrientation = isOrientation;
        return this;
    }
    
    public String getAccountName() {
        return mAccountName;
    }
    
    public PrefsAdapter setAccountName(String accountName) {
        this.mAccountName = accountName;
        return this;
    }
	
	/**
	 * Compares the stored quality string with the localized names for improved, sport and tuned
	 * quality and returns the matching constant, or null when none matches. mPartQuality must be
	 * non-null. Example: if the stored value equals the text of R.string.part_quality_sport, the
	 * result is Quality.SPORT.
	 */
	public Quality getQuality(Resources res) {
		return (mPartQuality.equals(res
				.getString(R.string.part_quality_improved)) ? Quality.IMPROVED
				: mPartQuality.equals(res
						.getString(R.string.part_quality_sport)) ? Quality.SPORT
						: mPartQuality.equals(res
								.getString(R.string.part_quality_tuned)) ? Quality.TUNED
								: null);
	}
	
	// static section
	public static SharedPreferences getSharedPreferences() {
		// Opens the private file named by R.string.preferences_file_name through the
		// application-wide package context.
		return NFSWorldPerfParts.getPackageContext().getSharedPreferences(
				NFSWorldPerfParts.getPackageContext().getString(
						R.string.preferences_file_name), Context.MODE_PRIVATE);
	}
	
	public static void clearValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "clearValues() called");
		
		final SharedPreferences preferences = getSharedPreferences();
		// Removes every key, including the version code and the ask-account flag. The cached
		// fields keep their values until the next getValues.
		preferences.edit().clear().commit();
	}
	
	public static int getVersionCode() {
		// Returns 0 when no version code has been stored, as on a first launch or after
		// clearValues.
		return getSharedPreferences()
				.getInt(KEY_VERSION_CODE, DEFAULT_VALUE_VERSION_CODE);
	}
	
	public static void setVersionCode(int versionCode) {
		final SharedPreferences preferences = getSharedPreferences();
		final Editor editor = preferences.edit();
		
		editor.putInt(KEY_VERSION_CODE, versionCode);
		editor.commit();
	}
	
	public static boolean getIsAskAccount() {
		// Defaults to true, so the account question keeps being asked until false is saved.
		return getSharedPreferences().getBoolean(KEY_IS_ASK_ACCOUNT,
				DEFAULT_VALUE_IS_ASK_ACCOUNT);
	}
	
	public static void setIsAskAccount(boolean isAskAccount) {
		final SharedPreferences preferences = getSharedPreferences();
		final Editor editor = preferences.edit();
		
		editor.putBoolean(KEY_IS_ASK_ACCOUNT, isAskAccount);
		editor.commit();
	}
}
