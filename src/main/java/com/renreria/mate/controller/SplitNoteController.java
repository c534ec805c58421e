/*
 * Lets the user choose a stroke count on a slider, shows only the strokes up to that count, and
 * splits the note, or one of its layers, into two parts at that point. Once the strokes load, the
 * bars are sized, given their maximum and given their progress, in that order. Touches on the
 * seekBar update the visible stroke range, and a long press swaps in the wider, scrollable
 * splitBar when the strokes don't fit on screen. Accepting either hands the split index to the
 * listener (layer mode) or builds two new notes from the stroke ranges [0, index) and [index,
 * total) and saves them, moving group membership to the new notes. A chain of hints, driven by a
 * stored counter, starts once the splitBar is first drawn.
 */
package com.renreria.mate.controller;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.renreria.cloud.manager.GroupsManager;
import com.renreria.cloud.models.Group;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.dialog.ContextMenuHelper;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;
import com.renreria.mate.gesture.GestureManager;
import com.renreria.mate.listener.SplitNoteControllerListener;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.templates.TemplateProvider;
import com.renreria.mate.util.Range;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.PathRenderingView;
import com.renreria.mate.view.SplitBar;
import com.renreria.mate.view.SplitNoteView;
import com.renreria.mate.view.ZoomPanImageView;
import com.renreria.mate.view.library.ImageGenerator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a note (or a single layer of it) into two parts at the position chosen with the split bar.
 *
 * Fields:
 *
 * seekBar - The actual seekBar which is used to split the pages. Unless the splitBar needs to be
 * expanded, seekBar's max is the strokes count multiplied by the seekBarScale.
 *
 * splitBar - Visual representation for a split bar. Note that splitBar's max is equal to strokes count
 *
 * gestureDetector - Receives the seekBar's touch events to detect a long press, which switches
 * to the scrollable splitBar.
 *
 * sv - The ScrollView holding the splitBar, used when the splitBar is wider than the screen.
 *
 * seekBarScale - Multiplier applied to the strokes count for the seekBar's max, which is equal to 100.
 *
 */
public class SplitNoteController extends BaseNoteController implements SeekBar.OnSeekBarChangeListener {

    private final static String TAG = "SplitNoteController";
    private static final boolean DEBUG = false;
    /**
     * With at least two strokes, each of the two parts can get at least one stroke; below this,
     * initManipulation shows a dialog instead of the split UI.
     */
    private static final int MINIMUM_SPLIT_STROKES = 2;

    /**
     * The same listener object as the base class's listener, kept under its split-specific type so
     * acceptSplit can report the split index in layer mode.
     */
    private final SplitNoteControllerListener activityBridge;

    private final AppPreferences appPreferences = Preferences.getAppPreferences(getContext());

    private PathRenderingView renderingView;
    private ZoomPanImageView renderingViewGroup;
    private ScrollView sv;

    private SeekBar seekBar;
    private int seekBarScale = 100;

    private SplitBar splitBar;
    private GestureDetector gestureDetector;
    private CompositeDisposable disposable;
    private TemplateProvider templateProvider;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    /**
     * Passed to databaseManager.splitNotes so the two new notes replace the old one at this
     * position.
     */
    private int notePosition;
    /**
     * Null means the whole note is split; otherwise only the layer with this identifier is loaded
     * and split.
     */
    private String layerId;

    /**
     * Set when saving begins and cleared only if the save fails; while set, onBackPressed doesn't
     * cancel the controller.
     */
    private boolean saveStarted;

    /**
     * A negative value means no progress was restored, so setSplitBarProgress puts both bars at
     * their maximum.
     */
    private int onRestoreProgress = -1;

    private GestureManager gestureManager;

    /**
     * Whether splitBar expansion is required. If there are small amount of strokes and SplitBar fits into screen this should be false
     */
    private boolean splitBarExpansionRequired;

    private View createPageBtn;

