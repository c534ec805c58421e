// Stand-in for the recognition engine's PointerEventType (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public enum PointerEventType { DOWN, MOVE, UP }
