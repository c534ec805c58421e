package com.renreria.mate.cloud.manager;

import com.renreria.cloud.core.CloudStorageListener;
import com.renreria.cloud.models.NodeEdit;
import com.renreria.cloud.models.Payload;

import java.util.List;

/**
 * Every storage callback implemented here does nothing, so subclasses override only the events
 * they need. The class stays abstract, so any listener methods it does not define are left to
 * subclasses.
 */
public abstract class SimpleCloudStorageListener implements CloudStorageListener {


    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(boolean retryAfterDelay) {

    }

    @Override
    public void onUserNotAuthorized() {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onSyncStarted(Payload parent, List<NodeEdit> changes) {

    }

    @Override
    public void onSequenceSynced(Payload parent, Payload keyParent, List<NodeEdit> changes) {

    }

    @Override
    public void onSyncFinished(boolean successful) {

    }
}
