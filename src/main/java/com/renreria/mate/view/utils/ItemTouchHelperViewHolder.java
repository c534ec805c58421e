package com.renreria.mate.view.utils;

/**
 * Implemented by view holders that change their look while being dragged or swiped. Each selection
 * is paired with a later clear.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when an item is first registered as being moved or swiped.
     * Implementations should update the item view to indicate its active state.
     */
    void onItemSelected();


    /**
     * Called when the move or swipe has completed, and the active item
     * state should be cleared.
     */
    void onItemClear();

}
