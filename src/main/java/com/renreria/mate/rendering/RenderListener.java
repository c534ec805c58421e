/*
 * Callback signalled once an asynchronous render pass has finished.
 */
package com.renreria.mate.rendering;

public interface RenderListener
{
    void onRenderCompleted();
}
