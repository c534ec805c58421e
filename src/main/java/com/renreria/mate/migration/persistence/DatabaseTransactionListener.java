/*
 * Callback handed a transaction's result of type T together with a run flag.
 */
package com.renreria.mate.migration.persistence;

public interface DatabaseTransactionListener<T> {

	public void onTransactionCompleted(T result, boolean run);

}
