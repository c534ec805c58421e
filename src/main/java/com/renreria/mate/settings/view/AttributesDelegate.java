/*
 * Declares a one-method contract, setViewAttributes, for applying view attributes.
 */
package com.renreria.mate.settings.view;

public interface AttributesDelegate {

	void setViewAttributes();
}
