/*
 * Runs the app's main screen, which shows the chosen car, its build and one image-and-button pair
 * per part type, and switches between a loading layout and the main layout held in one
 * ViewSwitcher. On each resume, useConfigValues compares the loaded car, build and quality with
 * the stored config. If they still match and data is loaded, it only rebinds views; otherwise
 * AsyncLoadView locks the screen, waits on AdMob.class for a license check, fills mListPart
 * through initData off the UI thread, and draws it on the UI thread. Loaded state survives
 * recreation through the saved Bundle, and the activity monitor, held by both the background load
 * and onDestroy, keeps teardown from clearing fields mid-load.
 */
package ru.daltalia.nfsworldperfparts;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.daltalia.app.BaseFragmentActivity;
import ru.daltalia.nfsworldperfparts.appengine.DataStore;
import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.model.Car;
import ru.daltalia.nfsworldperfparts.model.Part;
import ru.daltalia.nfsworldperfparts.model.Setup;
import ru.daltalia.nfsworldperfparts.util.AdMob;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.view.OnLockViewListener;

public class Main
				extends	BaseFragmentActivity
				implements
						OnLockViewListener,
						View.OnLongClickListener {

	private static final	String	LOG_TAG									= Main.class.getSimpleName();

	/**
	 * Child indices in mViewSwitcher; doInit adds the loading layout and the main layout at these
	 * positions, so they must stay distinct and in this order.
	 */
	private static final	int		VIEW_LOAD_POSITION						= 0;

	private static final	int		VIEW_MAIN_POSITION						= 1;

	/**
	 * Window in milliseconds within which a second BACK press leaves the screen.
	 */
	private static final	long	BACK_PRESS_INTERVAL						= 3500;


	/**
	 * Bundle key under which the loaded flag is saved, so a recreated activity can skip reloading.
	 */
	private static final	String	KEY_IS_INITIALIZED						= "isInitialized";



	/**
	 * Время последнего нажатия клавиши BACK
	 */
	private	long				mLastBackPress		= 0;

	/**
	 * Объект {@link Toast}
	 */
	private	Toast				mToastBackPress		= null;

	/**
	 * Объект {@link PrefsAdapter}
	 */
	private PrefsAdapter		mPrefsAdapter		= null;

	/**
	 * Объект {@link ConfigAdapter}
	 */
	private ConfigAdapter		mConfigAdapter		= null;

	/**
	 * Объект {@link ActionBar}
	 */
	private	ActionBar			mActionBar			= null;

	/**
	 * Объект {@link ViewSwitcher}
	 */
	private	ViewSwitcher		mViewSwitcher		= null;



	/**
	 * Состояние загрузки данных
	 */
	private	volatile boolean	mIsInitialized		= false;

	/**
	 * Признак блокировки <code>View</code>
	 */
	private	boolean				mIsLock				= false;



	/**
	 * Объект {@link Car}
	 */
	private	Car					mCar				= null;

	/**
	 * Количество стилей для выбранной модели автомобиля
	 */
	private	int					mStyleCount			= 0;

	/**
	 * Объект {@link Setup}
	 */
	private	Setup				mSetup				= null;

	/**
	 * Объект {@link Part.Quality}
	 */
	private Part.Quality		mQuality			= null;

	/**
	 * {@link List} для объектов {@link Part}
	 */
	private List<Part>			mListPart			= null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);



		// Views are built and locked before state is restored, so the loading layout shows until
		// useConfigValues decides whether a reload is needed.
		doInit();

		if (savedInstanceState != null) {
			// A restored true value lets useConfigValues skip the background load when the config
			// still matches the restored car, build and quality.
			mIsInitialized			= savedInstanceState.getBoolean(KEY_IS_INITIALIZED, false);
			mCar					= savedInstanceState.getParcelable(Car.KEY);
			mStyleCount				= savedInstanceState.getInt(Car.Style.KEY, 0);
			mSetup					= savedInstanceState.getParcelable(Setup.KEY);
			mQuality				= savedInstanceState.getParcelable(Part.Quality.KEY);
			mListPart				= savedInstanceState.getParcelableArrayList(Part.KEY);
		}
		else {
			// On a fresh start the list begins empty; on restore it comes from the Bundle, and
			// useConfigValues only rebinds when it is non-null.
			mListPart				= new ArrayList<Part>();
		}

		return;

	}

	@Override
	protected void onResume() {

		super.onResume();



		// Every resume re-reads the config, so a car, style or build chosen on another screen is
		// picked up when this screen returns.
		useConfigValues();



		return;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);



		outState.putBoolean(KEY_IS_INITIALIZED, mIsInitialized);
		outState.putParcelable(Car.KEY, mCar);
		outState.putInt(Car.Style.KEY, mStyleCount);
		outState.putParcelable(Setup.KEY, mSetup);
		outState.putParcelable(Part.Quality.KEY, mQuality);
		// The cast holds because mListPart is only ever the ArrayList created in onCreate or the
		// one returned by getParcelableArrayList.
		outState.putParcelableArrayList(Part.KEY, (ArrayList<Part>) mListPart);

		return;

	}

	@Override
	protected void onPause() {

		super.onPause();



		// Persists the quality that isSetupChanged last resolved, but only once one has been
		// resolved.
		if (mQuality != null) {

			mConfigAdapter
				.setQuality(mQuality)
				.setValues();

		}

		// Clearing the timestamp makes the first BACK press after returning show the toast again
		// instead of leaving.
		mLastBackPress	= 0;
		mToastBackPress	.cancel();



		return;

	}

	@Override
	protected void onDestroy() {

		mToastBackPress	= null;



		// Wakes a running AsyncLoadView from its license wait, then blocks until it releases the
		// lock.
		synchronized (AdMob.class) {
			AdMob.class.notifyAll();
		}
		// Taking the activity monitor blocks here while AsyncLoadView.doInBackground holds it, so
		// fields are never nulled under a running load.
		synchronized (this) {

			mPrefsAdapter	= null;
			mConfigAdapter	= null;
			mActionBar		= null;
			mViewSwitcher	= null;

			mCar			= null;
			mSetup			= null;

			// Part bitmaps are recycled only when the activity is really finishing; otherwise the
			// list is just dropped, and a recreated activity takes its copy from the saved Bundle.
			if (isFinishing()) {
				releasePartData();
			}
			mListPart		= null;

		}

		super.onDestroy();

		return;

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.main_menu, menu);

		return true;

	}

	@Override
	public boolean onOptionsItemSelectedAction(MenuItem item) {

		// Every handled item returns true; only unknown ids fall through to the base class.
		boolean	result = true;

		switch (item.getItemId()) {

			// The home item is consumed without action, since doInit disables the home button.
			case android.R.id.home:
				break;

			case R.id.mainMenuCar:
				// Each item that leaves this screen marks a pending action before starting the
				// next screen.
				setIsPendingAction(true);

				launchSelectCar(SelectCar.Mode.CLASS);

				break;

			case R.id.mainMenuStyle:
				setIsPendingAction(true);

				launchSelectStyle();

				break;

			case R.id.mainMenuSetup:
				setIsPendingAction(true);

				launchSelectSetup();

				break;

			case R.id.mainMenuPreferences:

				setIsPendingAction(true);

				NFSWorldPerfParts.switchToState(this, NFSWorldPerfParts.State.PREFERENCES);

				break;

			case R.id.mainMenuAbout:
				setIsPendingAction(true);

				NFSWorldPerfParts.switchToState(this, NFSWorldPerfParts.State.ABOUT);

				break;

			case R.id.mainMenuExit:
				setIsPendingAction(true);

				NFSWorldPerfParts.exit(this);

				break;

			default:
				result	= super.onOptionsItemSelectedAction(item);
				break;

		}

		return result;

	}



	private void doInit() {

		// Runs first, before the config adapters and views are created.
		setInitLicense(false);



		mPrefsAdapter	= PrefsAdapter.getInstance();
		mConfigAdapter	= ConfigAdapter.getInstance();


		mActionBar		= getSupportActionBar();
        mActionBar		.setHomeButtonEnabled(false);
        mActionBar		.setDisplayHomeAsUpEnabled(false);


		// The ViewSwitcher is built in code and used directly as the content view, so every later
		// findViewById call searches both layouts.
		mViewSwitcher	= new ViewSwitcher(this);
		mViewSwitcher	.addView(ViewSwitcher.inflate(this, R.layout.load_main, null), VIEW_LOAD_POSITION);
		mViewSwitcher	.addView(ViewSwitcher.inflate(this, R.layout.main, null), VIEW_MAIN_POSITION);

		// The four control buttons take this activity as their click listener; part views get
		// theirs later in setViewPart.
		mViewSwitcher	.findViewById(R.id.buttonControlMake).setOnClickListener(this);
		mViewSwitcher	.findViewById(R.id.buttonControlModel).setOnClickListener(this);
		mViewSwitcher	.findViewById(R.id.buttonControlSetup).setOnClickListener(this);
		mViewSwitcher	.findViewById(R.id.buttonControlBuildInfo).setOnClickListener(this);

		// Locking before setContentView makes the first frame show the loading layout with the
		// action bar hidden.
		onLockView(true);
		setContentView(mViewSwitcher);


		// One toast is made and reused by onBackPressed and cancelled in onPause.
		mToastBackPress	= NFSWorldPerfParts.makeToast(R.string.key_button_back_double_press, true);


		return;

	}

	private void useConfigValues() {

		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");



		// Refreshes the adapter's values, so the comparisons below see what other screens stored.
		mConfigAdapter.getValues();



		// Each pending count forces one full reload and is consumed by it.
		if (AdMob.pendingLic > 0) {

			mIsInitialized	= false;
			--AdMob.pendingLic;

		}



		// isSetupChanged is evaluated first on every call, even when nothing is loaded yet,
		// because it also refreshes mQuality as a side effect.
		if (isSetupChanged() || !mIsInitialized) { //Если изменения сборки
			mIsInitialized	= false;
		}
		else { //Иначе, если данные уже загружены (были ранее загружены ранее или извлечены из сохраненного состояния)
			// Nothing changed and data is present, so only the license is started and the existing
			// parts are bound to the current views.
			AdMob.initLicense(this);
			if ((mListPart != null) && mIsInitialized) {
				restoreView();
			}
			return;
		}



		// The dialog is shown only when no fragment with its tag exists, so repeated resumes do
		// not stack copies.
		if (NFSWorldPerfParts.isDataBase()) { //Если базы данных присутствуют, то ...
			new AsyncLoadView().execute();
		}
		else if (getSupportFragmentManager().findFragmentByTag(DataBaseAdapter.DataBaseDialog.KEY) == null) { //Иначе, если нет базы данных, то ...
			DataBaseAdapter.DataBaseDialog.newInstance().show(getSupportFragmentManager(), DataBaseAdapter.DataBaseDialog.KEY);
		}



		return;

	}

	/**
	 * Метод {@code isSetupChanged()}
	 * 
	 * @return
	 *		результат сравнения данных
	 */
	private boolean isSetupChanged() {

		// mQuality comes from preferences and falls back to the config; the result is compared
		// with the previous object by reference. For example, car id 12 in both places, no build
		// and config build id 0, and an unchanged quality give false, while a different car id
		// gives true.
		Part.Quality previousQuality = mQuality;
		mQuality = mPrefsAdapter.getQuality(getResources());
		if (mQuality == null) {
			mQuality = mConfigAdapter.getQuality();
		}
		return (		(mCar == null || mCar.getId() != mConfigAdapter.getCarId())
					||	(mSetup == null && mConfigAdapter.getSetupId() != 0L)
						||	(mSetup != null && (mSetup.getId() != mConfigAdapter.getSetupId()
												||
												mSetup.getIsRemote() != mConfigAdapter.getIsRemote()))
							||	(previousQuality != mQuality));

	}

	/**
	 * Метод {@code isAlive()}
	 * 
	 * @return
	 *		{@code true}, если состояние не сохраняется и операция не уничтожена
	 */
	private boolean isAlive() {

		// Called before each slow step of initData and in the wait loops, so a load stops once
		// state is being saved or the activity is destroyed.
		return (!isSaveInstanceState() && !isDestroy());

	}



	@Override
	public void onLockView(boolean isLock) {

		mIsLock = isLock;

		// The pending-action flag follows the lock, so nothing marks a pending action while
		// loading except the lock itself.
		setIsPendingAction(mIsLock);

		// View work is skipped after destruction; the lock flag is still recorded.
		if (!isDestroy()) {
			if (isLock) {

				mActionBar.hide();

			}
			else {

				mActionBar.show();

			}

			// Locked shows the loading layout, unlocked shows the main layout.
			mViewSwitcher.setDisplayedChild(isLock ? VIEW_LOAD_POSITION : VIEW_MAIN_POSITION);

		}

	}

	@Override
	public boolean isLock() {
		return mIsLock;
	}



	/**
	 * Runs on the AsyncLoadView thread while it holds the activity monitor. Every early false
	 * return leaves mIsInitialized as it was, so the next resume loads again.
	 */
	private	boolean initData() {

		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "initData() called");



		if (!isAlive()) {
			return false;
		}

		// Loads the car named in the config and counts the styles sharing its make and model, used
		// for the model button's suffix.
		DataBaseAdapter.open();
		mCar	= DataBaseAdapter.CarTable.get(mConfigAdapter.getCarId());
		mStyleCount	= DataBaseAdapter.CarTable.getStyleCount(mCar.getMake(), mCar.getModel());
		DataBaseAdapter.close();



		// Local build: use the config's build id, or no build when that id is 0.
		if (!mConfigAdapter.getIsRemote()) {



			if (mConfigAdapter.getSetupId() != 0L) {

				if (!isAlive()) {
					return false;
				}

				DataBaseAdapter.open();
				mSetup	= DataBaseAdapter.SetupTable.get(mConfigAdapter.getSetupId());
				DataBaseAdapter.close();

			}
			else {
				mSetup	= null;
			}



		}
		else if (!NFSWorldPerfParts.isNetworkAvailable()) {



			// Remote build but no network: fall back to the car's local default build, then write
			// it to the config as a local build.
			if (mCar.getSetupId(false) != 0L) {

				if (!isAlive()) {
					return false;
				}

				DataBaseAdapter.open();
				mSetup	= DataBaseAdapter.SetupTable.get(mCar.getSetupId(false));
				DataBaseAdapter.close();

			}
			else {
				mSetup	= null;
			}



			mConfigAdapter.setSetupId(mSetup != null ? mSetup.getId() : 0L);
			mConfigAdapter.setIsRemote(false);



		}
		else {



			if (!isAlive()) {
				return false;
			}

			// Remote build with network: the fetched build is kept only if it exists and belongs
			// to this car. For example, a config build whose car id is 3 while mCar has id 7 is
			// discarded and the defaults below are tried.
			mSetup	= DataStore.SetupEntity.get(mConfigAdapter.getSetupId());
			if (mSetup == null || mSetup.getCarId() != mCar.getId()) {



				// A car with no remote default id is marked non-remote and saved, so the branch
				// below goes straight to the local default.
				if (mCar.getSetupId(true) == 0L) { //Нет удаленной сборки по умолчанию

					if (!isAlive()) {
						return false;
					}

					mCar.setIsRemote(false);

					DataBaseAdapter.write();
					DataBaseAdapter.CarTable.update(mCar);
					DataBaseAdapter.close();

				}



				if (mCar.getIsRemote()) { //Если установлена удаленная сборка по умолчанию
					if (!isAlive()) {
						return false;
					}

					mSetup	= DataStore.SetupEntity.get(mCar.getSetupId(true));
					// The remote default is missing or belongs to another car, so it is cleared on
					// the car, saved, and the local default is used instead.
					if (mSetup == null || mSetup.getCarId() != mCar.getId()) { //Если нет удаленной сборки по умолчанию

						if (!isAlive()) {
							return false;
						}

						mCar	.setSetupId(0L, true);
						mCar	.setIsRemote(false);

						DataBaseAdapter.write();
						DataBaseAdapter.CarTable.update(mCar);
						DataBaseAdapter.close();

						if (mCar.getSetupId(false) != 0L) { //Если локальная сборка по умолчанию существует,

							if (!isAlive()) {
								return false;
							}

							DataBaseAdapter.open();
							mSetup	= DataBaseAdapter.SetupTable.get(mCar.getSetupId(false));
							DataBaseAdapter.close();

						}
						else { //Если нет локальной сборки по умолчанию,
							mSetup	= null;
						}

					}

				}
				else { //Если НЕ установлена удаленная сборка по умолчанию


					if (mCar.getSetupId(false) != 0L) { //Если локальная сборка по умолчанию существует,

						if (!isAlive()) {
							return false;
						}

						DataBaseAdapter.open();
						mSetup	= DataBaseAdapter.SetupTable.get(mCar.getSetupId(false));
						DataBaseAdapter.close();

					}
					else { //Если нет локальной сборки по умолчанию,
						mSetup	= null;
					}

				}



				// Writes the resolved build and its remoteness back to the config, so the next
				// isSetupChanged sees a match.
				mConfigAdapter.setSetupId(mSetup != null ? mSetup.getId() : 0L);
				mConfigAdapter.setIsRemote(mCar.getIsRemote());



			}



		}



		if (!isAlive()) {
			return false;
		}



		// Drops and recycles the parts of any earlier load before the list is refilled.
		releasePartData();



		Bitmap		bitmapTypeIcon		= null;
		final		Resources	res		= getResources();



		if (mSetup == null) {

			if (!isAlive()) {
				return false;
			}

			// Without a build, all parts share this one bitmap; releasePartData recycles an icon
			// only for a part with a colour, and these parts have none.
			bitmapTypeIcon	= Part.loadImageNotAvailable(res, true);

		}



		// Builds one Part per type in Part.Type.getAll order, checking isAlive before each.
		for (Part.Type partType : Part.Type.getAll()) {

			if (!isAlive()) {
				return false;
			}

			mListPart.add(createPart(res, bitmapTypeIcon, partType));

		}



		mIsInitialized	= true;


		return true;



	}

	private Part createPart(Resources res, Bitmap bitmapTypeIcon, Part.Type partType) {


		// With a build, each part gets its colour and an image chosen by locale, colour, type,
		// series and quality; without one it gets no colour and the shared icon.
		final boolean isSetup = mSetup != null;

		Part.Color partColor = null;
		if (isSetup) {
			partColor = mSetup.getPartColor(partType);
		}
		return new Part(
							partColor,
							partType,
							findImageViewByType(partType, mViewSwitcher),
							findButtonByType(partType, mViewSwitcher),
							(isSetup
									? 	Part.loadImage(
														res,
														mPrefsAdapter.getPartLocale(),
														partColor,
														partType,
														mConfigAdapter.getSeries(),
														mQuality,
														true
													)
									: bitmapTypeIcon
							),
						Part.getTypeTitle(res, partType, mCar)
					);


	}

	/**
	 * Метод {@code restoreView()}
	 */
	private void restoreView() {

		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "restoreView() called");



		// Restored parts are bound to this activity's freshly built views, drawn, then the screen
		// is unlocked.
		onLockView(true);



		for (Part part : mListPart) {

			final Part.Type partType = part.getType();

			part.setImageView(findImageViewByType(partType, mViewSwitcher));
			part.setButton	(findButtonByType(partType, mViewSwitcher));

		}

		setContentViewUI();



		onLockView(false);



		// The account dialog is shown only when it is requested and not already showing.
		if (SelectAccount.isAskAccount && (getSupportFragmentManager().findFragmentByTag(SelectAccount.AskAccountDialog.KEY) == null)) {
			SelectAccount.AskAccountDialog.newInstance().show(getSupportFragmentManager(), SelectAccount.AskAccountDialog.KEY);
		}



	}

	/**
	 * Метод {@code setContentViewUI()}
	 */
	private void setContentViewUI() {

		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "setContentViewUI() called");

		// Skipped after destruction, when the view fields may already be null.
		if (isDestroy()) {
			return;
		}


		final Resources	res		= getResources();
		// The resolved colour int is written in decimal into the font tags the button methods
		// build.
		final int		color	= res.getColor(R.color.main);


		setButtonMake	(color);
		setButtonModel	(color);
		setButtonSetup	(color);
		setButtonBuildInfo();



		// After drawing, each part lets go of its views; setViewPart finds them again by type
		// whenever they are null.
		for (Part part : mListPart) {
			setViewPart(part);
			part	.setImageView(null);
			part	.setButton	(null);
		}




		return;

	}

	/**
	 * Метод {@code releasePartData()}
	 */
	private void releasePartData() {

		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "releasePartData() called");


		// Called by initData before a reload and by onDestroy when finishing.
		if (!mListPart.isEmpty()) {



			for (Part part : mListPart) {

				part.setImageView	(null);
				part.setButton		(null);

				// Only parts with a colour own their icon; colourless parts share the
				// not-available bitmap, which is left alone here.
				if (part.getColor() != null) {
					part.getTypeIcon().recycle();
				}
				part.setTypeIcon	(null);

			}

			mListPart.clear();



		}


		return;

	}



	private void setButtonMake(int color) {



		final Button button = (Button) mViewSwitcher.findViewById(R.id.buttonControlMake);

		StringBuilder sb = new StringBuilder();
		// The name sits inside guillemets and a font tag, and Html.fromHtml turns the markup into
		// styled text.
		sb.append("\u00ab");
		sb.append("<font color=\"").append(color).append("\">");
		sb.append(mCar.getMake().getName());
		sb.append("</font>");
		sb.append("\u00bb");
		button.setText(Html.fromHtml(sb.toString()));



		button.setSelected(true); //Для прокрутки длинного текста


		return;

	}

	private void setButtonModel(int color) {



		final Button button = (Button) mViewSwitcher.findViewById(R.id.buttonControlModel);

		StringBuilder sb = new StringBuilder();
		sb.append("\u00ab");
		sb.append("<font color=\"").append(color).append("\">");
		sb.append(mCar.getModel());
		sb.append("</font>");
		// The style is appended unless it is the literal "Default"; a count above one follows, so
		// three styles add " [3]".
		if (!mCar.getStyle().equals("Default")) {
			sb.append(" :: ");
			sb.append("<font color=\"").append(color).append("\">");
			sb.append(mCar.getStyle());
			sb.append("</font>");
		}
		sb.append("\u00bb");
		if (mStyleCount > 1) {
			sb.append(" [" + mStyleCount + "]");
		}
		button.setText(Html.fromHtml(sb.toString()));



		button.setSelected(true); //Для прокрутки длинного текста


		return;

	}

	private void setButtonSetup(int color) {



		final Button button = (Button) mViewSwitcher.findViewById(R.id.buttonControlSetup);

		StringBuilder sb = new StringBuilder();
		sb.append("\u00ab");
		if (mSetup != null) {
			// A local build uses its own title colour resource; a remote build shows title and
			// author in the main colour.
			if (!mSetup.getIsRemote()) {
				final int titleColor = getResources().getColor(mSetup.getTitleColor());
				sb.append("<font color=\"").append(titleColor).append("\">");
				sb.append(mSetup.getTitle());
				sb.append("</font>");
			}
			else {
				//Удаленные данные экранируются перед разбором HTML
				sb.append("<font color=\"").append(color).append("\">");
				sb.append(TextUtils.htmlEncode(String.valueOf(mSetup.getTitle())));
				sb.append("</font>");
				sb.append(" by ");
				sb.append("<font color=\"").append(color).append("\">");
				sb.append(TextUtils.htmlEncode(String.valueOf(mSetup.getAuthorSmart())));
				sb.append("</font>");
			}
		}
		else {
			sb.append("N/A");
		}
		sb.append("\u00bb");
		button.setText(Html.fromHtml(sb.toString()));
		// Long press is enabled only for a remote build, which is the only case onLongClick's
		// build dialog is reached from this button.
		button.setOnLongClickListener(mSetup != null && mSetup.getIsRemote() ? this : null);



		button.setSelected(true); //Для прокрутки длинного текста


		return;

	}

	private void setButtonBuildInfo() {

		final Button button = (Button) mViewSwitcher.findViewById(R.id.buttonControlBuildInfo);


		// Build details are reachable only when a build is loaded.
		button.setEnabled(mSetup != null);


		return;

	}

	private void setViewPart(Part part) {



		ImageView imageView = part.getImageView(); //ImageView
		if (imageView == null) {
			imageView = findImageViewByType(part.getType(), mViewSwitcher);
		}

		// The image background reflects the current quality, and the icon is set only when the
		// part has one.
		imageView.setBackgroundResource(Part.getQualityResId(mQuality));

		final Bitmap typeIcon = part.getTypeIcon();
		if (typeIcon != null) {
			imageView.setImageBitmap(typeIcon);
		}

		imageView.setOnClickListener	(this);
		imageView.setOnLongClickListener(this);
		// Part views respond only when a build is loaded, since their handlers pass mSetup on.
		imageView.setEnabled(mSetup != null);



		Button button = part.getButton(); //Button
		if (button == null) {
			button = findButtonByType(part.getType(), mViewSwitcher);
		}

		// The button background reflects the part's colour, and the title is set only when
		// present.
		button.setBackgroundResource(Part.getColorResId(part.getColor()));

		final String typeTitle = part.getTypeTitle();
		if (typeTitle != null) {
			button.setText(typeTitle);
		}

		button.setOnClickListener	(this);
		button.setOnLongClickListener(this);
		button.setEnabled(mSetup != null);



		button.setSelected(true); //Для прокрутки длинного текста


		return;

	}



	/**
	 * Maps each part type to its image view id; a null or unlisted type gives null.
	 */
	private ImageView findImageViewByType(Part.Type partType, View view) {

		if (partType != null) {
			switch (partType) {

				case ENGINE:
					return (ImageView) view.findViewById(R.id.imageViewMainEngine);

				case FORCED_INDUCTION:
					return (ImageView) view.findViewById(R.id.imageViewMainForcedInduction);

				case TRANSMISSION:
					return (ImageView) view.findViewById(R.id.imageViewMainTransmission);

				case SUSPENSION:
					return (ImageView) view.findViewById(R.id.imageViewMainSuspension);

				case BRAKES:
					return (ImageView) view.findViewById(R.id.imageViewMainBrakes);

				case TIRES:
					return (ImageView) view.findViewById(R.id.imageViewMainTires);

				default:
					return null;

			}
		}

		return null;

	}

	/**
	 * Mirrors findImageViewByType for the buttons, with the same null cases.
	 */
	private Button findButtonByType(Part.Type partType, View view) {

		if (partType != null) {
			switch (partType) {

				case ENGINE:
					return (Button) view.findViewById(R.id.buttonMainEngine);

				case FORCED_INDUCTION:
					return (Button) view.findViewById(R.id.buttonMainForcedInduction);

				case TRANSMISSION:
					return (Button) view.findViewById(R.id.buttonMainTransmission);

				case SUSPENSION:
					return (Button) view.findViewById(R.id.buttonMainSuspension);

				case BRAKES:
					return (Button) view.findViewById(R.id.buttonMainBrakes);

				case TIRES:
					return (Button) view.findViewById(R.id.buttonMainTires);

				default:
					return null;

			}
		}

		return null;

	}

	/**
	 * Reverse lookup: the image and the button of a part map to the same type, and any other view
	 * gives null.
	 */
	private Part.Type findTypeByView(View view) {

		switch (view.getId()) {

			case R.id.imageViewMainEngine:
			case R.id.buttonMainEngine:
				return Part.Type.ENGINE;

			case R.id.imageViewMainForcedInduction:
			case R.id.buttonMainForcedInduction:
				return Part.Type.FORCED_INDUCTION;

			case R.id.imageViewMainTransmission:
			case R.id.buttonMainTransmission:
				return Part.Type.TRANSMISSION;

			case R.id.imageViewMainSuspension:
			case R.id.buttonMainSuspension:
				return Part.Type.SUSPENSION;

			case R.id.imageViewMainBrakes:
			case R.id.buttonMainBrakes:
				return Part.Type.BRAKES;

			case R.id.imageViewMainTires:
			case R.id.buttonMainTires:
				return Part.Type.TIRES;

			default:
				return null;


		}

	}

	/**
	 * Метод {@code launchSelectCar(SelectCar.Mode)}
	 * <br>Запуск операции выбора автомобиля
	 * 
	 * @param mode
	 *		режим запуска операции
	 */
	private void launchSelectCar(SelectCar.Mode mode) {

		// Passes the start mode and the current car to the car picker.
		startActivity(
					new Intent(
							this,
							SelectCar.class
							)
						.putExtra(SelectCar.Mode.KEY, (Parcelable) mode)
						.putExtra(Car.KEY, mCar)
					);

	}

	/**
	 * Метод {@code launchSelectStyle()}
	 * <br>Запуск операции выбора стиля автомобиля
	 */
	private void launchSelectStyle() {

		startActivity(
					new Intent(
							this,
							SelectStyle.class
							)
						.putExtra(Car.KEY, mCar)
					);

	}

	/**
	 * Метод {@code launchSelectSetup()}
	 * <br>Запуск операции выбора сборки
	 */
	private void launchSelectSetup() {

		startActivity(
					new Intent(
							this,
							SelectSetup.class
							)
						.putExtra(Car.KEY, mCar)
					);

	}

	@Override
	public void onClickAction(View view) {

		// A pending action is marked up front and cleared below only when the view is neither a
		// control nor a part.
		setIsPendingAction(true);

		switch (view.getId()) {


			case R.id.buttonControlMake:
				launchSelectCar(SelectCar.Mode.MAKE);
				break;


			case R.id.buttonControlModel:
	
				launchSelectCar(SelectCar.Mode.CLASS);
				break;


			case R.id.buttonControlSetup:
				launchSelectSetup();
				break;


			// Opens the whole-build view with the current build.
			case R.id.buttonControlBuildInfo:
				startActivity(
							new Intent(
									this,
									PartInfo.class
									)
								.putExtra(PartInfo.Mode.KEY, (Parcelable) PartInfo.Mode.BUILD)
								.putExtra(Setup.KEY, mSetup)
							);
				break;


			default:
				{

					// Any other view is looked up as a part image or button and opens that part's
					// colour info for the current build.
					final Part.Type partType = findTypeByView(view);

					if (null != partType) {
						startActivity(
									new Intent(
											this,
											PartInfo.class
											)
										.putExtra(PartInfo.Mode.KEY, (Parcelable) PartInfo.Mode.COLOR)
										.putExtra(Part.Type.KEY, (Parcelable) partType)
										.putExtra(Setup.KEY, mSetup)
									);
					}
					else {
						setIsPendingAction(false);
					}
				}


		}

	}

	@Override
	public boolean onLongClick(View view) {

		// The build button gets this listener only for a remote build, per setButtonSetup.
		if (view.getId() == R.id.buttonControlSetup) {
			SelectSetup.SetupInfoDialog.newInstance(mSetup).show(getSupportFragmentManager(), SelectSetup.SetupInfoDialog.KEY);
		}
		else if (mSetup != null) {
			final Part.Type partType = findTypeByView(view);
			PartInfo.PartInfoDialog.newInstance(partType, mSetup.getPartColor(partType)).show(getSupportFragmentManager(),PartInfo.PartInfoDialog.KEY);
		}

		return true;

	}



	@Override
	public void onBackPressed() {

		// Presses are ignored while the loading layout is shown.
		if (mIsLock) { //Если загрузка не завершена, игнорировать нажатие

		}
		else {
			long now = SystemClock.elapsedRealtime();
			
			// For example, a first press at 10000 ms shows the toast, a second at 12000 ms (2000 ≤
			// 3500) leaves, and one at 14000 ms (4000 > 3500) shows the toast again.
			if (now - mLastBackPress > BACK_PRESS_INTERVAL) { //Если нажатие происходит впервые
				
				mToastBackPress.show();
				
			}
			else { //Осознанное нажатие
				
				mToastBackPress.cancel();
				super.onBackPressed();
				
			}
	
			// Each press, leaving or not, becomes the reference for the next.
			mLastBackPress = now;
			
		}

		return;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = true;



		switch (keyCode) {


			case KeyEvent.KEYCODE_MENU:
				// The menu opens only after loading; the key is consumed either way.
				if (!mIsLock) { //Если загрузка завершена, открыть меню
					performActionMenu(true);
				}
				break;


			default:
				result	= super.onKeyUp(keyCode, event);
				break;


		}



		return result;

	}



	/**
	 * <p>
	 * <b>{@code AsyncLoadView}</b>
	 * <br>Класс-обертка фоновой работы с объектами пользовательского интерфейса
	 * </p>
	 * 
	 */
	private class AsyncLoadView
							extends
									AsyncTask<Void, Void, Boolean> {



		private	static final	String	LOG_TAG		= "AsyncLoadView";

		/**
		 * Longest wait in milliseconds for the license check before loading continues.
		 */
		private	static final	long	INTERVAL_LIC					= 15000;

		/**
		 * Minimum time in milliseconds from the start of the task until the views are shown.
		 */
		private	static final	long	INTERVAL_WORK					= 750;



		@Override
		protected void onPreExecute() {

			Main.this.onLockView(true);

			return;

		}

		@Override
		protected Boolean doInBackground(Void... voids) {



			Boolean result = null;


			// The activity monitor is held for the whole load, so onDestroy's synchronized block
			// waits until it ends.
			synchronized (Main.this) {



				// Start time shared by both deadlines below.
				long timeSystem = SystemClock.elapsedRealtime();



				synchronized (AdMob.class) {

					// Waits up to 15 s for the asynchronous license check to end, and stops early
					// if the activity is saving state or being destroyed: the check's end and
					// onDestroy notify AdMob.class.
					final long stopTime = timeSystem + INTERVAL_LIC;

					// Loops because wait can return early or spuriously; the condition is
					// rechecked each time.
					while (isAlive() && AdMob.isAsyncLic() && stopTime > SystemClock.elapsedRealtime()) {

						try {
		
							// At least 1 ms is passed because wait(0) would block without a time
							// limit.
							AdMob.class.wait(Math.max(1, stopTime - SystemClock.elapsedRealtime()));
		
						}
						catch (InterruptedException e) {
		
							Log.w(LOG_TAG, "InterruptedException >> " + e.toString());
		
						}
		
					}

					// Wakes one more thread waiting on AdMob.class, if any, before the lock is
					// released.
					AdMob.class.notify();

				}

			

	
				if (isAlive()) {
		
					
		
					// Under this condition no data is loaded and false is returned, which makes
					// onPostExecute show the AdMob dialog.
					if (AdMob.isFree() && NFSWorldPerfParts.isAdMobHazard() && NFSWorldPerfParts.isNetworkAvailable()) { //Если бесплатная версия
		
						result = false;
		
						Log.i(LOG_TAG, "Initialization :: Failure");
		
					}
					else { //Иначе,
		
						if (Main.this.initData()) {
		
							result = true;
		
							Log.i(LOG_TAG, "Initialization :: Success");



							// Pads the load to the minimum time: for example, if the license wait
							// took 200 ms and initData 300 ms, it waits about 250 ms more.
							synchronized (this) { //Минимальная задержка до загрузки View

								final long stopTime = timeSystem + INTERVAL_WORK;
	
								while (isAlive() && stopTime > SystemClock.elapsedRealtime()) {
		
									try {
		
										wait(Math.max(1, stopTime - SystemClock.elapsedRealtime()));
		
									}
									catch (InterruptedException e) {
		
										Log.w(LOG_TAG, "InterruptedException >> " + e.toString());
		
									}
		
								}

								notify();

							}



						}
		
					}



				}



			}



			// Null means the activity stopped being alive or initData gave up, and the screen
			// stays locked.
			if (result == null) {
				Log.i(LOG_TAG, "Initialization :: Interrupt");
			}

			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A null result, or an activity that is no longer alive, leaves everything as it is.
			if (result != null && isAlive()) {

				if (result) { //Загрузка прошла успешно
					// On success, drawing happens before unlocking, so the main layout never
					// appears unfilled.
					AdMob.initLicense(Main.this);
					setContentViewUI();
					Main.this.onLockView(false);
					if (SelectAccount.isAskAccount && (getSupportFragmentManager().findFragmentByTag(SelectAccount.AskAccountDialog.KEY) == null)) {
						SelectAccount.AskAccountDialog.newInstance().show(getSupportFragmentManager(), SelectAccount.AskAccountDialog.KEY);
					}
				}
				else { //Нет лицензии
					if (getSupportFragmentManager().findFragmentByTag(AdMob.AdMobDialog.KEY) == null) {
						AdMob.AdMobDialog.newInstance().show(getSupportFragmentManager(), AdMob.AdMobDialog.KEY);
					}
				}

			}

			return;

		}

	}

}
