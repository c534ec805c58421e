package com.renreria.mate.dialog

interface TagDialogClickDelegate {
    /**
     * Receives the tag ids applied to and removed from the selected notes.
     */
    fun onTagsUpdated(appliedTagIds: List<String>, removedTagIds: List<String>)
}
