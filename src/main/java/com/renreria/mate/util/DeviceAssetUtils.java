/*
 * Maps an ink device type to its fixed asset value string, which can then become the value of an
 * application-issued smartpad asset keyed by the user's id.
 */
package com.renreria.mate.util;

import com.renreria.authentication.models.Asset;
import com.renreria.authentication.models.RenreriaUser;
import com.renreria.cdl.enums.InkDeviceType;

public final class DeviceAssetUtils {

    private static final String DISCOVERY_TYPE_VALUE = "smartpad.discovery";
    private static final String COLUMBIA_CONSUMER_TYPE_VALUE = "smartpad.columbia";
    private static final String COLUMBIA_CREATIVE_TYPE_VALUE = "smartpad.columbia_creative";
    private static final String VIPER_TYPE_VALUE = "smartpad.viper";
    private static final String MONT_BLANC_TYPE_VALUE = "bravetec.augmented.paper";
    private static final String MONT_BLANC_PLUS_TYPE_VALUE = "bravetec.augmented.paper.plus";

    /**
     * The private constructor prevents instances; callers use only the static members.
     */
    private DeviceAssetUtils(){}

    public static String matchForAsset(InkDeviceType inkDeviceType) {
        String deviceType;
        // Six enum cases map one to one onto the constants; for example, SKETCHPAD_PRO yields the
        // columbia creative value. A null type throws NullPointerException at the switch.
        switch (inkDeviceType) {
            case BAMBOO_SPARK:
                deviceType = DISCOVERY_TYPE_VALUE;
                break;
            case BAMBOO_SLATE:
                deviceType = COLUMBIA_CONSUMER_TYPE_VALUE;
                break;
            case SKETCHPAD_PRO:
                deviceType = COLUMBIA_CREATIVE_TYPE_VALUE;
                break;
            case INTUOS_PRO:
                deviceType = VIPER_TYPE_VALUE;
                break;
            case MB_AUGMENTED_PAPER:
                deviceType = MONT_BLANC_TYPE_VALUE;
                break;
            case MB_AUGMENTED_PAPER_PLUS:
                deviceType = MONT_BLANC_PLUS_TYPE_VALUE;
                break;
            // Any other enum constant throws here instead of yielding a null value.
            default:
                throw new IllegalArgumentException("Unknown Type: " + inkDeviceType);
        }
        return deviceType;
    }

    /**
     * A smartpad asset the application issues for the user, valued with a stored device type
     * string (one of the values above).
     */
    public static Asset createDeviceAsset(RenreriaUser user, String deviceType) {
        // The user's id becomes the asset uuid, so user must not be null. The deviceType is stored
        // as given, with no check that it is one of the mapped strings.
        return new Asset.Builder(Asset.Type.SMARTPAD)
                .setUuid(user.getId())
                .setIssuer(Asset.ISSUER_APPLICATION)
                .setAssetValue(deviceType)
                .build();
    }
}
