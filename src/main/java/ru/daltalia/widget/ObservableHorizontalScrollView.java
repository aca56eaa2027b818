package ru.daltalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import ru.daltalia.view.OnScrollViewListener;

/**
 * HorizontalScrollView that reports every change of its scroll position to an
 * OnScrollViewListener, for example to keep another scroll view in step with this one.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView
{
	// слушатель изменения позиции прокрутки
	private OnScrollViewListener mOnScrollViewListener = null;
	
	public ObservableHorizontalScrollView(Context context)
	{
		super(context);
	}
	
	public ObservableHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Устанавливает слушателя изменения позиции прокрутки.
	 * @param listener слушатель или null, чтобы отключить оповещение
	 */
	public void setOnScrollViewListener(OnScrollViewListener listener)
	{
		mOnScrollViewListener = listener;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		super.onScrollChanged(x, y, oldx, oldy);
		
		// The listener gets the new and the old scroll origin in pixels.
		if (mOnScrollViewListener != null)
		{
			mOnScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
