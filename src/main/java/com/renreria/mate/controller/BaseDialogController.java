/*
 * Turns menu item ids into export, sharing and collaboration actions on the notes a subclass
 * returns from getSelectedNotes, and records the chosen MIME type in exportType. Image, PDF, ink
 * and SVG exports convert the notes to ExportNote objects and hand the export to a
 * storage-permission action, which also calls dismissSelection; doc export does the same through a
 * separate download path. SVG, doc and video need a logged-in user, and so does text unless the
 * variant check passes; without one, the listener is asked to start a login instead. The class
 * also writes and reads which menu was open and, on restore, reopens a delete or combine dialog
 * through the subclass.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.InkspaceLoginListener;
import com.renreria.mate.permissions.PermissionHandler;
import com.renreria.mate.permissions.Permissions;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.InkSpaceAccountPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.recognition.ExportAsTextListener;
import com.renreria.mate.util.ExportUtils;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Abstract base class for controllers that handle the export and sharing
 * menu actions on the selected notes.
 */
public abstract class BaseDialogController implements BaseController {

    /**
     * Values held in menuShown and kept across recreation under SAVE_STATE_MENU_SHOWN.
     */
    public static final int NO_MENU_SHOWN = 0;
    public static final int OVERFLOW_MENU_SHOWN = 1;
    public static final int EXPORT_MENU_SHOWN = 2;
    public static final int TAG_MENU_SHOWN = 3;
    /**
     * MIME string of the most recently chosen export; each export path sets it before doing any
     * work, an unknown menu id resets it to the unspecified type, and setExportType can overwrite
     * it from outside.
     */
    String exportType;
    /**
     * Bundle keys; the two boolean flags are only read, in restoreDialogState, and default to
     * false when absent.
     */
    private static final String SAVE_STATE_DELETE_DIALOG_SHOWN = "delete dialog shown";
    private static final String SAVE_STATE_COMBINE_NOT_ALOUD_DIALOG_SHOWN = "combine_not_aloud_dialog_shown";
    private static final String SAVE_STATE_MENU_SHOWN = "menu_shown";

    /**
     * With SOURCE retention the annotation is dropped at compile time, so it has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MenuShown{}

    /**
     * Shared with subclasses and also passed to ExportUtils so export code can log its own events.
     */
    protected FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    private int menuShown;
    private final Context context;
    private final InkspaceLoginListener listener;
    private final PermissionHandler permissionHandler;
    private final Resources resources;

    protected final AppPreferences appPreferences;
    protected final InkSpaceAccountPreferences inkSpacePreferences;
    protected final DatabaseManager databaseManager;

