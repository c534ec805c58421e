package com.renreria.mate.listener;

/**
 * An listener interface that contains onBackPressed callback
 */
public interface OnBackPressedListener {

    /**
     * onBackPressed() callback
     * @return true if consumed, false otherwise
     */
    boolean onBackPressed();
}
