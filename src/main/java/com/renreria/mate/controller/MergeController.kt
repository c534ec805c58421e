/*
 * Merges notes picked by library position into one new note once the user confirms in a dialog.
 * The public mergeNotes only records the positions and target, then shows the dialog. Its positive
 * button runs the private merge. That merge fully loads each note and builds a new note from the
 * first note's metadata plus every tag. It copies strokes into one layer or layer by layer, then
 * replaces the notes in the collection and the database. Group membership is moved to the new note
 * before the database write, and the position list is emptied afterwards.
 */
package com.renreria.mate.controller

import android.content.Context
import android.graphics.Matrix
import androidx.appcompat.app.AlertDialog
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.cloud.manager.StrokeBuilder
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.StrokeUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.library.ImageGenerator

class MergeController(private val context: Context, private val listener: MergeListener?) {

    /**
     * Set only by the public mergeNotes. The private merge reads it, so it must not run before a
     * call to the public one.
     */
    private lateinit var mergedNotesPosition: MutableList<Int>
    private var targetNoteListPosition = 0
    private val databaseManager: DatabaseManager = DatabaseManager.getInstance(context)
    /**
     * Holds the notes returned by mergeNotesInCollection. updateGroups and the database callback
     * both read it, so it must be set before confirmMerge.
     */
    private var mergedNotes: List<Note> = emptyList()

    interface MergeListener {
        fun onMergeStarted()
    }

    fun mergeNotes(mergedNotesPosition: List<Int>, targetNoteListPosition: Int) {
        this.mergedNotesPosition = mergedNotesPosition.toMutableList()
        this.targetNoteListPosition = targetNoteListPosition
        showConfirmationAlert()
    }

    private fun mergeNotes() {
        listener?.onMergeStarted()

        val tags = HashSet<String>()
        val notesCollection = databaseManager.currentCollection
        val notes = ArrayList<Note>(mergedNotesPosition.size)
        var hasMultipleLayer = false

        // If any position has no note, the return leaves the whole merge, so nothing is created or
        // changed.
        mergedNotesPosition.forEach { position ->
            val selectedNote = notesCollection.getNoteByLibraryIndex(position)?.note ?: return

            // Loading the full note fills in layers and tags before they are read below.
            databaseManager.loadFullNote(selectedNote)
            if (selectedNote.layers.size > 1)
                hasMultipleLayer = true
            tags.addAll(selectedNote.tags)
            notes.add(selectedNote)
        }

        // The first selected note supplies the creation date, orientation, size and language of
        // the result.
        val firstNote = notes[0]

        val newNote = Note(firstNote.creationDate, firstNote.orientation, firstNote.widthDP, firstNote.heightDP, MateConfiguration.appStream).apply {
            this.tags = tags
            this.language = firstNote.language
            if (Utils.isBravetecVariant()){
                this.templateId = firstNote.templateId
                this.isTemplateFlipped = firstNote.isTemplateFlipped
            }
        }

        // If any note has more than one layer, every layer of every note is kept separately;
        // otherwise all strokes go into one layer. For example, notes with 2 and 1 layers give 3
        // layers, and three single-layer notes give 1.
        if (hasMultipleLayer)
            mergeNotesWithLayers(notes, newNote)
        else
            mergeNotesInOneLayer(notes, newNote)

        mergedNotes = databaseManager.mergeNotesInCollection(mergedNotesPosition, targetNoteListPosition, newNote)

        confirmMerge(newNote)

    }

    private fun mergeNotesInOneLayer(notes: List<Note>, result: Note) {

        val mergedStrokes = ArrayList<Stroke>()
        notes.forEach { note ->
            var strokes = StrokeUtils.getStrokes(note)
            // Only strokes of later notes whose orientation differs from the first note's are
            // rotated; the first note's strokes are kept as they are.
            if (note != notes.first() && notes.first().orientation != note.orientation) {
                strokes = getTransformedStrokes(strokes!!, note)
            }

            if (strokes != null)
                mergedStrokes.addAll(strokes)
        }



        result.addLayer(Layer(result, mergedStrokes, result.creationDate))
    }

