/*
 * Search callbacks: open a note preview by id, or cancel; the login request is inherited.
 */
package com.renreria.mate.listener;

public interface TextSearchControllerListener extends InkspaceLoginListener {

    void onNotePreviewRequested(int noteId);

    void onCancel();

}
