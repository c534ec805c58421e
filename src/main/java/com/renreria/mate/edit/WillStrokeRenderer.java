/*
 * Draws handwriting, erasing and lasso selection live onto a TextureView surface and turns each
 * finished gesture into undoable edits of the selected note layer. Input methods on the caller's
 * thread feed each sample into a pressure or speed path builder and a smoother. They then hand a
 * phase task (BEGIN, MOVE, END) to a WillRendererExecutor, which draws the newest path chunk
 * through a StrokeRenderer into offscreen InkCanvas layers and composites them into the view
 * layer. On END the task adds the finished stroke, removes or splits the strokes the eraser path
 * crosses, or cuts out the strokes inside the lasso as a selection, recording each change in an
 * OperationsChain. The canvas, layers, paints, builders and smoother exist only after the surface
 * listener has run initialize, and the matrices set by updateTransformation decide how surface
 * coordinates map into note coordinates for every stroke built here.
 */
package com.renreria.mate.edit;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.manipulation.Intersector;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.path.SpeedPathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rasterization.StrokeRenderer;
import com.renreria.ink.rendering.EGLRenderingContext;
import com.renreria.ink.smooth.MultiChannelSmoothener;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.colors.ColorToolsRepository;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.gesture.InputSample;
import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.inktools.ToolType;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.tools.ToolsConfig;
import com.renreria.mate.undo.UndoRedoStateListener;
import com.renreria.mate.undo.operation.OperationChainListener;
import com.renreria.mate.undo.operation.OperationsChain;
import com.renreria.mate.undo.operation.strokes.AddStrokeOperation;
import com.renreria.mate.undo.operation.strokes.RemoveStrokeOperation;
import com.renreria.mate.undo.operation.strokes.StrokeOperationPerformer;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.InkView;
import com.renreria.mate.view.PathRenderingView;
import com.renreria.mate.view.SelectionView;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WillStrokeRenderer implements MateStrokeRenderer, StrokeOperationPerformer, PathRenderingView.StrokeRendererCanvas {

    private static final String TAG = "WillStrokeRenderer";
    private static final boolean DEBUG = false;

    /**
     * Read once from the device and stored in every new stroke as its point ratio.
     */
    private final int deviceDisplayRefreshRatio;

    /**
     * Pixels per note dp at zoom 1, computed in initialize; the path builders are configured with
     * it when they are created.
     */
    private float defaultWidthScale = 1F;
    /**
     * defaultWidthScale times the current zoom; each built stroke stores its reciprocal as its
     * scale, e.g. 3 px/dp at zoom 2 gives 6 and a stored scale of about 0.167.
     */
    private float currentWidthScale = 1F;

    /**
     * Last matrix passed to updateTransformation, the note view's zoom and pan.
     */
    private Matrix transformation = new Matrix();
    /**
     * After updateTransformation it holds the inverse of strokeTransformation, mapping note
     * coordinates back to surface coordinates; pasteSelection relies on that.
     */
    private Matrix inverseTransformation = new Matrix();
    /**
     * Maps input coordinates on the surface into note coordinates; attached to every written
     * stroke, eraser path and lasso path built here.
     */
    private Matrix strokeTransformation = new Matrix();
    /**
     * True only while a non-eraser stroke is in progress; clearRenderer does nothing while it is
     * set.
     */
    private boolean isDrawing;
    /**
     * Reused on each draw to hold the rounded transformed note bounds.
     */
    private Rect noteBounds = new Rect();
    /**
     * Receives every drawing, erasing, selection and paint task; all drawing on the InkCanvas is
     * submitted through it.
     */
    private WillRendererExecutor executor;

    private InkView inkView;
    private PathRenderingView pathRenderingView;
    private SelectionView selectionView;

    private UndoRedoStateListener undoRedoListener;
    private LayerManipulator layerManipulator;
    private PathRenderingView.NotificationsListener notificationsListener;

    /**
     * One pressure and one speed builder per tool family; the roller ball pair lives in the
     * unprefixed fields, and setSelectedTool points the current fields at the pair for the chosen
     * tool.
     */
    private PressurePathBuilder fountainPressurePathBuilder;
    private PressurePathBuilder markerPressurePathBuilder;
    private PressurePathBuilder eraserPressurePathBuilder;
    private PressurePathBuilder pressurePathBuilder;
    private PressurePathBuilder currentPressurePathBuilder;
    private SpeedPathBuilder fountainSpeedPathBuilder;
    private SpeedPathBuilder markerSpeedPathBuilder;
    private SpeedPathBuilder eraserSpeedPathBuilder;
    private SpeedPathBuilder speedPathBuilder;
    private SpeedPathBuilder currentSpeedPathBuilder;
    /**
     * The builder that received the BEGIN of the current or last stroke; chunks are drawn from it
     * and finished strokes, eraser paths and lasso paths are built from its buffer.
     */
    private PathBuilder currentPathBuilder;
    private StrokeRenderer strokeRenderer;
    private MultiChannelSmoothener smoothener;
    /**
     * Reused container filled with the newest path part before each draw.
     */
    private PathChunk pathChunk;

    /**
     * Layers exist only between initialize and dispose: viewLayer is what the surface shows,
     * currentFrameLayer holds the stroke being drawn (or, while erasing, a copy of the rendered
     * page), lowerStrokesLayer holds the page beneath, and the last two are handed to the
     * StrokeRenderer.
     */
    private Layer viewLayer;
    private Layer currentFrameLayer;
    private Layer lowerStrokesLayer;
    private Layer strokeLayer;
    private Layer strokeAndPrelimLayer;

    private int layerWidth;
    private int layerHeight;

    private InkCanvas inkCanvas;
    /**
     * Taken when a written stroke's BEGIN is handled and stored as its creation date.
     */
    private long strokeCreationDate;
    /**
     * Set when lasso or paste produces a selection; dismissSelection returns at once while it is
     * false.
     */
    private boolean isSelectionActive;
    private ToolType selectedToolType;

    @Override
    public void abortStrokeAndUpdate() {

    }

    /**
     * Called back by the OperationsChains built here; it reposts a path redraw to the UI thread
     * and then queues a canvas clear.
     */
    private OperationChainListener operationChainListener = () -> {
        redrawPaths();
        clear();
    };
    /**
     * Scratch array for Matrix.getValues; index 0 is the x scale.
     */
    private float[] transformationValues = new float[9];

    /**
     * Ties the GL canvas lifetime to the surface: every availability or size change rebuilds
     * everything through initialize, and destruction disposes it, each as a blocking executor
     * task.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            postBlockingEvent(() -> initialize(surface, width, height));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            postBlockingEvent(() -> initialize(surface, width, height));
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            postBlockingEvent(() -> dispose());
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    /**
     * strokePaint carries the user's color for all writing tools, at alpha 0.3 for the marker;
     * eraserPaint serves only the eraser; currentPaint is whichever of the two the StrokeRenderer
     * draws with.
     */
    private StrokePaint strokePaint;
    private StrokePaint eraserPaint;
    private StrokePaint currentPaint;

    private DevicePreferences devicePreferences;
    /**
     * Starts at 1 and is recomputed in updateTransformation.
     */
    private float moveThreshold;
    private Path selectionPath;
    /**
     * Lasso outline as a stroke, kept so a paste can rebuild the selection outline from its
     * points.
     */
    private Stroke selectionStroke;
    private List<Stroke> selectedStrokes;
    /**
     * Union of the path bounds of the selected strokes.
     */
    private RectF selectedStrokesBounds;
    /**
     * Created in the first initialize and kept across later ones; it tests layer strokes against
     * the eraser or lasso path.
     */
    private Intersector<Stroke> intersector;
    /**
     * Mirrors a preference and is switched off after the first written stroke.
     */
    private boolean trackFirstStrokeEvent;
    /**
     * When true, dismissSelection pushes the pending selection chain onto the undo stack; when
     * false it performs the chain directly.
     */
    private boolean selectionHasMoved;
    private StrokePaint debugStrokePaint;
    private int widthDP;
    private int heightDP;

    /**
     * Input position when a move begins; every later move translates by the difference from it.
     */
    private int beginMoveSelectionX;
    private int beginMoveSelectionY;
    /**
     * Collects the layer edits of the current lasso; dismissSelection consumes it and starts a
     * fresh one.
     */
    private OperationsChain selectionChain;

    /**
     * Wires this renderer into the view hierarchy but creates no GL objects; those wait for the
     * surface callback. The note's dp size is copied once here.
     */
    public WillStrokeRenderer(InkView inkView, UndoRedoStateListener undoRedoListener, LayerManipulator layerManipulator, Note note) {
        this.inkView = inkView;
        this.pathRenderingView = inkView.getPathRenderingView();
        pathRenderingView.setRendererCanvas(this);
        this.selectionView = inkView.getSelectionView();
        this.undoRedoListener = undoRedoListener;
        this.layerManipulator = layerManipulator;

        this.inkView.setSurfaceTextureListener(surfaceTextureListener);

        trackFirstStrokeEvent = Preferences.getAppPreferences(inkView.getContext()).isTrackFirstStroke();
        devicePreferences = Preferences.getDevicePreferences(inkView.getContext());
        moveThreshold = 1.0F;
        selectionPath = new Path();
        pathChunk = new PathChunk();
        selectedStrokes = new ArrayList<>();
        selectedStrokesBounds = new RectF();

        widthDP = note.getWidthDP();
        heightDP = note.getHeightDP();

        deviceDisplayRefreshRatio = Utils.getDeviceDisplayRefreshRate(inkView.getContext());
        // After each path redraw the selection view reapplies its transformation so its outline
        // stays over the redrawn strokes.
        pathRenderingView.addRenderListener(() -> selectionView.applyCurrentTransformation());
        executor = new WillRendererExecutor();

    }

    public void setNotificationsListener(PathRenderingView.NotificationsListener remotePathRenderingNotificationsListener) {
        this.notificationsListener = remotePathRenderingNotificationsListener;
    }

    /**
     * Drops references to the views and listeners, so it belongs after the last input, surface or
     * executor callback that reaches them.
     */
    public void releaseResources() {
        inkView = null;
        pathRenderingView = null;
        selectionView = null;
        layerManipulator = null;
        undoRedoListener = null;
        notificationsListener = null;
    }

    @Override
    public void clearRenderer() {
        // A clear during a live stroke would wipe the stroke being drawn, so it is skipped.
        if (isDrawing) return;
        clear();
    }

    public boolean selectionHasMoved() {
        return selectionHasMoved;
    }

    /**
     * Returns false and starts nothing until initialize has created a live canvas.
     */
    @Override
    public boolean beginStroke(InputSample inputSample) {
        if (inkCanvas == null || !inkCanvas.isInitialized()) return false;

        // The eraser does not count as drawing, so clearRenderer can still run while erasing.
        isDrawing = !isEraserSelected();

        // Starting any stroke first commits an active selection, and the smoother is reset so the
        // new stroke does not blend with the last one's points.
        dismissSelection();
        if (smoothener != null) {
            smoothener.reset();
        }

        // The point is added on the caller's thread before the task is queued, so the task sees a
        // path that already includes it.
        addPoint(inputSample, PathUtils.Phase.BEGIN);
        postBlockingEvent(PathUtils.Phase.BEGIN);
        return true;
    }

    @Override
    public float continueStroke(InputSample inputSample) {
        addPoint(inputSample, PathUtils.Phase.MOVE);
        postBlockingEvent(PathUtils.Phase.MOVE);
        // Always 0.
        return 0f;
    }

    @Override
    public void endStroke(InputSample inputSample) {
        isDrawing = false;
        addPoint(inputSample, PathUtils.Phase.END);
        postEventOnEndStoke(PathUtils.Phase.END);
    }
    /**
     * The END of every stroke blocks the input thread until the render thread has handled it.
     */
    private void postEventOnEndStoke(PathUtils.Phase phase) {
        // Picks the handler from the tool selected at END time, the same choice getEvent makes for
        // BEGIN and MOVE.
        switch (selectedToolType) {
            case ERASER:
                postBlockingEvent(() -> onEraseEvent(phase));
                break;
            case SELECTION:
                postBlockingEvent(() -> onSelectEvent(phase));
                break;
            default:
                postBlockingEvent(() -> onWriteEvent(phase));
                break;
        }
    }

    /**
     * Wraps the phase in a task for the handler of the current tool: SELECTION goes to the lasso,
     * ERASER to erasing, and every other tool to writing.
     */
    private Runnable getEvent(PathUtils.Phase phase) {
        Runnable task = null;
        switch (selectedToolType) {
            case ERASER:
                task = () -> onEraseEvent(phase);
                break;
            case SELECTION:
                task = () -> onSelectEvent(phase);
                break;
            default:
                task = () -> onWriteEvent(phase);
                break;
        }
        return task;
    }

    private void postBlockingEvent(PathUtils.Phase phase) {
        postBlockingEvent(getEvent(phase));
    }


    /**
     * Erasing previews on a copy of the rendered page: BEGIN loads the page bitmaps into the frame
     * layers, each chunk is blended with the erase mode over that copy, and END applies the erase
     * to the layer data.
     */
    private void onEraseEvent(final PathUtils.Phase phase) {
        switch (phase) {
            case BEGIN: {
                clearView();

                // 9729 = GL_LINEAR, 33071 = GL_CLAMP_TO_EDGE
                inkCanvas.loadBitmap(currentFrameLayer, pathRenderingView.getBitmap(), 9729, 33071);
                // The frame layer gets the view's main bitmap, which the erase blend then cuts
                // into, and lowerStrokesLayer gets the lower bitmap that renderView shows beneath
                // it.
                inkCanvas.loadBitmap(lowerStrokesLayer, pathRenderingView.getLowerBitmap(), 9729, 33071);

                drawStroke(phase);
                renderView();
            }
            break;
            case MOVE:
                drawStroke(phase);
                renderView();
                break;
            case END:
                drawStroke(phase);
                renderView();

                // Runs after the last chunk is drawn, so currentPathBuilder holds the full eraser
                // path.
                erase();
                break;
            case UNKNOWN:
                renderView();
                break;
        }
    }

    private void onWriteEvent(final PathUtils.Phase phase) {
        switch (phase) {
            // BEGIN draws the first chunk once; MOVE draws each later chunk.
            case BEGIN:
                strokeCreationDate = System.currentTimeMillis();
                clearView();
                drawStroke(phase);
                renderView();
                break;
            case MOVE:
                drawStroke(phase);
                renderView();
                break;
            case END:
                drawStroke(phase);
                renderView();

                // The stroke is stored only after the END chunk is drawn, since it copies the
                // builder's full path buffer.
                addCurrentStroke();
                break;
            case UNKNOWN:
                renderView();
                break;
        }
    }

    /**
     * BEGIN has no break, so after clearing and showing the selection view it also updates the
     * open lasso outline as MOVE does; END closes the outline and runs the lasso.
     */
    private void onSelectEvent(final PathUtils.Phase phase) {
        switch (phase) {
            case BEGIN:
                clearView();
                selectionView.display();
            case MOVE:
                selectOnInput(phase);
                break;
            case END:
                selectOnInput(phase);
                renderView();
                break;
            case UNKNOWN:
                renderView();
                break;
        }
    }

    /**
     * Drags the selection by whole pixels relative to where the drag began; BEGIN has no break, so
     * the first event already applies a zero translation. Example: begin at (100,100) and move to
     * (130,90) give a translation of (30,-10). END commits the pending translation in both views.
     */
    private void onMoveEvent(final PathUtils.Phase phase, int currX, int currY) {
        switch (phase) {
            case BEGIN:
                beginMoveSelectionX = currX;
                beginMoveSelectionY = currY;
                clearView();
                // Any drag marks the selection as changed so dismissSelection records it for undo.
                selectionHasMoved = true;
            case MOVE:
                int translationX = currX - beginMoveSelectionX;
                int translationY = currY - beginMoveSelectionY;
                selectionView.setPendingTranslations(translationX, translationY);
                pathRenderingView.setCurrentSelectionTransformation(translationX, translationY);
                pathRenderingView.redrawPaths();
                break;
            case END:
                pathRenderingView.applyCurrentSelectionTransformation();
                selectionView.applyDelayedSelectionTransformation();
                renderView();
                break;
            case UNKNOWN:
                renderView();
                break;
        }
    }

    /**
     * Stored on new strokes; ERASER is the only tool whose strokes get the erase mode.
     */
    private BlendMode getSelectedToolBlendMode() {
        return selectedToolType == ToolType.ERASER ? BlendMode.BLENDMODE_ERASE : BlendMode.BLENDMODE_NORMAL;
    }

    /**
     * Only the roller ball counts as the pen.
     */
    public boolean isUsingPen() {
        return selectedToolType == ToolType.ROLLER_BALL;
    }

    /**
     * Builds the finished stroke from the full path, stores it and records it for undo.
     */
    private void addCurrentStroke() {

        // Flips the preference once, on the first stroke written while it is set.
        if (trackFirstStrokeEvent) {
            Context context = inkView.getContext();
            trackFirstStrokeEvent = false;
            Preferences.getAppPreferences(context).setTrackFirstStroke(trackFirstStrokeEvent);
        }

        // The stroke is given the builder's buffer, stride and size together with
        // strokeTransformation and the reciprocal of currentWidthScale, and belongs to the
        // selected layer.
        Stroke stroke = new StrokeBuilder().setCreationDate(strokeCreationDate).setPointRatio(deviceDisplayRefreshRatio).setParent(layerManipulator.getSelectedLayer()).setBlendMode(getSelectedToolBlendMode()).setColor(strokePaint.getColor()).setWidth(strokePaint.getWidth()).setStride(currentPathBuilder.getStride()).setPoints(currentPathBuilder.getPathBuffer()).setPointsSize(currentPathBuilder.getPathSize()).setTransformation(strokeTransformation).setScale(1F / currentWidthScale).build();
        OperationsChain operationsChain = new OperationsChain(operationChainListener);

        // Inserting at index getCurrentLayerSize appends the stroke after the existing strokes of
        // the selected layer.
        addStrokeOperation(operationsChain, stroke, layerManipulator.getCurrentLayerSize(), layerManipulator.getSelectedLayerIndex());
        undoRedoListener.addCommand(operationsChain);
        redrawPaths();

    }
    public void redrawPaths() {
        redrawPaths(null);
    }

    /**
     * Runs on the UI thread through inkView.post; listener may be null, as redrawPaths() passes.
     */
    public void redrawPaths(RenderListener listener) {
        inkView.post(() -> {
            pathRenderingView.addRenderListener(listener);
            pathRenderingView.redrawPaths();
        });
    }


    /**
     * Wipes the frame, lower, stroke and view layers to transparent; strokeAndPrelimLayer is left
     * as it is.
     */
    private void clearView() {
        inkCanvas.clearLayer(currentFrameLayer, 0);
        inkCanvas.clearLayer(lowerStrokesLayer, 0);
        inkCanvas.clearLayer(strokeLayer, 0);
        inkCanvas.clearLayer(viewLayer, 0);
        inkCanvas.invalidate();
    }

    /**
     * Stylus and stylus-eraser samples go to the pressure builder; other samples, and any sample
     * while the eraser tool is active, go to the speed builder, which is fed the timestamp instead
     * of pressure.
     */
    private void addPoint(InputSample inputSample, PathUtils.Phase phase) {

        boolean usesPressure = inputSample.toolType == InputSample.ToolType.STYLUS || inputSample.toolType == InputSample.ToolType.ERASER;

        if (isEraserSelected() || !usesPressure) {
            addSpeedPoint(phase, inputSample.x, inputSample.y, inputSample.timestamp);
        } else {
            addPressurePoint(phase, inputSample.x, inputSample.y, inputSample.pressure);
        }

    }

    /**
     * The builder is re-read from currentPressurePathBuilder on every call but becomes
     * currentPathBuilder only at BEGIN. Points come back as a raw part; when the part is non-empty
     * it is smoothed, with the smoother told to finish on END, and the smoothed part is appended
     * to the path.
     */
    private void addPressurePoint(PathUtils.Phase phase, float x, float y, float pressure) {
        PressurePathBuilder pathBuilder = currentPressurePathBuilder;
        if (phase == PathUtils.Phase.BEGIN) {
            currentPathBuilder = pathBuilder;
        }

        FloatBuffer points = pathBuilder.addPoint(phase, x, y, pressure);
        int addedPoints = pathBuilder.getPathPartSize();
        if (addedPoints > 0) {
            MultiChannelSmoothener.SmoothingResult smoothingResult = smoothener.smooth(points, addedPoints, phase == PathUtils.Phase.END);
            pathBuilder.addPathPart(smoothingResult.getSmoothedPoints(), smoothingResult.getSize());
        }
    }

    /**
     * Same steps as addPressurePoint, with the speed builder and the sample timestamp.
     */
    private void addSpeedPoint(PathUtils.Phase phase, float x, float y, long timestamp) {
        SpeedPathBuilder pathBuilder = currentSpeedPathBuilder;
        if (phase == PathUtils.Phase.BEGIN) {
            currentPathBuilder = pathBuilder;
        }

        FloatBuffer points = pathBuilder.addPoint(phase, x, y, timestamp);
        int addedPoints = pathBuilder.getPathPartSize();
        if (addedPoints > 0) {
            MultiChannelSmoothener.SmoothingResult smoothingResult = smoothener.smooth(points, addedPoints, phase == PathUtils.Phase.END);
            pathBuilder.addPathPart(smoothingResult.getSmoothedPoints(), smoothingResult.getSize());
        }
    }


    /**
     * Fills the shared pathChunk with the newest part of the current path and draws it; END marks
     * the chunk as the stroke's last.
     */
    private void drawStroke(PathUtils.Phase phase) {
        boolean strokeFinished = phase == PathUtils.Phase.END;
        currentPathBuilder.getCurrentPathChunk(pathChunk);

        drawPathChunk(pathChunk, strokeFinished, false);
    }

    /**
     * Draws the chunk into the renderer's layers, then copies only the updated rectangle, clipped
     * to the note, into currentFrameLayer.
     */
    private void drawPathChunk(PathChunk pathChunk, boolean strokeFinished, boolean clear) {
        if (clear) {
            inkCanvas.clearLayer(currentFrameLayer, 0);
            inkCanvas.clearLayer(strokeLayer, 0);
            inkCanvas.clearLayer(viewLayer, 0);
            strokeRenderer.drawPath(pathChunk, 0f, 1, true, strokeFinished);
        } else {
            strokeRenderer.drawPath(pathChunk, strokeFinished);
        }

        // Clipping first keeps stroke pixels outside the page from reaching the frame layer.
        restrictStrokeUpdateAreaToNoteBounds(strokeRenderer.getStrokeUpdatedArea());

        inkCanvas.setTarget(currentFrameLayer, strokeRenderer.getStrokeUpdatedArea());
        // For writing tools the updated rectangle of the frame layer is cleared first so the blend
        // below writes it fresh; while erasing the frame layer holds the page copy, which must be
        // kept, and the erase blend cuts the path out of it.
        if (!isEraserSelected())
            inkCanvas.clearColor(0);
        BlendMode strokeBlendMode = isEraserSelected() ? BlendMode.BLENDMODE_ERASE : BlendMode.BLENDMODE_NORMAL;
        strokeRenderer.blendStrokeUpdatedArea(currentFrameLayer, strokeBlendMode);

    }


    /**
     * Clamps the rectangle in place to the note's on-screen bounds. Example: x=50 and width 100
     * against a right edge of 120 give width 70; left and top are raised to the note's left and
     * top when they lie outside.
     */
    private void restrictStrokeUpdateAreaToNoteBounds(WRect strokeUpdatedArea) {
        inkView.getNoteViewGroup().getTransformedBounds().round(noteBounds);

        if (strokeUpdatedArea.getX() < noteBounds.left) {
            strokeUpdatedArea.setX(noteBounds.left);
        }
        if (strokeUpdatedArea.getY() < noteBounds.top) {
            strokeUpdatedArea.setY(noteBounds.top);
        }
        if (strokeUpdatedArea.getX() + strokeUpdatedArea.getWidth() > noteBounds.right) {
            strokeUpdatedArea.setWidth(noteBounds.right - strokeUpdatedArea.getX());
        }
        if (strokeUpdatedArea.getY() + strokeUpdatedArea.getHeight() > noteBounds.bottom) {
            strokeUpdatedArea.setHeight(noteBounds.bottom - strokeUpdatedArea.getY());
        }
    }

    public List<Stroke> getSelectedStrokes() {
        return selectedStrokes;
    }

    /**
     * Copies the given list, registers each stroke with the path view and pushes the union of
     * their bounds to both views. Making a selection clears the redo stack.
     */
    private void setSelectedStrokes(List<Stroke> selectedStrokes) {
        this.selectedStrokes.clear();
        selectedStrokesBounds.setEmpty();

        this.selectedStrokes.addAll(selectedStrokes);

        for (Stroke stroke : this.selectedStrokes) {
            pathRenderingView.addSelectedStroke(stroke);
            selectedStrokesBounds.union(stroke.getPathBounds());
        }
        pathRenderingView.setSelectedStrokesBounds(selectedStrokesBounds);
        selectionView.setSelectedStrokesBounds(selectedStrokesBounds);


        undoRedoListener.clearRedoStack();
    }

    public RectF getSelectedStrokesBounds() {
        return selectedStrokesBounds;
    }

    public Stroke getSelectionStroke() {
        return selectionStroke;
    }

    /**
     * Empties the selected strokes before dismissSelection, so nothing is put back into the layer;
     * because selectionHasMoved is set, the pending selection chain that removed them goes onto
     * the undo stack, making the deletion undoable.
     */
    public void deleteSelection() {
        selectionHasMoved = true;
        pathRenderingView.clearSelection();


        selectedStrokes.clear();
        selectionStroke = null;
        selectedStrokesBounds.setEmpty();
        dismissSelection();

        inkView.getNoteViewGroup().setUseBitmapCache(false);
    }

    /**
     * Shows pasted strokes as a new selection centred on the focus point. Example: a bounds centre
     * that maps to (100,200) and a focus of (150,260) give a translation of (50,60), applied to
     * both views. Always returns true.
     */
    public boolean pasteSelection(float focusX, float focusY, Stroke stroke, List<Stroke> strokes) {
        setSelectedStrokes(strokes);
        selectionStroke = stroke;
        // The outline is rebuilt from the pasted selection stroke as a closed path.
        selectionPath = com.renreria.mate.util.PathUtils.createSelectionPath(selectionStroke.getPoints(), selectionStroke.getSize(), selectionStroke.getStride(), true);
        selectionView.updateSelectionPath(selectionPath);

        float[] focusPoint = {selectedStrokesBounds.centerX(), selectedStrokesBounds.centerY()};
        // Maps the bounds centre from note coordinates into surface coordinates, where the focus
        // point lies.
        inverseTransformation.mapPoints(focusPoint);

        // The cast truncates toward zero, so fractional offsets are dropped.
        int translationX = (int) (focusX - focusPoint[0]);
        int translationY = (int) (focusY - focusPoint[1]);
        selectionView.setCurrentSelectionTransformation((float) translationX, (float) translationY);
        selectionView.applyCurrentSelectionTransformation();

        pathRenderingView.setCurrentSelectionTransformation((float) translationX, (float) translationY);
        pathRenderingView.applyCurrentSelectionTransformation();

        pathRenderingView.redrawPaths();
        selectionView.postInvalidate();

        // Marked as moved so dismissing it records an undo step.
        selectionHasMoved = true;
        isSelectionActive = true;

        return true;
    }


    /**
     * Runs on the executor at the END of a lasso gesture; synchronized with dismissSelection
     * because both change selectedStrokes and selectionChain.
     */
    private synchronized void lasso() {
        selectedStrokes.clear();
        selectedStrokesBounds.setEmpty();

        // With no strokes on the current layer there is nothing to select.
        if (layerManipulator.getCurrentLayerSize() < 1) {
            selectionView.clearSelection();
            isSelectionActive = false;
            return;
        }

        createSelectionStroke();


        boolean selectionChanged = false;
        // The lasso is tested as a closed area, while the eraser is tested as a stroke.
        intersector.setTargetAsClosedPath(selectionStroke.getPoints(), 0, selectionStroke.getSize(), selectionStroke.getStride());

        // Layer edits go into selectionChain and are not put on the undo stack here;
        // dismissSelection decides what happens to them.
        selectionChain = new OperationsChain(operationChainListener);

        List<Stroke> insideStrokes = new LinkedList<>();
        List<Stroke> splitStrokes = new ArrayList<>();

        // The index is advanced by hand because the list changes inside the loop: after a removal
        // the next stroke slides into index i, and after a split the parts put back are skipped.
        // Example: stroke 3 split into two parts leaves them at 3 and 4, and the loop continues at
        // 5.
        for (int i = 0; i < layerManipulator.getCurrentLayerSize(); ) {
            Stroke stroke = layerManipulator.getCurrentLayerStrokes().get(i);
            Intersector.IntersectionResult intersectionResult = intersector.intersectWithTarget(stroke);


            splitStrokes.clear();
            // Strokes wholly inside are removed from the layer and become selected; crossing
            // strokes are split, with their inside pieces collected into insideStrokes and the
            // pieces in splitStrokes put back.
            if (StrokeUtils.isInsideIntersection(intersectionResult)) {
                removeStrokeOperation(selectionChain, stroke, i, layerManipulator.getSelectedLayerIndex());
                insideStrokes.add(stroke);
            } else if (StrokeUtils.splitStroke(stroke, intersectionResult, insideStrokes, splitStrokes)) {
                replaceStroke(selectionChain, i, layerManipulator.getSelectedLayerIndex(), splitStrokes);
                i = i + splitStrokes.size();
            } else {
                i++;
                continue;
            }

            selectionChanged = true;
        }

        // The layer manipulator receives the inside strokes even when the list is empty.
        layerManipulator.setSelectionStrokes(insideStrokes);

        // An empty result hides the outline; otherwise the selection is shown only when some
        // stroke was actually removed or split.
        if (insideStrokes.isEmpty()) {
            selectionView.clearSelection();
            isSelectionActive = false;
        } else if (selectionChanged) {
            setSelectedStrokes(insideStrokes);
            redrawPaths();
            isSelectionActive = true;
        }
    }

    /**
     * Handles the END of an eraser gesture by removing each stroke the eraser path wholly covers
     * and splitting each stroke it crosses, all in one undo step.
     */
    private void erase() {

        // No strokes means no redraw will follow, so listeners are told at once that rendering has
        // finished.
        if (layerManipulator.getCurrentLayerSize() < 1) {
            notificationsListener.onRenderingFinished();
            return;
        }

        // Built with the same transformation and scale as written strokes, so it is compared with
        // them on equal terms.
        Stroke eraserStroke = new StrokeBuilder().setParent(layerManipulator.getSelectedLayer()).setBlendMode(BlendMode.BLENDMODE_NORMAL).setColor(strokePaint.getColor()).setWidth(strokePaint.getWidth()).setStride(currentPathBuilder.getStride()).setPoints(currentPathBuilder.getPathBuffer()).setPointsSize(currentPathBuilder.getPathSize()).setTransformation(strokeTransformation).setScale(1F / currentWidthScale).build();

        intersector.setTargetAsStroke(eraserStroke.getPoints(), 0, eraserStroke.getSize(), eraserStroke.getStride());

        OperationsChain operationsChain = new OperationsChain(operationChainListener);
        List<Stroke> splitStrokes = new ArrayList<>();

        // Same manual index stepping as in lasso, but with no list for inside pieces.
        for (int i = 0; i < layerManipulator.getCurrentLayerSize(); ) {
            Stroke stroke = layerManipulator.getCurrentLayerStrokes().get(i);
            Intersector.IntersectionResult intersectionResult = intersector.intersectWithTarget(stroke);

            splitStrokes.clear();
            if (StrokeUtils.isInsideIntersection(intersectionResult)) {
                removeStrokeOperation(operationsChain, stroke, i, layerManipulator.getSelectedLayerIndex());
            } else if (StrokeUtils.splitStroke(stroke, intersectionResult, null, splitStrokes)) {
                replaceStroke(operationsChain, i, layerManipulator.getSelectedLayerIndex(), splitStrokes);
                i = i + splitStrokes.size();
            } else {
                i++;
            }
        }

        // Nothing hit means no redraw, so the finished notification is sent directly.
        if (!operationsChain.isEmpty()) {
            undoRedoListener.addCommand(operationsChain);
            redrawPaths();
        } else {
            notificationsListener.onRenderingFinished();
        }
    }

    public boolean isSelectionActive() {
        return isSelectionActive;
    }

    /**
     * Commits the current selection: each selected stroke gets the pending selection
     * transformation baked into a copy, the copy is put back into the layer, and a matching
     * RemoveStrokeOperation joins selectionChain. An unmoved selection's chain is performed at
     * once and a moved one is pushed to the undo stack; either way a fresh chain, cleared flags
     * and a redraw follow.
     */
    public synchronized void dismissSelection() {

        if (!isSelectionActive) return;

        Matrix transformation = pathRenderingView.getSelectionTransformation();
        pathRenderingView.clearSelection();

        if (selectedStrokes != null) {
            for (Stroke stroke : selectedStrokes) {

                Stroke fixedStroke = new StrokeBuilder().setStroke(stroke).setTransformation(transformation).build();

                int layerIndex = layerManipulator.getCurrentLayerSize();
                int strokeIndex = layerManipulator.getSelectedLayerIndex();
                RemoveStrokeOperation removeStrokeOperation = new RemoveStrokeOperation(this, fixedStroke, layerIndex, strokeIndex);

                if (selectionChain == null) {
                    selectionChain = new OperationsChain(operationChainListener);
                }
                selectionChain.addOperation(removeStrokeOperation);
                layerManipulator.addStroke(strokeIndex, layerIndex, fixedStroke);
            }
        }
        selectionView.clearSelection();

        if (selectionChain != null) {
            if (!selectionHasMoved) {
                selectionChain.perform();
            } else {
                undoRedoListener.addCommand(selectionChain);
            }
            // A fresh chain is prepared so later lassos and dismisses do not append to one already
            // handed over.
            selectionChain = new OperationsChain(operationChainListener);
        }
        selectionHasMoved = false;
        isSelectionActive = false;
        redrawPaths();
    }

    /**
     * Only BEGIN resets the smoother; continueMove and endMove just queue their phase with the new
     * position.
     */
    public void beginMove(int currX, int currY) {
        smoothener.reset();
        postBlockingEvent(() -> onMoveEvent(PathUtils.Phase.BEGIN, currX, currY));
    }

    public void continueMove(final int currX, final int currY) {
        postBlockingEvent(() -> onMoveEvent(PathUtils.Phase.MOVE, currX, currY));
    }

    public void endMove(final int currX, final int currY) {
        postBlockingEvent(() -> onMoveEvent(PathUtils.Phase.END, currX, currY));
    }

    /**
     * Each BEGIN or MOVE redraws the open lasso outline; END closes it and selects.
     */
    private void selectOnInput(PathUtils.Phase phase) {
        if (phase == PathUtils.Phase.END) {
            updateSelectionPathOnInput(true);
            lasso();
        } else {
            updateSelectionPathOnInput(false);
        }
    }

    /**
     * Rebuilds the outline from the whole current path and maps it into note coordinates with
     * strokeTransformation before handing it to the selection view; once inkView has been released
     * only the path is rebuilt.
     */
    public void updateSelectionPathOnInput(boolean closed) {
        selectionPath = com.renreria.mate.util.PathUtils.createSelectionPath(currentPathBuilder.getPathBuffer(), currentPathBuilder.getPathSize(), currentPathBuilder.getStride(), closed);
        if (inkView != null) {
            selectionPath.transform(strokeTransformation);
            selectionView.updateSelectionPath(selectionPath);
        }
    }

    /**
     * Captures the lasso path as a stroke with the same transformation and scale as written
     * strokes; lasso tests layer strokes against its points.
     */
    private void createSelectionStroke() {
        selectionStroke = new StrokeBuilder().setParent(layerManipulator.getSelectedLayer()).setBlendMode(BlendMode.BLENDMODE_NORMAL).setColor(strokePaint.getColor()).setWidth(strokePaint.getWidth()).setStride(currentPathBuilder.getStride()).setPoints(currentPathBuilder.getPathBuffer()).setPointsSize(currentPathBuilder.getPathSize()).setTransformation(strokeTransformation).setScale(1F / currentWidthScale).build();
    }
    @Override
    public void clear() {
        // Does nothing before initialize or after dispose.
        if (isInitialized()) postBlockingEvent(() -> clearCanvas());
    }

    /**
     * Disposes the renderer and canvas through the executor.
     */
    @Override
    public void finish() {
        postBlockingEvent(() -> dispose());
    }

    /**
     * Composes the visible frame: the page beneath overwrites the view layer, the stroke frame is
     * blended on top, and invalidate presents it.
     */
    private void renderView() {
        inkCanvas.setTarget(viewLayer);
        inkCanvas.drawLayer(lowerStrokesLayer, BlendMode.BLENDMODE_OVERWRITE);
        inkCanvas.drawLayer(currentFrameLayer, BlendMode.BLENDMODE_NORMAL);
        inkCanvas.invalidate();
    }

    /**
     * Guarded so a second call, such as finish after the surface was destroyed, does nothing.
     */
    private void dispose() {
        if (isInitialized()) {
            strokeRenderer.dispose();
            inkCanvas.dispose();
        }
    }

    private void clearCanvas() {
        clearView();
        // The outline stays visible while strokes are still selected.
        if (selectedStrokes.isEmpty()) {
            selectionView.clearSelection();
        }
    }


    public boolean isInitialized() {
        return inkCanvas != null && !inkCanvas.isDisposed();
    }

    /**
     * Runs on the executor for every new or resized surface. The previous canvas is disposed
     * first; then the canvas, five layers, paints, builders and smoother are recreated, the
     * remembered tool is reapplied and the transformation is recomputed from the UI thread.
     */
    private void initialize(SurfaceTexture surfaceTexture, int width, int height) {

        Log.d(TAG, "initialize([surfaceTexture, width, height]) " + width + " x " + height);
        dispose();
        inkCanvas = InkCanvas.create(surfaceTexture, new EGLRenderingContext.EGLConfiguration());

        layerWidth = width;
        layerHeight = height;

        viewLayer = inkCanvas.createViewLayer(width, height);
        currentFrameLayer = inkCanvas.createLayer(layerWidth, layerHeight);
        lowerStrokesLayer = inkCanvas.createLayer(layerWidth, layerHeight);
        strokeLayer = inkCanvas.createLayer(layerWidth, layerHeight);
        strokeAndPrelimLayer = inkCanvas.createLayer(layerWidth, layerHeight);
        inkCanvas.clearLayer(viewLayer, 0);
        inkCanvas.clearLayer(currentFrameLayer, 0);
        inkCanvas.clearLayer(lowerStrokesLayer, 0);

        // Pixels per dp of the unzoomed note: base width over the note's dp width, which is
        // heightDP in landscape. Example: 1080 px over 360 dp gives 3, and both scales start
        // there.
        defaultWidthScale = currentWidthScale = inkView.getNoteViewGroup().getBaseBounds().width() / (OrientationUtils.isInLandscape(inkView.getNoteOrientation()) ? heightDP : widthDP);//pixels/dp

        // Builders must exist before their stride is read and before setSelectedTool picks among
        // them.
        initPathBuilders();

        int size = speedPathBuilder.getStride();

        // The renderer gets its own paint from ToolsConfig; strokePaint is fetched separately and
        // given the device's tool color.
        strokeRenderer = new StrokeRenderer(inkCanvas, ToolsConfig.getStrokePaint(), strokeLayer, strokeAndPrelimLayer);
        strokePaint = ToolsConfig.getStrokePaint();
        strokePaint.setColor(devicePreferences.getToolColor());
        eraserPaint = ToolsConfig.getEraserPaint();
        currentPaint = strokePaint;
        setPaint();
        debugStrokePaint = new StrokePaint(strokePaint.getStrokeBrush());
        debugStrokePaint.setColor(0xFFFF0000);
        debugStrokePaint.setWidth(Float.NaN);

        // The smoother has as many channels as a path point, taken from the roller ball speed
        // builder's stride.
        smoothener = new MultiChannelSmoothener(size);
        smoothener.enableChannel(2);

        // Starts from the identity until the note view's matrix arrives from the UI thread below.
        resetTransformation();

        // Reapplies the remembered tool so builders and paint match it; the roller ball is used
        // when none has been chosen.
        if (getSelectedTool() == null) {
            setSelectedTool(ToolType.ROLLER_BALL);
        } else {
            setSelectedTool(getSelectedTool());
        }

        if (intersector == null) {
            intersector = new Intersector<Stroke>();
        }

        pathRenderingView.setLayerManipulator(layerManipulator);

        // The note view's matrix is read on the UI thread, and updateTransformation then replaces
        // the identity set above.
        inkView.post(() -> {
            onTransformationEnd(inkView.getNoteViewGroup().getTransformation());
        });
        renderView();
    }


    /**
     * Gives the renderer the current paint and resets it; skipped when the renderer is missing or
     * disposed.
     */
    private void setPaint() {
        if (strokeRenderer != null && !strokeRenderer.isDisposed()) {
            strokeRenderer.setStrokePaint(currentPaint);
            strokeRenderer.reset();
        }
    }


    /**
     * Creates a fresh pressure and speed builder for each tool family, all configured with
     * defaultWidthScale.
     */
    private void initPathBuilders() {
        initPressurePathBuilder(ToolType.ROLLER_BALL);
        initPressurePathBuilder(ToolType.FOUNTAIN_PEN);
        initPressurePathBuilder(ToolType.MARKER);
        initPressurePathBuilder(ToolType.ERASER);
        initSpeedPathBuilder(ToolType.ROLLER_BALL);
        initSpeedPathBuilder(ToolType.FOUNTAIN_PEN);
        initSpeedPathBuilder(ToolType.MARKER);
        initSpeedPathBuilder(ToolType.ERASER);
    }

    @Override
    public void onTransformationStart(Matrix matrix) {

    }

    @Override
    public void onTransformation(Matrix matrix) {
    }

    @Override
    public void onTransformationEnd(Matrix matrix) {
        updateTransformation(matrix);
    }

    /**
     * Reconfigures every builder for a new width scale; before initialize there are no builders,
     * so it returns.
     */
    private void updatePathBuilders(float widthScale) {

        if (!isInitialized()) return;

        updatePressurePathBuilder(ToolType.ROLLER_BALL, widthScale);
        updatePressurePathBuilder(ToolType.FOUNTAIN_PEN, widthScale);
        updatePressurePathBuilder(ToolType.MARKER, widthScale);
        updatePressurePathBuilder(ToolType.ERASER, widthScale);
        updateSpeedPathBuilder(ToolType.ROLLER_BALL, widthScale);
        updateSpeedPathBuilder(ToolType.FOUNTAIN_PEN, widthScale);
        updateSpeedPathBuilder(ToolType.MARKER, widthScale);
        updateSpeedPathBuilder(ToolType.ERASER, widthScale);
    }

    /** PRESSURE PATH BUILDER **/
    private void initPressurePathBuilder(ToolType toolType) {
        // Any tool other than ERASER, FOUNTAIN_PEN and MARKER, including ROLLER_BALL, configures
        // the unprefixed builder.
        switch (toolType) {
            case ERASER:
                eraserPressurePathBuilder = getPressurePathBuilder();
                ToolsConfig.setEraserPressurePathBuilderPropertyConfig(eraserPressurePathBuilder, defaultWidthScale);
                break;
            case FOUNTAIN_PEN:
                fountainPressurePathBuilder = getPressurePathBuilder();
                ToolsConfig.setFountainPenPressurePathBuilderPropertyConfig(fountainPressurePathBuilder, defaultWidthScale);
                break;
            case MARKER:
                markerPressurePathBuilder = getPressurePathBuilder();
                ToolsConfig.setMarkerPressurePathBuilderPropertyConfig(markerPressurePathBuilder, defaultWidthScale);
                break;
            default:
                pressurePathBuilder = getPressurePathBuilder();
                ToolsConfig.setRollerBallPressurePathBuilderPropertyConfig(pressurePathBuilder, defaultWidthScale);
                break;
        }
    }

    private PressurePathBuilder getPressurePathBuilder() {
        return new PressurePathBuilder();
    }

    /**
     * Updates an existing builder in place, with the same tool grouping as
     * initPressurePathBuilder.
     */
    private void updatePressurePathBuilder(ToolType toolType, float widthScale) {
        switch (toolType) {
            case ERASER:
                ToolsConfig.setEraserPressurePathBuilderPropertyConfig(eraserPressurePathBuilder, widthScale);
                break;
            case FOUNTAIN_PEN:
                ToolsConfig.setFountainPenPressurePathBuilderPropertyConfig(fountainPressurePathBuilder, widthScale);
                break;
            case MARKER:
                ToolsConfig.setMarkerPressurePathBuilderPropertyConfig(markerPressurePathBuilder, widthScale);
                break;
            default:
                ToolsConfig.setRollerBallPressurePathBuilderPropertyConfig(pressurePathBuilder, widthScale);
                break;
        }
    }

        /** SPEED PATH BUILDER **/

    private void initSpeedPathBuilder(ToolType toolType) {
        switch (toolType) {
            case ERASER:
                eraserSpeedPathBuilder = getSpeedPathBuilder();
                ToolsConfig.setEraserSpeedPathBuilderPropertyConfig(eraserSpeedPathBuilder, defaultWidthScale);
                break;
            case FOUNTAIN_PEN:
                fountainSpeedPathBuilder = getSpeedPathBuilder();
                ToolsConfig.setFountainPenSpeedPathBuilderPropertyConfig(fountainSpeedPathBuilder, defaultWidthScale);
                break;
            case MARKER:
                markerSpeedPathBuilder = getSpeedPathBuilder();
                ToolsConfig.setMarkerSpeedPathBuilderPropertyConfig(markerSpeedPathBuilder, defaultWidthScale);
                break;
            default:
                speedPathBuilder = getSpeedPathBuilder();
                ToolsConfig.setRollerBallSpeedPathBuilderPropertyConfig(speedPathBuilder, defaultWidthScale);
                break;
        }
    }

    /**
     * Every speed builder gets ToolsConfig's minimum movement threshold here, once.
     */
    private SpeedPathBuilder getSpeedPathBuilder() {
        SpeedPathBuilder speedPathBuilder = new SpeedPathBuilder();
        speedPathBuilder.setMovementThreshold(ToolsConfig.VALUES.SPEED_MIN_MOVEMENT);
        return speedPathBuilder;
    }

    private void updateSpeedPathBuilder(ToolType toolType, float widthScale) {
        switch (toolType) {
            case ERASER:
                ToolsConfig.setEraserSpeedPathBuilderPropertyConfig(eraserSpeedPathBuilder, widthScale);
                break;
            case FOUNTAIN_PEN:
                ToolsConfig.setFountainPenSpeedPathBuilderPropertyConfig(fountainSpeedPathBuilder, widthScale);
                break;
            case MARKER:
                ToolsConfig.setMarkerSpeedPathBuilderPropertyConfig(markerSpeedPathBuilder, widthScale);
                break;
            default:
                ToolsConfig.setRollerBallSpeedPathBuilderPropertyConfig(speedPathBuilder, widthScale);
                break;
        }
    }

    /**
     * Requires a selected tool, which initialize always sets.
     */
    public boolean isEraserSelected() {
        return selectedToolType.equals(ToolType.ERASER);
    }

    public ToolType getSelectedTool() {
        return selectedToolType;
    }

    /**
     * Reloads the tool color from the repository into currentPaint, at alpha 0.3 when the last
     * selected writing tool is the marker, and queues setPaint without blocking so the renderer
     * picks up the change on the executor.
     */
    public void setSelectedColor() {
        if (currentPaint != null) {
            if (devicePreferences.getLastSelectedTool() == ToolType.MARKER) {
                currentPaint.setRGBColorWithAlpha(new ColorToolsRepository(inkView.getContext()).getToolColor(), 0.3F);
            } else {
                currentPaint.setColor(new ColorToolsRepository(inkView.getContext()).getToolColor());
            }
            postEvent(() -> setPaint());
        }
    }

    public void setSelectedTool(ToolType toolType) {
        // Stored before the checks, so a tool chosen before initialize is remembered and applied
        // when initialize calls this again.
        this.selectedToolType = toolType;

        if (currentPaint != null && strokePaint != null) {
            // Switching to any other tool commits the current selection.
            if (toolType != ToolType.SELECTION) {
                dismissSelection();
            }
            switch (selectedToolType) {
                case ERASER:
                    currentSpeedPathBuilder = eraserSpeedPathBuilder;
                    currentPressurePathBuilder = eraserPressurePathBuilder;
                    currentPaint = eraserPaint;
                    break;
                // SELECTION keeps the builders and paint of the previous tool, so the lasso path
                // is built with them.
                case SELECTION:
                    break;
                case FOUNTAIN_PEN:
                    currentSpeedPathBuilder = fountainSpeedPathBuilder;
                    currentPressurePathBuilder = fountainPressurePathBuilder;
                    currentPaint = strokePaint;
                    currentPaint.setRGBColorWithAlpha(strokePaint.getColor(), 1);
                    devicePreferences.setLastSelectedTool(selectedToolType);
                    break;
                case MARKER:
                    currentSpeedPathBuilder = markerSpeedPathBuilder;
                    currentPressurePathBuilder = markerPressurePathBuilder;
                    currentPaint = strokePaint;
                    // Marker ink uses the user's color at 30 percent alpha; the fountain pen and
                    // roller ball set alpha back to 1.
                    currentPaint.setRGBColorWithAlpha(strokePaint.getColor(), 0.3F);
                    devicePreferences.setLastSelectedTool(selectedToolType);
                    break;
                // COLOR and DRAWING_TOOL do not stay selected: the last writing tool is selected
                // instead, which also overwrites selectedToolType.
                case COLOR:
                case DRAWING_TOOL:
                    setSelectedTool(devicePreferences.getLastSelectedTool());
                    break;
                default:
                    currentSpeedPathBuilder = speedPathBuilder;
                    currentPressurePathBuilder = pressurePathBuilder;
                    currentPaint = strokePaint;
                    devicePreferences.setLastSelectedTool(selectedToolType);
                    currentPaint.setRGBColorWithAlpha(strokePaint.getColor(), 1);
                    break;
            }

        }
        // Queued without blocking even when the paints do not exist yet; setPaint itself checks
        // the renderer.
        postEvent(() -> setPaint());
    }

    /**
     * At least 1; recomputed on every transformation change.
     */
    public float getMoveThreshold() {
        return moveThreshold;
    }

    /**
     * Removes the stroke at strokeIndex and inserts the split pieces from that index on, each step
     * recorded in the chain. Example: index 3 with two pieces leaves them at 3 and 4.
     */
    private void replaceStroke(OperationsChain operationsChain, int strokeIndex, int layerIndex, List<Stroke> splitStrokes) {
        removeStrokeOperation(operationsChain, layerManipulator.getLayerStrokes(layerIndex).get(strokeIndex), strokeIndex, layerIndex);
        for (Stroke stroke : splitStrokes) {
            addStrokeOperation(operationsChain, stroke, strokeIndex++, layerIndex);
        }
    }

    /**
     * Records an AddStrokeOperation for the same stroke and position, then removes the stroke from
     * the layer.
     */
    private void removeStrokeOperation(OperationsChain operationsChain, Stroke stroke, int strokeIndex, int layerIndex) {
        operationsChain.addOperation(new AddStrokeOperation(this, stroke, strokeIndex, layerIndex));
        removeStroke(strokeIndex, layerIndex);
    }

    /**
     * Records a RemoveStrokeOperation for the same stroke and position, then adds the stroke to
     * the layer.
     */
    private void addStrokeOperation(OperationsChain operationsChain, Stroke stroke, int strokeIndex, int layerIndex) {
        operationsChain.addOperation(new RemoveStrokeOperation(this, stroke, strokeIndex, layerIndex));
        addStroke(stroke, strokeIndex, layerIndex);
    }


    /**
     * Called by the undo operations as well as by this class; the layer manipulator takes the
     * layer index first.
     */
    @Override
    public void addStroke(Stroke stroke, int index, int layerIndex) {
        layerManipulator.addStroke(layerIndex, index, stroke);
    }


    @Override
    public void removeStroke(int index, int layerIndex) {
        layerManipulator.removeStroke(layerIndex, index);
    }

    /**
     * Identity matrix: no zoom or pan.
     */
    public void resetTransformation() {
        updateTransformation(new Matrix());
    }

    /**
     * Derives strokeTransformation, which maps input points on the surface into note coordinates,
     * from the view's matrix, the surface's offset inside the note view and the note's orientation
     * transform; it also rescales the builders and updates the move threshold.
     */
    private void updateTransformation(Matrix transformationMatrix) {
        transformation.set(transformationMatrix);

        RectF notePageRect = inkView.getNoteViewRect();
        RectF outputSurfaceRect = inkView.getTextureViewRect();

        // Offset of the surface's top left corner from the note view's, applied after the zoom is
        // undone.
        float left = outputSurfaceRect.left - notePageRect.left;
        float top = outputSurfaceRect.top - notePageRect.top;

        // When the surface starts at the note's left edge the scale comes from widths, otherwise
        // from heights. Example: a 1080 px wide surface over a 360 dp wide note gives scaleFactor
        // 3.
        boolean trackLeft = left == 0;

        int orientation = inkView.getNoteOrientation();

        int noteWidthDp = widthDP;
        int noteHeightDp = heightDP;

        // In landscape the note's dp width and height swap.
        if (OrientationUtils.isInLandscape(orientation)) {
            noteWidthDp = heightDP;
            noteHeightDp = widthDP;
        }

        float minimalDimension = trackLeft ? outputSurfaceRect.width() : outputSurfaceRect.height();
        float minimalNoteDimension = trackLeft ? noteWidthDp : noteHeightDp;

        float scaleFactor = minimalDimension / minimalNoteDimension;

        transformation.getValues(transformationValues);

        // values[0] is the matrix x scale, so zoom 2 with a default of 3 gives 6.
        currentWidthScale = defaultWidthScale * transformationValues[0];
        updatePathBuilders(currentWidthScale);

        // Order matters: the inverse of the view matrix undoes zoom and pan, the translation then
        // shifts into the note view's frame, and the inverted note transform last removes
        // orientation and scaling.
        transformation.invert(inverseTransformation);
        strokeTransformation.set(inverseTransformation);
        strokeTransformation.postTranslate(left, top);

        Matrix noteTransform = new Matrix();
        OrientationUtils.getNoteTransformation(orientation, noteWidthDp, noteHeightDp, scaleFactor, noteTransform);
        noteTransform.invert(noteTransform);

        strokeTransformation.postConcat(noteTransform);
        // inverseTransformation is overwritten with the inverse of the full stroke mapping, the
        // note-to-surface matrix pasteSelection uses.
        strokeTransformation.invert(inverseTransformation);

        inverseTransformation.getValues(transformationValues);

        // Example: an inverse x scale of 4 and a tolerance of 0.5 give 2; any result below 1 is
        // raised to 1.
        moveThreshold = Math.max(1, transformationValues[0] * ToolsConfig.VALUES.BOUNDARY_FLATTENING_TOLERANCE);
    }


    /**
     * Queues a task on the executor without waiting for it.
     */
    private void postEvent(Runnable runnable) {
        executor.submitTask(runnable);
    }

    /**
     * Queues a task through submitBlockingTask; every input, move, surface, clear and finish task
     * goes this way.
     */
    private void postBlockingEvent(Runnable runnable) {
        executor.submitBlockingTask(runnable);
    }

}
