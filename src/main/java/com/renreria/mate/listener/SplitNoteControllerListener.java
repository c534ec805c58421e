/*
 * Edit callbacks, plus a report of the start order index chosen for splitting.
 */
package com.renreria.mate.listener;

public interface SplitNoteControllerListener extends BaseEditListener {

	void onSplittingIndexEstablished(int startOrderIndex);

}
