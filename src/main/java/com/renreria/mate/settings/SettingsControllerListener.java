/*
 * Callbacks that SettingsActivity implements for opening settings screens, the toolbar button, the
 * connectivity check and connection requests, besides inkspace login.
 */
package com.renreria.mate.settings;

import com.renreria.mate.listener.InkspaceLoginListener;
import com.renreria.mate.settings.utils.ConnectionRequest;
import com.renreria.mate.settings.utils.FragmentSettingsType;

public interface SettingsControllerListener extends InkspaceLoginListener
{
    boolean startFragment(FragmentSettingsType fragmentSettingsType);

    void onToolbarActionButtonPressed();

    void startConnectivityPreconditionActivity(String fromWhere);

    void onConnectionRequest(ConnectionRequest connectionRequest, boolean requiresActivityResponse);
}
