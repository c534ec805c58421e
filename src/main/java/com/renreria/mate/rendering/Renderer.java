/*
 * Anything that draws its content when render() is called.
 */
package com.renreria.mate.rendering;

public interface Renderer
{
    void render();
}
