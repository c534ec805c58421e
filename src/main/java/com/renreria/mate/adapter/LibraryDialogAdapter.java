/*
 * Supplies ViewPager pages built from a list of layout resource ids, which addPageId can extend at
 * runtime. A page whose root view implements LibraryPage receives the delegated click listener.
 * setPrimaryItem records the page on screen so callers can reach it through getCurrentPage. The
 * whats_new_user layout has its text filled in from a string resource when inflated.
 */
package com.renreria.mate.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.mate.R;

import java.util.ArrayList;
import java.util.List;

public class LibraryDialogAdapter extends PagerAdapter {
    private List<Integer> pages;
    private LibraryPage currentPage;
    private View.OnClickListener onClickListener;

    public LibraryDialogAdapter(int... layoutIds) {
        initPages(layoutIds);
    }

    public void delegateClickHandling(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void addPageId(int pageId) {
        // After notifyDataSetChanged the pager sees the larger count, while pages already built
        // stay in place.
        pages.add(Integer.valueOf(pageId));
        super.notifyDataSetChanged();
    }

    private void initPages(int[] layoutIds) {
        pages = new ArrayList<>(layoutIds.length);
        for (int layoutId : layoutIds) {
            pages.add(layoutId);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());

        View view = null;
        // An out-of-range position inflates nothing and returns null.
        if (position >= 0 && position < pages.size()) {
            int layoutId = pages.get(position);
            view = layoutInflater.inflate(layoutId, container, false);
            if (layoutId == R.layout.whats_new_user) {
                TextView textView = view.findViewById(R.id.library_dialog_page_text);
                textView.setText(view.getResources().getString(R.string.whats_new_user_description));
            }

            container.addView(view);
            // The listener is handed over only if it was delegated before the page was inflated.
            // delegateClickHandling with a listener must therefore come before the pager builds
            // its pages.
            if (onClickListener != null) {
                delegateClickHandling(view);
            }
        }

        return view;
    }

    public void delegateClickHandling(View view) {
        // Pages whose root does not implement LibraryPage receive no listener.
        if (view instanceof LibraryPage) {
            ((LibraryPage) view).delegateClickHandling(onClickListener);
        }
    }

    public LibraryPage getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // Null when the page on screen does not implement LibraryPage.
        currentPage = object instanceof LibraryPage ? (LibraryPage) object : null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    /**
     * Implemented by a page's root view so it can take the shared click listener. It also declares
     * setButtonsEnabled for switching the page's buttons on or off.
     */
    public interface LibraryPage {
        void delegateClickHandling(View.OnClickListener onClickListener);

        void setButtonsEnabled(boolean enabled);
    }
}
