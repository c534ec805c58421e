// Stand-in for the recognition engine's Renderer (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public final class Renderer {
  private boolean closed;

  private Renderer() {}

  public boolean isClosed() { return closed; }

  public void close() { closed = true; }
}
