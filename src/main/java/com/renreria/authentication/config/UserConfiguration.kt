/*
 * Picks the main and legacy host authorities from the connection type once, at construction.
 */
package com.renreria.authentication.config

data class UserConfiguration(
    val connectionType: ConnectionType,
    val appStream: String
) {
    enum class ConnectionType { STAGING, PRODUCTION }

    /**
     * Any value other than PRODUCTION, which means STAGING, adds the stage- prefix. This property
     * lives in the class body, so equals and toString ignore it, and copy() recomputes it.
     */
    val baseUrl: String =
        if (connectionType == ConnectionType.PRODUCTION) URL_AUTHORITY_PRODUCTION else URL_AUTHORITY_STAGING

    /**
     * The accounts- prefix goes after any staging prefix, giving stage-accounts- for staging.
     */
    val legacyBaseUrl: String =
        if (connectionType == ConnectionType.PRODUCTION) LEGACY_URL_AUTHORITY_PRODUCTION else LEGACY_URL_AUTHORITY_STAGING

    companion object {
        private const val HTTPS = "https://"
        private const val STAGING_PREFIX = "stage-"
        private const val ACCOUNTS_PREFIX = "accounts-"
        private const val INKSPACE_BASE = "cloud.example"
        private const val URL_AUTHORITY_PRODUCTION = HTTPS + INKSPACE_BASE
        private const val URL_AUTHORITY_STAGING = HTTPS + STAGING_PREFIX + INKSPACE_BASE
        private const val LEGACY_URL_AUTHORITY_PRODUCTION = HTTPS + ACCOUNTS_PREFIX + INKSPACE_BASE
        private const val LEGACY_URL_AUTHORITY_STAGING = HTTPS + STAGING_PREFIX + ACCOUNTS_PREFIX + INKSPACE_BASE
    }
}
