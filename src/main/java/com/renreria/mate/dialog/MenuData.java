/*
 * Holds its own copy of a list of menu items together with a map from each item's viewId to its
 * index, so items can be fetched by position or by view id. It also carries an optional section
 * name.
 */
package com.renreria.mate.dialog;

import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MenuData} is a simple object that contains all the {@link MenuItemData} objects for the same menu.
 */
public class MenuData<T extends MenuItemData>
{

    protected final List<T> settings=new ArrayList<T>();
    protected final SparseIntArray viewIdMap=new SparseIntArray();
    private String name;

    public MenuData(List<T> settings)
    {

        int i=0;
        for (T md : settings)
        {
            this.settings.add(md);
            // A duplicate viewId keeps the index of its last occurrence.
            viewIdMap.put(md.viewId, i);
            i++;
        }
    }

    public T getDataAt(int index)
    {
        return settings.get(index);
    }

    public T getDataFor(int viewId)
    {
        // An unknown viewId makes SparseIntArray return 0, so the first item comes back.
        return settings.get(viewIdMap.get(viewId));
    }

    public int getItemCount()
    {
        return settings.size();
    }

	public String getName()
	{
		return name;
	}

	public boolean hasVisibleItems()
	{
		for (T data : settings)
		{
			if (data.visibility == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
