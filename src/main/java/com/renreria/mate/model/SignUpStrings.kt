/*
 * Mutable holder for a sign-up title and description, both starting empty.
 */
package com.renreria.mate.model

class SignUpStrings {
    var title: String = ""

    var description: String = ""
}
