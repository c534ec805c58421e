// Stand-in for the recognition engine's ContentPackage (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public final class ContentPackage {
  private ContentPackage() {}

  public int getPartCount() { throw new IllegalStateException(); }

  public ContentPart createPart(String type) { throw new IllegalStateException(); }

  public boolean isClosed() { return true; }

  public void close() {}
}
