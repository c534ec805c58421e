/*
 * A grid RecyclerView that drives an external sticky section-header TextView. On each scroll it
 * compares the first visible and first completely visible adapter positions against the adapter's
 * section data. From that it decides which section label the header shows and how far to push the
 * header up as the next section's header row arrives. The scroll listener, each layout pass and
 * outside calls such as changeLayout, scrollToPosition and onMoveFinished all read and write
 * shared fields: the shown header position, the last handled position, the scrolling and measuring
 * flags, and the scroll direction. Scroll handling is skipped while a pinch-scale gesture is in
 * progress.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;

/**
 * Represents elements for providing stickyHeaders for a RecyclerView
 */

public class LibraryRecyclerView extends RecyclerView {

    /**
     * While true, checkForScrolling translates the sticky header to follow an incoming section
     * header row; false leaves the header where it is.
     */
    private boolean scrollingStart;
    private LibraryRecyclerViewAdapter adapter;
    private View stickyHeader;
    private GridLayoutManager manager;
    private boolean onLayoutChange;

    private int firstVisiblePos;
    private int firstCompletelyVisiblePos;

    /**
     * Adapter position of the header currently shown; -1 means none, which makes the next scroll
     * call resetHeader.
     */
    private int stickyHeaderPos = -1;
    /**
     * Header heights used in the push offset; setMeasurements fills both from the sticky header's
     * own height.
     */
    private int nextH;
    private int prevH;

    /**
     * The first completely visible position that was last handled; the scroll listener skips
     * header changes while this is unchanged.
     */
    private int positionOfLastUsedVisibleItem = -1;
    private boolean doneMeasuring;
    private boolean onOrientationChange;
    /**
     * Positive for downward scrolling; when dy is 0 the value comes from determineDirection.
     */
    private int direction;
    private static final String TAG = "LibraryRecyclerView";
    private static final boolean DEBUG = false;
    private ScaleGestureDetector scaleDetector;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {

            // The sticky header is not updated while a pinch-scale gesture is running.
            if (scaleDetector!= null && scaleDetector.isInProgress()) {
                return;
            }

            super.onScrolled(rv, dx, dy);
            if (stickyHeader != null) {
                firstVisiblePos = manager.findFirstVisibleItemPosition();
                firstCompletelyVisiblePos = manager.findFirstCompletelyVisibleItemPosition();

                // RecyclerView also calls onScrolled with dy 0 after a layout pass, so the
                // direction is then inferred from whether the list is at its bottom.
                direction = (dy == 0) ? determineDirection() : dy;

                // change overscroll mode to avoid ambiguity when snapping back
                setOverScrollMode(direction <= 0 ? OVER_SCROLL_NEVER : OVER_SCROLL_ALWAYS);
                if (firstVisiblePos != NO_POSITION && firstCompletelyVisiblePos != positionOfLastUsedVisibleItem) {
                    boolean itemHeader = adapter.isItemHeader(firstCompletelyVisiblePos);
                    // Example: with first visible 4 and header 5 first completely visible, the
                    // result is true and the shown header must be pushed out. It is also true when
                    // a header other than position 0 is itself the first visible item.
                    boolean needScrolling =
                            itemHeader && (firstCompletelyVisiblePos != firstVisiblePos ||
                                    adapter.isItemHeader(firstVisiblePos) && firstVisiblePos != 0);
                    if (!needScrolling) {
                        scrollingStart = false;
                    }
                    changeStickyHeader(itemHeader, needScrolling);
                    positionOfLastUsedVisibleItem = firstCompletelyVisiblePos;
                }
                checkForScrolling();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView rv, int state) {
            super.onScrollStateChanged(rv, state);
        }
    };

    public LibraryRecyclerView(Context context) {
        super(context);
        init();
    }

    public LibraryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LibraryRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initiate
     */
    private void init() {
        addOnScrollListener(scrollListener);
    }

    /**
     * Override setLayoutManager to keep a reference to the grid layout manager
     * @param layout the layout manager, expected to be a GridLayoutManager
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Cast without a check, so only a GridLayoutManager can be used.
        manager = (GridLayoutManager) layout;
    }

    /**
     * Override onLayout to reset the sticky header after each layout pass
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        setOverScrollMode(OVER_SCROLL_NEVER);
        // Each layout pass re-checks the header, because item positions may have shifted without a
        // scroll callback.
        resetStickyHeader();
    }



    @Override
    public void setAdapter(Adapter view) {
        super.setAdapter(view);

        adapter = (LibraryRecyclerViewAdapter) view;
    }

    /**
     * Set sticky header. This should be called externally from your controller.
     *
     * @param view the view used as sticky header, expected to be a TextView
     */
    public void setStickyHeader(View view) {
        this.stickyHeader = view;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec){
        super.onMeasure(widthSpec,heightSpec);
    }

    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Resets the position and text of the sticky header based on where the dataset is.
     */
    public void resetStickyHeader() {
        if (stickyHeader != null) {
            checkHeaderPositionOnPinch();
        }
    }

