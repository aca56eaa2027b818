package ru.daltalia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

/**
 * PagerAdapter over ready-made page views. Page i is pages.get(i) and its title, shown by a
 * TitlePageIndicator, is titles.get(i). The lists are used as given, not copied.
 */
public class TitlePagerAdapter extends PagerAdapter
{
	// заголовки страниц
	private List<String> mListTitle = null;
	// представления страниц
	private List<View> mListPage = null;
	
	/**
	 * Создаёт адаптер страниц.
	 * @param titles заголовки страниц
	 * @param pages представления страниц (в том же порядке, что и заголовки)
	 */
	public TitlePagerAdapter(List<String> titles, List<View> pages)
	{
		mListTitle = titles;
		mListPage = pages;
	}
	
	@Override
	public int getCount()
	{
		return (mListPage != null) ? mListPage.size() : 0;
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// A page without a title gets an empty one, so the indicator has something to measure.
		return ((mListTitle != null) && (position >= 0) && (position < mListTitle.size()))
				? mListTitle.get(position) : "";
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View page = mListPage.get(position);
		
		// A page still attached elsewhere (for example to a pager of an earlier view of the same
		// fragment) is detached first, since a view can have only one parent.
		ViewParent parent = page.getParent();
		if (parent != container)
		{
			if (parent instanceof ViewGroup)
			{
				((ViewGroup) parent).removeView(page);
			}
			
			container.addView(page);
		}
		
		return page;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as the key.
		return (view == object);
	}
}
