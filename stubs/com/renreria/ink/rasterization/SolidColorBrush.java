// Stand-in for the ink SDK's SolidColorBrush (no registry serves it): fills the stroke with the paint's colour.
package com.renreria.ink.rasterization;

public class SolidColorBrush extends StrokeBrush {
}
