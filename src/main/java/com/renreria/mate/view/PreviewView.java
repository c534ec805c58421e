/*
 * Hosts a pager of zoomable note previews and plays a 90° rotation animation when a note's
 * orientation changes. Pages are found by the view tag "previewImage" plus the page index, which
 * getCurrentView, getOverlayViewForPage and getNoteViewForPage all rely on.
 * animateToCurrentNoteOrientation stores the current PhotoView and its display rectangle in the
 * shared fields current and origRect. It then sizes a separate overlay ImageView to that
 * rectangle, loads a bitmap into it, and loads the note's bitmap into the hidden PhotoView before
 * starting the animation. When the animation ends, the overlay container is hidden, the PhotoView
 * is shown again and inRotation is cleared.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.getstream.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.renreria.mate.R;
import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.view.library.ImageLoader;

public class PreviewView extends ToolbarView {

    private static final String TAG = PreviewView.class.getSimpleName();
    private static final boolean DEBUG = false;

    public interface OnAnimationRotationFinishedListener {
        void onAnimationFinishedSuccessful();
        void onAnimationFailed();
    }

    /**
     * Note size in pixels, starting from fixed dp defaults in init and replaced by setNoteInfo;
     * used only to compute the fit rectangle.
     */
    private float noteWidth, noteHeight;
    /**
     * Fit rectangle of the current page's image, taken from PhotoView.getDisplayRect and later
     * resized by calculateNoteDimensions; null until an animation has been started.
     */
    private RectF origRect;
    private SparkViewPager notesViewPager;
    private FrameLayout flImgAnimationContainer;
    private ImageView imgAnimation;
    private PhotoView current;
    private ImageView semanticOverflowButton;

    /**
     * True from the start of animateToCurrentNoteOrientation until the animation ends or the start
     * fails early.
     */
    private boolean inRotation = false;

    public PreviewView(Context context) {
        super(context);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Converts the default dp size to pixels; for example, density 2.0 gives 1184 x 1728 px. These
     * values hold only until setNoteInfo replaces them.
     */
    private void init() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        noteWidth = 592f * metrics.density;
        noteHeight = 864f * metrics.density;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resolved here rather than in init because child views exist only once inflation
        // finishes; every pager method below assumes this has run.
        notesViewPager = findViewById(R.id.vp_notes);
        notesViewPager.setDrawingCacheEnabled(false);
        notesViewPager.setAlwaysDrawnWithCacheEnabled(false);
        notesViewPager.setDrawingCacheBackgroundColor(0xFF00FFFF);
        notesViewPager.setWillNotCacheDrawing(true);
        flImgAnimationContainer = findViewById(R.id.fl_dummy_container);
        imgAnimation = findViewById(R.id.img_rotation);
    }


    public void delegatePageChangeHandling(ViewPager.OnPageChangeListener onPageChangeListener) {
        notesViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    public void setCurrentPage(int item) {
        notesViewPager.setCurrentItem(item);
    }

    public void setCurrentPage(int item, boolean smoothScroll) {
        notesViewPager.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentPage() {
        return notesViewPager.getCurrentItem();
    }


    public void setOffscreenPageLimit(int limit) {
        notesViewPager.setOffscreenPageLimit(limit);
    }

    public void setPagerPageMargin(int margin) {
        // The argument is a dimension resource id, not a pixel value; it is resolved to a pixel
        // offset before being passed to the pager.
        int pxMargin = getContext().getResources().getDimensionPixelOffset(margin);
        notesViewPager.setPageMargin(pxMargin);
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        notesViewPager.setAdapter(adapter);
    }

    public View getCurrentView() {
        int item = notesViewPager.getCurrentItem();
        // Scans only the pager's attached children, so a page outside the offscreen limit yields
        // null.
        for (int i = 0; i < notesViewPager.getChildCount(); i++) {
            View child = notesViewPager.getChildAt(i);
            if (child.findViewWithTag("previewImage" + item) != null) return child;
        }
        return null;
    }

    public ViewPager getNotesViewPager() {
        return notesViewPager;
    }

    public void resetZoomOfPreviousView(int prevPage) {
        PhotoView photoView = getNoteViewForPage(prevPage);
        // Scale 1 is the unzoomed state; nothing happens if that page is not currently
        // instantiated.
        if (photoView != null) photoView.setScale(1);
    }

    public OverlayPhotoViewContainer getOverlayViewForPage(int pageNum) {
        // The cast assumes any view carrying this tag is an OverlayPhotoViewContainer.
        return (OverlayPhotoViewContainer)notesViewPager.findViewWithTag("previewImage" + pageNum);
    }

    public View getSemanticOverflowButton() {
        // Looked up once on first use and cached afterwards.
        if (semanticOverflowButton == null) {
            semanticOverflowButton = findViewById(R.id.btn_semantic_ink);
        }
        return semanticOverflowButton;
    }

    private PhotoView getNoteViewForPage(int pageNum) {
        PhotoView photoView = null;
        OverlayPhotoViewContainer ovlayPhotoViewContainer = getOverlayViewForPage(pageNum);
        if (ovlayPhotoViewContainer != null) photoView = ovlayPhotoViewContainer.getPhotoView();
        return photoView;
    }

    /**
     * Returns the largest uniform scale at which a viewWidth x viewHeight box fits inside
     * current's measured size minus padding. It divides the horizontal space by viewWidth and the
     * vertical space by viewHeight and keeps the smaller ratio; for example, 1000 x 1200 available
     * for 1184 x 1728 gives min(0.845, 0.694) = 0.694.
     */
    private float getScaleToFitFactor(float viewWidth, float viewHeight) {
        int heightMeasuredSpec = current.getMeasuredWidth() - (current.getPaddingLeft() + current.getPaddingRight());
        int widthMeasuredSpec = current.getMeasuredHeight() - (current.getPaddingTop() + current.getPaddingBottom());
        return Math.min(heightMeasuredSpec / viewWidth, widthMeasuredSpec / viewHeight);
    }

    /**
     * Rebuilds origRect at the origin with the note size scaled to fit. Adding 0.5 before the int
     * cast rounds to nearest, so 1184 * 0.694 = 821.7 becomes 822. Requires current and origRect
     * to be non-null.
     */
    private void calculateNoteDimensions() {
        float scale = getScaleToFitFactor(noteWidth, noteHeight);
        int left = 0;
        int top = 0;
        int right = (int) ((left + noteWidth * scale) + 0.5f);
        int bottom = (int) ((top + noteHeight * scale) + 0.5f);
        origRect.set(left,top,right,bottom);
    }

    public void setNoteInfo(Note note) {
        float density = getResources().getDisplayMetrics().density;
        noteHeight = note.getHeightDPForOrientation() * density;
        noteWidth = note.getWidthDPForOrientation() * density;
        // Recomputes the rectangle only once an animation has set both current and origRect.
        if (current != null && origRect != null) calculateNoteDimensions();
    }

    private void setAnimationView(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Places the overlay image at the same top-left offset as the page image, so the animation
        // starts exactly over it.
        params.setMargins((int)origRect.left, (int)origRect.top, 0, 0);
        imgAnimation.setLayoutParams(params);
    }


    public void refreshNote(PreviewPagerAdapter previewPagerAdapter, int pageNumber, Note note, View refreshedView) {
        // Takes the note for pageNumber from the adapter.
        note = previewPagerAdapter.getNote(pageNumber);

        int fullOrientationDegrees;
        // Does nothing when the page view is absent.
        if (refreshedView != null) {
            PhotoView photoView = (PhotoView)refreshedView.getTag(R.id.preview_image_note);
            setNoteInfo(note);
            fullOrientationDegrees = OrientationUtils.getDegrees(note.getOrientation());
            previewPagerAdapter.loadBitmap(getContext(), note.getIdentifier(), note.getTemplateId(), photoView, fullOrientationDegrees);
        }
    }

    public void animateToCurrentNoteOrientation(final Note note, final PreviewPagerAdapter previewPagerAdapter, final OnAnimationRotationFinishedListener onAnimationFinishedListener) {
        inRotation = true;
        // The steps below depend on their order: the source size and overlay placement must be
        // read from origRect before setNoteInfo, because setNoteInfo resizes origRect to the new
        // note dimensions.
        current = getNoteViewForPage(notesViewPager.getCurrentItem());
        if (current != null) {
            current.setScale(1);
            origRect = current.getDisplayRect();
        }

        // On failure the flag is cleared and the listener is told before returning, so no
        // animation or bitmap load starts.
        if (current == null || origRect == null) {
            inRotation = false;
            if (onAnimationFinishedListener != null) {
                onAnimationFinishedListener.onAnimationFailed();
            }
            return;
        }

        int duration = getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // The source size comes from the pre-rotation display rectangle, and the overlay is sized
        // and placed from it.
        final int srcWidth = (int)origRect.width();
        final int srcHeight = (int)origRect.height();
        setAnimationView(srcWidth, srcHeight);
        setNoteInfo(note);

        // dstRect copies origRect after setNoteInfo, so it holds the new fit rectangle.
        RectF dstRect = new RectF();
        dstRect.set(origRect);
        // After a 90° turn, the old height lies along x and the old width along y, so each ratio
        // divides a destination side by the perpendicular source side. For example, source 600 x
        // 900 and destination 540 x 360 give ratioX = 540/900 = 0.6 and ratioY = 360/600 = 0.6.
        float ratioX = dstRect.width() / srcHeight;
        float ratioY = dstRect.height() / srcWidth;
        ScaleAnimation rotatedScalePrevView = new ScaleAnimation(1, ratioX, 1, ratioY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotatedScalePrevView.setDuration(duration);
        RotateAnimation rotationAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        rotationAnimation.setDuration(duration);
        // Passing true makes both animations share the set's interpolator. Both pivot on the view
        // centre and run for the same duration, so the scale and the turn finish together.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(rotatedScalePrevView);
        animationSet.addAnimation(rotationAnimation);
        animationSet.setAnimationListener(getRotationAnimationListener(onAnimationFinishedListener));

        // The animation is started only from the image-load callbacks, not here.
        loadAnimationBitmap(note, animationSet, srcWidth, srcHeight, previewPagerAdapter);
    }

    public boolean isInRotationAnimation() {
        return inRotation;
    }

    public void resetCurrentPageZoom() {
        int item = notesViewPager.getCurrentItem();
        PhotoView photoView = getNoteViewForPage(item);
        if (photoView != null) {
            photoView.setScale(1);
        }
    }

    private Animation.AnimationListener getRotationAnimationListener(final OnAnimationRotationFinishedListener onAnimationFinishedListener) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A one-millisecond identity translation replaces the finished set on the overlay
                // image before the overlay container is hidden.
                Animation cleanAnim = new TranslateAnimation(0, 0,0,0);
                cleanAnim.setDuration(1);
                imgAnimation.startAnimation(cleanAnim);
                current.setVisibility(View.VISIBLE);
                flImgAnimationContainer.setVisibility(View.GONE);
                inRotation = false;

                if (onAnimationFinishedListener != null) {
                    onAnimationFinishedListener.onAnimationFinishedSuccessful();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        return listener;
    }

    private Callback getOnImageLoadedCallback(final Note note, final AnimationSet animationSetRot, final PreviewPagerAdapter adapter) {
        Callback callback = new Callback() {

            // Captured once when the callback is created, from the note's orientation at that
            // moment.
            final int fullOrientationDegrees = OrientationUtils.getDegrees(note.getOrientation());

            @Override
            public void onSuccess() {
                // Switches to the overlay container before reloading the page image, so the reload
                // into the hidden PhotoView is not seen.
                flImgAnimationContainer.setVisibility(View.VISIBLE);
                current.setVisibility(View.GONE);

                // The rotation starts only after this second load succeeds; if it fails, a blank
                // preview is used and the animation still starts.
                adapter.loadBitmap(getContext(), note.getIdentifier(), note.getTemplateId(), current, fullOrientationDegrees, new Callback() {
                    @Override
                    public void onSuccess() {
                        imgAnimation.startAnimation(animationSetRot);
                    }

                    @Override
                    public void onError(Exception e) {
                        setEmptyBitmap();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Even when the overlay image fails, the page is hidden and a blank preview is
                // set, so the animation and its end listener still run.
                current.setVisibility(View.GONE);
                flImgAnimationContainer.setVisibility(View.VISIBLE);
                setEmptyBitmap();
            }

            private void setEmptyBitmap() {
                // The blank preview is built at the note's own dp size, then rotated by the note's
                // orientation degrees with filtering so it matches a loaded page.
                Bitmap bitmap = RasterCacheUtils.getEmptyPreview(getContext(), note.getWidthDP(), note.getHeightDP());
                Matrix m = new Matrix();
                m.postRotate(fullOrientationDegrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                current.setImageBitmap(bitmap);
                imgAnimation.startAnimation(animationSetRot);
            }
        };
        return callback;
    }


    private void loadAnimationBitmap(Note note, AnimationSet animationSetRot, int srcWidth, int srcHeight, final PreviewPagerAdapter adapter) {
        // The overlay bitmap is requested for the orientation one step counter-clockwise from the
        // note's, at the source rectangle size.
        int nextOrientationCCW = OrientationUtils.getNextOrientationCCW(note.getOrientation());
        int orientationDegrees = OrientationUtils.getDegrees(nextOrientationCCW);
        Callback callback = getOnImageLoadedCallback(note, animationSetRot, adapter);
        ImageLoader.getInstance(getContext()).previewAnimationBitmap(imgAnimation, note.getIdentifier(), note.getTemplateId(), orientationDegrees, srcWidth,srcHeight, callback);
    }

}
