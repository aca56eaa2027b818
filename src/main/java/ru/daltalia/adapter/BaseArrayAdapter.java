package ru.daltalia.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter that can also be filled in bulk with addData(), for example from a background
 * thread. The caller tells the list about the new rows with notifyDataSetChanged() on the UI
 * thread.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T>
{
	/**
	 * Создаёт пустой адаптер.
	 * @param context контекст
	 * @param resource идентификатор ресурса макета строки (корень - TextView)
	 */
	public BaseArrayAdapter(Context context, int resource)
	{
		super(context, resource);
	}
	
	/**
	 * Создаёт адаптер над заданным списком (список не копируется).
	 * @param context контекст
	 * @param resource идентификатор ресурса макета строки (корень - TextView)
	 * @param objects элементы адаптера
	 */
	public BaseArrayAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
	}
	
	/**
	 * Создаёт адаптер с элементами заданного массива.
	 * @param context контекст
	 * @param resource идентификатор ресурса макета строки (корень - TextView)
	 * @param objects элементы адаптера
	 */
	public BaseArrayAdapter(Context context, int resource, T[] objects)
	{
		// Copied into an ArrayList: the fixed-size list of ArrayAdapter(Context, int, T[]) would
		// make add(), remove() and addData() throw UnsupportedOperationException.
		super(context, resource, new ArrayList<T>(Arrays.asList(objects)));
	}
	
	/**
	 * Добавляет элементы в конец адаптера. Вызывающий заранее отключает оповещение
	 * (setNotifyOnChange(false)) и оповещает список вызовом notifyDataSetChanged() в потоке UI.
	 * @param data добавляемые элементы
	 */
	public void addData(List<T> data)
	{
		for (T item : data)
		{
			add(item);
		}
	}
}
