/*
 * Converts device ink strokes into note strokes, and builds and inspects notes.
 * getStrokesFromInkStrokes passes each InkStroke through StrokeBuilder with the given parent
 * layer, colour and point ratio, plus a fixed ball-pen paint index. createNote sizes and orients a
 * Note from DevicePreferences and attaches the app stream, language and template. noteHasStrokes
 * reports whether any layer holds at least one stroke.
 */
package com.renreria.mate.connectivity.utils

import com.renreria.cdlcore.InkStroke
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.cloud.manager.StrokeBuilder
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.smartpad.enums.PenType

class NoteUtils {

    companion object {

        private fun getStrokeFromInkStroke(inkStroke: InkStroke, parent: Layer, syncInkColor: Int, pointRatio: Int): Stroke {
            return StrokeBuilder()
                    .setParent(parent)
                    .setInkStroke(inkStroke)
                    .setColor(syncInkColor)
                    .setPaintIndex(PenType.BALL_PEN.value)
                    .setPointRatio(pointRatio)
                    .build()
        }

        /**
         * The output keeps input order, one stroke per ink stroke, minus the last one when
         * discardLastStroke is set.
         */
        fun getStrokesFromInkStrokes(parent: Layer, inkStrokes: List<InkStroke>, discardLastStroke: Boolean,
                                     syncInkColor: Int, pointRatio: Int): List<Stroke> {
            val strokes = ArrayList<Stroke>()
            for (inkStroke in inkStrokes) {
                strokes.add(getStrokeFromInkStroke(inkStroke, parent, syncInkColor, pointRatio))
            }

            if (discardLastStroke) {
                // On an empty input list this calls removeAt(-1), which throws, so a discard
                // request needs at least one stroke.
                strokes.removeAt(strokes.size - 1)
            }

            return strokes
        }

        fun createNote(creationTimestamp: Long, template: String?, cloudLanguage: String, preferences: DevicePreferences): Note {
            val note = Note(creationTimestamp, preferences.preferredOrientation, preferences.widthDP, preferences.heightDP,
                    MateConfiguration.appStream)
            note.language = cloudLanguage
            note.setTemplateId(template)
            return note
        }

        fun noteHasStrokes(note: Note?): Boolean {
            // A null note, a note without pages, or a note with no layer list all count as having
            // no strokes.
            if (note == null || !note.hasPages() || note.layers == null) {
                return false
            }

            for (layer in note.layers) {
                // Returns at the first layer whose stroke list is non-empty; layers with null or
                // empty lists are skipped.
                if (layer.strokes != null && !layer.strokes.isNullOrEmpty()) {
                    return true
                }
            }

            return false
        }
    }
}
