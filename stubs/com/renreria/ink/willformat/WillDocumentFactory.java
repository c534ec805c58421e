// Stand-in for the ink SDK's WillDocumentFactory (no registry serves it): makes empty WILL documents of a format
// version. Documents are kept in memory, so the working directory is not used.
package com.renreria.ink.willformat;

import java.io.File;

public class WillDocumentFactory {
    private final float version;

    public WillDocumentFactory(float version, File workingDirectory) {
        this.version = version;
    }

    public WillDocument newDocument() {
        return new WillDocument(version);
    }
}
