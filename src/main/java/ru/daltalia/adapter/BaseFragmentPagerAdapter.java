package ru.daltalia.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages keep insertion order, so a page's position is the order of its addPage call. The adapter
 * registers itself as the pager's adapter and page listener; subclasses override the empty
 * listener methods.
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
	// данные, связанные со страницами PagerAdapter'а
	private List<PageInfo> mListPage = null;
	// ссылка на активность
	private SherlockFragmentActivity mActivity = null;
	
	public BaseFragmentPagerAdapter(SherlockFragmentActivity activity, ViewPager viewPager)
	{
		super(activity.getSupportFragmentManager());
		
		mListPage = new ArrayList<PageInfo>();
		
		mActivity = activity;
		
		// добавляю адаптер страниц и метод обратного вызова
		viewPager.setAdapter(this);
		// This replaces any page listener already set on the pager, so subclasses receive
		// onPageSelected only through this class.
		viewPager.setOnPageChangeListener(this);
	}
	
	/**
	 * Добавляет Fragment в адаптер страниц.
	 * @param tag Тег Fragment'а
	 * @param title Заголовок Fragment'а
	 * @param fragment Объект  Fragment'а
	 */
	public void addPage(String tag, CharSequence title, Fragment fragment)
	{
		addPage(new PageInfo(tag, title, fragment));
	}
	
	/**
	 * Добавляет Fragment в адаптер страниц.
	 * @param tag Тег Fragment'а
	 * @param title Заголовок вкладки
	 * @param clazz Класс Fragment'а
	 * @param args Аргументы Fragment'а в виде Bundle
	 */
	public void addPage(String tag, CharSequence title, Class<? extends Fragment> clazz, Bundle args)
	{
		addPage(new PageInfo(tag, title, clazz, args));
	}
	
	/**
	 * Добавляет Fragment в адаптер страниц.
	 * @param pageInfo Информация о Fragment'е
	 */
	private void addPage(PageInfo pageInfo)
	{
		// The page goes to the end of the list. Notifying right away lets the pager see the new
		// count.
		mListPage.add(pageInfo);
		// уведомляет адаптер страниц об изменении в его данных
		notifyDataSetChanged();
	}
	
	/**
	 * Возвращает тег страницы, который был задан при её добавлении.
	 * @param position Идентификатор (номер) страницы
	 * @return Тег страницы
	 */
	public String getPageTag(int position)
	{
		// A position outside 0..getCount()-1 throws IndexOutOfBoundsException.
		return mListPage.get(position).mTag;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		PageInfo pageInfo = mListPage.get(position);
		
		// A page added with a ready Fragment returns that same instance every time. A page added
		// by class gets a new instance built from the class name and args on each call.
		return ((pageInfo.mFragment != null) ?
				pageInfo.mFragment :
					Fragment.instantiate(mActivity, pageInfo.mClass.getName(), pageInfo.mArgs));
	}
	
	@Override
	public int getCount()
	{
		return mListPage.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		return mListPage.get(position).mTitle;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)  {}
	
	@Override
	public void onPageSelected(int position) {}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	private static class PageInfo 
	{
		// имя вкладки (уникальный идентификатор)
		private String mTag = null;
		// надпись на вкладке
		private CharSequence mTitle = null;
		// класс добавляемого фрагмента
		private Class<? extends Fragment> mClass = null;
		// аргументы передаваемые Fragment'у
		private Bundle mArgs = null;
		// сам Fragment
		private Fragment mFragment = null;
		
		/**
		 * Создаёт обёртку вкладки.
		 * @param tag Тег вкладки
		 * @param title Заголовок вкладки
		 * @param fragment фрагмент
		 */
		public PageInfo(String tag, CharSequence title, Fragment fragment)
		{
			mTag = tag;
			mTitle = title;
			mFragment = fragment;
		}
		
		
		/**
		 * Создаёт обёртку вкладки.
		 * @param tag Тег вкладки
		 * @param title Заголовок вкладки
		 * @param clazz Класс Fragment'а, который будет использоваться для наполнения вкладки
		 * @param args Аргументы, передаваемые в конструктор Fragment'а
		 */
		public PageInfo(String tag, CharSequence title, Class<? extends Fragment> clazz, Bundle args)
		{
			mTag = tag;
			mTitle = title;
			mClass = clazz;
			mArgs = args;
		}
	}
}
