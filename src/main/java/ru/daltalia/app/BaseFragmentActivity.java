package ru.daltalia.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.util.AdMob;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;

/**
 * При создании нового Activity в проекте мы наследуемся
 * не от FragmentActivity, а от BaseFragmentActivity, в
 * котором уже предусмотрены следующие возможности:
 *  защита от повторных нажатий, инициализация лицензии
 *  и применение сохраненных настроек в onResume()
 */
public class BaseFragmentActivity extends SherlockFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = BaseFragmentActivity.class.getSimpleName();

    // время до возврата в состояние, когда разрешен клик/пункт
    private static final long PENDING_ACTION_THRESHOLD = 2500L;

    // признак вызова onSaveInstanceState()
    private volatile boolean mIsSaveInstanceState = false;

    // признак вызова onDestroy()
    private volatile boolean mIsDestroy = false;

    // если true - пункт меню не кликать, так как действие еще выполняется
    private boolean mIsPendingAction = false;

    // инициализировать Лицензию/Настройки в onResume()
    private boolean mIsLicense = false;
    /**
     * Both are set to true in onCreate(). A subclass can turn them off only after
     * super.onCreate().
     */
    private boolean mIsPreference = false;

    // меню, полученное в onCreateOptionsMenu() только
    // на SDK Build.VERSION_CODES.HONEYCOMB (3.0) и выше
    private Menu mMainMenu = null;

    // время последней установки состояния, когда клики запрещены
    private long mLastPendingAction = 0L;

    /**
     * Вызывается при создании активности
     *
     * @param savedInstanceState
     *      - Bundle для сохранения состояния активности при
     *        пересоздании процесса
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            // активность создается в первый раз
            NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is NULL");
        } else {
            // активность восстанавливается из сохраненного состояния
            NFSWorldPerfParts.logIfDebug(Log.WARN, LOG_TAG, "SIS is ~NULL");
        }

        // вызов родительского
        super.onCreate(savedInstanceState);

        // устаналиваем признак вызова onDestroy()
        mIsDestroy = false;

        // по умолчанию инициализируем Лицензию/Настройки,
        // дочерние классы могут это отключить
        mIsLicense = true;
        // These overwrite any earlier setInitLicense()/setInitPreference() call. Subclasses must
        // call those after super.onCreate().
        mIsPreference = true;

        // настройка фона активности и Action Bar
        NFSWorldPerfParts.initActionBar(this, getSupportActionBar());
    }

    /**
     * Вызывается, когда активность будет запущена
     */
    @Override
    protected void onResume() {
        // логирование
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onResume() called");

        // вызов родительского
        super.onResume();

        // устанавливаем признак вызова onSaveInstanceState()
        mIsSaveInstanceState = false;

        // разрешаем клики
        mIsPendingAction = false;

        // инициализация Лицензии
        if(mIsLicense) {
            // Runs on every resume, not only the first one.
            AdMob.initLicense(this);
        }

        // применение сохраненных Настроек
        if(mIsPreference) {
            // Runs on every resume, so settings changed in another activity take effect on
            // returning here.
            PrefsAdapter.getInstance().getValues().useValues(this);
        }
    }

    /**
     * Вызывается для сохранения состояния активности, когда может
     * быть уничтожен процесс, чтобы воссоздать ее затем
     *
     * @param outState
     *      - Bundle для сохранения состояния активности
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // логирование
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onSIS() called");

        // устанавливаем признак вызова onSaveInstanceState()
        mIsSaveInstanceState = true;

        // вызов родительского
        super.onSaveInstanceState(outState);
    }

    /**
     * Вызывается, когда инструменты пользователя уходят
     * с активности
     */
    @Override
    protected void onPause() {
        // логирование
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onPause() called");

        // вызов родительского
        super.onPause();

        // здесь отключение AdView
        AdMob.removeAdView(this);
    }

    /**
     * Вызывается при уничтожении активности
     */
    @Override
    protected void onDestroy() {
        // логирование
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onDestroy() called");

        // устанавливаем признак вызова onDestroy()
        mIsDestroy = true;

        // освобождаем переменную, поддерживаемую только на SDK Build.VERSION_CODES.HONEYCOMB (3.0) и выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The menu is stored only on HONEYCOMB and above, so below that it is already null.
            mMainMenu = null;
        }

        // уничтожение AdView
        AdMob.destroyAdView(this);

        // вызов родительского
        super.onDestroy();
    }

    /**
     * @return boolean
     *      - true, если вызван onSaveInstanceState()
     *        основной активности
     */
    public boolean isSaveInstanceState() {
        return mIsSaveInstanceState;
    }

    /**
     * @return boolean
     *      - true, если вызван onDestroy()
     *        основной активности
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isDestroy() {
        // From JELLY_BEAN_MR1 the framework isDestroyed() is used. Older versions fall back to the
        // flag set in onDestroy(). @TargetApi only silences lint for the version-guarded call.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? mIsDestroy : isDestroyed());
    }

    /**
     * Метод обратного вызова, чтобы Activity мог создать ActionBar
     * на Android 3.0 (HONEYCOMB) и выше
     *
     * @param menu
     *      - графический контейнер для элементов ActionBar
     * @return
     *      - после создания всегда true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get our menu when we can for
        // use performAction with this menu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API level 11
            // Kept so performActionMenu() can trigger the overflow item when the hardware Menu key
            // is pressed. Before HONEYCOMB the menu is opened with openOptionsMenu() instead, so
            // it is not stored.
            mMainMenu = menu;
        }

        // Always true, without calling super.
        return true;
    }

    /**
     * Вызывается при выборе опции меню
     *
     * @param item
     *      - выбранная опция меню
     * @return
     *      - true для обработанных здесь пунктов, иначе
     *        результат обработки родительским классом
     */
    public boolean onOptionsItemSelectedAction(MenuItem item) {
        boolean retValue = true;

        // обработка действий в активности при нажатии на кнопки
        switch(item.getItemId()) {
            // The pending flag is set before finish() so repeated taps on Home while the activity
            // closes are ignored for up to 2500 ms.
            case android.R.id.home:
                setIsPendingAction(true);
                finish();
                break;
            // The overflow button shares its handling with the hardware Menu key, with false
            // marking it as a button press.
            case R.id.mainActionOverflow:
                performActionMenu(false);
                break;
            default:
                // Unknown items go to the parent, and its result is returned.
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    /**
     * Обработка Menu/Overflow на Action Bar
     *
     * @param isMenuKeyPressed
     *      - true, если вызывается при нажатии на системную
     *        клавишу Menu
     */
    public void performActionMenu(boolean isMenuKeyPressed) {
        // Does nothing once the activity is destroyed. Before HONEYCOMB the system options menu is
        // opened. On later versions, the Menu key simulates a tap on the overflow item.
        if (!isDestroy()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // показываем Menu для SDK ниже Android 3.x (HONEYCOMB)
                openOptionsMenu();
            } else {
                // при нажатии на Menu SDK HONEYCOMB (3.x) и выше
                if (isMenuKeyPressed) {
                    // The menu is invalidated first. The overflow item is then "pressed" only if
                    // onCreateOptionsMenu() has stored a menu.
                    supportInvalidateOptionsMenu();

                    // просто "нажимаем" на пункт меню
                    if (mMainMenu != null) {
                        mMainMenu.performIdentifierAction(R.id.mainActionOverflow, 0);
                    }
                } else {
                    // при нажатии на Overflow-кнопку SDK
                    // HONEYCOMB и выше
                    onPrepareOptionsMenu(mMainMenu);
                }
            }
        }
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
        // While an action is pending, true is returned and the selection is ignored. Otherwise it
        // goes to onOptionsItemSelectedAction().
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
            mLastPendingAction = SystemClock.elapsedRealtime();
        }

        // устанавливаем переданный признак
        mIsPendingAction = isPendingAction;
    }

    /**
     * Переопределить инициализацию Лицензии
     *
     * @param isLicense
     *      - true, если нужно инициализировать Лицензию
     */
    public void setInitLicense(boolean isLicense) {
        // Checked on every onResume(). It has effect only if called after super.onCreate(), which
        // resets it to true.
        mIsLicense = isLicense;
    }

    /**
     * Переопределить инициализацию Настроек
     *
     * @param isPreference
     *      - true, если нужно инициализировать Настройки
     */
    public void setInitPreference(boolean isPreference) {
        mIsPreference = isPreference;
    }

    /**
     * Вызывается при щелчке на представлении (кнопке, элементе списка и т.д.)
     */
    public void onClickAction(View view) { setIsPendingAction(true); }

    /**
     * Вызывается при щелчке на любом позиционном элементе в ListView, GridView и т.д.
     */
    public void onItemClickAction(AdapterView<?> parent, View view, int position, long id) { setIsPendingAction(true); }

    /**
     * Вызывается при щелчке на представлении (кнопке, элементе списка и т.д.)
     *
     * @param view
     *      - View, на которое произведен щелчок
     */
    @Override
    public void onClick(View view) {
        // Clicks are dropped silently while an action is pending. The default onClickAction()
        // starts the block itself, so overrides that skip super must call setIsPendingAction(true)
        // to keep double-click protection.
        if (!getIsPendingAction()) {
            onClickAction(view);
        }
    }

    /**
     * Вызывается при щелчке на любом позиционном элементе в ListView, GridView и т.д.
     *
     * @param parent
     *      - AdapterView, где произведен щелчок
     * @param view
     *      - представление в AdapterView, щелчок на котором был произведен
     * @param position
     *      - позиция в списке адаптера
     * @param id
     *      - id элемента в списке, на котором был произведен щелчок
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same rule as onClick(). The default onItemClickAction() starts the 2500 ms block.
        if (!getIsPendingAction()) {
            onItemClickAction(parent, view, position, id);
        }
    }

    /**
     * Вызывается при нажатии на кнопку клавиатуры, пока клавиша действует
     *
     * @param keyCode
     *      - код клавиши удержания
     * @param event
     *      - объект события клавиши, содержащий все детали
     *        события
     * @return
     *      - true для клавиш Menu и громкости, иначе
     *        результат обработки родительским классом
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu and volume keys are consumed on press and do nothing here. The Menu key acts
        // only on release in onKeyUp(). Consuming the volume keys on both press and release keeps
        // the system from acting on them in this activity.
        boolean retValue = true;

        switch(keyCode) {
            // перехватываем клавиши меню и громкости
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            default:
                // All other keys keep the default handling.
                retValue = super.onKeyDown(keyCode, event);
                break;
        }

        return retValue;
    }

    /**
     * Вызывается при отпускании пользователем кнопки клавиатуры
     *
     * @param keyCode
     *      - код отпущенной клавиши
     * @param event
     *      - объект события клавиши, содержащий все детали
     *        события
     * @return
     *      - true для клавиш Menu и громкости, иначе
     *        результат обработки родительским классом
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retValue = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu opens on release, so holding the key down triggers it only once.
                performActionMenu(true);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            default:
                // Keys not intercepted here go to the parent.
                retValue = super.onKeyUp(keyCode, event);
                break;
        }

        return retValue;
    }
}
