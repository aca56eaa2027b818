package ru.daltalia.app;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.util.AdMob;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;

/**
 * Extended PreferenceActivity with menu, resources and licensing support.
 */
public class BasePreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
	
	private static final String LOG_TAG = BasePreferenceActivity.class.getSimpleName();
	
	private volatile boolean mIsSaveInstanceState = false;
	private volatile boolean mIsDestroy = false;
	private boolean mIsPendingAction = false;
	private boolean mIsLicense = false;
	private boolean mIsPreference = false;
	private Menu mMainMenu = null;
	/**
	 * The pending-action flag expires 2500 ms after it was last set. For example, if it was set at
	 * 10000, it still holds at 12500 and clears at 12501.
	 */
	private static final long PENDING_ACTION_THRESHOLD = 2500L;
	/**
	 * The flag starts at 0, so it counts as expired before the first setIsPendingAction(true).
	 */
	private long mLastPendingAction = 0;
	
	//------------------------------------------------------------------------
	/**
	 * PreferenceActivity hook for initialization: enables license and
	 * preference init, actionBar init.
	 *
	 * @param savedInstanceState The saved instance of the bundle
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is NULL");
		} else {
			NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is ~NULL");
		}
		super.onCreate(savedInstanceState);
		mIsDestroy = false;
		// Both inits are on by default. Subclasses can turn them off with the setters after
		// super.onCreate, before onResume reads them.
		mIsLicense = true;
		mIsPreference = true;
		NFSWorldPerfParts.initActionBar(this, getSupportActionBar());
	}

	//------------------------------------------------------------------------
	/**
	 * PreferenceActivity hook for going back up the activity stack.
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onResume() called");
		super.onResume();
		mIsSaveInstanceState = false;
		// Clears the click guard on every resume so input works again after returning to this
		// screen.
		mIsPendingAction = false;
		if (mIsLicense) {AdMob.initLicense(this);}
		if (mIsPreference) {PrefsAdapter.getInstance().getValues().useValues(this);}
		// Registered in onResume and unregistered in onPause, so preference changes are only
		// handled while this screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	//------------------------------------------------------------------------
	/**
	 * PreferenceActivity hook for saving the current widget state and UI elements.
	 *
	 * @param outState Bundle to save the state of the screen
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onSIS() called");
		// Set before super saves state. It stays true until the next onResume.
		mIsSaveInstanceState = true;
		super.onSaveInstanceState(outState);
	}

	//------------------------------------------------------------------------
	/**
	 * PreferenceActivity hook for unloading resources for other uses.
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onPause() called");
		super.onPause();
		AdMob.removeAdView(this);
		// Pairs with the registration in onResume. Keep the two in step, or the listener keeps
		// firing after pause.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	//------------------------------------------------------------------------
	/**
	 * PreferenceActivity hook for removing any other resources loaded in
	 * {@link #onCreate(Bundle)}.
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onDestroy() called");
		// Set before super.onDestroy so isDestroy() reports true during teardown below API 17.
		mIsDestroy = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The menu is stored only on Honeycomb and later, so only there is it released.
			mMainMenu = null;
		}
		AdMob.destroyAdView(this);
		super.onDestroy();
	}

	//------------------------------------------------------------------------
	/**
	 * Status of OnSaveInstanceState
	 *
	 * @return is saveInstanceState status
	 */
	public boolean isSaveInstanceState() {
		return mIsSaveInstanceState;
	}

	//------------------------------------------------------------------------
	/**
	 * Status of IsDestroy
	 *
	 * @return true if this object has been destroyed
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isDestroy() {
		// Below API 17, isDestroyed() does not exist, so the flag set in onDestroy is used.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? mIsDestroy : isDestroyed();
	}

	//------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mMainMenu = menu;
		}
		return true;
	}

	//------------------------------------------------------------------------
	public boolean onOptionsItemSelectedAction(MenuItem item) {
		boolean isSuccess = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Marks pending before finishing so extra Home taps within the threshold are
				// ignored.
				setIsPendingAction(true);
				finish();
				break;
			case R.id.mainActionOverflow:
				performActionMenu(false);
				break;
			default:
				isSuccess = super.onOptionsItemSelected(item);
				break;
		}
		return isSuccess;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Perform action in menu.
	 */
	public void performActionMenu(boolean isMenuKeyPressed) {
		if (! isDestroy()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				openOptionsMenu();
			} else {
				if (isMenuKeyPressed) {
					// The overflow item is fired only if onCreateOptionsMenu has already stored a
					// menu.
					supportInvalidateOptionsMenu();
					if (mMainMenu != null) {
						mMainMenu.performIdentifierAction(R.id.mainActionOverflow, 0);
					}
				} else {
					// mMainMenu may be null if the menu has not been created yet.
					onPrepareOptionsMenu(mMainMenu);
				}
			}
		}
	}
	
	//------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// While pending, the item counts as handled but does nothing.
		return getIsPendingAction() ? true : onOptionsItemSelectedAction(item);
	}
	
	//------------------------------------------------------------------------
	/**
	 * Get pending action.
	 *
	 * @return is pending action
	 */
	public boolean getIsPendingAction() {
		if ((SystemClock.elapsedRealtime() - mLastPendingAction) > PENDING_ACTION_THRESHOLD) {
			mIsPendingAction = false;
		}
		return mIsPendingAction;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Set pending action.
	 *
	 * @param isAction the new is pending action
	 */
	public void setIsPendingAction(boolean isAction) {
		if (isAction) {
			mLastPendingAction = SystemClock.elapsedRealtime();
		}
		mIsPendingAction = isAction;
	}

	//------------------------------------------------------------------------
	/**
	 * Set license init.
	 *
	 * @param isLicense the new is license
	 */
	public void setInitLicense(boolean isLicense) {
		mIsLicense = isLicense;
	}

	//------------------------------------------------------------------------
	/**
	 * Set preference init.
	 *
	 * @param isPreference the new is preference
	 */
	public void setInitPreference(boolean isPreference) {
		mIsPreference = isPreference;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Callback of {@link SharedPreferences.OnSharedPreferenceChangeListener}.
	 *
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The current orientation is recorded before the preference values are reapplied to this
		// activity.
		PrefsAdapter.requestedOrientation = getResources().getConfiguration().orientation;
		PrefsAdapter.getInstance().getValues().useValues(this);
	}
	
	//------------------------------------------------------------------------
	public void onClickAction(View v) {
		setIsPendingAction(true);
	}

	//------------------------------------------------------------------------
	/**
	 * PreferenceActivity hook for click on control.
	 *
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		// A second click within 2500 ms of an accepted one is dropped.
		if (! getIsPendingAction()) {
			onClickAction(v);
		}
	}

	//------------------------------------------------------------------------
	/**
	 * Process key down.
	 *
	 * @see android.app.Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccess = true;
		switch (keyCode) {
			// Only Menu key-down is consumed here. Volume keys go on to the default handling,
			// unlike in the list screen.
			case KeyEvent.KEYCODE_MENU:
				break;
			default:
				isSuccess = super.onKeyDown(keyCode, event);
				break;
		}
		return isSuccess;
	}

	//------------------------------------------------------------------------
	/**
	 * Process key up.
	 *
	 * @see android.app.Activity#onKeyUp(int, KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isSuccess = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The menu is opened on key-up, after the key-down was consumed above.
				performActionMenu(true);
				break;
			default:
				isSuccess = super.onKeyUp(keyCode, event);
				break;
		}
		return isSuccess;
	}

}
