/*
 * Builds ACTION_VIEW intents aimed at an AddressableActivity's class name within a fixed package.
 */
package com.renreria.mate.util

import android.content.Intent

private const val PACKAGE_NAME = "com.renreria.mate"

object ActivityHelper { @JvmStatic fun intentTo(addressableActivity: AddressableActivity) = Intent(Intent.ACTION_VIEW).setClassName("com.bravetec.montblanchub", addressableActivity.className) }
