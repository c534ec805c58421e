package com.renreria.mate.controller.library

/**
 * Per-type view limits for the RecyclerView pool.
 */
private const val RECYCLERVIEW_POOL_MAX_ADD_ITEMS = 2

private const val RECYCLERVIEW_POOL_MAX_HEADERS = 10

private const val RECYCLERVIEW_POOL_MAX_ITEMS_PHONE = 50

private const val RECYCLERVIEW_POOL_MAX_ITEMS_TABLET = 100
