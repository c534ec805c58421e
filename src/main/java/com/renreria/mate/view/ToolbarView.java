/*
 * A relative layout that wraps an app toolbar found by id once inflation finishes and offers
 * helpers to attach listeners, enable, hide and show its buttons, and fade all its children out
 * before removing them. The toolbar reference is only set in onFinishInflate, so the methods that
 * use it without a null check need the view to have been inflated from XML first. The
 * selected-items text view is looked up lazily in the toolbar and cached until
 * resetSelectedItemsTextView clears it.
 */
package com.renreria.mate.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.R;

import java.util.ArrayList;
import java.util.List;

public class ToolbarView extends RelativeLayout {

    /**
     * Set in onFinishInflate; stays null if that never runs.
     */
    private Toolbar toolbar;
    /**
     * Lazily filled by getSelectedItemsTextView and cleared by resetSelectedItemsTextView.
     */
    private TextView selectedItemsTv;

    public ToolbarView(Context context) {
        super(context);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = findViewById(R.id.toolbar_transparent);
    }

    /**
     * Applies the same listener to each direct child of the toolbar, so one listener receives
     * clicks from all of them and has to tell them apart itself.
     */
    public void setToolbarItemsListener(OnClickListener onClickListener) {
        int size = toolbar.getChildCount();
        for (int i = 0; i < size; i++) {
            toolbar.getChildAt(i).setOnClickListener(onClickListener);
        }
    }

    public void setToolbarUndoLongClickListener(OnLongClickListener onLongClickListener) {
        // The long-click listener goes on the undo button only when the layout has no redo button;
        // the layout is then expected to contain the undo button.
        if(findViewById(R.id.edit_note_btn_redo)==null)
            findViewById(R.id.edit_note_btn_undo).setOnLongClickListener(onLongClickListener);
    }

    public int getToolbarChildCount() {
        return toolbar.getChildCount();
    }

    public View getToolbarChildAt(int i) {
        // Out-of-range indexes yield null instead of throwing.
        if (i >= 0 && i < toolbar.getChildCount()) {
            return toolbar.getChildAt(i);
        }
        return null;
    }

    /**
     * Fades every toolbar child from opaque to transparent together over the platform short
     * animation time, then removes all children and reports to the caller.
     */
    public void removeAllToolbarViews(final Animator.AnimatorListener animatorListener) {

        AnimatorSet animatorSet = new AnimatorSet();
        final int count = toolbar.getChildCount();
        List<Animator> childViewAnimator = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            childViewAnimator.add(ObjectAnimator.ofFloat(toolbar.getChildAt(i), "alpha", 1f, 0f));
        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                toolbar.removeAllViews();
                // Only the caller's onAnimationEnd is ever invoked; its start, cancel and repeat
                // callbacks are not.
                animatorListener.onAnimationEnd(animation);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel still clears the toolbar and is reported as an end, so callers see a
                // single completion path.
                toolbar.removeAllViews();
                animatorListener.onAnimationEnd(animation);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.playTogether(childViewAnimator);
        animatorSet.start();
    }

    public void resetSelectedItemsTextView() {
        // Clears the text through the cached or freshly looked-up view, then drops the cache so
        // the next access looks the view up again.
        setSelectedTextViewText("");
        selectedItemsTv = null;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void enableMenuItem(boolean enable, int menuItem) {
        View btn = toolbar.findViewById(menuItem);
        if (btn != null) {
            btn.setEnabled(enable);
        }
    }

    public View getOverflowButton() {
        // Returns null while the toolbar has not been found yet; the share and tag manager getters
        // below behave the same way.
        if (toolbar != null) {
            return toolbar.findViewById(R.id.btn_overflow);
        }
        return null;
    }

    public View getOverFlowShareButton() {
        if (toolbar != null) {
            return toolbar.findViewById(R.id.btn_share);
        }
        return null;
    }

    public View getTagMenuButton() {
        if (toolbar != null) {
            return toolbar.findViewById(R.id.btn_tag_manager);
        }
        return null;
    }

    public TextView getSelectedItemsTextView() {
        if (selectedItemsTv == null) {
            // The lookup result is cached even when it is null, until the next reset.
            selectedItemsTv = toolbar.findViewById(R.id.tv_selected_items_value);
        }
        return selectedItemsTv;
    }

    public void setSelectedTextViewText(String text) {
        getSelectedItemsTextView().setText(text);
    }

    public void enableContextMenuItems(boolean enable) {
        int count = getToolbarChildCount();

        // Starts at index 1, so the first child is never enabled or disabled here; only ImageView
        // children are touched.
        for (int i = 1; i < count; i++) {
            View child = getToolbarChildAt(i);
            if (child instanceof ImageView) {
                child.setEnabled(enable);
            }
        }
    }

    public void hidePremiumFeatures(boolean cardSelectionToolbar) {
        // For a non-selection toolbar the search button is hidden and must exist; for the
        // selection toolbar the collaboration button is hidden only if present.
        if(!cardSelectionToolbar) {
            findViewById(R.id.btn_search).setVisibility(View.GONE);
        } else {
            View btnCollaboration = findViewById(R.id.btn_collaboration);
            if(btnCollaboration != null){
                btnCollaboration.setVisibility(View.GONE);
            }
        }
    }

    public void enableCollaborationItem(boolean isEnabled) {
        findViewById(R.id.btn_collaboration).setEnabled(isEnabled);
    }

    public void showTagManager(boolean show){
        // The tag manager button must exist in the layout for either branch.
        View tagManager = findViewById(R.id.btn_tag_manager);
        if (show) {
            tagManager.setVisibility(View.VISIBLE);
        } else {
            tagManager.setVisibility(View.GONE);
        }
    }

    public void updateLiveModeButton(boolean showLiveModeIcon) {
        // VISIBLE and GONE are the View constants inherited by this layout.
        final int visibility = showLiveModeIcon ? VISIBLE : GONE;
        final View btnLiveMode = findViewById(R.id.btn_live_mode);
        // Layouts without a live mode button are left unchanged.
        if (btnLiveMode != null) {
            btnLiveMode.setVisibility(visibility);
        }
    }
}
