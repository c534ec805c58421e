// Stand-in for the ink SDK's PathUtils (no registry serves it): the phases of an input stroke.
package com.renreria.ink.path;

public class PathUtils {
    public enum Phase {
        UNKNOWN((byte) 0), BEGIN((byte) 1), MOVE((byte) 2), END((byte) 3);

        private final byte value;

        Phase(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }
}
