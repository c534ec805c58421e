/*
 * A reversible action: performing it returns an operation that reverses it, or null.
 */
package com.renreria.mate.undo.operation;

public interface Operation {

    Operation perform();

}
