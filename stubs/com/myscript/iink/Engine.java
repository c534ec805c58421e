// Stand-in for the recognition engine's Engine (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

import java.io.File;
import java.io.IOException;

public final class Engine {
  private Engine() {}

  /**
   * Always throws in this stub, whatever the bytes; the engine creates an instance when the
   * certificate is valid.
   */
  public static Engine create(byte[] certificate) {
    throw new IllegalArgumentException("invalid certificate");
  }

  public Configuration getConfiguration() { throw new IllegalStateException(); }

  public boolean isClosed() { return true; }

  public void close() {}

  public Renderer createRenderer(float dpiX, float dpiY, IRenderTarget target) { throw new IllegalStateException(); }

  public Editor createEditor(Renderer renderer) { throw new IllegalStateException(); }

  public ContentPackage createPackage(File file) throws IOException { throw new IllegalStateException(); }

  public ContentPackage openPackage(File file) throws IOException { throw new IllegalStateException(); }
}
