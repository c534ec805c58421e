/*
 * Lists authentication failures as a closed set: singleton cases for login and session failures,
 * plus HttpError carrying a status code, so a when over these cases can be exhaustive.
 */
package com.renreria.nimbus.authentication.utils

sealed class AuthenticationError {

    // ##################################
    //               LOGIN
    // ##################################

    object EstablishingConnection : AuthenticationError()
    object GetAccessTokenFailed : AuthenticationError()
    object UserIdNotFound : AuthenticationError()

    // ##################################
    //              SESSION
    // ##################################

    object InvalidUserLoginData : AuthenticationError()
    object InvalidAccessToken : AuthenticationError()

    // ##################################
    //           ERROR CODE
    // ##################################

    data class HttpError(val code: Int) : AuthenticationError()
}
