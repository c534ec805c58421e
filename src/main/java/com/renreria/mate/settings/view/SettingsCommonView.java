/*
 * One CustomDuplicateView serves two settings pages. The Type, ACCESSORIES or OTHER_APPS, decides
 * which preloaded attributes and which action button tag apply. setType stores the type and
 * applies attributes again. onFinishInflate also applies them, which has no effect while the type
 * is still null.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.renreria.mate.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;

public class SettingsCommonView extends CustomDuplicateView {

	private Type type;

	/* *********************************************************** */
	/* Constructor and Initialization */
	/* *********************************************************** */

	public SettingsCommonView(Context context) {
		super(context);
	}

	public SettingsCommonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsCommonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setAttributes();
	}


	public void setType(Type type) {
		this.type = type;
		// Applying here as well covers a setType call after inflation, when the pass in
		// onFinishInflate saw a null type.
		setAttributes();
	}

	private void setAttributes() {

		// A null type leaves the attributes untouched; the switch has no default case.
		if (this.type != null) {
			switch (this.type) {
				case ACCESSORIES:
					setAccessoriesAttributes();
					break;
				case OTHER_APPS:
					setOtherAppsAttributes();
					break;
			}
		}
	}

	public void setAccessoriesAttributes() {
		Resources res = getContext().getResources();
		CustomDuplicateViewAttributes attr = PreloadAttributes.getSettingsAccessoriesAttributes(res);

		// With both bases set to 1, getFraction returns the raw fraction, for example 10% becomes
		// a top padding value of 0.1.
		float fractionOfTopPadding = res.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1);
		attr.setTopPadding(fractionOfTopPadding);

		setCustomDuplicateViewAttributes(attr);
	}

	private void setOtherAppsAttributes() {
		Resources res = getContext().getResources();
		CustomDuplicateViewAttributes attr = PreloadAttributes.getSettingsOtherAppsAttributes(res);

		float fractionOfTopPadding = res.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1);
		attr.setTopPadding(fractionOfTopPadding);

		setCustomDuplicateViewAttributes(attr);
	}

    @Override
    public void delegateClickHandling(OnClickListener onClickListener) {
		// The action button tag depends on the type, so a shared listener can tell the two pages
		// apart. With a null type no tag is set, but a non-null listener is still delegated.
		if(this.type != null) {
			switch(this.type) {
				case ACCESSORIES:
					setButtonActionTag("settings_accessories_button_view_all");
					break;
				case OTHER_APPS:
					setButtonActionTag("settings_other_apps_button");
					break;
			}
		}
		if (onClickListener != null) {
			super.delegateClickHandling(onClickListener);
		}
    }

	public enum Type {
		ACCESSORIES, OTHER_APPS
	}
}
