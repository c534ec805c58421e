/*
 * Callbacks through which WritingTouchHandler reports each stroke's begin, moves, end or
 * cancellation.
 */
package com.renreria.mate.gesture;

public interface WritingTouchListener extends GestureListener {

    void onTouchBegin(WritingTouchHandler handler);

    void onTouchMove(WritingTouchHandler handler);

    void onTouchEnd(WritingTouchHandler handler);

    void onTouchCancelled(boolean userCancelled);
}
