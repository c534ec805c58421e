// Stand-in for the recognition engine's Editor (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

import com.myscript.iink.text.IFontMetricsProvider;

public final class Editor {
  private Editor() {}

  public void setFontMetricsProvider(IFontMetricsProvider provider) { throw new IllegalStateException(); }

  public void setViewSize(int width, int height) { throw new IllegalStateException(); }

  public void pointerEvents(PointerEvent[] events, boolean processGestures) { throw new IllegalStateException(); }

  public void waitForIdle() { throw new IllegalStateException(); }

  public String export_(ContentBlock block, MimeType mimeType) { throw new IllegalStateException(); }

  public ContentPart getPart() { throw new IllegalStateException(); }

  public void setPart(ContentPart part) { throw new IllegalStateException(); }

  public void clear() { throw new IllegalStateException(); }

  /**
   * Always true in this stub, whereas the engine's editor reports false until it is closed.
   */
  public boolean isClosed() { return true; }

  public void close() {}
}
