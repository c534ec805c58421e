/*
 * Declares one method that hands click handling to a View.OnClickListener.
 */
package com.renreria.mate.controller;

import android.view.View;

public interface ClickDelegate {
    void delegateClickHandling(View.OnClickListener listener);
}
