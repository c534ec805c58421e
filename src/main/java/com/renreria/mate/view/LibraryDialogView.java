/*
 * A FrameLayout that holds a swipeable pager of pages, a close button and an optional
 * page-progress indicator, all found by id once inflation finishes. Setters called before
 * onFinishInflate only store their values, and onFinishInflate then applies them to the pager and
 * indicator. Setters called later apply at once where the pager already exists. The indicator
 * follows the pager through a lazily created page-change listener and through
 * showNextPage/showPreviousPage, which both set a one-based progress value. A tap on the close
 * button is passed to an optional OnDismissListener.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryDialogAdapter;

/**
 * Dialog View
 */
public class LibraryDialogView extends FrameLayout {

    // View elements
    private ViewGroup container;
    private View buttonClose;
    private CustomPageIndicator pagerIndicator;
    private CustomViewPager viewPager;
    private PagerAdapter pagerAdapter;

    // Parameters
    private int offscreenPageLimit;
    private boolean pagerIndicatorVisible;
    private boolean pageSwipeEnabled;

    // Listeners
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private LibraryDialogView.OnDismissListener onDismissListener;

    public LibraryDialogView(Context context) {
        super(context);
    }

    public LibraryDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // -----------------------------------//
    // PROPERTIES
    // -----------------------------------//

    public void setPagerAdapter(PagerAdapter adapter) {
        // The adapter is kept so that onFinishInflate can attach it when this is called before the
        // pager has been found.
        pagerAdapter = adapter;
        if (null != viewPager) {
            viewPager.setAdapter(adapter);
        }
    }

    public LibraryDialogAdapter getPagerAdapter() {
        // Assumes the stored adapter is a LibraryDialogAdapter; any other PagerAdapter makes this
        // cast throw ClassCastException.
        return (LibraryDialogAdapter) pagerAdapter;
    }

    /**
     * The value is only stored; the pager receives it in onFinishInflate, so a call after
     * inflation does not change an already attached pager.
     */
    public void setOffscreenPageLimit(int offscreenPageLimit) {
        this.offscreenPageLimit = offscreenPageLimit;
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public void setPagerIndicatorVisible(boolean pagerIndicatorVisible) {
        // The flag is stored even before inflation; onFinishInflate replays it through this method
        // once the indicator exists.
        this.pagerIndicatorVisible = pagerIndicatorVisible;

        if (null != pagerIndicator) {
            if (!pagerIndicatorVisible) {
                pagerIndicator.setVisibility(View.GONE);

                // Remove OnPageChangeListener
                if (null != onPageChangeListener) {
                    // Detaching the listener stops page changes from updating the hidden
                    // indicator.
                    viewPager.removeOnPageChangeListener(onPageChangeListener);
                }
            } else {
                pagerIndicator.setVisibility(View.VISIBLE);
                // Reads the adapter's page count, so an adapter must be set before the indicator
                // is shown.
                pagerIndicator.setCount(pagerAdapter.getCount());

                // Create or remove OnPageChangeListener
                if (null == onPageChangeListener) {
                    onPageChangeListener = getOnPageChangeListener(pagerIndicator);
                } else {
                    // Removing before re-adding keeps the same listener from being registered
                    // twice when visibility is set to true repeatedly.
                    viewPager.removeOnPageChangeListener(onPageChangeListener);
                }

                // Add OnPageChangeListener
                viewPager.addOnPageChangeListener(onPageChangeListener);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        // Adds to the pager's listeners rather than replacing the indicator listener, and it needs
        // the pager to exist, so call it only after inflation.
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    private ViewPager.OnPageChangeListener getOnPageChangeListener(final CustomPageIndicator pagerIndicator) {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based and indicator progress is one-based: selecting
                // index 2 shows progress 3.
                pagerIndicator.setProgress(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    public void setPageSwipeEnabled(boolean pageSwipeEnabled) {
        this.pageSwipeEnabled = pageSwipeEnabled;
        if (null != viewPager) {
            viewPager.setSwipeEnabled(this.pageSwipeEnabled);
        }
    }

    // -----------------------------------//
    // VIEW LIFE CYCLE
    // -----------------------------------//

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Container
        container = findViewById(R.id.library_dialog_container);

        // Pager
        viewPager = findViewById(R.id.library_dialog_pager);
        // Applies the values that setters stored before inflation.
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setSwipeEnabled(pageSwipeEnabled);

        // Close Button
        buttonClose = findViewById(R.id.library_dialog_close_button);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onDismissListener) {
                    onDismissListener.onDismiss();
                }
            }
        });

        // Pager Indicator
        pagerIndicator = findViewById(R.id.library_dialog_pager_indicator);
        // Replays the stored flag now that the indicator exists; when it is true, this creates and
        // attaches the page listener.
        setPagerIndicatorVisible(pagerIndicatorVisible);
    }

    // -----------------------------------//
    // OTHER
    // -----------------------------------//

    public void showNextPage(boolean animation) {
        int currentItem = viewPager.getCurrentItem();
        // The last index is count - 1; with 5 pages and the current index at 4, the pager does not
        // move.
        if (currentItem < (pagerAdapter.getCount() - 1)) {
            if(animation) {
                viewPager.setItemPositionWithAnimation(currentItem + 1);
            }
            else {
                viewPager.setItemPositionNoAnimation(currentItem + 1);
            }

        }
        if (pagerIndicatorVisible) {
            // currentItem + 2 is the one-based number of the page moved to: going from index 1 to
            // index 2 shows progress 3.
            pagerIndicator.setProgress(currentItem + 2);
        }
    }

    public void showPreviousPage(boolean animation) {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            if(animation) {
                viewPager.setItemPositionWithAnimation(currentItem - 1);
            }
            else {
                viewPager.setItemPositionNoAnimation(currentItem - 1);
            }

        }
        if (pagerIndicatorVisible) {
            // Moving back from index 2 to index 1 leaves the one-based page number 2, which equals
            // the old currentItem.
            pagerIndicator.setProgress(currentItem);
        }
    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    // -----------------------------------//
    // LISTENERS
    // -----------------------------------//

    public interface OnDismissListener {

        void onDismiss();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void hideCloseButton() {
        // Needs onFinishInflate to have run, because before then buttonClose is null.
        buttonClose.setVisibility(GONE);
    }

}
