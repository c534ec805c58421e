/*
 * A cloud page that keeps orientation, size in dp, dpi, language, template id and a template-flip
 * flag both in fields and in string attributes. Setters write the field and its attribute
 * together; fillAttributes parses the attributes back into fields. Orientation is stored as a
 * "matrix(a b c d x y)" rotation-plus-offset string, and size as a "rect(left top right bottom)"
 * string whose sides swap in landscape. Orientation codes run 0 to 3, and 0 is the fallback for
 * any matrix that is not recognised.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.RectF;

import com.renreria.cloud.models.CloudPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Page extends CloudPage<Layer, Note> {

    /**
     * Four rotation entries per orientation. The -0f has no effect on matching because primitive
     * comparison treats -0f and 0f as equal.
     */
    private static final float[] ROTATION_PORTRAIT = new float[]{1f, 0f, 0f, 1f};
    private static final float[] ROTATION_LANDSCAPE = new float[]{0f, 1f, -1f, 0f};
    private static final float[] ROTATION_REVERSE_PORTRAIT = new float[]{-1f, 0f, -0f, -1f};
    private static final float[] ROTATION_REVERSE_LANDSCAPE = new float[]{0f, -1f, 1f, 0f};
    private static final String TRANSFORMATION_KEY = "transform";
    private static final String BOUNDING_BOX_KEY = "boundingBox";
    private static final String DPI_KEY = "dpi";
    private static final String LANGUAGE_KEY = "locale";
    private static final String TEMPLATE_ID_KEY = "templateId";
    private static final String IS_TEMPLATE_FLIPPED_KEY = "isTemplateFlipped";


    private static final int DEFAULT_DPI = 100;
    private static final String DEFAULT_LANGUAGE = "en_US";

    private int orientation;
    /**
     * widthDP and heightDP keep the unrotated size; only the bounding-box string swaps them for
     * codes 1 and 3.
     */
    private int widthDP;
    private int heightDP;
    private int dpi = DEFAULT_DPI;
    private String language = DEFAULT_LANGUAGE;
    private String templateId;
    private boolean isTemplateFlipped;

    Page(Note parent) {
        super(parent);
        // Copies the note's appStream only when it is non-empty.
        if (!parent.getAppStream().isEmpty()) {
            setAppStream(parent.getAppStream());
        }
    }

    public Page(Page copyPage) {
        super(copyPage.getParent());
        // Keeps the same parent note and rebuilds the layers. Creation date, size, orientation,
        // dpi, language and appStream are copied; the last-modified date is set anew.
        copyLayers(copyPage.getLayers());

        setCreationDate(copyPage.getCreationDate());
        updateLastModifiedDate();

        setNoteDimensions(copyPage.getWidthDP(), copyPage.getHeightDP(), copyPage.getOrientation());
        setDpi(copyPage.dpi);
        setLanguage(copyPage.language);
        setAppStream(copyPage.getAppStream());
    }

    public String getLanguage() {
        return language;
    }

    private void copyLayers(List<Layer> layers) {
        List<Layer> newLayers = new ArrayList<>();
        for (Layer layer: layers) {
            // Each new layer gets a new stroke list, but the Stroke copies share point buffers,
            // segment bounds and paths with the originals by reference.
            newLayers.add(new Layer(getParent(), layer.getStrokes(), layer.getCreationDate()));
        }
        setLayers(newLayers);
    }

    @Override
    protected void fillAttributes(Map<String, String> attributes) {
        super.fillAttributes(attributes);

        if (attributes.containsKey(TRANSFORMATION_KEY)) {
            // The transform is parsed first because the bounding box below is read according to
            // orientation.
            orientation = parseTransformationString(attributes.get(TRANSFORMATION_KEY));
        }

        if (attributes.containsKey(BOUNDING_BOX_KEY)) {
            RectF boundingBox = parseBoundingBoxString(attributes.get(BOUNDING_BOX_KEY));
            // Undoes the landscape swap, e.g. orientation 1 with rect(0.0 0.0 1188.0 864.0) gives
            // width 864 and height 1188; the (int) cast drops any fraction.
            if (orientation == 1 || orientation == 3) {
                widthDP = (int) boundingBox.bottom;
                heightDP = (int) boundingBox.right;
            } else {
                heightDP = (int) boundingBox.bottom;
                widthDP = (int) boundingBox.right;
            }
        }

        if (attributes.containsKey(DPI_KEY)) {
            dpi = Integer.parseInt(attributes.get(DPI_KEY));
        }

        if (attributes.containsKey(LANGUAGE_KEY)) {
            language = attributes.get(LANGUAGE_KEY);
        }

        if (attributes.containsKey(TEMPLATE_ID_KEY)) {
            templateId = attributes.get(TEMPLATE_ID_KEY);
        }

        if (attributes.containsKey(IS_TEMPLATE_FLIPPED_KEY)) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other value
            // becomes false.
            isTemplateFlipped = Boolean.valueOf(attributes.get(IS_TEMPLATE_FLIPPED_KEY));
        }
    }

    public List<Layer> getLayers() {
        return super.getChildren();
    }

    public void setLayers(List<Layer> layers) {
        super.setChildren(layers);
    }

    public void addLayer(Layer layer) {
        // Needs a non-null child list, such as the one Note's constructor sets.
        getLayers().add(layer);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Both strings are rebuilt from the current width and height, so the size must already be
        // set for them to be right.
        super.addAttribute(TRANSFORMATION_KEY, createTransformationString(orientation, widthDP, heightDP));
        super.addAttribute(BOUNDING_BOX_KEY, createBoundingBoxString(orientation, widthDP, heightDP));
    }

    public int getWidthDP() {
        return widthDP;
    }

    public int getHeightDP() {
        return heightDP;
    }

    public void setNoteDimensions(int widthDP, int heightDP, int orientation) {
        this.widthDP = widthDP;
        this.heightDP = heightDP;
        this.orientation = orientation;
        // Writes both attributes once, from the new size and orientation together.
        super.addAttribute(TRANSFORMATION_KEY, createTransformationString(orientation, widthDP, heightDP));
        super.addAttribute(BOUNDING_BOX_KEY, createBoundingBoxString(orientation, widthDP, heightDP));
    }

    public void setLanguage(String lang) {
        this.language = lang;
        super.addAttribute(LANGUAGE_KEY, lang);
        super.updateLastModifiedDate();
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
        // Unlike setLanguage, this does not update the last-modified date.
        super.addAttribute(DPI_KEY, String.valueOf(dpi));
    }

    public static String createBoundingBoxString(int orientation, int widthDP, int heightDP) {
        float left = 0.f;
        float top = 0.f;
        float right = widthDP;
        float bottom = heightDP;

        // landscape (1) and reverse landscape (3) swap the sides
        if (orientation == 1 || orientation == 3) {
            float tmp = bottom;
            bottom = right;
            right = tmp;
        }

        return String.format(Locale.US, "rect(%1$.1f %2$.1f %3$.1f %4$.1f)", left, top, right, bottom);
    }

    public static RectF parseBoundingBoxString(final String boundingBoxString) {
        final String regex = "\\((.*?)\\)";
        final Pattern pattern = Pattern.compile(regex);
        // Reads the text inside the first pair of parentheses and splits it on single whitespace
        // characters into left, top, right and bottom. It returns null when the string has no
        // parentheses, and throws if fewer than four numbers are found.
        final Matcher matcher = pattern.matcher(boundingBoxString);
        if (matcher.find()) {
            String[] bbValues = matcher.group(1).split("\\s");
            return new RectF(Float.parseFloat(bbValues[0]),
                    Float.parseFloat(bbValues[1]),
                    Float.parseFloat(bbValues[2]),
                    Float.parseFloat(bbValues[3]));
        }
        return null;
    }

    public static String createTransformationString(int orientation, int widthDP, int heightDP) {
        // Any code other than 1 to 3 keeps the identity matrix with zero offsets.
        float[] matrix = ROTATION_PORTRAIT;

        float xOffset = 0;
        float yOffset = 0;

        // 1 = landscape, 2 = reverse portrait, 3 = reverse landscape
        switch (orientation) {
            case 1:
                matrix = ROTATION_LANDSCAPE;
                xOffset = heightDP;
                break;
            case 2:
                matrix = ROTATION_REVERSE_PORTRAIT;
                xOffset = widthDP;
                yOffset = heightDP;
                break;
            case 3:
                matrix = ROTATION_REVERSE_LANDSCAPE;
                yOffset = widthDP;
                break;
        }

        // Example: orientation 1 with 864 by 1188 gives "matrix(0.0 1.0 -1.0 0.0 1188.0 0.0)".
        return String.format(Locale.US,
                "matrix(%1$s%2$.1f %3$.1f)",
                getRotationString(matrix),
                xOffset,
                yOffset);
    }

    private static String getRotationString(float[] matrix) {
        StringBuilder sb = new StringBuilder();
        for (float value : matrix) {
            // The trailing space after the last value separates the rotation from the offsets in
            // the format string.
            sb.append(Float.toString(value)).append(" ");
        }
        return sb.toString();
    }

    public static int parseTransformationString(String transformationString) {
        int defaultOrientation = 0;
        // Only the four rotation values are compared and the offsets are ignored; an unrecognised
        // rotation returns 0.
        float[] orientation = getOrientationFromString(transformationString);

        if (isOrientationMatch(orientation, ROTATION_REVERSE_LANDSCAPE)) {
            defaultOrientation = 3;
        } else if (isOrientationMatch(orientation, ROTATION_REVERSE_PORTRAIT)) {
            defaultOrientation = 2;
        } else if (isOrientationMatch(orientation, ROTATION_LANDSCAPE)) {
            defaultOrientation = 1;
        }
        return defaultOrientation;
    }

    private static boolean isOrientationMatch(float[] orientation1, float[] orientation2) {
        for (int i = 0; i < orientation1.length; i++) {
            if (orientation1[i] != orientation2[i])
                return false;
        }
        return true;
    }

    private static float[] getOrientationFromString(String transformationString) {
        // Strips the wrapper and splits on single spaces; fewer than four tokens or a non-number
        // token throws.
        transformationString = transformationString.replace("matrix(", "");
        transformationString = transformationString.replace(")", "");
        String[] values = transformationString.split(" ");
        float[] result = new float[4];
        for (int i = 0; i < 4; i++) {
            result[i] = Float.valueOf(values[i]);
        }
        return result;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        // A null id updates the field but leaves any earlier attribute in place, so fillAttributes
        // would restore the old id.
        if (templateId != null) {
            super.addAttribute(TEMPLATE_ID_KEY, templateId);
        }
    }

    public boolean isTemplateFlipped() {
        return isTemplateFlipped;
    }

    public void setTemplateFlipped(boolean templateFlipped) {
        isTemplateFlipped = templateFlipped;
        // Stored as the string true or false, which fillAttributes reads back.
        super.addAttribute(IS_TEMPLATE_FLIPPED_KEY, String.valueOf(isTemplateFlipped));
    }
}
