/*
 * Drives a paged preview of the notes in the database manager's current collection. It builds a
 * pager adapter over that collection and sends toolbar and context-menu clicks to actions such as
 * rotate, split, edit, live mode, tags, delete and semantic analysis. Most actions act on the note
 * at currentNotePos, which is brought back in step with the pager when scrolling goes idle, after
 * a tag-filtered page is dropped and after a delete or group removal. The host must call initViews
 * and setContextMenuManager before clicks, configuration changes or state saves, because those
 * paths use the adapter and the context menu manager without null checks. Semantic results arrive
 * asynchronously and are drawn as scaled overlays on the current page, with details in a bottom
 * sheet, while sync status and file transfer events can close the screen or re-enable menu items.
 */
package com.renreria.mate.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import io.getstream.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.Group;
import com.renreria.cloud.models.Tag;
import com.renreria.mate.R;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.NetworkError;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.model.SemanticEntity;
import com.renreria.mate.cloud.semantic.SemanticService;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.cloud.sync.CloudSyncStatus;
import com.renreria.mate.dialog.ContextMenuManager;
import com.renreria.mate.dialog.PreviewHintManager;
import com.renreria.mate.dialog.SnackbarBuilder;
import com.renreria.mate.dialog.TagDialogClickDelegate;
import com.renreria.mate.event.rxbus.FileTransferStatus;
import com.renreria.mate.event.rxbus.FileTransferStatusEvent;
import com.renreria.mate.event.rxbus.RxBusSubscriber;
import com.renreria.mate.event.rxbus.SmartpadBus;
import com.renreria.mate.language.HWRLanguage;
import com.renreria.mate.listener.PreviewControllerListener;
import com.renreria.mate.permissions.PermissionHandler;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.recognition.ExportAsTextListener;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.SemanticResultUtil;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.OverlayPhotoViewContainer;
import com.renreria.mate.view.PreviewView;
import com.renreria.mate.view.TintableImageView;
import com.renreria.mate.view.bottomsheet.BottomSheetView;
import com.renreria.mate.view.semantic.SemanticDetailsView;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements TagDialogClickDelegate so the tag context menu opened by showTagDialog reports its
 * changes back through onTagsUpdated. Fields such as databaseManager, inkSpacePreferences,
 * appPreferences and exportType are not declared here and come from BaseDialogController.
 */
public class PreviewController extends BaseDialogController implements TagDialogClickDelegate {

    /**
     * Bundle key under which saveState stores currentNotePos; restoreState in this class does not
     * read it back, so whoever rebuilds the controller has to pass the page index in as
     * currentNoteIndex.
     */
    public static final String SAVE_STATE_CURRENT_PAGE = "saveCurrentPage";
    /**
     * Bundle key for exportType; restoreState falls back to an empty string when the key is
     * absent.
     */
    private static final String INTENT_CHOOSER_EXPORT_TYPE = "intent chooser export type";
    /**
     * Keeps two pages on each side of the visible one alive in the ViewPager, so neighbouring page
     * views already exist while swiping.
     */
    private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 2;
    /**
     * Alpha that marks a toolbar image button as inactive; the click dispatcher drops taps on a
     * TintableImageView whose image alpha equals exactly this value.
     */
    private static final int IMAGE_BUTTON_INACTIVE_ALPHA = 110;
    private final PreviewControllerListener listener;
    private final boolean isTablet;
    private final PreviewView previewView;
    private final BottomSheetView bottomSheetView;
    private final SemanticDetailsView semanticView;
    private PreviewPagerAdapter adapter;
    /**
     * Pager position of the note that actions work on. It is seeded from the constructor and lags
     * the pager during a swipe, being refreshed only when scrolling goes idle after a page change,
     * after a tag-filtered removal, or after a delete or group removal.
     */
    private int currentNotePos;
    /**
     * Set in onPageSelected and cleared on the next idle scroll state, so the zoom reset and index
     * resync run once per page change rather than on every idle event.
     */
    private boolean isPageChanged;
    /**
     * When true, onPageSelected skips the toolbar date update while currentNotePos is 0, and the
     * next idle state after a page change clears it and refreshes the adapter.
     */
    private boolean shouldDeletePreviousItem;
    private ContextMenuManager contextMenuManager;
    /**
     * Tracks disabled toolbar menu items; refreshNote and a failed file transfer event both clear
     * it and re-enable the items.
     */
    private boolean areMenuItemsDisabled;
    /**
     * Set only when the user picks delete in the group dialog; deleteNoteFromDb then closes the
     * screen once the group has no notes left, even if the library still has some.
     */
    private boolean deleteNoteFromDbInGroup = false;
    private NimbusAuthenticator nimbusAuthenticator;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    /**
     * currentNoteIndex becomes the starting page that initViewPager later passes to the pager; the
     * view hierarchy is expected to already hold the bottom sheet's semantic details view.
     */
    public PreviewController(Context context,
                             LifecycleOwner lifecycle,
                             PreviewView previewView,
                             BottomSheetView bottomSheetView,
                             PreviewControllerListener listener,
                             PermissionHandler permissionHandler,
                             int currentNoteIndex) {

        super(context, listener, permissionHandler);
        this.previewView = previewView;
        this.bottomSheetView = bottomSheetView;
        this.semanticView = bottomSheetView.findViewById(R.id.semantic_details);
        this.currentNotePos = currentNoteIndex;
        this.listener = listener;
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.nimbusAuthenticator = NimbusAuthenticator.INSTANCE;
        this.firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context);
        // Hands registerEventListeners and the lifecycle to RxBusSubscriber, which supplies the
        // CompositeDisposable the file transfer subscription is added to.
        new RxBusSubscriber(this::registerEventListeners, lifecycle.getLifecycle());

