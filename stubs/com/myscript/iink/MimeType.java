// Stand-in for the recognition engine's MimeType (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public enum MimeType { TEXT }
