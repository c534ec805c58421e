/*
 * Header, scheme and retry-tag constants shared by the authentication network code.
 */
package com.renreria.authentication.retrofit

const val AUTHORIZATION = "Authorization"
const val BEARER = "Bearer"
const val TAG_RETRIED = "RETRIED"
