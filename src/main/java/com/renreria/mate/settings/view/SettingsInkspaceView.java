/*
 * Presents the account and sync section of the settings screen as a linear layout. onFinishInflate
 * caches the text views it later wires up, and delegateClickHandling attaches one shared listener
 * to the tappable rows. The setters and getters push values into, or read values from, the sync
 * switch and the subtitle views. Click wiring and setSyncStatus rely on the cached fields, so they
 * must run after inflation has finished.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.mate.settings.R;
import com.renreria.mate.util.Utils;

public class SettingsInkspaceView extends BaseLinearLayoutView {

    private TextView txtExportLanguage, txtMyInkspace, txtManageMyInkspace, txtTutorials, txtSyncStatus, txtLogOut;

    public SettingsInkspaceView(Context context) {
        super(context);
    }

    public SettingsInkspaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsInkspaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsInkspaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtExportLanguage = findViewById(R.id.txt_export_language);
        txtMyInkspace = findViewById(R.id.txt_my_inkspace_header);
        txtManageMyInkspace = findViewById(R.id.txt_my_account_header);
        txtTutorials = findViewById(R.id.txt_settings_item_tutorials);
        txtSyncStatus = findViewById(R.id.txt_inkspace_sync_status_subtitle);
        txtLogOut = findViewById(R.id.txt_log_out_header);

        if (Utils.isBravetecVariant()) {
            findViewById(R.id.settings_tutorials_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void delegateClickHandling(OnClickListener clickListener) {
        txtExportLanguage.setTag("settings_export_language");
        txtMyInkspace.setTag("settings_my_inkspace");

        txtExportLanguage.setOnClickListener(clickListener);
        txtMyInkspace.setOnClickListener(clickListener);
        txtManageMyInkspace.setOnClickListener(clickListener);
        txtManageMyInkspace.setTag("manage_my_account");


        txtTutorials.setTag("settings_tutorials");
        txtTutorials.setOnClickListener(clickListener);

        txtLogOut.setTag("settings_log_out");
        txtLogOut.setOnClickListener(clickListener);

    }

    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat syncSwitch = findViewById(R.id.settings_item_enable_sync_switch);
        syncSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Looks the view up on every call, and an id with no matching view is ignored rather than
     * failing.
     */
    public void setCheckedState(int viewId, boolean checked) {
        SwitchCompat switchCompat = findViewById(viewId);
        if (switchCompat != null) {
            switchCompat.setChecked(checked);
        }
    }

    public void setSyncEnabled(boolean enabled){
        setCheckedState(R.id.settings_item_enable_sync_switch, enabled);
    }

    /**
     * Reports false both when the switch is off and when no view with that id exists.
     */
    private boolean getCheckedState(int viewId) {
        SwitchCompat switchCompat = findViewById(viewId);
        return switchCompat != null && switchCompat.isChecked();
    }

    public void setUsername(String username) {
        ((TextView) findViewById(R.id.txt_inkspace_username_subtitle)).setText(username);
    }

    public void setLastSynced(CharSequence lastSynced) {
        ((TextView) findViewById(R.id.txt_inkspace_last_synced_subtitle)).setText(lastSynced);
    }

    public boolean getSyncEnabled() {
        return getCheckedState(R.id.settings_item_enable_sync_switch);
    }

    public void setInkspacePlan(String inkspacePlan) {
        ((TextView) findViewById(R.id.txt_inkspace_plan_subtitle)).setText(inkspacePlan);
    }

    public void setUsedStorage(String usedStorage) {
        ((TextView) findViewById(R.id.txt_used_storage_subtitle)).setText(usedStorage);
    }

    /**
     * Unlike the other subtitle setters, this one uses the field cached in onFinishInflate, so it
     * fails if called before inflation.
     */
    public void setSyncStatus(String status) {
        txtSyncStatus.setText(status);
    }

}
