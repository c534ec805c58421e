package com.renreria.cdl.callbacks;

/**
 * Generic callback to report on whether a call succeeded
 * or failed
 */
public interface OnCompleteCallback {
    /**
     * Called when an async method invocation completes.
     * @param success whether the invocation succeeded.
     */
    void onComplete(Boolean success);
}
