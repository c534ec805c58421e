/*
 * Hosts the note-splitting screen. onCreate reads the note position and layer id from the
 * launching intent, builds a SplitNoteController over the SplitNoteView, hands the controller's
 * toolbar listener to the view and starts loading strokes. The controller reports back through the
 * listener callbacks, and each callback sets an activity result and finishes. Saved state carries
 * the orientation and the controller's progress across recreation, and onDestroy releases the
 * controller.
 */
package com.renreria.mate;

import android.content.Intent;
import android.os.Bundle;

import com.renreria.mate.controller.SplitNoteController;
import com.renreria.mate.listener.BaseEditListener;
import com.renreria.mate.listener.SplitNoteControllerListener;
import com.renreria.mate.view.SplitNoteView;

public class SplitNoteActivity extends BaseActivity implements BaseEditListener, SplitNoteControllerListener {
    public static final String SPLIT_NOTE = "splitNote";
    public static final String RESTORE_PROGRESS = "restoreProgress";
    public static final int RESULT_ERROR = RESULT_FIRST_USER << 1; //2

    private static final String STATE_KEY_ORIGINAL_ORIENTATION = "originalOrientation";

    private SplitNoteView splitNoteView;
    private SplitNoteController splitNoteController;
    private int notePosition;
    private int originalOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_view);

        super.setOrientation();

        // A missing "currentNotePos" extra yields -1, which ends the screen with RESULT_ERROR
        // before any view or controller is created.
        notePosition = getIntent().getIntExtra("currentNotePos", -1);
        if (notePosition == -1) {
            onNoteLoadingError();
        } else {
            final String layerId = getIntent().getStringExtra("layerId");

            splitNoteView = findViewById(R.id.split_view);
            if (splitNoteView == null) return;

            // The controller must exist before its toolbar listener can be delegated. loadStrokes
            // runs last so the view is already wired when strokes arrive.
            splitNoteController = new SplitNoteController(splitNoteView, this, notePosition, layerId);
            splitNoteView.delegateMenuClickHandling(splitNoteController.getToolbarClickListener());
            splitNoteController.loadStrokes();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splitNoteController != null) {
            splitNoteController.releaseResources();
            splitNoteController = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_ORIGINAL_ORIENTATION, originalOrientation);
        outState.putInt(RESTORE_PROGRESS, splitNoteController.getCurrentProgress());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to -1 when the saved bundle has no orientation entry.
        originalOrientation = savedInstanceState.getInt(STATE_KEY_ORIGINAL_ORIENTATION, -1);
        splitNoteController.setOnRestoreProgress(savedInstanceState.getInt(RESTORE_PROGRESS));
    }

    @Override
    protected void setOrientation() {
        // Reads the currently requested orientation and applies it again, keeping the screen on
        // it. The value is kept so onSaveInstanceState can store it.
        originalOrientation = super.getRequestedOrientation();
        super.setRequestedOrientation(originalOrientation);
    }

    @Override
    public void onBackPressed() {
        // The controller gets the back press first. Only when it does not consume it does the
        // screen close as cancelled.
        if (!splitNoteController.onBackPressed()) {
            super.setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onNoteLoadingError() {
        super.setResult(RESULT_ERROR);
        finish();
    }

    @Override
    public void onCancel() {
        super.setResult(RESULT_CANCELED);
        splitNoteController.onCancel();
        finish();
    }

    @Override
    public void onSave(final String modifiedNoteId) {
        // The caller receives the note position it sent, the identifier of the controller's note,
        // and SPLIT_NOTE set to true.
        Intent intent = new Intent();
        intent.putExtra("currentNotePos", notePosition);
        intent.putExtra("currentNoteId", splitNoteController.getNote().getIdentifier());
        intent.putExtra(SPLIT_NOTE, true);
        super.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSplittingIndexEstablished(int index) {
        // Reuses the launching intent, so the result carries the caller's original extras plus
        // "layerSplitIndex".
        Intent intent = super.getIntent();
        intent.putExtra("layerSplitIndex", index);
        super.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the close transition on every path that
        // finishes the screen.
        super.overridePendingTransition(0, 0);
    }

    @Override
    public Object getSystemService(String name) {
        return super.getSystemService(name);
    }
}
