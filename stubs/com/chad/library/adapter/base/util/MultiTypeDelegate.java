/*
 * Small stand-in for BaseRecyclerViewAdapterHelper 2.x (MultiTypeDelegate), written for this app;
 * provides only the members the app calls plus what BaseQuickAdapter needs.
 */
package com.chad.library.adapter.base.util;

import android.util.SparseIntArray;

public abstract class MultiTypeDelegate<T> {

    // view type -> layout resource id
    private final SparseIntArray layouts = new SparseIntArray();

    /** Returns the view type of the given item. */
    protected abstract int getItemType(T entity);

    /** Maps a view type to the layout inflated for its rows. */
    public MultiTypeDelegate<T> registerItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
        return this;
    }

    /** Public entry point for the adapter (getItemType is protected). */
    public final int getItemTypeOf(T entity) {
        return getItemType(entity);
    }

    /** Layout registered for the view type; fails clearly when none was registered. */
    public final int getLayoutId(int viewType) {
        int index = layouts.indexOfKey(viewType);
        if (index < 0) {
            throw new IllegalArgumentException("No layout registered for view type " + viewType);
        }
        return layouts.valueAt(index);
    }
}
