package com.renreria.mate.util;

import android.content.Context;
import android.content.res.Resources;

import com.renreria.mate.R;

/**
 * Static factories for the Settings screens' view attributes. Every call returns a new instance.
 */
public class PreloadAttributes {

	/**
	 * Set the attributes for the view on Settings/About Screen.
	 * @param context Context for accessing string resources.
	 * @return CustomDuplicateViewAttributes object with the preset values for the view on Settings/About Screen.
	 */
	public static CustomDuplicateViewAttributes getSettingsAboutAttributes (Context context) {
		CustomDuplicateViewAttributes viewAttributesHolder = new CustomDuplicateViewAttributes();
		viewAttributesHolder.setImageRes(R.drawable.img_fte_step1);
		Resources resources = context.getResources();
		String appVersion = Utils.getAppVersion(context);
		// The title string is formatted with the app version as its argument.
		viewAttributesHolder.setTitle(resources.getString(R.string.settings_about_title,appVersion));
		viewAttributesHolder.setTxtTitleBottomPadding(resources.getDimensionPixelSize(R.dimen.txt_title_margin_bottom));

		String description;
		// One build variant shows the description alone. Every other variant appends a space and
		// the suffix string.
		if (Utils.isBravetecVariant()) {
			description = resources.getString(R.string.settings_about_description);
		} else {
			description = resources.getString(R.string.settings_about_description) +  " " + resources.getString(R.string.settings_about_description_suffix);
		}

		viewAttributesHolder.setDescription(description);
		viewAttributesHolder.setActionTxtNotVisible(true);
		viewAttributesHolder.setDescriptionVisible(true);
		viewAttributesHolder.setProgressVisible(false);
		viewAttributesHolder.setActionButtonVisible(false);
		// Only the About screen hides the action button and turns on its special layout. The other
		// factories leave both at the object's defaults.
		viewAttributesHolder.setCustomizeForAboutScreen(true);
		return viewAttributesHolder;
	}

	/**
	 * Set the attributes for the view on Settings/Accessories Screen.
	 * @param resources Resources for accessing string resources.
	 * @return CustomDuplicateViewAttributes object with the preset values for the view on Settings/Accessories Screen.
	 */
	public static CustomDuplicateViewAttributes getSettingsAccessoriesAttributes (Resources resources) {
		// Unlike the About screen, this sets a button label and keeps the action button setting at
		// its default.
		CustomDuplicateViewAttributes viewAttributesHolder = new CustomDuplicateViewAttributes();
		viewAttributesHolder.setImageRes(R.drawable.img_accessories);
		viewAttributesHolder.setTitle(resources.getString(R.string.settings_accessories_title));
		viewAttributesHolder.setTxtTitleBottomPadding(resources.getDimensionPixelSize(R.dimen.txt_title_margin_bottom));
		viewAttributesHolder.setDescription(resources.getString(R.string.settings_accessories_description));
		viewAttributesHolder.setButtonText(resources.getString(R.string.accessories_button_label));
		viewAttributesHolder.setActionTxtNotVisible(true);
		viewAttributesHolder.setDescriptionVisible(true);
		viewAttributesHolder.setProgressVisible(false);
		return viewAttributesHolder;
	}

	/**
	 * Set the attributes for the view on Settings/Other Apps Screen.
	 * @param resources Resources for accessing string resources.
	 * @return CustomDuplicateViewAttributes object with the preset values for the view on Settings/Other Apps Screen.
	 */
	public static CustomDuplicateViewAttributes getSettingsOtherAppsAttributes (Resources resources) {
		// Same settings as the Accessories screen, with its own image and strings.
		CustomDuplicateViewAttributes viewAttributesHolder = new CustomDuplicateViewAttributes();
		viewAttributesHolder.setImageRes(R.drawable.img_other_apps);
		viewAttributesHolder.setTitle(resources.getString(R.string.settings_other_apps_headline));
		viewAttributesHolder.setTxtTitleBottomPadding(resources.getDimensionPixelSize(R.dimen.txt_title_margin_bottom));
		viewAttributesHolder.setDescription(resources.getString(R.string.settings_other_apps_description));
		viewAttributesHolder.setButtonText(resources.getString(R.string.settings_other_apps_button_label));
		viewAttributesHolder.setActionTxtNotVisible(true);
		viewAttributesHolder.setDescriptionVisible(true);
		viewAttributesHolder.setProgressVisible(false);
		return viewAttributesHolder;
	}
}
