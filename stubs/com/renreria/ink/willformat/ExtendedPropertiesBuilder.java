// Stand-in for the ink SDK's ExtendedPropertiesBuilder (no registry serves it): the application that wrote a WILL document.
package com.renreria.ink.willformat;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExtendedPropertiesBuilder {
    private final Map<String, String> properties = new LinkedHashMap<>();

    public ExtendedPropertiesBuilder application(String application) {
        properties.put("application", application);
        return this;
    }

    public ExtendedPropertiesBuilder appVersion(String appVersion) {
        properties.put("appVersion", appVersion);
        return this;
    }

    public Map<String, String> build() {
        return properties;
    }
}
