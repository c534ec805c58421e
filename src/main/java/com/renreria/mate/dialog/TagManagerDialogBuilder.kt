/*
 * Builds a TagsDialogContentView that lists every named tag from the database's tags manager, in
 * TagUtils comparator order. Each tag is marked NONE, SOME or ALL by how many of the selected
 * notes it is applied to. @file:JvmName sets the Java-facing class name for these top-level
 * functions.
 */
@file:JvmName("TagManagerDialogBuilder")

package com.renreria.mate.dialog

import android.content.Context

import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.TagUtils
import com.renreria.mate.view.TagsDialogContentView

fun getContentView(context: Context, selectedNotes: List<Note>, selectedNotesSize: Int): TagsDialogContentView {
    val instance = DatabaseManager.getInstance(context)
    // Dropping null and empty names is what makes the later tag.name!! hold.
    val tags = instance.tagsManager.tags.filter { !it.name.isNullOrEmpty() }
    // Kotlin's toSet keeps iteration order, so the sorted order survives while duplicate Tags are
    // removed.
    val names: Set<Tag> = tags.sortedWith(TagUtils.tagComparator()).toSet()
    val selectedNotesIds: MutableList<String> = ArrayList()
    for (note in selectedNotes) {
        selectedNotesIds.add(note.identifier)
    }
    val tagsDialogContentView = TagsDialogContentView(context)
    tagsDialogContentView.tags = (names.map { tag -> TagsDialogContentView.Tag(tag.name!!, determineState(selectedNotesIds, selectedNotesSize, tag)) })

    return tagsDialogContentView
}

/**
 * Counts this tag's documents that are among the selected ids; null documents count as 0. With 3
 * selected notes, 2 matches gives SOME and 3 gives ALL.
 */
private fun determineState(selectedNoteIds: List<String>, selectedNotesCount: Int, tag: Tag): TagsDialogContentView.TagAppliedState {
    var count = 0
    val documents = tag.documents
    if (documents != null) {
        count = documents.intersect(selectedNoteIds).size
    }
    return when {
        count == 0                   -> TagsDialogContentView.TagAppliedState.NONE
        count == selectedNotesCount  -> TagsDialogContentView.TagAppliedState.ALL
        else                         -> TagsDialogContentView.TagAppliedState.SOME
    }
}
