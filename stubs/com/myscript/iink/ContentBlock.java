// Stand-in for the recognition engine's ContentBlock (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public final class ContentBlock {
  private ContentBlock() {}
}
