package ru.daltalia.nfsworldperfparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.daltalia.nfsworldperfparts.R;

/**
 * Two-level adapter for the car picker. Groups are labels (makes or classes), children are the
 * model names of each group together with their style counts. Group rows use the platform
 * simple_expandable_list_item_1, model rows use list_item_single_choice_activated, so the checked
 * model is marked.
 */
public class CarAdapter extends BaseExpandableListAdapter
{
	private LayoutInflater mInflater = null;
	
	// заголовки групп (марки или классы)
	private List<String> mListGroup = null;
	// модели каждой группы
	private List<List<String>> mListModel = null;
	// количество стилей каждой модели группы
	private List<List<Integer>> mListStyle = null;
	
	public CarAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		
		mListGroup = new ArrayList<String>();
		mListModel = new ArrayList<List<String>>();
		mListStyle = new ArrayList<List<Integer>>();
	}
	
	/**
	 * Удаляет все группы и модели. Список оповещается вызовом notifyDataSetChanged().
	 */
	public void clear()
	{
		mListGroup.clear();
		mListModel.clear();
		mListStyle.clear();
	}
	
	/**
	 * Добавляет группы с их моделями. Списки параллельны: группа i содержит модели models.get(i),
	 * а styleCounts.get(i).get(j) - количество стилей модели j этой группы.
	 * Список оповещается вызовом notifyDataSetChanged().
	 * @param groups заголовки групп
	 * @param models модели каждой группы
	 * @param styleCounts количество стилей каждой модели
	 */
	public void addData(List<String> groups, List<List<String>> models, List<List<Integer>> styleCounts)
	{
		if (groups != null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				mListGroup.add(groups.get(i));
				
				// A group without models (or without counts) still gets its lists, so the three
				// lists keep the same length.
				List<String> listModel = ((models != null) && (i < models.size()) && (models.get(i) != null))
						? models.get(i) : new ArrayList<String>();
				List<Integer> listStyle = ((styleCounts != null) && (i < styleCounts.size()) && (styleCounts.get(i) != null))
						? styleCounts.get(i) : new ArrayList<Integer>();
				
				mListModel.add(new ArrayList<String>(listModel));
				mListStyle.add(new ArrayList<Integer>(listStyle));
			}
		}
	}
	
	@Override
	public int getGroupCount()
	{
		return mListGroup.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return mListModel.get(groupPosition).size();
	}
	
	/**
	 * @return заголовок группы (String)
	 */
	@Override
	public Object getGroup(int groupPosition)
	{
		return mListGroup.get(groupPosition);
	}
	
	/**
	 * @return название модели (String)
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return mListModel.get(groupPosition).get(childPosition);
	}
	
	/**
	 * @return количество стилей модели, 0 если неизвестно
	 */
	private int getStyleCount(int groupPosition, int childPosition)
	{
		List<Integer> listStyle = mListStyle.get(groupPosition);
		Integer count = (childPosition < listStyle.size()) ? listStyle.get(childPosition) : null;
		
		return (count != null) ? count.intValue() : 0;
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	/**
	 * The id is the child's flat position in the list while only its group is expanded: every
	 * group before it is one collapsed row, then the group row itself, then the children before
	 * it. SelectCar passes this id to setItemChecked(), and keeps at most one group open.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return groupPosition + 1 + childPosition;
	}
	
	@Override
	public boolean hasStableIds()
	{
		// Child ids depend on positions, so they change whenever the data changes.
		return false;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View view = (convertView != null) ? convertView
				: mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(mListGroup.get(groupPosition));
		
		return view;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// The row layout's root is the TextView, as for the ArrayAdapters that use it.
		View view = (convertView != null) ? convertView
				: mInflater.inflate(R.layout.list_item_single_choice_activated, parent, false);
		
		TextView textView = (TextView) view;
		
		// A model that comes in several styles shows their number, e.g. "Model (3)".
		String model = mListModel.get(groupPosition).get(childPosition);
		int styleCount = getStyleCount(groupPosition, childPosition);
		textView.setText((styleCount > 1) ? (model + " (" + styleCount + ")") : model);
		
		return view;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children must be selectable, or the list would not report child clicks.
		return true;
	}
}
