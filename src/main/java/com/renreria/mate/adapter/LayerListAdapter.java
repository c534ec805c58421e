/*
 * Shows each Layer of a note as a thumbnail in a RecyclerView, with one selected row and
 * drag-to-reorder through ItemTouchHelper. An AsyncRenderer on a single shared executor draws the
 * thumbnails off the main thread. Each holder has its own bitmap, and the drawing uses a scale and
 * Matrix computed once from the note's size and orientation. The adapter keeps the caller's layer
 * list, changes it in place on add and remove, and posts every change notification to the main
 * looper. Clicks and drags are reported through OnItemManipulatedListener.
 */
package com.renreria.mate.adapter;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.rendering.AsyncRenderer;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.rendering.VectorRenderer;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.view.utils.ItemTouchHelperAdapter;
import com.renreria.mate.view.utils.ItemTouchHelperViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LayerListAdapter extends RecyclerView.Adapter<LayerListAdapter.LayerHolder> implements ItemTouchHelperAdapter {
    private static final String TAG = LayerListAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final Context context;
    private final int resId;
    private final LayoutInflater layoutInflater;
    /**
     * One thread serves all holders, so thumbnail renders run one at a time in the order they are
     * submitted.
     */
    private final Executor renderingExecutor;

    private List<Layer> items;
    /**
     * These strokes are added to every layer's thumbnail on top of the layer's own strokes.
     * setSelectionStrokes replaces the contents of this list, not the list itself.
     */
    private List<Stroke> selectionStrokes;
    private OnItemManipulatedListener listener;
    /**
     * Index into items of the selected layer. It starts at the first row and is kept in range by
     * removeItem.
     */
    private int selectedPosition = 0;
    /**
     * Adapter position at which the current drag started, compared with the final position in
     * onItemClear.
     */
    private int moveStartIndex;

    private int widthLayerImage;
    private int heightLayerImage;
    private Matrix transformation;
    /**
     * Holder currently showing the selected row, or null once that holder is recycled.
     * setSelection uses it to clear the old highlight.
     */
    private LayerHolder selectedHolder;


    public LayerListAdapter(Context context, int resId, Note note) {
        this.resId = resId;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.renderingExecutor = Executors.newSingleThreadExecutor();
        this.selectionStrokes = new ArrayList<>();
        initMetrics(note);
    }

    private void initMetrics(@NonNull Note note) {
        widthLayerImage = note.getWidthDP();
        heightLayerImage = note.getHeightDP();
        float framePx = context.getResources().getDimension(R.dimen.layer_size);
        // The scale fits the note's base size inside a square frame of layer_size pixels. With a
        // 100 px frame and a 200 by 400 dp note it is min(0.5, 0.25) = 0.25. Swapping width and
        // height does not change the min of the two ratios, so the same scale also fits the
        // orientation-adjusted size; 400 by 200 dp becomes a 100 by 50 thumbnail.
        float meanScale = Math.min(framePx / (float) widthLayerImage, framePx / (float) heightLayerImage);
        widthLayerImage = (int) (meanScale * note.getWidthDPForOrientation());
        heightLayerImage = (int) (meanScale * note.getHeightDPForOrientation());
        transformation = new Matrix();
        // The Matrix maps note coordinates, turned for the note's orientation and scaled by
        // meanScale, into thumbnail pixels. Every holder shares it.
        OrientationUtils.getNoteTransformation(note.getOrientation(), note.getWidthDPForOrientation(),
                note.getHeightDPForOrientation(), meanScale, transformation);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the layer's hashCode, widened to long.
        return items.get(position).hashCode();
    }

    @NonNull
    @Override
    public LayerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(resId, parent, false);
        return new LayerHolder(context, view, widthLayerImage, heightLayerImage);
    }

    @Override
    public void onBindViewHolder(@NonNull LayerHolder holder, final int position) {
        if (selectedPosition == position) {
            holder.setSelected(true);
            // Records the holder bound to the selected row so a later selection change can clear
            // its highlight. Every bind also restarts the thumbnail render.
            selectedHolder = holder;
        } else {
            holder.setSelected(false);
        }

        holder.generateImage(getItem(position), transformation, position);
    }

    @Override
    public void onViewRecycled(@NonNull LayerHolder holder) {
        super.onViewRecycled(holder);

        // Dropping the reference keeps setSelection from unhighlighting a holder that is later
        // reused for another layer.
        if (holder == selectedHolder) {
            selectedHolder = null;
        }

        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // ItemTouchHelper calls this once per step of a drag, so each call swaps only two
        // neighbouring rows. selectedPosition is brought up to date in onItemClear when the drag
        // ends.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void setItems(List<Layer> items) {
        // The list is held by reference, so addItem and removeItem change the caller's list as
        // well.
        this.items = items;
        postNotifyDataSetChanged();
    }

    public void setListener(OnItemManipulatedListener listener) {
        this.listener = listener;
    }

    public void setSelectionStrokes(List<Stroke> selectionStrokes) {
        // Copied into the adapter's own list. Thumbnails pick up the change only when rows are
        // rebound.
        this.selectionStrokes.clear();
        this.selectionStrokes.addAll(selectionStrokes);
    }

    public void addItem(int position, Layer layer) {
        items.add(position, layer);
        postNotifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        if (items.isEmpty()) {
            selectedPosition = 0;
        } else if (selectedPosition >= items.size()) {
            selectedPosition = items.size() - 1;
        }

        postNotifyDataSetChanged();
    }


    public void addStroke(int layerPosition, int index, Stroke stroke) {
        Layer layer = getItem(layerPosition);

        // With no child list yet, a new list holding only this stroke is set, and index is not
        // used.
        if (layer.getChildren() == null) {
            List<Stroke> strokes = new ArrayList<>();
            strokes.add(stroke);
            layer.setStrokes(strokes);
        } else {
            layer.addStroke(index, stroke);
        }

        postNotifyItemChanged(layerPosition);
    }


    public void removeStroke(int layerPosition, int strokePosition) {
        Layer layer = getItem(layerPosition);

        List<Stroke> strokes = layer.getStrokes();
        // A layer without strokes is left as is, but the row is still refreshed.
        if (strokes != null) strokes.remove(strokePosition);

        postNotifyItemChanged(layerPosition);
    }


    private void postNotifyItemChanged(final int position) {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
            }
        });
    }

    private void postNotifyDataSetChanged() {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private void postNotifyItemInserted(final int position) {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyItemInserted(position);
            }
        });
    }

    private void postNotifyItemRemoved(final int position) {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(position);
            }
        });
    }


    private void executeOnMainThread(Runnable r) {
        // Posting runs the notification on the main thread even when called from a worker thread.
        // It always runs later, after the current main-thread message, even when the caller is
        // already on that thread.
        new Handler(context.getMainLooper()).post(r);
    }


    public List<Layer> getItems() {
        return items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public Layer getSelectedItem() {
        // With an empty list this throws, since selectedPosition is then 0.
        return getItem(selectedPosition);
    }


    public Layer getItem(int position) {
        return items.get(position);
    }

    private void setSelection(LayerHolder layerHolder, int position) {
        // Clears the highlight on the previously selected holder before marking the new one, so
        // only one row shows as selected.
        if (selectedHolder != null) selectedHolder.itemView.setSelected(false);
        layerHolder.itemView.setSelected(true);

        this.selectedPosition = position;
        this.selectedHolder = layerHolder;
    }


    private boolean isLayerMoved(int fromPos, int toPos) {
        return fromPos != toPos;
    }

    /**
     * Callbacks for a tap, a selection change, a context-menu request on the selected row, and a
     * finished drag with its start and end positions.
     */
    public interface OnItemManipulatedListener {
        void itemClicked(int position);

        void selectionChanged(int position);

        void onContextMenuInvoked(int position);

        void onLayerMoved(int positionFrom, int positionTo);
    }


    /**
     * Owns one ARGB_8888 bitmap sized to the thumbnail and reused for every layer it is bound to,
     * plus the render currently drawing into that bitmap.
     */
    class LayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
        private final Context context;
        private final ImageView layerThumbnail;
        private final View loadingIndicator;
        private final Bitmap layerImage;
        private AsyncRenderer<VectorRenderer> asyncRenderer;


        LayerHolder(Context context, final View layerItem, int width, int height) {
            super(layerItem);
            this.context = context;

            layerItem.setOnClickListener(this);
            this.layerThumbnail = layerItem.findViewById(R.id.layer_thumbnail);
            this.loadingIndicator = layerItem.findViewById(R.id.progress);
            this.layerImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.layerThumbnail.setImageBitmap(this.layerImage);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or a layout is pending, so
            // such taps are ignored.
            int clickedPosition = getAdapterPosition();
            if (clickedPosition == RecyclerView.NO_POSITION) return;

            listener.itemClicked(clickedPosition);

            // A tap on the row that is already selected requests its context menu, and any other
            // tap moves the selection there. itemClicked is reported first in both cases.
            if (selectedPosition == clickedPosition && listener != null) {
                listener.onContextMenuInvoked(clickedPosition);
            } else {
                setSelection(this, clickedPosition);
                listener.selectionChanged(clickedPosition);
            }
        }

        @Override
        public void onItemSelected() {
            // Drag start: the row is selected as on a tap and scaled up, and its position is kept
            // for onItemClear.
            moveStartIndex = getAdapterPosition();

            listener.itemClicked(moveStartIndex);

            setSelection(this, moveStartIndex);
            listener.selectionChanged(moveStartIndex);

            AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.layer_item_scale_up);
            animatorSet.setTarget(itemView);
            animatorSet.start();
        }

        @Override
        public void onItemClear() {
            int endingIndex = getAdapterPosition();
            // Reports one move from the drag's start to its end, however many swaps onItemMove
            // made, and the selection follows the dragged row. A drag that ends where it started
            // reports nothing.
            if (isLayerMoved(moveStartIndex, endingIndex)) {
                selectedPosition = endingIndex;
                listener.onLayerMoved(moveStartIndex, endingIndex);
            }

            AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.layer_item_scale_down);
            animatorSet.setTarget(itemView);
            animatorSet.start();
        }

        public void recycle() {
            stopAsyncRenderer();
        }

        private void recycleImage(Bitmap image) {
            if (image == null) return;
            if (image.isRecycled()) return;
            image.recycle();
        }

        void generateImage(Layer layer, Matrix transformation, int position) {
            // A render still running for the previous layer is cancelled before the holder's
            // bitmap is erased and redrawn.
            stopAsyncRenderer();

            final List<Stroke> strokes = new ArrayList<>();

            List<Stroke> strokesLayer = layer.getStrokes();
            if (strokesLayer != null) {
                strokes.addAll(strokesLayer);
            }

            strokes.addAll(selectionStrokes);

            // The bitmap is cleared to transparent first. A layer with no strokes and no selection
            // strokes therefore shows an empty thumbnail, and no render is started.
            this.layerImage.eraseColor(Color.TRANSPARENT);
            if (strokes.isEmpty()) {
                return;
            }

            // The thumbnail stays hidden behind the progress view until the render listener swaps
            // them back.
            loadingIndicator.setVisibility(View.VISIBLE);
            layerThumbnail.setVisibility(View.GONE);

            RenderListener listener = () -> {
                layerThumbnail.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            };
            VectorRenderer vectorRenderer = new VectorRenderer(layerImage).setTransformation(transformation).setStrokes(strokes);
            asyncRenderer = new AsyncRenderer<>(vectorRenderer, listener);

            asyncRenderer.executeOnExecutor(renderingExecutor);
        }

        public void setSelected(boolean selected) {
            itemView.setSelected(selected);
        }

        private void stopAsyncRenderer() {
            if (asyncRenderer == null) return;

            // Only a task in RUNNING state is cancelled. The reference is dropped in every case,
            // so the next render starts fresh.
            if (asyncRenderer.getStatus() == AsyncTask.Status.RUNNING) {
                asyncRenderer.cancel(true);
            }
            asyncRenderer = null;
        }

    }
}
