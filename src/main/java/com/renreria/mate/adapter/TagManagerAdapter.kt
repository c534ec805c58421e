package com.renreria.mate.adapter

/**
 * Longest tag name allowed.
 */
private const val TAG_NAME_MAX_LENGTH = 16
