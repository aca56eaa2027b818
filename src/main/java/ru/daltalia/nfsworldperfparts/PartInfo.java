/*
 * Shows performance parts in tabs, one per part series, each holding a swipeable page per part
 * quality with an image for each part. In COLOR mode a page shows every color of one fixed part
 * type; in BUILD mode it shows every part type in the color a Setup assigns to it. The activity
 * reads Mode, an optional Setup and an optional Part.Type from its Intent and puts the Setup in
 * the static sSetup, which every PartInfoSeries tab reads. The activity saves and restores the
 * current series through ConfigAdapter on pause and resume, and each tab does the same for the
 * current quality. When launched through requestPickTypeColor, a tap on a part returns its type
 * and color as the activity result and finishes, while a long press on a part with a color opens
 * PartInfoDialog with its description.
 */
package ru.daltalia.nfsworldperfparts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.daltalia.adapter.TitlePagerAdapter;
import ru.daltalia.app.BaseDialogFragment;
import ru.daltalia.app.BaseFragment;
import ru.daltalia.app.BaseFragmentActivity;
import ru.daltalia.nfsworldperfparts.model.Part;
import ru.daltalia.nfsworldperfparts.model.Setup;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.widget.FragmentTabHost;

/**
 * Hosts the series tabs; mMode and sSetup are set in onCreate before doInit creates any tab,
 * because the tabs read them.
 */
public class PartInfo extends BaseFragmentActivity
{
	private static final String LOG_TAG = PartInfo.class.getSimpleName();

	/**
	 * Extra key for the request code, which is put in the Intent as well as passed to
	 * startActivityForResult, so PartInfoSeries.getRequestCode can tell a pick launch from a plain
	 * one.
	 */
	public static final String KEY_REQUEST_CODE = "requestCode";
	/**
	 * Returned by getRequestCode when neither the fragment arguments nor the Intent hold
	 * REQUEST_TYPE_COLOR.
	 */
	public static final int REQUEST_INVALID = -1;
	public static final int REQUEST_TYPE_COLOR = 20;

	/**
	 * Static, so it is shared by the activity and every PartInfoSeries tab: onCreate sets it from
	 * the Intent (possibly to null), a tab fills it from its own arguments only while it is null,
	 * and onDestroy clears it.
	 */
	private static Setup sSetup = null;
	private Mode mMode = null;

	private PrefsAdapter mPrefsAdapter = null;
	private ConfigAdapter mConfigAdapter = null;

	private FragmentTabHost mFragmentTabHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Mode is required and its absence fails at once; the Setup extra is optional here because
		// a COLOR pick launch carries none, and PartInfoSeries decides whether a missing Setup is
		// an error.
		Intent _Intent = getIntent();

		mMode = _Intent.getParcelableExtra(PartInfo.Mode.KEY);
		if (mMode == null)
			throw new IllegalArgumentException("The FragmentActivity requires valid Mode as an argument.");

		sSetup = _Intent.getParcelableExtra(Setup.KEY);

		// doInit must follow the Mode read, since createTab copies mMode into each tab's
		// arguments.
		doInit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Selects the saved tab each time the activity returns to the foreground; the tabs already
		// exist from doInit.
		useConfigValues();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Reads the stored config before changing only its series and writing it back;
		// Part.Series.get must map a tab index to the series that doInit added at that index.
		mConfigAdapter.getValues();
		mConfigAdapter.setSeries(Part.Series.get(mFragmentTabHost.getCurrentTab()));
		mConfigAdapter.setValues();
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static Setup so it does not outlive this activity.
		sSetup = null;
		mMode = null;

		mPrefsAdapter = null;
		mConfigAdapter = null;

		mFragmentTabHost = null;

