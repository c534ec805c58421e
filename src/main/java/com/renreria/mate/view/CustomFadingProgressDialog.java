/*
 * A full-screen, non-cancelable overlay dialog that shows a progress message. Its layout comes
 * from the theme's overlayLayout attribute when that resolves; the message is stored until
 * onCreate puts it into the text view, and back presses go first to an optional listener.
 */
package com.renreria.mate.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renreria.mate.R;
import com.renreria.mate.listener.OnBackPressedListener;

public class CustomFadingProgressDialog extends Dialog {

    private int layoutResId = R.layout.custom_fading_progress_dialog;
    private TextView progessTxt;
    private String progressText;
    private OnBackPressedListener onBackPressedListener;

    public CustomFadingProgressDialog(Context context, int theme) {
        this(context, theme, null);
    }

    public CustomFadingProgressDialog(Context context,
                                      int theme,
                                      OnBackPressedListener onBackPressedListener) {
        super(context, theme);
        initFromTheme();
        this.onBackPressedListener = onBackPressedListener;
    }

    public CustomFadingProgressDialog(Context context) {
        super(context);
        initFromTheme();
    }

    private void initFromTheme() {
        Resources.Theme theme = getContext().getTheme();
        TypedValue attributeValue = new TypedValue();
        // Resolved against the dialog's context theme, so a theme passed to the constructor can
        // supply a different layout.
        if (theme.resolveAttribute(R.attr.overlayLayout, attributeValue, true)) {
            layoutResId = attributeValue.resourceId;
        }
        setCancelable(false);
    }

    @Override
    public void show() {
        if (!CustomDialog.isContextValid(getContext())) {
            return;
        }

        super.show();

        // Applied after super.show(), once the window is showing, making it fill the whole screen
        // and allowing it to extend beyond the screen edges.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, as window features cannot be requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(layoutResId);

        progessTxt = findViewById(R.id.custom_fading_dialog_txt);
        // The text is read only here, so setProgressTxt reaches the view only when called before
        // the dialog is first created.
        if (progressText != null) {
            progessTxt.setText(progressText);
        }
    }

    @Override
    public void onBackPressed() {
        // A listener returning true consumes the press; otherwise the default handling runs, which
        // does not cancel while cancelable is false.
        if (onBackPressedListener == null || !onBackPressedListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setProgressTxt(String txt) {
        this.progressText = txt;
    }
}