    public void clearStickyHeader() {
        // Resets the tracked positions so that the next scroll treats no header as shown.
        clearStickyHeaderNoLayoutReset();
        ((TextView) stickyHeader).setText("");
        stickyHeader.setVisibility(View.INVISIBLE);
    }

    public void clearStickyHeaderNoLayoutReset() {
        stickyHeaderPos = -1;
        onOrientationChange = false;
        onLayoutChange = false;
        firstVisiblePos = -1;
        firstCompletelyVisiblePos = -1;
        positionOfLastUsedVisibleItem = -1;
    }

    private void checkHeaderPositionOnPinch(){
        // Continues only after an orientation change, or when the first completely visible item
        // changed and is a header.
        if(!onOrientationChange && (positionOfLastUsedVisibleItem == firstCompletelyVisiblePos || !adapter.isItemHeader(firstCompletelyVisiblePos))){
            return;
        }
        // The header is rebuilt when the partly and fully visible items belong to different
        // sections, or when the shown label differs from the first visible item's section.
        if(adapter.getHeaderPositionForItem(firstVisiblePos) != adapter.getHeaderPositionForItem(firstCompletelyVisiblePos) || checkForDifferentFirstItems()){
            onLayoutLogic();
        }
    }

    private boolean checkForDifferentFirstItems(){

        String shownHeaderText = ((TextView)stickyHeader).getText().toString();
        // Clamps after items are removed: with 10 items and firstVisiblePos 12, the value becomes
        // 9.
        if(firstVisiblePos >= adapter.getItemCount()){
            firstVisiblePos = adapter.getItemCount()-1;
        }
        String firstVisibleHeaderText = adapter.getHeaderText(firstVisiblePos);
        boolean different = !shownHeaderText.equalsIgnoreCase(firstVisibleHeaderText);
        if(different){
            ((TextView) stickyHeader).setText(firstVisibleHeaderText);
        }
        return different;

    }


    /**
     * Restarts the sticky header measuring and repositions it.
     */
    public void onLayoutLogic() {
        startScrolling();
        setMeasurements();
        checkForScrolling();
        positionOfLastUsedVisibleItem = firstCompletelyVisiblePos;
    }

    public void setOnLayoutChange(boolean onLayoutChange) {
        this.onLayoutChange = onLayoutChange;
    }

    private void resetHeader(int pos){
        if(!onLayoutChange){
            scrollingStart = false;
        }
        if(onOrientationChange){
            onOrientationChange = false;
        }

        if (stickyHeader != null && stickyHeaderPos != adapter.getHeaderPositionForItem(pos)) {
            // Moves the header back to the list's top edge, undoing any push translation.
            stickyHeader.setTranslationY(getTop());
            stickyHeader.setVisibility(View.VISIBLE);
            if(direction < 0 && adapter.isItemHeader(firstCompletelyVisiblePos)){
                // The child index is the offset from the first visible item; with first visible 7
                // and the header at 8, child 1 is shown again while scrolling up.
                manager.getChildAt(firstCompletelyVisiblePos - firstVisiblePos).setVisibility(View.VISIBLE);
            }
            ((TextView) stickyHeader).setText(adapter.getHeaderText(pos));
            stickyHeaderPos = adapter.getHeaderPositionForItem(pos);

        }
        if(onLayoutChange && adapter.getHeaderPositionForItem(firstCompletelyVisiblePos) == stickyHeaderPos){
            onLayoutChange = false;
        }
    }

    private void startScrolling(){
        scrollingStart = true;
        doneMeasuring = false;
    }

    private void setMeasurements(){
        prevH = stickyHeader.getHeight();
        nextH = stickyHeader.getHeight();
        // Measuring counts as done only after the header has been laid out with a height above
        // zero.
        doneMeasuring = prevH > 0 && nextH > 0;
    }


    /**
     * Prepares the sticky header for a layout change and requests simple animations
     * for the next layout pass.
     */
    public void changeLayout() {
        startScrolling();
        onLayoutChange = true;
        onOrientationChange = false;
        firstCompletelyVisiblePos = manager.findFirstCompletelyVisibleItemPosition();
        manager.requestSimpleAnimationsInNextLayout();
        // Marking the last visible position as handled keeps the next scroll from changing the
        // header before the new layout settles.
        positionOfLastUsedVisibleItem = manager.findLastVisibleItemPosition();

    }

    public int getLastVisibleItemPosition() {
        return manager.findLastVisibleItemPosition();
    }

