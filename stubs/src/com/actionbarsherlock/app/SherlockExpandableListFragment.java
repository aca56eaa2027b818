// Stands in for an ActionBarSherlock expandable-list fragment, which ActionBarSherlock 4.4.0 does not ship.
package com.actionbarsherlock.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson.OnCreateOptionsMenuListener;
import android.support.v4.app.Watson.OnOptionsItemSelectedListener;
import android.support.v4.app.Watson.OnPrepareOptionsMenuListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * A support Fragment that shows an ExpandableListView with the id android.R.id.list. A subclass
 * may inflate its own layout in onCreateView(); that layout must hold such a list, or be one. The
 * fragment registers itself as the list's child-click, group-expand and group-collapse listener
 * when its view is created. Menus reach it through the same listener interfaces that
 * SherlockFragmentActivity dispatches to SherlockFragment and SherlockListFragment.
 */
public class SherlockExpandableListFragment extends Fragment implements
		OnCreateOptionsMenuListener, OnPrepareOptionsMenuListener, OnOptionsItemSelectedListener,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener {

	private SherlockFragmentActivity mActivity = null;

	private ExpandableListView mList = null;

	public SherlockExpandableListFragment() {
		super();
	}

	/**
	 * @return the host activity, or null while the fragment is not attached
	 */
	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;

		super.onDetach();
	}

	/**
	 * Default content: a bare ExpandableListView with the id android.R.id.list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExpandableListView list = new ExpandableListView(inflater.getContext());
		list.setId(android.R.id.list);
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ensureList(view);
	}

	@Override
	public void onDestroyView() {
		if (mList != null) {
			mList.setOnChildClickListener(null);
			mList.setOnGroupExpandListener(null);
			mList.setOnGroupCollapseListener(null);
			mList = null;
		}

		super.onDestroyView();
	}

	/**
	 * @return the fragment's ExpandableListView
	 * @throws IllegalStateException if the content view is not created yet or holds no
	 *      ExpandableListView with the id android.R.id.list
	 */
	public ExpandableListView getExpandableListView() {
		ensureList(getView());
		return mList;
	}

	private void ensureList(View root) {
		if (mList != null) {
			return;
		}
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}

		View list = (root instanceof ExpandableListView) ? root : root.findViewById(android.R.id.list);
		if (!(list instanceof ExpandableListView)) {
			throw new IllegalStateException("Content has view with id attribute 'android.R.id.list' that is not an ExpandableListView class");
		}

		mList = (ExpandableListView) list;
		mList.setOnChildClickListener(this);
		mList.setOnGroupExpandListener(this);
		mList.setOnGroupCollapseListener(this);
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}

	/**
	 * Called by SherlockFragmentActivity when the fragment has an options menu (setHasOptionsMenu).
	 * Adds nothing by default.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Nothing to add here; subclasses inflate their items.
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	/**
	 * Called before the options menu is shown. Changes nothing by default.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Nothing to change here; subclasses update their items.
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	/**
	 * @return false: the item is not handled here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * @return false: the click is not handled here, so the list applies its default behaviour
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		return false;
	}

	/**
	 * Called after a group has been expanded. Does nothing by default.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		// The list has already expanded the group; subclasses react here.
	}

	/**
	 * Called after a group has been collapsed. Does nothing by default.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		// The list has already collapsed the group; subclasses react here.
	}
}
