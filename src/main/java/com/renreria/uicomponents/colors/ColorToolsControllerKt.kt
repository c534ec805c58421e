/*
 * Defines the sentinel for "no palette item selected"; Java callers see it under the class
 * ColorToolsControllerKt.
 */
@file:JvmName("ColorToolsControllerKt")

package com.renreria.uicomponents.colors

/**
 * It is negative, so it never matches a real palette index.
 */
const val NO_SELECTION = -1
