/*
 * Common display attributes extended with one integer hint identifier, which defaults to zero.
 */
package com.renreria.mate.util;

public class DiscoveryNamingAttributes extends CommonAttributes {

    private int hintID;

    public DiscoveryNamingAttributes() {

    }

    public int getHintID() {
        return hintID;
    }

    public void setHintID(int hintID) {
        this.hintID = hintID;
    }
}
