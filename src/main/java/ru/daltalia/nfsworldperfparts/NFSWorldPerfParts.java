/*
 * Application subclass that keeps the application context in a static field and offers static
 * helpers built on it: package and build info, action-bar styling, toasts, network checks, screen
 * navigation and delayed process exit. onCreate stores the context before it runs the start-up
 * steps, so the static helpers depend on onCreate having run, and onTerminate clears the context
 * again. Start-up registers the exception handler, starts the licence check, creates the database,
 * stores the result of the ad-free package check, migrates stored config when the version code
 * changes and loads the ask-account flag into SelectAccount. Navigation goes through the State
 * enum, which maps each screen to its activity class.
 */
package ru.daltalia.nfsworldperfparts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.util.AdMob;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.widget.util.Font;
import talberia.Logging.ExceptionHandler;

public class NFSWorldPerfParts
	extends Application
{

	private static final String	LOG_TAG		= NFSWorldPerfParts.class.getSimpleName();
	private static final String	LOG_DEBUG	= "[ DEBUG ] ";

	public static final String APP_KEY = "YOUR_APP_KEY";
	private static final String SRC_CLASSES_DEX = "classes.dex";

	/**
	 * Each constant pairs a screen with the activity class that switchToState starts for it, so a
	 * new screen needs a constant here.
	 */
	public static enum State
	{

		MAIN(Main.class),
		SELECT_CAR(SelectCar.class),
		SELECT_STYLE(SelectStyle.class),
		SELECT_SETUP(SelectSetup.class),
		SHOW_REVIEW(ShowReview.class),
		PART_INFO(PartInfo.class),
		PREFERENCES(Preferences.class),
		SELECT_ACCOUNT(SelectAccount.class),
		STORE(Store.class),
		ABOUT(About.class);

		private Class<?> mClass = null;

		private State(Class<?> ref)
		{
			mClass = ref;
		}

		public Class<?> getClazz()
		{
			return mClass;
		}
	};

	// Thread-safe
	private static volatile boolean isAlive = false;

	/**
	 * Set in onCreate and cleared in onTerminate; the static helpers below read it and assume it
	 * is non-null.
	 */
	private static Context	sPackageContext	= null;

	/**
	 * These hold the results of the start-up steps in doInit and are read through isDataBase and
	 * isAdMobHazard. Both stay false until onCreate runs.
	 */
	private static boolean	sIsDataBase		= false;
	private static boolean	sIsAdMobHazard	= false;


	@Override
	public void onConfigurationChanged(Configuration config)
	{
		Log.i(LOG_TAG, getString(R.string.app_name) + " :: Configuration Changed");
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate()
	{
		Log.i(LOG_TAG, getString(R.string.app_name) + " :: Launched");
		super.onCreate();
		// Marks the process as running. exit clears this flag, and its delayed thread kills the
		// process only while the flag stays cleared.
		isAlive = true;
		// The context must be stored before doInit, because doInit calls getPackageInfo, which
		// reads it.
		sPackageContext = getApplicationContext();
		doInit();
	}

	@Override
	public void onLowMemory()
	{
		Log.i(LOG_TAG, getString(R.string.app_name) + " :: On Low Memory");
		super.onLowMemory();
	}

	@Override
	public void onTerminate()
	{
		Log.i(LOG_TAG, getString(R.string.app_name) + " :: Terminated");
		super.onTerminate();
		if (sPackageContext != null)
		{
			sPackageContext = null;
		}
	}

	private void doInit()
	{
		ExceptionHandler.register(this, getPackageName(), APP_KEY);
		AdMob.checkLisenceAsync();
		sIsDataBase = DataBaseAdapter.createDataBase();
		sIsAdMobHazard = AdMob.checkAdFreePackage();

		// When the stored version code differs from the installed one, config values are cleared
		// only for an upgrade from a code below 7, and then the new code is saved so the check
		// does not repeat. For example, stored 5 and installed 9 clears the config and stores 9,
		// while stored 8 and installed 9 only stores 9.
		final int oldVC = PrefsAdapter.getVersionCode();
		final PackageInfo pi = getPackageInfo();
		if (oldVC != pi.versionCode)
		{
			if (oldVC < 7)
			{
				ConfigAdapter.clearValues();
			}
			PrefsAdapter.setVersionCode(pi.versionCode);
		}

		// Copies the stored flag into SelectAccount's static field, which AskAccountDialog clears
		// when it is dismissed.
		SelectAccount.isAskAccount = PrefsAdapter.getIsAskAccount();
	}

	public static Context getPackageContext()
	{
		return sPackageContext;
	}

	/**
	 * Returns null, after logging, when the package manager cannot find this package.
	 */
	public static PackageInfo getPackageInfo()
	{
		PackageInfo pi = null;
		try
		{
			pi = sPackageContext.getPackageManager().getPackageInfo(
					sPackageContext.getPackageName(),
					0
			);
		}

		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "getPackageInfo() >> " + e.toString());
		}

		return pi;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getBuildTimeStamp()
	{
		// Stays -1 when the app info, the APK or its classes.dex cannot be read. Otherwise it becomes the
		// classes.dex entry time inside the installed APK, in milliseconds since the epoch.
		long time = -1;
		try
		{
			final ApplicationInfo info = sPackageContext.getPackageManager().getApplicationInfo(
					sPackageContext.getPackageName(),
					0
			);
			final ZipFile zf = new ZipFile(info.sourceDir);
			final ZipEntry ze = zf.getEntry(SRC_CLASSES_DEX);

			// A missing classes.dex entry leaves the result at -1.
			if (ze != null) time = ze.getTime();
			zf.close();
		}

		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "getApplicationInfo() >> " + e.toString());
		}

		catch (IOException e)
		{
			Log.e(LOG_TAG, "ZipFile IO exception >> " + e.toString());
		}

		return time;
	}

	public static boolean isDataBase()
	{
		return sIsDataBase;
	}

	public static boolean isAdMobHazard()
	{
		return sIsAdMobHazard;
	}

	/**
	 * Styles the title with the main typeface and a larger size and turns on home-as-up. A null
	 * action bar is returned unchanged. On Ice Cream Sandwich and later the title view is looked
	 * up by the platform's id name. Earlier versions use the compatibility library's title id and
	 * also get a tiled black background.
	 */
	public static ActionBar initActionBar(Activity activity, ActionBar actionBar)
	{
		if (actionBar != null)
		{
			final Resources res = sPackageContext.getResources();
			final TextView title;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				actionBar.setHomeButtonEnabled(true);
				title = (TextView) activity.findViewById(Resources.getSystem().getIdentifier(
						"action_bar_title",
						"id",
						"android"
				));
			}
			else
			{
				actionBar.setHomeButtonEnabled(true);
				title = (TextView) activity.findViewById(R.id.abs__action_bar_title);
				final BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.drawable.bkgd_tile_black);
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				actionBar.setBackgroundDrawable(bd);
			}
			if (title != null)
			{
				title.setTypeface(getTypefaceMain());
				// getTextSize returns pixels, so the value is divided by scaledDensity to get sp,
				// increased by 4 and rounded. For example, 27 px at scaledDensity 1.5 gives 18 sp,
				// plus 4, so 22 sp is set.
				title.setTextSize(
						TypedValue.COMPLEX_UNIT_SP,
						Math.round(title.getTextSize() / res.getDisplayMetrics().scaledDensity + 4)
						);
			}
			else
			{
				Log.w(LOG_TAG, "Failed to obtain ActionBar Title reference.");
			}
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		return actionBar;
	}

	public static Typeface getTypefaceMain()
	{
		return Font.getTypeface(
				sPackageContext.getResources(),
				"AgencyFB_B.ttf"
		);
	}

	/**
	 * Logs only when BuildConfig.DEBUG is true and adds the LOG_DEBUG prefix to the text. With
	 * DEBUG false, nothing is written.
	 */
	public static void logIfDebug(int priority, String tag, String text)
	{
		if (BuildConfig.DEBUG) {
			Log.println(priority, tag, LOG_DEBUG + text);
		}
	}

	/**
	 * true selects LENGTH_LONG and false selects LENGTH_SHORT. An unknown string id throws
	 * Resources.NotFoundException.
	 */
	public static Toast makeToast(int text, boolean duration)
		throws Resources.NotFoundException
	{
		return makeToast(sPackageContext.getResources().getText(text), duration);
	}

	/**
	 * Inflates the custom toast layout and returns the toast without showing it, so the caller
	 * must call show().
	 */
	public static Toast makeToast(CharSequence text, boolean duration)
	{
		final View v = LayoutInflater.from(sPackageContext).inflate(R.layout.toast, null);
		final TextView tv = (TextView) v.findViewById(R.id.textViewToast);
		tv.setText(text);

		final Toast t = new Toast(sPackageContext);
		t.setView(v);
		t.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		return t;
	}

	public static boolean isNetworkAvailable()
	{
		final ConnectivityManager cm = (ConnectivityManager)
				sPackageContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// No active network counts as unavailable, and a network that is still connecting counts
		// as available.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static void switchToState(Context from, State state)
	{
		switchToState(from, state, null);
	}

	/**
	 * The intent is built on the application context but started from the given context. Extras
	 * are attached only when the bundle is non-null and has entries.
	 */
	public static void switchToState(Context from, State state, Bundle data)
	{
		final Intent intent = new Intent(sPackageContext, state.getClazz());
		if (data != null && !data.isEmpty())intent.putExtras(data);
		from.startActivity(intent);
	}

	/**
	 * Shows a toast with the delay, finishes the given activity if there is one and clears
	 * isAlive. It then starts a thread that waits out the delay and kills the process unless
	 * isAlive has been set again.
	 */
	public static synchronized void exit(Activity context)
	{
		final long delay = 2000L;
		// Splits the delay into whole seconds and leftover milliseconds: 2000 ms becomes 2 s and
		// 2000 - 2000 = 0 ms, so the text reads "2s 0ms".
		final String timeExit = String.format(
				Locale.ENGLISH,
				"Killing process in %ds %dms...",
				TimeUnit.SECONDS.convert(delay, TimeUnit.MILLISECONDS),
				delay - TimeUnit.MILLISECONDS.convert(
						TimeUnit.SECONDS.convert(delay, TimeUnit.MILLISECONDS),
						TimeUnit.SECONDS
				)

		);
		NFSWorldPerfParts.makeToast(timeExit, false).show();
		Log.i(LOG_TAG, "Exiting Application :: " + timeExit);
		if (context != null)
		{
			context.finish();
		}

		isAlive = false;
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				synchronized (this)
				{
					// The deadline uses elapsedRealtime. After an interrupt or an early wake-up,
					// the loop waits again for the time that remains until the deadline has
					// passed.
					long killTime = SystemClock.elapsedRealtime() + delay;

					while (killTime > SystemClock.elapsedRealtime())
					{
						try
						{
							wait(killTime - SystemClock.elapsedRealtime());
						}

						catch (InterruptedException e)
						{
							Log.w(LOG_TAG, "InterruptedException >> " + e.toString());
						}
					}
					notify();
				}

				// The flag is checked after the wait, so an onCreate during the delay sets isAlive
				// to true and the process is not killed.
				if (!isAlive)android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).start();
	}

}
