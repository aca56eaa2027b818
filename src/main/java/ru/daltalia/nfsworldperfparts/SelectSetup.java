/*
 * Lets the user pick a tuning setup for one car from two pages and stores the pick in
 * ConfigAdapter before finishing: local setups are read from the database, remote setups are
 * fetched from DataStore. The remote page is reloaded by AsyncLoadData, which locks the view,
 * clears the remote adapter, fills it off the main thread and hands a tri-state result to
 * onLoadResult. Actions that need an account (add, edit, delete, review) open a dialog fragment at
 * once when an account exists. Otherwise they record mDialog and mSetup and ask SelectAccount for
 * an account; onActivityResult then builds mPendingDialog and useConfigValues shows it on resume.
 * The three nested dialogs report back through OnItemListener: onItemChanged reloads the remote
 * list, onDeleteItem removes an entry and onLoadResult(true) re-marks the configured setup.
 */
package ru.daltalia.nfsworldperfparts;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.daltalia.adapter.TitlePagerAdapter;
import ru.daltalia.app.BaseDialogFragment;
import ru.daltalia.app.BaseFragmentActivity;
import ru.daltalia.nfsworldperfparts.adapter.SetupAdapter;
import ru.daltalia.nfsworldperfparts.appengine.DataStore;
import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.model.Car;
import ru.daltalia.nfsworldperfparts.model.Part;
import ru.daltalia.nfsworldperfparts.model.Part.Color;
import ru.daltalia.nfsworldperfparts.model.Part.Quality;
import ru.daltalia.nfsworldperfparts.model.Part.Type;
import ru.daltalia.nfsworldperfparts.model.Setup;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.nfsworldperfparts.view.OnItemListener;
import ru.daltalia.view.OnLockViewListener;

/**
 * The SelectSetup class is the Activity.
 * <p>The SelectSetup class consists of two sections (Local and Remote) and a set of supporting classes.
 * Navigation between sections is performed using tabs.
 * Each tab has its own content area with a List of setups.
 * Clicking on an item stores it as the selected setup and finishes the Activity.
 * <p>The inner class AddSetupDialog is the DialogFragment.
 * By selecting the Add menu item (or the Edit context menu item) the AddSetupDialog
 * is shown to add (or edit) a setup of the Remote tab.
 * <p>The inner class SetupInfoDialog is the DialogFragment.
 * By selecting the Show Info context menu item the SetupInfoDialog
 * is shown to view information of the selected setup.
 * <p>The inner class DeleteSetupDialog is the DialogFragment.
 * By selecting the Delete context menu item the DeleteSetupDialog
 * is shown to delete the selected setup of the Remote tab.
 * @see BaseFragmentActivity
 */
