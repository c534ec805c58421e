/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.renreria.mate.numbuscloud;

public class SyncRecordHelper {
}