    private void changeStickyHeader(boolean currIsHeader, boolean needScrolling) {
        if (stickyHeaderPos == -1) {
            resetHeader(firstVisiblePos);
            // The first header assignment sets this flag, so checkHeaderPositionOnPinch runs in
            // full on the next layout pass.
            onOrientationChange = true;
        } else if (currIsHeader && needScrolling) {
            // When the header row is itself first visible, the item before it is used, so the
            // previous section's label stays while it is pushed; with both positions at 8,
            // resetHeader(7) is called.
            resetHeader(firstVisiblePos == firstCompletelyVisiblePos ? firstVisiblePos - 1 : firstVisiblePos);
            startScrolling();
        } else {
            if (adapter.getHeaderPositionForItem(firstVisiblePos) != stickyHeaderPos) {
                resetHeader(firstVisiblePos);
            } else if(stickyHeaderPos == firstVisiblePos && firstVisiblePos == 0 && manager.getChildCount() > 0 && stickyHeader.getY() != 0){
                // At the very top, the header is snapped back to y 0 in case a push left it
                // shifted.
                stickyHeader.setY(0);
            }
        }
    }

    private void checkForScrolling() {

        if (scrollingStart) {
            int v = 0;
            View child = getChildAt(firstCompletelyVisiblePos - firstVisiblePos);
            if(child == null){
                return;
            }
            if(firstCompletelyVisiblePos >= firstVisiblePos && getChildCount() > 0){
                v = child.getTop();

            }
            // The push applies only while the incoming header row is still below the top edge.
            if (v <= 0) {
                return;
            }
            if (!doneMeasuring) {
                setMeasurements();
            }
            int add = 0;
            if(doneMeasuring) {
                // prevH and nextH both come from the sticky header, so the first term is zero and
                // add equals the header height. With a 60px header and the row top at 40, the
                // translation is min(0, 40 - 60) = -20.
                add = (prevH - nextH) * direction * Math.abs(v) / ((direction < 0) ? nextH : prevH) + ((direction > 0) ? nextH : prevH);
            }

            // push the sticky header up by the overlap with the next header
            stickyHeader.setTranslationY(Math.min(0, v - add));
        }
    }

    private void ensureVisibleHeaders(){
        int lastVisible = manager.findLastVisibleItemPosition();
        while(lastVisible >  firstVisiblePos){
            // jump to the header of the section containing lastVisible
            lastVisible = adapter.getItemForPosition(lastVisible).getSection().getSectionFirstPosition();
            int h = lastVisible - firstVisiblePos;
            if (h >= 0 && stickyHeaderPos != lastVisible) {
                manager.getChildAt(h).setVisibility(View.VISIBLE);
            }
            lastVisible--;
        }
    }

    public void checkPosition(int pos){
        if(manager.findFirstVisibleItemPosition() == pos && adapter.isItemHeader(pos)){
            // Hides the list's own header row when it sits under the sticky header at the top.
            manager.getChildAt(0).setVisibility(View.INVISIBLE);
        }
    }

    public void onMoveFinished(int pos){

        // When the moved item is first visible, the sticky label is updated from it; otherwise a
        // moved header row inside the screen is made visible.
        if(manager.findFirstVisibleItemPosition() == pos){
            ((TextView) stickyHeader).setText(adapter.getHeaderText(pos));
        } else if(adapter.isItemHeader(pos)){
            int i = pos - manager.findFirstVisibleItemPosition();
            View view = manager.getChildAt(i);
            if(view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The manager tells us we reached the bottom when the last completely visible item is the last item
     * @return -1 at the bottom, 1 otherwise
     */
    private int determineDirection(){
        // Reaching the last item yields -1, which the scroll listener treats as upward and which
        // switches over-scroll off.
        return (manager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) ? -1 : 1;
    }

    public void setStickyHeaderVisibility(int visibility) {
        if (stickyHeader != null) stickyHeader.setVisibility(visibility);
    }


    public int getFirstVisiblePosition() {
        // Returns -1 before a layout manager is set.
        return manager != null ? manager.findFirstCompletelyVisibleItemPosition() : -1;
    }

    public boolean isSmallLayout() {
        return adapter.isSmallLayout();
    }

    public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.scaleDetector = scaleGestureDetector;
    }

    public ScaleGestureDetector getScaleDetector() {
        return scaleDetector;
    }

    public void removeAllItemDecorations() {
        // Index 0 is removed repeatedly because each removal shifts the remaining decorations
        // down.
        while (getItemDecorationCount() > 0) {
            removeItemDecorationAt(0);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);

        // We need to inform sticky header
        boolean currIsHeader = adapter.isItemHeader(firstCompletelyVisiblePos);
        // Uses the positions stored by the last scroll callback, because the jump has not been
        // laid out yet at this point.
        boolean needScrolling =
                currIsHeader && (firstCompletelyVisiblePos != firstVisiblePos ||
                        adapter.isItemHeader(firstVisiblePos) && firstVisiblePos != 0);
        if (!needScrolling) {
            scrollingStart = false;
        }
        changeStickyHeader(currIsHeader, needScrolling );
    }
}
