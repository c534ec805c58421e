/*
 * Closed set of screens the launcher can route to after the splash.
 */
package com.renreria.mate

sealed class Destination {
    object Library: Destination()
    object Onboarding: Destination()
    object BravetecMigration: Destination()
    object PreconditionScreen: Destination()
}
