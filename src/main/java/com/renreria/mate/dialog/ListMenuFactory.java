package com.renreria.mate.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.renreria.mate.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A static factory of menus. It generates menu views from xml resources and
 * defines built in values for attributes.
 */
public class ListMenuFactory {


    /**
     * The default layout of the list dialog.
     */
    private static final int DEFAULT_LIST_LAYOUT=R.layout.context_menu_holder;

    /**
     * The default layout for each item in the list.
     */
    private static final int DEFAULT_LIST_ITEM_LAYOUT=R.layout.context_menu_text_view;


    /**
     * The default layout for each section of the export menu.
     */
    private static final int DEFAULT_EXPORT_MENU_SECTION_LAYOUT=R.layout.export_menu_section_layout;

    /**
     * The default layout for each item in the each section of the export menu.
     */
    private static final int DEFAULT_EXPORT_MENU_ITEM_LAYOUT=R.layout.export_menu_item_layout;


    /**
     * Resolves the list and item layouts from the context theme, falling back to the default
     * layouts when an attribute is not set, and inflates the menu.
     *
     * @param menuData the object containing the menu items
     * @param ctx the context
     * @param l the listener for all the items in the menu
     *
     * @return a pre-inflated {@link View} containing the menu items
     */
    public static <T extends MenuItemData> View getContentViewForMenu(MenuData<T> menuData, Context ctx, View.OnClickListener l) {


        // References are not resolved, so a theme attribute pointing at a layout yields
        // TYPE_REFERENCE with the layout id in data. An unset or non-reference attribute falls
        // back to the default. The same TypedValue is overwritten by each lookup.
        TypedValue tv=new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.listViewLayout, tv, false);
        int listViewLayout=tv.type==TypedValue.TYPE_REFERENCE?tv.data:DEFAULT_LIST_LAYOUT;
        boolean itemFound=ctx.getTheme().resolveAttribute(R.attr.listItemViewLayout, tv, false);
        int listItemViewLayout=itemFound&&tv.type==TypedValue.TYPE_REFERENCE?tv.data:DEFAULT_LIST_ITEM_LAYOUT;


