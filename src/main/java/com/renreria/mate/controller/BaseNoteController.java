/*
 * Base for note editing controllers: the constructor loads the full note at a given position from
 * the database's current collection, or reports a loading error. loadStrokes then shows a progress
 * overlay just before the next draw and asks the subclass, through initManipulation, to prepare
 * editing; the render callback dismisses the overlay through the handler. Subclasses supply
 * initManipulation and saveStrokes.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.listener.BaseEditListener;
import com.renreria.mate.listener.OnBackPressedListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.ToolbarView;

/**
 * Abstract, generic class for note controllers.
 */
public abstract class BaseNoteController implements View.OnTouchListener, OnBackPressedListener {

    private static final String TAG = BaseNoteController.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String EXTRA_CREATE_NEW_NOTE = "createNewNote";
    public static final String EXTRA_LAYER_INDEX = "layerId";
    public static final String EXTRA_LAYER_SPLIT_IDEX = "layerSplitIndex";
    public static final String EXTRA_CURRENT_NOTE_POSITION = "currentNotePos";

    protected final DatabaseManager databaseManager;
    protected Note note;
    protected Note newNote;

    protected Handler handler;
    protected ToolbarView view;
    protected BaseEditListener listener;
    protected CustomFadingProgressDialog progressDialog;

    protected LayerManipulator layerManipulator;

    /**
     * When there is no current collection or loading gives null, only onNoteLoadingError is
     * called; listener and handler are assigned only once a note has loaded.
     */
    public BaseNoteController(ToolbarView toolbarView, BaseEditListener listener, int notePosition) {
        this.view = toolbarView;
        this.databaseManager = DatabaseManager.getInstance(toolbarView.getContext());
        if (databaseManager.getCurrentCollection() != null) {
            Note note = databaseManager.getCurrentCollection().getNote(notePosition);
            this.note = databaseManager.loadFullNote(note);
        }
        if (this.note == null) {
            listener.onNoteLoadingError();
        } else {
            this.listener = listener;
            handler = new Handler();
        }
    }

    public Note getNewNote() {
        return this.newNote;
    }

    public Note getNote() {
        return this.note;
    }

    protected Context getContext() {
        return view.getContext();
    }

    protected abstract void initManipulation(RenderListener listener);

    protected abstract void saveStrokes();

    /**
     * With hardReset true the dialog receives this controller, which is an OnBackPressedListener;
     * with false it receives null.
     */
    protected CustomFadingProgressDialog createDialog(boolean hardReset) {
        return new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay_EditNote, hardReset ? BaseNoteController.this : null);
    }

    /**
     * Setting the field to null makes repeated calls harmless and tells later callbacks that no
     * overlay is open.
     */
    protected void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Showing is deferred to the next pre-draw so the view is about to be drawn; the listener
     * removes itself, so it runs once, and if the dialog was dismissed first, loading is skipped.
     */
    public void loadStrokes() {
        progressDialog = createDialog(true);
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (progressDialog != null) {
                    progressDialog.show();
                    loadStrokesResponseEvent();
                }
                return true;
            }
        });
    }

    protected void loadStrokesResponseEvent() {
        if (note == null) {
            listener.onNoteLoadingError();
        } else {
            initManipulation(() -> {
                if (progressDialog != null) {
                    // A showing overlay is dismissed on the handler's next pass (0 ms); one not
                    // yet showing waits 400 ms first.
                    long delay = progressDialog.isShowing() ? 0 : 400L;
                    handler.postDelayed(this::dismissDialog, delay);
                }
            });
        }
    }
}
