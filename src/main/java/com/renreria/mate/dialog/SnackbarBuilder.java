package com.renreria.mate.dialog;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.renreria.mate.R;
import com.renreria.mate.graphics.QuickActionDrawable;

/**
 * Builds a Snackbar on the given container with app styling; duration defaults to
 * Snackbar.LENGTH_LONG.
 */
public class SnackbarBuilder {

    private int duration;

    private String text;

    private ViewGroup container;

    private SnackbarListener snackbarListener;

    private SparseArray<View.OnClickListener> actionListeners;


    public SnackbarBuilder(ViewGroup container) {
        this.container = container;
        this.duration  = Snackbar.LENGTH_LONG;
    }


    /**
     * Sets an action listener with the specified text resource id and for an specific on click
     * listener
     *
     * @param actionTextRes the resource id of the text to be used for the action text
     * @param onClickListener the on click listener to execute on the action
     * @return this builder instance for chained calling
     */
    public SnackbarBuilder addActionListener(int actionTextRes, View.OnClickListener onClickListener) {
        if (actionListeners == null) {
            actionListeners = new SparseArray<View.OnClickListener>();
        }
        // Keyed by text resource id, so adding the same resource id again replaces the earlier
        // listener.
        actionListeners.put(actionTextRes, onClickListener);
        return this;
    }

    /**
     * Sets the text to be shown in the snackbar through its resource id
     *
     * @param textResId the text to show in the snackbar
     * @return this builder instance for chained calling
     */
    public SnackbarBuilder setTextResId(int textResId) {
        // The string is resolved now from the container's context, so a later setText call
        // overrides it and vice versa.
        this.text = container.getContext().getString(textResId);
        return this;
    }

    /**
     * Sets the text to be shown in the snackbar
     *
     * @param text the text to show in the snackbar
     * @return this builder instance for chained calling
     */
    public SnackbarBuilder setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Sets the duration of the snackbar
     *
     * @param duration the duration passed to {@link Snackbar#make}
     * @return this builder instance for chained calling
     */
    public SnackbarBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Sets the snackbar listener to create a callback on the controller views to react to its
     * events
     *
     * @param snackbarListener the listener to be set for the snackbar
     * @return this builder instance for chained calling
     */
    public SnackbarBuilder setSnackbarListener(SnackbarListener snackbarListener) {
        this.snackbarListener = snackbarListener;
        return this;
    }

    /**
     * Builds the {@link Snackbar}, decorated with the default attributes and configured through
     * the instance attributes defined in this class. It also applies the listeners
     *
     * @return the decorated snackbar with the listeners attached through the addSnackbarListener()
     * and addActionListeners() methods
     */
    public Snackbar build() {
        Snackbar snackbar = Snackbar.make(container, text, duration);
        decorateSnackbar(snackbar);
        if (actionListeners != null) {
            addActionListeners(snackbar);
        }
        if (snackbarListener != null) {
            addSnackbarListener(snackbar);
        }
        return snackbar;
    }


    /**
     * This method initializes the default snackbar attributes and decorations
     *
     * @param snackbar the snackbar for which to apply the default decorations
     */
    @SuppressWarnings("deprecation")
    private void decorateSnackbar(Snackbar snackbar) {
        View snackbarView = snackbar.getView();
        Context context = snackbarView.getContext();
        snackbar.setActionTextColor(context.getResources().getColorStateList(R.color.highlight_button_stateful));
        QuickActionDrawable drawable = new QuickActionDrawable(context);
        drawable.setIndicatorVisible(false);
        drawable.setTint(context.getResources().getColor(R.color.medium_dark_gray));

        snackbarView.setBackground(drawable);

        snackbarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
        // Margins are adjusted only when the snackbar view carries margin layout params; otherwise
        // its default placement stays.
        if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
            // The drawable's shadow inset is taken off each margin; for a 16 px margin and a 4 px
            // inset the layout margin is 12 px.
            int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.default_snackbar_margin_horizontal) - drawable.getShadowInset();
            int verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.default_snackbar_margin_vertical) - drawable.getShadowInset();
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
            marginLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            snackbarView.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * This method adds the internal on attach and detach state change listener for the snackbar in
     * order to trigger the desired listener callbacks
     *
     * @param snackbar the snackbar for which to intercept the callbacks
     */
    private void addSnackbarListener(final Snackbar snackbar) {
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Reads the builder's snackbarListener field at call time, so changing it after
                // build affects this snackbar too.
                snackbarListener.onShown(snackbar);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                snackbarListener.onHidden(snackbar);
                // Removing itself after the first detach means no further callbacks, even if the
                // view is attached again later.
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }


    /**
     * Adds the desired action listeners to the snackbar
     *
     * @param snackbar the snackbar on which to add the action listeners
     */
    private void addActionListeners(Snackbar snackbar) {
        // A Snackbar has a single action button, and each setAction replaces the previous one.
        // SparseArray iterates keys in ascending order, so with several entries the largest
        // resource id is the one shown.
        for (int i = 0; i < actionListeners.size(); i++) {
            int key = actionListeners.keyAt(i);
            snackbar.setAction(key, actionListeners.get(key));
        }
    }

    public interface SnackbarListener {
        /**
         * Trigger when the snackbar is shown in the display
         *
         * @param snackbar the snackbar on which the listener triggers
         */
        void onShown(Snackbar snackbar);

        /**
         * Trigger when the snackbar is hidden from the display
         *
         * @param snackbar the snackbar on which the listener triggers
         */
        void onHidden(Snackbar snackbar);

    }
}
