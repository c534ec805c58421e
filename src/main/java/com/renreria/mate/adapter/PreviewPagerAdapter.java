/*
 * Pages through notes one full-size zoomable preview at a time, backed by a NotesCollection. The
 * page count is cached in notesSize and changes only in the overridden notifyDataSetChanged, which
 * setNotesCollection and removeTaggedItem call. instantiateItem inflates a page, starts an
 * ImageLoader preview request whose error callback draws a blank page with the right shape, and
 * tags the view with its note id and position. getItemPosition always returns POSITION_NONE, so
 * every notification rebuilds all pages.
 */
package com.renreria.mate.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import io.getstream.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.view.OverlayPhotoViewContainer;
import com.renreria.mate.view.library.ImageLoader;

public class PreviewPagerAdapter extends PagerAdapter {

    /**
     * Prefix of each page's plain tag, followed by its position, for example previewImage3.
     */
    public static final String IMAGE_TAG = "previewImage";

    /**
     * Cached page count, refreshed only in notifyDataSetChanged.
     */
    private int notesSize = 0;

    private OverlayPhotoViewContainer.OnOverlaySelectedListener listener;
    private final LayoutInflater layoutInflater;
    private NotesCollection notes;

    public PreviewPagerAdapter(Context context, OverlayPhotoViewContainer.OnOverlaySelectedListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return notesSize;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Because view and object are the same instance here, the tag check passes whenever the
        // view carries a non-null note id tag.
        if (view == object) {
            Object tag = view.getTag(R.id.preview_note_id);
            return tag != null && tag.equals(((View) object).getTag(R.id.preview_note_id));
        }
        return false;
    }

    public void loadBitmap(Context context, final String idNote, String idTemplate, ImageView image, int orientation, Callback callback) {
        ImageLoader.Companion.getInstance(context).preview(image, idNote, idTemplate, orientation, callback);
    }

    public void loadBitmap(Context context, final String idNote, String idTemplate, ImageView image, int orientation) {
        ImageLoader.Companion.getInstance(context).preview(image, idNote, idTemplate, orientation);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OverlayPhotoViewContainer view = (OverlayPhotoViewContainer) layoutInflater.inflate(R.layout.preview_image, container, false);
        view.setOnOverlayClickListener(listener);
        // The pager position indexes the collection directly through getNote.
        Note note = notes.getNote(position);
        PhotoView photoView = view.findViewById(R.id.preview_image_note);
        int newOrientation = OrientationUtils.getDegrees(note.getOrientation());
        loadBitmap(view.getContext(), note.getIdentifier(), note.getTemplateId(), photoView, newOrientation, getCallback(view.getContext(), note, photoView, newOrientation));
        // Tags carry the position, the note id and the PhotoView, so other code can reach a page's
        // note and image from its view.
        view.setTag(IMAGE_TAG + position);
        view.setTag(R.id.preview_note_id, note.getIdentifier());
        view.setTag(R.id.preview_note_position, position);
        view.setTag(R.id.preview_image_note, photoView);
        container.addView(view);
        return view;
    }

    private Callback getCallback(Context context,  Note note, ImageView photoView, int orientation) {
        return new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                // On a failed load, a blank preview of the note's size in dp is rotated by the
                // same angle, so the page keeps the note's shape and orientation.
                Bitmap emptyBitmap = RasterCacheUtils.getEmptyPreview(context, note.getWidthDP(), note.getHeightDP());
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap bitmap = Bitmap.createBitmap(emptyBitmap, 0, 0, emptyBitmap.getWidth(), emptyBitmap.getHeight(), matrix, true);
                photoView.setImageBitmap(bitmap);
            }
        };
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Every page is an OverlayPhotoViewContainer added by instantiateItem, so the object is
        // the view itself.
        container.removeView((ViewGroup) object);
    }

    public Note getNoteForPosition(int position) {
        // Looks up by pager position, while getNote below looks up by library index through
        // getNoteByLibraryIndex.
        return notes.getNote(position);
    }

    public void setNotesCollection(NotesCollection notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    public Note getNote(int position) {
        LibraryNote item = notes.getNoteByLibraryIndex(position);
        return item.getNote();
    }

    public void removeTaggedItem(int libIndex) {
        // Removes the entry at this library index, then refreshes the cached count and rebuilds
        // the pages.
        notes.removeItemAt(libIndex, false);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is read here, before super runs, so getCount stays the same between
        // notifications, as ViewPager requires.
        notesSize = notes.getNotesCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // No page is ever kept, so after any change every page is recreated with its current note.
        return POSITION_NONE;
    }
}
