package com.renreria.mate.listener;

/**
 * Interface for remote operations.
 * */
public interface AppRemoteOperationListener {

	/**
	 * Complete an operation.
	 * 
	 * @param isMuted <code>true</code> application is muted, <code>false</code> otherwise.
	 * */
	public void onOperationCompleted(boolean isMuted);
}
