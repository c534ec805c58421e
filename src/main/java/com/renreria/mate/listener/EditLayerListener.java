/*
 * Edit callbacks, plus a request to split a layer given its name.
 */
package com.renreria.mate.listener;

public interface EditLayerListener extends BaseEditListener{

	void onSplitLayerRequested(String name);

}