		super.onDestroy();
	}

	private void doInit()
	{
		mPrefsAdapter = PrefsAdapter.getInstance();
		mConfigAdapter = ConfigAdapter.getInstance();

		setContentView(R.layout.part_info);

		mFragmentTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// The tab host swaps tab fragments into frameLayoutPartInfo; setup must run before any
		// addTab.
		mFragmentTabHost.setup(this, getSupportFragmentManager(), R.id.frameLayoutPartInfo);

		// One tab per series in Part.Series.getAll order, which fixes the tab index to series
		// mapping that onPause relies on.
		for (Part.Series partSeries : Part.Series.getAll())
			createTab(partSeries);
	}

	private void createTab(Part.Series series)
	{
		// The tab tag is Series.KEY followed by the localized series name, the same form
		// useConfigValues builds when selecting a tab.
		String _Series = Part.getSeries(getResources(), series);

		TabHost.TabSpec _TabSpec = mFragmentTabHost.newTabSpec(Part.Series.KEY + _Series);
		_TabSpec.setIndicator(getIndicatorView(_Series));

		// The tab gets series and mode but no Setup, so it relies on sSetup set in onCreate; only
		// COLOR mode forwards the Intent's part type, which that mode requires.
		Bundle _Args = new Bundle();
		_Args.putParcelable(Part.Series.KEY, series);
		_Args.putParcelable(PartInfo.Mode.KEY, mMode);

		if (mMode == Mode.COLOR)
			_Args.putParcelable(Part.Type.KEY, getIntent().getParcelableExtra(Part.Type.KEY));

		mFragmentTabHost.addTab(_TabSpec, PartInfoSeries.class, _Args);
	}

	private View getIndicatorView(String _Series)
	{
		View _IndicatorView = LayoutInflater.from(this).inflate(R.layout.tab_widget_info, null);

		TextView _TextViewTitle = (TextView)_IndicatorView.findViewById(R.id.textViewTabTitle);
		// Locale.ENGLISH keeps the upper-casing independent of the device locale.
		_TextViewTitle.setText(_Series.toUpperCase(Locale.ENGLISH));

		return _IndicatorView;
	}

	private void useConfigValues()
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");

		// Reloads the config so getSeries gives the last saved value.
		mConfigAdapter.getValues();

		Resources _Resources = getResources();

		// When the series preference equals the 'save last used' string, the tab comes from the
		// saved config series; otherwise the preference value itself is used as the series name in
		// the tag.
		if (mPrefsAdapter.getPartSeries().equals(_Resources.getString(R.string.part_save_last_used)))
			mFragmentTabHost.setCurrentTabByTag(Part.Series.KEY + Part.getSeries(_Resources, mConfigAdapter.getSeries()));
		else
			mFragmentTabHost.setCurrentTabByTag(Part.Series.KEY + mPrefsAdapter.getPartSeries());
	}

	/**
	 * Builds a COLOR-mode pick Intent for one part type.
	 */
	private static Intent requestPickTypeColor(Part.Type type)
	{
		return new Intent(NFSWorldPerfParts.getPackageContext(), PartInfo.class).putExtra(Mode.KEY, (Parcelable)PartInfo.Mode.COLOR)
			.putExtra(Part.Type.KEY, (Parcelable)type)
			.putExtra(KEY_REQUEST_CODE, REQUEST_TYPE_COLOR);
	}

	/**
	 * Builds a BUILD-mode pick Intent carrying the setup, marked with the same REQUEST_TYPE_COLOR
	 * code as the type variant.
	 */
	private static Intent requestPickTypeColor(Setup setup)
	{
		return new Intent(NFSWorldPerfParts.getPackageContext(), PartInfo.class).putExtra(Mode.KEY, (Parcelable)PartInfo.Mode.BUILD)
			.putExtra(Setup.KEY, setup)
			.putExtra(KEY_REQUEST_CODE, REQUEST_TYPE_COLOR);
	}

	/**
	 * The result comes back to the caller's onActivityResult with REQUEST_TYPE_COLOR and Part.Type
	 * and Part.Color extras; it is RESULT_OK only when both were found.
	 */
	public static void requestPickTypeColor(Activity activity, Part.Type type)
	{
		activity.startActivityForResult(requestPickTypeColor(type), REQUEST_TYPE_COLOR);
	}

	/**
	 * Starting from a fragment delivers the result to that fragment's onActivityResult.
	 */
	public static void requestPickTypeColor(Fragment fragment, Part.Type type)
	{
		fragment.startActivityForResult(requestPickTypeColor(type), REQUEST_TYPE_COLOR);
	}

	public static void requestPickTypeColor(Activity activity, Setup setup)
	{
		activity.startActivityForResult(requestPickTypeColor(setup), REQUEST_TYPE_COLOR);
	}

	public static void requestPickTypeColor(Fragment fragment, Setup setup)
	{
		fragment.startActivityForResult(requestPickTypeColor(setup), REQUEST_TYPE_COLOR);
	}

	/**
	 * Parcelable so it can travel in Intents and argument Bundles; it is written as its ordinal,
	 * so reordering the constants changes what existing parcels decode to.
	 */
	public enum Mode implements Parcelable
	{
		COLOR,
		BUILD;

		public static final String KEY = Mode.class.getSimpleName();
		public static final Parcelable.Creator<Mode> CREATOR = new Parcelable.Creator<Mode>()
		{
			@Override
			public Mode createFromParcel(Parcel source)
			{
				// Reads back the ordinal that writeToParcel wrote; an out-of-range value throws
				// ArrayIndexOutOfBoundsException.
				return Mode.values()[source.readInt()];
			}

			@Override
			public Mode[] newArray(int size)
			{
				return new Mode[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(ordinal());
		}

		/**
		 * Maps a mode to the page layout inflated once per quality; null gives -1, which is not a
		 * layout id.
		 */
		public static int getResId(Mode mode)
		{
			int _ResId = -1;

			if (mode != null)
			{
				switch (mode)
				{
					case COLOR:
						_ResId = R.layout.part_info_color;
						break;
					case BUILD:
						_ResId = R.layout.part_info_build;
						break;
				}
			}

			return _ResId;
		}
	}

	/**
	 * Shows the description of one type and color pair in an alert dialog; the title and body text
	 * are filled in after the views are inflated.
	 */
	public static class PartInfoDialog extends BaseDialogFragment
	{
		public static final String KEY = PartInfoDialog.class.getSimpleName();

		private Part.Type mType = null;
		private Part.Color mColor = null;

		private View mTitle = null;
		private View mView = null;

		/**
		 * Both values go into the arguments so they survive re-creation of the dialog fragment.
		 */
		public static PartInfoDialog newInstance(Part.Type type, Part.Color color)
		{
			PartInfoDialog _PartInfoDialog = new PartInfoDialog();

			Bundle _Args = new Bundle();
			_Args.putParcelable(Part.Type.KEY, type);
			_Args.putParcelable(Part.Color.KEY, color);

			_PartInfoDialog.setArguments(_Args);

			return _PartInfoDialog;
		}

		/**
		 * Falls back to the host activity's Intent when the arguments hold no type.
		 */
		public Part.Type getType()
		{
			Part.Type _Type = null;

			Bundle _Args = getArguments();
			if (_Args != null)
				_Type = _Args.getParcelable(Part.Type.KEY);

			if (_Type == null)
				_Type = getSherlockActivity().getIntent().getParcelableExtra(Part.Type.KEY);

			return _Type;
		}

		/**
		 * Same fallback as getType; the Intents built by requestPickTypeColor carry no Part.Color
		 * extra.
		 */
		public Part.Color getColor()
		{
			Part.Color _Color = null;

			Bundle _Args = getArguments();
			if (_Args != null)
				_Color = _Args.getParcelable(Part.Color.KEY);

			if (_Color == null)
				_Color = getSherlockActivity().getIntent().getParcelableExtra(Part.Color.KEY);

			return _Color;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Both values are required; onActivityCreated uses them without further checks.
			mType = getType();
			if (mType == null)
				throw new IllegalArgumentException("The Fragment requires valid Part.Type as an argument.");

			mColor = getColor();
			if (mColor == null)
				throw new IllegalArgumentException("The Fragment requires valid Part.Color as an argument.");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			LayoutInflater _LayoutInflater = LayoutInflater.from(getSherlockActivity());

			// Views are kept in fields because their text is set later in onActivityCreated, which
			// runs after onCreateDialog.
			mTitle = _LayoutInflater.inflate(R.layout.alert_dialog_title, null);
			mView = _LayoutInflater.inflate(R.layout.alert_dialog_type_color_info, null);
			registerNeutralButton(mView, R.id.buttonAlertDialogClose);

			return new AlertDialog.Builder(_LayoutInflater.getContext()).setCustomTitle(mTitle).setView(mView).create();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			Resources _Resources = getResources();

			// The title is HTML with two colored spans, the type name then the color title, joined
			// by ' :: '; the main color goes in as the integer getColor returns.
			TextView _TextViewTitle = (TextView)mTitle.findViewById(R.id.textViewAlertDialogTitle);
			StringBuilder _StringBuilder = new StringBuilder();
			_StringBuilder.append("<font color=\"").append(_Resources.getColor(R.color.main)).append("\">");
			_StringBuilder.append(Part.getType(_Resources, mType));
			_StringBuilder.append("</font>");
			_StringBuilder.append(" :: ");
			_StringBuilder.append("<font color=\"").append(Part.getColor(_Resources, mColor)).append("\">");
			_StringBuilder.append(Part.getColorTitle(_Resources, mColor));
			_StringBuilder.append("</font>");
			_TextViewTitle.setText(Html.fromHtml(_StringBuilder.toString()));
			// Setting a TextView selected is what lets marquee ellipsizing scroll.
			_TextViewTitle.setSelected(true);

			TextView _TextViewContent = (TextView)mView.findViewById(R.id.textViewTypeColorInfo);
			// The body is markup from Part.getTypeColorInfo for this color and type.
			_TextViewContent.setText(Html.fromHtml(Part.getTypeColorInfo(_Resources, mColor, mType)));
		}

		@Override
		public void onDestroyView()
		{
			super.onDestroyView();

			// Drops the inflated views so the fragment does not hold the destroyed dialog's view
			// tree.
			mTitle = null;
			mView = null;
		}

		@Override
		public void onDestroy()
		{
			mType = null;
			mColor = null;

			super.onDestroy();
		}
	}

	/**
	 * One tab: a ViewPager with one page per part quality, each page holding one ImageView per
	 * part; the Parts live in mListQualityPart, whose outer index matches the page index.
	 */
	public static class PartInfoSeries extends BaseFragment implements View.OnLongClickListener, ViewPager.OnPageChangeListener
	{
		private static final String LOG_TAG = PartInfoSeries.class.getSimpleName();

		private Part.Series mSeries = null;
		private Mode mMode = null;
		private Part.Type mType = null;

		private PrefsAdapter mPrefsAdapter = null;
		private ConfigAdapter mConfigAdapter = null;

		/**
		 * Page titles, one per Part.Quality in getAll order; its size sets the page count.
		 */
		private List<String> mListTitle = null;
		/**
		 * Inflated pages, parallel to mListTitle and rebuilt on each onCreateView.
		 */
		private List<View> mListQuality = null;

		private TitlePagerAdapter mAdapter = null;
		private ViewPager mView = null;

		private TitlePageIndicator mTitlePageIndicator = null;

		/**
		 * Parts per page, parallel to mListQuality; initData fills it and releasePartData empties
		 * it.
		 */
		private List<List<Part>> mListQualityPart = null;

		public static PartInfoSeries newInstance(Part.Series series)
		{
			return newInstance(series, null, null);
		}

		public static PartInfoSeries newInstance(Part.Series series, Part.Type type)
		{
			return newInstance(series, type, null);
		}

		public static PartInfoSeries newInstance(Part.Series series, Setup setup)
		{
			return newInstance(series, null, setup);
		}

		/**
		 * A non-null type selects COLOR mode, otherwise BUILD; the setup is stored even when null,
		 * which leaves the tab on the shared sSetup.
		 */
		public static PartInfoSeries newInstance(Part.Series series, Part.Type type, Setup setup)
		{
			PartInfoSeries _PartInfoSeries = new PartInfoSeries();

			Bundle _Args = new Bundle();
			_Args.putParcelable(Part.Series.KEY, series);

			if (type != null)
			{
				_Args.putParcelable(PartInfo.Mode.KEY, Mode.COLOR);
				_Args.putParcelable(Part.Type.KEY, type);
			}
			else
			{
				_Args.putParcelable(PartInfo.Mode.KEY, Mode.BUILD);
			}

			_Args.putParcelable(Setup.KEY, setup);

			_PartInfoSeries.setArguments(_Args);

			return _PartInfoSeries;
		}

		/**
		 * Unlike getMode and getType there is no Intent fallback, so a tab without a series
		 * argument fails in onCreate.
		 */
		public Part.Series getSeries()
		{
			Part.Series _Series = null;

			Bundle _Args = getArguments();
			if (_Args != null)
				_Series = _Args.getParcelable(Part.Series.KEY);

			return _Series;
		}

		public Mode getMode()
		{
			Mode _Mode = null;

			Bundle _Args = getArguments();
			if (_Args != null)
				_Mode = _Args.getParcelable(PartInfo.Mode.KEY);

			if (_Mode == null)
				_Mode = getSherlockActivity().getIntent().getParcelableExtra(PartInfo.Mode.KEY);

			return _Mode;
		}

		public Part.Type getType()
		{
			Part.Type _Type = null;

			Bundle _Args = getArguments();
			if (_Args != null)
				_Type = _Args.getParcelable(Part.Type.KEY);

			if (_Type == null)
				_Type = getSherlockActivity().getIntent().getParcelableExtra(Part.Type.KEY);

			return _Type;
		}

		/**
		 * Accepts only REQUEST_TYPE_COLOR and turns any other value into REQUEST_INVALID. For
		 * example, arguments without the key give -1, then an Intent from requestPickTypeColor
		 * gives 20, which is returned.
		 */
		public int getRequestCode()
		{
			int _RequestCode = REQUEST_INVALID;

			Bundle _Args = getArguments();
			if (_Args != null)
				_RequestCode = _Args.getInt(PartInfo.KEY_REQUEST_CODE, REQUEST_INVALID);

			if (_RequestCode != REQUEST_TYPE_COLOR)
				_RequestCode = getSherlockActivity().getIntent().getIntExtra(PartInfo.KEY_REQUEST_CODE, REQUEST_INVALID);

			if (_RequestCode != REQUEST_TYPE_COLOR)
				_RequestCode = REQUEST_INVALID;

			return _RequestCode;
		}

		/**
		 * No Intent fallback; the activity's Setup reaches its tabs through sSetup instead.
		 */
		public Setup getSetup()
		{
			Setup _Setup = null;

			Bundle _Args = getArguments();
			if (_Args != null)
				_Setup = _Args.getParcelable(Setup.KEY);

			return _Setup;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			mSeries = getSeries();
			if (mSeries == null)
				throw new IllegalArgumentException("The Fragment requires valid Part.Series as an argument.");

			// A missing mode is logged and treated as COLOR, which then demands a type.
			mMode = getMode();
			if (mMode == null)
			{
				Log.e(LOG_TAG, "The Fragment requires valid Mode as an argument.");

				mMode = Mode.COLOR;
			}

			if (mMode == Mode.COLOR)
			{
				mType = getType();
				if (mType == null)
					throw new IllegalArgumentException("The Fragment requires valid Part.Type as an argument.");
			}

			Resources _Resources = getResources();

			// One title per quality, in the same order that initData and onPause use for page
			// indexes.
			mListTitle = new ArrayList<String>();
			for (Part.Quality partQuality : Part.Quality.getAll())
				mListTitle.add(Part.getQuality(_Resources, partQuality));

			mListQuality = new ArrayList<View>();
			mListQualityPart = new ArrayList<List<Part>>();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Cleared first because onCreateView can run again on the same instance after
			// onDestroyView, while the list still holds the old pages.
			mListQuality.clear();

			for (int i = 0; i < mListTitle.size(); i++)
				mListQuality.add(inflater.inflate(PartInfo.Mode.getResId(mMode), null));

			return inflater.inflate(R.layout.title_page_indicator_part, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			// The adapter pairs each title with the page at the same index.
			mAdapter = new TitlePagerAdapter(mListTitle, mListQuality);

			mView = (ViewPager)view.findViewById(R.id.viewPagerContent);
			mView.setAdapter(mAdapter);

			mTitlePageIndicator = (TitlePageIndicator)view.findViewById(R.id.titlePageIndicator);
			mTitlePageIndicator.setViewPager(mView);
			// The listener goes on the indicator, since setViewPager makes the indicator the
			// pager's listener and it forwards page changes.
			mTitlePageIndicator.setOnPageChangeListener(this);
			mTitlePageIndicator.setTypeface(NFSWorldPerfParts.getTypefaceMain());
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			// Locked on the class because sSetup is static and shared by all tabs. A null sSetup
			// may stay null only on a COLOR pick launch: COLOR with request code 20 skips the
			// throw, while COLOR without it, or any BUILD tab, throws.
			synchronized (PartInfoSeries.class)
			{
				if (sSetup == null)
				{
					sSetup = getSetup();

					if (sSetup == null && (mMode == Mode.COLOR && getRequestCode() != REQUEST_TYPE_COLOR || mMode == Mode.BUILD))
						throw new IllegalArgumentException("The Fragment requires valid Setup as an argument.");
				}
			}

			// doInit needs the Setup settled above, since BUILD parts and COLOR highlighting read
			// sSetup.
			doInit();
		}

		@Override
		public void onResume()
		{
			super.onResume();

			// Runs after onViewCreated, so mView and mTitlePageIndicator exist.
			useConfigValues();
		}

		@Override
		public void onPause()
		{
			super.onPause();

			// Saves the visible page as the quality; the page index maps through Part.Quality.get,
			// as in initData.
			mConfigAdapter.setQuality(Part.Quality.get(mView.getCurrentItem()));
			mConfigAdapter.setValues();
		}

		@Override
		public void onDestroyView()
		{
			super.onDestroyView();

			mAdapter = null;
			mView = null;

			mTitlePageIndicator = null;

			// Frees the bitmaps together with the views that showed them.
			releasePartData();
		}

		@Override
		public void onDestroy()
		{
			mSeries = null;
			mMode = null;
			mType = null;

			mPrefsAdapter = null;
			mConfigAdapter = null;

			mListTitle = null;
			mListQuality = null;

			mListQualityPart = null;

			super.onDestroy();
		}

		private void doInit()
		{
			// The preferences are loaded before initData reads the part locale from them.
			mPrefsAdapter = PrefsAdapter.getInstance().getValues();
			mConfigAdapter = ConfigAdapter.getInstance();

			initData();
			setContentViewUI();
		}

		private void initData()
		{
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "initData() called");

			// Empties anything left from an earlier pass before the lists are rebuilt.
			if (!mListQualityPart.isEmpty())
				mListQualityPart.clear();

			Resources _Resources = getResources();

			for (View view : mListQuality)
			{
				List<Part> _ListPart = new ArrayList<Part>();

				// The page's position gives its quality; for example the first page becomes
				// Part.Quality.get(0).
				Part.Quality _Quality = Part.Quality.get(mListQuality.indexOf(view));

				// COLOR builds one part per color, all of type mType; BUILD builds one part per
				// type, colored by sSetup.
				switch (mMode)
				{
					case COLOR:
						for (Part.Color partColor : Part.Color.getAll())
							_ListPart.add(createPartColor(view, _Resources, partColor, _Quality));
						break;
					case BUILD:
						for (Part.Type partType : Part.Type.getAll())
							_ListPart.add(createPartBuild(view, _Resources, partType, _Quality));
						break;
				}

				mListQualityPart.add(_ListPart);
			}
		}

		/**
		 * The ImageView is found by color in this page; the icon is loaded for the preferred
		 * locale, this tab's series and the page's quality.
		 */
		private Part createPartColor(View view, Resources res, Part.Color color, Part.Quality quality)
		{
			return new Part(color, mType, quality, findImageViewByColor(color, view),
				Part.loadImage(res, mPrefsAdapter.getPartLocale(), color, mType, mSeries, quality));
		}

		private Part createPartBuild(View view, Resources res, Part.Type type, Part.Quality quality)
		{
			// The setup may hold no color for a type. releasePartData() and setImageViewPartInfo()
			// allow for a null color in BUILD mode, which has no image to load.
			Part.Color _Color = sSetup.getPartColor(type);

			return new Part(_Color, type, quality, findImageViewByType(type, view), (_Color == null) ? null :
				Part.loadImage(res, mPrefsAdapter.getPartLocale(), _Color, type, mSeries, quality));
		}

		/**
		 * Each part's view is set up once and then dropped from the Part, so later passes hold
		 * only the bitmaps.
		 */
		private void setContentViewUI()
		{
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "setContentViewUI() called");

			for (List<Part> quality : mListQualityPart)
			{
				for (Part part : quality)
				{
					setImageViewPartInfo(part);
					part.setImageView(null);
				}
			}
		}

		/**
		 * Every part gets a long-press listener, but the fragment becomes the click listener only
		 * on pick launches.
		 */
		private void setImageViewPartInfo(Part part)
		{
			ImageView _ImageView = part.getImageView();
			_ImageView.setOnLongClickListener(this);

			switch (mMode)
			{
				case COLOR:
					// In a plain COLOR view nothing is clickable, and only the part whose color
					// equals the setup's color for mType gets the target background; -1 means
					// there is no drawable for that color.
					if (getRequestCode() == REQUEST_TYPE_COLOR)
					{
						_ImageView.setOnClickListener(this);
					}
					else
					{
						Part.Color _Color = part.getColor();
						Part.Color _TargetColor = sSetup.getPartColor(mType);

						if (_Color == _TargetColor)
						{
							int _TargetResId = Part.getTargetDrawableResId(_TargetColor);
							if (_TargetResId != -1)
								_ImageView.setBackgroundResource(_TargetResId);
						}
					}
					break;
				// BUILD backgrounds show each part's setup color; when getDrawableResId gives -1,
				// the part is logged and gets the black button drawable.
				case BUILD:
					if (getRequestCode() == REQUEST_TYPE_COLOR)
						_ImageView.setOnClickListener(this);

					int _ColorResId = Part.getDrawableResId(part.getColor());
					if (_ColorResId != -1)
					{
						_ImageView.setBackgroundResource(_ColorResId);
					}
					else
					{
						Log.e(LOG_TAG, "No Part Color defined for: " + Part.getType(getResources(), part.getType()));

						_ImageView.setBackgroundResource(R.drawable.button_main_black);
					}
					break;
			}

			// The icon is null for BUILD parts without a color, so those views keep the image from
			// their layout.
			Bitmap _TypeIcon = part.getTypeIcon();
			if (_TypeIcon != null)
				_ImageView.setImageBitmap(_TypeIcon);
		}

		private void releasePartData()
		{
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "releasePartData() called");

			if (!mListQualityPart.isEmpty())
			{
				for (List<Part> quality : mListQualityPart)
				{
					for (Part part : quality)
					{
						part.setImageView(null);

						// A bitmap is recycled only where one was loaded: COLOR parts always carry
						// mType, and BUILD parts have an icon only when their color is non-null.
						if ((mMode == Mode.COLOR && part.getType() != null)
							|| (mMode == Mode.BUILD && part.getColor() != null))
							part.getTypeIcon().recycle();

						part.setTypeIcon(null);
					}

					// Each inner list is emptied before the outer one, so no list still refers to
					// the released parts.
					quality.clear();
				}

				mListQualityPart.clear();
			}
		}

		private void useConfigValues()
		{
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");

			mPrefsAdapter.getValues();
			mConfigAdapter.getValues();

			// A preferred quality wins, and null falls back to the last saved config quality;
			// getId is used as the page index, so it must match the index that Part.Quality.get
			// takes.
			Part.Quality _Quality = mPrefsAdapter.getQuality(getResources());
			if (_Quality == null)
				_Quality = mConfigAdapter.getQuality();

			mView.setCurrentItem(_Quality.getId(), true);
			mTitlePageIndicator.setCurrentItem(_Quality.getId());
		}

		/**
		 * Returns null for a null or unlisted color.
		 */
		private ImageView findImageViewByColor(Part.Color color, View view)
		{
			if (color != null)
			{
				switch (color)
				{
					case YELLOW:
						return (ImageView)view.findViewById(R.id.imageViewPartYellow);
					case BLUE:
						return (ImageView)view.findViewById(R.id.imageViewPartBlue);
					case RED:
						return (ImageView)view.findViewById(R.id.imageViewPartRed);
					case GREEN:
						return (ImageView)view.findViewById(R.id.imageViewPartGreen);
				}
			}

			return null;
		}

		private ImageView findImageViewByType(Part.Type type, View view)
		{
			if (type != null)
			{
				switch (type)
				{
					case ENGINE:
						return (ImageView)view.findViewById(R.id.imageViewPartEngine);
					case FORCED_INDUCTION:
						return (ImageView)view.findViewById(R.id.imageViewPartForcedInduction);
					case TRANSMISSION:
						return (ImageView)view.findViewById(R.id.imageViewPartTransmission);
					case SUSPENSION:
						return (ImageView)view.findViewById(R.id.imageViewPartSuspension);
					case BRAKES:
						return (ImageView)view.findViewById(R.id.imageViewPartBrakes);
					case TIRES:
						return (ImageView)view.findViewById(R.id.imageViewPartTires);
				}
			}

			return null;
		}

		/**
		 * Reverse of findImageViewByColor; any other view id gives null, which returnTypeColor
		 * reports as RESULT_CANCELED.
		 */
		private Part.Color findColorByView(View view)
		{
			Part.Color _Color = null;

			switch (view.getId())
			{
				case R.id.imageViewPartYellow:
					_Color = Part.Color.YELLOW;
					break;
				case R.id.imageViewPartBlue:
					_Color = Part.Color.BLUE;
					break;
				case R.id.imageViewPartRed:
					_Color = Part.Color.RED;
					break;
				case R.id.imageViewPartGreen:
					_Color = Part.Color.GREEN;
					break;
			}

			return _Color;
		}

		/**
		 * Reverse of findImageViewByType; any other view id gives null.
		 */
		private Part.Type findTypeByView(View view)
		{
			Part.Type _Type = null;

			switch (view.getId())
			{
				case R.id.imageViewPartEngine:
					_Type = Part.Type.ENGINE;
					break;
				case R.id.imageViewPartForcedInduction:
					_Type = Part.Type.FORCED_INDUCTION;
					break;
				case R.id.imageViewPartTransmission:
					_Type = Part.Type.TRANSMISSION;
					break;
				case R.id.imageViewPartSuspension:
					_Type = Part.Type.SUSPENSION;
					break;
				case R.id.imageViewPartBrakes:
					_Type = Part.Type.BRAKES;
					break;
				case R.id.imageViewPartTires:
					_Type = Part.Type.TIRES;
					break;
			}

			return _Type;
		}

		/**
		 * The result is RESULT_OK only when both values are non-null, but the extras are attached
		 * either way, so the caller checks the result code before reading them.
		 */
		private void returnTypeColor(Part.Type type, Part.Color color)
		{
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "returnTypeColor(...) called");

			getSherlockActivity().setResult((type == null || color == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtra(Part.Type.KEY, (Parcelable)type).putExtra(Part.Color.KEY, (Parcelable)color));
		}

		@Override
		public void onClickAction(View view)
		{
			// Clicks act only on pick launches, and the result is set before finish so that it
			// reaches the caller.
			if (getRequestCode() == REQUEST_TYPE_COLOR)
			{
				setIsPendingAction(true);

				Part.Type _Type;

				switch (mMode)
				{
					case COLOR:
						returnTypeColor(mType, findColorByView(view));
						break;
					case BUILD:
						_Type = findTypeByView(view);
						// BUILD returns the tapped type with the color the setup holds for it; a
						// type with no color comes back as RESULT_CANCELED.
						returnTypeColor(_Type, sSetup.getPartColor(_Type));
						break;
				}

				getSherlockActivity().finish();
			}
		}

		@Override
		public boolean onLongClick(View view)
		{
			PartInfoDialog _PartInfoDialog = null;

			Part.Type _Type;

			switch (mMode)
			{
				case COLOR:
					// COLOR pairs the fixed type with the long-pressed color.
					_PartInfoDialog = PartInfoDialog.newInstance(mType, findColorByView(view));
					break;
				case BUILD:
					_Type = findTypeByView(view);
					// PartInfoDialog.onCreate() throws if the type or color ends up null, so a type
					// without a color in the setup shows no dialog.
					if (sSetup.getPartColor(_Type) == null)
						return true;
					_PartInfoDialog = PartInfoDialog.newInstance(_Type, sSetup.getPartColor(_Type));
					break;
			}

			_PartInfoDialog.show(getFragmentManager(), PartInfoDialog.KEY);

			// Returning true consumes the long press, so no click follows it.
			return true;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			// The indicator's selected-title color follows the quality of the newly selected page.
			mTitlePageIndicator.setSelectedColor(Part.getQualityColor(getResources(), Part.Quality.get(position)));
		}
	}
}
