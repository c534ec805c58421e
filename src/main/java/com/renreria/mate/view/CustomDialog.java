/*
 * Builds a titled dialog with up to two buttons from string resources. The Builder gathers texts,
 * listeners and flags and copies them into private fields of a new dialog; onCreate later reads
 * those fields to fill the inflated layout, hiding any button whose text is empty. Button
 * listeners are detached in onStop and reattached in onStart, and both show() and the static
 * showAlertDialog helpers refuse to display when the context resolves to a finishing Activity.
 */
package com.renreria.mate.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.renreria.mate.R;
import com.renreria.mate.listener.DialogDismissingOnClickListener;

public class CustomDialog extends Dialog {

    private String descriptionText;
    private String titleText;
    private String positiveButtonText;
    private String negativeButtonText;
    private View.OnClickListener positiveButtonClickListener;
    private View.OnClickListener negativeButtonClickListener;
    /**
     * Kept as fields so onStart and onStop can attach and detach listeners after onCreate.
     */
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Copied in by the Builder and applied in onCreate to both back-press cancelling and
     * touch-outside cancelling.
     */
    private boolean cancelable;
    /**
     * Stored only for callers to read back; nothing in this class acts on it.
     */
    private TypeOfDialog typeOfDialog;

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public TypeOfDialog getTypeOfDialog() {
        return typeOfDialog;
    }

    public void setTypeOfDialog(TypeOfDialog typeOfDialog) {
        this.typeOfDialog = typeOfDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate but before setContentView, since a window feature cannot
        // be requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.custom_dialog);

        this.positiveButton = findViewById(R.id.btn_yes);
        this.negativeButton = findViewById(R.id.btn_no);
        TextView titleLbl = findViewById(R.id.txt_dialog_title);
        TextView descriptionLbl = findViewById(R.id.txt_dialog_description);

        // Null or empty text hides the button with GONE so its space is dropped; a dialog from
        // showAlertDialog therefore has only the positive button.
        if (!TextUtils.isEmpty(this.positiveButtonText)) {
            this.positiveButton.setText(this.positiveButtonText);
            this.positiveButton.setOnClickListener(this.positiveButtonClickListener);
        } else {
            this.positiveButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.negativeButtonText)) {
            this.negativeButton.setText(this.negativeButtonText);
            this.negativeButton.setOnClickListener(this.negativeButtonClickListener);
        } else {
            this.negativeButton.setVisibility(View.GONE);
        }

        titleLbl.setText(this.titleText);
        descriptionLbl.setText(this.descriptionText);

