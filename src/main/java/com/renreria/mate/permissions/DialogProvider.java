/*
 * Creates a dialog from a DialogConfig and two button listeners, so Permissions can swap the
 * implementation through setDialogProvider.
 */
package com.renreria.mate.permissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public interface DialogProvider {

    Dialog createDialog(Context context, DialogConfig config,
                        DialogInterface.OnClickListener positiveButtonListener,
                        DialogInterface.OnClickListener negativeButtonListener);

}
