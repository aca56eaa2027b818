package ru.daltalia.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;

/**
 * Base dialog fragment. Subclasses build their dialog in onCreateDialog() and register the
 * positive, negative and neutral buttons of their custom view; a click on a registered button goes
 * to onPositiveClick(), onNegativeClick() or onNeutralClick(), any other click to onClickAction().
 * Clicks are ignored while a pending action is set, as in the activities.
 */
public class BaseDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	private static final String LOG_TAG = BaseDialogFragment.class.getSimpleName();

	// время до возврата в состояние, когда разрешен клик/пункт
	private static final long PENDING_ACTION_THRESHOLD = 2500L;

	// признак вызова onSaveInstanceState()
	private volatile boolean mIsSaveInstanceState = false;

	// признак вызова onDestroy()
	private volatile boolean mIsDestroy = false;

	// если true - кнопку не кликать, так как действие еще выполняется
	private boolean mIsPendingAction = false;

	// время последней установки состояния, когда клики запрещены
	private long mLastPendingAction = 0L;

	// идентификаторы зарегистрированных кнопок диалога
	private int mPositiveButtonId = View.NO_ID;
	private int mNegativeButtonId = View.NO_ID;
	private int mNeutralButtonId = View.NO_ID;

	// слушатель закрытия диалога
	private DialogInterface.OnDismissListener mOnDismissListener = null;

	/**
	 * Создает диалог. Аргументы передаются через setArguments()
	 */
	public BaseDialogFragment() {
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
	 * Вызывается при закрытии диалога
	 *
	 * @param dialog
	 *      - закрываемый диалог
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// вызов родительского
		super.onDismiss(dialog);

		// The listener given through setOnDismissListener() is told after the fragment has been
		// removed. It is not kept across re-creation of the fragment.
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	/**
	 * Установить слушателя закрытия диалога
	 *
	 * @param listener
	 *      - слушатель закрытия диалога или null
	 * @return
	 *      - этот диалог (для вызова show() в цепочке)
	 */
	public BaseDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;

		return this;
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
	 *        кликать кнопку
	 */
	public boolean getIsPendingAction() {
		// если нажатие произошло не только что :)
		if (SystemClock.elapsedRealtime() - mLastPendingAction > PENDING_ACTION_THRESHOLD) {
			// возвращаемся в состояние, когда можно нажимать на кнопки
			mIsPendingAction = false;
		}

		// The block expires on its own 2500 ms after the last setIsPendingAction(true).
		return mIsPendingAction;
	}

	/**
	 * Установить признак разрешения на повторное нажатие на кнопку
	 *
	 * @param isPendingAction
	 *      - true, если нельзя кликать кнопку
	 *      - false, предыдущее нажатие обработано и можно кликать дальше
	 */
	public void setIsPendingAction(boolean isPendingAction) {
		// запоминаем, когда произошел клик
		if (isPendingAction) {
			mLastPendingAction = SystemClock.elapsedRealtime();
		}

		// устанавливаем переданный признак
		mIsPendingAction = isPendingAction;
	}

	/**
	 * Зарегистрировать кнопку положительного ответа
	 *
	 * @param root
	 *      - представление диалога, содержащее кнопку
	 * @param id
	 *      - идентификатор кнопки
	 */
	public void registerPositiveButton(View root, int id) {
		mPositiveButtonId = id;
		registerButton(root, id);
	}

	/**
	 * Зарегистрировать кнопку отрицательного ответа
	 *
	 * @param root
	 *      - представление диалога, содержащее кнопку
	 * @param id
	 *      - идентификатор кнопки
	 */
	public void registerNegativeButton(View root, int id) {
		mNegativeButtonId = id;
		registerButton(root, id);
	}

	/**
	 * Зарегистрировать нейтральную кнопку
	 *
	 * @param root
	 *      - представление диалога, содержащее кнопку
	 * @param id
	 *      - идентификатор кнопки
	 */
	public void registerNeutralButton(View root, int id) {
		mNeutralButtonId = id;
		registerButton(root, id);
	}

	/**
	 * Назначает этот диалог слушателем щелчков кнопки
	 */
	private void registerButton(View root, int id) {
		// The id is remembered even when the view is missing, so a button that is set up later
		// with this fragment as its listener is still routed.
		View button = (root != null) ? root.findViewById(id) : null;

		if (button != null) {
			button.setOnClickListener(this);
		} else {
			Log.w(LOG_TAG, "No button found for id " + id);
		}
	}

	/**
	 * Вызывается при щелчке на кнопке положительного ответа
	 *
	 * @param view
	 *      - нажатая кнопка
	 */
	public void onPositiveClick(View view) {
		dismiss();
	}

	/**
	 * Вызывается при щелчке на кнопке отрицательного ответа
	 *
	 * @param view
	 *      - нажатая кнопка
	 */
	public void onNegativeClick(View view) {
		dismiss();
	}

	/**
	 * Вызывается при щелчке на нейтральной кнопке
	 *
	 * @param view
	 *      - нажатая кнопка
	 */
	public void onNeutralClick(View view) {
		dismiss();
	}

	/**
	 * Вызывается при щелчке на представлении, не зарегистрированном
	 * как кнопка диалога
	 *
	 * @param view
	 *      - View, на которое произведен щелчок
	 */
	public void onClickAction(View view) {
		// The base version only arms the guard, as in the activities.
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
			final int id = view.getId();

			// A view without an id never matches a button that was not registered.
			if (id != View.NO_ID && id == mPositiveButtonId) {
				onPositiveClick(view);
			} else if (id != View.NO_ID && id == mNegativeButtonId) {
				onNegativeClick(view);
			} else if (id != View.NO_ID && id == mNeutralButtonId) {
				onNeutralClick(view);
			} else {
				onClickAction(view);
			}
		}
	}
}
