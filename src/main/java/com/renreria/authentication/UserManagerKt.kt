@file:JvmName("UserManagerKt")

package com.renreria.authentication

private const val FORGOT_PASS_SUFFIX = "/auth"

/**
 * Computed on first use from UserManager's simple class name.
 */
private val TAG: String by lazy { UserManager::class.java.simpleName }
