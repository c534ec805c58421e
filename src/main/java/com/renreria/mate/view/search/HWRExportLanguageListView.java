/*
 * Shows a list of selectable languages together with a progress indicator in one frame. Every
 * constructor inflates the same child layout into this view, and the public methods pass the
 * adapter, selection and click handling on to the inner ListView. hideProgressIndicator removes
 * the indicator when the caller no longer needs it.
 */
package com.renreria.mate.view.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renreria.mate.R;

public class HWRExportLanguageListView extends FrameLayout {

    private View progress;
    private ListView list;

    public HWRExportLanguageListView(Context context) {
        super(context);
        this.init();
    }

    public HWRExportLanguageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public HWRExportLanguageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public HWRExportLanguageListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init();
    }

    /**
     * Inflating with attachToRoot true adds the layout's children directly to this frame, so both
     * findViewById lookups below work only after it, and every public method relies on these two
     * fields being set here.
     */
    private void init() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.hwr_language_list_view, this, true);

        this.progress = this.findViewById(R.id.hwr_language_list_progress);
        this.list = this.findViewById(R.id.hwr_language_list);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void hideProgressIndicator() {
        // GONE rather than INVISIBLE also frees the indicator's space for the list.
        this.progress.setVisibility(View.GONE);
    }

    public void setLanguageAdapter(ListAdapter adapter) {
        this.list.setAdapter(adapter);
    }

    public void selectItem(int position) {
        this.list.setSelection(position);
    }

    public void setListOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.list.setOnItemClickListener(listener);
    }
}