        setCancelable(this.cancelable);
        setCanceledOnTouchOutside(this.cancelable);
    }

    @Override
    protected void onStart() {
        // onCreate runs once per dialog, so after onStop has cleared the listeners this is where
        // they come back when the dialog is shown again.
        super.onStart();
        if (!TextUtils.isEmpty(this.positiveButtonText)) {
            this.positiveButton.setOnClickListener(this.positiveButtonClickListener);
        }
        if (!TextUtils.isEmpty(this.negativeButtonText)) {
            this.negativeButton.setOnClickListener(this.negativeButtonClickListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared for both buttons regardless of visibility; onStart restores them only for
        // buttons that have text.
        this.positiveButton.setOnClickListener(null);
        this.negativeButton.setOnClickListener(null);
    }

    @Override
    public void show() {
        // Silently skips showing when the Activity behind the context is finishing.
        if (isContextValid(getContext())) {
            super.show();
        }
    }

    /**
     * If the Activity is finishing, the dialog can't be showed anymore.
     *
     * @param context The context of the display dialog
     * @return True if context is still valid, false otherwise.
     */
    static boolean isContextValid(Context context) {
        // Any context that does not wrap an Activity counts as valid.
        if (context == null) {
            return false;
        }

        // Walks the wrapper chain, e.g. a ContextThemeWrapper around an Activity is unwrapped once
        // and that Activity's isFinishing decides; a null base context ends the loop and counts as
        // valid.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing();
        }

        return true;
    }

    /**
     * Creates a simple alert dialog with an OK button.
     * @param context       Current context
     * @param titleResId    Alert title
     * @param descResId     Alert description
     */
    public static Dialog showAlertDialog(final Context context, @StringRes final int titleResId, @StringRes final int descResId) {
        // Uses the app's OK string resource as the only button.
        return showAlertDialog(context, titleResId, descResId, R.string.custom_dialog_button_ok);
    }

    /**
     * Creates a simple alert dialog with a button.
     * @param context       Current context
     * @param titleResId    Alert title
     * @param descResId     Alert description
     * @param buttonResId   Button title
     */
    public static Dialog showAlertDialog(final Context context, @StringRes final int titleResId, @StringRes final int descResId, @StringRes final int buttonResId) {
        // A null listener is still wrapped by the Builder, so the button keeps a listener.
        return showAlertDialog(context, titleResId, descResId, buttonResId, null);
    }

    /**
     * Creates a simple alert dialog with a button.
     * @param context       Current context
     * @param titleResId    Alert title
     * @param descResId     Alert description
     * @param buttonResId   Button title
     * @param listener      Called when the button is clicked
     */
    public static Dialog showAlertDialog(final Context context, @StringRes final int titleResId, @StringRes final int descResId, @StringRes final int buttonResId, final View.OnClickListener listener) {
        // On an invalid context nothing is built and null is returned, so callers cannot assume
        // they get a dialog.
        if(isContextValid(context)) {
            CustomDialog dialog = new Builder(context)
                    .setTitleText(titleResId)
                    .setDescriptionText(descResId)
                    .setPositiveButtonText(buttonResId)
                    .setPositiveButtonClickListener(listener)
                    .build();
            dialog.show();
            return dialog;
        }
        return null;
    }

    public static class Builder {
        /**
         * -1 marks no theme chosen; build then uses the plain Dialog constructor.
         */
        private int theme = -1;
        private String descriptionText;
        private String titleText;
        private String positiveButtonText;
        private String negativeButtonText;
        View.OnClickListener positiveButtonClickListener;
        View.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * Defaults to true, so dialogs close on back press and outside touches unless
         * setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private Context context;
        private DialogInterface.OnDismissListener onDismissListener;
        private TypeOfDialog type;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, DialogInterface.OnDismissListener onDismissListener){
            this.context = context;
            this.onDismissListener = onDismissListener;
        }

        public CustomDialog build() {
            CustomDialog dialog;
            // Any theme of 0 or more goes to the themed constructor; only a negative value, such
            // as the default -1, skips it.
            if (theme > -1) {
                dialog = new CustomDialog(context, theme);
            } else {
                dialog = new CustomDialog(context);
            }

            dialog.descriptionText = descriptionText;
            dialog.titleText = titleText;
            dialog.positiveButtonText = positiveButtonText;
            dialog.negativeButtonText = negativeButtonText;
            // Both listeners are wrapped with the dialog even when the caller gave null, so each
            // button that has text gets a non-null listener.
            dialog.positiveButtonClickListener = new DialogDismissingOnClickListener(dialog, positiveButtonClickListener);
            dialog.negativeButtonClickListener = new DialogDismissingOnClickListener(dialog, negativeButtonClickListener);
            dialog.setOnCancelListener(cancelListener);
            // Stored rather than applied here; onCreate applies it when the dialog is first
            // created.
            dialog.cancelable = cancelable;
            dialog.setOnDismissListener(onDismissListener);
            // A null type leaves the dialog's own value, which is also null.
            if (type != null) {
                dialog.setTypeOfDialog(type);
            }

            return dialog;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setTitleText(@StringRes int resId) {
            // Resolved immediately through the builder's context, so texts are fixed at build
            // time.
            this.titleText = context.getString(resId);
            return this;
        }

        public Builder setDescriptionText(@StringRes int resId, Object... formatArgs) {
            // The resource string is used as a String.format pattern in the default locale, e.g.
            // "Delete %d notes?" with 3 gives "Delete 3 notes?".
            this.descriptionText = String.format(context.getString(resId), formatArgs);
            return this;
        }

        public Builder setPositiveButtonText(@StringRes int resId) {
            this.positiveButtonText = context.getString(resId);
            return this;
        }

        public Builder setNegativeButtonText(@StringRes int resId) {
            // Passing -1 or any negative value leaves the negative text null, so onCreate hides
            // that button.
            if (resId > -1) {
                this.negativeButtonText = context.getString(resId);
            }
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButtonClickListener(View.OnClickListener onClickListener) {
            this.positiveButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButtonClickListener(View.OnClickListener onClickListener) {
            this.negativeButtonClickListener = onClickListener;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setTypeOfDialog(TypeOfDialog type) {
            this.type = type;
            return this;
        }
    }

    public enum TypeOfDialog{DELETE_NOTES, COMBINE_NOT_ALLOWED, GO_TO_SETTINGS, CANCEL_TERMS_AND_CONDITIONS, FORGET_DEVICE, SURVEY_REQUEST}
}
