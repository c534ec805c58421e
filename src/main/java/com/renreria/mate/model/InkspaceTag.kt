/*
 * Mutable data holder pairing a tag name with a count, defaulting to empty and zero.
 */
package com.renreria.mate.model

data class InkspaceTag(
    var tagName: String = "",
    var tagCount: Int = 0
)
