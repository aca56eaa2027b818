package ru.daltalia.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.util.AdMob;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;

/**
 * Base screen. It ignores repeated clicks and menu actions for 2.5 s after one is handled, tracks
 * saved and destroyed state, and opens the menu from the menu key.
 */
public class BaseActivity extends SherlockActivity implements View.OnClickListener
{
	// тэг для использования в логах
	private static final String LOG_TAG = BaseActivity.class.getSimpleName();
	// трэшхолд задержки между нажатиями на элементы активити
	private static final long PENDING_ACTION_THRESHOLD = 2500;
	// глобальный флаг сохранения состояния
	private volatile boolean mIsSaveInstanceState = false;
	// глобальный флаг вызова onDestroy
	private volatile boolean mIsDestroy = false;
	// глобальный флаг обработки нажатий на элементы активити
	private boolean mIsPendingAction = false;
	// флаг для onResume о необходимости обработки лицензии
	private boolean mIsLicense = false;
	// флаг для onResume о необходимости обработки настроек (preferences)
	private boolean mIsPreference = false;
	// меню главной активити для Android 3.0 и выше
	private Menu mMainMenu = null;
	// момент последнего действия
	private long mLastPendingAction = 0;
	
	/**
	 * Наследники должны вызывать этот метод в стандартном порядке при переопределении.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is NULL");
		}
		else
		{
			NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is ~NULL");
		}
		
		super.onCreate(savedInstanceState);
		
		mIsDestroy = false;
		
		// Both flags are on after every creation. Subclasses switch them off with setInitLicense
		// or setInitPreference after super.onCreate and before onResume.
		mIsLicense = true;
		
		mIsPreference = true;
		
		NFSWorldPerfParts.initActionBar(this, getSupportActionBar());
	}
	
	/**
	 * Инициализация рекламы и настроек поумолчанию (если это необходимо).
	 * Если инициализация не требуется, то флаги инициализации (mIsLicense, mIsPreference)
	 * нужно сбрасывать в наследуемых активити и фрагментах.
	 */
	@Override
	protected void onResume()
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onResume() called");
		
		super.onResume();
		
		// The saved-state flag holds only from onSaveInstanceState until the next resume.
		mIsSaveInstanceState = false;
		
		// Clears the guard on return, so an action that left this screen doesn't block input
		// afterwards.
		mIsPendingAction = false;
		
		if (mIsLicense)
		{
			AdMob.initLicense(this);
		}
		
		if (mIsPreference)
		{
			PrefsAdapter.getInstance().getValues().useValues(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onSIS() called");
		
		mIsSaveInstanceState = true;
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause()
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onPause() called");
		
		super.onPause();
		
		AdMob.removeAdView(this);
	}
	
	@Override
	protected void onDestroy()
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onDestroy() called");
		
		mIsDestroy = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mMainMenu = null;
		}
		
		AdMob.destroyAdView(this);
		
		super.onDestroy();
	}
	
	public boolean isSaveInstanceState()
	{
		return mIsSaveInstanceState;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isDestroy()
	{
		// isDestroyed() exists only from API 17. Below that, the flag set in onDestroy is used.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? mIsDestroy : isDestroyed());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The menu is kept only on 3.0 and above, where performActionMenu uses it. It is
			// cleared in onDestroy.
			mMainMenu = menu;
		}
		
		return true;
	}
	
	public boolean onOptionsItemSelectedAction(MenuItem item)
	{
		boolean returnValue = true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				{
					// Armed before finish, so further taps during closing are ignored.
					setIsPendingAction(true);
					
					finish();
					
					break;
				}
			case R.id.mainActionOverflow:
				{
					performActionMenu(false);
					break;
				}
			default:
				{
					// Calls the superclass directly, not the override here, so the guard is not
					// checked a second time.
					returnValue = super.onOptionsItemSelected(item);
					
					break;
				}
		}
		
		return returnValue;
	}
	
	public void performActionMenu(boolean isMenuKeyPressed)
	{
		// перестраховка на случай вызова метода уже после вызова метода onDestroy активити.
		if (!isDestroy())
		{
			// если устройство на базе Android 2.3.3 или ниже
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				// меню открывается заочно (вне зависимости от того, вызвана ли функция по нажатию на кнопку меню
				// или на виртуальную кнопку overflow).
				openOptionsMenu();
			}
			else
			{
				// иначе (устройство на базе Android 3.0 и выше) меню вызывается с экранной кнопки overflow
				// (или по нажатию на кнопку меню)
				if (isMenuKeyPressed)
				{
					supportInvalidateOptionsMenu();
					
					// The menu is null until onCreateOptionsMenu has run. Then only invalidation
					// happens.
					if (mMainMenu != null)
					{
						mMainMenu.performIdentifierAction(R.id.mainActionOverflow, 0);
					}
				}
				else
				{
					onPrepareOptionsMenu(mMainMenu);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		// While the guard is active the item is skipped but still reported as handled.
		if (!getIsPendingAction())
		{
			returnValue = onOptionsItemSelectedAction(item);
		}
		return returnValue;
	}
	
	public boolean getIsPendingAction()
	{
		// elapsedRealtime is monotonic, so wall-clock changes don't affect the guard. An action at
		// 10000 ms blocks until 12500 ms inclusive.
		final long elapsedTime = (SystemClock.elapsedRealtime() - mLastPendingAction);
		if (elapsedTime > PENDING_ACTION_THRESHOLD)
		{
			mIsPendingAction = false;
		}
		
		return mIsPendingAction;
	}
	
	public void setIsPendingAction(boolean isPendingAction)
	{
		if (isPendingAction)
		{
			// Only arming restarts the timer. Clearing leaves the timestamp as it was.
			mLastPendingAction = SystemClock.elapsedRealtime();
		}
		mIsPendingAction = isPendingAction;
	}
	
	public void setInitLicense(boolean isLicense)
	{
		mIsLicense = isLicense;
	}
	
	public void setInitPreference(boolean isPreference)
	{
		mIsPreference = isPreference;
	}
	
	public void onClickAction(View view)
	{
		// The base version only arms the guard. An override that skips super leaves clicks
		// unguarded.
		setIsPendingAction(true);
	}
	
	@Override
	public void onClick(View view)
	{
		if (!getIsPendingAction())
		{
			onClickAction(view);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnValue = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume and menu presses are consumed. The menu is opened on key up instead.
			case KeyEvent.KEYCODE_MENU:
				{
					break;
				}
			default:
				{
					returnValue = super.onKeyDown(keyCode, event);
					break;
				}
		}
		return returnValue;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean returnValue = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume releases are consumed too, so the default volume handling does not run in
			// this activity.
			case KeyEvent.KEYCODE_VOLUME_UP:
				{
					break;
				}
			case KeyEvent.KEYCODE_MENU:
				{
					performActionMenu(true);
					
					break;
				}
			default:
				{
					returnValue = super.onKeyUp(keyCode, event);
					break;
				}
		}
		return returnValue;
	}
}
