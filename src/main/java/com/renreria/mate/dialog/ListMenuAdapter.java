/*
 * Adapts a MenuData list to rows of a list, optionally in reverse order. Each row is inflated from
 * the given item layout or reused from convertView. It is then filled from the matching
 * MenuItemData: text with an optional case change, icon, enabled, activated and visibility states,
 * and the item's viewId as the view id. getItem, getItemId and getView all map a position to an
 * index with the same formula, so the reverse flag affects them alike.
 */
package com.renreria.mate.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.mate.R;

import org.apache.commons.lang3.text.WordUtils;

public class ListMenuAdapter<T extends MenuItemData> extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected final int itemLayoutResId;
    protected final MenuData<T> menuData;
    /**
     * When true, position 0 maps to the last item; it starts as false.
     */
    protected boolean reverse;

    /**
     * Simple constructor. It initializes all the necessary variables
     *
     * @param ctx context where this Adapter will be placed
     * @param itemLayoutResId the layout for each item
     * @param ml the MenuData that will be used to populate this Adapter
     */
    public ListMenuAdapter(Context ctx, int itemLayoutResId, MenuData<T> ml) {
        this.inflater = LayoutInflater.from(ctx);
        this.menuData = ml;
        this.itemLayoutResId = itemLayoutResId;
    }

    @Override
    public int getCount() {
        return menuData.getItemCount();
    }

    @Override
    public T getItem(int position) {
        return menuData.getDataAt(getItemIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return menuData.getDataAt(getItemIndex(position)).viewId;
    }

    private int getItemIndex(int position) {
        // With 5 items and reverse set, position 0 gives index 4 and position 4 gives index 0.
        return (reverse) ? menuData.getItemCount() - position - 1 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        int positionAux;

        positionAux = (reverse) ? getCount() - position - 1 : position;

        T md = menuData.getDataAt(positionAux);
        if (item == null) {
            item = inflater.inflate(itemLayoutResId, parent, false);
        }
        TextView tv;
        // The item layout may be the text view itself or a container holding it; this check reads
        // the id before it is replaced with viewId below.
        if (item.getId() == R.id.context_menu_item_text) {
            tv = (TextView) item;
        } else {
            tv = item.findViewById(R.id.context_menu_item_text);
            tv.setDuplicateParentStateEnabled(true);
        }
        String text = md.text;
        if (md.text != null) {
            // 1: lower case, 2: upper case, 3: capitalized words; anything else keeps the text as is
            switch (md.textCase) {
                case 1:
                    text = md.text.toLowerCase();
                    break;
                case 2:
                    text = md.text.toUpperCase();
                    break;
                case 3:
                    // Lower-casing first leaves each word with one capital and the rest small, so
                    // "hELLO wORLD" becomes "Hello World".
                    text = WordUtils.capitalize(md.text.toLowerCase());
                    break;
            }
        }
        tv.setText(text);
        ImageView iv = item.findViewById(R.id.context_menu_item_icon);
        if (iv != null) {
            iv.setImageResource(md.icon);
            iv.setEnabled(md.enabled);
        }
        tv.setEnabled(md.enabled);
        item.setActivated(md.activated);
        item.setVisibility(md.visibility);
        item.setId(md.viewId);
        // disableItem overrides enabled: the row and its icon end up disabled even when enabled is
        // true.
        if (md.disableItem) {
            item.setEnabled(false);
            if (iv != null) {
                iv.setEnabled(false);
            }
        }
        return item;
    }
}
