/*
 * A plain settings object that adds an image resource, a description and flags to
 * CommonAttributes. The fields have setters without checks, so every value is stored as given.
 * Unset fields keep Java's defaults: 0 for the image resource, null for the description and false
 * for each flag.
 */
package com.renreria.mate.util;

/**
 * CommonAttributes plus the image, description and progress a CustomDuplicateView shows. The top
 * padding starts as NaN, which keeps the view's own spacer height.
 */
public class CustomDuplicateViewAttributes extends CommonAttributes {

    private int imageRes;
    private String description;
    private boolean descriptionVisible;
    private boolean progressVisible;
    private boolean customizeForAboutScreen;

    public CustomDuplicateViewAttributes() {
        // NaN is stored through CommonAttributes' setter. It compares unequal to every float,
        // itself included, so a reader must test it with Float.isNaN rather than with ==.
        setTopPadding(Float.NaN);
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDescriptionVisible() {
        return descriptionVisible;
    }

    public void setDescriptionVisible(boolean descriptionVisible) {
        this.descriptionVisible = descriptionVisible;
    }

    public boolean isProgressVisible() {
        return progressVisible;
    }

    public void setProgressVisible(boolean progressVisible) {
        this.progressVisible = progressVisible;
    }

    public boolean isCustomizeForAboutScreen() {
        return customizeForAboutScreen;
    }

    public void setCustomizeForAboutScreen(boolean customizeForAboutScreen) {
        this.customizeForAboutScreen = customizeForAboutScreen;
    }
}
