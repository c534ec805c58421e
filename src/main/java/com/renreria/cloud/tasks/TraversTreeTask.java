package com.renreria.cloud.tasks;

import com.renreria.cloud.core.CloudStorage;
import com.renreria.cloud.manager.CloudTransactionListener;

/**
 * Runs the storage's traverse check and reports its boolean result to the listener as both value
 * and success flag.
 */
public class TraversTreeTask implements Runnable {

    private final CloudStorage storage;

    private final CloudTransactionListener<Boolean> listener;

    public TraversTreeTask(CloudStorage storage,CloudTransactionListener<Boolean> listener){
        this.storage = storage;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean isCorrect = storage.traverse();
        // The listener is called without a null check, so it must be supplied.
        listener.onTransactionCompleted(isCorrect, isCorrect);
    }

}
