/*
 * Note preview screen that hands page display and gestures to a PreviewController built over the
 * preview view and bottom sheet. onCreate needs a current collection from DatabaseManager and
 * finishes without one. The starting page comes from saved state, or from the intent, mapped
 * through the collection unless the user came from search. The controller calls back through the
 * PreviewControllerListener methods, which launch edit, split, template, export and live-mode
 * screens under distinct request codes. onActivityResult reads their result extras and feeds
 * template ids, export types or page focus back to the controller, while back and finishActivity
 * set RESULT_OK and unbind the collection's pager adapter.
 */
package com.renreria.mate;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.connectivity.SmartpadConnectivityState;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.controller.LoginController;
import com.renreria.mate.controller.PreviewController;
import com.renreria.mate.dialog.ContextMenuManager;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.PreviewControllerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.recognition.ExportAsTextActivity;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.mate.util.ExportUtils;
import com.renreria.mate.view.PreviewView;
import com.renreria.mate.view.bottomsheet.BottomSheetView;

public class PreviewActivity extends BaseActivity
        implements PreviewControllerListener, LibraryDialogFragment.LibraryDialogDismissListener {
    public static final String EXTRA_CURRENT_NOTE_POSITION = "currentNotePosition";
    public static final String EXTRA_CURRENT_NOTE_ID = "currentNoteId";
    public static final String EXTRA_ENTER_FROM_SEARCH = "enterFromSearch";
    public static final String EXTRA_ORIENTATION_CHANGED = "orientChanged";

    /**
     * Key in default shared preferences where the page position is stored before opening live mode
     * or the connectivity preconditions.
     */
    public static final String PREF_CURRENT_NOTE_POSITION = "currentNotePosition";
    private static final boolean DEBUG = false;
    private static final String STATE_KEY_ORIGINAL_ORIENTATION = "originalOrientation";

    /**
     * onActivityResult tests only codes 103 and 104 by value; results from the other request codes
     * are handled by their result extras.
     */
    private static final int REQUEST_CODE_EDIT_NOTE = 101;
    private static final int REQUEST_CODE_SPLIT_NOTE = 102;
    private static final int REQUEST_CODE_TEMPLATE_CHANGE = 103;
    private static final int REQUEST_CODE_EXPORT_AS_TEXT = 104;
    private static final int REQUEST_CODE_LIVE_MODE = 105;

    private PreviewController previewController;

    private LoginController loginController;

    // We store the original orientation which the user set at the beginning of the activity life-cycle
    // in order not to take into consideration the on-the-fly device orientation changes (e.g when we work with keyboard)
    private int originalOrientation;

    private SharedPreferences sharedPreferences;
    /**
     * Set when onCreate restores from saved state and cleared again in onStop.
     */
    private boolean skipCurrentNoteUpdate;

    /*---------------------------------------- LIFE CYCLE ----------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        // Calls BaseActivity's setOrientation directly, bypassing this class's override, so
        // originalOrientation is not recorded here.
        super.setOrientation();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Without a current collection there is nothing to preview; returning here skips building
        // both controllers.
        if (DatabaseManager.getInstance(this).getCurrentCollection() == null) {
            finish();
            return;
        }

        loginController = new LoginController(this, getSupportFragmentManager());
        int currentPosition = 0;

        if (savedInstanceState != null) {
            // After recreation the page comes from the saved "saveCurrentPage" entry, not from the
            // intent.
            currentPosition = savedInstanceState.getInt("saveCurrentPage");
            skipCurrentNoteUpdate = true;
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // The extra is a note position. Unless the user came from search, it is converted
                // to a page through the collection, and a null page finishes the activity. From
                // search, the value is used as the page directly.
                int currentNotePosition = getIntent().getIntExtra(EXTRA_CURRENT_NOTE_POSITION, 0);
                boolean fromSearch = intent.getBooleanExtra(EXTRA_ENTER_FROM_SEARCH, false);
                if (!fromSearch) {
                    Integer page = DatabaseManager.getInstance(this).getCurrentCollection().getPosition(currentNotePosition);
                    if (null != page) {
                        currentPosition = page;
                    } else {
                        finish();
                    }
                } else {
                    currentPosition = currentNotePosition;
                }
            } else {
                currentPosition = 0;
            }
        }

        ContextMenuManager contextMenuManager = ContextMenuManager.newInstance(this);

        PreviewView previewView = findViewById(R.id.view_preview);
        BottomSheetView bottomSheetView = findViewById(R.id.bottom_sheet);

        // The controller receives this activity four times, along with the two views and the
        // starting page.
        previewController = new PreviewController(this, this, previewView, bottomSheetView, this, this, currentPosition);
        previewController.setContextMenuManager(contextMenuManager);
        previewController.initViews();
    }

    @Override
    public void initToolbarMenu(final Toolbar toolbar, final int menuResId) {
        if (toolbar != null) {
            getLayoutInflater().inflate(menuResId, toolbar, true);
            previewController.initToolbarMenu();
        }
    }

    @Override
    protected void setOrientation() {
        super.setRequestedOrientation(originalOrientation = getRequestedOrientation());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate, so previewController was built there; -1 is used when
        // no orientation was saved.
        originalOrientation = savedInstanceState.getInt(STATE_KEY_ORIGINAL_ORIENTATION, -1);
        previewController.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        previewController.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        skipCurrentNoteUpdate = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes controller state and originalOrientation, which onRestoreInstanceState reads
        // back.
        previewController.saveState(outState);
        outState.putInt(STATE_KEY_ORIGINAL_ORIENTATION, originalOrientation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity, so RESULT_OK is set and the pager adapter unbound
        // before finishing.
        finishActivity();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, or results without data, are ignored.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                boolean duplicateToNewPage = data.getBooleanExtra("duplicateToNewPage", false);
                boolean splitNote = data.getBooleanExtra("splitNote", false);
                boolean liveModeNewPage = data.getBooleanExtra("liveModeNewPage", false);
                if (requestCode == REQUEST_CODE_EXPORT_AS_TEXT) {

                    // Only an exact match with the HTML mime type selects HTML; any other value
                    // falls back to plain text.
                    IntentChooser.ChooserMimeType selectedTextType = data.getStringExtra("mime_type").equals(IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_HTML.getMimeType())
                            ? IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_HTML : IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_PLAIN;
                    previewController.setExportType(selectedTextType.getMimeType());
                    Bundle bundle = ExportUtils.getExportExtras(getResources(), null);
                    ExportUtils.showShareDialogOnTextExport(PreviewActivity.this,  bundle, data.getStringExtra("exported_text"));

                } else if (requestCode == REQUEST_CODE_TEMPLATE_CHANGE) {
                    previewController.changeTemplate(data.getStringExtra("TEMPLATE_ID"));
                } else {
                    // For the remaining request codes the flags are tested in order: duplicate,
                    // live-mode new page, then split, and the first true one wins. Every path
                    // resets zoom. Duplicate and live-mode new page focus the last page, while
                    // split focuses currentNotePos, which defaults to -1 when the extra is absent.
                    if (duplicateToNewPage) {
                        previewController.resetPageZoom();
                        previewController.focusLastPage();
                    } else if (liveModeNewPage) {
                        previewController.resetPageZoom();
                        previewController.focusLastPage();
                    } else if (splitNote) {
                        int currentNotePos = data.getIntExtra("currentNotePos", -1);
                        previewController.resetPageZoom();
                        previewController.focusPage(currentNotePos);
                    } else {
                        previewController.resetPageZoom();
                    }
                }
            }
        }
    }

    @Override
    public void finishActivity() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        DatabaseManager.getInstance(this).getCurrentCollection().unbindPagerAdapter();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNoteEditRequested(int currentNotePos) {
        Intent intent = new Intent(PreviewActivity.this, EditNoteActivity.class);
        intent.putExtra("currentNotePos", currentNotePos);
        handleNoteActionRequest(intent, REQUEST_CODE_EDIT_NOTE);
    }

    @Override
    public void onNoteSplitRequested(int currentNotePos) {
        Intent intent = new Intent(PreviewActivity.this, SplitNoteActivity.class);
        intent.putExtra("currentNotePos", currentNotePos);
        handleNoteActionRequest(intent, REQUEST_CODE_SPLIT_NOTE);
    }

    @Override
    public void onTemplateChangeRequested(String templateId) {
        Intent intent = ActivityHelper.intentTo(Activities.TemplateManager.INSTANCE);
        intent.putExtra("CHANGE_TEMPLATE", templateId);
        startActivityForResult(intent, REQUEST_CODE_TEMPLATE_CHANGE, null);
    }

    @Override
    public void onNoteOpenInLiveModeRequested(int pagePosition) {
        // A null LiveData value counts as not satisfied. Example: a null value gives false, so the
        // user is sent to the preconditions screen with destination LiveMode.
        boolean arePreconditionsSatisfied = SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue() != null &&
                SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue();

        if (arePreconditionsSatisfied) {
            // Compared with Boolean.TRUE, so a null value counts as no transfer running.
            boolean isFileTransferActive = SmartpadServiceState.INSTANCE.isTransferringFiles().getValue() == Boolean.TRUE;
            startActivityLiveMode(isFileTransferActive, pagePosition);
        } else {
            startPreconditionActivity("LiveMode", pagePosition);
        }
    }

    /**
     * Stores the page position before opening the precondition screen; it is started without a
     * result, so nothing from it reaches onActivityResult.
     */
    private void startPreconditionActivity(String destinationActivity, int currentNotePos) {
        Intent connectivityIntent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions.INSTANCE);
        connectivityIntent.putExtra("extraNavigateTo", destinationActivity);
        sharedPreferences.edit().putInt(PREF_CURRENT_NOTE_POSITION, currentNotePos).apply();
        startActivity(connectivityIntent);
    }

    /**
     * With a transfer running, live mode does not open and a dialog is shown instead; otherwise
     * live mode starts for a result and the position is saved.
     */
    private void startActivityLiveMode(boolean isFileTransferActive, int currentNotePos) {
        if (!isFileTransferActive) {
            Intent intent = new Intent(this, LiveModeActivity.class);
            handleNoteActionRequest(intent, REQUEST_CODE_LIVE_MODE);
            sharedPreferences.edit().putInt(PREF_CURRENT_NOTE_POSITION, currentNotePos).apply();
        } else {
            showSyncInProgressDialog();
        }
    }

    /**
     * A single OK button only dismisses the dialog; no other action follows.
     */
    private void showSyncInProgressDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.live_mode_alert_sync_title)
                .setMessage(R.string.live_mode_alert_sync_description)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }

    @Override
    public void onLibraryDialogDismissed(DialogType which) {
        // nothing to do
    }

    /**
     * Starts the intent for a result with no options bundle and turns off the transition
     * animation; edit, split, live mode and export go through here.
     */
    private void handleNoteActionRequest(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, null);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onExportAsTextRequested(Bundle bundle) {
        // The caller's bundle becomes the extras of ExportAsTextActivity.
        Intent intent = new Intent(this, ExportAsTextActivity.class);
        intent.putExtras(bundle);
        handleNoteActionRequest(intent, REQUEST_CODE_EXPORT_AS_TEXT);
    }

    @Override
    public void onInkSpaceLoginRequested() {
        // Login is delegated to loginController, built in onCreate with the support fragment
        // manager.
        loginController.showInkSpaceLoginDialog();
    }
}
