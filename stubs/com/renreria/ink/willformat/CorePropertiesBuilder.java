// Stand-in for the ink SDK's CorePropertiesBuilder (no registry serves it): a WILL document's creation date and title.
package com.renreria.ink.willformat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CorePropertiesBuilder {
    private final Map<String, String> properties = new LinkedHashMap<>();

    /** Kept as UTC ISO 8601. */
    public CorePropertiesBuilder created(Date created) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        properties.put("created", format.format(created));
        return this;
    }

    public CorePropertiesBuilder title(String title) {
        properties.put("title", title);
        return this;
    }

    public Map<String, String> build() {
        return properties;
    }
}
