package com.renreria.mate.view.utils;

/**
 * Implemented by adapters that let items be reordered by dragging. Only moves are reported here,
 * never swipes.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged far enough to trigger a move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     * @return True if the item was moved to the new adapter position.
     */
    boolean onItemMove(int fromPosition, int toPosition);

}
