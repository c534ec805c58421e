// Stand-in for the ink SDK's WILLWriter (no registry serves it). The .will file it writes is a zip holding:
//   document.json  {"version", "coreProperties": {"created", "title"}, "extendedProperties": {"application",
//                  "appVersion"}, "sections": [{"width", "height", "children": [node...]}]}, where a node is
//                  {"type": "rect", "width", "height", "fill": ARGB int}, {"type": "group", "transform": [9 matrix
//                  values, row by row], "children": [node...]} or {"type": "paths", "precision", "data": entry name};
//   paths/<n>.ink  the paths of one "paths" node as InkEncoder records (see InkEncoder).
package com.renreria.ink.willformat;

import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.serialization.InkPathData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WILLWriter {
    private final File file;
    private int pathEntries;

    public WILLWriter(File file) {
        this.file = file;
    }

    public void write(WillDocument document) throws IOException, WILLFormatException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            JSONObject root = new JSONObject().put("version", document.version)
                    .put("coreProperties", new JSONObject(document.coreProperties))
                    .put("extendedProperties", new JSONObject(document.extendedProperties));
            JSONArray sections = new JSONArray();
            for (Section section : document.sections) {
                sections.put(new JSONObject().put("width", section.width).put("height", section.height)
                        .put("children", nodes(section.children, zip)));
            }
            root.put("sections", sections);
            zip.putNextEntry(new ZipEntry("document.json"));
            zip.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (JSONException e) {
            throw new WILLFormatException("cannot describe the document", e);
        }
    }

    private JSONArray nodes(List<WillDocument.Node> children, ZipOutputStream zip) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (WillDocument.Node node : children) {
            JSONObject json = new JSONObject();
            if (node instanceof Rect) {
                Rect rect = (Rect) node;
                json.put("type", "rect").put("width", rect.width).put("height", rect.height).put("fill", rect.fillColor);
            } else if (node instanceof Group) {
                Group group = (Group) node;
                JSONArray transform = new JSONArray();
                for (float value : group.transform) transform.put(value);
                json.put("type", "group").put("transform", transform).put("children", nodes(group.children, zip));
            } else {
                WillDocument.Paths paths = (WillDocument.Paths) node;
                InkEncoder encoder = new InkEncoder();
                for (InkPathData path : paths.paths) path.encode(encoder, paths.decimalPrecision);
                String name = "paths/" + pathEntries++ + ".ink";
                zip.putNextEntry(new ZipEntry(name));
                byte[] bytes = new byte[encoder.getEncodedDataSizeInBytes()];
                encoder.getEncodedData().position(0);
                encoder.getEncodedData().get(bytes);
                zip.write(bytes);
                zip.closeEntry();
                json.put("type", "paths").put("precision", paths.decimalPrecision).put("data", name);
            }
            array.put(json);
        }
        return array;
    }
}
