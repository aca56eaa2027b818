/*
 * Callback interface reporting item changes, load results and deletion of a given object.
 */
package ru.daltalia.nfsworldperfparts.view;

public interface OnItemListener {

	public abstract void onItemChanged();

	public abstract void onLoadResult(Boolean result);

	public abstract void onDeleteItem(Object object);

}
