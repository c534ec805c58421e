/*
 * Builds the About page on a CustomDuplicateView. After inflation it adds the links layout to the
 * view's container and applies the preloaded about attributes with a top padding fraction taken
 * from resources. delegateClickHandling tags the three links and gives each of them the same
 * listener. It hides the third link unless isBravetecVariant() is true, and passes the listener to
 * the base view only when it is non-null.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.settings.R;
import com.renreria.mate.util.CustomDuplicateViewAttributes;
import com.renreria.mate.util.PreloadAttributes;
import com.renreria.mate.util.Utils;

public class SettingsAboutView extends CustomDuplicateView {

	/* *********************************************************** */
	/* Constructor and Initialization */
	/* *********************************************************** */

	public SettingsAboutView(Context context) {
		super(context);
	}

	public SettingsAboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsAboutView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());

		ViewGroup duplicateViewContainer = findViewById(R.id.custom_duplicate_view);
		ViewGroup subContainer = duplicateViewContainer.findViewById(R.id.custom_duplicate_view_sub_container);
		// When the layout has no sub container, the links go into the outer container instead.
		// attachToRoot true adds them there directly.
		layoutInflater.inflate(R.layout.settings_about_links, subContainer != null ? subContainer : duplicateViewContainer, true);

		setSettingsAboutAttributes();
	}

	/* *********************************************************** */
	/* Set view attributes */
	/* *********************************************************** */

	public void setSettingsAboutAttributes() {
		Resources res = getContext().getResources();
		CustomDuplicateViewAttributes attr = PreloadAttributes.getSettingsAboutAttributes(getContext());

		// With both base and pbase set to 1, getFraction returns the plain fraction, for example
		// 10% or 10%p both give 0.1.
		float fractionOfTopPadding = res.getFraction(R.fraction.settings_margin_from_top_percentage, 1, 1);
		attr.setTopPadding(fractionOfTopPadding);

		setCustomDuplicateViewAttributes(attr);
	}

    @Override
    public void delegateClickHandling(OnClickListener onClickListener) {
		View link1 = this.findViewById(R.id.settings_about_txt_link_1);
		// All three links share one listener, so the distinct tags are what tell the links apart
		// in a click.
		link1.setTag("settings_about_txt_link_1");
		link1.setOnClickListener(onClickListener);

		View link3 = this.findViewById(R.id.settings_about_txt_link_3);
		// Link 3 is hidden unless isBravetecVariant() is true, but it still gets its tag and
		// listener so the setup is the same either way.
		if(!Utils.isBravetecVariant()) {
			link3.setVisibility(View.GONE);
		}
		link3.setTag("settings_about_txt_link_3");
		link3.setOnClickListener(onClickListener);

		View link2 = this.findViewById(R.id.settings_about_txt_link_2);
		link2.setTag("settings_about_txt_link_2");
		link2.setOnClickListener(onClickListener);

		// The links receive the listener even when it is null, which clears any earlier one; only
		// the base class call is skipped for null.
		if (onClickListener != null) {
			super.delegateClickHandling(onClickListener);
		}
    }
}
