package com.renreria.mate.dialog

interface TagDialogClickDelegate {
    /**
     * Receives the tag ids applied to and removed from the selected notes.
     */
    fun onTagsUpdated(appliedTagIds: List<String>, removedTagIds: List<String>)

    /** A single tag tapped on (applyTag) or off (removeTag) for the selected notes. */
    fun applyTag(tagName: String) = onTagsUpdated(listOf(tagName), emptyList())

    fun removeTag(tagName: String) = onTagsUpdated(emptyList(), listOf(tagName))
}
