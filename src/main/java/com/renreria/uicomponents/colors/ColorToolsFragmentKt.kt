/*
 * Holds the argument key and the creation error message that ColorToolsFragment uses.
 */
@file:JvmName("ColorToolsFragmentKt")

package com.renreria.uicomponents.colors

const val EXTRA_TOOLS_MODEL = "EXTRA_TOOLS_MODEL"

const val CREATION_EXCEPTION_MESSAGE = "Creation of fragment should be made from newInstance method, not from default constructor !"
