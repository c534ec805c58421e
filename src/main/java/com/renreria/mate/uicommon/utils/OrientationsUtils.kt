/*
 * Maps a device's base icon drawable to its variant for one of four screen rotations. Each method
 * recognises the same five base ids and sends any other id to the aug_paper_plus drawable for that
 * rotation. Callers pass the base id and pick the method that matches the current rotation. The
 * methods are JvmStatic so Java code can call them without the companion.
 */
package com.renreria.mate.uicommon.utils

import androidx.annotation.DrawableRes
import com.renreria.mate.uicommon.R

class OrientationsUtils {
    companion object {
        @JvmStatic
        @DrawableRes
        fun getPortraitIconResId(@DrawableRes deviceIconResId: Int): Int {
            // Four of the known base ids come back unchanged here; only the viper key is
            // translated to another drawable.
            return when (deviceIconResId) {
                R.drawable.ic_orientation_discovery_p -> R.drawable.ic_orientation_discovery_p
                R.drawable.ic_orientation_slate_p -> R.drawable.ic_orientation_slate_p
                R.drawable.ic_orientation_folio_p -> R.drawable.ic_orientation_folio_p
                // The viper key is itself a landscape-named drawable, so each method maps it
                // differently: viper_r_p here, viper_p for reverse portrait, viper_r_l for
                // landscape, and viper_l itself for reverse landscape.
                R.drawable.ic_orientation_viper_l -> R.drawable.ic_orientation_viper_r_p
                R.drawable.ic_orientation_aug_paper_p -> R.drawable.ic_orientation_aug_paper_p
                else -> R.drawable.ic_orientation_aug_paper_plus_p
            }
        }

        @JvmStatic
        @DrawableRes
        fun getReversePortraitIconResId(@DrawableRes deviceIconResId: Int): Int {
            // Uses the same keys as portrait but returns each device's reversed portrait drawable.
            return when (deviceIconResId) {
                R.drawable.ic_orientation_discovery_p -> R.drawable.ic_orientation_discovery_r_p
                R.drawable.ic_orientation_slate_p -> R.drawable.ic_orientation_slate_r_p
                R.drawable.ic_orientation_folio_p -> R.drawable.ic_orientation_folio_r_p
                R.drawable.ic_orientation_viper_l -> R.drawable.ic_orientation_viper_p
                R.drawable.ic_orientation_aug_paper_p -> R.drawable.ic_orientation_aug_paper_r_p
                else -> R.drawable.ic_orientation_aug_paper_plus_r_p
            }
        }

        @JvmStatic
        @DrawableRes
        fun getLandscapeIconResId(@DrawableRes deviceIconResId: Int): Int {
            // Uses the same keys again and returns each device's landscape drawable.
            return when (deviceIconResId) {
                R.drawable.ic_orientation_discovery_p -> R.drawable.ic_orientation_discovery_l
                R.drawable.ic_orientation_slate_p -> R.drawable.ic_orientation_slate_l
                R.drawable.ic_orientation_folio_p -> R.drawable.ic_orientation_folio_l
                R.drawable.ic_orientation_viper_l -> R.drawable.ic_orientation_viper_r_l
                R.drawable.ic_orientation_aug_paper_p -> R.drawable.ic_orientation_aug_paper_l
                else -> R.drawable.ic_orientation_aug_paper_plus_l
            }
        }

        @JvmStatic
        @DrawableRes
        fun getReverseLandscapeIconResId(@DrawableRes deviceIconResId: Int): Int {
            // Returns the reversed landscape drawables; for viper this is the key itself.
            return when (deviceIconResId) {
                R.drawable.ic_orientation_discovery_p -> R.drawable.ic_orientation_discovery_r_l
                R.drawable.ic_orientation_slate_p -> R.drawable.ic_orientation_slate_r_l
                R.drawable.ic_orientation_folio_p -> R.drawable.ic_orientation_folio_r_l
                R.drawable.ic_orientation_viper_l -> R.drawable.ic_orientation_viper_l
                R.drawable.ic_orientation_aug_paper_p -> R.drawable.ic_orientation_aug_paper_r_l
                else -> R.drawable.ic_orientation_aug_paper_plus_r_l
            }
        }
    }
}
