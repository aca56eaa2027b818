package ru.daltalia.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import ru.daltalia.adapter.TabHostPagerAdapter;

/**
 * TabHost whose tabs are support Fragments. Each tab's fragment is created from its class the
 * first time the tab is shown and added to the container given in setup(), tagged with the tab
 * tag. Switching tabs detaches the old fragment and attaches the new one, so a fragment keeps its
 * state while its tab is hidden. The layout still needs the usual TabWidget (android:id/tabs)
 * and FrameLayout (android:id/tabcontent); the latter only holds empty placeholder views.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener
{
	// сведения о вкладках в порядке добавления
	private final List<TabInfo> mListTab = new ArrayList<TabInfo>();
	private Context mContext = null;
	private FragmentManager mFragmentManager = null;
	// идентификатор контейнера фрагментов
	private int mContainerId = View.NO_ID;
	// внешний слушатель смены вкладки
	private TabHost.OnTabChangeListener mOnTabChangeListener = null;
	// вкладка, фрагмент которой сейчас прикреплён
	private TabInfo mLastTab = null;
	// признак присоединения к окну
	private boolean mIsAttached = false;
	
	/**
	 * Сведения о вкладке: тег, класс и аргументы её фрагмента.
	 */
	private static final class TabInfo
	{
		private final String mTag;
		private final Class<?> mClass;
		private final Bundle mArgs;
		private Fragment mFragment = null;
		
		TabInfo(String tag, Class<?> clazz, Bundle args)
		{
			mTag = tag;
			mClass = clazz;
			mArgs = args;
		}
	}
	
	public FragmentTabHost(Context context)
	{
		super(context);
	}
	
	public FragmentTabHost(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Подготавливает TabHost к работе с фрагментами.
	 * @param context контекст (активность)
	 * @param manager менеджер фрагментов активности
	 * @param containerId идентификатор контейнера, в который добавляются фрагменты
	 */
	public void setup(Context context, FragmentManager manager, int containerId)
	{
		// Finds android:id/tabs and android:id/tabcontent.
		super.setup();
		
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		
		// The tab host listens to itself. Others are chained through setOnTabChangedListener().
		super.setOnTabChangedListener(this);
	}
	
	@Override
	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener)
	{
		mOnTabChangeListener = listener;
	}
	
	/**
	 * Добавляет вкладку, содержимое которой - фрагмент заданного класса.
	 * @param tabSpec описание вкладки (тег и индикатор)
	 * @param clazz класс фрагмента (support Fragment с открытым конструктором без аргументов)
	 * @param args аргументы фрагмента или null
	 */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args)
	{
		if (mFragmentManager == null)
		{
			throw new IllegalStateException("You must call setup() before adding tabs.");
		}
		
		tabSpec.setContent(new TabHostPagerAdapter.DummyTabFactory(mContext));
		
		TabInfo tabInfo = new TabInfo(tabSpec.getTag(), clazz, args);
		
		// After re-creation the manager may already hold this tab's fragment. It is taken over, and
		// it is detached if the tab isn't current; the first attach then shows the right one.
		tabInfo.mFragment = mFragmentManager.findFragmentByTag(tabInfo.mTag);
		if (mIsAttached && tabInfo.mFragment != null && !tabInfo.mFragment.isDetached())
		{
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.detach(tabInfo.mFragment);
			transaction.commit();
		}
		
		// Stored before super.addTab(): adding the first tab makes it current, and onTabChanged()
		// must find it.
		mListTab.add(tabInfo);
		addTab(tabSpec);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Without setup() there are no fragments to show.
		if (mFragmentManager == null)
		{
			return;
		}
		
		// Null while no tab has been added; then the first addTab() shows its fragment.
		String currentTag = getCurrentTabTag();
		
		// Fragments restored by the manager for tabs other than the current one are detached. The
		// current tab counts as shown only if its fragment is attached now.
		mLastTab = null;
		FragmentTransaction transaction = null;
		for (TabInfo tabInfo : mListTab)
		{
			tabInfo.mFragment = mFragmentManager.findFragmentByTag(tabInfo.mTag);
			if (tabInfo.mFragment != null && !tabInfo.mFragment.isDetached())
			{
				if (tabInfo.mTag.equals(currentTag))
				{
					mLastTab = tabInfo;
				}
				else
				{
					if (transaction == null)
					{
						transaction = mFragmentManager.beginTransaction();
					}
					transaction.detach(tabInfo.mFragment);
				}
			}
		}
		
		mIsAttached = true;
		
		if (currentTag != null)
		{
			transaction = doTabChanged(currentTag, transaction);
		}
		if (transaction != null)
		{
			transaction.commit();
			mFragmentManager.executePendingTransactions();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		mIsAttached = false;
	}
	
	@Override
	public void onTabChanged(String tabId)
	{
		// Until the view is attached to a window nothing is committed: onAttachedToWindow() shows
		// the fragment of whatever tab is current by then.
		if (mIsAttached && tabId != null)
		{
			FragmentTransaction transaction = doTabChanged(tabId, null);
			if (transaction != null)
			{
				transaction.commit();
			}
		}
		
		if (mOnTabChangeListener != null)
		{
			mOnTabChangeListener.onTabChanged(tabId);
		}
	}
	
	/**
	 * Готовит транзакцию смены фрагмента для вкладки с заданным тегом.
	 * @return транзакция или null, если менять ничего не нужно
	 */
	private FragmentTransaction doTabChanged(String tabId, FragmentTransaction transaction)
	{
		TabInfo newTab = null;
		for (TabInfo tabInfo : mListTab)
		{
			if (tabInfo.mTag.equals(tabId))
			{
				newTab = tabInfo;
				break;
			}
		}
		
		if (newTab == null)
		{
			throw new IllegalStateException("No tab known for tag " + tabId);
		}
		
		if (mLastTab != newTab)
		{
			if (transaction == null)
			{
				transaction = mFragmentManager.beginTransaction();
			}
			
			if (mLastTab != null && mLastTab.mFragment != null)
			{
				transaction.detach(mLastTab.mFragment);
			}
			
			if (newTab.mFragment == null)
			{
				newTab.mFragment = Fragment.instantiate(mContext, newTab.mClass.getName(), newTab.mArgs);
				transaction.add(mContainerId, newTab.mFragment, newTab.mTag);
			}
			else
			{
				transaction.attach(newTab.mFragment);
			}
			
			mLastTab = newTab;
		}
		
		return transaction;
	}
}
