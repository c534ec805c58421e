package com.renreria.nimbus.core.utils

/**
 * How much of each request and response the Nimbus clients log.
 */
enum class HttpLogLevel { NONE, BASIC, HEADERS, BODY }