public class SelectSetup extends BaseFragmentActivity implements OnLockViewListener, OnItemListener, ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = SelectSetup.class.getSimpleName();

    /**
     * Bundle keys for the page index and the pending dialog key saved across recreation; the
     * pending setup itself is saved under Setup.KEY.
     */
    private static final String KEY_POSITION = "Position";
    private static final String KEY_DIALOG   = "Dialog";

    /**
     * Car whose setups are listed, taken from the launching Intent; initLocalData and
     * AddSetupDialog both need it to be non-null.
     */
    private Car             mCar            = null;
    /**
     * Page to show; -1 means no page has been chosen yet, in which case useConfigValues picks one
     * from the configured setup.
     */
    private int             mPosition       = -1;
    private PrefsAdapter    mPrefsAdapter   = null;
    private ConfigAdapter   mConfigAdapter  = null;

    /**
     * Titles and page views are added in the same order, so index 0 is the local page and index 1
     * the remote page.
     */
    private List<String>        mListTitle   = null;
    private List<View>          mListPage    = null;
    private TitlePagerAdapter   mAdapter     = null;
    private ViewPager           mView        = null;

    private TitlePageIndicator  mTitlePageIndicator = null;

    /**
     * Indices into mListPage and of the ViewPager pages; they depend on the add order in doInit.
     */
    private static final int    VIEW_LOCAL_POSITION = 0;
    private static final int    VIEW_REMOTE_POSITION = 1;
    private SetupAdapter        mLocalAdapter   = null;
    private ListView            mLocalView      = null;

    /**
     * The remote page switches between its list (child 0) and a progress view (child 1) while a
     * load runs.
     */
    private ViewSwitcher        mRemoteSwitcher = null;
    private static final int    VIEW_REMOTE_LIST_POSITION = 0;
    private static final int    VIEW_REMOTE_PROGRESS_POSITION = 1;
    private SetupAdapter        mRemoteAdapter  = null;
    private ListView            mRemoteView     = null;
    private TextView            mRemoteEmptyView= null;
    /**
     * True from AsyncLoadData.onPreExecute until its onPostExecute; while set, Refresh and the
     * reload in useConfigValues are skipped.
     */
    private boolean             mIsLock         = false;

    /**
     * Dialog key and setup kept while SelectAccount is asked for an account. onActivityResult
     * turns them into mPendingDialog, which useConfigValues shows and then clears.
     */
    private String              mDialog         = null;
    private Setup               mSetup          = null;
    private DialogFragment      mPendingDialog  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // doInit builds the views and loads local setups before saved state is read. Restoring
        // mPosition here makes the next onResume reopen the same page instead of choosing a
        // default.
        doInit();

        if (savedInstanceState != null) {
            mPosition   = savedInstanceState.getInt(KEY_POSITION, -1);
            mDialog     = savedInstanceState.getString(KEY_DIALOG);
            mSetup      = savedInstanceState.getParcelable(Setup.KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from another screen re-reads the config, re-marks the
        // selected setup and reloads the remote list.
        useConfigValues();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mDialog and mSetup are saved so an account pick still in progress can open its dialog
        // after the Activity is recreated; mPendingDialog itself is not saved.
        outState.putInt(KEY_POSITION, mView.getCurrentItem());
        outState.putString(KEY_DIALOG, mDialog);
        outState.putParcelable(Setup.KEY, mSetup);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remembering the page lets useConfigValues restore it on resume instead of choosing a
        // default.
        mPosition = mView.getCurrentItem();
    }

    @Override
    protected void onDestroy() {
        // Drops view and adapter references; onLockView and onLoadResult check isDestroy before
        // touching views, since async tasks can finish after this point.
        mCar            = null;
        mPrefsAdapter   = null;
        mConfigAdapter  = null;
        mListTitle      = null;
        mListPage       = null;
        mAdapter        = null;
        mView           = null;
        mTitlePageIndicator = null;
        mLocalAdapter   = null;
        mLocalView      = null;
        mRemoteSwitcher = null;
        mRemoteAdapter  = null;
        mRemoteView     = null;
        mRemoteEmptyView= null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.select_setup_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Content and control groups appear only on the remote page. This runs again through
        // supportInvalidateOptionsMenu on each page change and lock change, so Refresh is disabled
        // during a load and Add is disabled without network.
        boolean isRemote = (mView.getCurrentItem() == VIEW_REMOTE_POSITION);
        menu.setGroupVisible(R.id.selectSetupMenuContent, isRemote);
        menu.setGroupVisible(R.id.selectSetupMenuControls, isRemote);
        menu.findItem(R.id.selectSetupMenuRefresh).setEnabled(isRemote && !mIsLock);
        menu.findItem(R.id.selectSetupMenuAdd).setEnabled(isRemote && NFSWorldPerfParts.isNetworkAvailable());
        return true;
    }

    @Override
    public boolean onOptionsItemSelectedAction(MenuItem item) {
        switch (item.getItemId()) {
            // Refresh is ignored while a load is already running, so this path never starts a
            // second AsyncLoadData on top of one in progress.
            case R.id.selectSetupMenuRefresh:
                if (!mIsLock)
                    onItemChanged();
                break;
            case R.id.selectSetupMenuAdd:
                // Marks an action as pending; the dismiss listener clears the mark once the add
                // dialog closes.
                setIsPendingAction(true);
                Account account = SelectAccount.getAccount(mPrefsAdapter.getAccountName());
                if (account != null) {
                    AddSetupDialog.newInstance(account, mCar, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                setIsPendingAction(false);
                            }
                        })
                        .show(getSupportFragmentManager(), AddSetupDialog.KEY);
                } else {
                    // No account yet: record that an add dialog is wanted (mSetup null means a new
                    // setup) and let onActivityResult build it after the account is picked.
                    mDialog = AddSetupDialog.KEY;
                    mSetup = null;
                    SelectAccount.requestPickAccount(SelectSetup.this);
                }
                break;
            default:
                return super.onOptionsItemSelectedAction(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The current page is stored because onContextItemSelected restores it before calling
        // getSetup, which picks its adapter by page.
        mPosition = mView.getCurrentItem();

        menu.setHeaderTitle(R.string.select_setup_context_menu_header_title);
        getMenuInflater().inflate(R.menu.select_setup_context_menu, menu);

        boolean isRemote = (mView.getCurrentItem() == VIEW_REMOTE_POSITION);
        // Edit and delete apply only to remote setups, and only the author may use them: the
        // setup's email must equal the account name, compared ignoring case.
        menu.setGroupVisible(R.id.selectSetupContextMenuControls, isRemote);
        if (isRemote) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            boolean isAuthor = getSetup(info.position).getEmail().equalsIgnoreCase(mPrefsAdapter.getAccountName());
            menu.findItem(R.id.selectSetupContextMenuEdit).setEnabled(isAuthor).setVisible(isAuthor);
            menu.findItem(R.id.selectSetupContextMenuDelete).setEnabled(isAuthor).setVisible(isAuthor);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // getSetup reads the adapter of the current page, so the page saved when the menu opened
        // is restored first.
        mView.setCurrentItem(mPosition);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Setup setup = getSetup(info.position);

        switch (item.getItemId()) {
            case R.id.selectSetupContextMenuShowInfo:
                SetupInfoDialog.newInstance(setup)
                    .show(getSupportFragmentManager(), SetupInfoDialog.KEY);
                break;
            case R.id.selectSetupContextMenuSetAsDefault:
                // Writes the setup as the car's default in the database, opened for writing and
                // closed right after; the isRemote flag is stored both with the setup id and on
                // the car row.
                boolean isRemote = setup.getIsRemote();
                DataBaseAdapter.write();
                DataBaseAdapter.CarTable.update(DataBaseAdapter.CarTable.get(setup.getCarId()).setSetupId(setup.getId(), isRemote).setIsRemote(isRemote));
                DataBaseAdapter.close();
                break;
            case R.id.selectSetupContextMenuEdit:
                // Authorship is checked again here; for a non-author the selection does nothing.
                if (setup.getEmail().equalsIgnoreCase(mPrefsAdapter.getAccountName())) {
                    Account account = SelectAccount.getAccount(mPrefsAdapter.getAccountName());
                    if (account != null) {
                        AddSetupDialog.newInstance(account, mCar, setup)
                            .show(getSupportFragmentManager(), AddSetupDialog.KEY);
                    } else {
                        // Without an account the edit is deferred; mSetup carries the setup so
                        // AddSetupDialog opens in edit mode after the pick.
                        mDialog = AddSetupDialog.KEY;
                        mSetup = setup;
                        SelectAccount.requestPickAccount(SelectSetup.this);
                    }
                }
                break;
            case R.id.selectSetupContextMenuDelete:
                if (setup.getEmail().equalsIgnoreCase(mPrefsAdapter.getAccountName())) {
                    Account account = SelectAccount.getAccount(mPrefsAdapter.getAccountName());
                    if (account != null) {
                        DeleteSetupDialog.newInstance(account, setup)
                            .show(getSupportFragmentManager(), DeleteSetupDialog.KEY);
                    } else {
                        // Deferred delete; onActivityResult opens the dialog only if the picked
                        // account is the setup's author.
                        mDialog = DeleteSetupDialog.KEY;
                        mSetup = setup;
                        SelectAccount.requestPickAccount(SelectSetup.this);
                    }
                }
                break;
            case R.id.selectSetupContextMenuRateAndReview:
                // Reviewing needs an account but has no authorship check.
                Account account = SelectAccount.getAccount(mPrefsAdapter.getAccountName());
                if (account != null) {
                    ShowReview.AddReviewDialog.newInstance(account, setup)
                        .show(getSupportFragmentManager(), ShowReview.AddReviewDialog.KEY);
                } else {
                    mDialog = ShowReview.AddReviewDialog.KEY;
                    mSetup = setup;
                    SelectAccount.requestPickAccount(SelectSetup.this);
                }
                break;
            case R.id.selectSetupContextMenuReviews:
                // Opens the review list for this setup, passed as an Intent extra under Setup.KEY.
                startActivity(new Intent(SelectSetup.this, ShowReview.class)
                    .putExtra(Setup.KEY, setup));
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the pager with its two pages, wires both lists and loads local setups. It is called
     * only from onCreate, so local data is not reloaded on resume.
     */
    private void doInit() {
        mPrefsAdapter = PrefsAdapter.getInstance();
        // getValues() returns the ConfigAdapter kept here; useConfigValues calls it again on each
        // resume.
        mConfigAdapter = ConfigAdapter.getInstance().getValues();
        mCar    = getIntent().getParcelableExtra(Car.KEY);

        setContentView(R.layout.title_page_indicator_setup);

        mListTitle = new ArrayList<String>();
        mListTitle.add(getString(R.string.select_setup_title_local));
        mListTitle.add(getString(R.string.select_setup_title_remote));

        LayoutInflater inflater = LayoutInflater.from(SelectSetup.this);
        mListPage = new ArrayList<View>();
        mListPage.add(inflater.inflate(R.layout.select_setup_local, null));
        mListPage.add(inflater.inflate(R.layout.select_setup_remote, null));

        // TitlePagerAdapter pairs each title with the page view at the same index.
        mAdapter = new TitlePagerAdapter(mListTitle, mListPage);
        mView = (ViewPager) findViewById(R.id.viewPagerContent);
        mView.setAdapter(mAdapter);

        mTitlePageIndicator = (TitlePageIndicator) findViewById(R.id.titlePageIndicator);
        mTitlePageIndicator.setViewPager(mView);
        // Page changes reach this Activity through the indicator, so onPageSelected can rebuild
        // the options menu.
        mTitlePageIndicator.setOnPageChangeListener(this);
        mTitlePageIndicator.setTypeface(NFSWorldPerfParts.getTypefaceMain());

        mLocalAdapter = new SetupAdapter(SelectSetup.this);
        mLocalView = (ListView) mListPage.get(VIEW_LOCAL_POSITION).findViewById(R.id.listViewSetup);
        // The ListView shows this empty view whenever the adapter has no items.
        mLocalView.setEmptyView(mListPage.get(VIEW_LOCAL_POSITION).findViewById(R.id.textViewEmpty));
        mLocalView.setAdapter(mLocalAdapter);
        // Context menus on this list go through onCreateContextMenu. Single choice mode lets
        // setItemChecked mark the configured setup.
        registerForContextMenu(mLocalView);
        mLocalView.setTextFilterEnabled(true);
        mLocalView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mLocalView.setOnItemClickListener(SelectSetup.this);

        mRemoteSwitcher = (ViewSwitcher) mListPage.get(VIEW_REMOTE_POSITION).findViewById(R.id.viewSwitcherSelectSetupRemote);
        mRemoteAdapter = new SetupAdapter(SelectSetup.this);
        mRemoteView = (ListView) mRemoteSwitcher.findViewById(R.id.listViewSetup);

        // Kept as a field because onLoadResult changes its text to explain why the remote list is
        // empty.
        mRemoteEmptyView = (TextView) mRemoteSwitcher.findViewById(R.id.textViewEmpty);
        mRemoteView.setEmptyView(mRemoteEmptyView);
        mRemoteView.setAdapter(mRemoteAdapter);

        registerForContextMenu(mRemoteView);
        mRemoteView.setTextFilterEnabled(true);
        mRemoteView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mRemoteView.setOnItemClickListener(SelectSetup.this);

        initLocalData();
    }

    /**
     * Re-reads the config and marks the configured local setup, then reloads the remote list.
     * After that it chooses and shows a page and finally shows any dialog queued by
     * onActivityResult.
     */
    private void useConfigValues() {
        NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");

        mConfigAdapter.getValues();

        // A configured remote setup is marked later, in onLoadResult, once the remote adapter has
        // been filled.
        if (!mConfigAdapter.getIsRemote())
            mLocalView.setItemChecked(getItemPosition(), true);

        // Skipped when a load is already in progress, so resumes do not stack loads.
        if (!mIsLock)
            onItemChanged();

        // First show, example: if the config says local and the local list has 3 items, page 0 is
        // chosen. If the config is remote or the local list is empty, page 1 is chosen.
        if (mPosition == -1) {
            mPosition = (!mConfigAdapter.getIsRemote() && !mLocalAdapter.isEmpty()) ? VIEW_LOCAL_POSITION : VIEW_REMOTE_POSITION;
        }
        // The indicator is set as well, so its title follows the pager.
        mView.setCurrentItem(mPosition, true);
        mTitlePageIndicator.setCurrentItem(mPosition);

        // The dialog is shown here rather than in onActivityResult because Android calls
        // onActivityResult before onResume. mDialog serves as the fragment tag, and both fields
        // are cleared so the dialog appears only once.
        if (mPendingDialog != null) {
            mPendingDialog.show(getSupportFragmentManager(), mDialog);
            mDialog = null;
            mPendingDialog = null;
        }
    }

    private void initLocalData() {

        // Cleared first so a repeated call does not duplicate entries; a null list from the
        // database leaves the local list empty.
        mLocalAdapter.clear();

        DataBaseAdapter.open();
        List<Setup> listSetup = DataBaseAdapter.SetupTable.getAll(mCar.getId());
        DataBaseAdapter.close();
        if (listSetup != null) {
            for (Setup setup: listSetup) {
                mLocalAdapter.add(setup);
            }
        }

        mLocalAdapter.notifyDataSetChanged();
    }

    /**
     * Called with true and then false around each remote load or removal. It updates mIsLock, the
     * pending-action mark, the menu (Refresh enablement) and the remote switcher.
     */
    @Override
    public void onLockView(boolean lock) {
        mIsLock = lock;

        setIsPendingAction(lock);

        // Async tasks may finish after onDestroy has nulled the views, so view work is skipped in
        // that case.
        if (!isDestroy()) {

            supportInvalidateOptionsMenu();

            mRemoteSwitcher.setDisplayedChild(lock ? VIEW_REMOTE_PROGRESS_POSITION : VIEW_REMOTE_LIST_POSITION);
        }
    }

    @Override
    public boolean isLock() { return mIsLock; }

    /**
     * Starts a fresh remote load. AddSetupDialog also calls this after a setup is added, and this
     * method does not itself check mIsLock.
     */
    @Override
    public void onItemChanged() {
        if (!isDestroy())
            new AsyncLoadData().execute();
    }

    /**
     * The result is tri-state: null means no network, false means the server list could not be
     * fetched, and true means the list was loaded, possibly empty. AddSetupDialog.loadResult also
     * passes true after a setup is picked there.
     */
    @Override
    public void onLoadResult(Boolean result) {
        if (!isDestroy()) {
            // The old check mark is cleared because its position referred to the list before the
            // reload.
            int position = mRemoteView.getCheckedItemPosition();
            if (position != ListView.INVALID_POSITION)
                mRemoteView.setItemChecked(position, false);

            // AsyncLoadData suspended change notification, so the list is refreshed once here on
            // the main thread.
            mRemoteAdapter.notifyDataSetChanged();

            if (result != null) {
                if (result) {
                    // After a successful load, an empty list can only mean there are no setups for
                    // the car.
                    mRemoteEmptyView.setText(R.string.error_no_items);

                    // When the configured setup is remote, the local mark is removed and the
                    // remote row with the configured id is checked.
                    if (mConfigAdapter.getIsRemote()) {
                        position = mLocalView.getCheckedItemPosition();
                        if (position != ListView.INVALID_POSITION)
                            mLocalView.setItemChecked(position, false);

                        mRemoteView.setItemChecked(getItemPosition(), true);
                    }

                } else {
                    mRemoteEmptyView.setText(R.string.error_no_connect);
                }
            } else {
                mRemoteEmptyView.setText(R.string.error_no_network);
            }
        }
    }

    /**
     * Fetches the remote setups for the configured car. Each run clears the remote adapter in
     * onPreExecute, so fetched items replace the list instead of being appended.
     */
    private class AsyncLoadData extends AsyncTask<Void, Void, Boolean> {

        private long mCarId = 0;
        private WeakReference<SetupAdapter> mWeakAdapter = null;

        public AsyncLoadData() {
            // The car id is read from the config when the task is created, not from mCar.
            mCarId = mConfigAdapter.getCarId();

            // Held weakly so the background step does not keep the adapter alive; the background
            // step skips adding when the reference has been cleared.
            mWeakAdapter = new WeakReference<SetupAdapter>(mRemoteAdapter);
        }

        @Override
        protected void onPreExecute() {

            // Locking shows the progress view and disables Refresh before the list is cleared.
            onLockView(true);

            mWeakAdapter.get().clear();
            // Notification is turned off so the list is not redrawn while addData runs in the
            // background; onLoadResult notifies once at the end.
            mWeakAdapter.get().setNotifyOnChange(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Worked values: with no network the result is null. With network but a null list from
            // getList the result is false. With a list, even an empty one, the items are added to
            // the adapter and the result is true.
            Boolean isSuccess = null;

            if (NFSWorldPerfParts.isNetworkAvailable()) {
                isSuccess = false;

                List<Setup> listSetup = DataStore.SetupEntity.getList(mCarId);
                if (listSetup != null) {
                    SetupAdapter adapter = mWeakAdapter.get();
                    if (adapter != null) {
                        adapter.addData(listSetup);
                    }
                    isSuccess = true;
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The result is applied before unlocking, so the list already holds its new content
            // when the switcher shows it again.
            onLoadResult(result);

            onLockView(false);
        }

    }

    /**
     * Finds the row of the configured setup id by linear search in the adapter of the configured
     * source. It returns ListView.INVALID_POSITION when the id is not present, as when the remote
     * list has not been filled yet.
     */
    private int getItemPosition() {
        SetupAdapter adapter = null;
        if (mConfigAdapter.getIsRemote()) {
            adapter = mRemoteAdapter;
        } else {
            adapter = mLocalAdapter;
        }

        int position = ListView.INVALID_POSITION;
        for (int i = 0; i < adapter.getCount(); i++) {
            Setup setup = adapter.getItem(i);
            if (setup.getId() == mConfigAdapter.getSetupId()) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Reads from the adapter of the page currently shown, not from the list that raised the event,
     * so callers must make sure the right page is current.
     */
    private Setup getSetup(int position) {
        SetupAdapter adapter = null;
        if (mView.getCurrentItem() == VIEW_LOCAL_POSITION) {
            adapter = mLocalAdapter;
        } else {
            adapter = mRemoteAdapter;
        }
        return adapter.getItem(position);
    }

    /**
     * Called by DeleteSetupDialog after the server confirms a delete, and the object must be a
     * Setup. Locking and unlocking around the removal toggles the progress view and refreshes the
     * menu.
     */
    @Override
    public void onDeleteItem(Object object) {

        onLockView(true);

        if (!isDestroy()) {
            mRemoteAdapter.remove((Setup) object);
            mRemoteAdapter.notifyDataSetChanged();
        }

        onLockView(false);
    }

    /**
     * Selecting a row saves its id and its source (local or remote) into ConfigAdapter and commits
     * them with setValues. The Activity then finishes.
     */
    @Override
    public void onItemClickAction(AdapterView<?> parent, View view, int position, long id) {

        setIsPendingAction(true);

        ((ListView) parent).setItemChecked(position, true);

        Setup setup = getSetup(position);
        mConfigAdapter.setSetupId(setup.getId());
        mConfigAdapter.setIsRemote(setup.getIsRemote());
        mConfigAdapter.setValues();
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Menu groups depend on the page, so the menu is rebuilt on each page change.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // On the remote page the Menu key opens the action menu; on the local page the key is
        // consumed and nothing happens.
        switch(keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (mView.getCurrentItem() == VIEW_REMOTE_POSITION)
                    performActionMenu(true);
                break;
            default:
                return super.onKeyUp(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * Callback called when SelectAccount.requestPickAccount has completed.
    **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only SelectAccount's request is handled here; the dialog built below is shown later by
        // useConfigValues.
        if (requestCode == SelectAccount.REQUEST_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null) {
                Account account = data.getParcelableExtra(SelectAccount.KEY_ACCOUNT);
                if (account != null && mDialog != null) {
                    // Add needs no setup: with mSetup null the dialog opens for a new setup, and
                    // with a setup it opens for editing.
                    if (mDialog.equals(AddSetupDialog.KEY)) {
                        mPendingDialog = AddSetupDialog.newInstance(account, mCar, mSetup);
                    } else if (mSetup != null) {
                        if (mDialog.equals(DeleteSetupDialog.KEY)) {
                            // Delete is queued only if the picked account is the setup's author,
                            // compared ignoring case; otherwise a toast explains and nothing is
                            // queued.
                            if (account.name.equalsIgnoreCase(mSetup.getEmail())) {
                                mPendingDialog = DeleteSetupDialog.newInstance(account, mSetup);
                            } else {
                                NFSWorldPerfParts.makeToast(R.string.error_wrong_account, true).show();
                            }
                        } else if (mDialog.equals(ShowReview.AddReviewDialog.KEY)) {
                            mPendingDialog = ShowReview.AddReviewDialog.newInstance(account, mSetup);
                        }
                    }
                }
            }
            // mDialog stays set only while a dialog is queued, because useConfigValues uses it as
            // the fragment tag. mSetup is cleared in every case, since a queued dialog already
            // holds the setup in its arguments.
            if (mPendingDialog == null)
                mDialog = null;
            mSetup = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The DeleteSetupDialog class is the DialogFragment.
     * @see BaseDialogFragment
     */
    public static class DeleteSetupDialog extends BaseDialogFragment implements OnLockViewListener {

        /**
         * Confirms and performs the deletion of one remote setup on the server, then tells the
         * host Activity through onDeleteItem. The account and setup travel in the arguments Bundle
         * and are checked in onCreate.
         */
        public static final String KEY  = DeleteSetupDialog.class.getSimpleName();

        /**
         * Children of the dialog's ViewSwitcher: the confirmation form and the progress view.
         */
        private static final int VIEW_FORM_POSITION = 0;
        private static final int VIEW_PROGRESS_POSITION = 1;

        /**
         * Host Activity, set in onAttach and cleared in onDetach.
         */
        private OnItemListener mSetupListener  = null;

        private Account mAccount                = null;
        private Setup   mSetup                  = null;

        private View            mTitle         = null;
        private View            mView          = null;
        private ViewSwitcher    mViewSwitcher  = null;

        private boolean mIsLock = false;

        /**
         * The values go into the arguments Bundle, which the fragment framework keeps across
         * recreation, so a rebuilt dialog gets the same account and setup.
         */
        public static DeleteSetupDialog newInstance(Account account, Setup setup) {
            final DeleteSetupDialog dialog = new DeleteSetupDialog();


            final Bundle args = new Bundle();
            args.putParcelable(SelectAccount.KEY_ACCOUNT, account);
            args.putParcelable(Setup.KEY, setup);
            dialog.setArguments(args);

            return dialog;
        }

        public Account getAccount() {
            final Bundle args = getArguments();
            // Returns null when no arguments were set; onCreate turns that into an exception.
            return args != null ? (Account) args.getParcelable(SelectAccount.KEY_ACCOUNT) : null;
        }

        public Setup getSetup() {
            final Bundle args = getArguments();
            return args != null ? (Setup) args.getParcelable(Setup.KEY) : null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // The host must implement OnItemListener; a failed cast is rethrown with a message
            // naming the Activity.
            try {
                mSetupListener = (OnItemListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnItemListener.");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Missing arguments fail at creation rather than later, when the delete would run.
            mAccount = getAccount();
            if (mAccount == null) {
               throw new IllegalArgumentException("The Fragment requires valid Account as an argument.");
            }

            mSetup = getSetup();
            if (mSetup == null) {
               throw new IllegalArgumentException("The Fragment requires valid Setup as an argument.");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());

            // Title and body are custom layouts, and the Cancel and Delete buttons inside the body
            // are wired through the base class registration calls.
            mTitle = inflater.inflate(R.layout.alert_dialog_title, null);

            mView = inflater.inflate(R.layout.alert_dialog_delete_setup, null);
            mViewSwitcher = (ViewSwitcher) mView.findViewById(R.id.viewSwitcherAlertDialogDeleteSetup);

            registerNegativeButton(mView, R.id.buttonAlertDialogCancel);
            registerPositiveButton(mView, R.id.buttonAlertDialogDelete);

            return new AlertDialog.Builder(inflater.getContext()).
                        setCustomTitle(mTitle).
                        setView(mView).
                        create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Builds an HTML title of the form title by author, with both names wrapped in font
            // tags whose color is the main color resource written as an integer, and parsed by
            // Html.fromHtml.
            TextView textViewTitle = (TextView) mTitle.findViewById(R.id.textViewAlertDialogTitle);
            StringBuilder text = new StringBuilder();
            int color = getResources().getColor(R.color.main);
            text.append("<font color=\"").append(color).append("\">");
            text.append(mSetup.getTitle());
            text.append("</font>");
            text.append(" by ");
            text.append("<font color=\"").append(color).append("\">");
            text.append(mSetup.getAuthorSmart());
            text.append("</font>");
            textViewTitle.setText(Html.fromHtml(text.toString()));
            textViewTitle.setSelected(true);

            TextView textViewDeleteSetup = (TextView) mView.findViewById(R.id.textViewDeleteSetupHint);
            textViewDeleteSetup.setSelected(true);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // View references are dropped with the view; onLockView checks isDestroy before
            // touching mViewSwitcher.
            mTitle = null;
            mView = null;
            mViewSwitcher = null;
        }

        @Override
        public void onDestroy() {
            mAccount = null;
            mSetup = null;

            super.onDestroy();
        }

        @Override
        public void onDetach() {
            mSetupListener = null;

            super.onDetach();
        }

        @Override
        public void onLockView(boolean lock) {
            // While locked the progress view is shown and the dialog cannot be cancelled, so it
            // stays open until the delete completes.
            mIsLock = lock;

            setIsPendingAction(lock);

            if (!isDestroy()) {
                mViewSwitcher.setDisplayedChild(lock ? VIEW_PROGRESS_POSITION : VIEW_FORM_POSITION);
            }
            setCancelable(!lock);
        }

        @Override
        public boolean isLock() { return mIsLock; }

        private void deleteSetup() {
            // Guarded because the dialog may already be detached when the task finishes.
            if (mSetupListener != null)
                mSetupListener.onDeleteItem(mSetup);
        }

        @Override
        public void onPositiveClick(View view) {
            // Only the setup id goes to the delete request; the account is passed to
            // DataStore.isAuth first.
            new AsyncDeleteSetup(mAccount, mSetup.getId()).execute();
        }

        /**
         * Represents an asynchronous task used to delete setup item.
        **/
        private class AsyncDeleteSetup extends AsyncTask<Void, Void, Map<String, Object>> {

            /**
             * The account and id are copied at construction, so the background step does not read
             * the fragment's fields, which onDestroy sets to null.
             */
            private Account mAccount = null;
            private long    mSetupId = 0;

            public AsyncDeleteSetup(Account account, long setupId) {
                mAccount = account;
                mSetupId = setupId;
            }

            @Override
            protected void onPreExecute() {

                onLockView(true);
            }

            @Override
            protected Map<String, Object> doInBackground(Void... params) {

                Map<String, Object> data = null;
                // With no network the result is null and the server is not contacted; otherwise
                // DataStore.isAuth is called with the account before the delete request.
                if (NFSWorldPerfParts.isNetworkAvailable()) {
                    DataStore.isAuth(getSherlockActivity(), mAccount);
                    data = DataStore.SetupEntity.delete(mSetupId);
                }
                return data;
            }

            @Override
            protected void onPostExecute(Map<String, Object> data) {
                // Outcomes: null data gives the no-network toast. A failure map gives the server
                // message, or a connection-problem text if that is empty. Success removes the row
                // in the Activity and dismisses the dialog, while after a failure the dialog is
                // unlocked so the user can retry or cancel.
                boolean isSuccess = false;

                String error = null;
                if (data != null) {
                    isSuccess = DataStore.getIsSuccess(data);
                    if (isSuccess) {
                        deleteSetup();
                    } else {
                        error = DataStore.getMessage(data);
                        if (TextUtils.isEmpty(error)) {
                            error = NFSWorldPerfParts.getPackageContext().getString(R.string.error_connection_problem);
                        }
                    }
                } else {
                    error = NFSWorldPerfParts.getPackageContext().getString(R.string.error_no_network);
                }

                if (error != null) {
                    NFSWorldPerfParts.makeToast(error, true).show();
                }

                if (!isSuccess) {
                    onLockView(false);
                } else {
                    dismiss();
                }
            }
        }
    }

    /**
     * The SetupInfoDialog class is the DialogFragment.
     * @see BaseDialogFragment
     */
    public static class SetupInfoDialog extends BaseDialogFragment {

        /**
         * Read-only dialog showing a setup's title, author and info text, with a single close
         * button.
         */
        public static final String KEY  = SetupInfoDialog.class.getSimpleName();

        private Setup mSetup                  = null;

        private View mTitle         = null;
        private View mView          = null;

        public static SetupInfoDialog newInstance(Setup setup) {
            final SetupInfoDialog dialog = new SetupInfoDialog();


            final Bundle args = new Bundle();
            args.putParcelable(Setup.KEY, setup);
            dialog.setArguments(args);

            return dialog;
        }

        /**
         * Prefers the arguments; if they carry no setup, it falls back to the host Activity's
         * Intent extra under the same key.
         */
        public Setup getSetup() {
            Setup setup = null;
            final Bundle args = getArguments();
            if (args != null)
                setup = args.getParcelable(Setup.KEY);
            if (setup == null)
                setup = getSherlockActivity().getIntent().getParcelableExtra(Setup.KEY);
            return setup;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mSetup = getSetup();
            if (mSetup == null) {
               throw new IllegalArgumentException("The Fragment requires valid Setup as an argument.");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());

            mTitle = inflater.inflate(R.layout.alert_dialog_title, null);

            mView = inflater.inflate(R.layout.alert_dialog_setup_info, null);

            // Only a neutral Close button is registered.
            registerNeutralButton(mView, R.id.buttonAlertDialogClose);

            return new AlertDialog.Builder(inflater.getContext()).
                        setCustomTitle(mTitle).
                        setView(mView).
                        create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            TextView textViewTitle = (TextView) mTitle.findViewById(R.id.textViewAlertDialogTitle);
            StringBuilder text = new StringBuilder();
            int color = getResources().getColor(R.color.main);
            text.append("<font color=\"").append(color).append("\">");
            text.append(mSetup.getTitle());
            text.append("</font>");
            text.append(" by ");
            text.append("<font color=\"").append(color).append("\">");
            text.append(mSetup.getAuthorSmart());
            text.append("</font>");
            textViewTitle.setText(Html.fromHtml(text.toString()));
            textViewTitle.setSelected(true);

            TextView textViewInfo = (TextView) mView.findViewById(R.id.textViewSetupInfo);
            // Newlines become <br /> because Html.fromHtml treats plain line breaks as spaces. An
            // empty info text shows N/A, centred.
            textViewInfo.setText(Html.fromHtml(!TextUtils.isEmpty(mSetup.getInfo()) ? mSetup.getInfo().replace("\n", "<br />") : "N/A"));
            if (TextUtils.isEmpty(mSetup.getInfo()))
                textViewInfo.setGravity(Gravity.CENTER);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            mTitle = null;
            mView = null;
        }

        @Override
        public void onDestroy() {
            mSetup = null;

            super.onDestroy();
        }
    }

    /**
     * The AddSetupDialog class is the DialogFragment.
     * @see BaseDialogFragment
     */
    public static class AddSetupDialog extends BaseDialogFragment implements OnLockViewListener {

        /**
         * Form to publish a new remote setup for a car or to edit one: a title, an info text and
         * one colored part per Type. In add mode AsyncGetSetup checks whether the same build
         * already exists remotely, and the result is shown on mButtonBuildAvailable, whose tag
         * later decides whether OK may submit. AsyncAddSetup sends the setup and then tells the
         * Activity to reload.
         */
        public static final String KEY  = AddSetupDialog.class.getSimpleName();

        /**
         * Bundle key for edit mode; the setup and the part array are saved under Setup.KEY and
         * Part.KEY.
         */
        private static final String KEY_MODE        = "Mode";

        private static final int VIEW_FORM_POSITION = 0;
        private static final int VIEW_PROGRESS_POSITION = 1;

        private OnItemListener mSetupListener  = null;

        private Account mAccount                = null;
        private Car     mCar                    = null;
        /**
         * The setup being edited, or a new empty Setup in add mode; across recreation its title
         * and info carry the typed text.
         */
        private Setup   mSetup                  = null;
        private PrefsAdapter    mPrefsAdapter   = null;
        ConfigAdapter   mConfigAdapter  = null;

        private View            mTitle         = null;
        private View            mView          = null;
        private ViewSwitcher    mViewSwitcher  = null;
        private Button          mButtonBuildAvailable = null;
        private EditText    mEditTextTitle  = null;
        private EditText    mEditTextInfo   = null;

        /**
         * True while AsyncGetSetup or AsyncAddSetup runs; part clicks, the build button and OK are
         * refused while it is set.
         */
        boolean mIsLock = false;

        /**
         * Set when a setup argument was given; in edit mode the parts cannot be changed and no
         * remote lookup runs.
         */
        private boolean mIsEditMode = false;

        private Quality     mQuality = null;
        /**
         * One Part per Type, indexed by Type id; entries stay null until initPartData fills them.
         */
        private Part[]      mBuildAssembly = null;

        /**
         * A null setup opens the dialog in add mode.
         */
        public static AddSetupDialog newInstance(Account account, Car car, Setup setup) {
            final AddSetupDialog dialog = new AddSetupDialog();


            final Bundle args = new Bundle();
            args.putParcelable(SelectAccount.KEY_ACCOUNT, account);
            args.putParcelable(Car.KEY, car);
            args.putParcelable(Setup.KEY, setup);
            dialog.setArguments(args);

            return dialog;
        }

        public Account getAccount() {
            final Bundle args = getArguments();
            return args != null ? (Account) args.getParcelable(SelectAccount.KEY_ACCOUNT) : null;
        }

        public Car getCar() {
            final Bundle args = getArguments();
            return args != null ? (Car) args.getParcelable(Car.KEY) : null;
        }

        public Setup getSetup() {
            final Bundle args = getArguments();
            return args != null ? (Setup) args.getParcelable(Setup.KEY) : null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                mSetupListener = (OnItemListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnItemListener.");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAccount = getAccount();
            if (mAccount == null) {
               throw new IllegalArgumentException("The Fragment requires valid Account as an argument.");
            }

            mCar = getCar();
            if (mCar == null) {
                throw new IllegalArgumentException("The Fragment requires valid Car as an argument.");
            }

            // After recreation, saved state wins over the arguments, keeping the typed text and
            // the chosen colors. Parts come back without their views, and initPartData reattaches
            // them.
            if (savedInstanceState != null) {
                mSetup = savedInstanceState.getParcelable(Setup.KEY);
                mIsEditMode = savedInstanceState.getBoolean(KEY_MODE, false);
                mBuildAssembly = Part.arrayCopyOf(savedInstanceState.getParcelableArray(Part.KEY));
            } else {
                // Fresh start: a setup argument means that setup is being edited.
                mSetup = getSetup();
                if (mSetup != null) {
                    mIsEditMode = true;
                } else {
                    mSetup = new Setup();
                }
                // Sized to the number of part types, with all slots starting null.
                mBuildAssembly = new Part[Type.getAll().size()];
            }

            // Prefs supply the locale and quality. Config supplies the series, the fallback
            // quality and the selected-setup fields that the build button writes.
            mPrefsAdapter = PrefsAdapter.getInstance().getValues();
            mConfigAdapter = ConfigAdapter.getInstance().getValues();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());

            mTitle = inflater.inflate(R.layout.alert_dialog_title, null);

            mView = inflater.inflate(R.layout.alert_dialog_add_setup, null);
            mViewSwitcher = (ViewSwitcher) mView.findViewById(R.id.viewSwitcherAlertDialogAddSetup);

            registerNegativeButton(mView, R.id.buttonAlertDialogCancel);
            registerPositiveButton(mView, R.id.buttonAlertDialogOk);

            return new AlertDialog.Builder(inflater.getContext()).
                        setCustomTitle(mTitle).
                        setView(mView).
                        create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The title reads class :: make :: model :: style, with each part in the main color.
            TextView textViewTitle = (TextView) mTitle.findViewById(R.id.textViewAlertDialogTitle);
            StringBuilder text = new StringBuilder();
            int color = getResources().getColor(R.color.main);
            text.append("<font color=\"").append(color).append("\">");
            text.append(mCar.getClazz().getName());
            text.append("</font>");
            text.append(" :: ");
            text.append("<font color=\"").append(color).append("\">");
            text.append(mCar.getMake().getName());
            text.append("</font>");
            text.append(" :: ");
            text.append("<font color=\"").append(color).append("\">");
            text.append(mCar.getModel());
            text.append("</font>");
            text.append(" :: ");
            text.append("<font color=\"").append(color).append("\">");
            text.append(mCar.getStyle());
            text.append("</font>");
            textViewTitle.setText(Html.fromHtml(text.toString()));
            textViewTitle.setSelected(true);

            // The build-available button is used only in add mode. In edit mode
            // mButtonBuildAvailable stays null, and each use of it below is guarded by
            // !mIsEditMode.
            if (!mIsEditMode)
                mButtonBuildAvailable = (Button) mView.findViewById(R.id.buttonBuildAvailable);

            mEditTextTitle = (EditText) mView.findViewById(R.id.editTextSetupTitle);
            mEditTextTitle.setText(mSetup.getTitle());

            // initPartData must run before the lookup and the button loop, because it creates or
            // rebinds the parts they use.
            initPartData();

            // After recreation with an assembled build, as judged by Setup.isBuildAssembled, the
            // remote lookup runs again to restore the button state.
            if (!mIsEditMode && Setup.isBuildAssembled(mBuildAssembly))
                new AsyncGetSetup(mBuildAssembly, mCar.getId()).execute();

            for (Part part: mBuildAssembly) {
                // Parts are clickable only in add mode.
                setButtonPart(part, !mIsEditMode);
            }

            mEditTextInfo = (EditText) mView.findViewById(R.id.editTextSetupInfo);
            mEditTextInfo.setText(mSetup.getInfo());

            TextView textViewAddSetup = (TextView) mView.findViewById(R.id.textViewAddSetupHint);
            textViewAddSetup.setSelected(true);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // The typed text is copied into mSetup before saving, since onCreate restores the
            // title and info from it.
            mSetup.setTitle(mEditTextTitle.getText().toString().trim());
            mSetup.setInfo(mEditTextInfo.getText().toString().trim());

            outState.putParcelable(Setup.KEY, mSetup);
            outState.putBoolean(KEY_MODE, mIsEditMode);
            outState.putParcelableArray(Part.KEY, mBuildAssembly);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            mTitle = null;
            mView = null;
            mViewSwitcher = null;
            mButtonBuildAvailable = null;
            mEditTextTitle = null;
            mEditTextInfo = null;
        }

        @Override
        public void onDestroy() {
            mCar = null;
            mSetup = null;
            mPrefsAdapter = null;
            mConfigAdapter = null;
            mBuildAssembly = null;

            super.onDestroy();
        }

        @Override
        public void onDetach() {
            mSetupListener = null;

            super.onDetach();
        }

        @Override
        public void onLockView(boolean lock) {
            mIsLock = lock;

            setIsPendingAction(lock);

            // Same lock as in the delete dialog: the progress view is shown, the dialog is not
            // cancelable and an action is marked pending.
            if (!isDestroy())
                mViewSwitcher.setDisplayedChild(lock ? VIEW_PROGRESS_POSITION : VIEW_FORM_POSITION);
            setCancelable(!lock);
        }

        @Override
        public boolean isLock() { return mIsLock; }

        /**
         * Tells the Activity that a setup was added, so it reloads the remote list.
         */
        private void setupChanged() {
            if (mSetupListener != null)
                mSetupListener.onItemChanged();
        }

        /**
         * Passes true to onLoadResult, so the Activity checks the newly configured remote setup in
         * its list.
         */
        final void loadResult() {
            // Notify the parent that loading has succeeded
            if (mSetupListener != null)
                mSetupListener.onLoadResult(true);
        }

        /**
         * Asks DataStore for an existing remote setup with the same parts for this car. It sets
         * mIsLock directly instead of calling onLockView, so the form stays visible while part
         * clicks and OK report that a check is in progress.
         */
        class AsyncGetSetup extends AsyncTask<Void, Void, Pair<Boolean, Setup>> {

            private Part[] mBuild = null;
            private long mCarId = 0;

            public AsyncGetSetup(Part[] build, long carId) {
                mBuild = build;
                mCarId = carId;
            }

            @Override
            protected void onPreExecute() {
                mIsLock = true;
            }

            @Override
            protected Pair<Boolean, Setup> doInBackground(Void... params) {
                Setup setup = null;
                // Returns the network flag together with the found setup or null; without network
                // the pair is (false, null) and no request is made.
                Boolean isNetworkAvailable = NFSWorldPerfParts.isNetworkAvailable();
                if (isNetworkAvailable) {
                    setup = DataStore.SetupEntity.get(mBuild, mCarId);
                }
                return new Pair<Boolean, Setup>(isNetworkAvailable, setup);
            }

            @Override
            protected void onPostExecute(Pair<Boolean, Setup> result) {
                // The lookup result sets the button state before the lock is released.
                setBuildAvailable(mBuild, mCarId, result.first, result.second);
                mIsLock = false;
            }
        }

        /**
         * Updates the build button in add mode after a lookup and sets its tag, which
         * onPositiveClick reads. The tag is false when a matching setup exists, null when none
         * exists and the network was up, and true when the check could not be made offline.
         */
        private void setBuildAvailable(final Part[] build, final long carId, final boolean isNetworkAvailable, final Setup setup) {
            if (!isDestroy() && !mIsEditMode) {
                mButtonBuildAvailable.setVisibility(View.VISIBLE);
                // Purple when a matching setup was found, black otherwise.
                mButtonBuildAvailable.setBackgroundResource(setup != null ? R.drawable.button_main_purple : R.drawable.button_main_black);
                if (setup != null) {
                    // Found: the label reads «title by author», with both names in the main color.
                    StringBuilder text = new StringBuilder();
                    text.append("\u00ab"); // Left guillemet
                    int color = getResources().getColor(R.color.main);
                    text.append("<font color=\"").append(color).append("\">");
                    text.append(setup.getTitle());
                    text.append("</font>");
                    text.append(" by ");
                    text.append("<font color=\"").append(color).append("\">");
                    text.append(setup.getAuthorSmart());
                    text.append("</font>");
                    text.append("\u00bb"); // Closing guillemet
                    mButtonBuildAvailable.setText(Html.fromHtml(text.toString()));
                } else {
                    // Not found: a hint when online, a no-connect text when offline.
                    mButtonBuildAvailable.setText(isNetworkAvailable ? R.string.dialog_build_available_hint : R.string.error_no_connect);
                }
                mButtonBuildAvailable.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Click outcomes: while a lookup runs, a progress toast is shown. A found
                        // setup is stored as the configured remote setup, the Activity is told and
                        // the dialog closes. If nothing was found, PartInfo opens in BUILD mode
                        // for these parts when online, and the lookup is retried when offline.
                        if (!mIsLock) {
                            if (setup != null) {
                                mConfigAdapter.setSetupId(setup.getId());
                                mConfigAdapter.setIsRemote(true);
                                mConfigAdapter.setValues();
                                loadResult();
                                dismiss();
                            } else {
                                if (isNetworkAvailable) {
                                    startActivity(new Intent(NFSWorldPerfParts.getPackageContext(), PartInfo.class)
                                        .putExtra(PartInfo.Mode.KEY, (Parcelable) PartInfo.Mode.BUILD)
                                        .putExtra(Setup.KEY, new Setup(null, build, null, carId)));
                                } else {
                                    new AsyncGetSetup(build, carId).execute();
                                }
                            }
                        } else {
                            NFSWorldPerfParts.makeToast(R.string.dialog_build_available_progress_hint, true).show();
                        }
                    }
                });
                // Example: a found setup gives tag false, so OK refuses with the negative hint.
                // None found online gives null, so OK may submit; offline gives true, so OK
                // retries the lookup.
                mButtonBuildAvailable.setTag((setup != null) ? Boolean.valueOf(false) : (isNetworkAvailable) ? null : Boolean.valueOf(true));
                mButtonBuildAvailable.setEnabled(true);
                mButtonBuildAvailable.setSelected(true);
            }
        }

        /**
         * Takes the quality from preferences, falling back to the config when preferences give
         * none. The result is kept in mQuality for setButtonPart and for newly loaded icons.
         */
        private Quality initQuality() {
            mQuality = mPrefsAdapter.getQuality(getResources());
            if (mQuality == null)
                mQuality = mConfigAdapter.getQuality();
            return mQuality;
        }

        /**
         * Rebinds restored parts to this view's widgets. If no part exists yet, one is created per
         * Type at index type.getId(), so Type ids must lie between 0 and the type count minus 1.
         */
        private void initPartData() {
            initQuality();

            boolean isEmpty = true;
            for (Part part : mBuildAssembly) {
                if (part != null) {
                    part.setImageView(findImageViewByType(part.getType(), mView));
                    part.setButton(findButtonByType(part.getType(), mView));
                    isEmpty = false;
                }
            }

            // In add mode all new parts share one not-available preview bitmap, while edit mode
            // loads each part's own image.
            if (isEmpty) {
                Resources res = getResources();
                Bitmap imagePreview = null;
                if (!mIsEditMode)
                    imagePreview = Part.loadImageNotAvailable(res, true);
                for (Type type: Type.getAll()) {
                    mBuildAssembly[type.getId()] = createPart(res, imagePreview, type);
                }
            }
        }

        /**
         * In edit mode the color comes from the edited setup. In add mode it is null and the
         * shared preview serves as the image.
         */
        private Part createPart(Resources res, Bitmap imagePreview, Type type) {
            Color color = null;
            if (mIsEditMode)
                color  = mSetup.getPartColor(type);

            return new Part(
                            color,
                            type,
                            findImageViewByType(type, mView),
                            findButtonByType(type, mView),
                            (mIsEditMode) ? Part.loadImage(
                                                            res,
                                                            mPrefsAdapter.getPartLocale(),
                                                            color,
                                                            type,
                                                            mConfigAdapter.getSeries(),
                                                            mQuality,
                                                            true) : imagePreview,
                            Part.getTypeTitle(res, type, mCar)
                           );
        }

        /**
         * Paints the image view with the quality background and the part's icon, and the button
         * with its color background and title. Clicks on both go to this fragment, and enabled is
         * false in edit mode.
         */
        private void setButtonPart(Part part, boolean enabled) {
            ImageView imageView = part.getImageView();
            imageView.setBackgroundResource(Part.getQualityResId(mQuality));
            Bitmap typeIcon = part.getTypeIcon();
            if (typeIcon != null)
                imageView.setImageBitmap(typeIcon);
            imageView.setOnClickListener(this);
            imageView.setEnabled(enabled);

            Button button = part.getButton();
            button.setBackgroundResource(Part.getColorResId(part.getColor()));
            String text = part.getTypeTitle();
            if (text != null)
                button.setText(text);
            button.setOnClickListener(this);
            button.setEnabled(enabled);
            button.setSelected(true);
        }

        /**
         * Maps the six part types to their image views in the form; any other type, or null, gives
         * null.
         */
        private ImageView findImageViewByType(Type type, View view) {
            if (type != null) {
                switch (type) {
                    case ENGINE:
                        return (ImageView) view.findViewById(R.id.imageViewSetupBuildEngine);
                    case FORCED_INDUCTION:
                        return (ImageView) view.findViewById(R.id.imageViewSetupBuildForcedInduction);
                    case TRANSMISSION:
                        return (ImageView) view.findViewById(R.id.imageViewSetupBuildTransmission);
                    case SUSPENSION:
                        return (ImageView) view.findViewById(R.id.imageViewSetupBuildSuspension);
                    case BRAKES:
                        return (ImageView) view.findViewById(R.id.imageViewSetupBuildBrakes);
                    case TIRES:
                        return (ImageView) view.findViewById(R.id.imageViewSetupBuildTires);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Same mapping as above, for the color buttons.
         */
        private Button findButtonByType(Type type, View view) {
            if (type != null) {
                switch (type) {
                    case ENGINE:
                        return (Button) view.findViewById(R.id.buttonSetupBuildEngine);
                    case FORCED_INDUCTION:
                        return (Button) view.findViewById(R.id.buttonSetupBuildForcedInduction);
                    case TRANSMISSION:
                        return (Button) view.findViewById(R.id.buttonSetupBuildTransmission);
                    case SUSPENSION:
                        return (Button) view.findViewById(R.id.buttonSetupBuildSuspension);
                    case BRAKES:
                        return (Button) view.findViewById(R.id.buttonSetupBuildBrakes);
                    case TIRES:
                        return (Button) view.findViewById(R.id.buttonSetupBuildTires);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Inverse of the two lookups: the image and the button of a type both resolve to that
         * type. Any other id gives null and is passed on to the base class.
         */
        private Type findTypeByView(View view) {
            Type type = null;
            switch (view.getId()) {
                case R.id.imageViewSetupBuildEngine:
                case R.id.buttonSetupBuildEngine:
                    type = Type.ENGINE;
                    break;
                case R.id.imageViewSetupBuildForcedInduction:
                case R.id.buttonSetupBuildForcedInduction:
                    type = Type.FORCED_INDUCTION;
                    break;
                case R.id.imageViewSetupBuildTransmission:
                case R.id.buttonSetupBuildTransmission:
                    type = Type.TRANSMISSION;
                    break;
                case R.id.imageViewSetupBuildSuspension:
                case R.id.buttonSetupBuildSuspension:
                    type = Type.SUSPENSION;
                    break;
                case R.id.imageViewSetupBuildBrakes:
                case R.id.buttonSetupBuildBrakes:
                    type = Type.BRAKES;
                    break;
                case R.id.imageViewSetupBuildTires:
                case R.id.buttonSetupBuildTires:
                    type = Type.TIRES;
                    break;
            }
            return type;
        }

        /**
         * A part click opens PartInfo's color picker for that type, answered in onActivityResult;
         * while a lookup or submit runs, it only shows a progress toast.
         */
        @Override
        public void onClickAction(View view) {
            Type type = findTypeByView(view);
            if (type != null) {
                if (!mIsLock) {
                    setIsPendingAction(true);
                    PartInfo.requestPickTypeColor(this, type);
                } else {
                    NFSWorldPerfParts.makeToast(R.string.dialog_build_available_progress_hint, true).show();
                }
            } else {
                super.onClickAction(view);
            }
        }

        @Override
        public void onPositiveClick(View view) {
            // Build source: in edit mode, the edited setup's own build if Setup.isBuildAssembled
            // accepts it. Otherwise the form parts if accepted, and if neither is, null and a
            // build-empty toast.
            Part[] build = null;
            if (mIsEditMode && Setup.isBuildAssembled(mSetup.getBuild())) {
                build = mSetup.getBuild();
            } else if (Setup.isBuildAssembled(mBuildAssembly)) {
                build = mBuildAssembly;
            }

            // -1 means no error toast is shown.
            int error = -1;
            if (build != null) {
                // Add mode only: wait for a running lookup, then follow the build button's tag.
                if (!mIsEditMode && mIsLock) {
                    error = R.string.dialog_build_available_progress_hint;
                } else if (!mIsEditMode && mButtonBuildAvailable.getTag() != null) {
                    // Tag true means the lookup failed offline: it is retried if the network is up
                    // now, and the user is told the earlier check had a connection problem. Tag
                    // false means the build already exists remotely, so adding is refused.
                    if ((Boolean) mButtonBuildAvailable.getTag()) {
                        if (NFSWorldPerfParts.isNetworkAvailable()) {
                            error = R.string.error_connection_problem;
                            new AsyncGetSetup(build, mCar.getId()).execute();
                        } else {
                            error = R.string.error_no_network;
                        }
                    } else {
                        error = R.string.dialog_build_available_negative_hint;
                    }
                } else {
                    // With a null tag or in edit mode, a non-empty trimmed title is required; the
                    // info text may be empty.
                    String title = mEditTextTitle.getText().toString().trim();
                    if (TextUtils.isEmpty(title)) {
                        error = R.string.dialog_title_empty;
                    } else {
                        String info = mEditTextInfo.getText().toString().trim();

                        // A new Setup is built from the form values and the car id, then sent by
                        // AsyncAddSetup.
                        new AsyncAddSetup(mAccount, new Setup(title, build, info, mCar.getId())).execute();
                    }
                }
            } else {
                error = R.string.dialog_build_empty;
            }

            if (error != -1) {
                NFSWorldPerfParts.makeToast(error, true).show();
            }

        }

        private class AsyncAddSetup extends AsyncTask<Void, Void, Map<String, Object>> {

            /**
             * Own copies, so the background step does not read fragment fields that onDestroy
             * clears.
             */
            private Account mAccount = null;
            private Setup   mSetup = null;

            public AsyncAddSetup(Account account, Setup setup) {
                mAccount = account;
                mSetup = setup;
            }

            @Override
            protected void onPreExecute() {

                onLockView(true);
            }

            @Override
            protected Map<String, Object> doInBackground(Void... params) {

                Map<String, Object> data = null;
                // As when deleting: without network the result is null; otherwise DataStore.isAuth
                // is called with the account before the add request.
                if (NFSWorldPerfParts.isNetworkAvailable()) {
                    DataStore.isAuth(getSherlockActivity(), mAccount);
                    data = DataStore.SetupEntity.add(mSetup);
                }
                return data;
            }

            @Override
            protected void onPostExecute(Map<String, Object> data) {
                // Success tells the Activity to reload and dismisses the dialog. Failure shows the
                // server message or a fallback text and unlocks the form for another try.
                boolean isSuccess = false;

                String error = null;
                if (data != null) {
                    isSuccess = DataStore.getIsSuccess(data);
                    if (isSuccess) {
                        setupChanged();
                    } else {
                        error = DataStore.getMessage(data);
                        if (TextUtils.isEmpty(error)) {
                            error = NFSWorldPerfParts.getPackageContext().getString(R.string.error_connection_problem);
                        }
                    }
                } else {
                    error = NFSWorldPerfParts.getPackageContext().getString(R.string.error_no_network);
                }

                if (error != null) {
                    NFSWorldPerfParts.makeToast(error, true).show();
                }

                if (!isSuccess) {
                    onLockView(false);
                } else {
                    dismiss();
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Result of the PartInfo color picker started from onClickAction.
            if (requestCode == PartInfo.REQUEST_TYPE_COLOR) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Type  type = data.getParcelableExtra(Type.KEY);
                    Color color = data.getParcelableExtra(Color.KEY);
                    // Finds the part of the returned type, gives it the color and a newly loaded
                    // icon, and repaints it as enabled.
                    if (type != null && color != null) {
                        for(Part part: mBuildAssembly) {
                            if (part != null && part.getType() == type) {
                                // Only a part that already has a color holds an icon of its own.
                                // Uncolored parts in add mode were built with the one shared
                                // preview bitmap, which the other parts still use.
                                if (part.getColor() != null)
                                    part.getTypeIcon().recycle();
                                // Config is re-read so the new icon uses the current series;
                                // initQuality re-reads the quality as well.
                                mConfigAdapter.getValues();
                                part.setColor(color);
                                part.setTypeIcon(Part.loadImage(
                                                getResources(),
                                                mPrefsAdapter.getPartLocale(),
                                                color,
                                                type,
                                                mConfigAdapter.getSeries(),
                                                initQuality(),
                                                true));
                                setButtonPart(part, true);
                                break;
                            }
                        }

                    }
                }
                // Runs even when the picker was cancelled: in add mode, once
                // Setup.isBuildAssembled accepts the parts, the remote lookup checks for an
                // existing setup.
                if (!mIsEditMode && Setup.isBuildAssembled(mBuildAssembly)) {
                    new AsyncGetSetup(mBuildAssembly, mCar.getId()).execute();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
