// Stand-in for the ink SDK's StrokeBrush (no registry serves it): the kind of brush a StrokePaint draws with.
package com.renreria.ink.rasterization;

public abstract class StrokeBrush {
}
