/*
 * Builds one CloudStorage on the first call and returns that same instance afterwards, ignoring
 * the context and configuration passed to later calls.
 */
package com.renreria.cloud.core;

import android.content.Context;

import com.renreria.cloud.utils.CloudConfiguration;

/**
 * This class ensures exist singleton instance.
 */
public class CloudSingletons {
    private static CloudStorage cloudStorageInstance;

    public static CloudStorage getCloudStorageInstance(Context context, CloudConfiguration configuration) {
        if (cloudStorageInstance == null) {
            cloudStorageInstance = new CloudStorage(context, configuration);
        }

        return cloudStorageInstance;
    }

    /**
     * The private constructor keeps callers from creating instances, so access goes through the
     * static method.
     */
    private CloudSingletons() {
    }
}