        // LiveData observation bound to the lifecycle owner; onSyncStatusChanged reads the
        // adapter, which exists only after initViews has run.
        CloudSyncSchedulerImpl.getInstance(context).getSyncStatus().observe(lifecycle, this::onSyncStatusChanged);
        PreviewHintManager hintManager = new PreviewHintManager(context, previewView);
        // Hints are checked just before the first draw, once the preview has been laid out.
        previewView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the hint check runs only once and not on
                // every later frame; returning true lets that frame draw.
                previewView.getViewTreeObserver().removeOnPreDrawListener(this);
                hintManager.checkForHints();
                return true;
            }
        });
    }

    /**
     * Order matters: initViewPager creates the adapter that the click dispatcher, paging and
     * bottom sheet callbacks all read.
     */
    public void initViews() {
        initToolbar();
        initViewPager();
        initBottomSheetView();
    }

    public void setContextMenuManager(ContextMenuManager contextMenuManager) {
        this.contextMenuManager = contextMenuManager;
    }

    @Override
    public void onTagsUpdated(List<String> addedTags, List<String> removedTags) {
        // No change means no database write and no snackbar.
        if (addedTags.size() == 0 && removedTags.size() == 0) {
            return;
        }

        NotesCollection currentCollection = databaseManager.getCurrentCollection();
        Note note = currentCollection.getNote(currentNotePos);
        CloudTransactionListener<List<com.renreria.mate.cloud.manager.Note>> applyRemoveListener = getTagApplyRemoveListener();
        // The write is asynchronous; the listener shows a snackbar only on success.
        databaseManager.updateNoteTags(note, addedTags, removedTags, applyRemoveListener);

        // Read before any removal so the index still points at the page whose tag was removed.
        int currentItem = previewView.getCurrentPage();
        // check for filter
        Tag filter = currentCollection.getFilterTag();
        // filter is null
        if (filter == null) {
            return;
        }

        // Only a removed tag equal to the active filter tag (ignoring case) matters, e.g. filter
        // "Work" and removed "work"; the loop returns after the first match whether or not a page
        // was removed.
        for (String removedTag : removedTags) {
            // check if removed tag is applied to the filtered one
            if (removedTag.equalsIgnoreCase(filter.getName())) {
                // Maps the pager position to the library index; -1 means there is no mapping and
                // the page stays.
                int libraryIndex = currentCollection.getLibraryIndex(currentItem);
                if (libraryIndex != -1) {
                    adapter.removeTaggedItem(libraryIndex);
                    // Example: three pages, the last (index 2) is removed, the count drops to 2,
                    // which equals 2, so the pager steps back to page 1.
                    updateCurrentItemIndex(currentItem);
                    // With no pages left there is nothing to preview, so the host screen is
                    // closed.
                    if (adapter.getCount() <= 0) {
                        listener.finishActivity();
                    }
                }
                return;
            }
        }
    }

    public void changeTemplate(String templateId) {
        // Uses the pager's visible page, not currentNotePos, for both the lookup and the save
        // position; nothing happens when there is no note there.
        Note noteForPosition = adapter.getNoteForPosition(previewView.getCurrentPage());
        if (noteForPosition != null) {
            noteForPosition.setTemplateId(templateId);
            databaseManager.saveNote(noteForPosition, previewView.getCurrentPage());
        }
    }

    /**
     * After a removal, a former last index equals the new count and is out of range, so the page
     * moves back by one; currentNotePos is then taken from the pager. Example: count becomes 4 and
     * currentItem is 4, so page 3 is shown.
     */
    private void updateCurrentItemIndex(int currentItem) {
        if (currentItem == adapter.getCount()) {
            previewView.setCurrentPage(currentItem - 1);
        }
        currentNotePos = previewView.getCurrentPage();
    }

    private CloudTransactionListener<List<com.renreria.mate.cloud.manager.Note>> getTagApplyRemoveListener() {
        // Failures are silent; only a successful tag update shows the centered confirmation
        // snackbar.
        return (object, success) -> {
            if (success) {
                String snackbarMsg = getContext().getString(R.string.tag_manager_changed_text);
                SnackbarBuilder snackbarBuilder = new SnackbarBuilder(previewView);
                snackbarBuilder.setText(snackbarMsg).setDuration(Snackbar.LENGTH_LONG);
                Snackbar snackbar = snackbarBuilder.build();
                TextView view = snackbar.getView().findViewById(R.id.snackbar_text);
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
            }
        };
    }

    private void initViewPager() {
        // The overlay listener is given to the adapter here, so every page created later reports
        // overlay taps to this controller.
        adapter = new PreviewPagerAdapter(getContext(), getOnOverlaySelectedListener());
        NotesCollection currentCollection = DatabaseManager.getInstance(getContext()).getCurrentCollection();
        adapter.setNotesCollection(currentCollection);
        // The collection and the adapter are linked both ways: the adapter reads from the
        // collection and the collection is handed the adapter.
        currentCollection.bindPagerAdapter(adapter);
        previewView.setOffscreenPageLimit(VIEW_PAGER_OFFSCREEN_PAGE_LIMIT);
        previewView.setPagerPageMargin(R.dimen.pager_page_margin);
        // The page change listener is installed before the adapter and the starting page are set.
        previewView.delegatePageChangeHandling(getPageChangeListener());
        previewView.setPagerAdapter(adapter);
        previewView.setCurrentPage(currentNotePos);
        // Shows the starting page's creation date; setToolbarTextViewText does nothing on phones.
        setToolbarTextViewText(currentNotePos);
    }

    private void initBottomSheetView() {
        // Dismissing the sheet also clears the selected overlay on the page at currentNotePos.
        bottomSheetView.setOnDismissListener(view -> getCurrentOverlayView().clearSelectedOverlay());
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
            // On phones the sheet's slide offset animates the details title button, and that
            // button closes the sheet; tablets hide the button instead.
            bottomSheetView.setOnSlideListener((bottomSheet, slideOffset) -> semanticView.animateTitleButton(slideOffset));
            semanticView.setTitleButtonListener(view -> bottomSheetView.hide());
        } else {
            semanticView.hideTitleButton();
        }
    }

    private void initToolbar() {
        // The host inflates the preview toolbar layout into the toolbar; initToolbarMenu wires the
        // click handling for its buttons.
        listener.initToolbarMenu(previewView.getToolbar(), R.layout.toolbar_layout_preview);
    }

    public void initToolbarMenu() {
        // All toolbar buttons share one single-click dispatcher that switches on the clicked
        // view's id.
        previewView.setToolbarItemsListener(getOnMenuItemClickListener());
        if (!inkSpacePreferences.hasRightCollaboration()) {
            previewView.findViewById(R.id.btn_collaboration).setVisibility(View.GONE);
        }

        // The tag manager button is shown only for a logged-in user; nothing here hides it again.
        if (nimbusAuthenticator.getHasLoggedUser()) {
            previewView.showTagManager(true);
        }

        // The semantic button is hidden when the account's cloud handwriting language does not
        // support semantic ink.
        if (!HWRLanguage.isLanguageSupportsSemanticInk(Preferences.getInkspaceAccountPreferences(getContext()).getCloudHWRLanguage())) {
            previewView.getSemanticOverflowButton().setVisibility(View.GONE);
        }
    }

    private View.OnClickListener getOnMenuItemClickListener() {
        // The same dispatcher also serves the export and overflow context menus, so their items
        // are told apart by view id. The lambda returns null because the wrapped callback needs a
        // return value.
        return new SingleClickListener(v -> {
            int menuShown = contextMenuManager.getMenuShown();
            int clickedButtonId  = v.getId();
            // Every action except back needs at least one page; a click that handleShareClick
            // reports as handled is not dispatched further.
            boolean hasNote = adapter.getCount() >= 1 || clickedButtonId  == R.id.btn_back ;
            if (hasNote && !handleShareClick(clickedButtonId)) {
                if (v instanceof TintableImageView) {
                    TintableImageView imgView = (TintableImageView) v;
                    // Taps on buttons drawn at the inactive alpha are ignored.
                    if (imgView.getImageAlpha() == IMAGE_BUTTON_INACTIVE_ALPHA) {
                        return null;
                    }
                }

                if (clickedButtonId == R.id.btn_back) {
                    listener.finishActivity();
                } else if (clickedButtonId == R.id.btn_share) {
                    createOverflowExportMenu();
                } else if (clickedButtonId == R.id.btn_semantic_ink) {
                    handleSemanticClicks();
                } else if (clickedButtonId == R.id.btn_rotate) {
                    hideSemanticsOverlays();
                    rotateCurrentItem();
                } else if (clickedButtonId == R.id.btn_tag_manager) {
                    // The tag dialog is not opened while isInitDownload reports true.
                    if (!inkSpacePreferences.isInitDownload()) {
                        showTagDialog();
                    }
                } else if (clickedButtonId == R.id.preview_overflow_menu_delete) {
                    onDeleteClicked();
                } else if (clickedButtonId == R.id.btn_overflow) {
                    // The value 1 matches the type passed to create(1) in createOverflowMenu, so
                    // the overflow button does not create that menu again while that value is
                    // reported.
                    if (menuShown != 1) {
                        createOverflowMenu();
                    }
                } else if (clickedButtonId == R.id.preview_overflow_menu_split) {
                    splitCurrentNote();
                    firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("SplitNote");
                } else if (clickedButtonId == R.id.preview_overflow_menu_draw) {
                    hideSemanticsOverlays();
                    // Acts on currentNotePos, not on the pager's visible page.
                    Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
                    if (note != null) {
                        editCurrentNote(note);
                        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("EditNote");
                        firebaseAnalyticsUtils.makeContentEditStartedAnalyticsEvent("PreviewPage");
                    }
                } else if (clickedButtonId == R.id.preview_overflow_menu_live_mode) {
                    hideSemanticsOverlays();
                    Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
                    if (note != null) {
                        // The full note is loaded before its layers are counted.
                        databaseManager.loadFullNote(note);
                        DevicePreferences devicePreferences = Preferences.getDevicePreferences(getContext());
                        // the note must match the paired device's page size
                        boolean isNoteSizeValid = note.getHeightDP() == devicePreferences.getHeightDP()
                                && note.getWidthDP() == devicePreferences.getWidthDP();

                        if (isNoteSizeValid) {
                            // Example: a note with 0 or 1 layer opens in live mode; one with 2 or
                            // more gets the edit-not-supported dialog.
                            boolean differentLayers = note.getLayers().size() < 2; // check for number of layers
                            if (differentLayers) {
                                openCurrentNoteInLiveMode();
                            } else {
                                showEditNotSupportedDialog();
                            }
                        } else {
                            // Both dp dimensions must match the paired device exactly; any
                            // difference shows the size mismatch dialog.
                            showNotSameSizeDialog();
                        }
                    }
                } else if (Utils.isBravetecVariant() && clickedButtonId == R.id.preview_overflow_menu_templates) {
                    Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
                    if (note != null) {
                        listener.onTemplateChangeRequested(note.getTemplateId());
                    }
                }
            }
            return null;
        });
    }

    private void handleSemanticClicks() {
        // The activated state marks overlays as shown, so a second tap hides them instead of
        // sending another request.
        if (previewView.getSemanticOverflowButton().isActivated()) {
            hideSemanticsOverlays();
        } else {
            if (!nimbusAuthenticator.getHasLoggedUser()) {
                listener.onInkSpaceLoginRequested();
            } else {
                // Requests need a logged-in user and an online cloud service; otherwise login is
                // requested or a no-connection alert is shown.
                if (CloudServiceProvider.getCloudService(getContext()).isOnline()) {
                    requestSemanticAnalysis();
                } else {
                    showAlertDialog(R.string.settings_no_internet_dialog_title, R.string.semantic_no_connection_dialod_message);
                }
            }
        }
    }

    /**
     * Resets the sheet, the button state and the current page's overlays together. It is called on
     * page change, rotate, draw and live mode, so overlays never stay on a page whose view
     * changes.
     */
    private void hideSemanticsOverlays() {
        bottomSheetView.hide();
        previewView.getSemanticOverflowButton().setActivated(false);
        OverlayPhotoViewContainer overlaysContainer = getCurrentOverlayView();
        if (overlaysContainer != null) {
            overlaysContainer.clearOverlays();
        }
    }

    private void requestSemanticAnalysis() {
        // Nothing happens when the adapter has no note at currentNotePos.
        Note noteForPosition = adapter.getNoteForPosition(currentNotePos);
        if (noteForPosition != null) {
            // The progress dialog is dismissed in both the success and the failure callback.
            Dialog dialog = getProgressDialog();
            dialog.show();

            String cloudHWRLanguage = Preferences.getInkspaceAccountPreferences(getContext()).getCloudHWRLanguage();
            SemanticService semanticService = SemanticService.getInstance(getContext());
            // The request is sent with the account's cloud handwriting language and the note's
            // Nimbus id.
            semanticService.requestSemanticAnalysis(cloudHWRLanguage, noteForPosition.getNimbusId(), new CloudService.SemanticAnalysisListener() {
                @Override
                public void onAnalysisSuccess(List<SemanticEntity> semanticResults) {
                    // The overlay view and, inside createSemanticOverlays, the note are both
                    // looked up by currentNotePos when the result arrives, not when it was
                    // requested.
                    OverlayPhotoViewContainer overlayView = getCurrentOverlayView();
                    List<OverlayPhotoViewContainer.Overlay> overlays = createSemanticOverlays(overlayView, semanticResults);
                    if (overlayView != null) {
                        overlayView.setOverlays(overlays);
                    }

                    dialog.dismiss();
                    // The button is activated only when at least one overlay was built; an empty
                    // result shows a no-result alert instead.
                    if (overlays.size() > 0) {
                        previewView.getSemanticOverflowButton().setActivated(true);
                    } else {
                        showAlertDialog(R.string.semantic_no_result_dialod_title, R.string.semantic_no_result_dialod_message);
                    }
                }

                @Override
                public void onFailure(NetworkError error) {
                    dialog.dismiss();
                    handleSemanticErrors(error);
                }
            });
        }
    }

    private void handleSemanticErrors(NetworkError error) {
        // Error values without a case here produce no dialog; the progress dialog is already gone.
        switch (error) {
            case CONNECTION_TIMED_OUT:
                showAlertDialog(R.string.connection_timed_out_dialog_title, R.string.connection_timed_out_dialog_message);
                break;
            case UNKNOWN:
                showAlertDialog(R.string.semantic_error_dialog_title, R.string.semantic_error_dialog_message);
                break;
            case BAD_REQUEST:
                showAlertDialog(R.string.semantic_unsupported_lang_dialod_title, R.string.semantic_unsupported_lang_dialod_message);
                break;
        }
    }

    private void showAlertDialog(int titleId, int messageId) {
        CustomDialog.showAlertDialog(getContext(), titleId, messageId);
    }

    private Dialog getProgressDialog() {
        return new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay);
    }

    private List<OverlayPhotoViewContainer.Overlay> createSemanticOverlays(OverlayPhotoViewContainer overlayView, List<SemanticEntity> semanticResults) {
        Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
        // Without a note, an overlay view or its photo view there is nothing to draw on, so an
        // empty list is returned.
        if (note == null || overlayView == null || overlayView.getPhotoView() == null) {
            return Collections.emptyList();
        }

        List<OverlayPhotoViewContainer.Overlay> overlays = new ArrayList<>();
        PhotoView photoView = overlayView.getPhotoView();
        float overlaysScale = calculateOverlaysScale(note, photoView);

        // Entities without abstract text are skipped; each box is scaled from note dp space into
        // drawable pixels.
        for (SemanticEntity semanticEntity : semanticResults) {
            if (semanticEntity.getAbstractText() != null) {
                RectF newBBox = SemanticResultUtil.scaleBoundingBox(semanticEntity.getBoundingBox(), overlaysScale);
                overlays.add(new OverlayPhotoViewContainer.Overlay(newBBox, semanticEntity));
            }
        }
        return overlays;
    }

    /**
     * Picks the smaller of the two drawable-to-note ratios, using the note's dp size for its
     * current orientation. Example: drawable 1000 by 1400 pixels, note 500 by 800 dp, widthRatio
     * 2.0, heightRatio 1.75, result 1.75.
     */
    private float calculateOverlaysScale(Note note, PhotoView photoView) {
        Rect drawableRect = photoView.getDrawable().getBounds();
        float widthRatio = drawableRect.width() / (float) note.getWidthDPForOrientation();
        float heightRatio = drawableRect.height() / (float) note.getHeightDPForOrientation();
        return Math.min(widthRatio, heightRatio);
    }

    private OverlayPhotoViewContainer getCurrentOverlayView() {
        // Uses currentNotePos, so during a swipe this is the page the user started from.
        return previewView.getOverlayViewForPage(currentNotePos);
    }

    public OverlayPhotoViewContainer.OnOverlaySelectedListener getOnOverlaySelectedListener() {
        return new OverlayPhotoViewContainer.OnOverlaySelectedListener() {
            @Override
            public void onOverlaySelected(OverlayPhotoViewContainer.Overlay overlay) {
                // Tapping a semantic overlay fills the details view and peeks the bottom sheet;
                // overlays tagged with anything else are ignored.
                if (overlay.getTag() instanceof SemanticEntity) {
                    semanticView.populateFields((SemanticEntity) overlay.getTag());
                    bottomSheetView.peek();
                }
            }

            @Override
            public void onNothingSelected() {
                // Tapping where there is no overlay hides the sheet.
                bottomSheetView.hide();
            }
        };
    }

    private void showTagDialog() {
        Note note = databaseManager.getCurrentCollection().getNote(currentNotePos);
        View anchorView = previewView.findViewById(R.id.btn_tag_manager);

        // Context menu type 3 is anchored on the tag button with just the current note; passing
        // this as the delegate routes the result to onTagsUpdated.
        contextMenuManager.create(3)
                .setAnchorView(anchorView)
                .setSelectedNotes(Collections.singletonList(note))
                .setItemsCount(1)
                .setClickDelegate(this)
                .show();
    }

    private void openCurrentNoteInLiveMode() {
        // The host gets the pager index, not the note itself.
        listener.onNoteOpenInLiveModeRequested(currentNotePos);
    }

    private void splitCurrentNote() {
        listener.onNoteSplitRequested(currentNotePos);
    }

    /**
     * Same layer rule as live mode (fewer than two layers) but without the page size check; the
     * full note is loaded first so its layers can be counted.
     */
    private void editCurrentNote(final Note currentNote) {
        databaseManager.loadFullNote(currentNote);
        boolean differentLayers = currentNote.getLayers().size() < 2; // check for number of layers
        if (differentLayers) {
            listener.onNoteEditRequested(currentNotePos);
        } else {
            showEditNotSupportedDialog();
        }
    }

    private void createOverflowExportMenu() {
        // Export menu type 2 in single-item mode; its item clicks go back through the same
        // dispatcher and reach handleShareClick first.
        contextMenuManager.create(2)
                .setAnchorView(previewView.getOverFlowShareButton())
                .setOnClickListener(getOnMenuItemClickListener())
                .setStyle(R.style.ContextMenu_Export)
                .setSingleItem(true)
                .show();
    }

    private void createOverflowMenu() {
        // With a paired device the overflow menu array includes the live mode item.
        int contextMenuId = Preferences.getDevicePreferences(getContext()).hasPairedDevice() ? R.array.context_menu_preview_with_live_mode : R.array.context_menu_preview;
        contextMenuManager.create(1)
                .setAnchorView(previewView.getOverflowButton())
                .setOnClickListener(getOnMenuItemClickListener())
                .setStyle(R.style.ContextMenu_OverFlow)
                .setMenuArray(contextMenuId)
                .show();
    }

    private void showEditNotSupportedDialog() {
        // Not cancelable, so the user must press OK to close it.
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.dialog_edit_not_supported_title)
                .setDescriptionText(R.string.dialog_edit_not_supported_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(false)
                .build()
                .show();
    }

    private void showNotSameSizeDialog() {
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.pages_size_mismatch_title)
                .setDescriptionText(R.string.pages_size_mismatch_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setCancelable(false)
                .build()
                .show();
    }

    @Override
    protected List<Note> getSelectedNotes() {
        List<Note> selectedNotes = new ArrayList<>();
        Note noteForPosition = adapter.getNoteForPosition(currentNotePos);
        selectedNotes.add(databaseManager.loadFullNote(noteForPosition));
        return selectedNotes;
    }

    private void onDeleteClicked() {
        // When a group collection is active the user first chooses between removing from the group
        // and deleting.
        if (databaseManager.getGroupCollection() != null) {
            deleteNoteFromGroup();
        } else {
            deleteNote();
        }
    }

    private void deleteNote() {
        // Analytics record start, cancel and confirm separately; only confirm passes 1 as the
        // count.
        firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("PreviewPage", "Delete Started", 0);
        boolean isUserLoggedIn = nimbusAuthenticator.getHasLoggedUser();

        new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(
                        (View view) -> {
                            deleteNoteFromDb();
                        }
                )
                .setNegativeButtonClickListener(
                        (View view) -> {
                            firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("PreviewPage", "Delete Canceled", 0);
                        }
                )
                .setDescriptionText(isUserLoggedIn ? R.string.dialog_delete_msg_2 : R.string.delete_alert_single_page_in_preview_mode)
                .setTypeOfDialog(CustomDialog.TypeOfDialog.DELETE_NOTES)
                .setTitleText(R.string.dialog_delete_title)
                .setPositiveButtonText(R.string.common_delete)
                .setNegativeButtonText(R.string.custom_dialog_button_cancel)
                .build()
                .show();
    }

    private void deleteNoteFromGroup() {
        // Positive removes the note only from the group, negative deletes it entirely and sets
        // deleteNoteFromDbInGroup, and neutral just dismisses.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.delete_from_group_message)
                .setPositiveButton(R.string.remove_from_group, (DialogInterface dialog, int which) -> {
                    removeNoteFromGroup();
                })
                .setNegativeButton(R.string.common_delete, (DialogInterface dialog, int which) -> {
                    deleteNoteFromDbInGroup = true;
                    deleteNote();
                })
                .setNeutralButton(R.string.common_cancel, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Removes the note from the in-memory group collection and from the group's document ids, then
     * saves and updates the group. The note itself is not deleted.
     */
    private void removeNoteFromGroup() {
        NotesCollection groupCollection = databaseManager.getGroupCollection();
        if(groupCollection != null) {
            Note currentNote = groupCollection.getNote(currentNotePos);
            String currentSelectionGroupId = groupCollection.getGroupId();
            Group groupById = databaseManager.getGroupsManager().findGroupById(currentSelectionGroupId);

            // Without a note or a stored group there is nothing to update.
            if (currentNote == null || groupById == null) {
                return;
            }

            // The index is found again by identifier rather than reusing currentNotePos.
            int index = groupCollection.findNoteIndexById(currentNote.getIdentifier());
            groupCollection.removeItemAt(index);
            groupById.removeDocumentId(currentNote.getIdentifier());
            databaseManager.getGroupsManager().saveGroup(groupById);
            databaseManager.updateGroup(groupById);
            // The adapter is refreshed before the index is clamped so the clamp sees the new page
            // count.
            adapter.notifyDataSetChanged();

            if (adapter.getCount() > 0) {
                updateCurrentItemIndex(currentNotePos);
            } else {
                listener.finishActivity();
            }
        }
    }

    private void deleteNoteFromDb() {
        firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("PreviewPage", "Delete Confirmed", 1);
        // Deletes by the pager's visible page, not by currentNotePos.
        int currentItem = previewView.getCurrentPage();

        databaseManager.removeNoteForPosition(currentItem);
        if (databaseManager.hasNotes()) {
            // The index update runs on this thread's looper 50 ms later, after this method
            // returns, rather than right away.
            new Handler().postDelayed(() -> updateCurrentItemIndex(currentItem), 50);
            // When deleting from inside a group, the screen also closes once the group is empty,
            // even though the library still has notes.
            if (deleteNoteFromDbInGroup && !databaseManager.hasNotesInGroup()) {
                listener.finishActivity();
            }
        } else {
            listener.finishActivity();
        }
    }

    private void rotateCurrentItem() {
        // Taps during a running rotation are ignored so rotations do not stack.
        if (previewView.isInRotationAnimation()) return;
        Note note = adapter.getNoteForPosition(previewView.getCurrentPage());
        // The orientation is changed before the animation starts; success saves it and failure
        // undoes it.
        int orientationCW = OrientationUtils.getNextOrientationCW(note.getOrientation());
        note.setOrientation(orientationCW);

        previewView.animateToCurrentNoteOrientation(note, adapter, new PreviewView.OnAnimationRotationFinishedListener() {
            @Override
            public void onAnimationFinishedSuccessful() {
                // Posting defers the save, the pending-updates flag and analytics to the view's
                // next message-queue pass.
                previewView.post(() -> {
                    databaseManager.saveNote(note, previewView.getCurrentPage());
                    appPreferences.setPendingBackgroundNoteUpdates(true);
                    firebaseAnalyticsUtils.makePageRotateAnalyticsEvent("PreviewPage", 1);
                });
            }

            @Override
            public void onAnimationFailed() {
                // Rotating counter-clockwise from the new orientation returns the note to its
                // orientation before the tap.
                int orientationCCW = OrientationUtils.getNextOrientationCCW(note.getOrientation());
                note.setOrientation(orientationCCW);
            }
        });
    }

    public void resetPageZoom() {
        previewView.resetCurrentPageZoom();
    }

    public void focusLastPage() {
        // -1 is out of range, so focusPage clamps it to the last page.
        focusPage(-1);
    }

    public void focusPage(int pageIndex) {
        // Any out-of-range index becomes the last page; e.g. with 5 pages both 9 and -1 give 4.
        if (pageIndex < 0 || pageIndex >= adapter.getCount()) {
            pageIndex = adapter.getCount() - 1;
        }
        previewView.setCurrentPage(pageIndex);
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Empty
            }

            @Override
            public void onPageSelected(int position) {
                isPageChanged = true;

                if (!(shouldDeletePreviousItem && currentNotePos == 0)) {
                    setToolbarTextViewText(position);
                }

                hideSemanticsOverlays();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (isPageChanged) {
                        isPageChanged = false;
                        // Receives the old currentNotePos so the page just left has its zoom reset
                        // before currentNotePos moves on.
                        previewView.resetZoomOfPreviousView(currentNotePos);
                        if (shouldDeletePreviousItem) {
                            shouldDeletePreviousItem = false;
                            adapter.notifyDataSetChanged();
                        }
                        currentNotePos = previewView.getCurrentPage();
                    }
                    // Menu items are re-enabled on every idle state, whether or not the page
                    // changed.
                    previewView.enableContextMenuItems(true);
                }
            }
        };
    }

    private void setToolbarTextViewText(int selectedView) {
        if (isTablet) {
            // Tablets only: the toolbar shows the note's creation date and time.
            Note noteForPosition = adapter.getNoteForPosition(selectedView);
            String dateSelected = DateUtils.formatDateTime(getContext(), noteForPosition.getCreationDate(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            previewView.setSelectedTextViewText(dateSelected);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the context menu reacts to configuration changes.
        contextMenuManager.onConfigurationChanged();
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt(SAVE_STATE_CURRENT_PAGE, currentNotePos);
        saveDialogState(outState);
        outState.putString(INTENT_CHOOSER_EXPORT_TYPE, exportType);
        // An open context menu is dismissed rather than saved with the state.
        contextMenuManager.dismissContextMenuDialog();
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        // Only dialog state and the export type are restored here; the page index comes back
        // through the constructor.
        restoreDialogState(savedInstanceState);
        exportType = savedInstanceState.getString(INTENT_CHOOSER_EXPORT_TYPE, "");
    }

    /**
     * index is used only for the bounds check; the view is found by the tag "previewImage" plus
     * currentNotePos, and that same position is refreshed.
     */
    private void refreshNote(final int index, final Note pageNote) {
        if (index >= 0 && index < adapter.getCount()) {
            View view = previewView.getNotesViewPager().findViewWithTag("previewImage" + currentNotePos);
            previewView.refreshNote(adapter, currentNotePos, pageNote, view);
            if (areMenuItemsDisabled) {
                areMenuItemsDisabled = false;
                previewView.enableContextMenuItems(true);
            }
        }
    }

    @Override
    public void onShouldShowDialog(CustomDialog.TypeOfDialog typeOfDialog) {
        // Delete dialogs go through onDeleteClicked so the group choice still applies.
        if (typeOfDialog.equals(CustomDialog.TypeOfDialog.DELETE_NOTES)) {
            onDeleteClicked();
        }
    }

    @Override
    protected ExportAsTextListener getExportAsTextListener() {
        // The host listener handles export as text.
        return listener;
    }

    private void handleSmartpadError(FileTransferStatusEvent event) {
        // Only a FAILED transfer acts, re-enabling the menu items.
        if (event.getStatus() == FileTransferStatus.FAILED) {
            areMenuItemsDisabled = false;
            previewView.enableContextMenuItems(true);
        }
    }

    private void onSyncStatusChanged(CloudSyncStatus syncStatus) {
        // Once syncing finishes with no pages left, the preview closes.
        if (syncStatus == CloudSyncStatus.SYNCED && adapter.getCount() == 0) {
            listener.finishActivity();
        }
    }

    private void registerEventListeners(CompositeDisposable disposable) {
        SmartpadBus smartpadBus = SmartpadBus.INSTANCE;
        // Events are delivered on the main thread, and the subscription is added to the given
        // disposable.
        smartpadBus.registerEventMainThread(FileTransferStatusEvent.class, this::handleSmartpadError, disposable);
    }
}
