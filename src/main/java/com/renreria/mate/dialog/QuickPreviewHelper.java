/*
 * Shows a small preview dialog holding an image and a line of text, sized for portrait or
 * landscape and optionally placed next to an anchor view. The content view and the Dialog are
 * created once in the constructor and reused by every showQuickPreview call. That call loads the
 * image, sets the text, positions and sizes the window, attaches the builder's listeners and shows
 * the dialog if it is not already up. QuickPreviewBuilder collects those arguments through chained
 * setters.
 */
package com.renreria.mate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.library.ImageLoader;

public class QuickPreviewHelper {

    private Dialog dialog;
    private ImageView previewImg;
    private TextView previewText;
    private Context context;
    private View content;

    public QuickPreviewHelper(Context context,int layout){
        this.context = context;
        // Inflated without a parent and kept, so each show reuses the same image and text views.
        content = LayoutInflater.from(context).inflate(layout,null);
        previewImg = content.findViewById(R.id.img_quick_preview);
        previewText = content.findViewById(R.id.tv_quickprev_date);
        dialog = new Dialog(context, R.style.QuickPreviewStyle);
    }

    public void showQuickPreview(QuickPreviewBuilder builder){

        ImageLoader imageLoader = ImageLoader.getInstance(context);
        imageLoader.quickPreview(previewImg, builder.noteId, builder.templateId, builder.rotation);
        previewText.setText(builder.text);

        dialog.setContentView(content);

        // Rotation 0 or 180 means portrait; any other value, such as 90 or 270, uses the landscape
        // dimensions.
        boolean isPortrait = builder.rotation == 0 || builder.rotation == 180;

        // Without an anchor no position is set here.
        if (builder.anchor != null){
            locateQuickPreviewByView(dialog, builder.anchor, isPortrait);
        }

        int width, height;
        if(isPortrait){
            width = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_width);
            height = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_height);
        }else{
            width = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_width_landscape);
            height = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_height_landscape);
        }
        // Sizes the window to the same dimensions used when positioning it, so the bounds checks
        // match the real window.
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        dialog.setOnShowListener(builder.onShowListener);
        dialog.setOnDismissListener(builder.onDismissListener);
        // A dialog that is already showing is only updated, not shown again.
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public void dismiss(){
        dialog.dismiss();
    }
    /**
     * Calculates the position of the QuickPreview based on where the touch took place
     *
     */
    private void locateQuickPreviewByView(Dialog dialog, View view, boolean portrait) {

        // The gravity and offsets below are written into the window's own attributes object and
        // take effect with the later setLayout call.
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Used as a margin from the screen edges and, below, as a downward offset.
        int space = content.getResources().getDimensionPixelSize(R.dimen.custom_select_spark_dialog_space_between_items);
        int[] locationOnScreen = new int[2];
        view.getLocationOnScreen(locationOnScreen);
        int viewCenterX = locationOnScreen[0] + (view.getWidth() / 2);
        int viewCenterY = locationOnScreen[1] + (view.getHeight() / 2);
        int width,height;
        if (portrait) {
            width = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_width);
            height = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_height);
        } else {
            width = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_width_landscape);
            height = context.getResources().getDimensionPixelSize(R.dimen.quick_preview_height_landscape);
        }

        int halfWidth = width / 2;
        int halfHeight = height / 2;

        int displayWidth = Utils.getScreenAttributes(context, Utils.DisplayAttr.WIDTH);
        int displayHeight = Utils.getScreenAttributes(context, Utils.DisplayAttr.HEIGHT);

        // With TOP|LEFT gravity, x and y are offsets of the window's top-left corner from the
        // top-left of the screen.
        windowParams.gravity = (Gravity.TOP | Gravity.LEFT);

        /**STARTING ALWAYS FROM TOP LEFT*/
        //OUT OF LEFT BOUNDS
        if (viewCenterX - halfWidth < 0) {
            // Example with display width 1080, window width 600 and space 16: a center of 200
            // gives a left edge of -100, so x becomes 16.
            windowParams.x = space;
        } else {
            int resultX = (viewCenterX - halfWidth) + width;
            //OUT OF RIGHT BOUNDS
            if (resultX >= displayWidth) {
                // Shifts left by the overflow plus space: a center of 900 gives left 600 and right
                // 1200, so x = 600 - 120 - 16 = 464 and the right edge lands at 1064.
                windowParams.x = (viewCenterX - halfWidth) - (resultX - displayWidth) - space;
            } else {
                windowParams.x = (viewCenterX - halfWidth);
            }
        }

        //OUT OF TOP BOUNDS
        if (viewCenterY - halfHeight < 0) {
            windowParams.y = space;
        } else {
            int resultY = (viewCenterY - halfHeight) + height;
            //OUT OF BOTTOM BOUNDS
            if (resultY >= displayHeight) {
                // With display height 1920, window height 800 and space 16, a center of 1700 gives
                // y = 1300 - 180 - 16 = 1104.
                windowParams.y = (viewCenterY - halfHeight) - (resultY - displayHeight) - space;
            } else {
                // Unlike x, the fitting case moves the window down by space; a center of 900 gives
                // y = 500 + 16 = 516.
                windowParams.y = (viewCenterY - halfHeight) + space;
            }
        }
    }

    /**
     * Fields default to null or 0, so an unset rotation counts as portrait and an unset anchor
     * skips positioning.
     */
    public static class QuickPreviewBuilder{

        DialogInterface.OnShowListener onShowListener;
        DialogInterface.OnDismissListener onDismissListener;
        View anchor;
        String text;
        Bitmap bitmap;
        int rotation;
        String noteId;
        String templateId;

        public QuickPreviewBuilder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }
        public QuickPreviewBuilder setText(String text) {
            this.text = text;
            return this;
        }
        public QuickPreviewBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }
        public QuickPreviewBuilder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public QuickPreviewBuilder setNoteId(String noteId) {
            this.noteId = noteId;
            return this;
        }

        public QuickPreviewBuilder setTemplateId(String templateId) {
            this.templateId = templateId;
            return this;
        }

        public QuickPreviewBuilder setOnShowListener(DialogInterface.OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            return this;
        }

        public QuickPreviewBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }
    }
}
