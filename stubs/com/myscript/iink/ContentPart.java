// Stand-in for the recognition engine's ContentPart (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public final class ContentPart {
  private ContentPart() {}

  public ContentPackage getPackage() { throw new IllegalStateException(); }

  public boolean isClosed() { return true; }

  public void close() {}
}
