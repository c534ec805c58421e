/*
 * Builds an AppCompat AlertDialog from a DialogConfig, passing its integer values to the builder
 * as resource ids. Title, message and positive button are set on every call. The theme and
 * negative button are added only when they differ from NO_ID. The cancelable flag is applied only
 * when it is not null.
 */
package com.renreria.mate.permissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AppCompatDialogProvider implements DialogProvider {

    @Override
    public Dialog createDialog(Context context, DialogConfig config,
                               DialogInterface.OnClickListener positiveButtonListener,
                               DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog.Builder dialogBuilder;
        // When no theme is set, the builder that takes only a context is used, so the context's
        // default dialog theme applies.
        if (config.getTheme() != DialogConfig.NO_ID) {
            dialogBuilder = new AlertDialog.Builder(context, config.getTheme());
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }

        AlertDialog.Builder builder = dialogBuilder.setTitle(config.getTitle())
                .setMessage(config.getMessage())
                .setPositiveButton(config.getPositiveButton(), positiveButtonListener);

        // With no negative id, the dialog shows only the positive button.
        if (config.getNegativeButton() != DialogConfig.NO_ID) {
            builder.setNegativeButton(config.getNegativeButton(), negativeButtonListener);
        }

        // Null means setCancelable was never called, so the builder's own default stays in place.
        if (config.isCancelable() != null) {
            builder.setCancelable(config.isCancelable());
        }


        return builder.create();
    }
}
