// Stand-in for the recognition engine's PointerType (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public enum PointerType { PEN }
