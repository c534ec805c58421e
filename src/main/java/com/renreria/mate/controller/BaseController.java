package com.renreria.mate.controller;

import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Provide a basic life-cycle for view controllers.
 */
public interface BaseController {

    /**
     * Instance saving should be done in this method.
     * @param out Bundle object in which variables should be added to the view.
     */
    void saveState(Bundle out);

    /**
     * Restores state of the view.
     * @param in  Bundle object from which the values of the view should be extracted.
     */
    void restoreState(Bundle in);

    /**
     * Called with the new configuration when the device configuration changes, so the controller
     * can update its view.
     */
    void onConfigurationChanged(Configuration newConfig);
}
