/*
 * Maps a DeviceType to a SmartPad client, building each one from the same Android Context and
 * device id bytes. createClient dispatches to the per-type static builders, which are also public
 * for callers that already know the type.
 */
package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.enums.DeviceType;

public class SmartPadClientFactory {


    public static SmartPadClient createClient(Context context, DeviceType deviceType, byte[] deviceId) {
        // Types are compared with ==, so a null deviceType matches no branch and falls through to
        // the discovery client, as does any type not listed.
        if (deviceType == DeviceType.BARBERA) {
            return createBarberaClient(context, deviceId);
        } else if (deviceType == DeviceType.VIPER) {
            return createViperClient(context, deviceId);
        } else if (deviceType == DeviceType.COLUMBIA_CONSUMER) {
            return createColumbiaConsumerClient(context, deviceId);
        } else if (deviceType == DeviceType.COLUMBIA_CREATIVE) {
            return createColumbiaCreativeClient(context, deviceId);
        } else if (deviceType == DeviceType.MONT_BLANC_COLUMBIA) {
            return createColumbiaCreativeClient(context, deviceId);
        } else {
            return createDiscoveryClient(context, deviceId);
        }
    }

    public static DiscoveryClient createDiscoveryClient(Context context, byte[] deviceId) {
        return new DiscoveryClient(context, deviceId);
    }

    public static ColumbiaConsumerClient createColumbiaConsumerClient(Context context, byte[] deviceId) {
        return new ColumbiaConsumerClient(context, deviceId);
    }

    public static ColumbiaCreativeClient createColumbiaCreativeClient(Context context, byte[] deviceId) {
        return new ColumbiaCreativeClient(context, deviceId);
    }

    public static ViperClient createViperClient(Context context, byte[] deviceId) {
        return new ViperClient(context, deviceId);
    }

    public static BarberaClient createBarberaClient(Context context, byte[] deviceId) {
        return new BarberaClient(context, deviceId);
    }
}
