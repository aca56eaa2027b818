package ru.daltalia.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Keeps the TabHost selection and the ViewPager page in step in both directions. Tab index equals
 * page position because each tab is added together with its page.
 */
public class TabHostPagerAdapter extends BaseTabPagerAdapter implements TabHost.OnTabChangeListener
{
	// ссылка используемый TabHost
	private TabHost mTabHost = null;
	// ссылка используемый ViewPager
	private ViewPager mViewPager = null;
	// идентификатор ресурса горизонтального скроллвью для TabWidget
	private int mHorizontalScrollViewId = View.NO_ID;
	// номер ранее выбраной вкладки
	private int mSelectedTab = -1;
	// ширина смещения = 32dp
	private static final float SHIFT_WIDTH_DP = 32;
	
	/**
	 * Создаёт новый объект адаптера, связывающий заданный TabHost и ViewPager.
	 * @param activity главная активность
     * @param tabHost связываемый TabHost
	 * @param viewPager связываемый ViewPager
	 * @param horizontalScrollViewId (default View.NO_ID) идентификатор ресурса горизонтального скроллвью для TabWidget
	 */
	public TabHostPagerAdapter(SherlockFragmentActivity activity, TabHost tabHost, ViewPager viewPager, int horizontalScrollViewId)
	{
		super(activity, viewPager);
		
		mTabHost = tabHost;
		// устанавливаю метод обратного вызова
		mTabHost.setOnTabChangedListener(this);
		
		// привязываю ViewPager'а
		mViewPager = viewPager;
		
		// View.NO_ID means there is no horizontal scroll view, and focusTab then does nothing.
		mHorizontalScrollViewId = horizontalScrollViewId;
	}
	
	/**
	 * Создаёт новый объект адаптера, связывающий заданный TabHost и ViewPager.
	 * @param activity главная активность
     * @param tabHost связываемый TabHost
	 * @param viewPager связываемый ViewPager
	 */
	public TabHostPagerAdapter(SherlockFragmentActivity activity, TabHost tabHost, ViewPager viewPager)
	{
		this(activity, tabHost, viewPager, View.NO_ID);
	}
	
	@Override
	public void createTab(String tag, String label)
	{
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		
		if (getCustomIndicator())
	    {
			tabSpec.setIndicator(createTabIndicator(label));
	    }
	    else
	    {
	    	tabSpec.setIndicator(label);
	    }
        // TabHost needs content for every tab, but the pager shows the real content, so each tab
        // gets an empty view.
        tabSpec.setContent(new DummyTabFactory(mTabHost.getContext()));
        
        mTabHost.addTab(tabSpec);
	}
	
	@Override
	public String getCurrentTabTag()
	{
		return mTabHost.getCurrentTabTag();
	}
	
	@Override
	public void setCurrentTabByTag(String tag)
	{
		mTabHost.setCurrentTabByTag(tag);
	}
	
	@Override
	public void onTabChanged(String tabId)
	{
		// получение позиции фрагмента заданного нажатой на вкладку TabWidget'а
		int position = mTabHost.getCurrentTab();
		// перелистываю фрагмент, вызывая метод onPageSelected(position) данного объекта адаптера фрагментов
		mViewPager.setCurrentItem(position);
		
		// делаю текущую вкладку видимой
		focusCurrentTab();
		
		// Stored after focusCurrentTab, so during focusTab this still holds the previous tab and
		// gives the scroll direction.
		mSelectedTab = mTabHost.getCurrentTab();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int position)
	{
		// получаю виджет вкладок
		TabWidget widget = mTabHost.getTabWidget();
		
		// необходимо избежать зацикливания между этими двумя методами
		// FOCUS_BLOCK_DESCENDANTS - виджет вкладок и его элементы не являются фокусируемыми
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		// позиция записывается в TabHost
		mTabHost.setCurrentTab(position);
		
		// восстанавливаю фокусировку
		widget.setDescendantFocusability(oldFocusability);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	/**
	 * Позволяет активировать вкладку.
	 * Делает текущую вкладку сфокусированной и видимой.
	 */
	public void focusCurrentTab()
	{
		focusTab(mTabHost.getCurrentTab());
	}
	
	/**
	 * Позволяет активировать вкладку, заданную номером (индексом).
	 * Делает вкладку сфокусированной и видимой.
	 * @param index номер (индекс) вкладки, которую нужно сфокусировать и сделать видимой.
	 */
	public void focusTab(final int index)
	{
		// Scrolling happens only when an id was given and that view exists inside the TabHost.
		if (mHorizontalScrollViewId != View.NO_ID)
		{
			final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) mTabHost.
					findViewById(mHorizontalScrollViewId);
			
			if (horizontalScrollView != null)
			{
				final TabWidget tabWidget = mTabHost.getTabWidget();
				// True when moving to a higher index. This includes the first change, since
				// mSelectedTab starts at -1.
				final boolean isNextTab = (mSelectedTab < index);

				final boolean isPortraitOrientation = (mTabHost.getResources().
					getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			
				// 32dp converted to pixels for the screen density, e.g. 64 px at density 2.0.
				final int delta = Math.round(TypedValue.applyDimension(TypedValue.
					COMPLEX_UNIT_DIP, SHIFT_WIDTH_DP, mTabHost.getResources().getDisplayMetrics()));
			
				// Posted to the scroll view's queue, so the tab widths are read later, not during
				// the tab change itself.
				horizontalScrollView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// shift is how many tabs past index to sum. Portrait forward stops at the
						// target's left edge; portrait back includes the target. Landscape forward
						// stops one tab earlier; landscape back goes two tabs past.
						int shift;
						
						if (isPortraitOrientation)
						{
							if (isNextTab)
							{
								shift = 0;
							}
							else
							{
								shift = 1;
							}
						}
						else
						{
							if (isNextTab)
							{
								shift = -1;
							}
							else
							{
								shift = 2;
							}
						}
						
						int x = 0;
						
						// Capped at the tab count, so a positive shift near the last tab doesn't
						// read past the children.
						for (int i = 0; (i < (index + shift)) && (i < tabWidget.getTabCount()); i++)
						{
							View view = tabWidget.getChildTabViewAt(i);
							x += view.getWidth();
						}
						
						if (isNextTab)
						{
							// Moving forward: left edge minus delta, so part of the preceding tab
							// stays visible.
							x -= delta;
						}
						else
						{
							// Moving back: x is a right edge. Subtracting the inner width aligns
							// it to the right side, plus delta. E.g. four 100 px tabs, 300 px
							// view, no padding, delta 64: 400 + 64 - 300 = 164.
							x += (delta - horizontalScrollView.getWidth() +
									horizontalScrollView.getPaddingLeft() + horizontalScrollView.getPaddingRight());
						}
						
						// Values below zero or past the end are clamped by the scroll view.
						horizontalScrollView.smoothScrollTo(x, 0);
					}
				});
			}
		}
	}
	
	/**
	 * Класс, необходимый для инициализации пустого контента вкладок.
	 */
    public static class DummyTabFactory implements TabHost.TabContentFactory
    {
        private Context mContext = null;

        public DummyTabFactory(Context context)
        {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag)
        {
            // A zero-size placeholder that takes no space.
            View view = new View(mContext);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            
            return view;
        }
    }
}
