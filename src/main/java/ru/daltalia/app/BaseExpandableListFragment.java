package ru.daltalia.app;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockExpandableListFragment;
import com.actionbarsherlock.view.MenuItem;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;

/**
 * Base fragment for expandable lists. It ignores menu and child clicks while a pending action is
 * set. Subclasses put their handling in onOptionsItemSelectedAction() and onChildClickAction(),
 * not in the framework callbacks.
 */
public class BaseExpandableListFragment extends SherlockExpandableListFragment {
    private static final String LOG_TAG = BaseExpandableListFragment.class.getSimpleName();

    // время до возврата в состояние, когда разрешен клик/пункт
    private static final long PENDING_ACTION_THRESHOLD = 2500L;

    /**
     * Создает новый экземпляр фрагмента
     *
     * @return
     *      - новый экземпляр фрагмента
     */
    public static BaseExpandableListFragment newInstance() {
        // Created only through this factory, so every instance gets an arguments Bundle.
        BaseExpandableListFragment baseExpandableListFragment = new BaseExpandableListFragment();

        // An empty Bundle keeps getArguments() non-null, so subclasses can add values without a
        // null check.
        Bundle arguments = new Bundle();
        baseExpandableListFragment.setArguments(arguments);

        return baseExpandableListFragment;
    }

    // признак вызова onSaveInstanceState()
    private volatile boolean mIsSaveInstanceState = false;

    // признак вызова onDestroy()
    private volatile boolean mIsDestroy = false;

    // если true - пункт меню не кликать, так как действие еще выполняется
    private boolean mIsPendingAction = false;

    // время последней установки состояния, когда клики запрещены
    private long mLastPendingAction = 0L;

    /**
     * Вызывается при создании фрагмента
     *
     * @param savedInstanceState
     *      - Bundle для сохранения состояния фрагмента при
     *        пересоздании процесса
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This branch only logs. The flags are handled after super.onCreate().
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
     * Вызывается, когда инструменты пользователя уходят
     * с фрагмента
     */
    @Override
    public void onPause() {
        // логирование
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onPause() called");

        // вызов родительского
        super.onPause();
    }

    /**
     * Вызывается при разрушении представления фрагмента
     */
    @Override
    public void onDestroyView() {
        // логирование
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onDestroyView() called");

        // вызов родительского
        super.onDestroyView();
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
        // Volatile, so a read from another thread sees the latest lifecycle state. It is reset to
        // false in onResume().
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
     * Вызывается при выборе опции меню
     *
     * @param item
     *      - выбранная опция меню
     * @return
     *      - результат обработки родительским классом
     */
    public boolean onOptionsItemSelectedAction(MenuItem item) {
        // обработка действий в фрагменте при нажатии на кнопки
        switch(item.getItemId()) {
        }

        // Subclasses override this to handle their items. Anything they don't handle goes to the
        // parent implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Вызывается при выборе опции меню
     *
     * @param item
     *      - выбранная опция меню
     * @return
     *      - true, если действие еще выполняется, иначе
     *        результат onOptionsItemSelectedAction()
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While an action is pending, true is returned so the selection counts as consumed and
        // does nothing. Only otherwise is the subclass handler called.
        return (getIsPendingAction() ? true : onOptionsItemSelectedAction(item));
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

        // The block expires on its own. If more than 2500 ms have passed since the last
        // setIsPendingAction(true), the flag is cleared. For example, set at 10000 ms of
        // elapsedRealtime, a click at 12500 is still blocked (the comparison is strict) and one at
        // 12501 is let through. elapsedRealtime() is monotonic, so changing the wall clock cannot
        // extend or shorten the block.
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
            // The time is recorded only on true. Passing false clears the flag but leaves the old
            // time, which doesn't matter while the flag is false. Nothing in this class sets the
            // flag, so subclasses call this from their action handlers.
            mLastPendingAction = SystemClock.elapsedRealtime();
        }

        // устанавливаем переданный признак
        mIsPendingAction = isPendingAction;
    }

    /**
     * Вызывается при щелчке на дочерней позиции ExpandableListView
     *
     * @param parent
     *      - представление ExpandableListView, вызвавшего этот Listener
     * @param view
     *      - элемент ExpandableListView, который был нажат в пределах
     *        ExpandableListView
     * @param groupPosition
     *      - позиция группы, которая содержит дочерний
     * @param childPosition
     *      - позиция дочернего элемента в ExpandableListView, на который
     *        был произведен клик
     * @param id
     *      - id дочернего элемента в ExpandableListView, который был
     *        нажат
     * @return
     *      - false (клик не обработан)
     */
    public boolean onChildClickAction(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // By default the click is reported as not handled.
        return false;
    }

    /**
     * Вызывается при щелчке на дочерней позиции ExpandableListView
     *
     * @param parent
     *      - представление ExpandableListView, вызвавшего этот Listener
     * @param view
     *      - элемент ExpandableListView, который был нажат в пределах
     *        ExpandableListView
     * @param groupPosition
     *      - позиция группы, которая содержит дочерний
     * @param childPosition
     *      - позиция дочернего элемента в ExpandableListView, на который
     *        был произведен клик
     * @param id
     *      - id дочернего элемента в ExpandableListView, который был
     *        нажат
     * @return
     *      - true, если действие еще выполняется, иначе
     *        результат onChildClickAction()
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // A pending action swallows the click by returning true, so the subclass handler never
        // runs for it.
        return (getIsPendingAction() ? true : onChildClickAction(parent, view, groupPosition, childPosition, id));
    }

    /**
     * Вызывается при раскрытии группы
     */
    @Override
    public void onGroupExpand(int groupPosition) {
    }

    /**
     * Вызывается при сворачивании группы
     */
    @Override
    public void onGroupCollapse(int groupPosition) {
    }
}
