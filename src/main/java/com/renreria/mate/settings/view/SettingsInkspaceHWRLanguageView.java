package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renreria.mate.view.search.HWRExportLanguageListView;

/**
 * The export language page of the settings: the language list inflated from
 * fragment_settings_hwr_language.
 */
public class SettingsInkspaceHWRLanguageView extends HWRExportLanguageListView {

    public SettingsInkspaceHWRLanguageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
