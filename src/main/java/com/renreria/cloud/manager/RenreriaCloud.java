package com.renreria.cloud.manager;

import android.content.Context;

import com.renreria.cloud.utils.CloudConfiguration;

/**
 * Renreria Cloud API.
 * Use {@link #getCloudManager(Context, CloudConfiguration)} to obtain the
 * {@link com.renreria.cloud.manager.CloudManager} instance. Usually only one instance should be in application.
 */
public class RenreriaCloud {

    private static final String DEFAULT_USER_NAME = "AndroidTestUser";
    private static volatile CloudManager instance;
    private static final Object locker = new Object();

    private RenreriaCloud() {
        //static class
    }

    /**
     * Provides current {@link CloudManager}.
     * Note, that by invoking this method for the first time the {@code context} and {@code cloudConfig}
     * will be used, the further calls ignores these parameters and provides created instance.
     *
     * @param context     the application context
     * @param cloudConfig the cloud configuration
     * @return the singleton instance of {@link CloudManager}
     */
    public static CloudManager getCloudManager(Context context, CloudConfiguration cloudConfig) {
        // Only the first call's context and configuration are used. Later calls return the same
        // instance and ignore their arguments.
        if (instance == null) {
            synchronized (locker) {
                // Checked again under the lock so that two racing first calls create only one
                // instance.
                if (instance == null) {
                    instance = new CloudManagerImpl(context, cloudConfig);
                }
            }
        }
        return instance;
    }
}
