/*
 * Runs onCompleted on the thread that created the listener: the no-argument Handler binds to that
 * thread's Looper, so construction needs a Looper thread, and onTransactionCompleted may be called
 * from any thread.
 */
package com.renreria.mate.cloud.manager;

import android.os.Handler;

import com.renreria.cloud.manager.CloudTransactionListener;

public abstract class CloudSameThreadListener<T> implements CloudTransactionListener<T> {

    private Handler handler;

    public CloudSameThreadListener() {
        handler = new Handler();
    }

    @Override
    public void onTransactionCompleted(final T result, final boolean success) {
        handler.post(() -> onCompleted(result, success));
    }

    public abstract void onCompleted(T result, boolean success);
}
