package ru.daltalia.app;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;

/**
 * Base fragment. It ignores clicks while a pending action is set, and tracks the saved and
 * destroyed state. Subclasses put their handling in onClickAction(), not in onClick(). A public
 * no-arg constructor is required, because FragmentTabHost creates the fragment by its class.
 */
public class BaseFragment extends SherlockFragment implements View.OnClickListener {
	private static final String LOG_TAG = BaseFragment.class.getSimpleName();

	// время до возврата в состояние, когда разрешен клик/пункт
	private static final long PENDING_ACTION_THRESHOLD = 2500L;

	// признак вызова onSaveInstanceState()
	private volatile boolean mIsSaveInstanceState = false;

	// признак вызова onDestroy()
	private volatile boolean mIsDestroy = false;

	// если true - пункт меню не кликать, так как действие еще выполняется
	private boolean mIsPendingAction = false;

	// время последней установки состояния, когда клики запрещены
	private long mLastPendingAction = 0L;

	/**
	 * Создает фрагмент. Аргументы передаются через setArguments()
	 */
	public BaseFragment() {
		super();
	}

	/**
	 * Вызывается при создании фрагмента
	 *
	 * @param savedInstanceState
	 *      - Bundle для сохранения состояния фрагмента при
	 *        пересоздании процесса
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			// фрагмент создается в первый раз
			NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is NULL");
		} else {
			// фрагмент восстанавливается из сохраненного состояния
			NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is ~NULL");
		}

		// вызываем родительский
		super.onCreate(savedInstanceState);

		// устаналиваем признак вызова onDestroy()
		mIsDestroy = false;
	}

	/**
	 * Вызывается, когда фрагмент переводится в выполняющееся состояние
	 */
	@Override
	public void onResume() {
		// логирование
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onResume() called");

		// вызов родительского
		super.onResume();

		// устанавливаем признак вызова onSaveInstanceState()
		mIsSaveInstanceState = false;

		// разрешаем клики
		mIsPendingAction = false;
	}

	/**
	 * Вызывается для сохранения состояния фрагмента, когда может
	 * быть уничтожен процесс, чтобы воссоздать его затем
	 *
	 * @param outState
	 *      - Bundle для сохранения состояния фрагмента
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// логирование
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onSIS() called");

		// устанавливаем признак вызова onSaveInstanceState()
		mIsSaveInstanceState = true;

		// вызов родительского
		super.onSaveInstanceState(outState);
	}

	/**
	 * Вызывается при уничтожении фрагмента
	 */
	@Override
	public void onDestroy() {
		// логирование
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onDestroy() called");

		// устанавливаем признак вызова onDestroy()
		mIsDestroy = true;

		// вызов родительского
		super.onDestroy();
	}

	/**
	 * @return boolean
	 *      - true, если вызван onSaveInstanceState()
	 *        фрагмента
	 */
	public boolean isSaveInstanceState() {
		// Reset to false in onResume().
		return mIsSaveInstanceState;
	}

	/**
	 * @return boolean
	 *      - true, если вызван onDestroy()
	 *        фрагмента
	 */
	public boolean isDestroy() {
		// True from onDestroy() until the next onCreate() of this instance.
		return mIsDestroy;
	}

	/**
	 * @return boolean
	 *      - true, если в состоянии, когда еще нельзя
	 *        кликать пункт
	 */
	public boolean getIsPendingAction() {
		// если нажатие произошло не только что :)
		if (SystemClock.elapsedRealtime() - mLastPendingAction > PENDING_ACTION_THRESHOLD) {
			// возвращаемся в состояние, когда можно нажимать на пункты
			mIsPendingAction = false;
		}

		// The block expires on its own 2500 ms after the last setIsPendingAction(true).
		return mIsPendingAction;
	}

	/**
	 * Установить признак разрешения на повторное нажатие на пункт
	 *
	 * @param isPendingAction
	 *      - true, если нельзя кликать пункт
	 *      - false, предыдущий пункт обработан и можно кликать дальше
	 */
	public void setIsPendingAction(boolean isPendingAction) {
		// запоминаем, когда произошел клик/пункт
		if (isPendingAction) {
			// Only arming restarts the timer. Clearing leaves the old time, which doesn't matter
			// while the flag is false.
			mLastPendingAction = SystemClock.elapsedRealtime();
		}

		// устанавливаем переданный признак
		mIsPendingAction = isPendingAction;
	}

	/**
	 * Вызывается при щелчке на представлении (кнопке, элементе списка и т.д.)
	 *
	 * @param view
	 *      - View, на которое произведен щелчок
	 */
	public void onClickAction(View view) {
		// The base version only arms the guard. An override that skips super must call
		// setIsPendingAction(true) itself to keep double-click protection.
		setIsPendingAction(true);
	}

	/**
	 * Вызывается при щелчке на представлении (кнопке, элементе списка и т.д.)
	 *
	 * @param view
	 *      - View, на которое произведен щелчок
	 */
	@Override
	public void onClick(View view) {
		// Clicks are dropped silently while an action is pending.
		if (!getIsPendingAction()) {
			onClickAction(view);
		}
	}
}
