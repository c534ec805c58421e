/*
 * Wraps the library screen's layout. After inflation it resolves the grid recycler, its container,
 * the sticky header, the no-match message, the progress indicator, the live mode button and the
 * optimising text. It then exposes narrow methods that forward to the recycler and its layout
 * manager. Touch events go to the children and then always to the recycler's scale detector. The
 * empty layout sits in a view stub that is inflated only on first use, and a create-note click
 * listener can be set before or after that: whichever comes second wires it. Most methods assume
 * onFinishInflate has run, since they use the resolved fields without null checks.
 */
package com.renreria.mate.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ViewStubCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.controller.library.LibraryLayoutManager;

public class LibraryView extends ToolbarView {

    private TextView optimisingTextView;
    private View noMatchView;
    private View stickyHeader;
    private View progressIndicator;
    private LibraryRecyclerView libraryRecyclerView;
    private FrameLayout libraryContainer;
    /**
     * The decoration last added through setLibraryRecyclerViewItemDecorator, remembered so the
     * next call can remove it.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    private View liveModeButton;
    /**
     * Set once the stub is inflated; tells setCreateNoteListener whether the buttons already exist
     * to receive the listener.
     */
    private boolean emptyLayoutInflated = false;
    private View emptyView;
    /**
     * Kept so getEmptyLayout can attach it on the first inflation if it was set earlier.
     */
    private View.OnClickListener emptyLayoutClickListener;

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LibraryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups need the inflated children, and every field is later used without a null
        // check, so each of these ids must exist in the layout.
        libraryRecyclerView = findViewById(R.id.rv_library);
        libraryContainer = findViewById(R.id.library_container);
        noMatchView = findViewById(R.id.text_search_message_container);
        stickyHeader = findViewById(R.id.tv_header);
        progressIndicator = findViewById(R.id.migrate_data_progress);
        liveModeButton = findViewById(R.id.btn_live_mode);
        optimisingTextView = findViewById(R.id.optimising_text);

