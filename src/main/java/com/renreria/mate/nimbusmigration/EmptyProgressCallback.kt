/*
 * A callback that does nothing, for callers that need no progress hook.
 */
package com.renreria.mate.nimbusmigration

internal object EmptyProgressCallback : () -> Unit {
    override fun invoke() {}
}
