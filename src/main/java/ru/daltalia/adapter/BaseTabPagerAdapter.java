package ru.daltalia.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Locale;

/*
* Родительский класс, я исхожу из того, что потомки реализуют конкретные варианты вкладок
* (используя TabHost или же ActionBar.Tabs).
* Класс позволяет использовать пользовательский индикатор вкладок.
*/
public abstract class BaseTabPagerAdapter extends BaseFragmentPagerAdapter implements TabIndicatorFactory
{
	private static final String LOG_TAG = BaseTabPagerAdapter.class.getSimpleName();
	private Context mContext = null;
	/**
	 * -1 means "not set". The custom indicator is on only when both ids have been set.
	 */
	private int mLayoutResId = -1;
	private int mTitleId = -1;
	
	public BaseTabPagerAdapter(SherlockFragmentActivity activity, ViewPager viewPager)
    {
		super(activity, viewPager);
		
		mContext = activity;
    }
	
	/**
	 * Добавляет Fragment в адаптер вкладок и обёртку страниц, если это возможно.
	 * @param tag Тег Fragment'а
	 * @param title Заголовок вкладки
	 * @param fragment Объект  Fragment'а
	 * @see addPage
	 */
	public void addTab(String tag, CharSequence title, Fragment fragment)
	{
		// The tab is created before the page, so tab index and page position always match. The
		// label is upper-cased with a fixed English locale so the device locale doesn't change the
		// letters. The page keeps the original title. A null title throws NullPointerException.
		createTab(tag, title.toString().toUpperCase(Locale.ENGLISH));
		addPage(tag, title, fragment);
	}
	
	/**
	 * Добавляет Fragment в адаптер вкладок и обёртку страниц, если это возможно.
	 * @param tag Тег Fragment'а
	 * @param title Заголовок вкладки
	 * @param clazz Класс Fragment'а
	 * @param args Аргументы Fragment'а в виде Bundle
	 * @see addPage
	 */
	public void addTab(String tag, CharSequence title, Class<? extends Fragment> clazz, Bundle args)
	{
		createTab(tag, title.toString().toUpperCase(Locale.ENGLISH));
		addPage(tag, title, clazz, args);
	}
	
	/**
	 * Возвращает, используется ли текущим адаптером пользовательский индикатор вкладок.
	 * @return true, если пользовательский индикатор вкладок используется,
	 * в противном случае false.
	 */
	@Override
	public boolean getCustomIndicator()
	{
		// 0 is a valid titleId (the layout root is the title), so only -1 counts as unset.
		return ((mLayoutResId != -1) && (mTitleId != -1));
	}
	
	/**
	 * Устанавливает пользовательский индикатор вкладок для данного адаптера.
	 * @param layoutResId идентификатор ресурса макета пользовательского индикатора вкладок.
	 * @param titleId идентификатор TextView в макете пользовательского индикатора вкладок;
	 * если задано 0, то базовый TextView будет использоваться.
	 */
	@Override
	public void setCustomIndicator(int layoutResId, int titleId)
	{
		mLayoutResId = layoutResId;
		mTitleId = titleId;
	}
	
	/**
	 * Создаёт пользовательский индикатор вкладок.
	 * @param title текстовая надпись на вкладке.
	 * @return представление для создаваемого индикатора вкладок.
	 */
	@Override
    public View createTabIndicator(String title)
    {
		// Returns null when no custom indicator is set. Callers check getCustomIndicator first.
		View indicator = null;
		
		if (getCustomIndicator())
	    {
			// Inflated without a parent, so the root's layout params from the XML are not applied.
			indicator = LayoutInflater.from(mContext).
					inflate(mLayoutResId, null);
			final TextView tv;
			
			try 
	        {
				// titleId 0 uses the inflated root itself as the TextView. A view of another type
				// is reported as IllegalStateException.
				tv = (TextView) (mTitleId == 0 ? indicator :
				        indicator.findViewById(mTitleId));
	        }
	        catch (ClassCastException ex) 
	        {
	        	Log.e(LOG_TAG, "You must supply a resource ID for a TextView.");
	            throw new IllegalStateException(
	                    "Tab Custom Indicator requires the resource ID to be a TextView.", ex);
	        }
			
			tv.setText(title);
		} 
	    
	    return indicator;
    }
	
	/**
     * Создаётся вкладка с уникальным тегом и текстом на ней.
     * @param tag Тег Fragment'а
     * @param label Текстовая надпись на вкладке.
     */
	public abstract void createTab(String tag, String label);

    /**
     * Возвращает тег текущей вкладки.
     * Тег Fragment'а задаётся при вызове addTab.
     * @return Тег выбраной на данный момент вкладки (текущего Fragment'а).
     * @see addTab
     */
    public abstract String getCurrentTabTag();

    /**
     * Позволяет выбрать заданную по тегу вкладку.
     * @param tag Тег Fragment'а
     */
    public abstract void setCurrentTabByTag(String tag);
}
