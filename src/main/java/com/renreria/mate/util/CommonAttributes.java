/*
 * A mutable holder of display values: a title, button and action texts, two paddings and two
 * visibility flags. It is read and written through plain getters and setters with no checks, so
 * null text and any numbers pass straight through.
 */
package com.renreria.mate.util;

public class CommonAttributes {

    private String title;
    private String buttonText;
    private String actionText;
    /**
     * A float, while the title bottom padding is an int, so the two paddings use different value
     * types.
     */
    private float topPadding;
    /**
     * A negative flag that starts false, unlike actionButtonVisible, which starts true.
     */
    private boolean isActionTxtNotVisible;
    private int txtTitleBottomPadding;
    /**
     * The only field given a starting value; the others start as null, zero or false.
     */
    private boolean actionButtonVisible = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public float getTopPadding() {
        return topPadding;
    }

    public void setTopPadding(float n) {
        this.topPadding = n;
    }

    public boolean isActionTxtNotVisible() {
        return isActionTxtNotVisible;
    }

    public void setActionTxtNotVisible(boolean actionTxtNotVisible) {
        isActionTxtNotVisible = actionTxtNotVisible;
    }

    public int getTxtTitleBottomPadding() {
        return txtTitleBottomPadding;
    }

    public void setTxtTitleBottomPadding(int txtTitleBottomPadding) {
        this.txtTitleBottomPadding = txtTitleBottomPadding;
    }

    public boolean isActionButtonVisible() {
        return actionButtonVisible;
    }

    public void setActionButtonVisible(boolean actionButtonVisible) {
        this.actionButtonVisible = actionButtonVisible;
    }
}