    // Rotates the strokes by 180 degrees around the centre of the note
    private fun getTransformedStrokes(noteStrokes: List<Stroke>, note: Note): List<Stroke> {
        val strokesList = ArrayList<Stroke>()
        val matrix = Matrix()
        // In landscape, width and height are swapped before halving. Values 600 and 800 give a
        // pivot of (400, 300) in landscape and (300, 400) otherwise.
        var xOrigin = note.widthDPForOrientation
        var yOrigin = note.heightDPForOrientation
        if (OrientationUtils.isInLandscape(note.orientation)) {
            xOrigin = note.heightDPForOrientation
            yOrigin = note.widthDPForOrientation
        }
        // A 180 degree turn about (cx, cy) sends a point (x, y) to (2cx - x, 2cy - y).
        matrix.postRotate(180f, xOrigin / 2f, yOrigin / 2f)

        noteStrokes.forEach { stroke ->
            StrokeUtils.decodeStrokes(noteStrokes)
            val transformedStroke = StrokeBuilder().setStroke(stroke).setTransformation(matrix).build()
            strokesList.add(transformedStroke)
        }

        return strokesList
    }

    private fun mergeNotesWithLayers(notes: List<Note>, result: Note) {
        notes.forEach { note ->
            val layers = note.layers
            layers.forEach { layer ->
                val strokes = layer.strokes
                val date = layer.creationDate
                // Layers are added in note order and then layer order, and each keeps its own
                // creation date.
                result.addLayer(Layer(result, strokes, date))
            }
        }
    }

    private fun confirmMerge(mergedNote: Note) {
        // Group ids are rewritten before the database merge starts, using the notes returned at
        // the collection merge.
        updateGroups(mergedNote)
        databaseManager.mergeNotesInDatabase(mergedNotes, targetNoteListPosition, mergedNote, object : CloudTransactionListener<List<Note>> {
            override fun onTransactionCompleted(notes: List<Note>, finished: Boolean) {

                if (ImageGenerator.isImageGenerationInProgress()) {
                    // Moves the insertion index back by the merged count plus one. For example,
                    // index 10 with 3 merged notes becomes 6.
                    ImageGenerator.setInsertionIndex(ImageGenerator.getInsertionIndex() - mergedNotes.size - 1)
                }
                val currentCollection = databaseManager.currentCollection
                // The new note is found by identifier rather than by a stored position, then its
                // in-progress flag is cleared and its entry refreshed.
                val newNoteIndex = currentCollection.findNoteIndexById(mergedNote.identifier)
                val newNote = currentCollection.getNoteByLibraryIndex(newNoteIndex)
                if (newNote != null) {
                    newNote.isInProgress = false
                    currentCollection.update(newNoteIndex, true)
                }
            }
        })

        // Cleared as soon as the database call is started, not inside the callback.
        mergedNotesPosition.clear()

    }

    private fun updateGroups(mergedNote: Note) {
        val groupsManager = databaseManager.groupsManager
        val groups = groupsManager.groups
        // Every group is saved and updated, whether or not one of the merged notes was in it.
        groups.forEach { group ->
            mergedNotes.forEach { note ->
                if (group.containsTag(note.identifier)) {
                    group.removeDocumentId(note.identifier)
                    group.addDocumentId(mergedNote.identifier)
                }
            }
            groupsManager.saveGroup(group)
            databaseManager.updateGroup(group)
        }
    }

    private fun showConfirmationAlert() {
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.merge_alert_title)
                .setMessage(R.string.merge_alert_description)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.library_selection_overflow_menu_merge) { _, _ ->
                    mergeNotes()
                }
                .create()
        dialog.show()
        // The title style is applied after show().
        dialog.applyTitleFontStyle()
    }
}
