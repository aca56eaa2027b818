/*
 * Lets the user pick a car, grouped either by class (action-bar tabs) or by make (a TabHost with a
 * scrolling header), chosen by the Mode passed in the launching intent. The activity reads the
 * classes or makes from the database and adds one SelectModel page for each, whose arguments carry
 * the mode and that class or make. Each page lists the other dimension as groups, with model names
 * as children and a style count per model. A child click resolves a Car, stores its ids in the
 * ConfigAdapter and finishes the activity. The car passed in the intent sits in a static field so
 * the nested pages can preselect its tab, group and model.
 */
package ru.daltalia.nfsworldperfparts;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import ru.daltalia.adapter.BaseTabPagerAdapter;
import ru.daltalia.adapter.TabHostPagerAdapter;
import ru.daltalia.adapter.TabPagerAdapter;
import ru.daltalia.app.BaseExpandableListFragment;
import ru.daltalia.app.BaseFragmentActivity;
import ru.daltalia.nfsworldperfparts.adapter.CarAdapter;
import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.model.Car;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;

/**
 * Needs a Mode extra in the intent; the Car extra may be absent and is only used to preselect a
 * tab, group and model.
 */
public class SelectCar extends BaseFragmentActivity {
	
	private static final String LOG_TAG = SelectCar.class.getSimpleName();
	
	/**
	 * Minimum width of each make tab, converted to pixels by screen density; at density 2.0 it
	 * becomes 256 px.
	 */
	private final static float DESIRED_WIDTH_DP = 128.0f;
	private static final String KEY_TAB_TAG = "TabTag";
	
	/**
	 * Parcelable so it can travel as an intent extra and a fragment argument; it is written as its
	 * ordinal, so reordering the constants changes what a stored parcel reads back as.
	 */
	public static enum Mode implements Parcelable {
		CLASS,
		MAKE;
		
		public static final String KEY = Mode.class.getSimpleName();
		
