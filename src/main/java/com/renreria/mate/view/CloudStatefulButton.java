/*
 * Shows a cloud icon with a badge image stacked on top that reflects a synchronisation state.
 * setState swaps in drawables read from XML attributes; SYNCHRONIZING starts the up animation,
 * whose end listener starts the down animation and vice versa, so the badge loops. Leaving that
 * state sets the two shared flags, and whichever animation ends next either shows the synchronized
 * badge, stops, or restores the cloud image. UNDEFINED also cancels a running animation at once
 * and hides the badge.
 */
package com.renreria.mate.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.renreria.mate.R;

public class CloudStatefulButton extends FrameLayout {

    public enum State {
        DISCONNECTED, SYNCHRONIZING, SYNCHRONIZED, UNDEFINED
    }

    /**
     * Added first, so the FrameLayout draws it beneath the badge view.
     */
    private TintableImageView cloudImageView;
    /**
     * Added after the cloud view, so it is drawn on top; both animations target it.
     */
    private TintableImageView cloudSyncStatusView;
    private AnimatorSet syncDownStatusAnimation;
    private AnimatorSet syncUpStatusAnimation;
    /**
     * Both flags are written at the end of setState, and for UNDEFINED also before cancelling. The
     * animation end listeners read them to decide whether to chain, stop or show the synchronized
     * badge.
     */
    private boolean cancelAnimation;
    private boolean animationCanceled;

    private Drawable defaultStateDrawable;
    private Drawable cloudStatefulDrawable;
    private Drawable disconnectedStateDrawable;
    private Drawable syncUpStateDrawable;
    private Drawable synchronizedStateDrawable;
    private Drawable syncDownStateDrawable;

    /**
     * The one constructor parses the drawable attributes, then builds both child views from the
     * same attrs.
     */
    public CloudStatefulButton(Context context, AttributeSet attrs)  {
        super(context, attrs);
        parseAttrs(attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        cloudImageView = new TintableImageView(getContext(), attrs);
        cloudImageView.setId(R.id.cloud_image_btn);
        cloudImageView.setTintColor(ContextCompat.getColorStateList(getContext(), R.color.cloud_button_stateful));
        addView(cloudImageView);

        cloudSyncStatusView = new TintableImageView(getContext(), attrs);
        cloudSyncStatusView.setId(R.id.cloud_sync_status_view);
        addView(cloudSyncStatusView);

        setupSyncStatusAnimation();
    }

    /**
     * Each set is inflated from an animator resource; the two end listeners hand control back and
     * forth, and the chain stops only through the flags written in setState.
     */
    private void setupSyncStatusAnimation() {
        syncUpStatusAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.sync_up_anim);
        syncUpStatusAnimation.setTarget(cloudSyncStatusView);
        syncUpStatusAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);