    /**
     * When note is null, none of the views, bars or analytics are wired, so those fields stay
     * null.
     */
    public SplitNoteController(SplitNoteView noteView, SplitNoteControllerListener listener, int notePosition, String layerId) {
        super(noteView, listener, notePosition);

        disposable = new CompositeDisposable();
        this.notePosition = notePosition;
        this.layerId = layerId;

        renderingView = noteView.getRenderingView();
        renderingViewGroup = noteView.getStrokeRenderingViewGroup();

        this.activityBridge = listener;
        if (note != null) {
            renderingViewGroup.setNoteInfo(note);

            if (Utils.isBravetecVariant()) {
                templateProvider = TemplateProvider.getInstance(getContext());
                // Loaded on an IO thread and delivered on the main thread because setTemplateId
                // touches the view; the subscription is held in disposable so releaseResources can
                // cancel it.
                disposable.add(templateProvider.getTemplateUri(note.getTemplateId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(uri -> noteView.setTemplateId(uri),
                        e -> Log.i(TAG, "Failed to get template URI in Spit note! Error = " + e)));
            }

            setupGestures();

            createPageBtn = noteView.findViewById(R.id.btn_overflow);
            // Starts disabled because the initial split point is the end of the note, which would
            // leave one part empty.
            createPageBtn.setEnabled(false);

            splitBar = noteView.findViewById(R.id.split_bar2);
            // Both maximums stay 0 until loadStrokesResponseEvent knows the stroke count.
            splitBar.setMax(0);
            splitBar.setOnSeekBarChangeListener(this);

            sv = noteView.findViewById(R.id.scroll_view);

            seekBar = noteView.findViewById(R.id.split_bar);
            seekBar.setMax(0);
            // The seekBar gets only a touch listener, not a change listener, so its progress
            // reaches the stroke range through onTouch; the splitBar reports changes directly via
            // onProgressChanged.
            seekBar.setOnTouchListener(this);
            gestureDetector = new GestureDetector(noteView.getContext(), getOnGestureListener());


            firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(getContext());
            firebaseAnalyticsUtils.makeSplitPagetAnalyticsEvent("SplitNote", layerId != null ?
                    "Layer Split Started" : "Split Started");
        }
    }

    /**
     * Converts the seekBar position to a stroke count. Without expansion the seekBar runs at 100
     * steps per stroke, e.g. 40 strokes give max 4000 and progress 1234 means 12 strokes; with
     * expansion one step is one stroke.
     */
    public int getCurrentProgress() {
        return splitBarExpansionRequired ? seekBar.getProgress() : seekBar.getProgress()/seekBarScale;
    }

    /**
     * Inverse of getCurrentProgress: a stroke count of 12 becomes seekBar progress 1200 without
     * expansion, or 12 with it.
     */
    private void setCurrentProgress(int currentProgress) {
        if (splitBarExpansionRequired) {
            seekBar.setProgress(currentProgress);
        } else {
            seekBar.setProgress(currentProgress * seekBarScale);
        }
    }

    /**
     * The button is enabled only for a split point strictly between 0 and the stroke total, since
     * either end would produce an empty note.
     */
    private void updateSaveButton(int progress) {
        int max = this.splitBarExpansionRequired ? seekBar.getMax() : seekBar.getMax()/seekBarScale;
        if (progress == 0 || progress == max) {
            createPageBtn.setEnabled(false);
        } else {
            createPageBtn.setEnabled(true);
        }
    }

    /**
     * Stores a stroke count to reapply after strokes load; the save button state is updated right
     * away from it.
     */
    public void setOnRestoreProgress(int progress){
        onRestoreProgress = progress;
        updateSaveButton(onRestoreProgress);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // Shows strokes [0, progress), so the drawn note previews the first part of the split;
        // getSplitIndex later reads this same range.
        layerManipulator.setVisiblePathsRange(0, progress);
        renderingView.redrawPaths();
    }

    @Override
    protected void initManipulation(RenderListener listener) {
        // Split mode is enabled before the manipulator is handed to the rendering view.
        layerManipulator = new LayerManipulator(getContext(), note, null, null);
        layerManipulator.enableSplitMode();
        renderingView.setLayerManipulator(layerManipulator);

        List<Layer> layers = new ArrayList<>();
        if (this.layerId == null) {
            // Layer mode keeps only layers whose identifier matches layerId; with no match the
            // list is empty and the stroke check below fails.
            layers.addAll(this.note.getLayers());
        } else {
            for (Layer layer : this.note.getLayers()) {
                if (layer.getIdentifier().equals(this.layerId)) {
                    // found the layer, use it
                    layers.add(layer);
                }
            }
        }

        List<?> allStrokes = StrokeUtils.getStrokes(layers);
        // The count check and the UI work are posted to the main looper, since they show a dialog
        // and redraw views.
        new Handler(getContext().getMainLooper()).post(() -> {
            if (allStrokes == null || allStrokes.size() < MINIMUM_SPLIT_STROKES) {
                showNotEnoughStrokesDialog();
            } else {
                layerManipulator.setLayers(layers);
                renderingView.addRenderListener(listener);
                renderingView.redrawPaths();
            }
        });
    }

    private void showNotEnoughStrokesDialog() {
        // Not cancelable, and its only button calls onCancel, so the user can only leave split
        // mode from here.
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.not_enough_strokes_dialog_header)
                .setDescriptionText(R.string.not_enough_strokes_dialog_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setPositiveButtonClickListener(view -> listener.onCancel())
                .setCancelable(false)
                .build()
                .show();
    }

    @Override
    protected void loadStrokesResponseEvent() {
        super.loadStrokesResponseEvent();
        // Order matters: the width step decides splitBarExpansionRequired, the max step uses that
        // flag to choose the seekBar scale, and the progress step relies on both maximums.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setSplitBarWidth();
                setSplitBarMax();
                setSplitBarProgress();

                // Removes itself on the first pre-draw, so hints are checked once, after the
                // splitBar has its new size and progress.
                splitBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        splitBar.getViewTreeObserver().removeOnPreDrawListener(this);
                        checkForHints();
                        return true;
                    }
                });

                splitBar.invalidate();
            }
        });
    }

    private void setSplitBarWidth() {
        int maxStrokes = this.layerManipulator.getAllStrokesCount();
        // Width needed for one tick per stroke plus padding and the tick itself; e.g. spacing 20,
        // 50 strokes, padding 16 and 16 and tick 4 give 1036, so with a 720 px scroll view the bar
        // is widened and expansion is required.
        int splitBarWidth = splitBar.getSpaceBetween() * maxStrokes + splitBar.getPaddingLeft() + splitBar.getPaddingRight() + splitBar.getTickSize();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) splitBar.getLayoutParams();
        if (splitBarWidth > sv.getWidth()) {
            splitBarExpansionRequired = true;
            lp.width = splitBarWidth;
            splitBar.setLayoutParams(lp);
        } else {
            splitBarExpansionRequired = false;
        }
    }

    /**
     * The splitBar always counts whole strokes, while the seekBar is scaled by seekBarScale unless
     * expansion is required.
     */
    private void setSplitBarMax() {
        int maxStrokes = this.layerManipulator.getAllStrokesCount();
        splitBar.setMax(maxStrokes);
        if (splitBarExpansionRequired) {
            seekBar.setMax(maxStrokes);
        } else {
            seekBar.setMax(maxStrokes * seekBarScale);
        }
    }

    private void setSplitBarProgress() {
        if (this.onRestoreProgress < 0) {
            // With no restored value both bars sit at their end, so every stroke is visible.
            splitBar.setProgress(splitBar.getMax());
            seekBar.setProgress(seekBar.getMax());
        } else {
            splitBar.setProgress(this.onRestoreProgress);
            // setCurrentProgress applies the seekBar scale; the splitBar takes the raw stroke
            // count.
            setCurrentProgress(this.onRestoreProgress);
        }
    }

    private void setupGestures() {
        gestureManager = new GestureManager();
    }

    public View.OnClickListener getToolbarClickListener() {
        return toolbarClickListener;
    }

    /**
     * The overflow button is the same view as createPageBtn. Disabling it after accepting stops
     * repeated taps, and saveStrokes re-enables it if the save fails.
     */
    private View.OnClickListener toolbarClickListener = (View v) -> {
        switch (v.getId()) {
            case R.id.btn_close: {
                listener.onCancel();
                break;
            }
            case R.id.btn_overflow: {
                acceptSplit();
                v.setEnabled(false);
                break;
            }
        }
    };

    /**
     * Returns a gesture listener that switches from the seekBar to the scrollable splitBar on a long press
     * @return onGestureListener
     */
    private GestureDetector.OnGestureListener getOnGestureListener() {
        // Acts only while the seekBar is held and the strokes don't fit on screen; then the
        // seekBar is hidden and the scroll view with the full-width splitBar is shown in its
        // place.
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (!seekBar.isPressed() || !splitBarExpansionRequired) {
                    return;
                }

                // From here on, onTouch forwards the touch stream to the splitBar until ACTION_UP.
                isLongPressed = true;
                if(e.getAction() == MotionEvent.ACTION_DOWN) {
                    seekBar.setVisibility(View.INVISIBLE);
                    sv.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Set by the long-press gesture and cleared on ACTION_UP; it selects which bar receives the
     * touch events in onTouch.
     */
    private boolean isLongPressed;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        sv.computeScroll();
        if (!isLongPressed) {
            // Posting 100 ms later reads the seekBar progress after this event has been delivered,
            // then mirrors it into the visible stroke range.
            handler.postDelayed(() -> onProgressChanged(seekBar, getCurrentProgress(), true), 100);
        } else {
            splitBar.dispatchTouchEvent(event);
            //checking if edges of splitView are touched and scrolling slightly
            if (splitBar.getWidth() > sv.getWidth()) {
                // A touch within split_bar_scroll_area of either edge scrolls the bar by half a
                // tick spacing per event, so the user can drag past the visible part of a long
                // bar.
                if (event.getRawX() < view.getX() + getContext().getResources().getDimension(R.dimen.split_bar_scroll_area)) {
                    sv.smoothScrollBy(-splitBar.getSpaceBetween() / 2, 0);
                } else if (event.getRawX() > view.getWidth() - getContext().getResources().getDimension(R.dimen.split_bar_scroll_area)) {
                    sv.smoothScrollBy(splitBar.getSpaceBetween() / 2, 0);
                }
            }
            //checking if scrolled a little more because scrollView is little behind
            if (sv.getScrollX() > 0) {
                // Adds one stroke per full tick spacing scrolled, e.g. scrollX 90 with spacing 20
                // adds 4.
                splitBar.setProgress(splitBar.getProgress() + sv.getScrollX() / splitBar.getSpaceBetween());
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Aligns the splitBar with the seekBar so a long press shows the same stroke under
                // the finger: the splitBar takes the current stroke count, and the scroll view is
                // shifted by the gap between the two thumb centres.
                handler.postDelayed(() -> {
                    splitBar.setProgress(getCurrentProgress());
                    sv.setScrollX(splitBar.getThumb().getBounds().centerX() - seekBar.getThumb().getBounds().centerX());
                }, 100);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isLongPressed) {
                    isLongPressed = false;
                    // Swaps the bars back, then copies the splitBar's stroke count to the seekBar.
                    // Since this block runs only after a long press, which requires expansion, the
                    // seekBar uses one step per stroke here.
                    sv.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> {
                        int scrollViewProgress = splitBar.getProgress();
                        if (splitBarExpansionRequired) {

                            // Animates progress from its current value to the target over 350 ms;
                            // the setCurrentProgress call below also sets the final value.
                            ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", scrollViewProgress);
                            anim.setDuration(350);
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.start();
                        }
                        setCurrentProgress(scrollViewProgress);
                    }, 100);
                    break;
                }
            }
        }
        // Runs after every touch, so the save button follows the split point even when the
        // splitBar was used.
        handler.postDelayed(() -> updateSaveButton(getCurrentProgress()), 100);
        return gestureManager.onTouchEvent(event);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}


    @Override
    protected void saveStrokes() {
        // Set before any async work so onBackPressed can't cancel mid-save.
        this.saveStarted = true;
        progressDialog = createDialog(false);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        List<Layer> oldLayers = note.getLayers();

        final int start = 0;
        int totalStrokes = layerManipulator.getAllStrokesCount();

        // The split point in strokes: the first note gets strokes [0, splitIndex) and the second
        // [splitIndex, total).
        int splitIndex = getSplitIndex();

        // first note --------
        int creationDateOffset = 0;
        List<Layer> firstNoteLayers = splitLayers(oldLayers, start, splitIndex);
        Note firstNote = createNewNoteFromExisting(note, firstNoteLayers, creationDateOffset);

        // second note --------
        creationDateOffset = splitIndex;
        List<Layer> secondNoteLayers = splitLayers(oldLayers, splitIndex, totalStrokes);
        Note secondNote = createNewNoteFromExisting(note, secondNoteLayers, creationDateOffset);

        // add notes to database manager
        databaseManager.splitNotes(notePosition, note, firstNote, secondNote,(response, success)  -> {
            dismissDialog();
            if (success) {
                // While images are being generated, the insertion index moves forward by one,
                // since the old note is now two notes.
                if (ImageGenerator.isImageGenerationInProgress()) {
                    int insertIndex = ImageGenerator.getInsertionIndex() + 1;
                    ImageGenerator.setInsertionIndex(insertIndex);
                }

                updateGroups(firstNote, secondNote);
                listener.onSave(note.getIdentifier());
            } else {
                // Clearing the flag lets back cancel again, and re-enabling the button lets the
                // user retry.
                saveStarted = false;
                createPageBtn.setEnabled(true);
            }
        });
    }

    /**
     * Each group tagged with the old note has its identifier replaced by both new identifiers, and
     * is saved both through the groups manager and the database manager.
     */
    private void updateGroups(Note newNote1, Note newNote2) {
        GroupsManager groupsManager = databaseManager.getGroupsManager();

        for (Group group : groupsManager.getGroups()) {
            if (group.containsTag(note.getIdentifier())) {
                group.removeDocumentId(note.getIdentifier());
                group.addDocumentId(newNote1.getIdentifier());
                group.addDocumentId(newNote2.getIdentifier());

                groupsManager.saveGroup(group);
                databaseManager.updateGroup(group);
            }
        }
    }

    /**
     * Copies orientation, size, language, tags and, on the Bravetec variant, the template. Each
     * layer is rebuilt as a new Layer owned by the new note, keeping its strokes and creation
     * date.
     */
    private Note createNewNoteFromExisting(Note oldNote, List<Layer> layers, int creationOffset) {
        Note note = new Note(oldNote.getCreationDate() + creationOffset, oldNote.getOrientation(), oldNote.getWidthDP(),
                oldNote.getHeightDP(), MateConfiguration.getAppStream());

        if (Utils.isBravetecVariant()) {
            note.setTemplateId(oldNote.getTemplateId());
        }
        note.setLanguage(oldNote.getLanguage());

        for (Layer layer : layers) {
            note.addLayer(new Layer(note, layer.getStrokes(), layer.getCreationDate()));
        }

        note.setTags(oldNote.getTags());
        return note;
    }

    /**
     * Cuts the stroke range [start, end) out of layers laid end to end, using a running stroke
     * total. With layers of 3, 4 and 5 strokes and range [2, 9), the result is layer 0 strokes [2,
     * 3), all of layer 1, and layer 2 strokes [0, 2), which is 7 strokes. Start must be below the
     * total stroke count, since the walk calls next() until it reaches the layer holding start.
     */
    private List<Layer> splitLayers(List<Layer> oldLayers, int totalStartingStrokes, int totalEndingStrokes) {
        List<Layer> layers = new ArrayList<>();

        // validation
        if (totalStartingStrokes < 0) {
            throw new IllegalArgumentException("Split index must be positive!");
        }

        if (totalStartingStrokes > totalEndingStrokes) {
            throw new IllegalArgumentException(String.format("Parameter fromIndex:{ %d } must be before parameter toIndex: { %d }", totalStartingStrokes, totalEndingStrokes));
        }

        int totalStrokes = 0;
        Iterator<Layer> iterator = oldLayers.iterator();

        // find the start
        while (true) {
            // Layers that end at or before start are skipped, including empty ones, because start
            // < totalStrokes stays false for them.
            Layer lastLayer = iterator.next();
            int strokesBefore = totalStrokes;
            totalStrokes += lastLayer.getStrokes().size();
            if (totalStartingStrokes < totalStrokes) {
                // When start and end fall in the same layer, one sliced layer is the whole result,
                // e.g. range [0, 3) over a 3-stroke first layer returns that layer itself.
                if (totalEndingStrokes <= totalStrokes) {
                    // Ending stroke is in this layer
                    layers.add(splitLayer(lastLayer, totalStartingStrokes - strokesBefore,
                            totalEndingStrokes - strokesBefore));
                    return layers;
                }

                Layer newLayer = splitLayer(lastLayer, totalStartingStrokes - strokesBefore, lastLayer.getStrokes().size());
                layers.add(newLayer);
                break;
            }
        }

        // find the end
        Layer middleLayer = null;

        // Each layer that ends before the end point is added whole on the next pass; the layer
        // holding the end point is cut at end - strokesBefore.
        while (true) {
            if (middleLayer != null) {
                // the whole layer lies between start and end
                layers.add(middleLayer);
            }
            middleLayer = iterator.next();
            int strokesBefore = totalStrokes;
            totalStrokes += middleLayer.getStrokes().size();
            if (totalEndingStrokes <= totalStrokes) {
                Layer newLayer = splitLayer(middleLayer, 0, totalEndingStrokes - strokesBefore);
                layers.add(newLayer);

                while (iterator.hasNext()) {
                    Layer nextLayer = iterator.next();
                    if (!newLayer.getStrokes().isEmpty()) {
                        break;
                    }
                    layers.add(nextLayer);
                }

                return layers;
            }
        }
    }

    /**
     * When the range covers the whole layer, the same instance is returned. Otherwise the new
     * layer holds a subList, which is a view backed by the original stroke list.
     */
    private Layer splitLayer(Layer layer, int start, int end) {
        if (start == 0 && layer.getStrokes().size() == end) {
            // no need to create a new layer
            return layer;
        }

        return new Layer(note, layer.getStrokes().subList(start, end), layer.getCreationDate());
    }

    /**
     * Because onProgressChanged always sets the lower bound to 0, this equals the number of
     * visible strokes.
     */
    private int getSplitIndex() {
        Range range = this.layerManipulator.getVisiblePathsRange();
        return range.getUpper() - range.getLower();
    }

    /**
     * When a single layer is split, the split index is handed to the listener; otherwise the note
     * is split into two new notes and saved.
     */
    private void acceptSplit() {
        // Layer mode saves nothing here; the listener receives the index to split that layer
        // itself.
        if (this.layerId != null) {
            activityBridge.onSplittingIndexEstablished(getSplitIndex());
            firebaseAnalyticsUtils.makeSplitPagetAnalyticsEvent("SplitNote", "Layer Split Completed");
        } else {

            firebaseAnalyticsUtils.makeSplitPagetAnalyticsEvent("SplitNote", "Split Completed");
            saveStrokes();
        }
    }

    /**
     * The hint's bounding rect is the controller view, with its right edge moved to the anchor's
     * left side plus the overflow menu padding.
     */
    private void showToast(int resId, View anchor) {
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), resId);
        Rect rect = new Rect(this.view.getLeft(), this.view.getTop(), this.view.getRight(), this.view.getBottom());
        rect.right = anchor.getLeft() + getContext().getResources().getDimensionPixelSize(R.dimen.overflow_menu_side_padding);

        ContextMenuHelper menuHelper = getToastMenuHelper();
        menuHelper.showMenu(anchor, rect, menuData, R.style.ContextMenu_Hint);
    }

    private void showToast(int resId, int x, int y) {
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), resId);
        Rect rect = new Rect(this.view.getLeft(), this.view.getTop(), this.view.getRight(), this.view.getBottom());

        ContextMenuHelper menuHelper = getToastMenuHelper();
        menuHelper.showMenu(x, y, rect, menuData, R.style.ContextMenu_Hint);
    }

    private ContextMenuHelper getToastMenuHelper() {
        ContextMenuHelper menuHelper = new ContextMenuHelper(getContext());
        menuHelper.setOnClickListener(getHintOnClickListener());
        menuHelper.setOnDismissListener(getOnHintDismissListener());

        return menuHelper;
    }

    /**
     * The stored counter picks the hint: 1 and 2 show hints near the seekBar at the right edge,
     * and 3 shows one anchored to the overflow button. Any other value shows nothing, which ends
     * the chain.
     */
    private void checkForHints() {
        int arrayId = -1;
        View anchor = null;
        switch (appPreferences.getSplitHintShown()) {
            case 1:
                arrayId = R.array.split_hint_2;
                break;
            case 2:
                arrayId = R.array.split_hint_4;
                break;
            case 3: {
                arrayId = R.array.split_hint_3;
                anchor = this.view.getOverflowButton();
                break;
            }
        }

        if (arrayId == -1) {
            return;
        }

        if (anchor != null) {
            showToast(arrayId, anchor);
        } else {
            // The vertical offset is the view height minus the seekBar's height, top padding and
            // bottom coordinate.
            int yPos = this.view.getHeight() - seekBar.getHeight() - seekBar.getPaddingTop() - seekBar.getBottom();
            showToast(arrayId, this.view.getRight(), yPos);
        }
    }

    /**
     * Advances the hint counter by one from 1 to 3; any other value gives 0, which
     * handleHintDismissed stores as 4.
     */
    private int getNextShownHint() {
        switch (appPreferences.getSplitHintShown()) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            default:
                return 0;
        }
    }

    private View.OnClickListener getHintOnClickListener() {
        return (v) -> {
        };
    }

    private void handleHintDismissed() {
        int next = getNextShownHint();
        // Each dismissal stores the next counter value and checks again, so hints 1 to 3 chain one
        // after another and stop once the counter reaches 4.
        appPreferences.setKeySplitHintShown(next == 0 ? 4 : next);
        checkForHints();
    }

    private DialogInterface.OnDismissListener getOnHintDismissListener() {
        return (dialog) -> handleHintDismissed();
    }

    /**
     * Always returns true: during a save the press is swallowed, otherwise any dialog is dismissed
     * and the split is cancelled.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = saveStarted;

        if (!saveStarted) {
            dismissDialog();
            listener.onCancel();
            result = true;
        }
        return result;
    }

    /**
     * Releases the rendering view and drops the view references, and disposes the template-URI
     * subscription. The controller can't render after this.
     */
    public void releaseResources() {
        renderingView.releaseResources();
        renderingView = null;
        renderingViewGroup = null;
        disposable.dispose();
    }

    /**
     * Only logs the cancel to analytics, with a layer or whole-note label; it doesn't close
     * anything itself.
     */
    public void onCancel() {
        String event = layerId != null ? "Layer Split Canceled" : "Split Canceled";
        firebaseAnalyticsUtils.makeSplitPagetAnalyticsEvent("SplitNote", event);
    }
}
