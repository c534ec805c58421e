/*
 * Contract for screens reachable by a fully qualified class-name string.
 */
package com.renreria.mate.util

interface AddressableActivity {
    val className: String
}
