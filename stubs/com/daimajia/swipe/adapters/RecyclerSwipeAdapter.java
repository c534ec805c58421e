// Stand-in for the swipe-layout library's com.daimajia.swipe.adapters.RecyclerSwipeAdapter (no
// registry serves the library), written for the members the tag manager calls.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout (found by getSwipeLayoutResourceId). Its
 * item manager remembers which positions are open, so reused rows are bound open or closed.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    public class ItemManager {

        private Attributes.Mode mode = Attributes.Mode.Single;
        /** The open row in Single mode, -1 when none is open. */
        private int openPosition = -1;
        private final Set<Integer> openPositions = new HashSet<>();
        /** Every swipe layout bound so far, with the position it was last bound to. */
        private final Map<SwipeLayout, Integer> boundLayouts = new WeakHashMap<>();

        public void setMode(Attributes.Mode mode) {
            this.mode = mode;
            openPosition = -1;
            openPositions.clear();
            for (SwipeLayout layout : new ArrayList<>(boundLayouts.keySet())) {
                layout.close(false);
            }
        }

        /**
         * Binds the row at position: its swipe layout reports opens and closes here, and is shown
         * open only if that position was left open.
         */
        public void bindView(View view, int position) {
            SwipeLayout layout = view.findViewById(getSwipeLayoutResourceId(position));
            if (!boundLayouts.containsKey(layout)) {
                layout.addSwipeListener(new StateListener());
            }
            boundLayouts.put(layout, position);
            if (isOpen(position)) {
                layout.open(false);
            } else {
                layout.close(false);
            }
        }

        /** In Single mode a one-entry list holding the open position, or -1 when none is open. */
        public List<Integer> getOpenItems() {
            return mode == Attributes.Mode.Single ? Collections.singletonList(openPosition) : new ArrayList<>(openPositions);
        }

        public void closeItem(int position) {
            setClosed(position);
            for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<>(boundLayouts.entrySet())) {
                if (entry.getValue() == position) {
                    entry.getKey().close();
                }
            }
        }

        public void closeAllItems() {
            openPosition = -1;
            openPositions.clear();
            for (SwipeLayout layout : new ArrayList<>(boundLayouts.keySet())) {
                layout.close();
            }
        }

        private boolean isOpen(int position) {
            return mode == Attributes.Mode.Single ? openPosition == position : openPositions.contains(position);
        }

        private void setClosed(int position) {
            if (openPosition == position) {
                openPosition = -1;
            }
            openPositions.remove(position);
        }

        private class StateListener implements SwipeLayout.SwipeListener {

            @Override
            public void onStartOpen(SwipeLayout layout) {
                // One open row at a time: the others close as soon as this one starts to open.
                if (mode == Attributes.Mode.Single) {
                    for (SwipeLayout other : new ArrayList<>(boundLayouts.keySet())) {
                        if (other != layout) {
                            other.close();
                        }
                    }
                }
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                Integer position = boundLayouts.get(layout);
                if (position != null) {
                    openPosition = position;
                    openPositions.add(position);
                }
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                Integer position = boundLayouts.get(layout);
                if (position != null) {
                    setClosed(position);
                }
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        }
    }
}
