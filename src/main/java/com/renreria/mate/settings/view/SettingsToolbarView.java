/*
 * Provides the settings toolbar, with a header text, an action image and a done button.
 * onFinishInflate caches the three views, and the setters change the header, the image, its tag
 * and the done button's visibility, all of which need inflation to have finished.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renreria.mate.controller.ClickDelegate;
import com.renreria.mate.settings.R;

public class SettingsToolbarView extends Toolbar implements ClickDelegate {

    private ImageView actionImage, actionDone;
    private TextView txtToolbarHeader;

    public SettingsToolbarView(Context context) {
        super(context);
    }

    public SettingsToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        actionImage = findViewById(R.id.settings_toolbar_action_image);
        txtToolbarHeader = findViewById(R.id.settings_toolbar_header);
        actionDone = findViewById(R.id.settings_toolbar_action_done);
    }

    public void setActionText(String text) {
        txtToolbarHeader.setText(text);
    }

    public void setActionImageTag(String tag) {
        actionImage.setTag(tag);
    }

    @Override
    public void delegateClickHandling(OnClickListener onClickListener) {
        actionImage.setOnClickListener(onClickListener);
        actionDone.setOnClickListener(onClickListener);
    }

    /**
     * image is a drawable resource id, resolved through this view's resources.
     */
    public void setActionImage(int image) {
        actionImage.setImageDrawable(getResources().getDrawable(image));
    }

    public void setDoneVisibility(int visibility) {
        actionDone.setVisibility(visibility);
    }

}
