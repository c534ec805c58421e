/*
 * Drives the note editor through EditNoteActivityTest's helpers to check strokes end to end. The
 * first test draws a stroke, serializes it and decodes it again, comparing points, color and blend
 * mode. The second draws a line, switches to the eraser and draws across it, expecting two pieces
 * that keep the original outer ends.
 */
package com.renreria.mate.edit;

import static com.renreria.mate.edit.EditNoteActivityTest.draw;
import static com.renreria.mate.edit.EditNoteActivityTest.newNote;
import static com.renreria.mate.edit.EditNoteActivityTest.points;
import static com.renreria.mate.edit.EditNoteActivityTest.strokes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.renreria.mate.EditNoteActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.model.StrokeSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The ink SDK stand-in through the editor's own callers: WillStrokeRenderer, StrokeBuilder, StrokeSerializer, StrokeUtils. */
@RunWith(MateTestRunner.class)
public class InkStrokeTest {

    @Test
    public void strokeBuiltFromTouchSamplesReadsBackThroughStrokeSerializer() {
        EditNoteActivity editor = newNote();
        draw(editor, 60, 100, 150, 160, 250, 120);
        Stroke stroke = strokes(editor).get(0);
        StrokeSerializer serializer = new StrokeSerializer();
        // getData() is read only after serialize, and an identity Matrix applies no transform, so
        // the decoded points must match the drawn ones within 0.01.
        serializer.serialize(stroke);

        List<Stroke> back = serializer.deserialize(stroke.getData(), stroke.getParent(), new Matrix());
        assertEquals(1, back.size());
        assertArrayEquals(points(stroke), points(back.get(0)), 0.01f);
        assertEquals(stroke.getColor(), back.get(0).getColor());
        assertEquals(stroke.getBlendMode(), back.get(0).getBlendMode());
    }

    @Test
    public void eraserSplitsAStrokeWhereItCrosses() {
        EditNoteActivity editor = newNote();
        draw(editor, 60, 150, 260, 150);
        RectF whole = new RectF(strokes(editor).get(0).getPathBounds());
        EditNoteActivityTest.tap(editor, R.id.edit_note_btn_eraser);
        // The eraser line crosses the stroke, so the first piece must keep the original left end
        // and the second the right end, each within 1. The gap between them must straddle the
        // original centre.
        draw(editor, 160, 80, 160, 220);

        List<Stroke> pieces = strokes(editor);
        assertEquals(2, pieces.size());
        RectF left = pieces.get(0).getPathBounds(), right = pieces.get(1).getPathBounds();
        assertEquals(whole.left, left.left, 1);
        assertEquals(whole.right, right.right, 1);
        assertTrue(left.right < whole.centerX() && right.left > whole.centerX());
    }
}
