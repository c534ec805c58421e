package com.renreria.mate.listener;

/**
 * Combines toolbar menu setup, text export and login requests with the preview's note actions.
 * Every note action identifies its note by an integer id.
 */
public interface PreviewControllerListener extends BaseToolbarControllerListener, InkspaceLoginListener {

	/**
	 * Callback for the preview: Finish the activity
	 * */
	public void finishActivity();

	/**
	 * Callback for the edit toolbar button: Called when note editing is requested
	 *
	 * @param noteId The id of the note for which the user clicked on edit
	 *
	 * */
	public void onNoteEditRequested(int noteId);
	
	/**
	 * Callback for the edit toolbar button: Called when note is opening in live quick mode
	 *
	 * @param noteId The id of the note for which the user clicked on edit
	 *
	 * */
	public void onNoteOpenInLiveModeRequested(int noteId);
	
	/**
	 * Callback for the split toolbar button: Called when note splitting is requested
	 * 
	 * @param noteId The id of the note for which the user clicked on split button from coverflow
	 * */
	public void onNoteSplitRequested(int noteId);
	
	/**
	 * Callback when housing template image is changed from toggle button menu
	 * 
	 * @param housingTemplate The new housing template to display for the loaded notes
	 * */
	public void onTemplateChangeRequested(String housingTemplate);

}
