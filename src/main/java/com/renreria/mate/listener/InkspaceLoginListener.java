/*
 * Single callback through which an implementer is asked to start a login.
 */
package com.renreria.mate.listener;

public interface InkspaceLoginListener {

    void onInkSpaceLoginRequested();

}
