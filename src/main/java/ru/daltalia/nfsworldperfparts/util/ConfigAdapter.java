/*
 * Holds the last selected car, setup, part series, part quality and a remote flag, loading them
 * from and saving them to a private SharedPreferences file whose name and keys come from string
 * resources. One shared instance caches the values: getValues fills the fields from the file, the
 * chainable setters change them in memory, and setValues writes all five back in one commit. Call
 * getValues before reading or saving, because the fields start as zero, null and false.
 */
package ru.daltalia.nfsworldperfparts.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.util.Log;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.model.Part.Quality;
import ru.daltalia.nfsworldperfparts.model.Part.Series;

public class ConfigAdapter {
	
	private static final String	LOG_TAG					 = ConfigAdapter.class.getSimpleName();
	
	/**
	 * getValues uses these defaults when a key is absent, so a fresh or cleared file reads car 1,
	 * setup 1, the PRO series, TUNED quality and a non-remote setup.
	 */
	public static final long	DEFAULT_VALUE_CAR_ID	 = 1;
	public static final long	DEFAULT_VALUE_SETUP_ID	 = 1;
	public static final Series	DEFAULT_VALUE_SERIES	 = Series.PRO;
	public static final Quality	DEFAULT_VALUE_QUALITY	 = Quality.TUNED;
	public static final boolean	DEFAULT_VALUE_IS_REMOTE	 = false;
	
	// fields section
	private long				mCarId					 = 0;
	private long				mSetupId				 = 0;
	/**
	 * Series and quality stay null until getValues or a setter fills them, and setValues calls
	 * getId on both, so saving before that throws a NullPointerException.
	 */
	private Series				mSeries					 = null;
	private Quality				mQuality				 = null;
	private boolean				mIsRemote				 = false;
	
	// class holder section
	private static class ConfigHolder {
		/**
		 * The JVM initializes this holder class on the first getInstance call, so the single
		 * instance is created lazily and without explicit locking.
		 */
		private static final ConfigAdapter	INSTANCE	= new ConfigAdapter();
	}
	
	// constructor section
	private ConfigAdapter() {
	}
	
	// getters/setters section
	public static ConfigAdapter getInstance() {
		return ConfigHolder.INSTANCE;
	}
	
	public ConfigAdapter getValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "getValues() called");
		
		SharedPreferences config = getSharedPreferences();
		Resources res = NFSWorldPerfParts.getPackageContext().getResources();
		
		// Keys are looked up in resources on every call so they match the names setValues writes
		// under. Each missing key falls back to its DEFAULT_VALUE constant.
		mCarId = config.getLong(res.getString(R.string.config_key_car_id),
				DEFAULT_VALUE_CAR_ID);
		mSetupId = config.getLong(res.getString(R.string.config_key_setup_id),
				DEFAULT_VALUE_SETUP_ID);
		// Series and quality are stored as their int ids and mapped back to enum constants through
		// Series.get and Quality.get.
		mSeries = Series.get(config.getInt(
				res.getString(R.string.config_key_series_id),
				DEFAULT_VALUE_SERIES.getId()));
		mQuality = Quality.get(config.getInt(
				res.getString(R.string.config_key_quality_id),
				DEFAULT_VALUE_QUALITY.getId()));
		mIsRemote = config.getBoolean(
				res.getString(R.string.config_key_is_remote),
				DEFAULT_VALUE_IS_REMOTE);
		
		return this;
	}
	
	public ConfigAdapter setValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "setValues() called");
		
		SharedPreferences config = getSharedPreferences();
		Editor editor = config.edit();
		Resources res = NFSWorldPerfParts.getPackageContext().getResources();
		
		// All five values go through one Editor, so the single commit below writes them together.
		editor.putLong(res.getString(R.string.config_key_car_id), mCarId);
		editor.putLong(res.getString(R.string.config_key_setup_id), mSetupId);
		editor.putInt(res.getString(R.string.config_key_series_id),
				mSeries.getId());
		editor.putInt(res.getString(R.string.config_key_quality_id),
				mQuality.getId());
		editor.putBoolean(res.getString(R.string.config_key_is_remote),
				mIsRemote);
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
		
		return this;
	}
	
	public long getCarId() {
		return mCarId;
	}
	
	public ConfigAdapter setCarId(long carId) {
		mCarId = carId;
		return this;
	}
	
	public long getSetupId() {
		return mSetupId;
	}
	
	public ConfigAdapter setSetupId(long setupId) {
		mSetupId = setupId;
		return this;
	}
	
	public Series getSeries() {
		return mSeries;
	}
	
	public ConfigAdapter setSeries(Series series) {
		mSeries = series;
		return this;
	}
	
	public Quality getQuality() {
		return mQuality;
	}
	
	public ConfigAdapter setQuality(Quality quality) {
		mQuality = quality;
		return this;
	}
	
	public boolean getIsRemote() {
		return mIsRemote;
	}
	
	public ConfigAdapter setIsRemote(boolean isRemote) {
		mIsRemote = isRemote;
		return this;
	}
	
	// static section
	public static SharedPreferences getSharedPreferences() {
		// Opens the private file named by R.string.config_file_name through the application-wide
		// package context, so every caller reads and writes the same file.
		return NFSWorldPerfParts.getPackageContext().getSharedPreferences(
				NFSWorldPerfParts.getPackageContext().getString(
						R.string.config_file_name), Context.MODE_PRIVATE);
	}
	
	public static void clearValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "clearValues() called");
		
		SharedPreferences config = getSharedPreferences();
		// Removes every key in the file, so the next getValues returns the defaults. The cached
		// instance keeps its current field values until then.
		config.edit().clear().commit();
	}
}