        ListMenuAdapter<T> adapter=new ListMenuAdapter<T>(ctx, listItemViewLayout, menuData);
        return inflate(LayoutInflater.from(ctx), adapter, listViewLayout, l);
    }




    /**
     * Resolves the list, section and item layouts from the context theme, falling back to the
     * default layouts when an attribute is not set, and inflates one section per menu that has
     * visible items.
     *
     * @param menuData the menus, one per section
     * @param ctx the context
     * @param l the listener for all the items in the menu
     *
     * @return a pre-inflated {@link View} containing all the sections
     */
    public static <T extends MenuItemData> View getExportViewForMenu(List<MenuData<T>> menuData, Context ctx, View.OnClickListener l) {
        TypedValue tv=new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.listViewLayout, tv, false);
        int listViewLayout=tv.type==TypedValue.TYPE_REFERENCE?tv.data:DEFAULT_LIST_LAYOUT;
        boolean sectionFound=ctx.getTheme().resolveAttribute(R.attr.exportViewSectionLayout, tv, false);
        int exportViewSectionLayout=sectionFound&&tv.type==TypedValue.TYPE_REFERENCE?tv.data:DEFAULT_EXPORT_MENU_SECTION_LAYOUT;
        // Uses the same theme attribute as plain menus, but falls back to the export item layout
        // rather than the plain list item layout.
        boolean exportItemFound=ctx.getTheme().resolveAttribute(R.attr.listItemViewLayout, tv, false);
        int listItemViewLayout=exportItemFound&&tv.type==TypedValue.TYPE_REFERENCE?tv.data:DEFAULT_EXPORT_MENU_ITEM_LAYOUT;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        ViewGroup viewGroup=(ViewGroup) inflater.inflate(listViewLayout, null);

        for (MenuData<T> md : menuData) {
            // Sections whose items are all INVISIBLE or GONE are left out, title included.
            if (md.hasVisibleItems()) {
                ListMenuAdapter<T> adapter=new ListMenuAdapter<T>(ctx, listItemViewLayout, md);
                inflateSection(inflater, adapter, viewGroup, md.getName(), exportViewSectionLayout, l);
            }
        }
        return viewGroup;
    }

    /**
     * Extract from the xml resource all the necessary data for the creation of a {@link MenuData} object:
     * the titles array, the ids array and an optional icons array.
     *
     * @param ctx the context
     * @param menuResId the resource id of the menu xml
     * @return a {@link MenuData} with all the info extracted from the resource
     */
    public static MenuData<MenuItemData> getMenuData(Context ctx, int menuResId) {
        // The menu resource is an array of references: titles string-array first, ids array
        // second, optional icons array third. A missing reference reads as -1, and fewer than two
        // entries throws.
        TypedArray typedArray=ctx.getResources().obtainTypedArray(menuResId);
        int[] tmpIds=new int[typedArray.length()];
        for (int i=0;i<typedArray.length();i++) {
            tmpIds[i]=typedArray.getResourceId(i, -1);
        }
        int titleId=tmpIds[0];
        int itemsId=tmpIds[1];
        int iconsId=-1;
        if (tmpIds.length>2) {
            iconsId=tmpIds[2];
        }

        typedArray.recycle();

        String[] titles=ctx.getResources().getStringArray(titleId);
        int[] items=getIdsArray(ctx, itemsId);
        int[] icons=new int[0];

        if (iconsId!=-1) {
            icons=getIdsArray(ctx, iconsId);
        }

        List<MenuItemData> dataList=new ArrayList<MenuItemData>(items.length);
        int i=0;
        // Titles set the item count, so the ids array, and the icons array when present, need at
        // least as many entries as there are titles.
        for (String title : titles) {
            MenuItemData md=new MenuItemData(title, items[i]);
            if (icons.length>0) {
                md.icon=icons[i];
            }
            dataList.add(md);
            i++;
        }

        return new MenuData<MenuItemData>(dataList);
    }

    private static int[] getIdsArray(Context ctx, int arrayId) {
        TypedArray typedArray=ctx.getResources().obtainTypedArray(arrayId);
        int[] ids=new int[typedArray.length()];
        for (int i=0;i<typedArray.length();i++) {
            ids[i]=typedArray.getResourceId(i, -1);
        }
        typedArray.recycle();
        return ids;
    }



    /**
     * Builds one MenuData per entry of exportArrayId, each in the getMenuData format, named by the
     * string at the same index in exportSectionsId. The sections array needs at least as many
     * entries.
     */
    public static List<MenuData<MenuItemData>> getExportMenuData(Context ctx, int exportArrayId,int exportSectionsId) {
        TypedArray typedArray=ctx.getResources().obtainTypedArray(exportArrayId);
        String[] sections = ctx.getResources().getStringArray(exportSectionsId);
        List<MenuData<MenuItemData>> dataList=new ArrayList<MenuData<MenuItemData>>(typedArray.length());
        for (int i=0; i<typedArray.length(); i++) {
            MenuData<MenuItemData> md=getMenuData(ctx, typedArray.getResourceId(i, -1));
            md.setName(sections[i]);
            dataList.add(md);
        }
        typedArray.recycle();
        return dataList;
    }

    private static ViewGroup inflate(LayoutInflater inflater, Adapter adapter, int listViewLayout, final View.OnClickListener l) {
        ViewGroup viewGroup=(ViewGroup) inflater.inflate(listViewLayout, null);
        setup(adapter, viewGroup, l);
        return viewGroup;
    }

    private static void inflateSection(LayoutInflater inflater, Adapter adapter, ViewGroup parent, String title, int exportViewSectionLayout, final View.OnClickListener l) {
        ViewGroup section = (ViewGroup) inflater.inflate(exportViewSectionLayout, null);
        TextView sectionTitle = section.findViewById(R.id.context_menu_section_tv);
        sectionTitle.setText(title);
        ViewGroup container = section.findViewById(R.id.context_menu_scroll_view_container);
        setup(adapter, container, l);
        parent.addView(section);
    }

    /**
     * Creates every row at once with no view reuse and gives all rows the same listener. Rows for
     * GONE or INVISIBLE items are still added, only hidden.
     */
    private static void setup(Adapter adapter, ViewGroup container, final View.OnClickListener l) {
        for (int i=0; i<adapter.getCount(); ++i) {
            View iv = adapter.getView(i, null, container);
            container.addView(iv);
            iv.setOnClickListener(l);
        }
    }

}