        // The no-match message's header and body are set once here to the tag-manager texts;
        // showNoMatchView only toggles its visibility afterwards.
        TextView header = noMatchView.findViewById(R.id.text_search_message_header);
        header.setText(R.string.tag_manager_no_match_title);
        TextView description = noMatchView.findViewById(R.id.text_search_message_text);
        description.setText(R.string.tag_manager_no_match_description);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Ensure that scaling input events go to view even if they don't hit the recycler view
        super.dispatchTouchEvent(ev);
        // The children's dispatch result is not returned: the return value reports only whether
        // the scale detector consumed the event, so a pinch outside the recycler still reaches it.
        return libraryRecyclerView.getScaleDetector().onTouchEvent(ev);
    }

    public int getContainerId(){
        return libraryContainer.getId();
    }

    @Override
    public void updateLiveModeButton(boolean enabled) {
        // GONE rather than INVISIBLE so the hidden button takes no space; a null button is
        // skipped.
        int visibility = (enabled ? View.VISIBLE : View.GONE);
        View v = getLiveModeButton();
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public void scrollToPosition(int resultSelectedPosition) {
        libraryRecyclerView.scrollToPosition(resultSelectedPosition);
    }

    public void smoothScrollToPosition(int pos) {
        libraryRecyclerView.smoothScrollToPosition(pos);
    }
    public void setLibraryRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        libraryRecyclerView.setAdapter(adapter);
    }

    public void setLibraryRecyclerViewLayoutManager(RecyclerView.LayoutManager layoutManager) {
        libraryRecyclerView.setLayoutManager(layoutManager);
    }

    public void addOnItemTouchListener(RecyclerView.OnItemTouchListener itemTouchListener) {
        libraryRecyclerView.addOnItemTouchListener(itemTouchListener);
    }

    public void removeOnItemTouchListener(RecyclerView.OnItemTouchListener listener) {
        libraryRecyclerView.removeOnItemTouchListener(listener);
    }

    public void setLibraryRecyclerViewItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
        libraryRecyclerView.setItemAnimator(itemAnimator);
    }

    public void setStickyHeader() {
        libraryRecyclerView.setStickyHeader(stickyHeader);
    }

    public void registerRecyclerViewAdapterObservable(RecyclerView.AdapterDataObserver adapterDataObserver) {
        // With no adapter set yet this does nothing, so call it after
        // setLibraryRecyclerViewAdapter; the observer is not remembered for a later adapter.
        if (libraryRecyclerView.getAdapter() != null) {
            libraryRecyclerView.getAdapter().registerAdapterDataObserver(adapterDataObserver);
        }
    }

    public void setCreateNoteListener(View.OnClickListener clickListener) {
        // Stored so a later first inflation can apply it; if the stub is already inflated, the
        // buttons get it now.
        emptyLayoutClickListener = clickListener;
        if (emptyLayoutInflated) {
            setEmptyLayoutClickListener(clickListener);
        }
    }

    private void setEmptyLayoutClickListener(View.OnClickListener clickListener) {
        // The create-note button and the new-blank-page text share one listener. When called from
        // getEmptyLayout, emptyView is already assigned, so these calls do not inflate again.
        getEmptyLayout().findViewById(R.id.btn_create_note).setOnClickListener(clickListener);
        getEmptyLayout().findViewById(R.id.tv_new_blankpage).setOnClickListener(clickListener);
    }

    public LibraryRecyclerViewAdapter getLibraryRecyclerViewAdapter() {
        return (LibraryRecyclerViewAdapter) libraryRecyclerView.getAdapter();
    }

    public LibraryRecyclerView getLibraryRecyclerView() {
        return libraryRecyclerView;
    }

    public View getEmptyLayout() {
        if (emptyView == null) {
            // Inflating replaces the stub in the hierarchy, so it can happen only once; the result
            // is cached and later calls return it.
            emptyView = ((ViewStubCompat) findViewById(R.id.empty)).inflate();
            emptyLayoutInflated = true;
            if (emptyLayoutClickListener != null) {
                setEmptyLayoutClickListener(emptyLayoutClickListener);
            }
        }
        return emptyView;
    }

    public View getLiveModeButton() {
        return liveModeButton;
    }

    @Override
    public void removeAllToolbarViews(Animator.AnimatorListener listener) {
        super.removeAllToolbarViews(listener);
    }

    public void scrollToPositionWithOffset(int pageToScrollTo, int offset) {
        // Requires a GridLayoutManager or subclass to be set, otherwise the cast throws; with none
        // set the call fails on null.
        GridLayoutManager layoutManager = (GridLayoutManager) libraryRecyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(pageToScrollTo, offset);
    }

    public int getFirstVisiblePosition() {
        GridLayoutManager layoutManager = (GridLayoutManager) libraryRecyclerView.getLayoutManager();
        // Returns the adapter index of the first item fully on screen, or RecyclerView.NO_POSITION
        // (-1) when none is.
        return layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    public void clearStickyHeaderLogic() {
        libraryRecyclerView.clearStickyHeader();
    }

    public void clearStickyHeaderNoLayoutReset() {
        libraryRecyclerView.clearStickyHeaderNoLayoutReset();
    }

    public void forceStickyHeaderOnLayoutLogic() {
        libraryRecyclerView.onLayoutLogic();
    }

    public int getFirstCompletelyVisiblePosition() {
        // Delegates to the recycler's own getFirstVisiblePosition, not to the layout manager query
        // used by getFirstVisiblePosition above.
        return libraryRecyclerView.getFirstVisiblePosition();
    }

    public boolean isSmallLayout() {
        return libraryRecyclerView.isSmallLayout();
    }

    public void setSpanCount(int spanCount) {
        // The layout manager must be a LibraryLayoutManager, or the cast throws.
        LibraryLayoutManager layoutManager = (LibraryLayoutManager) libraryRecyclerView.getLayoutManager();
        layoutManager.setSpanCount(spanCount);
    }

    public void setLibraryRecyclerViewItemDecorator(RecyclerView.ItemDecoration itemDecoration) {
        // Only the decoration added by the previous call is removed, so this method keeps at most
        // one of its own on the recycler.
        if (this.itemDecoration != null) {
            libraryRecyclerView.removeItemDecoration(this.itemDecoration);
        }
        this.itemDecoration = itemDecoration;
        libraryRecyclerView.addItemDecoration(this.itemDecoration);
    }

    public FrameLayout.LayoutParams getRecyclerViewLayoutParams() {
        // The cast assumes the recycler's parent is a FrameLayout, since layout params take the
        // parent's type.
        return (FrameLayout.LayoutParams) libraryRecyclerView.getLayoutParams();
    }

    public void setRecyclerViewLayoutParams(FrameLayout.LayoutParams libraryRecyclerViewLayoutParams) {
        libraryRecyclerView.setLayoutParams(libraryRecyclerViewLayoutParams);
    }

    public void showNoMatchView(boolean show) {
        if (show) {
            noMatchView.setVisibility(View.VISIBLE);
        } else {
            noMatchView.setVisibility(View.GONE);
        }
    }

    public void showTextSearch(boolean show) {
        // Looked up on each call and null-checked, so a layout without the search button just
        // ignores the request.
        View textSearchView = findViewById(R.id.btn_search);
        if (textSearchView == null) {
            return;
        }
        if (show) {
            textSearchView.setVisibility(View.VISIBLE);
        } else {
            textSearchView.setVisibility(View.GONE);
        }
    }

    public void shouldShowEmptyLayout(boolean isFilterApplied, int size) {
        // With a filter active, the empty layout stays hidden even when nothing matches, and the
        // sticky header is left as it is. Without a filter: size 0 shows the empty layout and
        // hides the header; size 1 hides both; size 2 or more hides the empty layout and shows the
        // header. Either branch inflates the stub if needed.
        if (isFilterApplied) {
            getEmptyLayout().setVisibility(View.GONE);
        } else {
            getEmptyLayout().setVisibility(size > 0 ? View.GONE : View.VISIBLE);
            getLibraryRecyclerView().setStickyHeaderVisibility(size > 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void hideEmptyLayout() {
        getEmptyLayout().setVisibility(View.GONE);
        getLibraryRecyclerView().setStickyHeaderVisibility(View.GONE);
    }

    public void showProgressIndicator(boolean updatedOptimizeText){
        // Hiding the empty layout also hides the sticky header and inflates the stub on first use.
        // The optimising text is only ever hidden here, never made visible.
        hideEmptyLayout();
        if(!updatedOptimizeText){
            optimisingTextView.setVisibility(View.GONE);
        }
        progressIndicator.setVisibility(View.VISIBLE);
    }

    public void hideProgressIndicator(){
        progressIndicator.setVisibility(View.GONE);
    }
}
