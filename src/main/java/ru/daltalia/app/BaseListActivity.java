package ru.daltalia.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.util.AdMob;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;

/**
 * Extended ListActivity with menu, resources and licensing support.
 */
public class BaseListActivity extends SherlockListActivity implements View.OnClickListener {
	
	private static final String LOG_TAG = BaseListActivity.class.getSimpleName();
	
	/**
	 * This is written by lifecycle callbacks and read through isSaveInstanceState(). It is true
	 * from onSaveInstanceState until the next onResume.
	 */
	private volatile boolean mIsSaveInstanceState = false;
	private volatile boolean mIsDestroy = false;
	private boolean mIsPendingAction = false;
	private boolean mIsLicense = false;
	private boolean mIsPreference = false;
	private Menu mMainMenu = null;
	/**
	 * The pending-action flag expires 2500 ms after it was last set. For example, if it was set at
	 * elapsedRealtime 10000, it still holds at 12500 because the test is strictly greater, and it
	 * clears at 12501.
	 */
	private static final long PENDING_ACTION_THRESHOLD = 2500L;
	/**
	 * The flag starts at 0, so it already counts as expired before the first
	 * setIsPendingAction(true).
	 */
	private long mLastPendingAction = 0;
	
	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for initialization: enables license and preference
	 * init, actionBar init.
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
		// Both inits are on by default. A subclass can switch them off with the setters after
		// super.onCreate, and onResume will honour that.
		mIsLicense = true;
		mIsPreference = true;
		NFSWorldPerfParts.initActionBar(this, getSupportActionBar());
	}

	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for going back up the activity stack.
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onResume() called");
		super.onResume();
		mIsSaveInstanceState = false;
		// Clears the click guard on every resume, so a screen that set it before leaving accepts
		// input again at once.
		mIsPendingAction = false;
		if (mIsLicense) {AdMob.initLicense(this);}
		if (mIsPreference) {PrefsAdapter.getInstance().getValues().useValues(this);}
	}

	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for saving the current widget state and UI elements.
	 *
	 * @param outState Bundle to save the state of the screen
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onSIS() called");
		// Set before super saves state, so the flag is already true while the state is being
		// written.
		mIsSaveInstanceState = true;
		super.onSaveInstanceState(outState);
	}

	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for unloading resources for other uses.
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onPause() called");
		super.onPause();
		// The ad view is removed on every pause and rebuilt through initLicense on the next
		// resume.
		AdMob.removeAdView(this);
	}

	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for removing any other resources loaded in
	 * {@link #onCreate(Bundle)}.
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onDestroy() called");
		// Set before super.onDestroy so isDestroy() reports true for the rest of teardown on older
		// platforms.
		mIsDestroy = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The menu is kept only on Honeycomb and later, so only there is there a reference to
			// drop.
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
		// Below API 17, isDestroyed() is not available, so the flag set in onDestroy is used
		// instead.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? mIsDestroy : isDestroyed();
	}

	//------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mMainMenu = menu;
		}
		// Returns true without calling super, so the menu is always shown.
		return true;
	}

	//------------------------------------------------------------------------
	public boolean onOptionsItemSelectedAction(MenuItem item) {
		boolean isSuccess = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Marks pending before finishing so repeated Home taps within the threshold are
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
					// The menu is invalidated, then the overflow item is fired. mMainMenu is null
					// until onCreateOptionsMenu has run, and then nothing opens.
					supportInvalidateOptionsMenu();
					if (mMainMenu != null) {
						mMainMenu.performIdentifierAction(R.id.mainActionOverflow, 0);
					}
				} else {
					// mMainMenu may still be null here if the menu has not been created yet.
					onPrepareOptionsMenu(mMainMenu);
				}
			}
		}
	}
	
	//------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// While an action is pending, the item counts as handled but is not acted on.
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
			// The timestamp moves only when setting true. Clearing keeps the old time, which makes
			// no difference while the flag is false.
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
	 * Extended ListActivity hook for click on list, set IsPendingAction to true.
	 *
	 * @see android.app.ListActivity#onListItemClick(ListView, View, int, long)
	 */
	public void onListItemClickAction(ListView l, View v, int position, long id) {
		// By default a list click only starts the pending window. Subclasses override this to do
		// the real work.
		setIsPendingAction(true);
	}
	
	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for click on list.
	 *
	 * @see android.app.ListActivity#onListItemClick(ListView, View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A second list click within 2500 ms of an accepted one is dropped.
		if (! getIsPendingAction()) {
			onListItemClickAction(l, v, position, id);
		}
	}
	
	//------------------------------------------------------------------------
	public void onClickAction(View v) {
		setIsPendingAction(true);
	}

	//------------------------------------------------------------------------
	/**
	 * ListActivity hook for click on control.
	 *
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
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
			// Volume and Menu key-down events are consumed without calling super, so no default
			// handling such as a volume change happens. Menu acts on key-up instead.
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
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
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			case KeyEvent.KEYCODE_MENU:
				// The menu is opened on key-up, with the flag that picks the overflow path on
				// newer platforms.
				performActionMenu(true);
				break;
			default:
				isSuccess = super.onKeyUp(keyCode, event);
				break;
		}
		return isSuccess;
	}

}
