/*
 * Lists the supported devices, each with a string resource for its name, a drawable for its
 * orientation icon and the InkDeviceType it corresponds to. The mapping is not one-to-one:
 * BAMBOO_FOLIO reuses BAMBOO_SLATE's type, so a search from an InkDeviceType back to this enum can
 * match two entries.
 */
package com.renreria.mate.preferences.inkdevice

import com.renreria.cdl.enums.InkDeviceType
import com.renreria.preferences.R

/**
 * Declaration order sets each entry's ordinal, so reordering entries changes those values.
 */
enum class RenreriaDeviceType(val deviceNameResId: Int, val deviceIconResId: Int, val cdlType: InkDeviceType) {
    // ACC
    BAMBOO_SPARK(R.string.device_name_bamboo_spark, R.drawable.ic_orientation_discovery_p, InkDeviceType.BAMBOO_SPARK),
    BAMBOO_SLATE(R.string.device_name_bamboo_slate, R.drawable.ic_orientation_slate_p, InkDeviceType.BAMBOO_SLATE),
    BAMBOO_FOLIO(R.string.device_name_bamboo_folio, R.drawable.ic_orientation_folio_p, InkDeviceType.BAMBOO_SLATE), // alias of Bamboo Slate

    // PRO
    INTUOS_PRO(R.string.device_name_intuos_pro, R.drawable.ic_orientation_viper_l, InkDeviceType.INTUOS_PRO),

    // MB
    MB_AUGMENTED_PAPER(R.string.device_name_mb_augmented_paper, R.drawable.ic_orientation_aug_paper_p, InkDeviceType.MB_AUGMENTED_PAPER),
    MB_AUGMENTED_PAPER_PLUS(R.string.device_name_mb_augmented_paper_plus, R.drawable.ic_orientation_aug_paper_plus_p, InkDeviceType.MB_AUGMENTED_PAPER_PLUS),
}
