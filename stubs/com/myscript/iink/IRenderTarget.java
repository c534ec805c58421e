// Stand-in for the recognition engine's IRenderTarget (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink;

public interface IRenderTarget {}
