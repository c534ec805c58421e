package com.renreria.mate.listener;

import java.util.Set;

/**
 * Public callback interface for synchronization of notes.
 */
public interface SyncNotesListener {

	/**
	 * Response completion of an synchronization request of note. 
	 * 
	 * @param syncIdSet The note cloud id of note to synchronize.
	 */
	public void onResponse(Set<Long> syncIdSet);

}