                // Reached when the state became UNDEFINED or DISCONNECTED during this pass; the
                // badge stays as setState drew it.
                if (animationCanceled) {
                    //do nothing
                } else if (!cancelAnimation) {
                    // Still SYNCHRONIZING: switch to the down image and continue the loop with the
                    // other animation.
                    cloudSyncStatusView.setImageDrawable(syncDownStateDrawable);
                    syncDownStatusAnimation.setTarget(cloudSyncStatusView);
                    syncDownStatusAnimation.start();
                } else {
                    // Only SYNCHRONIZED leaves cancelAnimation true with animationCanceled false,
                    // so this branch ends the loop on the cloud and synchronized badge with a
                    // vertical offset of 3 pixels.
                    cloudImageView.setImageDrawable(cloudStatefulDrawable);
                    cloudSyncStatusView.setTranslationY(3);
                    cloudSyncStatusView.setImageDrawable(synchronizedStateDrawable);
                    cloudSyncStatusView.setVisibility(View.VISIBLE);
                }
            }
        });

        syncDownStatusAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.sync_down_anim);
        syncDownStatusAnimation.setTarget(cloudSyncStatusView);
        syncDownStatusAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // Unlike the up listener, a stopped loop here restores the cloud image and offset
                // instead of doing nothing.
                if (animationCanceled) {
                    resetDrawables();
                } else if (!cancelAnimation) {
                    cloudSyncStatusView.setImageDrawable(syncUpStateDrawable);
                    syncDownStatusAnimation.setTarget(cloudSyncStatusView);
                    syncUpStatusAnimation.start();
                } else {
                    cloudImageView.setImageDrawable(cloudStatefulDrawable);
                    cloudSyncStatusView.setTranslationY(3);
                    cloudSyncStatusView.setImageDrawable(synchronizedStateDrawable);
                    cloudSyncStatusView.setVisibility(View.VISIBLE);
                }
            }

            // Animator.cancel() calls this and then onAnimationEnd, so under UNDEFINED the reset
            // runs twice before setState draws the default image.
            @Override
            public void onAnimationCancel(Animator animation) {
                resetDrawables();
            }

            private void resetDrawables() {
                cloudImageView.setImageDrawable(cloudStatefulDrawable);
                cloudSyncStatusView.setTranslationY(3);
            }
        });
    }

    /**
     * Only attributes present in the XML are visited through getIndex, so any drawable not given
     * stays null and clears whatever image it is later set on.
     */
    private void parseAttrs(AttributeSet attrs) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.CloudStatefulButton, 0, 0);

        int indexCount = typedArray.getIndexCount();
        try {
            for (int i = 0; i < indexCount; ++i) {
                int index = typedArray.getIndex(i);
                if (index == R.styleable.CloudStatefulButton_cloudStateDefault) {
                    defaultStateDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.CloudStatefulButton_cloudStatefulDrawable) {
                    cloudStatefulDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.CloudStatefulButton_disconnectedStateDrawable) {
                    disconnectedStateDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.CloudStatefulButton_syncUpStateDrawable) {
                    syncUpStateDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.CloudStatefulButton_synchronizedStateDrawable) {
                    synchronizedStateDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.CloudStatefulButton_syncDownStateDrawable) {
                    syncDownStateDrawable = typedArray.getDrawable(index);
                }
            }
            typedArray.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the new state immediately, then updates the flags the running animation reads when its
     * current pass ends; a null state throws NullPointerException at the switch.
     */
    public void setState(State state) {
        switch (state) {
            case UNDEFINED:
                // The flags already hold the UNDEFINED values while these cancel() calls fire
                // their listeners.
                animationCanceled = true;
                cancelAnimation = true;
                if (syncDownStatusAnimation != null && syncDownStatusAnimation.isRunning()) {
                    syncDownStatusAnimation.cancel();
                }
                if (syncUpStatusAnimation != null && syncUpStatusAnimation.isRunning()) {
                    syncUpStatusAnimation.cancel();
                }
                // Set after the cancel calls, so it replaces the cloud image their listeners just
                // restored.
                cloudImageView.setImageDrawable(defaultStateDrawable);
                cloudSyncStatusView.setVisibility(View.GONE);
                break;
            case DISCONNECTED:
                cloudImageView.setImageDrawable(cloudStatefulDrawable);
                cloudSyncStatusView.setImageDrawable(disconnectedStateDrawable);
                cloudSyncStatusView.setVisibility(View.VISIBLE);
                break;
            case SYNCHRONIZING:
                cloudImageView.setImageDrawable(cloudStatefulDrawable);
                cloudSyncStatusView.setImageDrawable(syncUpStateDrawable);
                cloudSyncStatusView.setVisibility(View.VISIBLE);
                // Starting here is the only entry into the up/down loop.
                if (syncUpStatusAnimation != null) syncUpStatusAnimation.start();
                break;
            case SYNCHRONIZED:
                cloudImageView.setImageDrawable(cloudStatefulDrawable);
                cloudSyncStatusView.setImageDrawable(synchronizedStateDrawable);
                cloudSyncStatusView.setVisibility(View.VISIBLE);
                break;
        }

        // Examples: SYNCHRONIZING gives false/false so the loop continues; SYNCHRONIZED gives
        // false/true so the next end shows the synchronized badge; DISCONNECTED gives true/true so
        // the loop stops.
        animationCanceled = state == State.UNDEFINED || state == State.DISCONNECTED;
        cancelAnimation = state != State.SYNCHRONIZING;
    }
}
