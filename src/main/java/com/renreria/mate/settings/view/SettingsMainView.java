/*
 * Builds the main settings menu. onFinishInflate caches nine item text views, and
 * delegateClickHandling gives each one a distinct string tag and the same click listener, so one
 * handler can branch on the tag to tell which item was tapped.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renreria.mate.settings.R;

public class SettingsMainView extends BaseLinearLayoutView {

    private TextView txtDiscovery, txtRenreriaCloud, txtTemplates, txtAbout, txtAccessories, txtOtherApps, txtTutorials, txtHelp, txtExport;

    public SettingsMainView(Context context) {
        super(context);
    }

    public SettingsMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The fields stay null until inflation completes, so delegateClickHandling must be called
        // only after this has run.
        super.onFinishInflate();
        txtDiscovery = findViewById(R.id.txt_settings_item_discovery);
        txtRenreriaCloud = findViewById(R.id.txt_settings_item_renreria_cloud);
        txtTemplates = findViewById(R.id.txt_settings_item_templates);
        txtAbout = findViewById(R.id.txt_settings_item_about);
        txtAccessories = findViewById(R.id.txt_settings_item_accessories);
        txtOtherApps = findViewById(R.id.txt_settings_item_other_apps);
        txtTutorials = findViewById(R.id.txt_settings_item_tutorials);
        txtHelp = findViewById(R.id.txt_settings_item_help);
        txtExport = findViewById(R.id.txt_settings_export_language);
    }

    @Override
    public void delegateClickHandling(OnClickListener clickListener) {
        txtDiscovery.setTag("settings_discovery");
        txtDiscovery.setOnClickListener(clickListener);

        txtRenreriaCloud.setTag("settings_renreria_cloud");
        txtRenreriaCloud.setOnClickListener(clickListener);

        txtTemplates.setTag("settings_templates");
        txtTemplates.setOnClickListener(clickListener);

        txtAbout.setTag("settings_about");
        txtAbout.setOnClickListener(clickListener);

        txtAccessories.setTag("settings_accessories");
        txtAccessories.setOnClickListener(clickListener);

        txtOtherApps.setTag("settings_other_apps");
        txtOtherApps.setOnClickListener(clickListener);

        txtTutorials.setTag("settings_tutorials");
        txtTutorials.setOnClickListener(clickListener);

        txtHelp.setTag("settings_help");
        txtHelp.setOnClickListener(clickListener);

        txtExport.setTag("settings_export_language");
        txtExport.setOnClickListener(clickListener);
    }

}
