/*
 * Builds the edit-note toolbar on top of an InkView and keeps its buttons in step with the current
 * tool, the color and whether undo or redo is possible. onFinishInflate has to run before any
 * other method, because it finds every child view, inflates the detached tools menu and creates
 * the color repository and palette manager that the update methods read. Callers push state in and
 * wire input by handing over listeners. A loading overlay blocks touches at once and shows the
 * spinner and dim only after a short delay. On tablets the tools menu opens as an anchored popup,
 * and elsewhere as a bottom sheet.
 */
package com.renreria.mate.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renreria.mate.R;
import com.renreria.mate.colors.ColorPaletteDialogManager;
import com.renreria.mate.colors.ColorToolsRepository;
import com.renreria.mate.dialog.AnchoredDialog;
import com.renreria.mate.listener.ToolsAndColorsDialogDismissListener;
import com.renreria.mate.preferences.inktools.ToolType;
import com.renreria.uicomponents.bottomSheet.ImmersiveBottomSheetDialog;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class EditNoteView extends ToolbarView {

    protected static final String TAG = "EditNoteView";

    /**
     * When a load finishes within this time, the spinner and dim never appear, and the overlay
     * only blocks touches while it stays transparent.
     */
    private static final long LOADING_DELAY = 300; //in milliseconds

    /**
     * This is resolved during field initialization, which runs after the super constructor, so
     * getContext() is already set. It becomes the overlay tint once the loading delay has passed.
     */
    private final int DIM_COLOR = getContext().getResources().getColor(R.color.medium_light_gray_dim_66);

    private View loadingIndicator, loadingTouchIntercept;
    private InkView inkView;
    private TintableImageView penButton;
    private TintableImageView colorButton;
    private TintableImageView eraserButton;
    private TintableImageView selectionButton;
    private TintableImageView undoButton;
    private TintableImageView redoButton;
    private PathRenderingView pathRenderingView;

    /**
     * This holds at most one pending delayed task. startTimer replaces it and stopTimerTask sets
     * it to null.
     */
    private Timer timer;
    /**
     * The Handler is created on the constructing thread, normally the main thread, so the timer
     * task can post its view changes back there instead of running them on the Timer's own thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set this through setToolDialogDismissListener before showToolsMenu(true), because the
     * dismiss callbacks of both dialogs call it directly.
     */
    private ToolsAndColorsDialogDismissListener toolDialogDismissListener;
    public ColorPaletteDialogManager colorPaletteDialogManager;

    /**
     * This is the color button's background. It is filled with the tool color while a pen-type
     * tool is active and is transparent otherwise.
     */
    private GradientDrawable colorButtonBackground;
    /**
     * This keeps the most recent bottom sheet so that showToolsMenu(false) can dismiss it.
     */
    private Dialog bottomSheetDialog;
    private AnchoredDialog anchoredDialog;

    /**
     * The menu is inflated once and reused every time it opens, which is why showToolsMenu
     * detaches it from its previous dialog first.
     */
    private ViewGroup toolsMenuContent;
    private ColorToolsRepository colorToolsRepository;
    private TintableImageView ballPen,fountainPen,marker;
    private LinearLayout toolsMenuLinearLayout;

    public EditNoteView(Context context) {
        super(context);
    }

    public EditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This only works after inflation, because pathRenderingView comes from the InkView that
     * onFinishInflate finds.
     */
    public void setTemplateId(String templateId) {
        pathRenderingView.setTemplatePath(templateId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        inkView = findViewById(R.id.edit_note_ink_view);
        Toolbar mToolbarTransparent = findViewById(R.id.toolbar_transparent);
        // This adds the edit-note buttons to the transparent toolbar, and it has to happen before
        // the button lookups below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_layout_edit_note, mToolbarTransparent, true);
        // This relies on InkView having already inflated its own children, since a child's
        // onFinishInflate runs before its parent's.
        pathRenderingView = inkView.getPathRenderingView();
        penButton = findViewById(R.id.edit_note_btn_pen);
        colorButton = findViewById(R.id.edit_note_btn_color);
        eraserButton = findViewById(R.id.edit_note_btn_eraser);
        selectionButton = findViewById(R.id.edit_note_btn_selection);
        undoButton = findViewById(R.id.edit_note_btn_undo);
        redoButton = findViewById(R.id.edit_note_btn_redo);
        loadingIndicator = findViewById(R.id.progress_indicator);
        loadingTouchIntercept = findViewById(R.id.progress_touch_interceptor);
        loadingTouchIntercept.setOnClickListener(v->{
            //Swallow those clicks
        });

        colorPaletteDialogManager = new ColorPaletteDialogManager(getContext(), ColorPaletteDialogManager.PaletteDialogType.TYPE_EDIT_MODE);

        //tools selection menu
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        // With a null root and attachToRoot false, the menu has no parent until a dialog's
        // setContentView adopts it.
        toolsMenuContent = (ViewGroup) inflater.inflate(R.layout.tools_menu_content, null,false);
        colorToolsRepository = new ColorToolsRepository(getContext());
        // The cast expects the color button's layout background to be a shape drawable, which
        // updateToolbarButtons later recolors.
        colorButtonBackground = (GradientDrawable) colorButton.getBackground();
        ballPen = toolsMenuContent.findViewById(R.id.rollerBallTool);
        fountainPen = toolsMenuContent.findViewById(R.id.fountainTool);
        marker = toolsMenuContent.findViewById(R.id.markerTool);
        toolsMenuLinearLayout = toolsMenuContent.findViewById(R.id.toolsMenuContentLinearLayout);

        // This starts with the pen selected. It reads colorButtonBackground and
        // colorToolsRepository, so it must stay after they are assigned.
        updateToolbarButtons(ToolType.DRAWING_TOOL);
        mToolbarTransparent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.toolbar_color));
    }


    /**
     * Add handling of view to ink view. As EditNoteView won't be interactive in this case.
     *
     * @param touchListener The listener to assign.
     */
    public void delegateTouchHandling(final OnTouchListener touchListener) {
        getInkView().setOnTouchListener(touchListener);
    }

    public void removeTouchHandling() {
        getInkView().setOnTouchListener(null);
    }

    /**
     * Attach view click listener to the menu item's in this view.
     *
     * @param clickListener The click listener to assign.
     */
    public void delegateMenuClickHandling(final View.OnClickListener clickListener) {
        setToolbarItemsListener(clickListener);
    }

    /**
     * attach view long click listener to submenu of the menu items. For now we are supporting
     * only to show long click list for undo menu item.
     *
     * @param clickListener The long click listener to assign.
     */
    public void delegateMenuLongClickHandling(final View.OnLongClickListener clickListener) {
        setToolbarUndoLongClickListener(clickListener);
    }

    /**
     * Set rendering view to initial scale and position.
     */
    public void resetRenderingViewScaleAndPan() {
        inkView.resetTransformations();
    }

    /**
     * Checks if the rendering is zoomed.
     *
     * @return True if zoomed, false otherwise.
     */
    public boolean isRenderingViewZoomed() {
        return inkView.isTransformed();
    }

    /**
     * The method clears every selection and the color fill, then selects again based on the tool
     * type. ERASER selects only the eraser, and SELECTION selects only the selection button. Every
     * other type, including any pen, selects both the pen and color buttons and fills the color
     * background with the repository's tool color. The icon tint then follows the color button's
     * new selected state.
     */
    public void updateToolbarButtons(ToolType selectToolId) {
        penButton.setSelected(false);
        colorButton.setSelected(false);
        colorButtonBackground.setColor(Color.TRANSPARENT);

        eraserButton.setSelected(false);
        selectionButton.setSelected(false);


        switch (selectToolId) {
            case ERASER:
                eraserButton.setSelected(true);
                break;
            case SELECTION:
                selectionButton.setSelected(true);
                break;
            case DRAWING_TOOL:
            case MARKER :
                case FOUNTAIN_PEN:
            default:
                penButton.setSelected(true);
                colorButton.setSelected(true);
                colorButtonBackground.setColor(colorToolsRepository.getToolColor());
        }

        updateColorButton(colorButton.isSelected());

        // Refreshing makes the stateful images pick up the new selected flags.
        penButton.refreshDrawableState();
        colorButton.refreshDrawableState();
        eraserButton.refreshDrawableState();
    }

    /**
     * This marks exactly one entry in the tools menu and swaps the pen button's icon to match.
     * MARKER and FOUNTAIN_PEN map to their own entries, while DRAWING_TOOL or any other type falls
     * back to the ballpoint entry.
     */
    public void updateToolButtons(ToolType toolType){
        ballPen.setSelected(false);
        fountainPen.setSelected(false);
        marker.setSelected(false);
        switch (toolType){
            case MARKER:
                marker.setSelected(true);
                penButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_tool_marker_stateful));
                break;
            case FOUNTAIN_PEN:
                fountainPen.setSelected(true);
                penButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_tool_fountain_stateful));
                break;
            case DRAWING_TOOL:
            default:
                ballPen.setSelected(true);
                penButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_tool_rollerball_stateful));
        }
    }

    /**
     * One listener serves all three menu entries, so it has to tell them apart by the view that
     * was clicked.
     */
    public void setToolClickListener(OnClickListener clickListener){
        ballPen.setOnClickListener(clickListener);
        fountainPen.setOnClickListener(clickListener);
        marker.setOnClickListener(clickListener);
    }

    public void setUndoRedoClickListener(OnClickListener clickListener){
        undoButton.setOnClickListener(clickListener);
        // The null check allows toolbar layouts that have no redo button.
        if (redoButton != null){
            redoButton.setOnClickListener(clickListener);
        }
    }

    public TintableImageView getColorButton(){
        return colorButton;
    }

    public InkView getInkView() {
        return inkView;
    }

    /**
     * These are the note bounds after the current zoom and pan are applied, unlike
     * InkView.getNoteViewRect, which returns the base bounds.
     */
    public RectF getNoteViewRect() {

        return inkView.getNoteViewGroup().getTransformedBounds();

    }

    /**
     * When a redo button is present, each flag drives its own button. Without one, the single undo
     * button stays enabled while either action is possible. For example, with undo false and redo
     * true, redo is enabled and undo disabled when both buttons exist, but undo is enabled when
     * redo is absent.
     */
    public void toggleUndoRedoButtons(boolean isUndoEnabled, boolean isRedoEnabled){
        if (redoButton != null){
            if (isRedoEnabled){
                redoButton.setEnabled(true);
            }else {
                redoButton.setEnabled(false);
            }
        }

        if (redoButton != null){
            if (isUndoEnabled){
                undoButton.setEnabled(true);
            }else {
                undoButton.setEnabled(false);
            }
        }else {
            if (isUndoEnabled || isRedoEnabled){
                undoButton.setEnabled(true);
            }else {
                undoButton.setEnabled(false);
            }
        }
    }

    /**
     * The transparent overlay appears at once to swallow touches, while the spinner and dim wait
     * LOADING_DELAY. Calling this again restarts the delay. After releaseResources has cleared the
     * views, the null check makes it do nothing.
     */
    public void showLoadingIndicator() {
        if (loadingTouchIntercept != null && loadingIndicator != null) {
            loadingTouchIntercept.setVisibility(View.VISIBLE);
            loadingTouchIntercept.setBackgroundColor(Color.TRANSPARENT);
            startTimer(LOADING_DELAY);
        }
    }

    /**
     * stopTimerTask also hides the spinner and cancels the pending task, so a load that ends
     * before the delay never shows it.
     */
    public void hideLoadingIndicator() {
        if (loadingTouchIntercept != null && loadingIndicator != null) {
            loadingTouchIntercept.setVisibility(View.INVISIBLE);
            stopTimerTask();
        }
    }

    public void releaseResources() {
        // The timer is stopped first, while loadingIndicator is still set, because stopTimerTask
        // uses it. After this, the loading methods do nothing because of their null checks.
        stopTimerTask();
        loadingTouchIntercept = null;
        loadingIndicator = null;
        inkView = null;
        selectionButton = null;
        eraserButton = null;
        colorButton = null;
        penButton = null;
        undoButton = null;
        redoButton = null;
    }

    //Timer
    private void startTimer(long delay) {
        // Cancelling any earlier timer means only the latest request can fire.
        if (timer != null) {
            timer.cancel();
        }
        // A fresh Timer is needed because a cancelled Timer cannot schedule new tasks.
        timer = new Timer();
        timer.schedule(initializeTimerTask(), delay);
    }

    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    private TimerTask initializeTimerTask() {

        return new TimerTask() {
            public void run() {
                // These checks cover a release that happens between scheduling the task and
                // running it.
                handler.post(() -> {
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
                    if (loadingTouchIntercept != null) {
                        loadingTouchIntercept.setBackgroundColor(DIM_COLOR);
                    }
                });
            }
        };
    }

    public void setToolDialogDismissListener(ToolsAndColorsDialogDismissListener dismissListener) {
        this.toolDialogDismissListener = dismissListener;
    }

    public void setColorDialogDismissListener(ToolsAndColorsDialogDismissListener dismissListener) {
        colorPaletteDialogManager.setColorDialogDismissListener(dismissListener);
    }

    private ImmersiveBottomSheetDialog getBottomSheetDialog(final @NonNull View content, final int style) {

        ImmersiveBottomSheetDialog bottomSheetDialog = new ImmersiveBottomSheetDialog(content.getContext(), style);
        bottomSheetDialog.setContentView(content);
        return bottomSheetDialog;
    }

    private void showBottomSheetDialog(final @NonNull View content, final int style, final ToolsAndColorsDialogDismissListener dismissListener) {
        // Each call builds a new dialog and overwrites the field, so dismissBottomSheetDialog
        // reaches only the most recent one.
        bottomSheetDialog = getBottomSheetDialog(content, style);
        bottomSheetDialog.show();
        bottomSheetDialog.setOnDismissListener(dialog -> dismissListener.onDialogDismiss());
    }

    private void dismissBottomSheetDialog() {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    private void showAnchoredDialog(final @NonNull View content, final TintableImageView anchoredView, final ToolsAndColorsDialogDismissListener dismissListener) {
        anchoredDialog = new AnchoredDialog(getContext(), R.style.ContextMenu_Tool);
        anchoredDialog.setContentView(content);
        // create() runs before show(anchor) so that the dialog's window exists when it is placed
        // relative to the anchor.
        anchoredDialog.create();
        anchoredDialog.show(anchoredView);
        final Window window = anchoredDialog.getWindow();
        if (window != null) {
            // A transparent window lets only the content's rounded background show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        anchoredDialog.setOnDismissListener(dialog -> dismissListener.onDialogDismiss());
    }

    private void dismissAnchoredDialog() {
        if (anchoredDialog != null && anchoredDialog.isShowing()) {
            anchoredDialog.dismiss();
        }
    }

    /**
     * Opening first removes the shared menu content from any earlier parent, since a view can
     * belong to only one parent. Devices where the isTablet resource is true get a rounded popup
     * anchored to the pen button, and others get a bottom sheet. Closing dismisses whichever of
     * the two is showing.
     */
    public void showToolsMenu(boolean show){
        if (show){
            if (toolsMenuContent.getParent() != null) {
                ((ViewGroup) toolsMenuContent.getParent()).removeView(toolsMenuContent);
            }
            if (getContext().getResources().getBoolean(R.bool.isTablet)){
                toolsMenuLinearLayout.setBackgroundResource(R.drawable.rounded_corners_rectangle);
                showAnchoredDialog(toolsMenuContent,penButton,toolDialogDismissListener);
            }else {
                showBottomSheetDialog(toolsMenuContent, R.style.BottomSheetLightBackground, toolDialogDismissListener);
            }
        }else {
            dismissBottomSheetDialog();
            dismissAnchoredDialog();
        }
    }

    /**
     * The icon tint is black only when the color equals the palette's yellow or light gray, and
     * white for any other color, so the icon stays visible against the filled background.
     */
    public void onSelectedColorChanged(int color) {
        int yellow = ContextCompat.getColor(getContext(), R.color.color_palette_yellow);
        int lightGray = ContextCompat.getColor(getContext(), R.color.color_palette_light_gray);
        if (color == yellow || color == lightGray) {
            colorButton.setTintColor(ColorStateList.valueOf(Color.BLACK));
        } else {
            colorButton.setTintColor(ColorStateList.valueOf(Color.WHITE));
        }
    }

    /**
     * When unselected, the button uses the not-selected color list. When selected, the tint comes
     * from the repository's current tool color.
     */
    private void updateColorButton(boolean isSelected) {
        if (!isSelected) {
            colorButton.setTintColor(ContextCompat.getColorStateList(getContext(), R.color.palette_button_not_selected));
        } else {
            onSelectedColorChanged(colorToolsRepository.getToolColor());
        }
    }

}
