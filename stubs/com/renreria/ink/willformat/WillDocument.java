// Stand-in for the ink SDK's WillDocument (no registry serves it): properties and sections of a WILL file, written by WILLWriter.
package com.renreria.ink.willformat;

import com.renreria.ink.serialization.InkPathData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WillDocument {
    /** Something a Section or Group holds: a Rect, a Group or Paths. */
    public interface Node {
    }

    /** Ink paths encoded at the given decimal precision. */
    public static class Paths implements Node {
        final List<InkPathData> paths;
        final int decimalPrecision;

        Paths(List<InkPathData> paths, int decimalPrecision) {
            this.paths = paths;
            this.decimalPrecision = decimalPrecision;
        }
    }

    final float version;
    Map<String, String> coreProperties, extendedProperties;
    final List<Section> sections = new ArrayList<>();

    WillDocument(float version) {
        this.version = version;
    }

    public void setCoreProperties(Map<String, String> coreProperties) {
        this.coreProperties = coreProperties;
    }

    public void setExtendedProperties(Map<String, String> extendedProperties) {
        this.extendedProperties = extendedProperties;
    }

    public Section createSection() {
        return new Section();
    }

    public Rect createRect() {
        return new Rect();
    }

    public Group createGroup() {
        return new Group();
    }

    public Paths createPaths(List<InkPathData> paths, int decimalPrecision) {
        return new Paths(paths, decimalPrecision);
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    /** Lets go of the sections and the ink they reference. */
    public void recycle() {
        sections.clear();
    }
}
