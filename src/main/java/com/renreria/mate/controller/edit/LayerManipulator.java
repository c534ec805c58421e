/*
 * Keeps a note's layers in a list adapter and translates between two index orders: callers use
 * bottom-first indices, where 0 is the lowest layer, while the adapter stores layers top-first, so
 * every index and list crossing that boundary is reversed. Around the selected layer it gathers
 * the strokes of the current, lower and upper layers. Split mode changes this so that only the
 * upper set is filled, from the first strokes up to the visible range's upper bound. Adapter
 * events reach the OnItemManipulatedListener with their indices converted back to bottom-first,
 * and strokes added through addStroke are collected until clearRecentStrokes.
 */
package com.renreria.mate.controller.edit;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.adapter.LayerListAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.util.Range;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.view.utils.DividerItemDecoration;
import com.renreria.mate.view.utils.LayerItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LayerManipulator {
    private static final String TAG = LayerManipulator.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final Note note;

    private final Context context;
    private final RecyclerView recyclerView;
    private LayerListAdapter layersAdapter;
    private OnItemManipulatedListener layerSelectedClickListener;

    /**
     * Stroke count bounds set by setVisiblePathsRange and clamped to 0 and the total stroke count;
     * in split mode its upper bound limits getUpperLayersStrokes.
     */
    private Range visibleStrokesRange;
    /**
     * Once enableSplitMode sets it, nothing here clears it; the current and lower stroke lists are
     * then empty.
     */
    private boolean inSplitMode;

    /**
     * Every stroke passed to addStroke since the last clearRecentStrokes, in insertion order.
     */
    private List<Stroke> recentStrokes = new ArrayList<Stroke>();

    public LayerManipulator(Context context, Note note, RecyclerView recyclerView, OnItemManipulatedListener layerSelectedClickListener) {
        this.context = context;
        this.note = note;
        this.recyclerView = recyclerView;
        this.layerSelectedClickListener = layerSelectedClickListener;
        init();
    }

    /**
     * Returns a new bottom-first list, so changing it does not reorder the adapter.
     */
    public List<Layer> getLayers() {
        return reverseLayers(layersAdapter.getItems());
    }

    /**
     * Expects layers bottom-first and hands the adapter a reversed copy.
     */
    public void setLayers(List<Layer> layers) {
        layers = reverseLayers(layers);
        layersAdapter.setItems(layers);
    }

    public Layer getSelectedLayer() {
        return layersAdapter.getSelectedItem();
    }

    /**
     * With 3 layers, adapter position 0 (the top) becomes index 2.
     */
    public int getSelectedLayerIndex() {
        return getReversedIndex(layersAdapter.getSelectedPosition());
    }

    public int getCurrentLayerSize() {
        return getCurrentLayerStrokes().size();
    }

    /**
     * Returns a copy of the selected layer's strokes, or an empty list in split mode or when the
     * layer has none.
     */
    public List<Stroke> getCurrentLayerStrokes() {
        ArrayList<Stroke> result = new ArrayList<>();
        if(inSplitMode)
            return result;

        List<Stroke> selectedStrokes = getSelectedLayer().getStrokes();
        if (selectedStrokes != null)
            result.addAll(selectedStrokes);

        return result;
    }

    //region adapter
    public void moveItem(int fromPosition, int toPosition) {
        layersAdapter.onItemMove(getReversedIndex(fromPosition), getReversedIndex(toPosition));
    }

    public List<Stroke> getRecentStrokes() {
        return new ArrayList<>(recentStrokes);
    }

    /**
     * Insertion uses count minus index rather than getReversedIndex because the position is a gap
     * between items: with 3 layers, bottom-first index 0 inserts at adapter position 3, the end of
     * the top-first list, and index 3 inserts at 0, the top.
     */
    public void addLayer(int index, Layer layer) {
        index = layersAdapter.getItemCount() - index;
        layersAdapter.addItem(index, layer);
    }

    public void removeLayer(int index) {
        index = getReversedIndex(index);
        layersAdapter.removeItem(index);
    }

    public Layer getLayer(int index) {
        return layersAdapter.getItem(getReversedIndex(index));
    }

    public List<Stroke> getLayerStrokes(int index) {
        return getLayer(index).getStrokes();
    }

    /**
     * Only the layer index is reversed; the stroke index goes to the adapter as given.
     */
    public void addStroke(int layerIndex, int strokeIndex, Stroke stroke) {
        layerIndex = getReversedIndex(layerIndex);
        layersAdapter.addStroke(layerIndex, strokeIndex, stroke);
        recentStrokes.add(stroke);
    }

    public void clearRecentStrokes() {
        recentStrokes.clear();
    }

    public void removeStroke(int layerIndex, int strokeIndex) {
        layerIndex = getReversedIndex(layerIndex);
        layersAdapter.removeStroke(layerIndex, strokeIndex);
    }

    /**
     * Collects the strokes of layers below the selection, lowest first; a selected index of 2
     * gathers layers 0 and 1.
     */
    public List<Stroke> getLowerLayersStrokes() {
        List<Stroke> result = new ArrayList<>();

        if (inSplitMode)
            return result;

        int selectedLayerIndex = getSelectedLayerIndex();
        for (int i = 0; i < selectedLayerIndex; i++) {
            Layer layer = getLayer(i);
            List<Stroke> layerStrokes = layer.getStrokes();
            if (layerStrokes != null)
                result.addAll(layerStrokes);
        }
        return result;
    }

    /**
     * In split mode it returns the first strokes up to the visible range's upper bound; otherwise
     * it returns the strokes of every layer above the selection, in bottom-first order.
     */
    public List<Stroke> getUpperLayersStrokes() {
        List<Stroke> result = new ArrayList<>();

        if (inSplitMode) {
            result.addAll(getAllStrokesInRange());
            return result;
        }

        int selectedLayerIndex = getSelectedLayerIndex();
        for (int i = selectedLayerIndex + 1; i < getLayers().size(); i++) {
            Layer l = getLayer(i);
            List<Stroke> layerStrokes = l.getStrokes();
            if(layerStrokes != null)
                result.addAll(layerStrokes);
        }
        return result;
    }

    public void setSelectionStrokes(List<Stroke> strokes) {
        layersAdapter.setSelectionStrokes(strokes);
    }
    //endregion

    public void enableSplitMode() {
        inSplitMode = true;
    }

    public int getAllStrokesCount() {
        int result = 0;
        for (Layer layer : getLayers()) {
            List<Stroke> strokes = layer.getStrokes();
            if (strokes != null)
                result += strokes.size();
        }
        return result;
    }

    public Range getVisiblePathsRange() {
        return visibleStrokesRange;
    }

    /**
     * Both ends are clamped, so with 10 strokes, (-2, 15) becomes 0 to 10; start is not checked
     * against end.
     */
    public void setVisiblePathsRange(int start, int end) {
        start = Math.max(0, start);
        end = Math.min(getAllStrokesCount(), end);

        if (visibleStrokesRange == null) {
            visibleStrokesRange = new Range(start, end);
        }

        visibleStrokesRange.setLower(start);
        visibleStrokesRange.setUpper(end);
    }

    /**
     * Builds the adapter with an empty layer list even without a RecyclerView, so the index
     * methods work without a visible list; the list view, divider and ItemTouchHelper with the
     * layer callback are attached only when a view is given.
     */
    private void init() {
        visibleStrokesRange = new Range(0, 0);

        layersAdapter = new LayerListAdapter(context, R.layout.layer_list_item, note);
        layersAdapter.setHasStableIds(true);
        layersAdapter.setItems(new LinkedList<Layer>());

        layersAdapter.setListener(viewSelectedClickListener);
        if (recyclerView == null)
            return;

        recyclerView.setAdapter(layersAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.layer_item_divider));

        //noinspection unchecked
        LayerItemTouchHelperCallback callback = new LayerItemTouchHelperCallback(layersAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private LayerListAdapter.OnItemManipulatedListener viewSelectedClickListener = new LayerListAdapter.OnItemManipulatedListener() {
        @Override
        public void itemClicked(int position) {
            // Clicks, selection changes and moves are converted to bottom-first indices.
            layerSelectedClickListener.onItemClicked(getReversedIndex(position));
        }

        @Override
        public void selectionChanged(int position) {
            layerSelectedClickListener.onSelectionChanged(getReversedIndex(position));
        }

        @Override
        public void onContextMenuInvoked(int position) {
            // Uses the raw adapter position because it looks up the on-screen item view;
            // findViewByPosition returns null if that item is not laid out.
            View view = ((LinearLayoutManager) recyclerView.getLayoutManager()).findViewByPosition(position);
            layerSelectedClickListener.onContextMenuInvoked(view);
        }

        @Override
        public void onLayerMoved(int fromPosition, int toPosition) {
            layerSelectedClickListener.onLayerMoved(getReversedIndex(fromPosition), getReversedIndex(toPosition));
        }
    };

    /**
     * Returns a subList view of the combined stroke list from StrokeUtils, covering index 0 up to
     * but not including the range's upper bound.
     */
    private List<Stroke> getAllStrokesInRange() {
        List<Stroke> allStrokes = StrokeUtils.getStrokes(getLayers());
        return allStrokes.subList(0, visibleStrokesRange.getUpper());
    }

    private List<Layer> reverseLayers(List<Layer> layers) {
        List<Layer> result = new ArrayList<Layer>(layers);
        Collections.reverse(result);
        return result;
    }

    /**
     * Maps between bottom-first and top-first positions in either direction: with 4 layers, 0 maps
     * to 3 and 3 maps to 0.
     */
    private int getReversedIndex(int selectedLayerIndex) {
        return layersAdapter.getItemCount() - 1 - selectedLayerIndex;
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface OnItemManipulatedListener {
        void onItemClicked(int position);
        void onSelectionChanged(int position);
        void onContextMenuInvoked(View v);
        void onLayerMoved(int fromPosition, int toPosition);
    }
}
