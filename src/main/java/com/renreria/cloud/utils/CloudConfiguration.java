/*
 * Immutable holder for an app root, an app stream name, a sync URL and a list of root payloads. It
 * can only be built through the nested Builder, because the constructor is private. The Builder
 * setters turn root strings into Payloads with Payload.createUniqueWithContent and return the
 * builder for chaining. create() rejects a missing roots list or sync URL, but lets appRoot and
 * appStream stay null. The roots list is stored and returned as the same object the builder made.
 */
package com.renreria.cloud.utils;

import com.renreria.cloud.models.Payload;

import java.util.ArrayList;
import java.util.List;

public class CloudConfiguration {

    private final Payload appRoot;

    private final String appStream;

    private final String syncUrl;

    private final List<Payload> roots;

    private CloudConfiguration(Payload appRoot, String appStream, String syncUrl, List<Payload> roots) {
        this.appRoot = appRoot;
        this.appStream = appStream;
        this.syncUrl = syncUrl;
        this.roots = roots;
    }

    public Payload getAppRoot() {
        return appRoot;
    }

    public String getAppStream() {
        return appStream;
    }

    public String getSyncUrl() {
        return syncUrl;
    }

    public List<Payload> getRoots() {
        return roots;
    }

    public static class Builder {

        private Payload appRoot;

        private String appStream;

        private List<Payload> roots;

        private String syncUrl;

        public Builder setAppRoot(String appRoot) {
            // Stores a Payload made from the string, not the string itself, so getAppRoot later
            // returns that Payload.
            this.appRoot = Payload.createUniqueWithContent(appRoot);
            return this;
        }

        public Builder setAppStream(String appStream) {
            this.appStream = appStream;
            return this;
        }

        /**
         * Replaces any earlier roots with a new list holding one Payload per string, in argument
         * order. Calling it with zero arguments gives an empty list, which create accepts.
         */
        public Builder setAppRoots(String... roots) {
            final Builder builder = this;
            builder.roots = new ArrayList(roots.length);
            for (String root : roots)
                builder.roots.add(Payload.createUniqueWithContent(root));
            return this;
        }

        public Builder setSyncUrl(String syncUrl) {
            this.syncUrl = syncUrl;
            return this;
        }

        /**
         * Roots are checked before syncUrl, so when both are missing the roots message is the one
         * reported.
         */
        public CloudConfiguration create() {
            if (roots == null)
                throw new IllegalArgumentException("Must define 'roots' for creating configuration");
            if (syncUrl == null)
                throw new IllegalArgumentException("Must define 'syncUrl' for creating configuration");

            return new CloudConfiguration(appRoot, appStream, syncUrl, roots);
        }
    }
}
