/*
 * Sets up the live mode screen. After inflation it finds the ink view, adds the live-mode toolbar
 * layout into the transparent toolbar, picks up the color button and creates an edit-mode color
 * palette dialog manager. Callers hand it a touch listener for the ink view and a dismiss listener
 * for the palette dialog. They also report each newly chosen color, so the button background and
 * icon tint follow it. These methods rely on onFinishInflate having run first.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renreria.mate.R;
import com.renreria.mate.colors.ColorPaletteDialogManager;
import com.renreria.mate.listener.ToolsAndColorsDialogDismissListener;

public class LiveModeView extends ToolbarView {

    private static final boolean DEBUG = false;

    private static final String TAG = "LiveModeView";
    private InkView inkView;
    public ColorPaletteDialogManager colorPaletteDialogManager;
    private TintableImageView colorButton;

    public LiveModeView(Context context) {
        super(context);
    }

    public LiveModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        inkView = findViewById(R.id.live_mode_ink_view);
        Toolbar transparentToolBar = findViewById(R.id.toolbar_transparent);
        // Attaching the live-mode toolbar layout before the color button lookup lets findViewById
        // reach a button declared in that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_layout_live_mode, transparentToolBar, true);

        colorButton = findViewById(R.id.edit_note_btn_color);
        // Created here, so a call to setColorDialogDismissListener before inflation finishes would
        // hit a null manager.
        colorPaletteDialogManager = new ColorPaletteDialogManager(getContext(), ColorPaletteDialogManager.PaletteDialogType.TYPE_EDIT_MODE);
    }

    public TintableImageView getColorButton() {
        return colorButton;
    }

    public void setColorDialogDismissListener(ToolsAndColorsDialogDismissListener dismissListener){
        colorPaletteDialogManager.setColorDialogDismissListener(dismissListener);
    }

    public void delegateTouchHandling(View.OnTouchListener touchListener) {
        // The listener replaces any touch listener already on the ink view, so touches on it go to
        // the caller.
        getInkView().setOnTouchListener(touchListener);
    }

    public InkView getInkView() {
        return inkView;
    }

    public void updateToolbarButtons(int selectedColor) {
        // The background must be a GradientDrawable for the cast and fill change. Marking the
        // button selected first means updateColorButton always takes its selected branch from
        // here.
        GradientDrawable drawable = (GradientDrawable) colorButton.getBackground();
        colorButton.setSelected(true);
        drawable.setColor(selectedColor);
        updateColorButton(colorButton.isSelected(), selectedColor);
        // The drawables are rebuilt to take into account the new color
        // but the drawable state is not updated. If we don't force that update,
        // the drawable state will be overridden and so the selected state lost.
        colorButton.refreshDrawableState();
    }

    private void updateColorButton(boolean isSelected, int newColor) {
        final Context ctx = getContext();
        if (!isSelected) {
            colorButton.setTintColor(ContextCompat.getColorStateList(ctx, R.color.palette_button_not_selected));
        } else {
            onSelectedColorChanged(newColor);
        }
    }

    private void onSelectedColorChanged(int newSelectedColor) {
        final Context ctx = getContext();
        final int yellowColor = ContextCompat.getColor(ctx, R.color.color_palette_yellow);
        final int lightGrayColor = ContextCompat.getColor(ctx, R.color.color_palette_light_gray);

        // Exact match against the palette's yellow and light gray, which get a black icon; any
        // other color, even a close shade, gets white.
        if (newSelectedColor == yellowColor || newSelectedColor == lightGrayColor) {
            colorButton.setTintColor(ColorStateList.valueOf(Color.BLACK));
        } else {
            colorButton.setTintColor(ColorStateList.valueOf(Color.WHITE));
        }
    }
}
