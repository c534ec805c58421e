/*
 * Records that a cloud transaction finished, keeps its data only on success, and wakes one thread
 * waiting on the shared lock object.
 */
package com.renreria.mate.cloud.manager;

import com.renreria.cloud.manager.CloudTransactionListener;

public class SyncListener<T> implements CloudTransactionListener<T> {

	private final Object locker;
	private boolean finished = false;
	private T result;
	
	public SyncListener(Object locker) {
		this.locker = locker;
	}

	@Override
	public void onTransactionCompleted(T data, boolean success) {
		synchronized (locker) {
			this.finished = true;
			 if(success) {
				this.result = data; 
			}
			locker.notify();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public T getResult() {
		return result;
	}
}
