/*
 * Maps a note to its identifier to serve as a text label.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.cloud.manager.Note

internal object NoteIdentifier : (Note) -> CharSequence {
    override fun invoke(note: Note): CharSequence = note.identifier
}
