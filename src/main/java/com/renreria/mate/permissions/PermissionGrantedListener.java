/*
 * Permissions calls this when its permission is found or reported granted.
 */
package com.renreria.mate.permissions;

public interface PermissionGrantedListener {

    void onGranted();

}
