// Stand-in for the recognition engine's PointerEvent (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public final class PointerEvent {
  public final PointerEventType eventType;
  public final float x;
  public final float y;
  public final long t;
  public final float f;
  public final PointerType pointerType;
  public final int pointerId;

  public PointerEvent(PointerEventType eventType, float x, float y, long t, float f, PointerType pointerType, int pointerId) {
    this.eventType = eventType;
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.pointerType = pointerType;
    this.pointerId = pointerId;
  }
}
