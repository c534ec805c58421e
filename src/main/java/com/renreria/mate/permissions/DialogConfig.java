/*
 * Holds the string resource ids, theme id and cancel flag for one dialog, which a DialogProvider
 * reads later. Each setter returns this so calls can be chained, as Permissions does when it
 * builds its two dialogs.
 */
package com.renreria.mate.permissions;

public class DialogConfig {

    /**
     * Marks an id as unset; providers compare against it to skip optional parts of the dialog.
     */
    public static final int NO_ID = -1;
    private int title;
    private int message;
    private int positiveButton;
    private int negativeButton;
    /**
     * Boxed so that null can mean "not set", where the int fields use NO_ID instead.
     */
    private Boolean cancelable;
    private int theme;

    /**
     * Every id starts as NO_ID, and cancelable starts as null.
     */
    public DialogConfig() {
        title = NO_ID;
        message = NO_ID;
        positiveButton = NO_ID;
        negativeButton = NO_ID;
        theme = NO_ID;
    }

    public int getTitle() {
        return title;
    }

    public DialogConfig setTitle(int title) {
        this.title = title;
        return this;
    }

    public int getMessage() {
        return message;
    }

    public DialogConfig setMessage(int message) {
        this.message = message;
        return this;
    }

    public int getPositiveButton() {
        return positiveButton;
    }

    public DialogConfig setPositiveButton(int positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public int getNegativeButton() {
        return negativeButton;
    }

    public DialogConfig setNegativeButton(int negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }

    public Boolean isCancelable() {
        return cancelable;
    }

    public DialogConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public int getTheme() {
        return theme;
    }

    public DialogConfig setTheme(int theme) {
        this.theme = theme;
        return this;
    }
}
