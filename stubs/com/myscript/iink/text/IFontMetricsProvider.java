// Stand-in for the recognition engine's IFontMetricsProvider (no registry serves it); Engine.create refuses every certificate.
package com.myscript.iink.text;

public interface IFontMetricsProvider {}