		public static final Parcelable.Creator<Mode> CREATOR = new Parcelable.Creator<Mode>() {
			@Override
			public Mode createFromParcel(Parcel source) {
				// Reads back the ordinal written by writeToParcel; an out-of-range value throws
				// ArrayIndexOutOfBoundsException.
				return Mode.values()[source.readInt()];
			}
			@Override
			public Mode[] newArray(int size) {
				return new Mode[size];
			}
		};
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}
	}
	
	private Mode mMode = null;
	private ConfigAdapter mConfigAdapter = null;
	/**
	 * Static so the nested SelectModel pages can read the preselected car; each onCreate
	 * overwrites it and onDestroy clears it.
	 */
	private static Car sCar = null;
	private ViewPager mViewPager = null;
	private BaseTabPagerAdapter mTabAdapter = null;
	
	/**
	 * Tag of the tab to show on resume; null means fall back to the tab of sCar.
	 */
	private String mTabTag = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		mMode = intent.getParcelableExtra(Mode.KEY);
		// Without a mode neither init path runs and mTabAdapter stays null, so the activity fails
		// here instead.
		if (mMode == null) throw new IllegalArgumentException("The FragmentActivity requires valid Mode as an argument.");
		sCar = intent.getParcelableExtra(Car.KEY);
		doInit();
		// The restored tag is only stored here and applied in onResume, after doInit has built the
		// tabs.
		if (savedInstanceState != null) {
			mTabTag = savedInstanceState.getString(KEY_TAB_TAG);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		useConfigValues();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TAB_TAG, mTabAdapter.getCurrentTabTag());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Keeping the current tab here means useConfigValues restores it on resume instead of
		// jumping back to the car's tab.
		mTabTag = mTabAdapter.getCurrentTabTag();
	}
	@Override
	protected void onDestroy() {
		sCar = null;
		mMode = null;
		mConfigAdapter = null;
		mViewPager = null;
		mTabAdapter = null;
		mTabTag = null;
		super.onDestroy();
	}
	private void doInit() {
		mConfigAdapter = ConfigAdapter.getInstance();
		switch (mMode) {
		case CLASS: initDataClass(); break;
		case MAKE: initDataMake(); break;
		}
	}
	private void initDataClass() {
		// Class mode uses action-bar tabs through TabPagerAdapter; make mode below uses a TabHost
		// through TabHostPagerAdapter.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		setTitle(R.string.select_car_class_name);
		setContentView(R.layout.select_car_class);
		mViewPager = (ViewPager) findViewById(R.id.viewPagerSelectCarClass);
		mTabAdapter = new TabPagerAdapter(this, mViewPager);
		mTabAdapter.setCustomIndicator(R.layout.tab_action_bar_main, R.id.textViewTabTitle);
		// The database is opened just for this query; a null result becomes an empty list, so no
		// tabs are added.
		DataBaseAdapter.open();
		List<Car.Class> listClass = DataBaseAdapter.CarTable.getListClass();
		DataBaseAdapter.close();
		if (listClass == null) listClass = new ArrayList<Car.Class>();
		Resources res = getResources();
		for (Car.Class clazz : listClass) {
			Bundle args = new Bundle();
			args.putParcelable(Mode.KEY, Mode.CLASS);
			args.putParcelable(Car.Class.KEY, clazz);
			// Tag and title come from Car helpers, and useConfigValues builds the same tag from
			// sCar's class to find this tab again.
			mTabAdapter.addTab(
					Car.getClassTabTag(res, clazz),
					Car.getClassTabTitle(res, clazz),
					SelectModel.class, args);
		}
	}
	private void initDataMake() {
		setTitle(R.string.select_car_make_name);
		setContentView(R.layout.select_car_make);
		final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.viewPagerSelectCarMake);
		mTabAdapter = new TabHostPagerAdapter(this, tabHost, mViewPager, R.id.horizontalScrollViewTabsHeader);
		mTabAdapter.setCustomIndicator(R.layout.tab_widget_main, R.id.textViewTabTitle);
		DataBaseAdapter.open();
		List<Car.Make> listMake = DataBaseAdapter.CarTable.getListMake();
		DataBaseAdapter.close();
		if (listMake == null) listMake = new ArrayList<Car.Make>();
		for (Car.Make make : listMake) {
			Bundle args = new Bundle();
			args.putParcelable(Mode.KEY, Mode.MAKE);
			args.putParcelable(Car.Make.KEY, make);
			// The make name is both tag and title, which is why useConfigValues looks the tab up
			// with sCar.getMake().getName().
			mTabAdapter.addTab(make.getName(), make.getName(), SelectModel.class, args);
		}
		final int desiredWidth = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				DESIRED_WIDTH_DP,
				getResources().getDisplayMetrics()));
		// Runs after every tab is added, so each tab view gets the minimum width.
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			tabHost.getTabWidget().getChildTabViewAt(i).setMinimumWidth(desiredWidth);
		}
	}
	private void useConfigValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");
		mConfigAdapter.getValues();
		// Order of choice: the tag kept from onPause or saved state, else the tab of the
		// preselected car, else null is passed on.
		if (mTabTag == null) {
			if (sCar != null) {
				switch (mMode) {
				case CLASS: mTabTag = Car.getClassTabTag(getResources(), sCar.getClazz()); break;
				case MAKE: mTabTag = sCar.getMake().getName(); break;
				}
			}
		}
		mTabAdapter.setCurrentTabByTag(mTabTag);
	}
	/**
	 * One tab page for a single class or make; its groups are makes (class mode) or class labels
	 * (make mode), its children are model names.
	 */
	public static class SelectModel extends BaseExpandableListFragment {
		
		private static final String LOG_TAG = SelectModel.class.getSimpleName();
		
		/**
		 * Builds the same arguments that initDataClass puts into each class tab.
		 */
		public static SelectModel newInstance(Car.Class clazz) {
			SelectModel fragment = new SelectModel();
			Bundle args = new Bundle();
			args.putParcelable(Mode.KEY, Mode.CLASS);
			args.putParcelable(Car.Class.KEY, clazz);
			fragment.setArguments(args);
			return fragment;
		}
		/**
		 * Builds the same arguments that initDataMake puts into each make tab.
		 */
		public static SelectModel newInstance(Car.Make make) {
			SelectModel fragment = new SelectModel();
			Bundle args = new Bundle();
			args.putParcelable(Mode.KEY, Mode.MAKE);
			args.putParcelable(Car.Make.KEY, make);
			fragment.setArguments(args);
			return fragment;
		}
		
		private Mode mMode = null;
		private Car.Class mClass = null;
		private Car.Make mMake = null;
		private ConfigAdapter mConfigAdapter = null;
		private CarAdapter mAdapter = null;
		private ExpandableListView mView = null;
		
		/**
		 * In make mode holds the classes in group order, so a group position maps back to a
		 * Car.Class on click; it stays null in class mode.
		 */
		List<Car.Class> mListClass = null;
		
		/**
		 * Reads the fragment arguments first and falls back to the activity's intent extra.
		 */
		public Mode getMode() {
			Mode mode = null;
			Bundle args = getArguments();
			if (args != null) {
				mode = args.getParcelable(Mode.KEY);
			}
			if (mode == null) {
				mode = getSherlockActivity().getIntent().getParcelableExtra(Mode.KEY);
			}
			return mode;
		}
		public Car.Class getClazz() {
			Bundle args = getArguments();
			return args != null ? (Car.Class) args.getParcelable(Car.Class.KEY) : null;
		}
		public Car.Make getMake() {
			Bundle args = getArguments();
			return args != null ? (Car.Make) args.getParcelable(Car.Make.KEY) : null;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMode = getMode();
			// A missing mode is logged and treated as CLASS, which then still needs a class
			// argument or throws.
			if (mMode == null) {
				Log.e(LOG_TAG, "The Fragment requires valid Mode as an argument.");
				mMode = Mode.CLASS;
			}
			switch (mMode) {
			case CLASS:
				mClass = getClazz();
				if (mClass == null) throw new IllegalArgumentException("The Fragment requires valid Car.Class as an argument.");
				break;
			case MAKE:
				mMake = getMake();
				if (mMake == null) throw new IllegalArgumentException("The Fragment requires valid Car.Make as an argument.");
				break;
			}
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.select_car_model, container, false);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The adapter is created here because onActivityCreated, which runs after this, fills
			// it through initData.
			mAdapter = new CarAdapter(getSherlockActivity());
			mView = getExpandableListView();
			mView.setEmptyView(getView().findViewById(R.id.textViewEmpty));
			mView.setAdapter(mAdapter);
			mView.setTextFilterEnabled(true);
			mView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		}
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// doInit needs mAdapter and mView from onViewCreated; useConfigValues then expands the
			// car's group.
			doInit();
			useConfigValues();
		}
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mAdapter = null;
			mView = null;
		}
		@Override
		public void onDestroy() {
			mMode = null;
			mClass = null;
			mMake = null;
			mConfigAdapter = null;
			if (mListClass != null) mListClass = null;
			super.onDestroy();
		}
		private void doInit() {
			mConfigAdapter = ConfigAdapter.getInstance();
			if (mMode == Mode.MAKE)
				mListClass = new ArrayList<Car.Class>();
			initData();
		}
		/**
		 * Refills the adapter inside one open/close: one query for the groups, one model query per
		 * group and one style-count query per model. The lists are parallel, so index i is one
		 * group and j one model in it; for makes A and B the groups are [A, B], each with its
		 * models and their counts.
		 */
		private void initData() {
			mAdapter.clear();
			DataBaseAdapter.open();
			switch (mMode) {
			case CLASS:
				List<Car.Make> listMakeQuery = DataBaseAdapter.CarTable.getListMake(mClass);
				if (listMakeQuery != null) {
					List<String> listMake = new ArrayList<String>(); 
					List<List<String>> listModel = new ArrayList<List<String>>();
					List<List<Integer>> listStyle = new ArrayList<List<Integer>>();
					for (int i = 0; i < listMakeQuery.size(); i++) {
						Car.Make make = listMakeQuery.get(i);
						listMake.add(make.getName());
						listModel.add(DataBaseAdapter.CarTable.getListModel(mClass, make));
						listStyle.add(new ArrayList<Integer>());
						for (int j = 0; j < listModel.get(i).size(); j++) {
							listStyle.get(i).add(DataBaseAdapter.CarTable.getStyleCount(mClass, make, listModel.get(i).get(j)));				
						}
					}
					mAdapter.addData(listMake, listModel, listStyle);
				}
				break;
			case MAKE:
				// Cleared before refilling so that its positions match the group order built
				// below.
				mListClass.clear();
				List<Car.Class> listClassQuery = DataBaseAdapter.CarTable.getListClass(mMake);
				if (listClassQuery != null) {
					mListClass.addAll(listClassQuery);
					List<String> listClass = new ArrayList<String>();
					List<List<String>> listModel = new ArrayList<List<String>>();
					List<List<Integer>> listStyle = new ArrayList<List<Integer>>();
					Resources res = getResources();
					for (int i = 0; i < listClassQuery.size(); i++) {
						Car.Class clazz = listClassQuery.get(i);
						// The same Car.getClass label is used by getCarGroup, so the car's group
						// can be matched by string.
						listClass.add(Car.getClass(res, clazz));
						listModel.add(DataBaseAdapter.CarTable.getListModel(clazz, mMake));
						listStyle.add(new ArrayList<Integer>());
						for (String model : listModel.get(i)) {
							listStyle.get(i).add(DataBaseAdapter.CarTable.getStyleCount(clazz, mMake, model));				
						}
					}
					mAdapter.addData(listClass, listModel, listStyle);
				}
				break;
			}
			DataBaseAdapter.close();
			mAdapter.notifyDataSetChanged();
		}
		private void useConfigValues() {
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");
			mConfigAdapter.getValues();
			// Expanding the car's group fires onGroupExpand, which then checks the car's model
			// row.
			if (isCarInView()) setGroupChecked(true);
		}
		/**
		 * True when this page's class or make matches the preselected car's.
		 */
		private boolean isCarInView (){
			boolean result = false;
			if (sCar != null) {
				switch (mMode){
				case CLASS: result = (mClass == sCar.getClazz()); break;
				case MAKE: result = mMake.equals(sCar.getMake()); break;
				}
			}
			return result;
		}
		/**
		 * The group label the preselected car would have on this page: its make name in class
		 * mode, its class label in make mode.
		 */
		private String getCarGroup() {
			if (sCar != null) {
				switch (mMode){
				case CLASS: return sCar.getMake().getName();
				case MAKE: return Car.getClass(getResources(), sCar.getClazz());
				}
			}
			return null;
		}
		/**
		 * Returns a car matching the class, make and model; the second loop just returns the first
		 * element, and null comes back when the query returns null or no rows.
		 */
		private Car getCar(Car.Class clazz, Car.Make make, String model) {
			DataBaseAdapter.open();
			List<Car> listCar = DataBaseAdapter.CarTable.getList(clazz, make, model);
			DataBaseAdapter.close();
			if (listCar != null) {
				// Prefer the car with the default style, otherwise take the first one.
				for (Car car : listCar) {
					if (car.getStyle() != null)
						if (car.getStyle().equals(Car.Style.DEFAULT.getName())) return car;
				}
				for (Car car : listCar) {
					return car;
				}
			}
			return null;
		}
		/**
		 * Acts only on the first group whose label equals the car's group. With expand it expands
		 * that group; otherwise it only checks the group row.
		 */
		private void setGroupChecked(boolean expand) {
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				if (!mAdapter.getGroup(i).equals(getCarGroup())) continue;
				if (expand)
					mView.expandGroup(i);
				else mView.setItemChecked(i, true);
				break;
			}			
		}
		/**
		 * Only acts when this group is the car's group, and checks the child whose model name
		 * equals the car's, using the adapter's child id as the list position.
		 */
		private void setChildChecked(int groupPosition) {
			if (mAdapter.getGroup(groupPosition).equals(getCarGroup())) {
				for (int i = 0; i < mAdapter.getChildrenCount(groupPosition); i++) {
					if (mAdapter.getChild(groupPosition, i).equals(sCar.getModel())){
						mView.setItemChecked((int) mAdapter.getChildId(groupPosition, i), true);
						return;
					}
				}
			}
		}
		@Override
		public boolean onChildClickAction(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			setIsPendingAction(true);
			parent.setItemChecked((int) mAdapter.getChildId(groupPosition, childPosition), true);
			Car car = null;
			String model = mAdapter.getChild(groupPosition, childPosition).toString();
			switch (mMode){
			case CLASS:
				// In class mode the group label is a make name, turned back into a Car.Make; in
				// make mode the group position indexes mListClass.
				Car.Make make = Car.Make.get(mAdapter.getGroup(groupPosition).toString());
				car = getCar(mClass, make, model);
				break;
			case MAKE:
				Car.Class clazz = mListClass.get(groupPosition);
				car = getCar(clazz, mMake, model);
				break;
			}
			// Stores the chosen car's id, setup id and remote flag, saves them with setValues and
			// closes the activity.
			mConfigAdapter.setCarId(car.getId());
			mConfigAdapter.setSetupId(car.getSetupId(car.getIsRemote()));
			mConfigAdapter.setIsRemote(car.getIsRemote());
			mConfigAdapter.setValues();		
			getSherlockActivity().finish();
			return true;
		}
		@Override
		public void onGroupExpand(int groupPosition) {
			// Keeps one group open at a time: expanding one collapses the rest and checks the
			// expanded group's row.
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				if (i != groupPosition) mView.collapseGroup(i);
			}
			mView.setItemChecked(groupPosition, true);
			if (isCarInView()) setChildChecked(groupPosition);
		}
		@Override
		public void onGroupCollapse(int groupPosition) {
			// Unchecks the collapsed group; if the page holds the car, the car's group stays
			// checked, being this group or found again by setGroupChecked(false).
			mView.setItemChecked(groupPosition, false);
			if (isCarInView())
				if (mAdapter.getGroup(groupPosition).equals(getCarGroup()))
					mView.setItemChecked(groupPosition, true);
				else setGroupChecked(false);
		}
	}
}
