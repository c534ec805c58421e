/*
 * A cloud document that holds exactly one Page. It caches that page and forwards orientation,
 * size, template, language and layer calls to it. The nimbus id and version live both in fields
 * and in document attributes: the setters write both and bump the last-modified date, and
 * fillAttributes reads them back. The full constructor sets appStream before creating the page
 * because the page copies it from the note.
 */
package com.renreria.mate.cloud.manager;

import android.util.Log;

import com.renreria.cloud.models.CloudDocument;
import com.renreria.cloud.models.Payload;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Note extends CloudDocument<Page> {

    private static final String NIMBUS_ID_KEY = "nimbusId";
    private static final String NIMBUS_VERSION_KEY = "nimbusVersion";

    private String nimbusId;
    /**
     * -1 until setNimbusVersion runs or fillAttributes finds a stored version.
     */
    private int nimbusVersion = -1;

    /**
     * Cached single page; setChildren keeps it in step with the children list and getPage fills it
     * lazily.
     */
    private Page page;

    /**
     * Used by MateModelProvider; page stays null until setChildren or getPage assigns it.
     */
    Note(){}

    public Note(long creationTime, int orientation, int widthDP, int heightDP, String appStream) {

        super.setAppStream(appStream);

        this.page = new Page(this);

        setCreationDate(creationTime);
        page.setCreationDate(creationTime);

        page.updateLastModifiedDate();
        page.setNoteDimensions(widthDP, heightDP, orientation);

        // An empty layer list, so addLayer works before any layer is restored.
        page.setChildren(new ArrayList<>());

        // 2 = reverse portrait
        if (Utils.isBravetecVariant() && orientation == 2) {
            // On that variant, a note created in reverse portrait starts with its template
            // flipped.
            setTemplateFlipped(true);
        }

        List<Page> pages = new ArrayList<>();
        pages.add(page);

        setChildren(pages);
    }

    @Override
    public void setCreationDate(long creationDate) {
        // The null check lets this run while page is not yet assigned, as with the no-argument
        // constructor; otherwise the page gets the same date.
        super.setCreationDate(creationDate);
        if (page != null) {
            page.setCreationDate(creationDate);
        }
    }

    @Override
    public void setLastModifiedDate(long lastModifiedDate) {
        super.setLastModifiedDate(lastModifiedDate);
    }

    @Override
    protected void fillAttributes(Map<String, String> attributes) {
        // Keys that are missing leave the current values unchanged. A non-numeric version makes
        // Integer.parseInt throw NumberFormatException.
        super.fillAttributes(attributes);

        if (attributes.containsKey(NIMBUS_ID_KEY)) {
            nimbusId = attributes.get(NIMBUS_ID_KEY);
        }

        if (attributes.containsKey(NIMBUS_VERSION_KEY)) {
            nimbusVersion = Integer.parseInt(attributes.get(NIMBUS_VERSION_KEY));
        }
    }

    public String getNimbusId() {
        return nimbusId;
    }

    public void setNimbusId(String nimbusId) {
        this.nimbusId = nimbusId;

        // Null removes the stored attribute, so it is not restored later.
        if (nimbusId != null) {
            super.addAttribute(NIMBUS_ID_KEY, nimbusId);
        } else {
            super.removeAttribute(NIMBUS_ID_KEY);
        }
        super.updateLastModifiedDate();
    }

    public int getNimbusVersion() {
        return nimbusVersion;
    }

    public void setNimbusVersion(int nimbusVersion) {
        this.nimbusVersion = nimbusVersion;
        // Stored as a decimal string, e.g. 7 becomes "7".
        super.addAttribute(NIMBUS_VERSION_KEY, String.valueOf(nimbusVersion));
        super.updateLastModifiedDate();
    }

    public Payload getId() {
        return getPayload();
    }

    public int getOrientation() {
        return page.getOrientation();
    }

    public void setOrientation(int orientation) {
        page.setOrientation(orientation);
        page.updateLastModifiedDate();
    }

    public String getIdentifier() {
        return getPayload().getBase64EncodedData();
    }

    public Payload getPageId() {
        return page.getPayload();
    }

    public String getTemplateId() {
        return page.getTemplateId();
    }

    public void setTemplateId(String templateId) {
        page.setTemplateId(templateId);
        page.updateLastModifiedDate();
    }

    public String getPageIdentifier() {
        return page.getPayload().getBase64EncodedData();
    }

    public int getWidthDP() {
        return page.getWidthDP();
    }

    public void setLanguage(String language) {
        page.setLanguage(language);
    }

    public String getLanguage() {
        return page.getLanguage();
    }

    public int getWidthDPForOrientation() {
        // In landscape the stored width and height swap roles, e.g. a 864x1188 note in landscape
        // reports 1188 here.
        if (OrientationUtils.isInLandscape(getOrientation())) {
            return getHeightDP();
        } else {
            return getWidthDP();
        }
    }


    /**
     * Picks a fixed pixel size from orientation and isA4Size: A4 gives 2551 wide in portrait and
     * 3508 in landscape, while other sizes give 1748 and 2551.
     */
    public int getPDFWidthForOrientation() {
        boolean isInLandscape = OrientationUtils.isInLandscape(getOrientation());

        if (isInLandscape) {
            return isA4Size() ? 3508 : 2551;
        } else {
            return isA4Size() ? 2551 : 1748;
        }
    }

    /**
     * Mirrors the width method: A4 portrait is 3508 tall and A4 landscape 2551; other sizes are
     * 2551 and 1748.
     */
    public int getPDFHeightForOrientation() {
        boolean isInLandscape = OrientationUtils.isInLandscape(getOrientation());

        if (isInLandscape) {
            return isA4Size() ? 2551 : 1748;
        } else {
            return isA4Size() ? 3508 : 2551;
        }
    }

    public int getHeightDP() {
        return page.getHeightDP();
    }

    public int getHeightDPForOrientation() {
       if (OrientationUtils.isInLandscape(page.getOrientation())) {
           return getWidthDP();
       } else {
           return getHeightDP();
       }
    }

    public List<Layer> getLayers() {
        return page.getLayers();
    }

    public void setLayers(List<Layer> layers) {
        page.setLayers(layers);
    }

    public void addLayer(Layer layer) {
        page.addLayer(layer);
    }

    public Page getPage() {
        if (page == null) {
            // Takes the first child when the cache is empty; an empty or null child list makes
            // this throw.
            page = getChildren().get(0);
        }
        return page;
    }

    @Override
    public void setChildren(List<Page> pages) {
        super.setChildren(pages);

        // Only a list of exactly one page updates the cache. Any other list is still stored in the
        // document, but page keeps its previous value and an error is logged.
        if (pages != null && pages.size() == 1) {
            page = pages.get(0);
        } else {
            Log.e("Note", "invalid children");
        }
    }

    public boolean hasPages() {
        // True only for exactly one page, the shape setChildren caches.
        return getChildren() != null && getChildren().size() == 1;
    }

    public boolean isTemplateFlipped() {
        return page.isTemplateFlipped();
    }

    public void setTemplateFlipped(boolean isTemplateFlipped) {
        page.setTemplateFlipped(isTemplateFlipped);
    }

    public boolean isA4Size() {
        // Exact match on the stored dimensions 864 by 1188; the swapped pair 1188 by 864 is not
        // counted as A4.
        return page.getWidthDP() == 864 && page.getHeightDP() == 1188;
    }
}
