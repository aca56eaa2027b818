package ru.daltalia.adapter;

import android.view.View;

/**
 * Contract for tab adapters that can draw tabs from a custom layout instead of a plain label.
 * setCustomIndicator affects only tabs created after it is called.
 */
public interface TabIndicatorFactory
{
	/**
	 * Возвращает, используется ли данным адаптером пользовательский индикатор вкладок.
	 * @return true, если пользовательский индикатор вкладок используется,
	 * в противном случае false.
	 */
	public boolean getCustomIndicator();
	
	/**
	 * Устанавливает пользовательский индикатор вкладок для данного адаптера.
	 * @param layoutResId идентификатор ресурса макета пользовательского индикатора вкладок.
	 * @param titleId идентификатор TextView в макете пользовательского индикатора вкладок;
	 * если задано 0, то базовый TextView будет использоваться.
	 */
	public void setCustomIndicator(int layoutResId, int titleId);
	
	/**
	 * Создаёт пользовательский индикатор вкладок.
	 * @param title надпись на вкладке.
	 * @return представление для создаваемого индикатора вкладок.
	 */
	public View createTabIndicator(String title);
}
