package talberia.Localize;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Utilities for Resource Cacher.
 *
 */
public class ResourceUtils {
    private static final String CACHE_ENTRY_CACHE_AGE = "talberia.cacheAge";
    private static final String CACHE_ENTRY_LAST_UPDATE = "talberia.lastUpdate";
    private static final int HOURS_TO_LIVE_CACHE = 48;
    private static Context _appContext = null;
    private static SharedPreferences _cache = null;
    private static Thread UpdateThread = null;

    /**
     * Get the local string resource from the local cache for the specified resourceId.
     * @param ctx The Context.
     * @param versionKey The version of the Android project, or blank for the default version.
     * @param resourceId The id of the resource to get e.g. R.string.hello.
     * @return The local string resource from the local cache.
     */
    public static String getString (Context ctx, String versionKey, int resourceId) {
        String result;
        String languageCode = Locale.getDefault().getLanguage();
        try {
            Context appContext = getAppContext(ctx);
            if (appContext == null) { //although we provide a Context, we could not get the Application Context
                result = ctx.getString(resourceId);
                return result;
            }
            String resourceName = appContext.getResources().getResourceEntryName(resourceId);
            if (TextUtils.isEmpty(resourceName)) { //the resourceId is invalid, presumably...not sure how we could ever get here
                result = ctx.getString(resourceId);
                return result;
            }
            // Keys join the resource entry name and the language, e.g. "hello:en". This lets
            // several languages share one preferences file. updateCache must build keys the same
            // way.
            String resId = resourceName + ":" + languageCode;
            result = getCache().getString(resId, null);
            if (result == null) { //no mapping found for the resource
                result = ctx.getString(resourceId);
            }
        } catch (Exception ex) { // if anything goes wrong getting the string, return the local string from resources
            result = ctx.getString(resourceId);
        }
        finally{ // always check whether the cache needs refreshing
            // Runs on every lookup, including the fallback paths, so a stale cache is refreshed
            // even when a string is missing.
            updateCache(versionKey, languageCode);
        }
        return result;
    }

    private static void updateCache(final String versionKey, final String languageCode) {
            final Date now = new Date();
            final SharedPreferences cache = getCache();
            final long cacheAge = cache.getLong(CACHE_ENTRY_CACHE_AGE, 0);
            // Milliseconds are truncated to whole hours, so an age of 47.9 hours counts as 47 and
            // does not refresh. With no stored age (0), the age runs from the epoch, so the first
            // call always refreshes.
            int hoursAge = (int)((now.getTime() - cacheAge)/(1000 * 60 * 60));
            if (hoursAge >= HOURS_TO_LIVE_CACHE) {
                // Only one refresh thread runs at a time. A new one starts only after the previous
                // one has finished.
                if(UpdateThread==null || !UpdateThread.isAlive() || UpdateThread.isInterrupted()) {
                    UpdateThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long lastUpdate = ResourceServices.GetTranslationDateLastUpdate(versionKey, languageCode);
                            long lastUpdateLocal = cache.getLong(CACHE_ENTRY_LAST_UPDATE, 0);
                            // A failed date request gives 0. If the stored date is also 0, nothing
                            // is fetched.
                            if (lastUpdate != lastUpdateLocal) { //if the last update date differs, we have new strings, so update the cache
                                Hashtable<String, String> trans = ResourceServices.GetTranslations(versionKey, languageCode);
                                if (trans != null) {
                                    // Entries missing from the new set stay in the cache; only the
                                    // returned codes are overwritten.
                                    SharedPreferences.Editor edit = cache.edit();
                                    Enumeration<String> keys = trans.keys();
                                    while (keys.hasMoreElements()) {
                                        String resourceName = keys.nextElement();
                                        String resId = resourceName + ":" + languageCode;
                                        String resValue = trans.get(resourceName);
                                        edit.putString(resId, resValue);
                                    }
                                    // The age is stamped only after translations are saved. When
                                    // the dates match or the fetch fails, the next getString
                                    // starts another check.
                                    edit.putLong(CACHE_ENTRY_LAST_UPDATE, lastUpdate);
                                    edit.putLong(CACHE_ENTRY_CACHE_AGE, now.getTime());
                                    edit.commit();
                                    return;
                                }
                            }
                        }
                    });
                    UpdateThread.start();
                }
            }
    }

    private static Context getAppContext(Context ctx) {
        Context appContext = null;
        if(ctx!=null) {appContext = ctx.getApplicationContext();}
        // Takes the first Context seen, or a different non-null one. The cached preferences are
        // dropped so they reopen from the new Context.
        if(_appContext==null || (_appContext != appContext && appContext != null)){
            _appContext = appContext;
            _cache = null;
        }
        return _appContext;
    }

    private static SharedPreferences getCache() {
        if (_cache == null) {
            _cache = _appContext.getSharedPreferences("talberia.res", Context.MODE_PRIVATE);
        }
        return _cache;
    }
}
