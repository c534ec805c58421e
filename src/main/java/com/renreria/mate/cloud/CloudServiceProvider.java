/*
 * Returns the process-wide ZushiCloudService singleton as the CloudService.
 */
package com.renreria.mate.cloud;

import android.content.Context;

public abstract class CloudServiceProvider {

    public synchronized static CloudService getCloudService(Context context) {
        return ZushiCloudService.getInstance(context);
    }

}
