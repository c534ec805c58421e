/*
 * Receives a Permissions object when startAction finds its permission missing.
 */
package com.renreria.mate.permissions;

public interface PermissionHandler {

    void requestPermission(Permissions permissions);

}
