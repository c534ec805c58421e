/*
 * Callbacks that report an edit ending in a save, a cancel, or a note loading failure.
 */
package com.renreria.mate.listener;

public interface BaseEditListener {
	
	void onSave(String name);
	
	void onCancel();
	
	void onNoteLoadingError();

}