    /**
     * Resources and the preference, database and analytics singletons are all fetched from the
     * context once, here, so the context must not be null.
     */
    protected BaseDialogController(Context context, InkspaceLoginListener listener, PermissionHandler permissionHandler) {
        this.context = context;
        this.listener = listener;
        this.permissionHandler = permissionHandler;
        this.resources = context.getResources();
        this.appPreferences = Preferences.getAppPreferences(context);
        this.inkSpacePreferences = Preferences.getInkspaceAccountPreferences(context);
        this.databaseManager = DatabaseManager.getInstance(context);
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);

    }

    protected Context getContext() {
        return context;
    }

    protected Resources getResources() {
        return resources;
    }

    /**
     * Returns true when the id matched a handled item and false otherwise, so the caller can fall
     * back to its own handling. The analytics screen name comes from the context's class: a
     * context whose simple name is "LibraryActivity" reports "Library", any other reports
     * "PreviewPage".
     */
    protected boolean handleShareClick(int sharingSwitchId) {
        String viewController = context.getClass().getSimpleName();
        String screenFAReportName;
        if (viewController.equals("LibraryActivity")) {
            screenFAReportName = "Library";
        } else {
            screenFAReportName = "PreviewPage";
        }
        // Login state is checked per click, so a user who logs in after a refused attempt can
        // retry the same item.
        NimbusAuthenticator nimbusAuthenticator = NimbusAuthenticator.INSTANCE;
        if (sharingSwitchId == R.id.library_overflow_menu_export_as_image) {
            exportContent(IntentChooser.ChooserMimeType.MIME_TYPE_JPEG);
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_png) {
            exportContent(IntentChooser.ChooserMimeType.MIME_TYPE_PNG);
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_pdf) {
            exportContent(IntentChooser.ChooserMimeType.MIME_TYPE_PDF);
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_ink_file) {
            exportContent(IntentChooser.ChooserMimeType.MIME_TYPE_WILL);
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_svg) {
            // Without a logged-in user nothing is exported; only the login request is raised.
            if (nimbusAuthenticator.getHasLoggedUser()) {
                exportContent(IntentChooser.ChooserMimeType.MIME_TYPE_SVG);
            } else {
                this.listener.onInkSpaceLoginRequested();
            }
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_text) {
            // The Bravetec variant exports text without login; other variants need a logged-in
            // user.
            if (Utils.isBravetecVariant()) {
                this.onExportAsTextClicked();
            } else {
                if (nimbusAuthenticator.getHasLoggedUser()) {
                    this.onExportAsTextClicked();
                } else {
                    this.listener.onInkSpaceLoginRequested();
                }
            }
            // The "Started" event is logged whether the export ran or a login was requested; text,
            // doc and video are the only items that log it here.
            firebaseAnalyticsUtils.makeExportAttemptAnalyticsEvent(screenFAReportName,
                    "TEXT",
                    "Started");
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_doc) {
            if (nimbusAuthenticator.getHasLoggedUser()) {
                onExportAsDocClicked();
            } else {
                listener.onInkSpaceLoginRequested();
            }
            firebaseAnalyticsUtils.makeExportAttemptAnalyticsEvent(screenFAReportName,
                    "DOC",
                    "Started");
        } else if (sharingSwitchId == R.id.library_overflow_menu_export_as_video) {
            if (nimbusAuthenticator.getHasLoggedUser()) {
                onExportAsVideoClicked();
            } else {
                this.listener.onInkSpaceLoginRequested();
            }
            firebaseAnalyticsUtils.makeExportAttemptAnalyticsEvent(screenFAReportName,
                    "VIDEO",
                    "Started");
        } else if (sharingSwitchId == R.id.btn_collaboration) {
            onCollaborationClicked();
        } else {
            // Unknown ids leave no stale type from an earlier export behind.
            exportType = IntentChooser.ChooserMimeType.MIME_TYPE_UNSPECIFIED.getMimeType();
            return false;
        }
        return true;
    }

    /**
     * The notes are converted before the permission request, so the action works on the selection
     * as it was at click time; the export and dismissSelection run inside the action given to
     * Permissions.storage, started with startAction.
     */
    private void exportContent(final IntentChooser.ChooserMimeType chooserMimeType) {
        List<Note> selectedNotes = getSelectedNotes();
        exportType = chooserMimeType.getMimeType();
        List<ExportNote> exportNotes = ExportNote.getAsExportNotes(selectedNotes, getContext());
        Permissions.storage(permissionHandler,
                () -> {
                    ExportUtils.performExportByType(getContext(), exportNotes, chooserMimeType, firebaseAnalyticsUtils);
                    dismissSelection();
                }).startAction(getContext());
    }

    /**
     * Source of every action; getFirstSelectedNote reads index 0, so collaboration and video
     * export need a non-empty list or get() throws IndexOutOfBoundsException.
     */
    protected abstract List<Note> getSelectedNotes();

    /**
     * Called by restoreDialogState to reopen a dialog that was open before recreation.
     */
    public abstract void onShouldShowDialog(CustomDialog.TypeOfDialog handleRecognition);

    /**
     * Handed to ExportUtils.handleExportAsText as the receiver of the text export.
     */
    protected abstract ExportAsTextListener getExportAsTextListener();

    void saveDialogState(Bundle out) {
        out.putInt(SAVE_STATE_MENU_SHOWN, menuShown);
    }

    /**
     * The delete flag takes precedence: the combine flag is read only when no delete dialog was
     * open, so at most one dialog is reopened.
     */
    void restoreDialogState(Bundle in) {
        boolean dialog = in.getBoolean(SAVE_STATE_DELETE_DIALOG_SHOWN, false);
        if (dialog) {
            onShouldShowDialog(CustomDialog.TypeOfDialog.DELETE_NOTES);
        } else {
            boolean dialog2 = in.getBoolean(SAVE_STATE_COMBINE_NOT_ALOUD_DIALOG_SHOWN, false);
            if (dialog2) {
                onShouldShowDialog(CustomDialog.TypeOfDialog.COMBINE_NOT_ALLOWED);
            }
        }

        // getInt returns 0 for a missing key, which equals NO_MENU_SHOWN.
        menuShown = in.getInt(SAVE_STATE_MENU_SHOWN);
    }

    /**
     * The query carries createSession=true and the first selected note's identifier, e.g.
     * identifier "n42" gives "?createSession=true&documentId=n42".
     */
    private Uri generateCollaborationURI() {
        return Uri.parse("https://notes.example/collaboration" + "/?" +
                "createSession=true&" +
                "documentId=" + getFirstSelectedNote().getIdentifier());
    }

    private Note getFirstSelectedNote() {
        return getSelectedNotes().get(0);
    }

    /**
     * Empty hook; subclasses override it to clear the selection after an action has been started.
     */
    protected void dismissSelection() {
    }

    /**
     * Package-private so subclasses in this package can call it directly; unlike file exports, it
     * asks for no storage permission and clears the selection right after handing the notes to
     * ExportUtils.
     */
    void onExportAsTextClicked() {
        List<Note> selectedNotes = getSelectedNotes();
        exportType = IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_PLAIN.getMimeType();
        ExportUtils.handleExportAsText(getContext(), getExportAsTextListener(), selectedNotes);
        dismissSelection();
    }

    /**
     * Same permission pattern as exportContent, but the notes go to
     * performDownloadedDocumentExport with the doc type fixed.
     */
    private void onExportAsDocClicked() {
        List<ExportNote> exportNote = ExportNote.getAsExportNotes(getSelectedNotes(), getContext());
        exportType = IntentChooser.ChooserMimeType.MIME_TYPE_DOC.getMimeType();
        Permissions.storage(permissionHandler,
                () -> {
                    ExportUtils.performDownloadedDocumentExport(getContext(), exportNote, IntentChooser.ChooserMimeType.MIME_TYPE_DOC);
                    dismissSelection();
                }).startAction(getContext());
    }

    /**
     * A null URI shows the export error dialog and keeps the selection; otherwise the selection is
     * dismissed.
     */
    private void onCollaborationClicked() {
        Uri uri = generateCollaborationURI();
        if (uri == null) {
            CustomDialog.showAlertDialog(getContext(), R.string.export_error_dialog_title, R.string.export_error_dialog_text);
        } else {
            dismissSelection();
        }
    }

    /**
     * Only the first selected note is exported, without a storage-permission step, and exportType
     * is left unchanged.
     */
    private void onExportAsVideoClicked() {
        Note firstSelectedNote = getFirstSelectedNote();
        ExportNote exportNote = ExportNote.getAsExportNote(firstSelectedNote, context);
        ExportUtils.performInk2VideoExport(getContext(), exportNote);
        dismissSelection();
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }
}
