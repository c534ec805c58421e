/*
 * Shows library notes in a grid: header rows with a date text, card rows whose thumbnails come
 * from ImageLoader, and an optional add-note tile after the last note. The notes list is the
 * shared state, and getItemCount, isItemAddNote and getItemViewType all work out where the tile
 * sits from that list together with isAddItemButtonVisible and inGroup. Until setPreviewViewSize
 * runs, previewViewSize is -1, which GridLayoutManager.LayoutParams treats as MATCH_PARENT. Taps
 * and long presses on thumbnails and on the tile pass through ViewHolder to the
 * BaseItemManipulator. A bind that carries a payload plays a rotation animation instead of doing a
 * full rebind.
 */
package com.renreria.mate.adapter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.utils.ThumbSize;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.view.TintableImageView;
import com.renreria.mate.view.library.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LibraryRecyclerViewAdapter extends RecyclerView.Adapter<LibraryRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = LibraryRecyclerViewAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_ADD_NOTE = 2;

    private final Context context;
    private final int smallItemPadding;
    private final int bigItemPadding;
    private final float smallItemRadius;
    private final float bigItemRadius;

    private BaseItemManipulator itemClickHelper;

    private ImageLoader imageLoader;

    protected List<LibraryNote> notes = new ArrayList<>();

    private BitmapDrawable placeholder;

    /**
     * Time in SystemClock.elapsedRealtime of the last accepted click; onClick ignores any click
     * that comes less than 100 ms after it.
     */
    private long lastClickTime;
    private boolean isAddItemButtonVisible = true;
    /**
     * Side length in pixels of each square thumbnail card, and the target size passed to
     * ImageLoader.
     */
    private int previewViewSize = -1;
    private boolean isSmallLayout;
    /**
     * A click at this adapter position is ignored; onClick resets it to -1, which matches no
     * position.
     */
    private int loadingViewIndex = -1;
    private boolean inGroup = false;
    private boolean isSelection;
    /**
     * Views of the add-note tile bound most recently, kept so disableAddToGroupButton can reach
     * them after binding.
     */
    private TextView addToGroupTV;
    /**
     * Inside a group this disables the add tile, and in every mode it sends taps on the tile to
     * onItemClick instead of onAddItemClick.
     */
    private boolean isLibraryEmpty = false;
    private TintableImageView addToGroupTintableImageView;

    public LibraryRecyclerViewAdapter(Context context) {
        this.context = context;
        imageLoader = ImageLoader.Companion.getInstance(context);
        Resources resources = context.getResources();
        // The thumbnail size preference is read once here; later changes arrive only through
        // setSmallLayout.
        isSmallLayout = Preferences.getAppPreferences(context).getLibraryThumbnailSize() == ThumbSize.SMALL;
        this.smallItemPadding = resources.getDimensionPixelSize(R.dimen.library_small_item_margin);
        this.bigItemPadding = resources.getDimensionPixelSize(R.dimen.library_big_item_margin);
        this.smallItemRadius = resources.getDimension(R.dimen.small_item_corner_radius);
        this.bigItemRadius = resources.getDimension(R.dimen.big_item_corner_radius);
    }

    @Override
    public long getItemId(int position) {
        // The add tile always gets the same resource id, and note rows take the hashCode of their
        // LibraryNote.
        return isItemAddNote(position) ? R.id.item_add_note_id : notes.get(position).hashCode();
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("WeakerAccess")
    public void setItemClickHelper(BaseItemManipulator itemClickHelper) {
        this.itemClickHelper = itemClickHelper;
    }

    @Nullable
    public LibraryNote getNote(int position) {
        // Returns null for any position outside the list, including the add tile's position, which
        // equals notes.size().
        return position >= 0 && position < notes.size() ? notes.get(position) : null;
    }

    public void setNotes(List<LibraryNote> notes) {
        // Keeps the caller's list as it is and sends no notification, so the caller must notify
        // the adapter itself.
        this.notes = notes;
    }

    public List<LibraryNote> getNotes() {
        return notes;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending thumbnail request and clears the drawable, so a reused holder never
        // shows the previous note's image.
        holder.cleanup();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Header rows are set visible again each time they are attached, whatever visibility they
        // had while detached.
        if (holder.header != null) {
            holder.header.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        boolean isHeader = viewType == VIEW_TYPE_HEADER;
        if (viewType == VIEW_TYPE_CONTENT) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.library_grid_item, parent, false);
        } else if (viewType == VIEW_TYPE_HEADER) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_header, parent, false);
        } else {
            // The tile layout is chosen when the holder is created, so changing inGroup later only
            // affects holders created after that.
            int addNoteLayoutId = inGroup ? R.layout.add_note_to_group_item : R.layout.list_item_add_note;
            v = LayoutInflater.from(parent.getContext()).inflate(addNoteLayoutId, parent, false);
        }
        ViewHolder viewHolder = new ViewHolder(v, viewType);
        if (isHeader) {
            int padding = isSmallLayout ? smallItemPadding : bigItemPadding;
            viewHolder.header.setPadding(padding, 0, padding, 0);

        }
        return viewHolder;
    }

    private void applyLayoutParams(View v) {
        // Makes each thumbnail card a square of previewViewSize on both sides.
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) v.getLayoutParams();
        if (lp == null) {
            lp = new GridLayoutManager.LayoutParams(previewViewSize, previewViewSize);
        } else if (lp.width != previewViewSize || lp.height != previewViewSize) {
            lp.width = previewViewSize;
            lp.height = previewViewSize;
        } else {
            //do nothing
            return;
        }
        v.setLayoutParams(lp);
    }

    private boolean isItemAddNote(int position) {
        // The tile is always the last position. For example, 5 notes with the tile visible give a
        // count of 6, so position 5 is the tile.
        return isAddItemButtonVisible && position == getItemCount() - 1;
    }

    public boolean isItemHeader(int position) {
        // Checks bounds, so the tile position and negative positions return false instead of
        // throwing.
        return notes != null && notes.size() > position && position >= 0 && notes.get(position).isHeader();
    }

    public String getHeaderText(int position) {
        if (notes.size() == 0 || position < 0 || position >= notes.size()) {
            return "";
        }
        // Header text is the date string of the section that this entry belongs to.
        return notes.get(position).getSection().getDate();
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, int position, List<Object> payloads) {
        // Every non-empty payload is handled as a rotation request. It clears the note's
        // shouldChangeOrientation flag and animates to the orientation the note now has.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            LibraryNote note = notes.get(position);
            int newOrientation = note.getNote().getOrientation();
            note.setShouldChangeOrientation(false);
            animateRotation(note.getNote().getIdentifier(), note.getNote().getTemplateId(), holder, newOrientation);
        }
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, int position) {
        if (isItemAddNote(position)) {
            onBindAddNoteItem(holder);
            return;
        }
        // isItemEnabled is a hook for subclasses; in this class it is always true.
        holder.itemView.setEnabled(isItemEnabled(position));
        LibraryNote note = notes.get(position);
        if (note.isHeader()) {
            // Padding and corner radius are set again on every bind, because isSmallLayout can
            // change after the holder was created.
            int padding = isSmallLayout ? smallItemPadding : bigItemPadding;
            holder.header.setText(getHeaderText(position));
            holder.header.setPadding(padding, 0, padding, 0);
        } else {
            applyLayoutParams(holder.item);
            checkSelection(holder, position);
            holder.item.setRadius(isSmallLayout ? smallItemRadius : bigItemRadius);

            int newOrientation = note.getNote().getOrientation();
            // The stored orientation value becomes a rotation in degrees before it reaches the
            // loader.
            newOrientation = OrientationUtils.getDegrees(newOrientation);
            String idNote = note.getNote().getIdentifier();
            String templateIdentifier = note.getNote().getTemplateId();

                int redrawOrientation = newOrientation;
                if (idNote != null) {
                    // While a note is in progress, only the spinner shows and no bitmap is
                    // requested; the thumbnail loads on a later bind after the flag clears.
                    if (note.isInProgress()) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                        loadBitmap(idNote, templateIdentifier, holder, redrawOrientation);
                    }
                }
        }
    }

    /**
     * Binds the add tile. Its label is hidden in the small layout. The tile is disabled during
     * selection, and inside a group also while the library is empty. Example: inGroup true,
     * isSelection false, isLibraryEmpty true gives disabled.
     */
    private void onBindAddNoteItem(final @NonNull ViewHolder holder) {
        CardView item = holder.item;
        item.setRadius(isSmallLayout ? smallItemRadius : bigItemRadius);
        addToGroupTV = item.findViewById(R.id.tv_add_group);
        addToGroupTV.setVisibility(isSmallLayout ? View.GONE : View.VISIBLE);
        boolean isEnabled;
        if (inGroup) {
            isEnabled = !isSelection && !isLibraryEmpty;
        } else {
            isEnabled = !isSelection;
        }
        addToGroupTV.setEnabled(isEnabled);
        addToGroupTintableImageView = item.findViewById(R.id.icon_add_group);
        addToGroupTintableImageView.setEnabled(isEnabled);
    }

    private void loadBitmap(final String idNote, final String idTemplate, final @NonNull ViewHolder holder, final int orientation) {
        // The holder's root view and previewViewSize go to ImageLoader, which fills the thumbnail
        // asynchronously.
        imageLoader.library(holder.itemView, idNote, idTemplate, previewViewSize, orientation);
    }

    private void checkSelection(@NonNull ViewHolder holder, int position) {
        // With no click helper set, no row is shown as selected.
        boolean isSelected = itemClickHelper != null && itemClickHelper.isItemSelected(position);
        holder.itemView.setSelected(isSelected);
        holder.imageView.setEnabled(isItemEnabled(position));
    }

    /**
     * Sets the thumbnail size and builds a blank ALPHA_8 placeholder of that size, shown while a
     * rotation runs. The size must be positive, because Bitmap.createBitmap rejects zero or
     * negative dimensions.
     */
    public void setPreviewViewSize(int size) {
        this.previewViewSize = size;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap placeHolder = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
        placeholder = new BitmapDrawable(context.getResources(), placeHolder);
    }

    @SuppressWarnings("WeakerAccess")
    private void animateRotation(final String idNote, final String idTemplate, final @NonNull ViewHolder holder, final int orientation) {
        AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.rotate_animator);
        animator.setTarget(holder.imageView);
        AnimatorSet first = (AnimatorSet) animator.getChildAnimations().get(0);
        Animator second = first.getChildAnimations().get(0);
        second.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                holder.imageView.setImageDrawable(placeholder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A raw orientation of 0 is passed as 360; any other value goes through
                // OrientationUtils.getDegrees.
                int orientationReal = orientation == 0 ? 360 : OrientationUtils.getDegrees(orientation);
                loadBitmap(idNote, idTemplate, holder, orientationReal);
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                holder.item.setCardBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                final int accentColor = context.getResources().getColor(R.color.thumb_background);
                holder.item.setCardBackgroundColor(accentColor);
            }
        });
        animator.start();
    }

    @Override
    public int getItemViewType(int position) {
        // The tile check comes first because notes.get would throw at index notes.size().
        return isItemAddNote(position) ? VIEW_TYPE_ADD_NOTE
                : notes.get(position).isHeader() ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    /**
     * Sends no notification; the new size mode takes effect as rows are bound again.
     */
    public void setSmallLayout(boolean isSmallLayout) {
        this.isSmallLayout = isSmallLayout;
    }

    public boolean isSmallLayout() {
        return isSmallLayout;
    }

    public int getHeaderPositionForItem(int itemPosition) {
        if (notes.size() > itemPosition && itemPosition >= 0) {
            // Returns the list index of the first item in this entry's section, or -1 when the
            // position is out of range.
            return notes.get(itemPosition).getSection().getSectionFirstPosition();
        } else {
            return -1;
        }
    }

    @Nullable
    public LibraryNote getItemForPosition(int position) {
        if (position >= 0 && notes.size() > position) {
            return notes.get(position);
        }
        return null;
    }


    public void setAddItemButtonVisible(boolean isVisible) {
        if (isAddItemButtonVisible != isVisible) {
            // The count is compared before and after the flag flips. For example, outside a group
            // with no notes the count is 0 both times, so no notification is sent.
            int count = getItemCount();
            isAddItemButtonVisible = isVisible;
            // The add-note tile sits at index notes.size(): it comes or goes there, when the count
            // changes.
            if (getItemCount() > count) {
                notifyItemInserted(notes.size());
            } else if (getItemCount() < count) {
                notifyItemRemoved(notes.size());
            }
        }
    }

    /**
     * The items that go when count rows are removed: outside a group the add-note tile goes with
     * the last note, as getItemCount counts it.
     */
    public int getRemovedItemCount(int count) {
        // Example: removing 3 rows with notes now empty, the tile visible and outside a group
        // gives 4.
        return count > 0 && notes.isEmpty() && isAddItemButtonVisible && !inGroup ? count + 1 : count;
    }

    public void setIsSelection(boolean isSelection) {
        this.isSelection = isSelection;
        // Rebinds the last position, which is the add tile when it is visible, so its enabled
        // state follows the selection mode.
        notifyItemChanged(getItemCount() - 1);
    }

    public void setInGroup(boolean isGroup) {
        // Sends no notification, yet getItemCount and isItemAddNote change right away.
        inGroup = isGroup;
    }

    public void setIsLibraryEmpty(boolean libraryEmpty) {
        isLibraryEmpty = libraryEmpty;
    }

    public void disableAddToGroupButton() {
        // Acts only on the tile bound most recently; the next bind of the tile works out its
        // enabled state again from the flags.
        if (addToGroupTintableImageView != null && addToGroupTV != null) {
            addToGroupTintableImageView.setEnabled(false);
            addToGroupTV.setEnabled(false);
        }
    }

    @Override
    public int getItemCount() {
        if (notes == null) {
            return 0;
        }
        if (!isAddItemButtonVisible) {
            return notes.size();
        } else if (inGroup) {
            return notes.size() + 1;
        } else {
            return notes.size() == 0 ? 0 : notes.size() + 1;
        }
    }

    protected boolean isItemEnabled(int position) {
        return true;
    }

    /**
     * No-op listener, so the animation callbacks above override only the events they need.
     */
    private class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }

    /**
     * item is null for header rows, and header, imageView and progressBar are null wherever the
     * inflated layout lacks those views.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView item;
        TextView header;
        ImageView imageView;
        ProgressBar progressBar;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType != VIEW_TYPE_HEADER){
                item = (CardView) itemView;
            }
            header = itemView.findViewById(R.id.tv_header);
            imageView = itemView.findViewById(R.id.img_file_thumb);
            progressBar = itemView.findViewById(R.id.progress);
            if (progressBar != null) {
                // The progress bar consumes every touch, so a thumbnail that is loading cannot be
                // tapped through it.
                progressBar.setOnTouchListener((view, motionEvent) -> true);
            }
            if (imageView != null){
                imageView.setOnClickListener(this);
                imageView.setOnLongClickListener(this);
            }
            if (viewType == VIEW_TYPE_ADD_NOTE) {
                // On the add tile the whole card takes the click; on content rows only the
                // thumbnail image does.
                item.setOnClickListener(LibraryRecyclerViewAdapter.ViewHolder.this);
            }
        }

        @Override
        public void onClick(@NonNull View v) {
            // A click is accepted only when at least 100 ms have passed since the last accepted
            // click, the position is not loadingViewIndex, and no progress bar is visible.
            if (SystemClock.elapsedRealtime() - lastClickTime >= 100 && loadingViewIndex != getAdapterPosition() && (progressBar == null || progressBar.getVisibility() != View.VISIBLE)) {
                lastClickTime = SystemClock.elapsedRealtime();
                if (imageView != null){
                    imageView.requestFocus();
                }
                loadingViewIndex = -1;
                if (itemClickHelper != null) {
                    // While the library is empty, a tap on the add tile is reported as a plain
                    // item click at its position.
                    if (isItemAddNote(getAdapterPosition()) && !isLibraryEmpty) {
                        itemClickHelper.onAddItemClick();
                    } else {
                        itemClickHelper.onItemClick(ViewHolder.this, getAdapterPosition());
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(@NonNull View v) {
            // Without a click helper the long press is not consumed.
            return itemClickHelper != null && itemClickHelper.onLongPress(ViewHolder.this, getAdapterPosition());
        }

        void cleanup() {
            if (imageView != null) {
                // Cancels any pending thumbnail request for this image and clears it, so the
                // holder does not keep the old image when reused.
                imageLoader.cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }
        }
    }
}
