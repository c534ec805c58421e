package com.renreria.mate.pairing.screens

private const val KEY_IS_SINGLE_SCREEN = "keyIsSingleScreen"
/**
 * Request codes are matched against results, so each must stay distinct.
 */
private const val REQUEST_CHECK_ENABLE_LOCATION = 1
private const val REQUEST_CODE_ENABLE_BT = 1000
private const val REQUEST_CODE_ENABLE_LOCATION_SETTINGS = 1002
