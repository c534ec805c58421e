/*
 * Runs one runtime permission through four steps: a check, an optional rationale dialog, the
 * system request and, after a denial, a dialog that opens the app's system settings page. The
 * static location and storage factories pick the permission and its dialog messages. startAction
 * either runs the granted callback at once or hands this object to the PermissionHandler.
 * requestPermissionWithExplanation shows the rationale when Android asks for one and otherwise
 * requests directly. The host forwards the system result to onRequestPermissionsResult. The
 * showExplanation, showSettingsDialog and showGoToSettings flags live on the instance and carry
 * over between these calls.
 */
package com.renreria.mate.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class Permissions {

    /**
     * Code to request permission by ActivityCompat.requestPermissions.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 100;

    private PermissionHandler permissionHandler;
    /**
     * Defaults to REQUEST_CODE_PERMISSIONS; onRequestPermissionsResult ignores results that carry
     * any other code.
     */
    private int requestCode;
    private String permission;
    /**
     * True while the fragment rationale dialog is pending; its OK button clears it when the
     * request is issued.
     */
    private boolean showExplanation;
    /**
     * True from when the settings dialog is shown until its cancel button is pressed; choosing
     * settings leaves it true.
     */
    private boolean showSettingsDialog;
    private DialogConfig settings;
    private DialogConfig explanation;
    /**
     * Starts true. It is cleared when a rationale dialog is shown or by disableGoToSettingsDialog,
     * and after that a denial no longer opens the settings dialog.
     */
    private boolean showGoToSettings;

    private DialogProvider dialogProvider;

    /**
     * May stay null, and then a grant triggers nothing.
     */
    private PermissionGrantedListener permissionGrantedListenerCallback;

    public static Permissions location(PermissionHandler permissionHandler, PermissionGrantedListener callback) {
        Permissions location = location(permissionHandler);
        location.setPermissionGrantedListenerCallback(callback);
        return location;
    }

    /**
     * Requests fine location with location-specific rationale and settings messages; the titles
     * and buttons come from the constructor.
     */
    public static Permissions location(PermissionHandler permissionHandler) {
        Permissions location = new Permissions(Manifest.permission.ACCESS_FINE_LOCATION, permissionHandler);
        location.explanation.setMessage(R.string.location_required_no_play_services);
        location.settings.setMessage(R.string.permission_settings_message_location);
        return location;
    }

    public static Permissions storage(PermissionHandler permissionHandler, PermissionGrantedListener callback) {
        Permissions storage = storage(permissionHandler);
        storage.setPermissionGrantedListenerCallback(callback);
        return storage;
    }

    public static Permissions storage(PermissionHandler permissionHandler) {
        Permissions storage = new Permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionHandler);
        storage.explanation.setMessage(R.string.permission_explanation_message_storage);
        storage.settings.setMessage(R.string.permission_settings_message_storage);
        return storage;
    }

    /**
     * Private, so instances come only from the factories. The explanation config has no negative
     * id, so that dialog has a single button, and the button issues the request.
     */
    private Permissions(String permission, PermissionHandler permissionHandler) {
        this.requestCode = REQUEST_CODE_PERMISSIONS;
        this.showExplanation = false;
        this.showSettingsDialog = false;
        this.permissionHandler = permissionHandler;
        this.permission = permission;
        this.settings = new DialogConfig()
                .setTitle(R.string.permission_title)
                .setPositiveButton(R.string.permission_settings)
                .setNegativeButton(R.string.permission_cancel);
        this.explanation = new DialogConfig()
                .setTitle(R.string.permission_title)
                .setPositiveButton(R.string.permission_ok);
        this.dialogProvider = new AppCompatDialogProvider();
        this.showGoToSettings = true;
    }

    /**
     * Asks for storage and fine location in one system prompt, without this class's dialogs, flags
     * or callback.
     */
    public static void requestAllPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                requestCode);
    }

    public void disableGoToSettingsDialog() {
        this.showGoToSettings = false;
    }

    /**
     * If ContextCompat already reports the permission granted, the callback runs immediately;
     * otherwise the handler decides how to ask.
     */
    public void startAction(Context context) {
        if (hasPermission(context)) {
            permissionGranted();
        } else {
            permissionHandler.requestPermission(this);
        }
    }

    /**
     * When Android wants a rationale, the dialog's OK button issues the request. Showing the
     * dialog also clears showGoToSettings, so a later denial will not open the settings dialog.
     */
    public void requestPermissionWithExplanation(final Activity activity) {
        if (showExplanation(activity)) {
            DialogInterface.OnClickListener listener = (dialog, which) -> requestPermission(activity, requestCode);
            dialogProvider.createDialog(activity, explanation, listener, null).show();
            this.showGoToSettings = false;
        } else {
            requestPermission(activity, requestCode);
        }
    }

    /**
     * When no rationale is needed, it requests directly with hadExplanation false, so
     * showExplanation keeps its current value.
     */
    public void requestPermissionWithExplanation(final Fragment fragment) {
        if (showExplanation(fragment)) {
            showExplanationDialog(fragment);
        } else {
            requestPermission(fragment, requestCode, false);
        }
    }

    /**
     * Shows the rationale without checking shouldShowRequestPermissionRationale. showExplanation
     * stays true until the OK button calls requestPermission.
     */
    public void showExplanationDialog(final Fragment fragment) {
        DialogInterface.OnClickListener listener = (dialog, which) -> requestPermission(fragment, requestCode, true);
        dialogProvider.createDialog(fragment.requireContext(), explanation, listener, null).show();
        this.showGoToSettings = false;
        this.showExplanation = true;
    }

    public boolean getShouldShowExplanation() {
        return showExplanation;
    }

    public boolean getShowSettingsDialog() {
        return showSettingsDialog;
    }

    /**
     * Reads only the first grant result, which matches the single permission this object requests;
     * an empty array counts as a denial. A denial opens the settings dialog only when Android no
     * longer offers a rationale and showGoToSettings is still true.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted();
        } else if(!showExplanation(activity) && showGoToSettings) {
            showGoToSettingsDialog(activity);
        }
    }

    /**
     * Sets showSettingsDialog before showing the dialog. The settings button opens the app details
     * screen for this package, and the cancel button clears the flag.
     */
    public void showGoToSettingsDialog(final Activity activity) {
        this.showSettingsDialog = true;
        DialogInterface.OnClickListener gotToSettings = (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        };

        DialogInterface.OnClickListener cancel = (dialog, which) -> showSettingsDialog = false;
        dialogProvider.createDialog(activity, settings, gotToSettings, cancel).show();
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Must match the code the host later passes to onRequestPermissionsResult, or that result is
     * dropped.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Returns the field itself, so changes made by callers affect the settings dialog shown later.
     */
    public DialogConfig getSettings() {
        return settings;
    }

    private void setPermissionGrantedListenerCallback(PermissionGrantedListener permissionGrantedListenerCallback) {
        this.permissionGrantedListenerCallback = permissionGrantedListenerCallback;
    }

    /**
     * Every dialog created after this call goes through the new provider instead of the default
     * AppCompatDialogProvider.
     */
    public void setDialogProvider(DialogProvider dialogProvider) {
        this.dialogProvider = dialogProvider;
    }

    private boolean hasPermission(Context context) {
        return getPermissionState(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A static check that needs no instance and always tests fine location.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        return getPermissionState(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean showExplanation(Activity activity) {
        return showExplanation(activity, permission);
    }

    private boolean showExplanation(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    private void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * hadExplanation is true only when the rationale dialog's button makes this call, which ends
     * the pending-rationale state.
     */
    private void requestPermission(Fragment fragment, int requestCode, boolean hadExplanation) {
        if (hadExplanation) {
            this.showExplanation = false;
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    private void permissionGranted() {
        if (permissionGrantedListenerCallback != null) {
            permissionGrantedListenerCallback.onGranted();
        }
    }

    //region static
    private static boolean showExplanation(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private static int getPermissionState(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
    //endregion
}
