// Stand-in for the swipe-layout library's com.daimajia.swipe.util.Attributes (no registry serves the
// library): only the mode the tag manager sets.
package com.daimajia.swipe.util;

public class Attributes {
    /** Single: opening a row closes the others. Multiple: any number of rows stay open. */
    public enum Mode { Single, Multiple }
}
