/*
 * Callbacks CloudStorage fires for connection changes, errors, a 403 handshake rejection, each
 * received patch, and the end of a sync (upToDate false when work remains).
 */
package com.renreria.cloud.core;

import com.renreria.cloud.models.NodeEdit;
import com.renreria.cloud.models.Payload;

import java.util.List;

public interface CloudStorageListener {

    void onConnected();

    void onDisconnected(boolean closedByRemote);

    void onError(Exception exception);

    void onUserNotAuthorized();

    void onSyncStarted(Payload parentPayload, List<NodeEdit> changeList);

    void onSequenceSynced(Payload parentPayload, Payload parentOfLayerParent, List<NodeEdit> changeList);

    void onSyncFinished(boolean upToDate);
}
