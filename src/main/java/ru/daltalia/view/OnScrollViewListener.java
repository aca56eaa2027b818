/*
 * Receives scroll offset changes, new and previous x and y, from either a vertical or a horizontal
 * observable scroll view.
 */
package ru.daltalia.view;

import ru.daltalia.widget.ObservableHorizontalScrollView;
import ru.daltalia.widget.ObservableScrollView;

public interface OnScrollViewListener {
    public void onScrollChanged(ObservableScrollView scrollView,
                                int x, int y, int oldx, int oldy);
    public void onScrollChanged(ObservableHorizontalScrollView scrollView,
                                int x, int y, int oldx, int oldy);
}
