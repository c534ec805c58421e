package com.renreria.mate.listener;

import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.recognition.ExportAsTextListener;

/**
 * Public interface for all toolbar controller.
 */
public interface BaseToolbarControllerListener extends ExportAsTextListener {

	/**
	 * Inits the toolbar menu.
	 *
	 * @param toolbar	the app toolbar
	 * @param menuId	the toolbar menu id
	 */
	public void initToolbarMenu(Toolbar toolbar, int menuId);

}
