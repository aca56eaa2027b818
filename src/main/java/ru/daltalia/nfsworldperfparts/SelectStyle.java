/*
 * Lists every car with the same make and model as the Car passed in the intent, one row per
 * class-and-style label, and checks that car's row. The list is read from the database once and
 * kept in saved state, so a recreated activity reuses it without a query. A row click writes the
 * chosen car's ids into ConfigAdapter, saves them and finishes.
 */
package ru.daltalia.nfsworldperfparts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.daltalia.adapter.BaseArrayAdapter;
import ru.daltalia.app.BaseListActivity;
import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.model.Car;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;

public class SelectStyle extends BaseListActivity {
	
	private static final String LOG_TAG = SelectStyle.class.getSimpleName();
	
	private Car mCar = null;
	private ConfigAdapter mConfigAdapter = null;
	private BaseArrayAdapter<String> mAdapter = null;
	private ListView mView = null;
	
	private List<Car> mListCar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored list skips the database; otherwise an empty list tells initData to query.
		if (savedInstanceState != null) mListCar = savedInstanceState.getParcelableArrayList(Car.KEY);
		else mListCar = new ArrayList<Car>();
		doInit();
	}
	@Override
	protected void onResume() {
		super.onResume();
		useConfigValues();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(Car.KEY, (ArrayList<Car>)mListCar);
	}
	@Override
	protected void onDestroy() {
		mCar = null;
		mConfigAdapter = null;
		mAdapter = null;
		mView = null;
		mListCar = null;
		super.onDestroy();
	}
	private void doInit() {
		mConfigAdapter = ConfigAdapter.getInstance().getValues();
		mCar = getIntent().getParcelableExtra(Car.KEY);
		setContentView(R.layout.select_style);
		mAdapter = new BaseArrayAdapter<String>(this, R.layout.list_item_single_choice_activated);
		mView = getListView();
		mView.setEmptyView(findViewById(R.id.textViewEmpty));
		mView.setAdapter(mAdapter);
		mView.setTextFilterEnabled(true);
		mView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		initData();
	}
	private void initData() {
		mAdapter.clear();
		// The query runs only on an empty list; if it returns nothing, the list stays empty and
		// the empty view shows.
		if (mListCar.isEmpty()) {
			DataBaseAdapter.open();
			List<Car> list = DataBaseAdapter.CarTable.getList(mCar.getMake(), mCar.getModel());
			DataBaseAdapter.close();
			if (list != null) mListCar.addAll(list);
		}
		for (Car car : mListCar) {
			mAdapter.add(car.getClassAndStyle());
		}
		mAdapter.notifyDataSetChanged();
	}
	private void useConfigValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");
		mConfigAdapter.getValues();
		mView.setItemChecked(getItemPosition(), true);
	}
	private int getItemPosition() {
		for (int i = 0; i < mListCar.size(); i++){
			// Matches by id; with no match it returns INVALID_POSITION, and that value goes on to
			// setItemChecked.
			if (mListCar.get(i).getId() == mCar.getId()) return i;
		}
		return ListView.INVALID_POSITION;
	}
	@Override
	public void onListItemClickAction(ListView parent, View v, int position, long id) {
		setIsPendingAction(true);
		parent.setItemChecked(position, true);
		// The rows may be narrowed by the text filter, so the clicked row's text is matched back
		// to its car in mListCar.
		Car car = null;
		for (Car item : mListCar) {
			// The loop does not stop at a match, so if two cars share a label the last one wins.
			if (item.getClassAndStyle().equals(mAdapter.getItem(position))) car = item;
		}
		mConfigAdapter.setCarId(car.getId());
		mConfigAdapter.setSetupId(car.getSetupId(car.getIsRemote()));
		mConfigAdapter.setIsRemote(car.getIsRemote());
		mConfigAdapter.setValues();		
		finish();
	}
}
