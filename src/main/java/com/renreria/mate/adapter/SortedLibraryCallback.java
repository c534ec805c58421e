/*
 * Keeps LibraryNote entries in a SortedList, ordered by creation date, with priority breaking
 * ties. Each insert, removal, move or change is passed on to a RecyclerView adapter and, if one is
 * bound, to a PagerAdapter. These notifications always run on the main looper, directly or by
 * posting, so the pager's cached page count is refreshed together with the grid. bindPagerAdapter
 * and unbindPagerAdapter attach and detach the pager.
 */
package com.renreria.mate.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.mate.model.LibraryNote;

public class SortedLibraryCallback extends SortedList.Callback<LibraryNote> {

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final RecyclerView.Adapter adapter;
    /**
     * Optional second listener; null means only the grid adapter is notified.
     */
    private PagerAdapter pagerAdapter;

    public SortedLibraryCallback(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(LibraryNote o1, LibraryNote o2) {
        boolean o1IsHeader = o1.isHeader();
        boolean o2IsHeader = o2.isHeader();
        // Headers are ordered by their section's creation date and notes by their own, so both
        // kinds sort along one ascending timeline.
        long o1FieldValue = o1IsHeader ? o1.getSection().getCreationDate() : o1.getNote().getCreationDate();
        long o2FieldValue = o2IsHeader ? o2.getSection().getCreationDate() : o2.getNote().getCreationDate();
        int result = ((Long) o1FieldValue).compareTo(o2FieldValue);
        // Tie-break: two unequal entries with the same date, such as a header and a note stamped
        // alike, are ordered by ascending priority.
        if (result == 0 && !o1.equals(o2)) {
            result = Integer.valueOf(o1.getPriority()).compareTo(o2.getPriority());
        }
        return result;
    }

    @Override
    public boolean areContentsTheSame(LibraryNote oldItem, LibraryNote newItem) {
        // A header is always seen as unchanged; two notes match when their last-modified dates are
        // equal.
        return oldItem.isHeader() || newItem.isHeader() || oldItem.getNote().getLastModifiedDate() == newItem.getNote().getLastModifiedDate();
    }

    @Override
    public boolean areItemsTheSame(LibraryNote item1, LibraryNote item2) {
        return item1.equals(item2);
    }

    @Override
    public void onChanged(final int position, final int count) {
        if (adapter != null) {
            // SortedList may call back off the main thread, so adapter notifications are run on, or
            // posted to, the main looper. Positions are those at the time of the change, not of the post.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A single-item change uses notifyItemChanged; a range uses
                    // notifyItemRangeChanged.
                    if (count == 1) {
                        adapter.notifyItemChanged(position);
                    } else {
                        adapter.notifyItemRangeChanged(position, count);
                    }
                    if (pagerAdapter != null) {
                        // The pager is fully refreshed on every change, because its cached count
                        // and pages do not follow single positions.
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onInserted(final int position, final int count) {
        if (adapter != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Inserted positions come straight from SortedList and are passed on
                    // unchanged.
                    adapter.notifyItemRangeInserted(position, count);
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onRemoved(final int position, final int count) {
        if (adapter != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRangeRemoved(position, count);
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onMoved(final int fromPosition, final int toPosition) {
        if (adapter != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A move is passed to the grid as a move; the pager simply rebuilds.
                    adapter.notifyItemMoved(fromPosition, toPosition);
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void bindPagerAdapter(PagerAdapter preview) {
        // Replaces any pager bound before; only one pager is notified at a time.
        pagerAdapter = preview;
    }

    public void unbindPagerAdapter() {
        pagerAdapter = null;
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main looper the notification runs at once; from any other thread it is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainThreadHandler.post(runnable);
        }
    }
}
