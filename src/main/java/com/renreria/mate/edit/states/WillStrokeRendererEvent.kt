/*
 * Sealed set of renderer commands, so a when over them can be exhaustive.
 */
package com.renreria.mate.edit.states

import com.renreria.mate.rendering.RenderListener

sealed class WillStrokeRendererEvent {
    /**
     * The only variant with a payload, a RenderListener; the rest are singleton objects.
     */
    data class RedrawPathsWithListener(val renderListener: RenderListener) : WillStrokeRendererEvent()
    object DismissSelection : WillStrokeRendererEvent()
    object RedrawPaths : WillStrokeRendererEvent()
    object Finish : WillStrokeRendererEvent()
    object QuitWithoutSave : WillStrokeRendererEvent()
}
