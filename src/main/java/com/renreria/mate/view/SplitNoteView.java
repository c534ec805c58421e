/*
 * Layout for the split note screen: a toolbar view holding a zoomable stroke container, a path
 * rendering view and the split toolbar items. onFinishInflate looks up the container and rendering
 * view and fills the transparent toolbar. Touch and menu handling come from outside through the
 * delegate methods. The getters and setTemplateId rely on onFinishInflate having run, since the
 * fields stay null until then.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.R;

public class SplitNoteView extends ToolbarView {

    private Toolbar toolbar;

    private PathRenderingView strokeRenderingView;

    private ZoomPanImageView strokeRenderingViewGroup;

    public SplitNoteView (Context context) {
        super(context);
    }

    public SplitNoteView (Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitNoteView (Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SplitNoteView (Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();
        strokeRenderingViewGroup = findViewById(R.id.split_note_stroke_rendering_view_group);
        strokeRenderingView = findViewById(R.id.split_note_stroke_rendering_view);

        toolbar = findViewById(R.id.toolbar_transparent);

        // The split toolbar items are inflated straight into the transparent toolbar.
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_layout_split, toolbar, true);

    }

    /**
     * Touches go to the rendering view itself, not to the zoom container around it.
     */
    public void delegateTouchHandling (View.OnTouchListener delegate) {
        getRenderingView().setOnTouchListener(delegate);
    }

    public void delegateMenuClickHandling (View.OnClickListener delegate) {
        setToolbarItemsListener(delegate);
    }

    public PathRenderingView getRenderingView () {
        return strokeRenderingView;
    }

    public ZoomPanImageView getStrokeRenderingViewGroup () {return strokeRenderingViewGroup; }

    /**
     * The id is forwarded unchanged as the rendering view's template path.
     */
    public void setTemplateId (String templateId) {
        strokeRenderingView.setTemplatePath(templateId);
    }
}
