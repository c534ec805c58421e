// Stand-in for the recognition engine's Configuration (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public final class Configuration {
  private Configuration() {}

  public String getString(String key) { throw new IllegalStateException(); }

  public void setString(String key, String value) { throw new IllegalStateException(); }

  public void setStringArray(String key, String[] value) { throw new IllegalStateException(); }

  public void setBoolean(String key, boolean value) { throw new IllegalStateException(); }
}
