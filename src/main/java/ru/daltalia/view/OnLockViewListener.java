/*
 * Callback contract to set a view's lock state and read it back.
 */
package ru.daltalia.view;

public interface OnLockViewListener {
    public void onLockView(boolean isLock);
    public boolean isLock();
}
