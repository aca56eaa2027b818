/*
 * Keeps ActionBar navigation tabs and a ViewPager in step. Each addTab call creates an ActionBar
 * tab tagged with the page tag and a matching page. Choosing a tab moves the pager to the selected
 * navigation index, and swiping to a page selects the tab at that position. Tab index and page
 * index match because the base class's addTab creates the tab and then adds the page, once per
 * page.
 */
package ru.daltalia.adapter;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class TabPagerAdapter extends BaseTabPagerAdapter implements ActionBar.TabListener
{
	// главная активность
	private SherlockFragmentActivity mActivity = null;
	// ссылка используемый ViewPager
	private ViewPager mViewPager = null;
	
	/**
	 * Создаёт новый объект адаптера, связывающий вкладки ActionBar'а и ViewPager.
	 * @param activity главная активность
	 * @param viewPager связываемый ViewPager
	 */
	public TabPagerAdapter(SherlockFragmentActivity activity, ViewPager viewPager)
	{
		super(activity, viewPager);
		
		mActivity = activity;
		mViewPager = viewPager;
	}
	
	@Override
	public void createTab(String tag, String label)
	{
		// The page tag is kept as the tab's tag, so getCurrentTabTag and setCurrentTabByTag can
		// later find the tab through toString.
		ActionBar.Tab tab = mActivity.getSupportActionBar().newTab().setTag(tag);
		
		if (getCustomIndicator())
	    {
			tab.setCustomView(createTabIndicator(label));
	    }
	    else
	    {
	    	tab.setText(label);
	    }
		
        tab.setTabListener(this);
        mActivity.getSupportActionBar().addTab(tab);
	}
	
	@Override
	public String getCurrentTabTag()
	{
		return mActivity.getSupportActionBar().getSelectedTab().getTag().toString();
	}
	
	@Override
	public void setCurrentTabByTag(String tag)
	{
		final ActionBar actionBar = mActivity.getSupportActionBar();
		
		// Scans tabs in order and selects the first one whose tag matches; an unknown tag leaves
		// the selection unchanged.
		for (int i = 0; i < actionBar.getNavigationItemCount(); i++)
		{
			if (actionBar.getTabAt(i).getTag().toString().equals(tag))
			{
				actionBar.setSelectedNavigationItem(i);
				break;
			}
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Uses the selected navigation index rather than the tab argument, so tab position must
		// equal page position.
		mViewPager.setCurrentItem(mActivity.getSupportActionBar().getSelectedNavigationIndex());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int position)
	{
		// Selecting the tab calls onTabSelected, which sets the pager to the position it already
		// shows.
		mActivity.getSupportActionBar().setSelectedNavigationItem(position);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
}
