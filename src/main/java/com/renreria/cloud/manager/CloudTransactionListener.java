package com.renreria.cloud.manager;

/**
 * Listen transaction response.
 *
 * @param <T> Result type of transaction
 * @link CloudManager#delete(CloudNode, CloudTransactionListener)
 * @link CloudManager#traversDatabase(CloudTransactionListener)
 * @link CloudManager#getItem(Payload, CloudNodeFactory, CloudTransactionListener)
 * @link CloudManager#insert(CloudNode, CloudTransactionListener)
 * @link CloudManager#save(CloudNode, CloudTransactionListener)
 */
public interface CloudTransactionListener<T> {

    /**
     * Provides response for  background transaction
     *
     * @param result  depends on transaction return type
     * @param success is <code>true</code> if transaction is processed correctly, <code>false</code> otherwise
     */
    void onTransactionCompleted(T result, boolean success);

}
