package com.renreria.cdlcore;

/**
 * A node of an InkDocument: an InkGroup or an InkStroke.
 */
public abstract class InkNode {
}
