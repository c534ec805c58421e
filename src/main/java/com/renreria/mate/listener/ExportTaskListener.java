package com.renreria.mate.listener;

import com.renreria.mate.intent.IntentChooser;

import java.util.ArrayList;

/**
 * Public interface for export task listener.
 */
public interface ExportTaskListener {
	
	/** Callback called when file has been generated. **/
	public void onFileGenerated(String filePath, IntentChooser.ChooserMimeType mimeType);
	
	/** Callback called when files have been generated. **/
	public void onFilesGenerated(ArrayList<String> filePaths, IntentChooser.ChooserMimeType contentType);
	
	/** Called when an error occurred. **/
	public void onError(Throwable t);

}
